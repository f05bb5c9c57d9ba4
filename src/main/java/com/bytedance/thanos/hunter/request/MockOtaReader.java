/*
 * Reads the first line of mockOTA.txt in the app's files directory, giving null when the file is
 * missing, the line is absent or empty, or reading fails.
 */
package com.bytedance.thanos.hunter.request;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MockOtaReader {
    public static String readMockOta(Context context) {
        File file = new File(context.getFilesDir(), "mockOTA.txt");
        if (!file.exists()) {
            return null;
        }

        BufferedReader reader = null;

        try {
            // Decodes with the platform default charset; the reader is closed in finally, and
            // close errors are ignored.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = reader.readLine();

            if (TextUtils.isEmpty(line)) {
                return null;
            }

            return line;
        } catch (Exception e) {
            return null;
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
