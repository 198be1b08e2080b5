// Stand-in for the chat web server (the real one, a PHP site, can't be had here).
// POST controller/save_push_token.php keeps the push token for the request's session cookie and
// prints what it saved (refused without a cookie); any other GET serves the file of that name from
// this folder, so a push's avatar_url can point here.
// Run from the project's root: java stubs/ChatServer.java [port]   (port 8080 when none is given)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ChatServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Path.of("stubs").toAbsolutePath().normalize();
        Map<String, String> tokens = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 404;
            byte[] reply = "not found".getBytes();
            if (path.equals("/controller/save_push_token.php") && exchange.getRequestMethod().equals("POST")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                if (cookie == null || cookie.isBlank() || form.get("token") == null) {
                    status = 403;
                    reply = "no session".getBytes();
                } else {
                    tokens.put(cookie, form.get("token"));
                    System.out.println("saved " + form.get("platform") + " token " + form.get("token") + " for session " + cookie);
                    status = 200;
                    reply = "ok".getBytes();
                }
            } else if (exchange.getRequestMethod().equals("GET")) {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    status = 200;
                    reply = Files.readAllBytes(file);
                }
            }
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("chat server stand-in on http://127.0.0.1:" + port + "/");
    }
}
