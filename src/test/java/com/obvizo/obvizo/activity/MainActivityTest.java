/*
 * Drives the main screen under Robolectric and checks tab switching, the label-driven pagers, the
 * update and custom dialogs, chat access, watch-time upload, Back handling, the live home and the
 * schedule. Each test builds the activity through start(), which keeps the controller so tearDown
 * can pause, stop and destroy it unless the test already did. tearDown also unregisters this
 * object from the default EventBus and releases the shared VideoPlayer, so no subscription or
 * playback carries into the next test. Tests that need an account create one on the TestApp server
 * and log it in with login() before starting the activity. onEvent copies each posted action into
 * events, but only for tests that register this object.
 */
package com.obvizo.obvizo.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.dialog.CustomDialog;
import com.obvizo.obvizo.dialog.UpdateDialog;
import com.obvizo.obvizo.base.BaseListFragment2;
import com.obvizo.obvizo.fragment.VideoListFragment;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.Label;
import com.obvizo.obvizo.model.MatchInfo;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.UpdateApkService;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.util.UserManager.UserSession;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.obvizo.obvizo.view.Video.WatchTimer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.disposables.CompositeDisposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and its tabs, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start() and read by tearDown; it stays null in tests that never start the main
     * screen, which is why tearDown checks it.
     */
    ActivityController<MainActivity> controller;
    /**
     * Actions of every EvenbusMessage received while this object is registered, in arrival order;
     * tests register only after start-up so launch events are not counted.
     */
    final List<String> events = new ArrayList<>();

    /**
     * setup() runs create, start, resume and visible, then settle(600) lets queued work and server
     * replies land so tabs and lists are filled before any assertion.
     */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.settle(600);
        return controller.get();
    }

    @After
    public void tearDown() {
        // The isRegistered check is needed because most tests never register, and unregistering an
        // unknown subscriber is not allowed by EventBus.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        if (VideoPlayer.hasInstance()) VideoPlayer.getInstance().release();
        // A test may destroy the activity itself, as the update test does before starting a second
        // screen; the isDestroyed check keeps tearDown from driving that one through its lifecycle
        // again.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Subscribe
    public void onEvent(EvenbusMessage message) {
        events.add(message.action);
    }

    /**
     * Runs every task already queued on the main looper without moving the clock, so posted UI
     * work completes but timed work stays pending.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the account in through the app's own login call, as the login screen does. */
    static void login(JsonObject user) {
        // A one-slot array is used because the anonymous listeners can only capture effectively
        // final locals; success stores the JsonObject and error stores the message String, so a
        // failed login ends the test with a ClassCastException at the parse below.
        final Object[] reply = {null};
        HttpManage.request(HttpManage.createApi().user_login(UrlConfig.getBaseUrl() + UrlConfig.USER_LOGIN_PATH,
                user.get("phone").getAsString(), user.get("pwd").getAsString(), ""), new NetDisposableInterface() {
            // Each call gets a fresh CompositeDisposable tied to no screen, so nothing disposes
            // the request while the test waits.
            public CompositeDisposable getCompositeDisposable() {
                return new CompositeDisposable();
            }

            // Toasts and expiry notices are dropped; the outcome reaches the test only through the
            // ResultListener.
            public void showToast(String msg) {
            }

            public void showLoginExpires() {
            }
        }, false, new HttpManage.ResultListener<JsonObject>() {
            public void success(JsonObject o) {
                reply[0] = o;
            }

            public void error(int code, String msg) {
                reply[0] = msg;
            }
        });
        // Blocks until either branch has stored a reply.
        TestApp.waitFor(() -> reply[0] != null);
        // The reply is parsed into the session user and persisted, which is what a later start()
        // reads to treat the app as logged in.
        UserSession.userInfo = new Gson().fromJson((JsonObject) reply[0], UserInfo.class);
        UserSession.save();
    }

    static JsonObject newUser() {
        // The phone number is "139" plus nanoTime modulo 100000000; a remainder of 23456789 gives
        // "13923456789", and remainders with fewer digits give shorter numbers.
        return TestApp.server().accounts.create("139" + (System.nanoTime() % 100000000), "pw1234");
    }

    static boolean sameIcon(ImageView view, int res) {
        // Each getDrawable call returns a new Drawable object, so icons are compared by
        // ConstantState rather than by identity.
        return view.getDrawable().getConstantState().equals(view.getResources().getDrawable(res).getConstantState());
    }

    @Test
    public void tabsSwitchByButtonAndBroadcastAndStopTheInlineVideo() {
        MainActivity a = start();
        // At launch only the first tab's fragment is shown.
        assertTrue(a.tab1Fragment.isVisible());
        assertFalse(a.tab2Fragment.isVisible());
        int accent = a.getResources().getColor(R.color.colorAccent);

        a.findViewById(R.id.llTab2).performClick();
        idle();
        assertTrue(a.tab2Fragment.isVisible());
        assertFalse(a.tab1Fragment.isVisible());
        // After switching, the chosen label takes the accent colour, and the first tab takes the
        // resource named icon_tab_1_focus as the unselected one.
        assertEquals(accent, a.tabLabel2.getCurrentTextColor());
        assertTrue(sameIcon(a.tabIcon2, R.mipmap.icon_tab_2));
        assertTrue(sameIcon(a.tabIcon1, R.mipmap.icon_tab_1_focus));

        // Index 4 in the broadcast selects the tab held by tabMeFragment.
        MainActivity.sendSwitchTabBroadcast(a, 4);
        idle();
        assertTrue(a.tabMeFragment.isVisible());

        // a video playing inline in the video tab stops when another tab is chosen
        a.findViewById(R.id.llTab3).performClick();
        // The video tab creates its pager pages lazily; settle gives it time to attach them before
        // they are searched.
        TestApp.settle(300);
        VideoListFragment list = null;
        // The video tab holds one VideoListFragment per page; only the visible one is in view, and
        // the last visible match is kept.
        for (Fragment f : a.tabVideoFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof VideoListFragment && f.isVisible()) list = (VideoListFragment) f;
        }
        final VideoListFragment shown = list;
        // Waits until the list view exists and has built at least one row, since the data arrives
        // from the server asynchronously.
        TestApp.waitFor(() -> shown.getView().findViewById(R.id.lvData) != null
                && ((ListView) shown.getView().findViewById(R.id.lvData)).getChildCount() > 0);
        ((ListView) shown.getView().findViewById(R.id.lvData)).getChildAt(0).findViewById(R.id.ivImage).performClick();
        TestApp.waitFor(() -> VideoPlayer.hasInstance() && VideoPlayer.getInstance().isPlaying());
        a.findViewById(R.id.llTab1).performClick();
        idle();
        // Passes whether the player was released or only paused by the tab change.
        assertFalse(VideoPlayer.hasInstance() && VideoPlayer.getInstance().isPlaying());
    }

    @Test
    public void changedLabelsAreStoredAndRebuildTheVideoAndRecordingTabs() {
        MainActivity a = start();
        // start() stores the fetched labels under SP_ALL_LABEL, so the key is present after
        // launch.
        String stored = SpHelper.getInstance().getString("SP_ALL_LABEL", null);
        assertNotNull(stored);
        assertTrue(stored.contains("足球"));
        // 全部 and the three labels of the stand-in
        assertEquals(4, ((ViewPager) a.tabVideoFragment.getView().findViewById(R.id.mVideoViewPager)).getAdapter().getCount());
        assertEquals(4, ((ViewPager) a.tabVideotapeFragment.getView().findViewById(R.id.mVideotapeViewPager)).getAdapter().getCount());

        // the same labels again: nothing is sent
        EventBus.getDefault().register(this);
        // Fetching the same labels again must post no ACTION_LABEL, so the tabs are not rebuilt.
        a.fetchLabels();
        TestApp.settle(400);
        assertFalse(events.contains(MainActivity.ACTION_LABEL));
    }

    @Test
    public void reorderedAndRepeatedLabelsGetTheirOwnPagesInTheVideoAndRecordingTabs() {
        MainActivity a = start();
        // both tabs have shown their first pages when the labels change
        a.findViewById(R.id.llTabVideotape).performClick();
        idle();
        a.findViewById(R.id.llTab3).performClick();
        idle();
        // Gson parses this lenient JSON with unquoted keys and single quotes; id 3 appears twice
        // to force a repeated label.
        List<Label> changed = new Gson().fromJson("[{id:'3'},{id:'2'},{id:'3'}]", new TypeToken<List<Label>>() {
        }.getType());
        // Posting the event directly skips the network fetch and goes straight to the rebuild.
        EventBus.getDefault().post(new EvenbusMessage(MainActivity.ACTION_LABEL, changed));
        // rows of 全部, 3, 2 and 3 again: videos, then recordings
        int[][] rows = {{4, 2, 3, 2}, {5, 1, 2, 1}};
        Fragment[] tabs = {a.tabVideoFragment, a.tabVideotapeFragment};
        int[] pagers = {R.id.mVideoViewPager, R.id.mVideotapeViewPager};
        for (int t = 0; t < 2; t++) {
            // The tab is clicked before reading its pager so that fragment is visible and its
            // child fragments are attached.
            a.findViewById(t == 0 ? R.id.llTab3 : R.id.llTabVideotape).performClick();
            idle();
            ViewPager pager = (ViewPager) tabs[t].getView().findViewById(pagers[t]);
            Set<Fragment> pages = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                // false switches pages without a scroll animation, so one idle() completes the
                // change.
                pager.setCurrentItem(i, false);
                idle();
                BaseListFragment2 page = null;
                for (Fragment f : tabs[t].getChildFragmentManager().getFragments()) {
                    // The page whose user-visible hint is true is the current one; the last such
                    // fragment wins.
                    if (f.getUserVisibleHint()) page = (BaseListFragment2) f;
                }
                // HashSet.add returns false for a fragment already seen, so the repeated label
                // must get its own page, not the one made for its first occurrence.
                assertTrue("a page of its own at " + i, pages.add(page));
                final BaseListFragment2 shown = page;
                final int n = rows[t][i];
                TestApp.waitFor(() -> shown.getItemCount() == n);
            }
        }
    }

    @Test
    public void updateDownloadsWithProgressAndForcedUpdateOnlyLeavesTheApp() throws Exception {
        // The server's version object is changed in place to announce 2.0; the finally block
        // restores 1, "1.0" and "0" so other tests see no update dialog.
        JsonObject version = TestApp.server().obj("version");
        version.addProperty("server_version", 2);
        version.addProperty("clien_version", "2.0");
        try {
            MainActivity a = start();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("2.0 版本", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());
            dialog.findViewById(R.id.btnUpdate).performClick();
            // The update button only asks for the service to start; Robolectric records the
            // intent, which is read here.
            Intent service = shadowOf(a.getApplication()).getNextStartedService();
            assertEquals(UpdateApkService.class.getName(), service.getComponent().getClassName());
            assertTrue(UpdateApkService.apkUrl.endsWith("pub/obvizo-1.0.apk"));
            // The progress bar stays visible in the dialog while the download runs.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());

            // Robolectric does not run started services itself, so the recorded intent is handed
            // to a built service; startCommand receives flags 0 and startId 1.
            Robolectric.buildService(UpdateApkService.class, service).create().startCommand(0, 1);
            TestApp.waitFor(() -> !dialog.isShowing());
            TestApp.waitFor(() -> shadowOf(a.getApplication()).peekNextStartedActivity() != null);
            Intent install = shadowOf(a.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent's data points at the downloaded file, which must be non-empty.
            assertTrue(new java.io.File(install.getData().getPath()).length() > 0);

            // a forced update: Back does not close it, its close button leaves the app
            version.addProperty("force", "1");
            // The first activity is destroyed so the second start() reads the forced flag with a
            // fresh check; tearDown then only has the second one to close.
            controller.pause().stop().destroy();
            MainActivity b = start();
            Dialog forced = ShadowDialog.getLatestDialog();
            // In forced mode Back leaves the dialog showing.
            forced.onBackPressed();
            assertTrue(forced.isShowing());
            forced.findViewById(R.id.ivClose).performClick();
            assertTrue(b.isFinishing());
        } finally {
            version.addProperty("server_version", 1);
            version.addProperty("clien_version", "1.0");
            version.addProperty("force", "0");
        }
    }

    @Test
    public void updateDialogWithoutAVersionClosesByItsIcon() {
        MainActivity a = start();
        // A dialog built without a version shows the same close icon, which only dismisses it and
        // leaves the activity running, unlike the forced case.
        UpdateDialog dialog = new UpdateDialog.UpdateDialogBuilder(a).create();
        dialog.show();
        dialog.findViewById(R.id.ivClose).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void dialogButtonsTellWhichWasPressed() {
        MainActivity a = start();
        // Collects the which argument each listener receives, in click order.
        List<Integer> which = new ArrayList<>();
        CustomDialog dialog = new CustomDialog.CustomDialogBuilder(a)
                .setPositiveButton("确定", (d, w) -> which.add(w))
                .setNegativeButton("取消", (d, w) -> which.add(w)).create();
        dialog.show();
        dialog.findViewById(R.id.btn1).performClick();
        dialog.findViewById(R.id.btn2).performClick();
        // btn1 reports BUTTON_POSITIVE and btn2 BUTTON_NEGATIVE.
        assertEquals(Arrays.asList(Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE), which);
    }

    @Test
    public void chatOpensOnlyForAQualifyingAccount() {
        // A newly registered account does not meet the chat conditions.
        JsonObject fresh = newUser();
        login(fresh);
        MainActivity a = start();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        a.tab1Fragment.getView().findViewById(R.id.ivChat).performClick();
        idle();
        Dialog conditions = ShadowDialog.getLatestDialog();
        assertTrue(conditions.isShowing());
        // Instead of opening chat, a dialog listing the required conditions is shown.
        assertTrue(((TextView) conditions.findViewById(R.id.tvDialogText1)).getText().toString().contains("满足以下条件"));
        assertNull(shadowOf(a).getNextStartedActivity());
        conditions.dismiss();

        // registered long ago and watched two hours: the public chat opens
        login(TestApp.server().accounts.byUuid("u10001"));
        // The session is switched while the activity runs, so the tap checks the new account
        // without a restart.
        a.tab1Fragment.getView().findViewById(R.id.ivChat).performClick();
        TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens the room given by the roomnum extra.
        assertEquals("8000", chat.getStringExtra("roomnum"));
    }

    @Test
    public void loggedInStartUploadsWatchTimeAndRefreshesTheUser() {
        JsonObject user = newUser();
        login(user);
        // The server copy is renamed after login, so only a later refresh from the server can
        // bring the new nickname into the session.
        user.addProperty("nickname", "新昵称");
        // Zeroes the counter so only the playback below is measured.
        WatchTimer.reset();
        VideoPlayer.getInstance().play(RuntimeEnvironment.getApplication(), TestApp.server().baseUrl() + "media/v101.mp4");
        TestApp.waitFor(() -> VideoPlayer.getInstance().isPlaying());
        // Advances the looper clock five seconds while playing, which is what the timer counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        VideoPlayer.getInstance().pause();
        int watched = WatchTimer.getElapsed();
        assertTrue(watched >= 5);

        // Start-up sends the elapsed time to the server, resets the local counter to 0 and reloads
        // the user, as the three waits below check.
        start();
        TestApp.waitFor(() -> user.get("see_time").getAsInt() == watched);
        assertEquals(0, WatchTimer.getElapsed());
        TestApp.waitFor(() -> "新昵称".equals(UserSession.getUser().nickname));
    }

    @Test
    public void backTwiceLeavesAndFullScreenBackLeavesFullScreenFirst() {
        MainActivity a = start();
        // Registration comes after start so only the actions posted by this test are collected.
        EventBus.getDefault().register(this);
        // Entering full screen hides the bottom tab bar.
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.FULLSCREEN_ACTION, true));
        assertEquals(View.GONE, a.findViewById(R.id.rlBottomMenu).getVisibility());
        // In full screen Back is consumed and posts CLOSE_FULLSCREEN_ACTION instead of leaving.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(events.contains(VideoListFragment.CLOSE_FULLSCREEN_ACTION));
        assertFalse(a.isFinishing());
        // Full screen is cleared so the next Back takes the exit path.
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.FULLSCREEN_ACTION, false));

        // The clock does not move between the two presses, so the second one falls inside the exit
        // window and finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再次点击返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void liveHomeShowsBannersAndRoomsAndOpensThem() {
        MainActivity a = start();
        View home = a.tab1Fragment.getView();
        // The banner row holds two entries.
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.llBanner)).getChildCount());
        GridView grid = (GridView) home.findViewById(R.id.gvLive);
        int hot = grid.getAdapter().getCount();
        assertTrue(hot > 0);
        // The basketball filter leaves fewer rooms than the default list.
        home.findViewById(R.id.tvBasketball).performClick();
        assertTrue(grid.getAdapter().getCount() < hot);

        // A row built fresh by the adapter carries the click listener that opens the room.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent room = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveDetailsActivity.class.getName(), room.getComponent().getClassName());
        assertNotNull(room.getStringExtra("room_num"));

        home.findViewById(R.id.ivSearch).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scheduleOpensRoomsAndAppointmentsFollowWithACalendarReminder() {
        // Login comes first so appointments are made for this account.
        login(newUser());
        MainActivity a = start();
        a.findViewById(R.id.llTab2).performClick();
        ListView list = (ListView) a.tab2Fragment.getView().findViewById(R.id.lvData);
        TestApp.waitFor(() -> list.getAdapter().getCount() > 0);
        // live is the first row with sources, sourceless the last row without any and upcoming the
        // first with status "0"; rows that are not MatchInfo are skipped, and each index stays -1
        // if the schedule has no such row.
        int live = -1, upcoming = -1, sourceless = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (!(row instanceof MatchInfo)) continue;
            MatchInfo m = (MatchInfo) row;
            if (m.list != null && m.list.size() > 0 && live < 0) live = i;
            if (m.list == null || m.list.isEmpty()) sourceless = i;
            if ("0".equals(m.status) && upcoming < 0) upcoming = i;
        }
        list.getAdapter().getView(live, null, list).performClick();
        assertEquals(LiveDetailsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        list.getAdapter().getView(sourceless, null, list).performClick();
        // A match without sources shows a toast and opens nothing.
        assertEquals("暂无此赛程视频源", ShadowToast.getTextOfLatestToast());

        MatchInfo match = (MatchInfo) list.getAdapter().getItem(upcoming);
        // Tapping appointment on a freshly built row still acts on the MatchInfo held by the
        // adapter, whose flag is then awaited.
        list.getAdapter().getView(upcoming, null, list).findViewById(R.id.tvAppointment).performClick();
        TestApp.waitFor(() -> match.isAppointment);
        // The appointment count on the me tab follows the change.
        TextView count = (TextView) a.tabMeFragment.getView().findViewById(R.id.tvAppointmentNum);
        TestApp.waitFor(() -> "1".equals(count.getText().toString()));
        // no calendar permission yet: it is asked with code 1, and the reminder is written once granted
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Pausing and resuming makes the activity check permissions again and write the calendar
        // event now that they are granted.
        controller.pause().resume();
        assertEquals(CalendarContract.Events.CONTENT_URI,
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());

        // A second tap cancels the appointment and the count returns to 0.
        list.getAdapter().getView(upcoming, null, list).findViewById(R.id.tvAppointment).performClick();
        TestApp.waitFor(() -> !match.isAppointment);
        TestApp.waitFor(() -> "0".equals(count.getText().toString()));
    }
}
