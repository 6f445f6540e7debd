/*
 * Stand-in of the SDK's backend, which can't be had here: not the real service.
 * It listens on 127.0.0.1 and answers every request with 200 and a text body that echoes the
 * method, the path with its query, the headers it got and the request body.
 *
 * Start: java stubs/BackendServer.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BackendServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            StringBuilder echo = new StringBuilder();
            echo.append(exchange.getRequestMethod()).append(' ')
                    .append(exchange.getRequestURI()).append('\n');
            for (Map.Entry<String, List<String>> header
                    : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
                echo.append(header.getKey()).append(": ")
                        .append(String.join(",", header.getValue())).append('\n');
            }
            echo.append('\n').append(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("BackendServer stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
