// Stand-in for the event (Tea) upload server: takes event batches (POST /v1/list), records them and answers {"e":0}.
package local.server;

import java.io.IOException;

/**
 * Point the app at it with -Dstark.event.url=&lt;getUrl()&gt;/v1/list.
 * Run alone: java local.server.EventServer [port]
 */
public class EventServer extends RecordingServer {
    public EventServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected Object[] answer(Request request) {
        return "POST".equals(request.method) ? new Object[]{200, "{\"e\":0}"} : new Object[]{405, "{\"e\":1}"};
    }

    public static void main(String[] args) throws IOException {
        EventServer server = new EventServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("event server: -Dstark.event.url=" + server.getUrl() + "/v1/list");
    }
}
