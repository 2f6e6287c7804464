// Stand-in for the weather server that EdgeFeeds asks for the current weather at a place. Each
// answer is computed from the request's coordinates. Run: java stubs/weather/WeatherServer.java PORT
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    private static final String[][] CONDITIONS = {
            {"Clear", "01"}, {"Clouds", "02"}, {"Clouds", "03"}, {"Clouds", "04"},
            {"Drizzle", "09"}, {"Rain", "10"}, {"Thunderstorm", "11"}, {"Mist", "50"}};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Weather server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 at the given port, or at a free one for 0. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", WeatherServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String body;
        try {
            // Unlike the public service, no appid key is checked, and the answer carries only
            // weather, main.temp, name and dt.
            body = weather(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), query.get("units"));
        } catch (NullPointerException | NumberFormatException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"lat and lon must be numbers\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String weather(double lat, double lon, String units) {
        long now = System.currentTimeMillis() / 1000;
        double celsius = 28 - 0.5 * Math.abs(lat) + 4 * Math.sin(Math.toRadians(lon));
        String[] condition = celsius < 0 ? new String[]{"Snow", "13"}
                : CONDITIONS[Math.floorMod((int) Math.floor(lat * 3 + lon * 7), CONDITIONS.length)];
        long solarHour = Math.floorMod((long) Math.floor(now / 3600.0 + lon / 15), 24);
        String dayOrNight = solarHour >= 6 && solarHour < 18 ? "d" : "n";
        double temp = "metric".equals(units) ? celsius : "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
        String name = String.format(Locale.ROOT, "%.2f%s %.2f%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
        return String.format(Locale.ROOT, "{\"weather\":[{\"main\":\"%s\",\"icon\":\"%s%s\"}],\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"dt\":%d}",
                condition[0], condition[1], dayOrNight, temp, name, now);
    }
}
