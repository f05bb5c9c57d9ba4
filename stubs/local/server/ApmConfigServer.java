// Stand-in for the APM config server: answers every request with {"ret": <the config it was given>} and records the requests.
package local.server;

import java.io.IOException;

/**
 * Point the app at it with -Dcrashthanos.config.url=&lt;getUrl()&gt;/config.
 * Run alone: java local.server.ApmConfigServer [port] [config json]
 */
public class ApmConfigServer extends RecordingServer {
    private volatile String config;

    public ApmConfigServer(int port, String config) throws IOException {
        super(port);
        this.config = config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    protected Object[] answer(Request request) {
        return new Object[]{200, "{\"ret\":" + config + "}"};
    }

    public static void main(String[] args) throws IOException {
        ApmConfigServer server = new ApmConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "{}");
        System.out.println("config server: -Dcrashthanos.config.url=" + server.getUrl() + "/config");
    }
}
