/*
 * Stand-in for the reverse-geocoding web service that GetCurrentAdress calls, which can't be reached
 * here: the app's HTTP proxy on 127.0.0.1 (-Dhttp.proxyHost, -Dhttp.proxyPort). For latlng it answers
 * the nearest place of its own table within 50 km, else ZERO_RESULTS; INVALID_REQUEST when latlng
 * doesn't parse. Run: java stubs/GeocodeStub.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GeocodeStub {
    private static final double MAX_KM = 50;

    record Place(String city, String state, String country, double lat, double lng) {}

    private static final Place[] PLACES = {
            new Place("Kuala Lumpur", "Wilayah Persekutuan", "Malaysia", 3.139, 101.6869),
            new Place("George Town", "Pulau Pinang", "Malaysia", 5.4141, 100.3288),
            new Place("Johor Bahru", "Johor", "Malaysia", 1.4927, 103.7414),
            new Place("Kuching", "Sarawak", "Malaysia", 1.5535, 110.3593),
            new Place("Jakarta", "DKI Jakarta", "Indonesia", -6.2088, 106.8456),
    };

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("geocoding stand-in on 127.0.0.1:" + args[0]);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/api/geocode/json", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Only latlng is read, and the key and every other parameter are ignored, whereas the public
     * geocoding service refuses a request without a valid key.
     */
    static String answer(String query) {
        double lat, lng;
        try {
            String latlng = query.replaceFirst("^(.*&)?latlng=([^&]*).*$", "$2");
            lat = Double.parseDouble(latlng.split(",")[0]);
            lng = Double.parseDouble(latlng.split(",")[1]);
        } catch (RuntimeException e) {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }

        Place nearest = null;
        double nearestKm = MAX_KM;
        for (Place place : PLACES) {
            double km = kilometres(lat, lng, place.lat(), place.lng());
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        if (nearest == null) {
            return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        }
        // Each answer holds at most one result, carrying only address_components. The public
        // service also sends formatted_address, geometry, place_id and types, and often several
        // results.
        return "{\"results\":[{\"address_components\":[" + component(nearest.city(), "locality") + ","
                + component(nearest.state(), "administrative_area_level_1") + ","
                + component(nearest.country(), "country") + "]}],\"status\":\"OK\"}";
    }

    private static String component(String name, String type) {
        return "{\"long_name\":\"" + name + "\",\"types\":[\"" + type + "\",\"political\"]}";
    }

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    private static double kilometres(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}
