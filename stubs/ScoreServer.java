import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which cannot be had: answers
 * /hiscores/servlet/J2MEHSServlet with cmd=cu (name check: 1 free, 0 taken), cmd=ss (keeps the
 * score for the name) and cmd=s (up to 10 "name|score|" lines, best first). The game reaches it as
 * its HTTP proxy: java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT ...
 * Run: java stubs/ScoreServer.java [port, default 8080]
 */
public final class ScoreServer
{
    private final Map<String, Integer> scores = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score server on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException
    {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/hiscores/servlet/J2MEHSServlet", scores::answer);
        server.start();
        return server;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String name = query.get("playername");
        String reply;
        switch (String.valueOf(query.get("cmd"))) {
        case "cu":
            reply = scores.containsKey(name) ? "0\n" : "1\n";
            break;
        case "ss":
            scores.put(name, Integer.valueOf(query.get("score")));
            reply = "1\n";
            break;
        case "s":
            List<Map.Entry<String, Integer>> best = new ArrayList<>(scores.entrySet());
            best.sort((a, b) -> b.getValue().compareTo(a.getValue()));
            StringBuilder lines = new StringBuilder();
            for (Map.Entry<String, Integer> entry : best.subList(0, Math.min(10, best.size()))) {
                lines.append(entry.getKey()).append('|').append(entry.getValue()).append("|\n");
            }
            reply = lines.toString();
            break;
        default:
            reply = "";
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
