/*
 * Drives VideoListFragment under Robolectric inside a bare FragmentActivity and checks paging, the
 * empty and network-error status, inline playback through the VideoPlayer singleton, full screen
 * and the handoff of a playing video to VideoDetailsActivity. Every activity controller built goes
 * into the static opened list, and tearDown destroys them all and releases the player, so neither
 * crosses into the next test; VideoScreensTest shares that list and that tearDown. A failed
 * request is made by pointing UrlConfig.BASE_IP at port 1 on localhost and clearing
 * HttpManage.mHttpApi, and both are put back in a finally block before recovery is checked.
 * Main-looper time is moved by pass, which is how the 28 s completion and the 5 s handoff position
 * are reached.
 */
package com.obvizo.obvizo.video;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.VideoDetailsActivity;
import com.obvizo.obvizo.fragment.VideoListFragment;
import com.obvizo.obvizo.inteface.VideoDataInfo;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video list of a label (VideoListFragment over BaseListVideoFragment), as the video tab shows it. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    /**
     * Controllers of every activity either test class builds. It is static so VideoScreensTest can
     * add to it, and tearDown empties it after each test.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    static VideoListFragment showList(String label) {
        // setup() takes the host through create, start and resume, so the fragment added below
        // joins a resumed activity.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        opened.add(c);
        VideoListFragment f = new VideoListFragment();
        // The label is set before the transaction, so it is already in place when the fragment's
        // lifecycle callbacks run.
        f.setLabelId(label);
        // commitNow makes the fragment's view exist on return, so callers can read listView,
        // refreshLayout and getView() right away.
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    /** Lets time pass on the main looper (layout frames, the player's clock). */
    static void pass(long ms) {
        // idleFor moves the main looper's clock forward and runs every task due within that time,
        // including the player's delayed callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int rows(VideoListFragment f) {
        // Counts what the adapter holds, not the children on screen, so rows scrolled out of view
        // still count.
        return f.listView.getAdapter().getCount();
    }

    static String status(View root) {
        // null means the error layout is hidden, so no empty or error message shows; otherwise the
        // message in tvEmptyText is returned.
        if (root.findViewById(R.id.errorLayout).getVisibility() != View.VISIBLE) return null;
        return ((TextView) root.findViewById(R.id.tvEmptyText)).getText().toString();
    }

    /** Taps the cover of a row on screen and waits until the shared player plays. */
    static View playRow(VideoListFragment f, int row) {
        // Lets the list lay out its children first, or getChildAt below would give null.
        pass(50);
        // row is an index among the visible children, which matches the adapter position only
        // while the list sits at its top.
        View cover = f.listView.getChildAt(row).findViewById(R.id.ivImage);
        cover.performClick();
        TestApp.waitFor(() -> VideoPlayer.hasInstance() && VideoPlayer.getInstance().isPlaying());
        return cover;
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy in the order the system would use, so each screen's own clean-up
        // runs.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
        // The player is a singleton that outlives activities, so it is released here as well.
        if (VideoPlayer.hasInstance()) VideoPlayer.getInstance().release();
    }

    @Test
    public void pagesLoadUntilNoMoreDataAndPullRefreshStartsOver() {
        VideoListFragment f = showList("-1");
        // Label "-1" is expected to serve 4 rows a page until its short last page.
        TestApp.waitFor(() -> rows(f) == 4);
        f.refreshLayout.autoLoadMore();
        TestApp.waitFor(() -> rows(f) == 8);
        f.refreshLayout.autoLoadMore();
        // The third page adds only 2 rows: 8 + 2 = 10.
        TestApp.waitFor(() -> rows(f) == 10);
        f.refreshLayout.autoLoadMore();
        // A fourth, empty page is asked for; the wait lasts until that load has finished.
        TestApp.waitFor(() -> f.refreshLayout.getState() == RefreshState.None);
        // autoLoadMore returning false shows that the empty page turned load-more off.
        assertFalse("an empty page ends paging", f.refreshLayout.autoLoadMore());
        assertEquals(10, rows(f));
        // A refresh replaces the 10 rows with page 1's 4 and turns load-more back on.
        assertTrue(f.refreshLayout.autoRefresh());
        TestApp.waitFor(() -> rows(f) == 4);
        assertTrue("refresh lets paging go on again", f.refreshLayout.autoLoadMore());
        assertEquals(null, status(f.getView()));
    }

    @Test
    public void emptyLabelSaysNoDataAndAFailedLoadRetries() {
        // Label "99" is expected to have no videos at all.
        VideoListFragment empty = showList("99");
        TestApp.waitFor(() -> empty.getString(R.string.no_data).equals(status(empty.getView())));

        String base = UrlConfig.getBaseIP();
        // Nothing listens on port 1, so each request fails; the cached mHttpApi is cleared so the
        // next request is made against the changed address.
        UrlConfig.BASE_IP = "http://localhost:1/";
        HttpManage.mHttpApi = null;
        VideoListFragment f;
        try {
            f = showList("2");
            TestApp.waitFor(() -> f.getString(R.string.data_net_error).equals(status(f.getView())));
        } finally {
            UrlConfig.BASE_IP = base;
            HttpManage.mHttpApi = null;
        }
        // The retry runs after the address is restored, so it reaches the server and label "2"
        // fills 3 rows.
        f.getView().findViewById(R.id.btnEmptyRetry).performClick();
        TestApp.waitFor(() -> rows(f) == 3);
        assertEquals(null, status(f.getView()));
    }

    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() {
        // Page 1 loads before the address is broken, so only page 2's request fails.
        VideoListFragment f = showList("-1");
        TestApp.waitFor(() -> rows(f) == 4);
        String base = UrlConfig.getBaseIP();
        UrlConfig.BASE_IP = "http://localhost:1/";
        HttpManage.mHttpApi = null;
        try {
            f.refreshLayout.autoLoadMore();
            TestApp.waitFor(() -> {
                // Moves main-looper time on each check, so the layout's delayed tasks can run and
                // its state can fall back to None.
                pass(100);
                return f.refreshLayout.getState() == RefreshState.None;
            });
        } finally {
            UrlConfig.BASE_IP = base;
            HttpManage.mHttpApi = null;
        }
        assertTrue(f.refreshLayout.autoLoadMore());
        TestApp.waitFor(() -> rows(f) > 4);
        // The failed page must not move the page counter: page 2 gives 4 + 4 = 8, while page 3
        // would have given 4 + 2 = 6.
        assertEquals("page 2 comes, not page 3", 8, rows(f));
    }

    @Test
    public void coverPlaysInTheOverlayGoesFullScreenAndStopsWhenScrolledAway() {
        VideoListFragment f = showList("-1");
        TestApp.waitFor(() -> rows(f) == 4);
        // Row 1 of label "-1" is expected to play /media/v109.mp4.
        View cover = playRow(f, 1);
        View overlay = f.getView().findViewById(R.id.rlVideo);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(VideoPlayer.getInstance().getPlayUrl().endsWith("/media/v109.mp4"));
        int[] row = new int[2], root = new int[2];
        cover.getLocationOnScreen(row);
        f.getView().getLocationOnScreen(root);
        // The cover's screen y minus the fragment root's screen y is its offset in the fragment; a
        // cover at 400 with the root at 100 gives 300.
        assertEquals("the overlay sits on the row", row[1] - root[1], (int) overlay.getY());

        f.getView().findViewById(R.id.necFullScreen).performClick();
        assertEquals(View.GONE, ((View) f.refreshLayout).getVisibility());
        assertEquals(0, (int) overlay.getY());
        // Full screen is left by posting CLOSE_FULLSCREEN_ACTION on the default EventBus.
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.CLOSE_FULLSCREEN_ACTION, null));
        assertEquals(View.VISIBLE, ((View) f.refreshLayout).getVisibility());
        assertTrue("back from full screen it still plays", VideoPlayer.getInstance().isPlaying());

        // Scrolling to position 3 moves the playing row out of view, which hides the overlay and
        // releases the player.
        f.listView.setSelection(3);
        pass(50);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(VideoPlayer.hasInstance());
    }

    @Test
    public void completionAndAFailingVideoReleaseTheOverlay() {
        // Row 0 of label "1" is expected to last 28 s.
        VideoListFragment f = showList("1");
        TestApp.waitFor(() -> rows(f) == 4);
        View overlay = f.getView().findViewById(R.id.rlVideo);
        playRow(f, 0);
        // 28 000 ms of video plus a 100 ms margin, so the completion posted on the main looper has
        // run.
        pass(28000 + 100);
        assertEquals("the 28 s video ended", View.GONE, overlay.getVisibility());
        assertFalse(VideoPlayer.hasInstance());

        pass(50);
        // Row 1 of label "1" is expected to fail to open; the failure shows a video_error toast
        // and releases the player.
        f.listView.getChildAt(1).findViewById(R.id.ivImage).performClick();
        TestApp.waitFor(() -> overlay.getVisibility() == View.GONE);
        assertEquals(f.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
        assertFalse(VideoPlayer.hasInstance());
    }

    @Test
    public void openingDetailsHandsThePlayingVideoOver() {
        VideoListFragment f = showList("-1");
        TestApp.waitFor(() -> rows(f) == 4);
        playRow(f, 0);
        // Five seconds of playback, so the details screen should show 00:05.
        pass(5000);
        VideoPlayer player = VideoPlayer.getInstance();
        f.listView.getChildAt(0).findViewById(R.id.rlVideoInfo).performClick();
        Intent intent = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(110, ((VideoDataInfo) intent.getSerializableExtra("videoDataInfo")).id);
        // Pauses and stops the list's activity as leaving it would; the player must keep playing
        // through that.
        opened.get(0).pause().stop();
        assertTrue("the list keeps the player for the details screen", player.isPlaying());

        // Started with the very intent the list sent, so it gets the same videoDataInfo (id 110).
        ActivityController<VideoDetailsActivity> d = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup();
        opened.add(d);
        assertSame(player, VideoPlayer.getInstance());
        assertTrue(player.isPlaying());
        assertEquals("it goes on from where the list was", "00:05", ((TextView) d.get().findViewById(R.id.necTime)).getText().toString());
        assertTrue(player.getPlayUrl().endsWith("/media/v110.mp4"));
    }
}
