/*
 * Takes a location value and a host id from the query of the launching intent's data URI and
 * stores each one in its own text file in the app cache directory. CacheFileReader later reads the
 * location back. onCreate shrinks the window to one pixel, saves both values and finishes, so the
 * activity shows no usable screen. Each file is written only once: a later save to an existing
 * file is skipped, so the first stored value stays.
 */
package com.bytedance.stark.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bytedance.stark.core.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LocationCacheActivity extends Activity {

    private static String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shrink the window to a single pixel in the top-left corner
        Window window = this.getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams attrParams = window.getAttributes();
        attrParams.x = 0;
        attrParams.y = 0;
        attrParams.height = 1;
        attrParams.width = 1;
        window.setAttributes(attrParams);
        // Without a data URI nothing is saved, but the activity still finishes below. A missing
        // query parameter comes back as null, and saveNonEmpty drops it.
        final Uri uri = this.getIntent().getData();
        if (uri != null) {
            String location = uri.getQueryParameter("location");
            String host = uri.getQueryParameter("host_id");
            Logger.debug("LocationCacheActivity", "onCreate: " + location + ",host:" + host);
            saveLocation(this, location);
            saveHostId(this, host);
        }
        this.finish();
    }

    public static class CacheFileReader {
        public static String readLocationCache(Context context) {
            String location = readFile(context, "location_cache.txt");
            // Trim runs only on non-empty text; an empty result is returned unchanged.
            if (!TextUtils.isEmpty(location)) {
                location = location.trim();
            }
            return location;
        }

        /**
         * Lines are joined with no separator, so a file holding "ab" and "cd" on two lines reads
         * as "abcd". A missing file or any read error yields the empty string, so the result is
         * never null.
         */
        private static String readFile(Context context, String fileName) {
            String res = "";
            FileInputStream fis = null;
            try {
                File file = new File(context.getCacheDir(), fileName);
                if (file.exists()) {
                    fis = new FileInputStream(file);
                    InputStreamReader inputStreamReader = new InputStreamReader(fis);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        res += line;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return res;
        }
    }

    public static void saveLocation(Context context, String content) {
        saveNonEmpty(context, content, "location_cache.txt");
    }

    public static void saveHostId(Context context, String content) {
        saveNonEmpty(context, content, "host_enum_cache.txt");
    }

    /**
     * Null and empty strings are ignored, so a URI without host_id never creates
     * host_enum_cache.txt.
     */
    static void saveNonEmpty(Context context, String content, String fileName) {
        if (content == null || content.equals("")) {
            return;
        }
        writeToFile(context, content, fileName);
    }

    //保存内容到文件
    static void writeToFile(Context context, String content, String fileName) {
        FileOutputStream fos = null;
        try {
            File file = new File(context.getCacheDir(), fileName);
            // An existing file is left untouched, so only the first non-empty value is written; a
            // new value lands only after the file is gone.
            if (file.exists()) {
                Logger.error("LocationCacheActivity", "writeToFile: location file exist");
                return;
            }
            fos = new FileOutputStream(file);
            // getBytes uses the platform default charset, the same default the InputStreamReader
            // uses when reading back.
            fos.write(content.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
