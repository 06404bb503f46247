// Part of the backend stand-in (see StubServer): the chat host im.sportslive.example (a goim server in the
// app's world). A client joins a room with GET goim/sub?room=&uid=&uuid= and gets a streamed reply of one
// JSON ImMessage per line for as long as it stays connected; the room's counts are its listeners. Chat
// lines posted with comment_im, gifts, follows and entries are pushed to every listener of the room.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImApi {

    private static final Map<StubServer, ImApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The chat host of a server, or null when it has none. */
    public static ImApi of(StubServer server) {
        return INSTANCES.get(server);
    }

    private final StubServer server;
    private final Map<String, List<Listener>> rooms = new ConcurrentHashMap<>();
    /** room → chat lines posted there, oldest first */
    private final Map<String, List<JsonObject>> history = new ConcurrentHashMap<>();

    private static class Listener {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    }

    public ImApi(StubServer server) {
        this.server = server;
        INSTANCES.put(server, this);
        server.route("GET", "goim/online/room", StubServer.Envelope.ZERO, req -> {
            JsonObject counts = new JsonObject();
            for (String room : req.need("rooms", "缺少房间号").split(",")) {
                counts.addProperty(room, String.valueOf(listeners(room)));
            }
            return counts;
        });
        server.get("goim/sub", req -> {
            String room = req.need("room", "缺少房间号");
            JsonObject user = server.accounts.byUuid(req.param("uuid"));
            return (StubServer.Raw) exchange -> stream(exchange.getResponseBody(), exchange, room, user);
        });
        server.post("api/v1/user/send/*", req -> {
            JsonObject user = server.accounts.byUuid(req.id());
            if (user == null) throw new StubServer.ApiError(401, "请先登录");
            String room = req.need("room", "缺少房间号");
            JsonObject message = from(user, req.param("type") == null ? "2" : req.param("type"), room);
            message.addProperty("content", req.need("content", "请输入发送内容"));
            message.addProperty("team_name", req.param("team_name"));
            message.addProperty("team_logo", req.param("team_logo"));
            JsonObject info = LiveApi.room(server, room);
            message.addProperty("anchor", user.has("anchor") && user.get("anchor").getAsBoolean()
                    || info != null && info.get("uuid").getAsString().equals(user.get("uuid").getAsString()));
            history(room).add(message);
            push(room, message);
            return message;
        });
        server.get("api/v1/chat_bar", req -> {
            JsonObject config = new JsonObject();
            JsonArray lines = new JsonArray();
            for (JsonElement e : server.array("chat_history")) lines.add(e);
            for (JsonObject m : history(server.obj("chat").get("chat_num").getAsString())) lines.add(m);
            config.add("history", lines);
            config.add("notice", server.obj("chat").get("notice"));
            return config;
        });
    }

    /** A message of the room from a user (nickname, avatar, level), stamped now. */
    public static JsonObject from(JsonObject user, String type, String room) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("room", room);
        m.addProperty("time", System.currentTimeMillis() / 1000);
        if (user != null) {
            m.addProperty("uuid", user.get("uuid").getAsString());
            m.add("nickname", user.get("nickname"));
            m.add("head_pic", user.get("head_pic"));
            if (user.has("level_data") && user.getAsJsonObject("level_data").has("img_2")) {
                m.add("level_img", user.getAsJsonObject("level_data").get("img_2"));
            }
        }
        return m;
    }

    public int listeners(String room) {
        List<Listener> list = rooms.get(room);
        return list == null ? 0 : list.size();
    }

    private List<JsonObject> history(String room) {
        return history.computeIfAbsent(room, r -> new CopyOnWriteArrayList<>());
    }

    /** Sends a message to every listener of the room. */
    public void push(String room, JsonObject message) {
        List<Listener> list = rooms.get(room);
        if (list == null) return;
        for (Listener l : list) l.queue.add(message.toString());
    }

    /** The room's counts (type 3): viewers, followers and tickets. */
    public void pushCounts(String room) {
        JsonObject m = from(null, "3", room);
        JsonObject info = LiveApi.room(server, room);
        m.addProperty("Count", String.valueOf(info == null ? listeners(room) : LiveApi.viewers(server, info)));
        m.addProperty("fc", info == null ? 0 : info.get("follow").getAsInt());
        m.addProperty("ticket", info == null ? "0" : info.get("ticket").getAsString());
        push(room, m);
    }

    private void stream(OutputStream out, com.sun.net.httpserver.HttpExchange exchange, String room, JsonObject user) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        Listener me = new Listener();
        JsonObject info = LiveApi.room(server, room);
        JsonObject notice = from(null, "-1", room);
        notice.addProperty("content", info == null ? server.obj("chat").get("notice").getAsString()
                : "欢迎来到" + info.get("nickname").getAsString() + "的直播间，请文明发言");
        me.queue.add(notice.toString());
        rooms.computeIfAbsent(room, r -> new CopyOnWriteArrayList<>()).add(me);
        if (user != null) push(room, from(user, "1", room));
        pushCounts(room);
        if (info != null && info.has("wx")) {
            JsonObject wx = from(null, "4", room);
            for (Map.Entry<String, JsonElement> e : info.getAsJsonObject("wx").entrySet()) wx.add(e.getKey(), e.getValue());
            me.queue.add(wx.toString());
        }
        try {
            while (true) {
                String line = me.queue.poll(5, TimeUnit.SECONDS);
                out.write(((line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            rooms.get(room).remove(me);
            pushCounts(room);
        }
    }
}
