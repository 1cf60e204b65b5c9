// Stand-in for the analytics collector that the agent posts to (insightCollectorURL in res/raw/analytics,
// http://localhost:8702), a server that cannot be had here. It accepts POSTs of a playback events object to
// /api/v1/playback_events and of a metrics sample array to /api/v1/playback_metrics_list, each with an
// X-Operator-Id header, prints and records each body and answers 202; a request that is not one of these is refused
// (404, 405 or 400). Once stopped, nothing listens: the agent's connections are refused.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsCollector {
    public static final String EVENTS = "/api/v1/playback_events";
    public static final String METRICS = "/api/v1/playback_metrics_list";

    /** One accepted submission. */
    public static final class Request {
        public final String path;
        public final String operatorId;
        public final String body;

        Request(String path, String operatorId, String body) {
            this.path = path;
            this.operatorId = operatorId;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    /** Listens on localhost at the port (0 for any free one). */
    public AnalyticsCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String operatorId = exchange.getRequestHeaders().getFirst("X-Operator-Id");
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int status = 202;
            if (!path.equals(EVENTS) && !path.equals(METRICS)) {
                status = 404;
            } else if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
            } else if (operatorId == null || operatorId.isEmpty() || !isJson(path, body)) {
                status = 400;
            }
            System.out.println("collector " + exchange.getRequestMethod() + " " + path + " X-Operator-Id: "
                    + operatorId + " -> " + status + "\n" + body);
            if (status == 202) {
                requests.add(new Request(path, operatorId, body));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** Events come as one object, metrics as an array of samples. */
    private static boolean isJson(String path, String body) {
        try {
            if (path.equals(EVENTS)) {
                new JSONObject(body);
            } else {
                new JSONArray(body);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The accepted submissions, in order. */
    public List<Request> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }
}
