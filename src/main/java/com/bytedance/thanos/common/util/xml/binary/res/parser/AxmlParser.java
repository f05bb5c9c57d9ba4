/*
 * Reads the whole stream into a little-endian buffer, checks the outer chunk type, then walks one
 * chunk per call to next(). Each call returns a start-tag, end-tag or text event and skips chunks
 * it does not use. The string pool chunk fills strings, and every later name, prefix, URI and
 * attribute value is an index into it, resolved by str(). Namespace declarations are pushed onto
 * namespaces as they appear, and nsCounts records the list size at each element depth. An end
 * tag's scope is dropped at the start of the following next() call, so the getters still see it
 * while END_TAG is current; setInput must run before next().
 */
package com.bytedance.thanos.common.util.xml.binary.res.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A pull parser over Android's compiled (binary) XML, e.g. an APK's AndroidManifest.xml. Event
 * codes are XmlPullParser's: START_DOCUMENT 0, END_DOCUMENT 1, START_TAG 2, END_TAG 3, TEXT 4.
 * Chunk layout per the platform's ResourceTypes.h (string pool, resource map, XML tree nodes).
 */
public class AxmlParser {
    public static final int START_DOCUMENT = 0, END_DOCUMENT = 1, START_TAG = 2, END_TAG = 3, TEXT = 4;

    /**
     * Chunk type codes from the 16-bit type field of each chunk header; 0x0003 is the chunk
     * wrapping the whole document.
     */
    private static final int RES_STRING_POOL_TYPE = 0x0001, RES_XML_TYPE = 0x0003;
    private static final int START_NAMESPACE = 0x0100, END_NAMESPACE = 0x0101;
    private static final int START_ELEMENT = 0x0102, END_ELEMENT = 0x0103, CDATA = 0x0104;
    /**
     * Res_value data type for a string: the attribute's data word is then a string pool index,
     * which getAttributeValue relies on.
     */
    private static final int TYPE_STRING = 0x03;

    private ByteBuffer buf;
    private String[] strings = new String[0];
    /**
     * -1 means no event yet, so the first next() returns START_DOCUMENT without reading a chunk.
     */
    private int event = -1;
    private int depth;
    /**
     * Set by an end tag so that the following call, not this one, lowers depth and trims
     * namespaces.
     */
    private boolean pendingPop;
    // namespaces in scope: {prefix, uri} string indices; nsCounts[d] = count in scope at depth d
    private final List<int[]> namespaces = new ArrayList<>();
    private int pendingNamespaces;
    /**
     * Indexed by depth, with index 0 left at 0 so that popping the root clears every namespace;
     * grown by doubling when depth reaches the length.
     */
    private int[] nsCounts = new int[16];
    /**
     * Indices into strings; -1 or any out-of-range value yields null through str().
     */
    private int nameIdx = -1, nsIdx = -1, textIdx = -1;
    private int[][] attrs = new int[0][]; // {ns, name, rawValue, type, data}

    public void setInput(InputStream in) throws IOException {
        // The whole input is buffered because chunk and string offsets are absolute positions read
        // in any order.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        buf = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 0-1 hold the outer chunk's type and bytes 2-3 its header size; the first child
        // chunk starts right after that header, where position is set below.
        int type = buf.getShort(0) & 0xffff;
        if (type != RES_XML_TYPE) {
            throw new IOException("not a binary XML file: chunk type 0x" + Integer.toHexString(type));
        }
        buf.position(buf.getShort(2) & 0xffff);
        event = -1;
        depth = 0;
        pendingPop = false;
        namespaces.clear();
        pendingNamespaces = 0;
    }

