/*
 * Keeps one long-lived HTTP stream open to the chat host for the last room joined, and turns each
 * JSON line into a broadcast inside the app. joinRoom starts the service with the room and user
 * id. onStartCommand decides whether to reconnect, and connect cancels any current call and starts
 * a reader thread that runs listen. listen reports connected, then each message, and finally
 * disconnected. The field call marks the live connection: only the reader of the current call may
 * clear it, report the loss and schedule a reconnect, so a call that was replaced or cancelled
 * ends without a word.
 */
package com.obvizo.obvizo.service.im;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;
import com.obvizo.obvizo.model.im.ImMessage;
import com.obvizo.obvizo.net.interceptor.AddCookiesInterceptor;
import com.obvizo.obvizo.net.interceptor.AddParameterInterceptor;
import com.obvizo.obvizo.util.UserManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * Keeps one connection to the chat host for the room last joined: a streamed reply of one JSON
 * ImMessage per line. Each message is re-broadcast as ACTION_IM_MESSAGE (extra "message"); the
 * connection's state as ACTION_STATUS (extra "status": 0 connected, 2 disconnected). A lost connection
 * is tried again after a few seconds.
 */
public class ImService extends Service {

    public static final String ACTION_IM_MESSAGE = "com.obvizo.obvizo.im.ACTION_IM_MESSAGE";
    public static final String ACTION_STATUS = "com.obvizo.obvizo.im.ACTION_STATUS";
    /** EventBus: the user's own chat line, shown at once (EvenbusMessage.object is the ImMessage). */
    public static final String ACTION_SEND_MESSAGE = "ACTION_SEND_MESSAGE";
    /** EventBus: the user's own gift, played in the room (EvenbusMessage.object is the ImMessage). */
    public static final String ACTION_GIFT = "ACTION_GIFT";
    public static final String IM_URL = "http://im.sportslive.example:3111/goim/sub";
    public static final int STATUS_CONNECTED = 0;
    public static final int STATUS_DISCONNECTED = 2;
    /**
     * Delay in ms before a lost connection is tried again.
     */
    static final long RETRY_DELAY = 3000L;

    OkHttpClient client;
    Handler handler;
    Gson gson = new Gson();
    /**
     * The live call, or null when there is none. Both the main thread and the reader threads write
     * it and compare against it, hence volatile.
     */
    volatile Call call;
    String roomNum;
    String imId;
    /**
     * Set in onDestroy. Once set, queued broadcasts are dropped and reconnect does nothing.
     */
    boolean destroyed;

    final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // Skips when the service is gone, when a newer join has already connected, or when no
            // room was ever set.
            if (!destroyed && call == null && roomNum != null)
                connect();
        }
    };

    public static void joinRoom(Context context, String imId, String roomNum) {
        Intent intent = new Intent(context, ImService.class);
        intent.putExtra("im_id", imId);
        intent.putExtra("room_num", roomNum);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // A read timeout of 0 means none: the stream may stay silent for a long time between
        // messages and must not be closed for it.
        client = new OkHttpClient.Builder()
                .addInterceptor(new AddCookiesInterceptor())
                .addInterceptor(new AddParameterInterceptor())
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed (START_STICKY) brings a null intent, which
        // changes nothing.
        String room = intent == null ? null : intent.getStringExtra("room_num");
        if (room != null) {
            String id = intent.getStringExtra("im_id");
            // the same room again (e.g. a screen rejoining on "connected") keeps the connection
            if (!room.equals(roomNum) || call == null || (id != null && !id.equals(imId))) {
                // A new room, a dropped connection or a different user id forces a new connection.
                roomNum = room;
                imId = id;
                connect();
            }
        }
        return START_STICKY;
    }

    void connect() {
        if (call != null)
            call.cancel();
        // For a guest with no id the query is room=<room>&uid=0. uuid is added only when a user is
        // logged in.
        HttpUrl.Builder url = HttpUrl.parse(IM_URL).newBuilder()
                .addQueryParameter("room", roomNum)
                .addQueryParameter("uid", imId == null ? "0" : imId);
        if (UserManager.UserSession.isLogin())
            url.addQueryParameter("uuid", UserManager.UserSession.getUser().uuid);
        // The call is stored before the thread starts, so that listen can tell whether it is still
        // the current one.
        final Call c = client.newCall(new Request.Builder().url(url.build()).build());
        call = c;
        // execute and readUtf8Line block, so each connection reads on its own thread, named after
        // the room.
        new Thread("im-" + roomNum) {
            @Override
            public void run() {
                listen(c);
            }
        }.start();
    }

    void listen(Call c) {
        try (Response response = c.execute()) {
            // A non-2xx answer goes to the catch below and is treated like a lost connection, with
            // the same retry.
            if (!response.isSuccessful())
                throw new IOException("chat host answered " + response.code());
            post(new Intent(ACTION_STATUS).putExtra("status", STATUS_CONNECTED));
            BufferedSource source = response.body().source();
            String line;
            // readUtf8Line blocks until a full line arrives or the stream ends. null means the
            // host closed the stream.
            while ((line = source.readUtf8Line()) != null) {
                if (line.trim().isEmpty())
                    continue;
                // Lines that parse to null or have no type are dropped. A line that is not valid
                // JSON throws, which ends the connection.
                ImMessage message = gson.fromJson(line, ImMessage.class);
                if (message != null && message.type != null)
                    post(new Intent(ACTION_IM_MESSAGE).putExtra("message", message));
            }
        } catch (Exception e) {
            // the connection ended; told below
        }
        // Only the current call reports the loss. connect and onDestroy replace or clear call
        // before cancelling, so their cancelled readers skip this block.
        if (call == c) {
            call = null;
            post(new Intent(ACTION_STATUS).putExtra("status", STATUS_DISCONNECTED));
            handler.postDelayed(reconnect, RETRY_DELAY);
        }
    }

    void post(final Intent intent) {
        // setPackage keeps the broadcast inside this app. Going through the main handler keeps
        // messages and status changes in the order they were read.
        intent.setPackage(getPackageName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed)
                    sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Drops queued broadcasts and any pending reconnect before the call is cancelled.
        handler.removeCallbacksAndMessages(null);
        Call c = call;
        // Cleared before cancel so that the reader's call == c check fails and no retry is
        // scheduled.
        call = null;
        if (c != null)
            c.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
