// Stands in for the Argo content API (com.torvoza.ArgoApi, CustomNoResponseService and the SGAE
// touch of com.cfw.utils.NetworkUtils): a loopback HTTP server over the data folder
// stubs/data/argo/ (see its README.md).
package stubs.argo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POST /session issues a session id for the credentials of credentials.json; GET /categories,
 * /contents and /playlists/{id} need one of the issued ids (401 otherwise); GET /files/{name}
 * serves files/ with its Content-Type; GET /sgae/touch?url= records the url.
 * Run on its own: {@code java -cp <classes>:<gson.jar> stubs.argo.ArgoServer [port [dataDir]]}
 * (defaults 8091 and stubs/data/argo).
 */
public class ArgoServer implements HttpHandler {

    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("html", "text/html; charset=utf-8");
        TYPES.put("txt", "text/plain; charset=utf-8");
        TYPES.put("png", "image/png");
        TYPES.put("wav", "audio/wav");
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("mp4", "video/mp4");
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File filesDir;
    private final JsonObject credentials;
    private final JsonArray rootCategories;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> touches = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean failing;

    private ArgoServer(int port, File dataDir) throws IOException {
        filesDir = new File(dataDir, "files");
        credentials = readJson(new File(dataDir, "credentials.json"));
        rootCategories = readJson(new File(dataDir, "catalog.json")).getAsJsonArray("categories");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public static ArgoServer start(int port, File dataDir) throws IOException {
        return new ArgoServer(port, dataDir);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * While set, every request is answered 500.
     */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /**
     * Urls touched through /sgae/touch, in order.
     */
    public List<String> getTouches() {
        synchronized (touches) {
            return new ArrayList<String>(touches);
        }
    }

    /**
     * Session ids issued so far.
     */
    public List<String> getSessions() {
        synchronized (sessions) {
            return new ArrayList<String>(sessions);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (failing) {
                sendJson(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, error("failing"));
            } else if (path.equals("/session") && exchange.getRequestMethod().equals("POST")) {
                session(exchange, parseForm(readBody(exchange.getRequestBody())));
            } else if (path.equals("/sgae/touch")) {
                touches.add(query.get("url"));
                sendJson(exchange, HttpURLConnection.HTTP_OK, success());
            } else if (path.startsWith("/files/")) {
                file(exchange, path.substring("/files/".length()));
            } else if (!sessions.contains(query.get("session"))) {
                sendJson(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, error("invalid session"));
            } else if (path.equals("/categories")) {
                categories(exchange, query.get("parent"), query.get("lang"));
            } else if (path.equals("/contents")) {
                contents(exchange, query.get("category"), query.get("lang"));
            } else if (path.startsWith("/playlists/")) {
                playlist(exchange, path.substring("/playlists/".length()));
            } else {
                sendJson(exchange, HttpURLConnection.HTTP_NOT_FOUND, error("not found"));
            }
        } finally {
            exchange.close();
        }
    }

    private void session(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (credentials.get("websiteId").getAsString().equals(form.get("websiteId"))
                && credentials.get("login").getAsString().equals(form.get("login"))
                && credentials.get("password").getAsString().equals(form.get("password"))) {
            String sessionId = UUID.randomUUID().toString();
            sessions.add(sessionId);
            JsonObject answer = success();
            answer.addProperty("sessionId", sessionId);
            sendJson(exchange, HttpURLConnection.HTTP_OK, answer);
        } else {
            sendJson(exchange, HttpURLConnection.HTTP_OK, error("wrong credentials"));
        }
    }

    /**
     * The subcategories of parent (the root when absent): success 1 with a possibly empty list for
     * a known category, success 0 for an unknown one.
     */
    private void categories(HttpExchange exchange, String parent, String lang) throws IOException {
        JsonArray children = null;
        if (parent == null || parent.isEmpty()) {
            children = rootCategories;
        } else {
            JsonObject category = findCategory(rootCategories, parent);
            if (category != null) {
                children = category.has("categories") ? category.getAsJsonArray("categories") : new JsonArray();
            }
        }
        JsonArray list = new JsonArray();
        if (children != null) {
            for (JsonElement element : children) {
                JsonObject child = element.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("id", child.get("id").getAsString());
                item.addProperty("title", localized(child.get("title"), lang));
                list.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", children != null ? 1 : 0);
        answer.add("categories", list);
        sendJson(exchange, HttpURLConnection.HTTP_OK, answer);
    }

    /**
     * The contents of the category: success 0 when it is unknown or has none.
     */
    private void contents(HttpExchange exchange, String categoryId, String lang) throws IOException {
        JsonObject category = categoryId == null ? null : findCategory(rootCategories, categoryId);
        JsonArray list = new JsonArray();
        if (category != null && category.has("contents")) {
            for (JsonElement element : category.getAsJsonArray("contents")) {
                JsonObject content = element.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("id", content.get("id").getAsString());
                item.addProperty("title", localized(content.get("title"), lang));
                item.addProperty("type", content.get("type").getAsString());
                item.addProperty("url", absolute(content.get("url").getAsString()));
                if (content.has("text")) {
                    item.addProperty("text", localized(content.get("text"), lang));
                }
                list.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", list.size() > 0 ? 1 : 0);
        answer.add("contents", list);
        sendJson(exchange, HttpURLConnection.HTTP_OK, answer);
    }

    private void playlist(HttpExchange exchange, String contentId) throws IOException {
        JsonObject content = findContent(rootCategories, contentId);
        if (content == null || !content.has("files")) {
            sendJson(exchange, HttpURLConnection.HTTP_NOT_FOUND, error("no playlist"));
            return;
        }
        JsonArray files = new JsonArray();
        for (JsonElement element : content.getAsJsonArray("files")) {
            JsonObject entry = element.getAsJsonObject();
            JsonObject file = new JsonObject();
            file.addProperty("url", absolute("/files/" + entry.get("file").getAsString()));
            file.addProperty("duration", entry.get("duration").getAsLong());
            files.add(file);
        }
        JsonObject answer = new JsonObject();
        answer.add("files", files);
        sendJson(exchange, HttpURLConnection.HTTP_OK, answer);
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(filesDir, name);
        // Only plain names inside files/.
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            sendJson(exchange, HttpURLConnection.HTTP_NOT_FOUND, error("not found"));
            return;
        }
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String type = TYPES.containsKey(extension) ? TYPES.get(extension) : "application/octet-stream";
        send(exchange, HttpURLConnection.HTTP_OK, type, Files.readAllBytes(file.toPath()));
    }

    private static JsonObject findCategory(JsonArray categories, String id) {
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            if (category.get("id").getAsString().equals(id)) {
                return category;
            }
            if (category.has("categories")) {
                JsonObject found = findCategory(category.getAsJsonArray("categories"), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject findContent(JsonArray categories, String id) {
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            if (category.has("contents")) {
                for (JsonElement content : category.getAsJsonArray("contents")) {
                    if (content.getAsJsonObject().get("id").getAsString().equals(id)) {
                        return content.getAsJsonObject();
                    }
                }
            }
            if (category.has("categories")) {
                JsonObject found = findContent(category.getAsJsonArray("categories"), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A per-language text in lang, else in its first language; a plain string as it is.
     */
    private static String localized(JsonElement text, String lang) {
        if (!text.isJsonObject()) {
            return text.getAsString();
        }
        JsonObject byLang = text.getAsJsonObject();
        if (lang != null && byLang.has(lang)) {
            return byLang.get(lang).getAsString();
        }
        return byLang.entrySet().iterator().next().getValue().getAsString();
    }

    private String absolute(String url) {
        return url.startsWith("/") ? getUrl() + url : url;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", 1);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", 0);
        answer.addProperty("error", message);
        return answer;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return values;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static JsonObject readJson(File file) throws IOException {
        Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
        try {
            return new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data/argo");
        ArgoServer argo = start(port, dataDir);
        System.out.println("Argo replacement at " + argo.getUrl() + " serving " + dataDir);
    }
}
