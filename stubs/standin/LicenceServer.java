// Stand-in for the DRM licence and SSM server that res/raw/platformconfig points at (http://localhost:8700), which
// cannot be had here. It records and prints each request (method, path, headers) and always refuses it with HTTP
// 403 and the JSON error body the SDK's licence callbacks read ({errorCode, message}). It never grants a licence.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer {
    public static final int DEFAULT_PORT = 8700;
    public static final int ERROR_CODE = 1001;

    /** One request as it came. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Header names as sent, but looked up without regard to case. */
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Request(String method, String path, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.headers.putAll(headers);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + headers;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    /** Listens on localhost at the port (0 for any free one). */
    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders());
            requests.add(request);
            System.out.println("licence-server " + request);
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            byte[] body = ("{\"errorCode\":" + ERROR_CODE + ",\"message\":\"Licence refused\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs on the given port, else 8700, until the process ends. */
    public static void main(String[] args) throws IOException {
        LicenceServer server = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("licence-server listening on http://localhost:" + server.getPort());
    }
}
