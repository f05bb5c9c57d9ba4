// Stand-in for the maker's com.bytedance.util file helper (not served by any registry):
// readLines as HotUpdatePrefs calls it.
package com.bytedance.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FileLineUtils {

    /** The file's lines (UTF-8), or null when it can't be read. */
    public static String[] readLines(File file) {
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            return lines.toArray(new String[0]);
        } catch (Exception e) {
            return null;
        }
    }
}
