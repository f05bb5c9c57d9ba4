// Stand-in for the settings server: answers GET /service/settings/v3/ with the app settings it is given.
package local.server;

import java.io.IOException;

/**
 * Point the app at it with -Dstark.settings.host=&lt;getUrl()&gt;.
 * Run alone: java local.server.SettingsServer [port] [settings JSON]
 */
public class SettingsServer extends RecordingServer {
    private final String settings;

    /** settings: the app settings object, e.g. {"miniapk_launch_type":2}. */
    public SettingsServer(int port, String settings) throws IOException {
        super(port);
        this.settings = settings;
    }

    @Override
    protected Object[] answer(Request request) {
        if (!request.path.startsWith("/service/settings/v3")) {
            return new Object[]{404, "{\"message\":\"not found\"}"};
        }
        return new Object[]{200, "{\"message\":\"success\",\"data\":{\"settings\":" + settings
                + ",\"vid_info\":{},\"ctx_infos\":\"\",\"settings_time\":" + System.currentTimeMillis() / 1000 + "}}"};
    }

    public static void main(String[] args) throws IOException {
        SettingsServer server = new SettingsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "{}");
        System.out.println("settings server: -Dstark.settings.host=" + server.getUrl());
    }
}
