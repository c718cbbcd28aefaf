// Stand-in for the SDK's backend (its maker's server cannot be had): the HTTP side of its API.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the SDK's API on the loopback address: POST /<action> with the signed JSON request, and
 * every reply is {"result", "resultCode", "data"} with status 200; GET /logo/<name>.png gives the
 * placeholder image of that name from the classpath folder backend/logo, the offers' logos and
 * preview that the seed names; anything else gets 404. The state starts from the classpath
 * resource backend/seed.json and lives as long as the server.
 */
public class BackendServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final BackendState state = new BackendState();
    private final List<String[]> requests = new ArrayList<String[]>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a server with a fresh state from the seed on 127.0.0.1 and the given port.
     */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The app's config as config_get serves it; a change shows in the next reply.
     */
    public JSONObject config() {
        return state.config();
    }

    /**
     * The data of every request this server got for the action, oldest first.
     */
    public synchronized List<JSONObject> received(String action) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (String[] request : requests) {
            try {
                if (request[0].equals(action)) {
                    found.add(new JSONObject(new JSONObject(request[1]).getString("data")));
                }
            } catch (JSONException e) {
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /**
     * Runs until killed; the port is args[0], 18080 by default.
     */
    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Backend stand-in listening on " + backend.server.getAddress());
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] reply = new byte[0];
        int status = 404;
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            String action = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                requests.add(new String[]{action, body});
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
            }
            reply = state.handle(action, body, "http://" + host)
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            status = 200;
        } else if (exchange.getRequestMethod().equals("GET") && path.matches("/logo/[A-Za-z0-9_]+\\.png")) {
            InputStream image = BackendServer.class.getClassLoader().getResourceAsStream("backend" + path);
            if (image != null) {
                reply = image.readAllBytes();
                image.close();
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, reply.length > 0 ? reply.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
