// Part of the backend stand-in (see StubServer): match recordings (录像) from
// stubs/server/data/records.json. A record's date is kept as "days_ago" + "time" and turned into
// match_time (seconds) when the store is first read, so the recordings are always recent ones.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RecordApi {

    /** Recordings per page of v1/record/index. */
    public static final int PAGE_SIZE = 5;

    private final StubServer server;
    private JsonArray records;

    public RecordApi(StubServer server) {
        this.server = server;
        // cate (league id), page (from 1), keywords, day (yyyyMMdd): newest first
        server.post("v1/record/index", req -> {
            String cate = req.param("cate"), keywords = req.param("keywords"), day = req.param("day");
            int page = Integer.parseInt(req.need("page", "缺少页码"));
            if (page < 1) throw new StubServer.ApiError(400, "页码错误");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject r : records()) {
                if (cate != null && !cate.isEmpty() && !cate.equals(r.get("cate").getAsString())) continue;
                if (day != null && !day.isEmpty() && !day.equals(day(r))) continue;
                if (keywords != null && !keywords.isEmpty() && !(text(r, "title").contains(keywords)
                        || text(r, "home_name").contains(keywords) || text(r, "visiting_name").contains(keywords))) continue;
                found.add(r);
            }
            if (found.isEmpty() && keywords != null && !keywords.isEmpty()) {
                throw new StubServer.ApiError(2000, "没有搜索到相关录像");
            }
            JsonArray reply = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
                reply.add(view(found.get(i)));
            }
            return reply;
        });
        // id, home, visiting: the other recordings of either team
        server.post("v1/record/related", req -> {
            String id = req.param("id"), home = req.param("home"), visiting = req.param("visiting");
            JsonArray reply = new JsonArray();
            for (JsonObject r : records()) {
                if (r.get("id").getAsString().equals(id)) continue;
                String h = text(r, "home_name"), v = text(r, "visiting_name");
                if (h.equals(home) || h.equals(visiting) || v.equals(home) || v.equals(visiting)) reply.add(view(r));
            }
            return reply;
        });
        // ym (yyyyMM): [{day, count}] for the days of that month that have recordings
        server.post("v1/record/record_date", req -> {
            String ym = req.need("ym", "缺少月份");
            Map<Integer, Integer> counts = new TreeMap<>();
            for (JsonObject r : records()) {
                String d = day(r);
                if (d.startsWith(ym)) counts.merge(Integer.parseInt(d.substring(6)), 1, Integer::sum);
            }
            JsonArray reply = new JsonArray();
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("day", e.getKey());
                o.addProperty("count", e.getValue());
                reply.add(o);
            }
            return reply;
        });
        // details/{id}.json: {tape: [...], match: recording}
        server.get("v1/record/details/*", req -> {
            records();
            JsonObject r = StubServer.find(server.array("records"), "id", req.id());
            if (r == null) throw new StubServer.ApiError(404, "录像不存在");
            JsonObject reply = new JsonObject();
            JsonArray tape = new JsonArray();
            for (JsonElement t : r.getAsJsonArray("tape")) {
                JsonObject item = t.getAsJsonObject().deepCopy();
                item.addProperty("match_id", r.get("id").getAsInt());
                tape.add(item);
            }
            reply.add("tape", tape);
            reply.add("match", view(r));
            return reply;
        });
    }

    /** The store, newest first, each record given its match_time once. */
    synchronized List<JsonObject> records() {
        if (records == null) {
            records = server.array("records");
            for (JsonElement e : records) {
                JsonObject r = e.getAsJsonObject();
                String[] hm = r.get("time").getAsString().split(":");
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, -r.get("days_ago").getAsInt());
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                c.set(Calendar.SECOND, 0);
                r.addProperty("match_time", String.valueOf(c.getTimeInMillis() / 1000));
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : records) list.add(e.getAsJsonObject());
        list.sort((a, b) -> Long.compare(b.get("match_time").getAsLong(), a.get("match_time").getAsLong()));
        return list;
    }

    /** A recording as the app reads it (Videotape), without its tapes. */
    static JsonObject view(JsonObject r) {
        JsonObject v = r.deepCopy();
        v.remove("tape");
        v.remove("days_ago");
        v.remove("time");
        return v;
    }

    static String day(JsonObject r) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(r.get("match_time").getAsLong() * 1000));
    }

    static String text(JsonObject r, String field) {
        JsonElement e = r.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
