/*
 * Replacement for the marketing SDK's web service (the server behind eMMaBaseSDK's
 * getWebServiceURL()): a small HTTP server on loopback that keeps its state in memory.
 *
 * WebServiceCallTask posts a form (apiUser, apiKey, json, and the SDK user id once known) to
 * URL + operation; the operation names and the json's parameter names are the values of
 * com.solvalio.android.eMMaServerKeys. Each area registers its operations here:
 * CoreOperations (users, events, session; error reports at getErrorsUrl()), CommerceOperations
 * (orders, coupons), CommunicationsOperations (campaigns) and PushOperations (push). An
 * operation answers a status number for the SDK's status requests, or the JSON that
 * processResponse reads.
 */
package stubs.sdkservice;

import com.solvalio.android.eMMaServerKeys;
import com.solvalio.android.eMMaServerKeys.ServerKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SdkService implements HttpHandler {

    /** The port of the app's emma_web_service_url setting. */
    public static final int DEFAULT_PORT = 8090;

    public interface Operation {
        /** Returns the body to answer, or null for an HTTP 404. */
        String handle(SdkService service, Call call) throws Exception;
    }

    /** One post the SDK made. */
    public static class Call {
        public final String operation;
        public final Map<String, String> form;
        public final JSONObject json;

        Call(String operation, Map<String, String> form, JSONObject json) {
            this.operation = operation;
            this.form = form;
            this.json = json;
        }

        public String apiUser() {
            return form.get("apiUser");
        }

        public String apiKey() {
            return form.get("apiKey");
        }

        /** A parameter of the json by its key, "" when absent. */
        public String param(ServerKey key) {
            return json.optString(name(key), "");
        }
    }

    /** A user of one app (api user), known by the udid its device sent. */
    public static class User {
        public final int id;
        public final String udid;
        public final JSONObject info = new JSONObject();

        User(int id, String udid) {
            this.id = id;
            this.udid = udid;
        }
    }

    private static final eMMaServerKeys KEYS = new eMMaServerKeys();
    private static SdkService shared;

    private final HttpServer server;
    private final Map<String, Operation> operations = new HashMap<String, Operation>();
    private final List<Call> calls = new ArrayList<Call>();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> refusedKeys = new HashMap<String, String>();
    private final Map<Class<?>, Object> areas = new HashMap<Class<?>, Object>();
    private int lastUserId;

    public SdkService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newFixedThreadPool(2));
        reset();
        server.start();
    }

    /**
     * The service on DEFAULT_PORT, started once per process and emptied on each call, so every
     * test begins with no users, calls or data.
     */
    public static synchronized SdkService shared() throws IOException {
        if (shared == null) {
            shared = new SdkService(DEFAULT_PORT);
        } else {
            shared.reset();
        }
        return shared;
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Clears every area's state; each area re-registers its operations with fresh state. */
    public synchronized void reset() {
        operations.clear();
        areas.clear();
        calls.clear();
        users.clear();
        refusedKeys.clear();
        lastUserId = 0;
        CoreOperations.register(this);
        CommerceOperations.register(this);
        CommunicationsOperations.register(this);
        PushOperations.register(this);
    }

    /** Keeps an area's state object, so tests and the start command can reach it. */
    public synchronized void putArea(Object area) {
        areas.put(area.getClass(), area);
    }

    public synchronized <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    public static String name(ServerKey key) {
        try {
            return KEYS.getKeyValue(key);
        } catch (eMMaServerKeys.ServerKeyNotFound e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void register(ServerKey operation, Operation handler) {
        register(name(operation), handler);
    }

    /** For the paths the SDK names literally, such as the error reports. */
    public synchronized void register(String path, Operation handler) {
        operations.put(path, handler);
    }

    /** Where the SDK's error reports go: the value for the emma.errors.url setting. */
    public String getErrorsUrl() {
        return getUrl() + CoreOperations.ERRORS;
    }

    /**
     * Refuses every call made with this api key: "666" makes the SDK's user requests turn it
     * off, as does the JSON answer {"error":"deprecated"}.
     */
    public synchronized void refuse(String apiKey, String answer) {
        refusedKeys.put(apiKey, answer);
    }

    /** Every call received, oldest first. */
    public synchronized List<Call> calls() {
        return new ArrayList<Call>(calls);
    }

    /** The calls received for an operation, oldest first. */
    public synchronized List<Call> calls(ServerKey operation) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls) {
            if (call.operation.equals(name(operation))) {
                found.add(call);
            }
        }
        return found;
    }

    /** The user that sent this call: by its SDK user id when known, else by its udid. */
    public synchronized User user(Call call) {
        String id = call.form.get(name(ServerKey.SDKUSERID));
        if (id != null) {
            for (User user : users.values()) {
                if (String.valueOf(user.id).equals(id)) {
                    return user;
                }
            }
        }
        String udid = call.param(ServerKey.UDID);
        String key = call.apiUser() + "/" + udid;
        User user = users.get(key);
        if (user == null) {
            user = new User(++lastUserId, udid);
            users.put(key, user);
        }
        return user;
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestURI().getPath().substring(1);
        if (operation.startsWith("files/")) {
            serveFile(exchange, new File("stubs/data", operation));
            return;
        }
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        String body;
        int status = HttpURLConnection.HTTP_OK;
        try {
            JSONObject json = new JSONObject(form.containsKey("json") ? form.get("json") : "{}");
            Call call = new Call(operation, form, json);
            Operation handler;
            String refused;
            synchronized (this) {
                calls.add(call);
                handler = operations.get(operation);
                refused = refusedKeys.get(call.apiKey());
            }
            if (refused != null) {
                body = refused;
            } else if (handler == null) {
                body = null;
            } else {
                synchronized (this) {
                    body = handler.handle(this, call);
                }
            }
            if (body == null) {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                body = "unknown operation " + operation;
            }
        } catch (Exception e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes("UTF-8");
        boolean json = body.startsWith("{") || body.startsWith("[");
        exchange.getResponseHeaders().set("Content-Type",
                (json ? "application/json" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Campaign images, as a web server holds them: stubs/data/files/NAME. */
    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.getName()));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SdkService service = new SdkService(port);
        System.out.println("SDK web service replacement on " + service.getUrl()
                + " (error reports: -Demma.errors.url=" + service.getErrorsUrl() + ")");
    }
}
