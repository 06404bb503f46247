// Part of the backend stand-in (see StubServer): app version, labels, public chat settings and the
// watch time that the app reports.
package server;

import com.google.gson.JsonObject;

public class CoreApi {

    public CoreApi(StubServer server) {
        server.get("v1/ver_app/android.json", req -> {
            JsonObject version = server.obj("version").deepCopy();
            // the package is served here: its address follows this server's
            version.addProperty("apkurl", server.baseUrl() + version.get("apkurl").getAsString());
            return version;
        });
        server.file("pub/*", req -> {
            if (!req.id().endsWith(".apk")) throw new StubServer.ApiError(404, "not found");
            return (StubServer.Raw) exchange -> {
                // a package built for the version on offer: a zip holding its version text
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
                    zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
                    zip.write(server.obj("version").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
                    zip.write(new byte[64 * 1024]);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, bytes.size());
                exchange.getResponseBody().write(bytes.toByteArray());
            };
        });
        server.get("pub/cate_all_app.json", req -> server.array("labels"));
        server.get("v1/chat.json", req -> server.obj("chat"));
        server.post("api/v1/user/see_time/*", req -> {
            JsonObject user = server.accounts.byUuid(req.id());
            if (user == null) throw new StubServer.ApiError(404, "用户不存在");
            int seconds = Integer.parseInt(req.need("s", "缺少时长"));
            user.addProperty("see_time", user.get("see_time").getAsInt() + seconds);
            return "ok";
        });
    }
}
