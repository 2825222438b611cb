// Stand-in for the news JSON-RPC 2.0 service that the app posts to, which can't be had here: it
// computes each answer from a JSON data file ({"categories": [...], "news": [...]}, the first
// category being the main feed that holds every item) and answers any GET, the images, with a
// placeholder PNG. It listens on loopback only; the JVM's proxy setting points the app at it.
package newsservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsService {

    private static final String[] SHORT_FIELDS = {"id", "title", "short_text", "date", "image_small"};

    private final JSONObject data;
    private final byte[] image;
    private final HttpServer server;

    /** Starts serving dataFile on the given loopback port, or on a free one for 0. */
    public NewsService(String dataFile, int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
        image = Files.readAllBytes(Paths.get("stubs/newsservice/placeholder.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = image;
        String type = "image/png";
        if ("POST".equals(exchange.getRequestMethod())) {
            type = "application/json";
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
                Object result = result(request.optString("method"), request.optJSONObject("params"));
                if (result == null) {
                    answer.put("error", new JSONObject().put("code", -32602).put("message", "not found"));
                } else {
                    answer.put("result", result);
                }
                body = answer.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                body = "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"parse error\"}}".getBytes("UTF-8");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object result(String method, JSONObject params) throws JSONException {
        if (params == null) {
            params = new JSONObject();
        }
        JSONArray categories = data.getJSONArray("categories");
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray news = data.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            items.add(news.getJSONObject(i));
        }
        items.sort(Comparator.comparing((JSONObject item) -> item.optString("date")).reversed());
        switch (method) {
        case "categories":
            return categories;
        case "categories/news":
            String catId = params.optString("cat_id");
            if (!catId.equals(categories.getJSONObject(0).optString("cat_id"))) {
                items.removeIf(item -> !catId.equals(item.optString("cat_id")));
            }
            return page(items, params);
        case "news":
            for (JSONObject item : items) {
                if (item.optString("id").equals(params.optString("news_id"))) {
                    return item;
                }
            }
            return null;
        case "topnews":
            items.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("views_count")).reversed());
            return shortForms(items.subList(0, Math.min(params.optInt("limit", 15), items.size())));
        case "search":
            String text = params.optString("search").toLowerCase(Locale.ROOT);
            items.removeIf(item -> !(item.optString("title") + "\n" + item.optString("short_text") + "\n"
                    + item.optString("full_text")).toLowerCase(Locale.ROOT).contains(text));
            return page(items, params);
        default:
            return null;
        }
    }

    /** The page (from 1) of the given size; a page past the end is empty. */
    private static JSONArray page(List<JSONObject> items, JSONObject params) throws JSONException {
        int limit = params.optInt("limit", 20);
        int from = Math.min((Math.max(params.optInt("page", 1), 1) - 1) * limit, items.size());
        return shortForms(items.subList(from, Math.min(from + limit, items.size())));
    }

    private static JSONArray shortForms(List<JSONObject> items) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            list.put(new JSONObject(item, SHORT_FIELDS));
        }
        return list;
    }
}
