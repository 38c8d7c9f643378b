package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the store server, on this machine. GET /rest/get_data.php answers with the sections
 * that fetch_stores, fetch_categories, fetch_photos and fetch_news ask for, each read from
 * data/SECTION.json, where ${BASE} stands for this server's address; GET /images/NAME serves
 * images/NAME. Run from the project's root: java stubs/storeserver/StoreServer.java [port]
 */
public class StoreServer {
    private static final String[] SECTIONS = {"stores", "categories", "photos", "news"};

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String base = "http://localhost:" + port;
        server.createContext("/rest/get_data.php", exchange -> {
            String query = "&" + exchange.getRequestURI().getQuery() + "&";
            StringBuilder json = new StringBuilder("{");
            for (String section : SECTIONS) {
                if (!query.contains("&fetch_" + section + "=1&"))
                    continue;
                if (json.length() > 1)
                    json.append(",");
                String list = Files.readString(dir.resolve("data/" + section + ".json")).replace("${BASE}", base);
                json.append("\"").append(section).append("\":").append(list);
            }
            send(exchange, 200, "application/json", json.append("}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> {
            Path file = dir.resolve("images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(file))
                send(exchange, 200, "image/png", Files.readAllBytes(file));
            else
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        start(port, Paths.get("stubs/storeserver"));
        System.out.println("Store server stand-in on http://localhost:" + port + "/rest/get_data.php");
    }
}
