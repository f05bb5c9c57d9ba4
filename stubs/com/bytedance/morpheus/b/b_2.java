// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): asks the plugin-config server for the plugin list, downloads and installs a listed plugin.
package com.bytedance.morpheus.b;

import com.bytedance.mira.Mira;
import com.bytedance.morpheus.Morpheus;
import com.bytedance.morpheus.MorpheusHost;
import com.bytedance.morpheus.b.a.a_2;
import com.bytedance.morpheus.b.c.d_2;
import com.bytedance.morpheus.state.PluginState;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request: the installed plugins' versions, posted through the host's executePluginRequest to the
 * URL of system property {@code morpheus.config.url}. Answer:
 * {@code {"data":[{"packagename":..,"version_code":..,"url":..}]}}.
 */
public class b_2 {
    private static volatile boolean requested;

    /** Asks the server for the plugin list (on the caller's thread). */
    public static void b() {
        MorpheusHost host = Morpheus.getHost();
        try {
            JSONObject body = new JSONObject().put("plugins", new JSONObject(Mira.getInstalledPlugins()))
                    .put("update_version_code", host.getUpdateVersionCode()).put("extra", host.getExtraInfo());
            String answer = host.executePluginRequest(0,
                    System.getProperty("morpheus.config.url", "https://morpheus.example/plugin/config"),
                    body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            if (answer != null && !answer.isEmpty()) {
                JSONArray data = new JSONObject(answer).getJSONArray("data");
                List<com.bytedance.morpheus.b.c.b_2> list = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    list.add(new com.bytedance.morpheus.b.c.b_2(item.getString("packagename"),
                            item.getInt("version_code"), item.getString("url")));
                }
                d_2.a().set(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            requested = true;
            Morpheus.notifyFinish();
        }
    }

    /** Whether a plugin-config request has been answered (or has failed). */
    public static boolean c() {
        return requested;
    }

    /** Downloads the listed plugin on a worker thread; the listener gets 1 when done, -1 on failure. */
    public static void a(final String packageName, final a_2 listener) {
        new Thread(() -> {
            com.bytedance.morpheus.b.c.b_2 item = find(packageName);
            try (InputStream in = openStream(item.c)) {
                File file = downloadFile(packageName);
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                listener.a(1, null);
            } catch (Exception e) {
                e.printStackTrace();
                listener.a(-1, null);
            }
        }, "morpheus-download").start();
    }

    /** Installs the downloaded plugin into Mira and reports it ready. */
    public static void a(String packageName) {
        com.bytedance.morpheus.b.c.b_2 item = find(packageName);
        if (item != null && Mira.installPlugin(packageName, item.b, downloadFile(packageName))) {
            Morpheus.notifyState(new PluginState(packageName, PluginState.READY));
        }
    }

    private static com.bytedance.morpheus.b.c.b_2 find(String packageName) {
        List<com.bytedance.morpheus.b.c.b_2> list = d_2.a().e();
        if (list != null) {
            for (com.bytedance.morpheus.b.c.b_2 item : list) {
                if (item.a.equals(packageName)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static InputStream openStream(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    private static File downloadFile(String packageName) {
        return new File(new File(Morpheus.getHost().getApplication().getCacheDir(), "morpheus"), packageName + ".apk");
    }
}
