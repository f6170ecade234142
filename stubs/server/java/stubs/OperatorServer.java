/*
 * STAND-IN for the operator's servers, which cannot be had here: one small HTTP server
 * (JDK com.sun.net.httpserver) that the start command and the tests run on this machine.
 * - Content server, working for real: GET /cache/tvod/channels gives {"data": [...]} from
 *   channels.json; GET /cache/tvod/epg?channel_id=..&date=yyyy-MM-dd gives that channel-day's
 *   programs, built from the day schedule in schedule.json (ids from channel, date and time).
 * - Activation/login server (/auth/...): a licence server, so it ALWAYS REFUSES, whatever it is
 *   sent.
 * It records every request by the last part of its path ("activate", "login", "channels", "epg"), in order.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OperatorServer {

    public static final String NO_MEDIA = "00000000-0000-0000-0000-000000000000";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts on the given port of the loopback address (0: a free one). */
    public OperatorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth/", exchange -> {
            JsonObject refusal = new JsonObject();
            refusal.addProperty("code", "1");
            refusal.addProperty("info", "device not licensed");
            reply(exchange, 200, refusal);
        });
        server.createContext("/cache/tvod/channels", exchange -> {
            JsonObject result = new JsonObject();
            result.add("data", readData("channels.json"));
            reply(exchange, 200, result);
        });
        server.createContext("/cache/tvod/epg", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String channelId = query.get("channel_id");
            String date = query.get("date");
            if (channelId == null || date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                reply(exchange, 400, new JsonArray());
                return;
            }
            reply(exchange, 200, epg(channelId, date));
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    /** The requests so far, oldest first. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private static JsonArray epg(String channelId, String date) {
        JsonArray programs = new JsonArray();
        for (JsonElement element : readData("schedule.json")) {
            JsonObject slot = element.getAsJsonObject();
            String time = slot.get("time").getAsString();
            String epgId = channelId + date.replace("-", "") + time.replace(":", "");
            JsonObject epg = new JsonObject();
            epg.addProperty("epg_id", epgId);
            epg.addProperty("channel_id", channelId);
            epg.addProperty("channel_number", channelId);
            epg.addProperty("date", date);
            epg.addProperty("start_time", time);
            epg.addProperty("epg_name", slot.get("name").getAsString());
            epg.addProperty("epg_name_en", slot.get("name_en").getAsString());
            epg.addProperty("epg_subtitle", "");
            epg.addProperty("epg_description", slot.get("description").getAsString());
            epg.addProperty("media_code", slot.has("no_media") ? NO_MEDIA
                    : UUID.nameUUIDFromBytes(epgId.getBytes(StandardCharsets.UTF_8)).toString());
            programs.add(epg);
        }
        return programs;
    }

    private static JsonArray readData(String name) {
        return JsonParser.parseReader(new InputStreamReader(
                OperatorServer.class.getResourceAsStream(name), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path.substring(path.lastIndexOf('/') + 1));
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

}
