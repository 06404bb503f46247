// Part of the backend stand-in (see StubServer): the short videos of stubs/server/data/videos.json (list by label,
// tag or keywords, related videos, details) and their files and covers under media/: for each file named in
// data/media.json a stand-in media file whose first line "#media duration=<ms> width=<px> height=<px>" the player
// stand-in reads; other files are not found. Covers (*.png) are plain one-colour pictures.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class VideoApi {

    static final int PAGE_SIZE = 4;
    static final int RELATED_SIZE = 6;
    private final StubServer server;

    public VideoApi(StubServer server) {
        this.server = server;
        server.post("v1/video/index", req -> {
            String cate = req.param("cate"), tag = req.param("tag"), keywords = req.param("keywords");
            int page = Math.max(1, parseInt(req.param("page"), 1));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject v : videos()) {
                if (!empty(cate) && !cate.equals(v.get("cateid").getAsString())) continue;
                if (!empty(tag) && !tags(v).contains(tag)) continue;
                if (!empty(keywords) && !matches(v, keywords.trim())) continue;
                found.add(v);
            }
            if (!empty(keywords) && found.isEmpty()) throw new StubServer.ApiError(2000, "暂无数据");
            JsonArray reply = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) reply.add(view(found.get(i)));
            return reply;
        });
        server.post("v1/video/related", req -> {
            JsonObject current = StubServer.find(server.array("videos"), "id", req.param("id"));
            String cate = current != null ? current.get("cateid").getAsString() : req.param("cate");
            JsonArray reply = new JsonArray();
            for (JsonObject v : videos()) {
                if (reply.size() < RELATED_SIZE && v.get("cateid").getAsString().equals(cate)) reply.add(view(v));
            }
            return reply;
        });
        server.get("v1/videos/detail/*", req -> {
            JsonObject v = StubServer.find(server.array("videos"), "id", req.id());
            if (v == null) throw new StubServer.ApiError(404, "视频不存在");
            JsonArray reply = new JsonArray();
            reply.add(view(v));
            return reply;
        });
        server.file("media/*", req -> {
            String name = req.tail;
            JsonObject media = server.obj("media");
            if (!name.endsWith(".png") && !media.has(name)) throw new StubServer.ApiError(404, "文件不存在");
            final byte[] body;
            if (name.endsWith(".png")) {
                // Unlike a stored cover, the picture is made on request, and its colour comes from
                // the name's hashCode: each channel is 0x40 plus seven bits of it, so 64 to 191. A
                // seed of 0x00030201 gives red 65, green 66, blue 67.
                body = png(name.hashCode());
            } else {
                JsonObject m = media.getAsJsonObject(name);
                body = String.format("#media duration=%d width=%d height=%d%n", m.get("duration").getAsLong(),
                        m.get("width").getAsInt(), m.get("height").getAsInt()).getBytes(StandardCharsets.UTF_8);
            }
            return (StubServer.Raw) exchange -> {
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "video/mp4");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            };
        });
    }

    /** The videos, newest first. */
    private List<JsonObject> videos() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.array("videos")) list.add(e.getAsJsonObject());
        list.sort((a, b) -> Long.compare(b.get("ctime").getAsLong(), a.get("ctime").getAsLong()));
        return list;
    }

    private static List<String> tags(JsonObject v) {
        List<String> tags = new ArrayList<>();
        for (JsonElement t : v.getAsJsonArray("tags")) tags.add(t.getAsString());
        return tags;
    }

    private static boolean matches(JsonObject v, String keywords) {
        String k = keywords.toLowerCase();
        if (v.get("title").getAsString().toLowerCase().contains(k) || v.get("name").getAsString().toLowerCase().contains(k)) return true;
        for (String t : tags(v)) if (t.toLowerCase().contains(k)) return true;
        return false;
    }

    /** A video as the app gets it: file and cover as addresses under media/. */
    private JsonObject view(JsonObject v) {
        JsonObject o = v.deepCopy();
        String base = server.baseUrl() + "media/";
        o.addProperty("url", base + v.get("url").getAsString());
        o.addProperty("img", base + v.get("img").getAsString());
        return o;
    }

    /** A 16x9 PNG of one colour. */
    static byte[] png(int seed) throws IOException {
        int w = 16, h = 9;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (0x40 + (seed & 0x7f));
                raw[i++] = (byte) (0x40 + ((seed >> 8) & 0x7f));
                raw[i++] = (byte) (0x40 + ((seed >> 16) & 0x7f));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[1024];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", ihdr.toByteArray());
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(data, "IDAT", idat);
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