    public int next() throws IOException {
        if (buf == null) {
            throw new IOException("no input");
        }
        if (event == -1) {
            return event = START_DOCUMENT;
        }
        if (event == END_DOCUMENT) {
            return END_DOCUMENT;
        }
        // Deferred pop, for example: the root declares one namespace (nsCounts[1] = 1) and a child
        // declares none (nsCounts[2] = 1). Closing the child gives depth 1 and keeps 1 namespace;
        // closing the root gives depth 0 and trims to nsCounts[0] = 0.
        if (pendingPop) {
            depth--;
            while (namespaces.size() > nsCounts[depth]) {
                namespaces.remove(namespaces.size() - 1);
            }
            pendingPop = false;
        }
        // A chunk header is type (2 bytes), header size (2) and total size (4); with fewer than 8
        // bytes left the loop ends and END_DOCUMENT is reported.
        while (buf.remaining() >= 8) {
            int start = buf.position();
            int type = buf.getShort(start) & 0xffff;
            int headerSize = buf.getShort(start + 2) & 0xffff;
            int size = buf.getInt(start + 4);
            // A size below 8 would keep the walk from advancing, and one past the limit would read
            // outside the buffer, so both are rejected.
            if (size < 8 || start + size > buf.limit()) {
                throw new IOException("bad chunk at " + start);
            }
            // The position moves past the whole chunk before it is handled, so returning from
            // inside the switch leaves the buffer at the next chunk.
            buf.position(start + size);
            int body = start + headerSize;
            switch (type) {
                case RES_STRING_POOL_TYPE:
                    readStringPool(start, headerSize);
                    break;
                case START_NAMESPACE:
                    // Namespace body: prefix index, then URI index.
                    namespaces.add(new int[]{buf.getInt(body), buf.getInt(body + 4)});
                    pendingNamespaces++;
                    break;
                case START_ELEMENT: {
                    // Element body: namespace index, name index, then the attribute start offset
                    // (relative to body), record size and count as unsigned shorts.
                    nsIdx = buf.getInt(body);
                    nameIdx = buf.getInt(body + 4);
                    int attrStart = buf.getShort(body + 8) & 0xffff;
                    int attrSize = buf.getShort(body + 10) & 0xffff;
                    int attrCount = buf.getShort(body + 12) & 0xffff;
                    attrs = new int[attrCount][];
                    for (int i = 0; i < attrCount; i++) {
                        // Each record holds ns, name and raw value ints, then a Res_value whose
                        // type byte is at offset 15 and data word at 16.
                        int a = body + attrStart + i * attrSize;
                        attrs[i] = new int[]{buf.getInt(a), buf.getInt(a + 4), buf.getInt(a + 8),
                                buf.get(a + 15) & 0xff, buf.getInt(a + 16)};
                    }
                    depth++;
                    if (depth >= nsCounts.length) {
                        nsCounts = Arrays.copyOf(nsCounts, depth * 2);
                    }
                    // Counted after the element's preceding START_NAMESPACE chunks, so its own
                    // declarations are in scope at its depth.
                    nsCounts[depth] = namespaces.size();
                    pendingNamespaces = 0;
                    return event = START_TAG;
                }
                case END_ELEMENT:
                    nsIdx = buf.getInt(body);
                    nameIdx = buf.getInt(body + 4);
                    attrs = new int[0][];
                    pendingPop = true;
                    return event = END_TAG;
                case CDATA:
                    textIdx = buf.getInt(body);
                    return event = TEXT;
                // END_NAMESPACE chunks are passed over because scope already ends with the
                // deferred element pop.
                case END_NAMESPACE:
                default:
                    break; // resource map and others: not needed
            }
        }
        return event = END_DOCUMENT;
    }

    private void readStringPool(int start, int headerSize) {
        // Pool header: string count at +8, flags at +16 (bit 8 means UTF-8), string data offset at
        // +20; a table of count offsets follows the header.
        int count = buf.getInt(start + 8);
        int flags = buf.getInt(start + 16);
        int stringsStart = buf.getInt(start + 20);
        boolean utf8 = (flags & (1 << 8)) != 0;
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            // Table entry i gives the string's offset from the chunk-relative start of the string
            // data.
            int p = start + stringsStart + buf.getInt(start + headerSize + i * 4);
            if (utf8) {
                p += (buf.get(p) & 0x80) != 0 ? 2 : 1; // UTF-16 length, skipped
                int len = buf.get(p) & 0xff;
                // A byte length with the top bit set spans two bytes, e.g. 0x81 0x20 gives (0x01
                // << 8) | 0x20 = 288.
                if ((len & 0x80) != 0) {
                    len = ((len & 0x7f) << 8) | (buf.get(p + 1) & 0xff);
                    p += 2;
                } else {
                    p += 1;
                }
                byte[] b = new byte[len];
                for (int k = 0; k < len; k++) b[k] = buf.get(p + k);
                strings[i] = new String(b, StandardCharsets.UTF_8);
            } else {
                int len = buf.getShort(p) & 0xffff;
                // A char count with the top bit set spans two units, e.g. 0x8001 0x0000 gives (1
                // << 16) | 0 = 65536.
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7fff) << 16) | (buf.getShort(p + 2) & 0xffff);
                    p += 4;
                } else {
                    p += 2;
                }
                char[] c = new char[len];
                for (int k = 0; k < len; k++) c[k] = buf.getChar(p + k * 2);
                strings[i] = new String(c);
            }
        }
    }

    private String str(int idx) {
        return idx >= 0 && idx < strings.length ? strings[idx] : null;
    }

    /**
     * Searches from the newest declaration, so an inner declaration of the same URI wins over an
     * outer one.
     */
    private String prefixOf(int uriIdx) {
        if (uriIdx < 0) return null;
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            if (namespaces.get(i)[1] == uriIdx) return str(namespaces.get(i)[0]);
        }
        return null;
    }

    public int getDepth() { return depth; }
    public String getName() { return str(nameIdx); }
    public String getPrefix() { return prefixOf(nsIdx); }
    public String getText() { return event == TEXT ? str(textIdx) : null; }

    /** Namespaces in scope at this depth (those of the root count from depth 1). */
    public int getNamespaceCount(int d) {
        // Depths above the current one get everything now in scope; depth 0 or less gets 0.
        return d <= 0 ? 0 : d > depth ? namespaces.size() : nsCounts[d];
    }

    public String getNamespacePrefix(int i) { return str(namespaces.get(i)[0]); }
    public String getNamespaceUri(int i) { return str(namespaces.get(i)[1]); }
    public int getAttributeCount() { return attrs.length; }
    public String getAttributePrefix(int i) { return prefixOf(attrs[i][0]); }
    public String getAttributeName(int i) { return str(attrs[i][1]); }
    public int getAttributeType(int i) { return attrs[i][3]; }
    public int getAttributeData(int i) { return attrs[i][4]; }

    /** The raw string value, or for a string-typed value its string. */
    public String getAttributeValue(int i) {
        String raw = str(attrs[i][2]);
        // With no raw string, a string-typed value's data word is itself a pool index.
        if (raw == null && attrs[i][3] == TYPE_STRING) return str(attrs[i][4]);
        return raw;
    }
}
