/*
 * Each GET rereads and parses the data file, so edits show on the next request; any other method
 * gets 405 with no body. With several link parameters the last one decides, and entries without a
 * link are always kept.
 */
package stubs;

// Stands in for the promotion-list server that AdViewActivity asks (adview.Utils.MAIN_URL).
// Answers GET on the loopback with the data file's {"AdActivity":[...]}, leaving out the entry
// whose link equals the query's link parameter.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PromotionServer {
    public final String url;
    private final HttpServer server;

    private PromotionServer(HttpServer server) {
        this.server = server;
        this.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/promotion";
    }

    public static PromotionServer start(String dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, dataFile));
        server.start();
        return new PromotionServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String dataFile) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String link = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("link=")) {
                    link = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
        }
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        JsonArray kept = new JsonArray();
        for (JsonElement entry : new Gson().fromJson(text, JsonObject.class).getAsJsonArray("AdActivity")) {
            JsonElement entryLink = entry.getAsJsonObject().get("link");
            if (entryLink == null || !entryLink.getAsString().equals(link)) {
                kept.add(entry);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("AdActivity", kept);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Args: data file, port (0 or absent = a free one).
    public static void main(String[] args) throws IOException {
        PromotionServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.url);
    }
}
