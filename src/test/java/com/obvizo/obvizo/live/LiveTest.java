/*
 * Robolectric tests that drive the live-area screens and services against the TestApp server: the
 * public chat screen, ImService broadcasts, DLNA casting through SearchDLNADialog and
 * DlnaCastController, LiveInfo watch history in greenDAO, and MatchScoreManager's score events on
 * EventBus. The helpers put a fixed user into UserManager.UserSession, run the ImService that the
 * code under test asked for, and post room messages as a second account through HttpManage, so
 * those messages reach the service the way another user's would. Every service a test builds is
 * kept in services and destroyed after the test. Asynchronous network and IM work is awaited by
 * polling with TestApp.waitFor.
 */
package com.obvizo.obvizo.live;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.ChatActivity;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.cyberlink.DLNAService;
import com.obvizo.obvizo.cyberlink.DlnaCastController;
import com.obvizo.obvizo.db.greendao.GreenDaoHelper;
import com.obvizo.obvizo.db.greendao.LiveInfoDao;
import com.obvizo.obvizo.dialog.SearchDLNADialog;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.model.im.ImMessage;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.im.ImService;
import com.obvizo.obvizo.util.MatchScoreManager;
import com.obvizo.obvizo.util.UserManager;

import org.cybergarage.upnp.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live area beside the room: public chat, the IM service, casting, watch history and scores. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /**
     * Every ServiceController a test builds goes in here, so stopServices can destroy each one and
     * no IM or DLNA service keeps running into the next test.
     */
    final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<?> s : services) s.destroy();
        // The cast test sets this property to list fake renderers; clearing it after every test
        // keeps other tests from finding those devices.
        System.clearProperty("upnp.renderers");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void login() {
        // Writes the user straight into UserSession and saves it, so screens opened afterwards see
        // a logged-in user without going through the login screen; 500 is the starting ticket
        // balance.
        UserInfo user = new UserInfo();
        user.uuid = "u10001";
        user.nickname = "球迷小王";
        user.ticket = 500;
        UserManager.UserSession.userInfo = user;
        UserManager.UserSession.save();
    }

    /** Runs the ImService that the screen asked for, as the system would. */
    ImService runImService() {
        // getNextStartedService takes the oldest queued start intent; the assert fails the test if
        // anything other than ImService was started first.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(ImService.class.getName(), intent.getComponent().getClassName());
        // create followed by startCommand with flags 0 and start id 1 replays what the system does
        // on startService, using the same intent the app sent.
        ServiceController<ImService> s = Robolectric.buildService(ImService.class, intent).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    /** Another user of the room says something, through the app's own API. */
    static void otherUserSays(String room, String content) {
        // Each call creates a fresh account whose phone is "139" plus nanoTime modulo 100000000,
        // so no two calls share a phone; for example, a nanoTime ending in 123456789 gives
        // 13923456789.
        JsonObject other = TestApp.server().accounts.create("139" + System.nanoTime() % 100000000, "x");
        // HttpManage.request needs a host, but no screen backs this call, so toasts and
        // login-expiry prompts are dropped and the disposables simply stay in d.
        NetDisposableInterface host = new NetDisposableInterface() {
            final CompositeDisposable d = new CompositeDisposable();

            public CompositeDisposable getCompositeDisposable() {
                return d;
            }

            public void showToast(String msg) {
            }

            public void showLoginExpires() {
            }
        };
        // A one-element array lets the anonymous listener set the flag. Success and error both set
        // it, so the wait ends either way, and only the caller's own check on the list shows
        // whether the message got through.
        final boolean[] done = {false};
        // Sends to the IM chat path with the other account's uuid appended, in the given room and
        // with type "2"; the IM test below expects that same type on the delivered message.
        HttpManage.request(HttpManage.createApi().comment_im(UrlConfig.getBaseUrl() + UrlConfig.IM_SEND_CHAT_PATH
                + other.get("uuid").getAsString(), room, "2", content, null, null), host, false, new HttpManage.ResultListener<Object>() {
            public void success(Object o) {
                done[0] = true;
            }

            public void error(int code, String msg) {
                done[0] = true;
            }
        });
        TestApp.waitFor(() -> done[0]);
    }

    static String messageAt(ChatActivity activity, ListView list, int i) {
        // Builds row i through the adapter with no recycled view, so the text can be read whether
        // or not the list has laid that row out.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void publicChatShowsNoticeHistoryCountAndSends() {
        login();
        // The notice extra is what fills rlNotice and tvNoticeMessage; roomnum decides which
        // room's history is loaded and which room is joined.
        Intent start = new Intent(app(), ChatActivity.class).putExtra("roomnum", "8000")
                .putExtra("title", "球迷公共聊天室").putExtra("notice", "文明发言，理性看球");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, start).setup();
        ChatActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlNotice).getVisibility());
        assertEquals("文明发言，理性看球", ((TextView) activity.findViewById(R.id.tvNoticeMessage)).getText().toString());
        ListView list = activity.findViewById(R.id.lvData);
        // Waits for at least two history messages from the server; the oldest, at index 0, is
        // checked by its text.
        TestApp.waitFor(() -> list.getAdapter().getCount() >= 2);
        assertEquals("今晚谁能赢？", messageAt(activity, list, 0));

        // Setting up the screen queued an ImService start. Running it connects, and tvRitht then
        // shows the online count, "1" here.
        runImService();
        TextView count = activity.findViewById(R.id.tvRitht);
        TestApp.waitFor(() -> "1".equals(count.getText().toString()));
        // connected: the screen joins its room again (the service keeps the same connection)
        Intent rejoin = shadowOf(app()).getNextStartedService();
        // Once the connection is up, the screen sends another start request carrying room_num 8000
        // for the service to join.
        assertEquals("8000", rejoin.getStringExtra("room_num"));

        // The sent message is counted right after the click with no wait, so the screen adds it
        // locally; only afterwards does the test wait for the server's last form to carry the same
        // content and room.
        int before = list.getAdapter().getCount();
        ((EditText) activity.findViewById(R.id.etChat)).setText("这球踢得漂亮");
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals(before + 1, list.getAdapter().getCount());
        assertEquals("这球踢得漂亮", messageAt(activity, list, before));
        TestApp.waitFor(() -> "这球踢得漂亮".equals(TestApp.server().last.form.get("content")));
        assertEquals("8000", TestApp.server().last.form.get("room"));

        otherUserSays("8000", "客队加油");
        // The other account's message comes in through ImService and is appended after the user's
        // own, at index before + 1.
        TestApp.waitFor(() -> list.getAdapter().getCount() == before + 2);
        assertEquals("客队加油", messageAt(activity, list, before + 1));

        ((CheckBox) activity.findViewById(R.id.cbJustSeeAnchor)).setChecked(true);
        assertEquals("已开启只看主播模式", ShadowToast.getTextOfLatestToast());
        otherUserSays("8000", "主队必胜");
        // With only-anchor mode on, a non-anchor message is posted and the main thread is given
        // 500 ms; the count staying at before + 2 shows that the message was filtered out rather
        // than still on its way.
        TestApp.settle(500);
        assertEquals(before + 2, list.getAdapter().getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void imServiceDeliversTheRoomsMessages() {
        login();
        List<ImMessage> received = new ArrayList<>();
        List<Integer> status = new ArrayList<>();
        // Both receivers are registered before the service runs, so the first broadcasts after
        // connecting are not missed; -9 below marks a status intent that has no status extra.
        app().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received.add((ImMessage) intent.getSerializableExtra("message"));
            }
        }, new IntentFilter(ImService.ACTION_IM_MESSAGE));
        app().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                status.add(intent.getIntExtra("status", -9));
            }
        }, new IntentFilter(ImService.ACTION_STATUS));
        // joinRoom only queues a start intent here; runImService then takes that intent and runs
        // the service with it.
        ImService.joinRoom(app(), "0", "1005");
        runImService();
        // Waits for status 0 and at least three messages. The expected order is a type "-1"
        // message, then type "1" carrying the logged-in nickname, then type "3" with Count "601".
        TestApp.waitFor(() -> status.contains(0) && received.size() >= 3);
        assertEquals("-1", received.get(0).type);
        assertEquals("1", received.get(1).type);
        assertEquals("球迷小王", received.get(1).nickname);
        assertEquals("3", received.get(2).type);
        assertEquals("601", received.get(2).Count);

        otherUserSays("1005", "好球");
        // A message posted by another account arrives last, and its type is the "2" that
        // otherUserSays sends.
        TestApp.waitFor(() -> "好球".equals(received.get(received.size() - 1).content));
        assertEquals("2", received.get(received.size() - 1).type);
    }

    @Test
    public void castListsRenderersAndSendsTheStream() {
        // Two comma-separated renderer names. DLNAService is started so that its search finds
        // them; the final assert checks that the application's control point holds exactly those
        // two devices.
        System.setProperty("upnp.renderers", "客厅电视,卧室电视");
        services.add(Robolectric.buildService(DLNAService.class).create().startCommand(0, 1));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchDLNADialog dialog = new SearchDLNADialog();
        dialog.setVideoInfo("英超焦点", "超清");
        List<Device> chosen = new ArrayList<>();
        dialog.setOnDeviceSelectedListener(chosen::add);
        dialog.show(host.getSupportFragmentManager(), "SearchDLNADialog");
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = dialog.getView().findViewById(R.id.lvDevice);
        // Each poll moves the main looper on by one second, so timed search steps can run and fill
        // the device list.
        TestApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return devices.getAdapter().getCount() == 2;
        });
        assertEquals("客厅电视", devices.getAdapter().getItem(0));
        // Clicking row 0 hands that row's Device to the listener, which stores it in chosen.
        shadowOf(devices).performItemClick(0);
        assertEquals("客厅电视", chosen.get(0).getFriendlyName());

        // play must return true, and the device must then have received SetAVTransportURI with
        // InstanceID 0 and the stream URI first, then Play second.
        assertTrue(new DlnaCastController().play(chosen.get(0), "http://pull.sportslive.example/live/1001_hd.flv"));
        assertTrue(chosen.get(0).received.get(0).startsWith("SetAVTransportURI InstanceID=0 CurrentURI=http://pull.sportslive.example/live/1001_hd.flv"));
        assertTrue(chosen.get(0).received.get(1).startsWith("Play"));
        assertTrue(((MainApplication) app()).controlPoint.getDeviceList().size() == 2);
    }

    @Test
    public void watchHistoryIsSavedAndUpdated() {
        // LiveInfo rows are keyed by room_num, as load("1001") shows.
        LiveInfoDao dao = GreenDaoHelper.getInstance(app()).daoSession.getLiveInfoDao();
        LiveInfo info = new LiveInfo();
        info.room_num = "1001";
        info.title = "英超焦点";
        info.follow = 128;
        info.saveTime = 1000L;
        dao.insert(info);
        info.title = "英超焦点 下半场";
        info.saveTime = 2000L;
        dao.update(info);
        // detachAll clears greenDAO's cached entities, so load reads the row back from the
        // database rather than returning the object this test changed.
        dao.detachAll();
        LiveInfo loaded = dao.load("1001");
        assertEquals("英超焦点 下半场", loaded.title);
        assertEquals(128, loaded.follow);
        assertEquals(2000L, loaded.saveTime);
        // img was never set, so it stays null; update changed the existing row and added none,
        // leaving a single row in total.
        assertNull(loaded.img);
        assertNull(dao.load("1002"));
        assertEquals(1, dao.loadAll().size());
    }

    /**
     * Records only score-update events from the default EventBus; any other actions posted during
     * the test are ignored.
     */
    public static class ScoreEvents {
        final List<EvenbusMessage> events = new ArrayList<>();

        @Subscribe
        public void on(EvenbusMessage m) {
            if (MatchScoreManager.ACTION_SCORE_UPDATE.equals(m.action)) events.add(m);
        }
    }

    @Test
    public void scoreManagerPostsChangedScores() {
        ScoreEvents events = new ScoreEvents();
        EventBus.getDefault().register(events);
        try {
            // Changes the first score entry on the server in place, so the next refresh fetches
            // the new home score.
            JsonObject score = TestApp.server().array("scores").get(0).getAsJsonObject();
            score.addProperty("home_score", "3");
            MatchScoreManager manager = MatchScoreManager.getInstance();
            manager.refresh();
            TestApp.waitFor(() -> !events.events.isEmpty());
            assertEquals("3", manager.getMatchScore("s9001").home_score);
            // A match id the server does not have gives null.
            assertNull(manager.getMatchScore("s9999"));

            score.addProperty("visit_score", "2");
            // Moving the main looper on by REFRESH_INTERVAL triggers the periodic refresh, which
            // picks up the changed visit score and posts a second event that carries an object.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MatchScoreManager.REFRESH_INTERVAL));
            TestApp.waitFor(() -> events.events.size() == 2);
            assertEquals("2", manager.getMatchScore("s9001").visit_score);
            assertFalse(events.events.get(1).object == null);
        } finally {
            // Unregistering in finally keeps this subscriber off the shared default bus even when
            // an assert fails.
            EventBus.getDefault().unregister(events);
        }
    }
}
