// Stand-in for the crash collection server: takes event packages (POST /crash) and launch status (POST /status) and records them.
package local.server;

import java.io.IOException;

/**
 * Point the app at it with -Dcrashthanos.crash.url=&lt;getUrl()&gt;.
 * Run alone: java local.server.CrashServer [port]
 */
public class CrashServer extends RecordingServer {
    private volatile int status = 200;

    public CrashServer(int port) throws IOException {
        super(port);
    }

    /** The HTTP status of later answers (e.g. 500 to refuse uploads). */
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    protected Object[] answer(Request request) {
        return new Object[]{status, status == 200 ? "{\"message\":\"success\"}" : "{\"message\":\"error\"}"};
    }

    public static void main(String[] args) throws IOException {
        CrashServer server = new CrashServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("crash server: -Dcrashthanos.crash.url=" + server.getUrl());
    }
}
