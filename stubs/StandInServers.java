/*
 * Stand-in for the schedule server and the operation-log server, which are the maker's and can't be
 * reached here. Run on 127.0.0.1 with: java stubs/StandInServers.java <port> <directives file>
 * - GET .../schedule/init answers {"code":200,"data":<the file's JSON array>}, the file read at each
 *   request; code 401 when the request carries no dbh_shopId cookie.
 * - POST .../uploadOperationLog prints the log's code and detail and answers {"code":200};
 *   code 400 when operationCode is missing.
 */
import com.sun.net.httpserver.HttpExchange;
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
import java.util.Map;

public class StandInServers {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path directives = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/schedule/init")) {
                answer(exchange, hasShopCookie(exchange.getRequestHeaders().getFirst("Cookie"))
                        ? "{\"code\":200,\"data\":" + new String(Files.readAllBytes(directives), StandardCharsets.UTF_8) + "}"
                        : "{\"code\":401,\"message\":\"no dbh_shopId cookie\"}");
            } else if (path.endsWith("/uploadOperationLog")) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (form.get("operationCode") == null) {
                    answer(exchange, "{\"code\":400,\"message\":\"no operationCode\"}");
                } else {
                    System.out.println("operation log " + form.get("operationCode") + ": " + form.get("operationDetail"));
                    answer(exchange, "{\"code\":200}");
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("stand-in servers on http://127.0.0.1:" + port);
    }

    private static boolean hasShopCookie(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("dbh_shopId=") && cookie.trim().length() > "dbh_shopId=".length()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
