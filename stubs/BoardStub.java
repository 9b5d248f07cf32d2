// A stand-in for the board web site's new.php, the app's other side, which can't be had here.
// Start: java stubs/BoardStub.java PORT DIR
// DIR/<table>.txt holds a table's posts, one a line as "subject<TAB>content". Each POST /new.php
// with the form field "table" gets "subject&&content" of that table's oldest post not yet
// reported, or "[]" when there is none.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public static HttpServer start(int port, Path dir) throws IOException {
        Map<String, Integer> reported = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/new.php", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String table = null;
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("table")) {
                    table = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                }
            }
            String reply = "[]";
            Path posts = table == null ? null : dir.resolve(table + ".txt");
            if (posts != null && Files.isRegularFile(posts)) {
                List<String> lines = Files.readAllLines(posts, StandardCharsets.UTF_8);
                int next = reported.getOrDefault(table, 0);
                if (next < lines.size()) {
                    reply = lines.get(next).replaceFirst("\t", "&&");
                    reported.put(table, next + 1);
                }
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
