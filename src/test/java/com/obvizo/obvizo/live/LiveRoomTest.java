/*
 * Drives the live room (LiveDetailsActivity) and the live search screen against the test server.
 * Before each test the last chat-send time is cleared and the picture-in-picture prompt flag is
 * set to true; after each test the services this test ran are destroyed, the renderer property is
 * cleared and the shared player is released. open() starts a room with its room_num extra and
 * waits until it shows either a title or the no-anchor panel. runServices() runs the services the
 * room asked to start, because Robolectric only records those requests. Tests then tap views, wait
 * on server state or UI text and read the next started activity.
 */
package com.obvizo.obvizo.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.activity.SearchActivity;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.cyberlink.DLNAService;
import com.obvizo.obvizo.db.greendao.GreenDaoHelper;
import com.obvizo.obvizo.dialog.OpenEffectsDialog;
import com.obvizo.obvizo.dialog.WXCodeDialog;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.UserManager;
import com.obvizo.obvizo.view.Video.VideoPlayer;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live room (LiveDetailsActivity). */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    /**
     * Every service runSuite built, kept so close() can destroy them and stop their work after the
     * test.
     */
    final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Holds only the most recently opened room.
     */
    ActivityController<LiveDetailsActivity> controller;

    @Before
    public void clearSettings() {
        // Without a stored send time the first chat message is not rate-limited.
        UserManager.SpHelper.getInstance().remove("SP_SEND_CHAT_ROOM_TIME").commit();
        // true here means the window-mode prompt was already shown, so Back does not ask; one test
        // sets it to false to see the prompt.
        UserManager.SpHelper.getInstance().put("SP_IS_SHOW_PIP_DIALOG", true).commit();
    }

    @After
    public void close() {
        for (ServiceController<?> s : services) s.destroy();
        // Clears the renderer list so later tests find no cast device.
        System.clearProperty("upnp.renderers");
        if (VideoPlayer.hasInstance()) VideoPlayer.getInstance().release();
    }

    LiveDetailsActivity open(String room) {
        controller = Robolectric.buildActivity(LiveDetailsActivity.class,
                new Intent(LiveTest.app(), LiveDetailsActivity.class).putExtra("room_num", room)).setup();
        LiveDetailsActivity a = controller.get();
        // A room load ends either with a title or with the no-anchor panel, so waiting on both
        // covers open and closed rooms.
        TestApp.waitFor(() -> text(a, R.id.tvTitle).length() > 0 || a.findViewById(R.id.rlNotAnchor).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Runs the services the room started (the chat's ImService, DLNAService), as the system would. */
    void runServices() {
        // Drains every recorded start request; an intent naming DLNAService runs that class and
        // any other is run as ImService.
        for (Intent i; (i = shadowOf(LiveTest.app()).getNextStartedService()) != null; ) {
            Class<?> c = i.getComponent().getClassName().equals(DLNAService.class.getName()) ? DLNAService.class
                    : com.obvizo.obvizo.service.im.ImService.class;
            // The raw Class cast is needed because buildService is generic in the service type.
            ServiceController<?> s = Robolectric.buildService((Class) c, i).create().startCommand(0, 1);
            services.add(s);
        }
    }

    static String text(LiveDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent nextStarted() {
        // Reads from the application's shadow so starts from any activity of the test are seen.
        return shadowOf(LiveTest.app()).getNextStartedActivity();
    }

    static void idle(long ms) {
        // Moves the main looper clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void roomLoadsAndPlaysOrRecommendsAnother() {
        LiveDetailsActivity a = open("1001");
        assertEquals("英超焦点 曼城vs利物浦 高清解说", text(a, R.id.tvTitle));
        assertEquals("解说老李", text(a, R.id.tvAnchorName));
        assertEquals("曼城", text(a, R.id.tvHomeName));
        assertEquals("利物浦", text(a, R.id.tvVisitingName));
        // The fan count arrives in a separate reply, hence the wait.
        TestApp.waitFor(() -> text(a, R.id.tvVisitorsNum).contains("粉丝:128"));
        assertTrue(VideoPlayer.getInstance().getPlayUrl().endsWith("/live/1001_hd.flv"));
        // Opening a room stores it in the local LiveInfo table under its number.
        assertNotNull(GreenDaoHelper.getInstance(a).daoSession.getLiveInfoDao().load("1001"));

        // Room 1004 has no anchor on air, so the panel recommends another room; tapping it opens
        // 1001.
        LiveDetailsActivity closed = open("1004");
        assertEquals(View.VISIBLE, closed.findViewById(R.id.rlNotAnchor).getVisibility());
        TestApp.waitFor(() -> "解说老李".equals(text(closed, R.id.tvAnchor)));
        closed.findViewById(R.id.rlNotAnchor).performClick();
        assertEquals("1001", nextStarted().getStringExtra("room_num"));
    }

    @Test
    public void roomWithoutRoomInfoShowsTheNoAnchorPanel() {
        // Replaces the server's reply for this room with info holding only room_num, so the
        // activity has nothing to fill the title with.
        TestApp.server().get("v1/room/9020.json", req -> {
            JsonObject data = new JsonObject();
            data.add("info", new JsonObject());
            data.getAsJsonObject("info").addProperty("room_num", "9020");
            return data;
        });
        LiveDetailsActivity a = open("9020");
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlNotAnchor).getVisibility());
    }

    @Test
    public void followAndUnfollowUpdateTheCount() {
        LiveDetailsActivity guest = open("1002");
        // Following as a guest opens the login screen instead of sending a request.
        guest.findViewById(R.id.rlFollow).performClick();
        assertEquals(com.obvizo.obvizo.activity.user.LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        LiveTest.login();
        LiveDetailsActivity a = open("1002");
        // Following raises the count from 64 to 65 and unfollowing returns it to 64.
        TestApp.waitFor(() -> text(a, R.id.tvVisitorsNum).contains("粉丝:64"));
        a.findViewById(R.id.rlFollow).performClick();
        TestApp.waitFor(() -> "已关注".equals(text(a, R.id.tvFollowText)));
        assertTrue(text(a, R.id.tvVisitorsNum).contains("粉丝:65"));
        a.findViewById(R.id.rlFollow).performClick();
        TestApp.waitFor(() -> "关注".equals(text(a, R.id.tvFollowText)));
        assertTrue(text(a, R.id.tvVisitorsNum).contains("粉丝:64"));
    }

    @Test
    public void chatTabShowsSendsAndLimits() {
        LiveTest.login();
        LiveDetailsActivity a = open("1001");
        runServices();
        ListView chat = a.findViewById(R.id.lvChat);
        // the room's WeChat card is pushed on joining
        TestApp.waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WXCodeDialog));
        // A message from another account reaches the room through the chat service started above;
        // the wait holds until the last row ends with it.
        LiveTest.otherUserSays("1001", "客队加油");
        TestApp.waitFor(() -> chat.getAdapter().getCount() > 0
                && chat.getAdapter().getView(chat.getAdapter().getCount() - 1, null, chat).toString() != null
                && ((TextView) chat.getAdapter().getView(chat.getAdapter().getCount() - 1, null, chat)).getText().toString().endsWith("客队加油"));

        ((EditText) a.findViewById(R.id.etChat)).setText("主队必胜");
        a.findViewById(R.id.btnSend).performClick();
        TextView last = (TextView) chat.getAdapter().getView(chat.getAdapter().getCount() - 1, null, chat);
        assertEquals("球迷小王：主队必胜", last.getText().toString());
        TestApp.waitFor(() -> "主队必胜".equals(TestApp.server().last.form.get("content")));
        ((EditText) a.findViewById(R.id.etChat)).setText("再说一句");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals("发言频率过快,两次发言时间间隔不少于10秒", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barrageSendsAndShowsInFullScreen() {
        LiveTest.login();
        LiveDetailsActivity a = open("1003");
        runServices();
        a.findViewById(R.id.necFullScreen).performClick();
        // Full screen switches the requested orientation to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        ((CheckBox) a.findViewById(R.id.necBarrage)).setChecked(true);
        a.findViewById(R.id.necSendBarrage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The input dialog is a fragment looked up by its tag after idle() commits it.
        Fragment input = a.getSupportFragmentManager().findFragmentByTag("inputCommentDialog");
        ((EditText) input.getView().findViewById(R.id.etComment)).setText("漂亮的进球");
        input.getView().findViewById(R.id.tvSend).performClick();
        TestApp.waitFor(() -> "漂亮的进球".equals(TestApp.server().last.form.get("content")));

        DanmakuView danmaku = a.findViewById(R.id.danmakuView);
        LiveTest.otherUserSays("1003", "三分球！");
        // In full screen an incoming message also appears as a danmaku item.
        TestApp.waitFor(() -> danmaku.items.stream().anyMatch(d -> "三分球！".contentEquals(d.text)));
    }

    @Test
    public void giftsPayTicketsPlayAndRefuse() {
        LiveTest.login();
        // The session and the server account are both set to 15 tickets so the panel and the
        // server agree.
        UserManager.UserSession.userInfo.ticket = 15;
        TestApp.server().accounts.byUuid("u10001").addProperty("ticket", 15);
        LiveDetailsActivity a = open("1005");
        a.findViewById(R.id.necFullScreen).performClick();
        a.findViewById(R.id.necGift).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = a.getSupportFragmentManager().findFragmentByTag("GiftDialog").getView();
        RecyclerView gifts = panel.findViewById(R.id.rvGift);
        TestApp.waitFor(() -> gifts.getAdapter().getItemCount() == 4);
        assertEquals("球票: 15张", ((TextView) panel.findViewById(R.id.tvTicketNum)).getText().toString());
        // Without a measure and layout the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null.
        gifts.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        gifts.layout(0, 0, 2000, 300);
        gifts.findViewHolderForAdapterPosition(1).itemView.performClick();
        panel.findViewById(R.id.btnSend).performClick();
        // The gift at position 1 costs 10, so 15 drops to 5 and a sent row appears in llGift.
        TestApp.waitFor(() -> "球票: 5张".equals(((TextView) panel.findViewById(R.id.tvTicketNum)).getText().toString()));
        ViewGroup rows = a.findViewById(R.id.llGift);
        assertEquals("送出 球衣", ((TextView) rows.getChildAt(0).findViewById(R.id.tvGiftName)).getText().toString());

        // With 5 left the same gift is refused by a toast and the server balance stays at 5.
        panel.findViewById(R.id.btnSend).performClick();
        TestApp.waitFor(() -> "球票不足，快去做任务领取球票吧".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, TestApp.server().accounts.byUuid("u10001").get("ticket").getAsInt());
    }

    @Test
    public void clarityFullScreenAndLock() {
        LiveDetailsActivity a = open("1001");
        a.findViewById(R.id.tvSwitchLine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View list = a.getSupportFragmentManager().findFragmentByTag("VideoClarityListDialog").getView();
        ListView items = list.findViewById(R.id.lvList);
        // Item 1 of the clarity list is 流畅, which switches the stream to the sd URL.
        shadowOf(items).performItemClick(1);
        assertEquals("流畅", text(a, R.id.tvSwitchLine));
        assertTrue(VideoPlayer.getInstance().getPlayUrl().endsWith("/live/1001_sd.flv"));

        a.findViewById(R.id.necFullScreen).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cbVideoLock).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rlData).getVisibility());
        // In full screen Back is consumed, returns to portrait and shows rlData again instead of
        // finishing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlData).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void matchPanelAndAnchorPickerSwitchRooms() {
        LiveDetailsActivity a = open("1001");
        a.findViewById(R.id.ivMatch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView matches = a.getSupportFragmentManager().findFragmentByTag("MatchListFragmnetDialog").getView().findViewById(R.id.rvMatch);
        // Eight matches are listed; position 2 opens room 1003.
        TestApp.waitFor(() -> matches.getAdapter().getItemCount() == 8);
        matches.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        matches.layout(0, 0, 1000, 2000);
        matches.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("1003", nextStarted().getStringExtra("room_num"));

        a.findViewById(R.id.llAnchor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup anchors = ShadowDialog.getLatestDialog().findViewById(R.id.llAnchorList);
        // The second anchor in the picker opens room 1002.
        anchors.getChildAt(1).performClick();
        assertEquals("1002", nextStarted().getStringExtra("room_num"));
    }

    @Test
    public void castSendsTheStreamAndClosingResumes() {
        ConnectivityManager cm = (ConnectivityManager) LiveTest.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The room sees an active Wi-Fi connection before the device search begins.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The renderer list comes from this property and names one device.
        System.setProperty("upnp.renderers", "客厅电视");
        LiveDetailsActivity a = open("1001");
        a.findViewById(R.id.ivProjection).performClick();
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = a.getSupportFragmentManager().findFragmentByTag("SearchDLNADialog").getView().findViewById(R.id.lvDevice);
        TestApp.waitFor(() -> {
            // Each check advances the clock a second so the discovery timers can fire.
            idle(1000);
            return devices.getAdapter().getCount() == 1;
        });
        shadowOf(devices).performItemClick(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewDlnaLayout).getVisibility());
        assertEquals("客厅电视", text(a, R.id.tvNowDevice));
        org.cybergarage.upnp.Device tv = ((MainApplication) LiveTest.app()).controlPoint.getDeviceList().getDevice(0);
        // Casting sends two commands to the device, the first carrying the room's hd stream URL.
        TestApp.waitFor(() -> tv.received.size() == 2);
        assertTrue(tv.received.get(0).contains("/live/1001_hd.flv"));

        a.findViewById(R.id.tvCloseDlna).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.viewDlnaLayout).getVisibility());
        // Closing the cast resumes local playback and sends a third command that starts with Stop.
        TestApp.waitFor(() -> VideoPlayer.getInstance().isPlaying() && tv.received.size() == 3);
        assertTrue(tv.received.get(2).startsWith("Stop"));
    }

    @Test
    public void backAsksForTheWindowModeOnceThenLeaves() {
        // false makes Back show the window-mode prompt once and store true, so the ivBack tap
        // afterwards finishes without asking.
        UserManager.SpHelper.getInstance().put("SP_IS_SHOW_PIP_DIALOG", false).commit();
        LiveDetailsActivity a = open("1001");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        assertTrue(UserManager.SpHelper.getInstance().getBoolean("SP_IS_SHOW_PIP_DIALOG", false));
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.ivBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fiveMinutesOfWatchingAreReportedOnceADay() {
        LiveTest.login();
        // A stored time of 0 marks no report today, and removing look_time lets the wait see the
        // new report.
        UserManager.SpHelper.getInstance().put("SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME", 0L).commit();
        JsonObject user = TestApp.server().accounts.byUuid("u10001");
        user.remove("look_time");
        LiveDetailsActivity a = open("1001");
        TestApp.waitFor(() -> VideoPlayer.getInstance().isPlaying());
        // 301 seconds passes the five-minute mark by one second.
        idle(301 * 1000L);
        TestApp.waitFor(() -> user.has("look_time"));
        TestApp.waitFor(() -> DateUtil.isSameDay(System.currentTimeMillis() + "",
                UserManager.SpHelper.getInstance().getLong("SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME", 0L) + ""));
    }

    @Test
    public void scoreShowsWhenTheSettingIsOnAndTheEffectsPopupSwitchesItAtOnce() {
        UserManager.SpHelper.getInstance().put("SP_IS_SHOW_SCORE", true).commit();
        LiveDetailsActivity a = open("1003");
        // Each check advances the clock a second so the score polling runs.
        TestApp.waitFor(() -> {
            idle(1000);
            return "56  :  60".equals(text(a, R.id.tvScore));
        });

        a.findViewById(R.id.necSettings).performClick();
        idle(0);
        OpenEffectsDialog effects = (OpenEffectsDialog) a.getSupportFragmentManager().findFragmentByTag("OpenEffectsDialog");
        CheckBox scoreOff = effects.getDialog().findViewById(R.id.cbScore);
        // Checking cbScore empties the score at once and unchecking restores it without a reload.
        scoreOff.setChecked(true);
        assertEquals("", text(a, R.id.tvScore));
        scoreOff.setChecked(false);
        assertEquals("56  :  60", text(a, R.id.tvScore));
    }

    @Test
    public void liveSearchShowsResultsEmptyStateAndHistory() {
        // History is cleared so the first search becomes the only entry.
        UserManager.SpHelper.getInstance().remove("SP_LATELY_SEARCH_DATA").commit();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = a.findViewById(R.id.etSearch);
        GridView grid = a.findViewById(R.id.gvLive);
        input.setText("曼城");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search returns two rooms; the first card opens room 1001.
        TestApp.waitFor(() -> grid.getAdapter().getCount() == 2);
        View card = grid.getAdapter().getView(0, null, grid);
        assertEquals("解说老李", ((TextView) card.findViewById(R.id.tvAnchor)).getText().toString());
        card.performClick();
        assertEquals("1001", nextStarted().getStringExtra("room_num"));
        ViewGroup history = a.findViewById(R.id.flView);
        assertEquals("曼城", ((TextView) history.getChildAt(0)).getText().toString());

        input.setText("冰球");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no results shows the error layout with a message naming the word.
        TestApp.waitFor(() -> a.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals("没有搜索到关于“冰球”的内容", ((TextView) a.findViewById(R.id.tvEmptyText)).getText().toString());
        // The newest word heads the history even when it found nothing.
        assertEquals("冰球", ((TextView) history.getChildAt(0)).getText().toString());

        a.findViewById(R.id.tvDelete).performClick();
        // Pressing btn2 in the delete dialog empties history and hides the recent-search panel.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rlLately).getVisibility());
    }

    @Test
    public void liveSearchHistoryReadsBackNewestFirst() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = a.findViewById(R.id.etSearch);
        for (String w : new String[]{"曼城", "湖人", "网球", "拜仁", "皇马", "巴萨"}) {
            input.setText(w);
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        // A second SearchActivity reads the history back from storage, proving it survives the
        // screen.
        ViewGroup history = Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.flView);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < history.getChildCount(); i++) order.append(((TextView) history.getChildAt(i)).getText()).append(' ');
        // Six searches read back newest first.
        assertEquals("巴萨 皇马 拜仁 网球 湖人 曼城 ", order.toString());
    }
}
