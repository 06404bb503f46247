// Part of the backend stand-in (see StubServer): live rooms (rooms.json), the matches they show
// (matches.json, times given relative to today), home and schedule data, follows, gifts paid with the
// users' tickets (gifts.json), scores (scores.json), search, recommendations and the watch-time task.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveApi {

    private static final String[] ROOM_FIELDS = {"room_num", "title", "nickname", "head_pic", "img", "url", "uuid",
            "live_type", "match", "status", "flv_hd", "flv_sd"};

    private final StubServer server;

    public LiveApi(StubServer server) {
        this.server = server;
        server.get("v1/room/*", req -> {
            JsonObject room = room(server, req.id());
            if (room == null) throw new StubServer.ApiError(404, "房间不存在");
            JsonObject data = new JsonObject();
            data.add("info", view(room));
            data.add("room_info", view(room));
            JsonObject match = matchOf(room);
            if (match != null) data.add("match_info", match);
            JsonArray order = new JsonArray();
            for (JsonElement e : server.array("matches")) {
                JsonObject m = e.getAsJsonObject();
                if ("0".equals(m.get("status").getAsString())) order.add(match(m));
            }
            data.add("math_order", order);
            return data;
        });
        server.get("v1/index.json", req -> {
            JsonObject home = new JsonObject();
            home.add("banner", server.obj("home").get("banner"));
            JsonObject anchor = new JsonObject();
            anchor.add("hot", lives(null));
            anchor.add("football", lives("足球"));
            anchor.add("basketball", lives("篮球"));
            anchor.add("other", lives("其他"));
            home.add("anchor", anchor);
            return home;
        });
        server.get("v1/match_all.json", req -> {
            Map<String, JsonObject> days = new LinkedHashMap<>();
            List<JsonObject> sorted = new ArrayList<>();
            JsonObject user = req.user();
            UserApi users = UserApi.of(server);
            JsonArray appointed = user == null || users == null ? new JsonArray() : users.appointments(user);
            for (JsonElement e : server.array("matches")) {
                JsonObject m = match(e.getAsJsonObject());
                m.addProperty("isAppointment", StubServer.find(appointed, "id", m.get("id").getAsString()) != null);
                sorted.add(m);
            }
            sorted.sort((a, b) -> Long.compare(a.get("match_time").getAsLong(), b.get("match_time").getAsLong()));
            for (JsonObject m : sorted) {
                String day = m.get("day").getAsString();
                JsonObject date = days.get(day);
                if (date == null) {
                    date = new JsonObject();
                    date.addProperty("datetime", day);
                    date.addProperty("week", new SimpleDateFormat("EEEE", Locale.CHINA).format(new Date(m.get("match_time").getAsLong() * 1000)));
                    date.add("data", new JsonArray());
                    days.put(day, date);
                }
                date.getAsJsonArray("data").add(m);
            }
            JsonArray list = new JsonArray();
            for (JsonObject d : days.values()) list.add(d);
            return list;
        });
        server.get("v1/team.json", req -> server.array("teams"));
        // the live streams: endless, so the player takes them as live
        server.file("live/*", req -> {
            if (StubServer.find(server.array("rooms"), "flv_hd", "live/" + req.tail) == null
                    && StubServer.find(server.array("rooms"), "flv_sd", "live/" + req.tail) == null) {
                throw new StubServer.ApiError(404, "直播流不存在");
            }
            return (StubServer.Raw) exchange -> {
                byte[] body = "FLV live stream\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "video/x-flv");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            };
        });
        server.get("pub/gift_list_v1.json", req -> server.array("gifts"));
        server.route("GET", "v1/score.json", StubServer.Envelope.ERR_ZERO, req -> server.array("scores"));
        server.post("api/v1/room_info/*", req -> {
            JsonObject room = room(server, req.id());
            if (room == null) throw new StubServer.ApiError(404, "房间不存在");
            JsonObject user = server.accounts.byUuid(req.param("uid"));
            JsonObject counts = new JsonObject();
            counts.addProperty("fc", user != null && follows(user).contains(room.get("room_num")) ? 1 : 0);
            counts.addProperty("follow", room.get("follow").getAsInt());
            counts.addProperty("count", viewers(server, room));
            counts.addProperty("ticket", room.get("ticket").getAsInt());
            return counts;
        });
        server.post("api/v1/user/follow_room/*", req -> {
            JsonObject user = server.accounts.byUuid(req.id());
            if (user == null) throw new StubServer.ApiError(401, "请先登录");
            JsonObject room = room(server, req.need("room_id", "缺少房间号"));
            if (room == null) throw new StubServer.ApiError(404, "房间不存在");
            JsonArray follows = follows(user);
            boolean follow = "1".equals(req.need("type", "缺少类型"));
            if (follow != follows.contains(room.get("room_num"))) {
                if (follow) follows.add(room.get("room_num"));
                else follows.remove(room.get("room_num"));
                room.addProperty("follow", room.get("follow").getAsInt() + (follow ? 1 : -1));
                user.addProperty("follow", follows.size());
                ImApi im = ImApi.of(server);
                if (im != null) im.pushCounts(room.get("room_num").getAsString());
            }
            return follow ? "关注成功" : "已取消关注";
        });
        server.get("api/v1/user/follow/*", req -> {
            JsonObject user = server.accounts.byUuid(req.id());
            if (user == null) throw new StubServer.ApiError(401, "请先登录");
            JsonObject data = new JsonObject();
            JsonArray follow = new JsonArray(), recommend = new JsonArray();
            for (JsonElement e : server.array("rooms")) {
                JsonObject room = e.getAsJsonObject();
                if (follows(user).contains(room.get("room_num"))) follow.add(view(room));
                else if (live(room)) recommend.add(view(room));
            }
            data.add("follow", follow);
            data.add("recommend", recommend);
            return data;
        });
        server.post("api/v1/search/", req -> {
            String keywords = req.need("keywords", "请输入搜索内容");
            JsonArray found = new JsonArray();
            for (JsonElement e : server.array("rooms")) {
                JsonObject room = e.getAsJsonObject();
                for (String field : new String[]{"title", "nickname", "match", "live_type", "room_num"}) {
                    if (room.get(field).getAsString().contains(keywords)) {
                        found.add(view(room));
                        break;
                    }
                }
            }
            if (found.size() == 0) throw new StubServer.ApiError(2000, "没有搜索结果");
            return found;
        });
        server.get("api/v1/rand_anchor/*", req -> {
            JsonObject best = null;
            for (JsonElement e : server.array("rooms")) {
                JsonObject room = e.getAsJsonObject();
                if (live(room) && !room.get("room_num").getAsString().equals(req.id())
                        && (best == null || viewers(server, room) > viewers(server, best))) best = room;
            }
            if (best == null) throw new StubServer.ApiError(404, "暂无推荐直播");
            return view(best);
        });
        server.post("api/user/give_gift", req -> {
            JsonObject user = server.accounts.byUuid(req.need("uuid", "请先登录"));
            if (user == null) throw new StubServer.ApiError(401, "请先登录");
            JsonObject gift = StubServer.find(server.array("gifts"), "id", req.need("gift_id", "请选择礼物"));
            JsonObject room = room(server, req.need("room_id", "缺少房间号"));
            if (gift == null || room == null) throw new StubServer.ApiError(404, "礼物或房间不存在");
            int num = Integer.parseInt(req.param("num") == null ? "1" : req.param("num"));
            int cost = gift.get("ticken").getAsInt() * num;
            int tickets = user.get("ticket").getAsInt();
            if (num < 1 || tickets < cost) throw new StubServer.ApiError(300, "球票不足，快去做任务领取球票吧");
            UserApi.addTicketRecord(user, "送出" + gift.get("name").getAsString() + " x" + num, cost, false);
            room.addProperty("ticket", room.get("ticket").getAsInt() + cost);
            String roomNum = room.get("room_num").getAsString();
            ImApi im = ImApi.of(server);
            if (im != null) {
                JsonObject m = ImApi.from(user, "6", roomNum);
                m.add("gift_id", gift.get("id"));
                m.add("gift_url", gift.get("img"));
                m.add("title", gift.get("name"));
                m.addProperty("num", String.valueOf(num));
                im.push(roomNum, m);
                im.pushCounts(roomNum);
            }
            Map<String, String> reply = new LinkedHashMap<>();
            reply.put("ticket", String.valueOf(tickets - cost));
            return reply;
        });
        server.get("api/look_time/*", req -> {
            JsonObject user = server.accounts.byUuid(req.id());
            if (user == null) throw new StubServer.ApiError(401, "请先登录");
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            if (user.has("look_time") && today.equals(user.get("look_time").getAsString())) {
                throw new StubServer.ApiError(201, "今日任务已完成");
            }
            user.addProperty("look_time", today);
            return "ok";
        });
    }

    public static JsonObject room(StubServer server, String roomNum) {
        return roomNum == null ? null : StubServer.find(server.array("rooms"), "room_num", roomNum);
    }

    /** Viewers: the room's regular audience plus the listeners connected now. */
    public static int viewers(StubServer server, JsonObject room) {
        ImApi im = ImApi.of(server);
        return room.get("count").getAsInt() + (im == null ? 0 : im.listeners(room.get("room_num").getAsString()));
    }

    private static boolean live(JsonObject room) {
        return "0".equals(room.get("status").getAsString());
    }

    private static JsonArray follows(JsonObject user) {
        if (!user.has("follow_rooms")) user.add("follow_rooms", new JsonArray());
        return user.getAsJsonArray("follow_rooms");
    }

    /** A room as the app's LiveInfo. */
    private JsonObject view(JsonObject room) {
        JsonObject v = new JsonObject();
        for (String f : ROOM_FIELDS) v.add(f, room.get(f));
        for (String f : new String[]{"flv_hd", "flv_sd"}) {
            String stream = room.get(f).getAsString();
            v.addProperty(f, stream.isEmpty() ? "" : server.baseUrl() + stream);
        }
        v.addProperty("count", String.valueOf(viewers(server, room)));
        v.add("follow", room.get("follow"));
        v.addProperty("ticket", room.get("ticket").getAsString());
        return v;
    }

    /** Live rooms of a sport (all sports for null), most viewers first. */
    private JsonArray lives(String type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.array("rooms")) {
            JsonObject room = e.getAsJsonObject();
            if (live(room) && (type == null || type.equals(room.get("live_type").getAsString()))) list.add(room);
        }
        list.sort((a, b) -> viewers(server, b) - viewers(server, a));
        JsonArray array = new JsonArray();
        for (JsonObject room : list) array.add(view(room));
        return array;
    }

    private JsonObject matchOf(JsonObject room) {
        JsonObject m = StubServer.find(server.array("matches"), "id", room.get("match_id").getAsString());
        return m == null ? null : match(m);
    }

    /** A match as the app's MatchInfo: its time from today, its anchors (LiveUser) from the rooms. */
    private JsonObject match(JsonObject m) {
        JsonObject v = m.deepCopy();
        Calendar c = Calendar.getInstance();
        String[] at = m.get("at").getAsString().split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(at[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(at[1]));
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, m.get("in_days").getAsInt());
        v.remove("in_days");
        v.remove("at");
        v.addProperty("match_time", String.valueOf(c.getTimeInMillis() / 1000));
        v.addProperty("day", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime()));
        v.addProperty("time", new SimpleDateFormat("HH:mm", Locale.CHINA).format(c.getTime()));
        JsonArray anchors = new JsonArray();
        for (JsonElement e : server.array("rooms")) {
            JsonObject room = e.getAsJsonObject();
            if (m.get("id").getAsString().equals(room.get("match_id").getAsString())) {
                JsonObject u = new JsonObject();
                for (String f : new String[]{"uuid", "nickname", "head_pic", "room_num", "a_status"}) u.add(f, room.get(f));
                anchors.add(u);
            }
        }
        v.add("list", anchors);
        return v;
    }
}
