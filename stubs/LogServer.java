/*
 * Stand-in for the two outside servers that RemoteLog talks to: the settings host and the log
 * collector. JDK only. Run: java stubs/LogServer.java PORT SETTINGS_FILE
 * It listens on 127.0.0.1:PORT. GET /settings answers with the content of SETTINGS_FILE, read at
 * each request. Each multipart form POSTed to /collect is printed as one line of its fields
 * (key=value) and answered 200.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {
    private static final Pattern NAME = Pattern.compile("Content-Disposition: form-data; name=\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE);

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path settings = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/settings", exchange -> answer(exchange, 200, Files.readAllBytes(settings)));
        server.createContext("/collect", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                answer(exchange, 400, "expected a multipart form".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(fields(type.substring(type.indexOf("boundary=") + 9), body));
            answer(exchange, 200, new byte[0]);
        });
        server.start();
        System.out.println("LogServer listening on http://127.0.0.1:" + port + " (/settings, /collect)");
    }

    /** Each part between two boundary lines is its headers, a blank line, then the value. */
    private static String fields(String boundary, String body) {
        StringBuilder line = new StringBuilder();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            Matcher name = NAME.matcher(part);
            int valueStart = part.indexOf("\r\n\r\n");
            if (!name.find() || valueStart < 0) {
                continue;
            }
            String value = part.substring(valueStart + 4, part.length() - 2);
            line.append(line.length() == 0 ? "" : " ").append(name.group(1)).append('=').append(value);
        }
        return line.toString();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
