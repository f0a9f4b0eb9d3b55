// Stand-in for the backend's live events hub: the SignalR JSON hub protocol over WebSocket (negotiate,
// handshake, pings, cell groups, OnEventCreated/OnEventUpdated pushes).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

public final class Hub {

    private static final String RS = "\u001e";

    public static final class Conn {
        public final String id;
        public final int userId;
        public volatile boolean handshaken;
        public final Set<String> cells = ConcurrentHashMap.newKeySet();
        volatile WebSocket ws;

        Conn(String id, int userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** Open connections by connection id. */
    public final Map<String, Conn> connections = new ConcurrentHashMap<>();
    /** Cell (geohash) to the ids of the connections in its group. */
    public final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
    private final Map<String, Conn> negotiated = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-hub-ping");
        t.setDaemon(true);
        return t;
    });

    /**
     * Only pings are scheduled here, and a client that stays silent is never dropped. An ASP.NET
     * Core SignalR server, by contrast, closes a connection it hears nothing from within its
     * client timeout, which is 30 seconds by default.
     */
    Hub() {
        timer.scheduleAtFixedRate(() -> connections.values().forEach(c -> {
            if (c.handshaken) send(c, "{\"type\":6}");
        }), 15, 15, TimeUnit.SECONDS);
    }

    JsonObject negotiate(int userId) {
        Conn c = new Conn(UUID.randomUUID().toString(), userId);
        String token = UUID.randomUUID().toString();
        negotiated.put(token, c);
        return Geo.obj("connectionId", c.id, "connectionToken", token, "negotiateVersion", 1, "availableTransports",
                Geo.arr(Geo.obj("transport", "WebSockets", "transferFormats", Geo.arr("Text", "Binary"))));
    }

    /** The WebSocket upgrade for a negotiated token, or null when the token is unknown or used. */
    MockResponse upgrade(String token) {
        Conn c = token == null ? null : negotiated.remove(token);
        if (c == null) return null;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                c.ws = ws;
                connections.put(c.id, c);
            }
            @Override public void onMessage(WebSocket ws, String text) {
                for (String rec : text.split(RS)) if (!rec.isBlank()) receive(c, rec);
            }
            @Override public void onMessage(WebSocket ws, ByteString bytes) {
                onMessage(ws, bytes.utf8());
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                drop(c);
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                drop(c);
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
                drop(c);
            }
        });
    }

    private void receive(Conn c, String rec) {
        JsonObject m;
        try {
            m = JsonParser.parseString(rec).getAsJsonObject();
        } catch (RuntimeException e) {
            close(c, "Invalid message");
            return;
        }
        if (!c.handshaken) {
            // The handshake's version field is never read, so any version is accepted. An ASP.NET
            // Core SignalR server answers an unsupported protocol version with an error instead.
            if (m.has("protocol") && "json".equals(m.get("protocol").getAsString())) {
                c.handshaken = true;
                send(c, "{}");
            } else {
                send(c, "{\"error\":\"Requested protocol is not available.\"}");
                c.ws.close(1000, null);
                drop(c);
            }
            return;
        }
        int type = m.has("type") ? m.get("type").getAsInt() : 0;
        if (type == 7) {
            c.ws.close(1000, null);
            drop(c);
        } else if (type == 1) {
            String target = m.has("target") ? m.get("target").getAsString() : "";
            boolean sub = "SubscribeToCells".equals(target);
            String error = null;
            if (sub || "UnsubscribeFromCells".equals(target)) {
                JsonArray args = m.getAsJsonArray("arguments");
                if (args != null && args.size() == 1 && args.get(0).isJsonArray()) {
                    for (JsonElement e : args.get(0).getAsJsonArray()) {
                        String cell = e.getAsString();
                        if (sub) {
                            c.cells.add(cell);
                            groups.computeIfAbsent(cell, k -> ConcurrentHashMap.newKeySet()).add(c.id);
                        } else {
                            c.cells.remove(cell);
                            leave(cell, c.id);
                        }
                    }
                } else error = "Invocation provides wrong arguments for '" + target + "'.";
            } else error = "Unknown hub method '" + target + "'";
            if (m.has("invocationId")) send(c, Geo.obj("type", 3, "invocationId", m.get("invocationId"), "error", error).toString());
        }
    }

    /** Sends target(payload) to every connection in the group of cell. */
    void push(String cell, String target, JsonElement payload) {
        String text = Geo.obj("type", 1, "target", target, "arguments", Geo.arr(payload)).toString();
        for (String id : groups.getOrDefault(cell, Set.of())) {
            Conn c = connections.get(id);
            if (c != null && c.handshaken) send(c, text);
        }
    }

    private void send(Conn c, String json) {
        WebSocket ws = c.ws;
        if (ws != null) ws.send(json + RS);
    }

    private void close(Conn c, String error) {
        send(c, "{\"type\":7,\"error\":\"" + error + "\"}");
        c.ws.close(1000, null);
        drop(c);
    }

    private void leave(String cell, String id) {
        groups.computeIfPresent(cell, (k, ids) -> {
            ids.remove(id);
            return ids.isEmpty() ? null : ids;
        });
    }

    private void drop(Conn c) {
        if (connections.remove(c.id) == null) return;
        for (String cell : c.cells) leave(cell, c.id);
    }

    void shutdown() {
        timer.shutdownNow();
        for (Conn c : connections.values()) {
            send(c, "{\"type\":7}");
            c.ws.close(1000, "Server shutdown");
        }
        connections.clear();
        groups.clear();
    }
}
