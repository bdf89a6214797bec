/*
 * Replacement for the reverse geocoder that unnamed.GeocodeTask asks (the geocoder.url setting):
 * a small HTTP server on loopback that answers "?latlng=LAT,LNG" with the nearest place of a small
 * table, as {"status":"OK","results":[..]} with one result each for the locality, the
 * administrative_area_level_1 and the country, their address_components typed the same way.
 */
package stubs.geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class GeocoderServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8092;

    /** city, state, country, latitude, longitude */
    private static final Object[][] PLACES = {
            {"Madrid", "Community of Madrid", "Spain", 40.4168, -3.7038},
            {"Barcelona", "Catalonia", "Spain", 41.3874, 2.1686},
            {"Paris", "Ile-de-France", "France", 48.8566, 2.3522},
            {"New York", "New York", "United States", 40.7128, -74.0060},
            {"Buenos Aires", "Buenos Aires", "Argentina", -34.6037, -58.3816},
    };

    private HttpServer server;

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/geocode", this);
        server.start();
    }

    /** The value for the geocoder.url setting. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/geocode";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = answer(exchange.getRequestURI().getRawQuery()).toString();
        } catch (Exception e) {
            body = "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject answer(String query) throws Exception {
        String latlng = null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("latlng=")) {
                latlng = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        String[] parts = latlng.split(",");
        Object[] place = nearest(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        JSONObject city = component((String) place[0], "locality");
        JSONObject state = component((String) place[1], "administrative_area_level_1");
        JSONObject country = component((String) place[2], "country");
        JSONArray results = new JSONArray()
                .put(result("locality", city, state, country))
                .put(result("administrative_area_level_1", state, country))
                .put(result("country", country));
        return new JSONObject().put("status", "OK").put("results", results);
    }

    /**
     * Picks the table place with the smallest squared degree distance, with the longitude gap
     * scaled by the cosine of the asked latitude, and never returns null, so every point, even one
     * far from all five places, is answered as one of these cities, where a real reverse geocoder
     * answers for the point itself.
     */
    private static Object[] nearest(double lat, double lng) {
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = lat - (Double) place[3];
            double dLng = (lng - (Double) place[4]) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    private static JSONObject component(String name, String type) throws Exception {
        return new JSONObject().put("long_name", name).put("short_name", name)
                .put("types", new JSONArray().put(type).put("political"));
    }

    private static JSONObject result(String type, JSONObject... components) throws Exception {
        JSONArray list = new JSONArray();
        StringBuilder address = new StringBuilder();
        for (JSONObject component : components) {
            list.put(component);
            address.append(address.length() > 0 ? ", " : "").append(component.getString("long_name"));
        }
        return new JSONObject().put("types", new JSONArray().put(type).put("political"))
                .put("formatted_address", address.toString()).put("address_components", list);
    }

    public static void main(String[] args) throws IOException {
        GeocoderServer server = new GeocoderServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Geocoder replacement on " + server.getUrl()
                + " (-Dgeocoder.url=" + server.getUrl() + ")");
    }
}
