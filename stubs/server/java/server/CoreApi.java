// Part of the backend stand-in (see StubServer): app version, labels, public chat settings and the
// watch time that the app reports.
package server;

import com.google.gson.JsonObject;

public class CoreApi {

    public CoreApi(StubServer server) {
        server.get("v1/ver_app/android.json", req -> server.obj("version"));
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
