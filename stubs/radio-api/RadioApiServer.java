/*
 * Stand-in for the radio API server (host radio-api.example), which can't be had here: a small
 * JDK-only HTTP server that answers the app's paths from the data file beside it, read anew on each
 * request. The hosts file beside it maps radio-api.example to this machine (-Djdk.net.hosts.file).
 *
 * By hand: java stubs/radio-api/RadioApiServer.java [data file] [port]
 */
package radioapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadioApiServer {

    static final String BASE = "/android/radio/api/";
    // station fields, in the data file's order after "station|"
    static final String[] STATION_FIELDS = {"id", "radio_name", "category_id", "radio_image", "radio_url", "views", "added"};
    // category fields, in the data file's order after "category|"
    static final String[] CATEGORY_FIELDS = {"cid", "category_name", "category_image"};

    private final Path data;
    private final HttpServer server;
    // views posted since the start, by station id, added to the data file's
    private final Map<String, Integer> views = new ConcurrentHashMap<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();

    public RadioApiServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push tokens registered so far. */
    public List<String> tokens() {
        return tokens;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        int status = 200;
        String body;
        try {
            if (path.equals("get/radio/popular")) {
                List<Map<String, String>> stations = rows("station", STATION_FIELDS);
                stations.sort(Comparator.comparingInt(RadioApiServer::views).reversed());
                body = list(stations);
            } else if (path.equals("get/radio/recent")) {
                List<Map<String, String>> stations = rows("station", STATION_FIELDS);
                stations.sort(Comparator.comparing((Map<String, String> s) -> s.get("added")).reversed());
                body = list(stations);
            } else if (path.equals("get/category")) {
                body = list(rows("category", CATEGORY_FIELDS));
            } else if (path.startsWith("get/category/radio/")) {
                String cid = path.substring("get/category/radio/".length());
                List<Map<String, String>> stations = rows("station", STATION_FIELDS);
                stations.removeIf(s -> !s.get("category_id").equals(cid));
                body = list(stations);
            } else if (path.startsWith("post/radio/view/") && exchange.getRequestMethod().equals("POST")) {
                String id = path.substring("post/radio/view/".length());
                Map<String, String> station = null;
                for (Map<String, String> s : rows("station", STATION_FIELDS)) {
                    if (s.get("id").equals(id)) {
                        station = s;
                    }
                }
                if (station == null) {
                    status = 404;
                    body = "{\"error\":\"no station " + json(id) + "\"}";
                } else {
                    views.merge(id, 1, Integer::sum);
                    // station was read before this view
                    body = "{\"id\":\"" + json(id) + "\",\"views\":" + (views(station) + 1) + "}";
                }
            } else if (path.equals("post/token") && exchange.getRequestMethod().equals("POST")) {
                String token = form(new String(readAll(exchange), StandardCharsets.UTF_8)).get("token");
                if (token == null || token.isEmpty()) {
                    status = 400;
                    body = "{\"error\":\"no token\"}";
                } else {
                    tokens.add(token);
                    body = "{\"success\":1}";
                }
            } else {
                status = 404;
                body = "{\"error\":\"no such path\"}";
            }
        } catch (RuntimeException e) {
            status = 500;
            body = "{\"error\":\"" + json(String.valueOf(e)) + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int views(Map<String, String> station) {
        return Integer.parseInt(station.get("views"));
    }

    /** The data file's lines of that kind ("kind|field|field..."), as maps of the given fields. */
    private List<Map<String, String>> rows(String kind, String[] fields) {
        List<String> lines;
        try {
            lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + data, e);
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines) {
            String[] parts = line.split("\\|", -1);
            if (parts[0].equals(kind) && parts.length == fields.length + 1) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    row.put(fields[i], parts[i + 1].trim());
                }
                if (row.containsKey("views")) {
                    row.put("views", String.valueOf(Integer.parseInt(row.get("views")) + views.getOrDefault(row.get("id"), 0)));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static String list(List<Map<String, String>> rows) {
        StringBuilder out = new StringBuilder("{\"jsonData\":[");
        for (int r = 0; r < rows.size(); r++) {
            out.append(r == 0 ? "{" : ",{");
            int f = 0;
            for (Map.Entry<String, String> field : rows.get(r).entrySet()) {
                out.append(f++ == 0 ? "\"" : ",\"").append(field.getKey()).append("\":\"").append(json(field.getValue())).append('"');
            }
            out.append('}');
        }
        return out.append("]}").toString();
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/radio-api/radio-data.txt");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new RadioApiServer(data, port);
        System.out.println("Radio API stand-in on 127.0.0.1:" + port + BASE + " from " + data);
    }
}
