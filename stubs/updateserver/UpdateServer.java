/* Stand-in for the app's update backend, which can't be had here: a JDK-only HTTP server that
   answers POST .../IupdateAppVersion.do as MainActivity's update check reads it (CheckResult).
   Start: java stubs/updateserver/UpdateServer.java PORT LATEST_VERSION APK_URL */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("update server on port " + server.getAddress().getPort() + ", latest " + args[1]);
    }

    /** Serves on 127.0.0.1:port (0 picks a free one) until stopped. */
    public static HttpServer start(int port, final String latest, final String apkUrl) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = VERSION.matcher(body);
            boolean known = exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().endsWith("/IupdateAppVersion.do");
            String answer = known && m.find() && isOlder(m.group(1), latest)
                    ? "{\"status\":\"1\",\"data\":{\"version\":\"" + latest + "\",\"url\":\"" + apkUrl + "\"}}"
                    : "{\"status\":\"0\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(known ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Compares dotted versions part by part as numbers: 1.9 is older than 1.10. */
    static boolean isOlder(String version, String latest) {
        String[] a = version.split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = number(a, i), y = number(b, i);
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
