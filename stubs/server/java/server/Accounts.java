// Part of the backend stand-in (see StubServer): the users of stubs/server/data/users.json, their
// sessions (cookie "PHPSESSID", set on a session's first request) and log-in.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    public static final String SESSION_COOKIE = "PHPSESSID";

    private final StubServer server;
    /** session id → uuid of the user logged in on it */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    Accounts(StubServer server) {
        this.server = server;
    }

    void register() {
        server.post("api/v1/login/login/", req -> {
            String phone = req.need("phone", "请输入手机号");
            String pwd = req.need("pwd", "请输入密码");
            JsonObject user = byPhone(phone);
            if (user == null) throw new StubServer.ApiError(404, "该手机号未注册");
            if (!pwd.equals(user.get("pwd").getAsString())) throw new StubServer.ApiError(401, "密码错误");
            login(req, user);
            return view(user);
        });
        server.get("api/v1/user/user_info/*", req -> {
            JsonObject user = byUuid(req.id());
            if (user == null) throw new StubServer.ApiError(404, "用户不存在");
            return view(user);
        });
    }

    public JsonObject byPhone(String phone) {
        return StubServer.find(server.array("users"), "phone", phone);
    }

    public JsonObject byUuid(String uuid) {
        return uuid == null ? null : StubServer.find(server.array("users"), "uuid", uuid);
    }

    /** A new user with the store's defaults. */
    public JsonObject create(String phone, String pwd) {
        JsonObject user = new JsonObject();
        user.addProperty("uuid", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        user.addProperty("im_id", String.valueOf(10001 + server.array("users").size()));
        user.addProperty("phone", phone);
        user.addProperty("pwd", pwd);
        user.addProperty("nickname", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
        user.addProperty("sex", "1");
        user.addProperty("register_time", System.currentTimeMillis() / 1000);
        for (String zero : new String[]{"ticket", "see_time", "exp", "follow", "order", "room", "qiandao", "continuity_day", "total_time"}) {
            user.addProperty(zero, 0);
        }
        server.array("users").add(user);
        return user;
    }

    public void login(StubServer.Req req, JsonObject user) {
        sessions.put(req.session(), user.get("uuid").getAsString());
    }

    public void logout(StubServer.Req req) {
        sessions.remove(req.session());
    }

    /** The session's user, else the user a "uuid" field or query names. */
    JsonObject userOf(StubServer.Req req) {
        String uuid = sessions.get(req.session());
        if (uuid == null) uuid = req.param("uuid");
        return byUuid(uuid);
    }

    /** A user as the app sees it: everything but the password. */
    public static JsonObject view(JsonObject user) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : user.entrySet()) {
            if (!e.getKey().equals("pwd")) copy.add(e.getKey(), e.getValue());
        }
        return copy;
    }
}
