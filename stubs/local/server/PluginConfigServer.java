// Stand-in for the plugin-config server: answers plugin-config requests from the plugin list it is given and serves each plugin's file.
package local.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Point the app at it with -Dmorpheus.config.url=&lt;getUrl()&gt;/plugin/config.
 * Files are served at /plugins/&lt;package&gt;.apk.
 * Run alone: java local.server.PluginConfigServer [port] [package version file ...]
 */
public class PluginConfigServer extends RecordingServer {
    private final Map<String, Object[]> plugins = new LinkedHashMap<>();

    public PluginConfigServer(int port) throws IOException {
        super(port);
    }

    /** Lists a plugin with its version code and file content, served as these bytes. */
    public synchronized void addPlugin(String packageName, int versionCode, byte[] content) {
        plugins.put(packageName, new Object[]{versionCode, content});
    }

    @Override
    protected synchronized Object[] answer(Request request) {
        if (request.path.startsWith("/plugins/")) {
            Object[] plugin = plugins.get(request.path.substring("/plugins/".length()).replaceAll("\\.apk$", ""));
            return plugin == null ? new Object[]{404, ""} : new Object[]{200, plugin[1]};
        }
        if (!request.path.equals("/plugin/config")) {
            return new Object[]{404, "{}"};
        }
        JSONArray data = new JSONArray();
        try {
            for (Map.Entry<String, Object[]> e : plugins.entrySet()) {
                data.put(new JSONObject().put("packagename", e.getKey()).put("version_code", e.getValue()[0])
                        .put("url", getUrl() + "/plugins/" + e.getKey() + ".apk"));
            }
            return new Object[]{200, new JSONObject().put("data", data).toString()};
        } catch (Exception ex) {
            return new Object[]{500, "{}"};
        }
    }

    public static void main(String[] args) throws IOException {
        PluginConfigServer server = new PluginConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i + 2 < args.length; i += 3) {
            server.addPlugin(args[i], Integer.parseInt(args[i + 1]), Files.readAllBytes(Paths.get(args[i + 2])));
        }
        System.out.println("plugin-config server: -Dmorpheus.config.url=" + server.getUrl() + "/plugin/config");
    }
}
