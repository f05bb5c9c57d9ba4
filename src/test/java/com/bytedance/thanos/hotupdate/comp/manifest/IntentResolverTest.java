/*
 * Parses a fixed manifest text with ManifestHandler through a SAX reader, maps each component name
 * to its intent filters, and checks IntentResolver's matching. Activities need the DEFAULT
 * category to answer an implicit start, while services match on their action alone. A null
 * component map gives an empty list from resolve but null from resolveServiceNames.
 */
package com.bytedance.thanos.hotupdate.comp.manifest;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntentResolverTest {
    // the text form ManifestDumper writes
    private static final String MANIFEST = "<manifest\n\txmlns:android=\"http://schemas.android.com/apk/res/android\"\n\tpackage=\"a.b\">\n"
            + "\t<application>\n"
            + "\t\t<activity\n\t\t\tandroid:name=\".View\">\n"
            + "\t\t\t<intent-filter>\n\t\t\t\t<action android:name=\"android.intent.action.VIEW\"/>\n"
            + "\t\t\t\t<category android:name=\"android.intent.category.DEFAULT\"/>\n"
            + "\t\t\t\t<data android:scheme=\"game\" android:host=\"open\"/>\n\t\t\t</intent-filter>\n\t\t</activity>\n"
            + "\t\t<activity android:name=\"a.b.NoDefault\">\n"
            + "\t\t\t<intent-filter><action android:name=\"android.intent.action.VIEW\"/>"
            + "<data android:scheme=\"game\"/></intent-filter>\n\t\t</activity>\n"
            + "\t\t<service android:name=\"a.b.Svc\">\n"
            + "\t\t\t<intent-filter><action android:name=\"a.b.BIND\"/></intent-filter>\n\t\t</service>\n"
            + "\t</application>\n</manifest>\n";

    /**
     * Each call builds a new handler and reader, so no parse state is shared between tests.
     */
    private static ManifestHandler parse() throws Exception {
        ManifestHandler handler = new ManifestHandler();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(MANIFEST)));
        return handler;
    }

    /**
     * Keys are the names as the handler reports them; if two entries share a name, HashMap.put
     * keeps the later one's filters.
     */
    private static Map<String, List<IntentFilter>> toMap(List<ComponentEntry> entries) {
        Map<String, List<IntentFilter>> map = new HashMap<>();
        for (ComponentEntry e : entries) {
            map.put(e.name, e.intentFilters);
        }
        return map;
    }

    @Test
    public void implicitActivityStartNeedsDefaultCategory() throws Exception {
        ManifestHandler handler = parse();
        // Both activities accept VIEW with scheme "game", but only .View also declares DEFAULT, so
        // a.b.NoDefault is left out. The expected "a.b.View" shows the relative ".View" is
        // resolved against package a.b.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level"));
        assertEquals(Arrays.asList("a.b.View"), IntentResolver.resolve(view, toMap(handler.getActivities())));
        // With a null component map, resolve returns an empty list rather than null.
        assertTrue(IntentResolver.resolve(new Intent("none"), null).isEmpty());
    }

    @Test
    public void servicesMatchWithoutDefaultCategory() throws Exception {
        ManifestHandler handler = parse();
        // The service's filter has no category and still matches the BIND action.
        assertEquals(Arrays.asList("a.b.Svc"),
                IntentResolver.resolveServiceNames(new Intent("a.b.BIND"), toMap(handler.getServices())));
        // Unlike resolve, resolveServiceNames returns null for a null map.
        assertEquals(null, IntentResolver.resolveServiceNames(new Intent("a.b.BIND"), null));
    }
}
