// Stand-in for the 360 SDK's analytics server (a document store with a bulk endpoint, which cannot be had here),
// written from its caller, AnalyticsPoster. It listens on this machine and takes POST /_bulk: one JSON object a line,
// each action line {"index":{"_index":...}} followed by its document. Each document is printed with its index and
// kept, in order, in received; a body that is not such pairs is answered 400 and kept nowhere.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsServer {

    /** The documents received, as "<index> <document JSON>". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The number of lines of each bulk body taken, in order. */
    public final List<Integer> bulks = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private AnalyticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/_bulk", exchange -> {
            String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
            List<String> documents = new ArrayList<>();
            int status = 200;
            try {
                for (int i = 0; i < lines.length; i += 2) {
                    String index = JsonParser.parseString(lines[i]).getAsJsonObject().getAsJsonObject("index")
                            .get("_index").getAsString();
                    JsonObject document = JsonParser.parseString(lines[i + 1]).getAsJsonObject();
                    documents.add(index + " " + document);
                }
            } catch (RuntimeException e) {
                status = 400;
            }
            if (!exchange.getRequestMethod().equals("POST")) status = 405;
            if (status == 200) {
                bulks.add(lines.length);
                for (String document : documents) {
                    System.out.println("analytics " + document);
                    received.add(document);
                }
            }
            byte[] answer = ("{\"errors\":" + (status != 200) + ",\"items\":" + documents.size() + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** Listens on localhost:port (0: a free port). */
    public static AnalyticsServer start(int port) throws IOException {
        return new AnalyticsServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** java -cp <classes and Gson> standin.AnalyticsServer [port, 9200 by default] */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
    }
}
