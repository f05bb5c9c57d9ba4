// Stand-in for the maker's hume readapk SDK (not served by any registry): reads the "ocean" channel written into the APK.
package com.bytedance.hume.readapk;

import android.content.Context;

import java.util.zip.ZipFile;

/** Here the channel is taken as the installed APK's zip comment; "" when there is none or it can't be read. */
public class a_2 {
    public static String a(Context context) {
        try (ZipFile zip = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = zip.getComment();
            return comment == null ? "" : comment.trim();
        } catch (Exception e) {
            return "";
        }
    }
}
