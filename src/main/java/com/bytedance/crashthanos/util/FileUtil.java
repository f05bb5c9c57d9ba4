/*
 * Reads and writes whole files as UTF-8 text. The String writeFile creates missing parent
 * directories and either replaces or appends; the JSON overload wraps it and logs failures instead
 * of throwing. readJsonArray reads a file and turns its lines into a JSON array.
 */
package com.bytedance.crashthanos.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileUtil {
    private FileUtil() {
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the JSON (empty for null); a failure is logged, not thrown. */
    public static void writeFile(File file, JSONObject json, boolean append) {
        try {
            // A null JSON writes empty content, which with append false empties the file.
            writeFile(file, json == null ? "" : json.toString(), append);
        } catch (IOException e) {
            LogUtil.error(e);
        }
    }

    public static void writeFile(File file, String content, boolean append) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // With append false the file is truncated on open, before any byte is written.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Each line of the file as one string of the array. */
    public static JSONArray readJsonArray(String path) throws IOException {
        JSONArray array = new JSONArray();
        // String.split drops trailing empty strings and keeps any \r of CRLF lines, e.g.
        // "a\nb\n\n" gives ["a","b"].
        for (String line : readFile(new File(path)).split("\n")) {
            array.put(line);
        }
        return array;
    }
}
