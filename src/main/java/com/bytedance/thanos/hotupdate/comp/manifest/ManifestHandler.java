/*
 * SAX callbacks build ComponentEntry lists for activities (aliases included), services and
 * receivers, each holding the IntentFilters declared inside it. The manifest tag's package
 * attribute is kept so that relative class names can be made absolute. The fields component and
 * filter hold the currently open element, and endElement attaches a finished filter to its
 * component and then clears them. Filters outside a component, and actions, categories and data
 * outside a filter, are dropped. The getters return the handler's own lists for reading after the
 * parse.
 */
package com.bytedance.thanos.hotupdate.comp.manifest;

import android.content.IntentFilter;
import android.os.PatternMatcher;
import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for the text AndroidManifest.xml that ManifestDumper writes: collects the
 * activities (and activity-aliases), services and receivers with their intent filters.
 * Attributes are read by qName ("android:name"), the parser not being namespace aware.
 */
public class ManifestHandler extends DefaultHandler {
    private final List<ComponentEntry> activities = new ArrayList<>();
    private final List<ComponentEntry> services = new ArrayList<>();
    private final List<ComponentEntry> receivers = new ArrayList<>();

    private String packageName;
    /**
     * Null between components or when newEntry found no name; in both cases nested intent filters
     * are ignored.
     */
    private ComponentEntry component;
    /**
     * Built up by action, category and data tags, and attached to the component only at its end
     * tag.
     */
    private IntentFilter filter;

    public List<ComponentEntry> getActivities() {
        return activities;
    }

    public List<ComponentEntry> getServices() {
        return services;
    }

    public List<ComponentEntry> getReceivers() {
        return receivers;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // The local name is used when the parser supplies one, otherwise the qualified name.
        String tag = TextUtils.isEmpty(localName) ? qName : localName;
        switch (tag) {
            case "manifest":
                // Read at the root tag so that component names after it can be qualified.
                packageName = attrs.getValue("package");
                break;
            case "activity":
            case "activity-alias":
                component = newEntry(attrs, activities);
                break;
            case "service":
                component = newEntry(attrs, services);
                break;
            case "receiver":
                component = newEntry(attrs, receivers);
                break;
            case "intent-filter":
                if (component != null) {
                    filter = new IntentFilter();
                    String priority = attr(attrs, "priority");
                    if (!TextUtils.isEmpty(priority)) {
                        try {
                            // decode accepts decimal, 0x hex and leading-zero octal; a value it
                            // rejects leaves the filter's default priority of 0.
                            filter.setPriority(Integer.decode(priority));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                break;
            case "action":
                // Entries without a name are skipped.
                if (filter != null && attr(attrs, "name") != null) {
                    filter.addAction(attr(attrs, "name"));
                }
                break;
            case "category":
                if (filter != null && attr(attrs, "name") != null) {
                    filter.addCategory(attr(attrs, "name"));
                }
                break;
            case "data":
                if (filter != null) {
                    addData(filter, attrs);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String tag = TextUtils.isEmpty(localName) ? qName : localName;
        switch (tag) {
            case "activity":
            case "activity-alias":
            case "service":
            case "receiver":
                // Clearing here makes any filter after the component's end tag ignored.
                component = null;
                break;
            case "intent-filter":
                if (component != null && filter != null) {
                    // A filter is added only while its component is open; filter is reset in
                    // either case.
                    component.intentFilters.add(filter);
                }
                filter = null;
                break;
            default:
                break;
        }
    }

    private ComponentEntry newEntry(Attributes attrs, List<ComponentEntry> list) {
        // an alias resolves to the activity it targets
        String name = attr(attrs, "targetActivity");
        if (name == null) {
            name = attr(attrs, "name");
        }
        // A nameless component is not listed and returns null, which drops its filters.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Example with package com.example: .Main and Main both become com.example.Main, while
        // a.Main is kept as it is.
        if (name.startsWith(".") && packageName != null) {
            name = packageName + name;
        } else if (name.indexOf('.') < 0 && packageName != null) {
            name = packageName + "." + name;
        }
        ComponentEntry entry = new ComponentEntry();
        entry.name = name;
        entry.intentFilters = new ArrayList<>();
        list.add(entry);
        return entry;
    }

    private static void addData(IntentFilter filter, Attributes attrs) {
        String scheme = attr(attrs, "scheme");
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        String host = attr(attrs, "host");
        if (host != null) {
            // A null port leaves the authority matching any port.
            filter.addDataAuthority(host, attr(attrs, "port"));
        }
        String path = attr(attrs, "path");
        if (path != null) {
            // path, pathPrefix and pathPattern map to literal, prefix and simple-glob matching,
            // and each one present is added.
            filter.addDataPath(path, PatternMatcher.PATTERN_LITERAL);
        }
        path = attr(attrs, "pathPrefix");
        if (path != null) {
            filter.addDataPath(path, PatternMatcher.PATTERN_PREFIX);
        }
        path = attr(attrs, "pathPattern");
        if (path != null) {
            filter.addDataPath(path, PatternMatcher.PATTERN_SIMPLE_GLOB);
        }
        String mimeType = attr(attrs, "mimeType");
        if (mimeType != null) {
            try {
                // A malformed MIME type is skipped and the other data parts are kept.
                filter.addDataType(mimeType);
            } catch (IntentFilter.MalformedMimeTypeException ignored) {
            }
        }
    }

    private static String attr(Attributes attrs, String name) {
        // Prefixed name first, then the bare one, so both android:name and name are accepted.
        String value = attrs.getValue("android:" + name);
        return value != null ? value : attrs.getValue(name);
    }
}
