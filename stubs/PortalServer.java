// A stand-in for an IPTV portal of the stalker_portal kind, for trying and testing the shell's
// portal relay on this machine: plain http on localhost, with just the calls that the relay and the
// bundled page make. Its channels are the .mp4 files of a folder.
// Run: java stubs/PortalServer.java <port> <folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers load.php by its action: handshake stores a fresh random token in a set shared across
 * requests, and any other action needs an Authorization of Bearer plus a stored token and a Cookie
 * containing mac=, else 401. Channels are rebuilt per request from the folder's sorted .mp4 names,
 * numbered from 1, each with a cmd pointing at the streams path. create_link echoes a cmd matching
 * a channel's exactly. Streams are sent whole with status 200, with no Range handling.
 */
public final class PortalServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/stalker_portal/server/load.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String action = query.get("action");
            if ("handshake".equals(action)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                send(exchange, 200, "{\"js\":{\"token\":\"" + token + "\"}}");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring(7)) || cookie == null || !cookie.contains("mac=")) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            StringBuilder channels = new StringBuilder();
            String[] files = files(folder);
            for (int i = 0; i < files.length; i++) {
                String cmd = "ffmpeg http://localhost:" + port + "/stalker_portal/streams/" + files[i];
                if ("create_link".equals(action) && cmd.equals(query.get("cmd"))) {
                    send(exchange, 200, "{\"js\":{\"cmd\":" + quote(cmd) + "}}");
                    return;
                }
                channels.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"name\":")
                    .append(quote(files[i].substring(0, files[i].length() - 4))).append(",\"cmd\":").append(quote(cmd)).append('}');
            }
            if ("get_all_channels".equals(action)) send(exchange, 200, "{\"js\":{\"data\":[" + channels + "]}}");
            else send(exchange, 404, "{\"error\":\"not found\"}");
        });
        server.createContext("/stalker_portal/streams/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/stalker_portal/streams/".length());
            // Only the folder's own channels are served.
            if (!Arrays.asList(files(folder)).contains(name)) { send(exchange, 404, "{\"error\":\"not found\"}"); return; }
            byte[] video = Files.readAllBytes(new File(folder, name).toPath());
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(video); }
        });
        server.start();
        System.out.println("Portal stand-in on http://localhost:" + port + "/stalker_portal/c/");
    }

    private static String[] files(File folder) {
        String[] files = folder.list((dir, name) -> name.endsWith(".mp4"));
        if (files == null) return new String[0];
        Arrays.sort(files);
        return files;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
