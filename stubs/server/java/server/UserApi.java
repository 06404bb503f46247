// Part of the backend stand-in (see StubServer): the user area. Picture and sms codes, register,
// forgotten password, profile edit with avatar upload, phone and password change, feedback,
// appointments, ticket records, tasks and the daily sign-in (follows and look_time are LiveApi's).
// Codes live in data "codes" (img: "session:type" → code, sms: phone → code) so that a test can read
// them; sms codes go to the log.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class UserApi {

    /** The live area's data file of matches, where an appointment takes its match fields from. */
    static final String MATCH_DATA = "matches";
    static final String REGISTER = "21", CHECK_PHONE = "22", CHANGE_PHONE = "23", FORGET = "24";

    private final StubServer server;
    private final Random random = new Random();
    /** uploaded avatars: file name → PNG bytes */
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    /** session → uuid whose current phone passed ver_sms */
    private final Map<String, String> phoneChecked = new ConcurrentHashMap<>();

    private static final Map<StubServer, UserApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The user area of a server, for the other areas (LiveApi marks appointed matches). */
    public static UserApi of(StubServer server) {
        return INSTANCES.get(server);
    }

    public UserApi(StubServer server) {
        this.server = server;
        INSTANCES.put(server, this);
        System.setProperty("java.awt.headless", "true");
        server.file("api/v1/img_code/*", this::imageCode);
        server.post("api/v1/send_sms/", this::sendSms);
        server.post("api/v1/login/register", req -> {
            String phone = phone(req);
            String pwd = pwd(req, "pwd");
            if (server.accounts.byPhone(phone) != null) throw new StubServer.ApiError(409, "该手机号已注册");
            checkSms(phone, req);
            JsonObject user = server.accounts.create(phone, pwd);
            user.addProperty("im_id", String.valueOf(100000 + server.array("users").size()));
            server.accounts.login(req, user);
            return Accounts.view(user);
        });
        server.post("api/v1/login/forget", req -> {
            JsonObject user = server.accounts.byPhone(phone(req));
            if (user == null) throw new StubServer.ApiError(404, "该手机号未注册");
            String pwd = pwd(req, "pwd");
            checkSms(user.get("phone").getAsString(), req);
            user.addProperty("pwd", pwd);
            return "ok";
        });
        server.post("api/v1/user/ver_sms/", req -> {
            JsonObject user = req.needUser();
            if (!phone(req).equals(user.get("phone").getAsString())) throw new StubServer.ApiError(400, "不是当前绑定的手机号");
            checkSms(req.param("phone"), req);
            phoneChecked.put(req.session(), user.get("uuid").getAsString());
            return "ok";
        });
        server.post("api/v1/user/up_phone/", req -> {
            JsonObject user = req.needUser();
            if (!user.get("uuid").getAsString().equals(phoneChecked.get(req.session()))) {
                throw new StubServer.ApiError(403, "请先验证原手机号");
            }
            String phone = phone(req);
            if (server.accounts.byPhone(phone) != null) throw new StubServer.ApiError(409, "该手机号已注册");
            checkSms(phone, req);
            phoneChecked.remove(req.session());
            user.addProperty("phone", phone);
            return "ok";
        });
        server.post("api/v1/user/up_pwd/", req -> {
            JsonObject user = req.needUser();
            if (!req.need("old", "请输入原密码").equals(user.get("pwd").getAsString())) {
                throw new StubServer.ApiError(401, "原密码错误");
            }
            user.addProperty("pwd", pwd(req, "pwd"));
            return "ok";
        });
        server.post("api/v1/user/edit/", this::edit);
        server.file("api/v1/user/avatar/*", req -> {
            byte[] png = avatars.get(req.tail);
            if (png == null) throw new StubServer.ApiError(404, "图片不存在");
            return png(png);
        });
        server.post("api/v1/user/feedback/", req -> {
            JsonObject item = new JsonObject();
            item.addProperty("content", req.need("content", "请输入反馈内容"));
            item.addProperty("contact", req.param("contact"));
            JsonObject user = req.user();
            if (user != null) item.add("uuid", user.get("uuid"));
            item.addProperty("time", System.currentTimeMillis() / 1000);
            server.obj("user_records").getAsJsonArray("feedback").add(item);
            return "ok";
        });
        server.post("api/v1/user/order_match/", req -> {
            JsonObject user = req.needUser();
            String id = req.need("id", "缺少赛事");
            JsonArray list = list(user, "appointments");
            if (StubServer.find(list, "id", id) != null) throw new StubServer.ApiError(409, "已经预约过了");
            JsonObject match = findMatch(id);
            match.addProperty("isAppointment", true);
            list.add(match);
            user.addProperty("order", list.size());
            return "ok";
        });
        server.get("api/v1/user/order_list/*", req -> list(userOf(req), "appointments"));
        server.post("api/v1/user/clear_order/", req -> {
            JsonObject user = req.needUser();
            JsonArray list = list(user, "appointments");
            JsonObject match = StubServer.find(list, "id", req.need("id", "缺少赛事"));
            if (match == null) throw new StubServer.ApiError(404, "没有该预约");
            list.remove(match);
            user.addProperty("order", list.size());
            return "ok";
        });
        server.get("api/ticken_data/*", req -> {
            JsonArray records = list(userOf(req), "tickets"), newestFirst = new JsonArray();
            for (int i = records.size() - 1; i >= 0; i--) newestFirst.add(records.get(i));
            return newestFirst;
        });
        server.get("api/api/task_list", req -> {
            JsonObject user = req.param("uuid") == null ? null : server.accounts.byUuid(req.param("uuid"));
            JsonArray tasks = new JsonArray();
            for (JsonElement e : server.array("tasks")) {
                JsonObject task = e.getAsJsonObject().deepCopy();
                task.addProperty("status", user == null ? 0 : status(user, task.get("class_name").getAsString()));
                tasks.add(task);
            }
            return tasks;
        });
        server.get("api/receive/*", this::receive);
        server.get("api/share/*", req -> {
            taskDone(userOf(req), "dayshare");
            return "ok";
        });
    }

    // ---- codes ----

    private JsonObject store() {
        return server.obj("codes");
    }

    private Object imageCode(StubServer.Req req) throws Exception {
        String code = String.valueOf(1000 + random.nextInt(9000));
        store().getAsJsonObject("img").addProperty(req.session() + ":" + req.id(), code);
        BufferedImage image = new BufferedImage(90, 34, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEF2F7));
        g.fillRect(0, 0, 90, 34);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            g.drawString(code.substring(i, i + 1), 10 + i * 19, 25 + random.nextInt(5) - 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return png(out.toByteArray());
    }

    private static StubServer.Raw png(byte[] bytes) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** Checks the picture code of the form's type ("id"), sends a six-digit sms code to the log. */
    private Object sendSms(StubServer.Req req) {
        String phone = phone(req);
        String type = req.need("id", "缺少验证码类型");
        JsonObject img = store().getAsJsonObject("img");
        String key = req.session() + ":" + type;
        String code = req.need("code", "请输入图形验证码");
        if (!img.has(key) || !img.get(key).getAsString().equalsIgnoreCase(code)) {
            throw new StubServer.ApiError(400, "图形验证码错误");
        }
        img.remove(key);
        boolean known = server.accounts.byPhone(phone) != null;
        if ((REGISTER.equals(type) || CHANGE_PHONE.equals(type)) && known) throw new StubServer.ApiError(409, "该手机号已注册");
        if ((FORGET.equals(type) || CHECK_PHONE.equals(type)) && !known) throw new StubServer.ApiError(404, "该手机号未注册");
        String sms = String.valueOf(100000 + random.nextInt(900000));
        store().getAsJsonObject("sms").addProperty(phone, sms);
        StubServer.LOG.info("sms code for " + phone + ": " + sms);
        return "ok";
    }

    private void checkSms(String phone, StubServer.Req req) {
        String code = req.need("code", "请输入短信验证码");
        JsonObject sms = store().getAsJsonObject("sms");
        if (!sms.has(phone) || !sms.get(phone).getAsString().equals(code)) throw new StubServer.ApiError(400, "短信验证码错误");
        sms.remove(phone);
    }

    private static String phone(StubServer.Req req) {
        String phone = req.need("phone", "请输入手机号");
        if (!phone.matches("1\\d{10}")) throw new StubServer.ApiError(400, "手机号格式不正确");
        return phone;
    }

    private static String pwd(StubServer.Req req, String field) {
        String pwd = req.need(field, "请输入密码");
        if (pwd.length() < 6) throw new StubServer.ApiError(400, "密码至少6位");
        return pwd;
    }

    // ---- profile ----

    private Object edit(StubServer.Req req) {
        JsonObject user = req.needUser();
        byte[] pic = req.parts.get("picFile");
        if (pic != null) {
            if (pic.length == 0) throw new StubServer.ApiError(400, "图片为空");
            String name = user.get("uuid").getAsString() + "_" + System.nanoTime() + ".png";
            avatars.put(name, pic);
            String url = server.baseUrl() + "api/v1/user/avatar/" + name;
            user.addProperty("head_pic", url);
            return url;
        }
        String nickname = req.need("nickname", "请输入昵称");
        if (nickname.length() > 12) throw new StubServer.ApiError(400, "昵称最多12个字");
        String sex = req.param("sex");
        if (sex != null && !sex.isEmpty() && !sex.equals("1") && !sex.equals("2")) throw new StubServer.ApiError(400, "性别错误");
        user.addProperty("nickname", nickname);
        if (sex != null && !sex.isEmpty()) user.addProperty("sex", sex);
        if (req.param("birthday") != null) user.addProperty("birthday", req.param("birthday"));
        return "ok";
    }

    /** The user the path's last segment names, else the session's user. */
    private JsonObject userOf(StubServer.Req req) {
        String uuid = req.tail.replaceAll("/+$", "");
        if (uuid.contains("/")) uuid = uuid.substring(0, uuid.indexOf('/'));
        if (uuid.isEmpty()) return req.needUser();
        JsonObject user = server.accounts.byUuid(uuid);
        if (user == null) throw new StubServer.ApiError(404, "用户不存在");
        return user;
    }

    /** The matches the user appointed. */
    public JsonArray appointments(JsonObject user) {
        return list(user, "appointments");
    }

    /** A list kept on the user, first filled from data "user_records" (NAME → uuid → items or match ids). */
    private JsonArray list(JsonObject user, String name) {
        if (!user.has(name)) {
            JsonObject seeds = server.obj("user_records").getAsJsonObject(name);
            JsonElement seed = seeds.get(user.get("uuid").getAsString());
            JsonArray items = new JsonArray();
            // appointments are seeded as match ids
            if (seed != null) for (JsonElement e : seed.getAsJsonArray()) items.add(e.isJsonObject() ? e.deepCopy() : findMatch(e.getAsString()));
            user.add(name, items);
            if (name.equals("appointments")) user.addProperty("order", user.getAsJsonArray(name).size());
        }
        return user.getAsJsonArray(name);
    }

    /** The fields the appointment list shows, from the live area's matches (timed in days from today). */
    private JsonObject findMatch(String id) {
        JsonObject m = StubServer.find(server.array(MATCH_DATA), "id", id);
        if (m == null) throw new StubServer.ApiError(404, "赛事不存在");
        JsonObject match = new JsonObject();
        for (String f : new String[]{"id", "match_type", "title", "home_name", "visiting_name", "home_logo", "visiting_logo", "status", "status_ch"}) {
            if (m.has(f)) match.add(f, m.get(f));
        }
        if (m.has("in_days") && m.has("at")) {
            Calendar c = Calendar.getInstance();
            String[] at = m.get("at").getAsString().split(":");
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(at[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(at[1]));
            c.add(Calendar.DAY_OF_MONTH, m.get("in_days").getAsInt());
            match.addProperty("match_time", String.valueOf(c.getTimeInMillis() / 1000));
            match.addProperty("day", day(c.getTimeInMillis()));
            match.addProperty("time", m.get("at").getAsString());
        }
        return match;
    }

    // ---- tickets, tasks, sign-in ----

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    /** Today's task states (0 to do, 1 done and claimable, 2 claimed), reset when the day changes. */
    private static JsonObject tasks(JsonObject user) {
        String today = day(System.currentTimeMillis());
        if (!user.has("task_day") || !today.equals(user.get("task_day").getAsString())) {
            user.addProperty("task_day", today);
            user.add("task_status", new JsonObject());
            if (!user.has("sign_day") || !today.equals(user.get("sign_day").getAsString())) user.addProperty("qiandao", 0);
        }
        return user.getAsJsonObject("task_status");
    }

    private static int status(JsonObject user, String className) {
        if (className.equals("qiandao")) {
            tasks(user);
            return user.get("qiandao").getAsInt() == 2 ? 2 : 0;
        }
        JsonObject states = tasks(user);
        if (states.has(className)) return states.get(className).getAsInt();
        // the live area's look_time marks the day the user watched five minutes
        boolean watched = user.has("look_time") && user.get("task_day").getAsString().equals(user.get("look_time").getAsString());
        return className.equals("looktime") && watched ? 1 : 0;
    }

    /** Marks a task done today, so that its reward can be claimed (for look_time, share). */
    public static void taskDone(JsonObject user, String className) {
        JsonObject states = tasks(user);
        if (!states.has(className)) states.addProperty(className, 1);
    }

    /** Adds a ticket record to the user's list (budget 1 earned, 2 spent) and changes the balance. */
    public static void addTicketRecord(JsonObject user, String title, int num, boolean earned) {
        JsonObject record = new JsonObject();
        record.addProperty("title", title);
        record.addProperty("ticket_num", num);
        record.addProperty("budget", earned ? 1 : 2);
        long now = System.currentTimeMillis();
        record.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now)));
        record.addProperty("c_time", String.valueOf(now / 1000));
        if (!user.has("tickets")) user.add("tickets", new JsonArray());
        user.getAsJsonArray("tickets").add(record);
        user.addProperty("ticket", user.get("ticket").getAsInt() + (earned ? num : -num));
    }

    private Object receive(StubServer.Req req) {
        JsonObject user = userOf(req);
        list(user, "tickets");
        String className = req.id();
        JsonObject task = StubServer.find(server.array("tasks"), "class_name", className);
        if (task == null) throw new StubServer.ApiError(404, "任务不存在");
        int status = status(user, className);
        if (className.equals("qiandao")) {
            if (status == 2) throw new StubServer.ApiError(409, "今天已经签到过了");
            long now = System.currentTimeMillis();
            String yesterday = day(now - 24L * 3600 * 1000);
            boolean streak = !user.has("sign_day") || yesterday.equals(user.get("sign_day").getAsString());
            user.addProperty("continuity_day", streak ? user.get("continuity_day").getAsInt() + 1 : 1);
            user.addProperty("sign_day", day(now));
            user.addProperty("last_time", now / 1000);
            user.addProperty("qiandao", 2);
        } else {
            if (status == 0) throw new StubServer.ApiError(400, "任务还未完成");
            if (status == 2) throw new StubServer.ApiError(409, "奖励已经领取过了");
            tasks(user).addProperty(className, 2);
        }
        addTicketRecord(user, task.get("name").getAsString(), task.get("ticken").getAsInt(), true);
        JsonObject reply = new JsonObject();
        reply.addProperty("ticket", user.get("ticket").getAsString());
        reply.addProperty("ticken", task.get("ticken").getAsString());
        return reply;
    }
}
