/*
 * Builds VideoDetailsActivity, VideoTagListActivity and SearchVideoActivity under Robolectric,
 * each from an explicit intent, and checks loading, paging, playback, tag switching and the search
 * history. Controllers go into VideoListTest.opened and tearDown reuses VideoListTest's, so
 * activities and the VideoPlayer singleton are cleaned up the same way. Rows are read through the
 * ListView's adapter; row binds a fresh view for any position, so positions off screen can be
 * checked too. A failed request is made as in VideoListTest, and the search history is read back
 * from SpHelper under SP_LATELY_SEARCH_VIDEO_DATA.
 */
package com.obvizo.obvizo.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.SearchVideoActivity;
import com.obvizo.obvizo.activity.VideoDetailsActivity;
import com.obvizo.obvizo.activity.VideoTagListActivity;
import com.obvizo.obvizo.inteface.VideoDataInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.view.FlowLayout;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details, tag list and search screens, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    static <A extends Activity> A open(Class<A> type, Intent intent) {
        // Registered in the shared list so VideoListTest's tearDown destroys it.
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        VideoListTest.opened.add(c);
        return c.get();
    }

    static Intent intent(Class<?> type) {
        // An explicit component in the app's package; ACTION_VIEW is not needed to reach the
        // class.
        return new Intent(Intent.ACTION_VIEW).setClassName("com.obvizo.obvizo", type.getName());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int rows(Activity a) {
        // In the details screen the count includes the header at position 0, so 6 rows are the
        // header plus 5 videos.
        return ((ListView) a.findViewById(R.id.lvData)).getAdapter().getCount();
    }

    /** The row view the list's adapter binds at a position (on screen or not). */
    static View row(Activity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.lvData);
        // With a null convertView the adapter binds a new view that is not one of the list's
        // children; clicks on it reach whatever listeners the adapter set on it.
        return list.getAdapter().getView(position, null, list);
    }

    @After
    public void tearDown() {
        // The controller list and the player singleton are shared, so the same clean-up applies.
        new VideoListTest().tearDown();
    }

    @Test
    public void detailsLoadByIdPlayListRelatedSwitchAndOpenTags() {
        // Only an id is given, with no videoDataInfo, so the screen has to load the video and its
        // title itself.
        VideoDetailsActivity a = open(VideoDetailsActivity.class, intent(VideoDetailsActivity.class).putExtra("id", 110));
        TestApp.waitFor(() -> VideoPlayer.hasInstance() && VideoPlayer.getInstance().isPlaying());
        assertTrue(VideoPlayer.getInstance().getPlayUrl().endsWith("/media/v110.mp4"));
        assertEquals("欧冠：拜仁4-2逆转巴黎，穆勒梅开二度", text(a, R.id.tvVideoTitle));
        TestApp.waitFor(() -> rows(a) == 6);
        // Position 1, the first video after the header, is expected to be the one playing;
        // position 2 is not.
        assertEquals("the current video is marked", View.VISIBLE, row(a, 1).findViewById(R.id.tvNowPlay).getVisibility());
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.tvNowPlay).getVisibility());

        View header = row(a, 0);
        assertEquals("2024-06-10", ((TextView) header.findViewById(R.id.tvDate)).getText().toString());
        ((FlowLayout) header.findViewById(R.id.flTag)).getChildAt(1).performClick();
        Intent tagList = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoTagListActivity.class.getName(), tagList.getComponent().getClassName());
        assertEquals("拜仁", tagList.getStringExtra("tag"));

        View other = row(a, 3);
        assertEquals("意甲：国米1-1尤文，双方握手言和", ((TextView) other.findViewById(R.id.tvTitle)).getText().toString());
        // Picking another related video switches the screen in place: title, now-playing mark (now
        // at position 3) and the player's URL.
        other.findViewById(R.id.rlVideoInfo).performClick();
        assertEquals("意甲：国米1-1尤文，双方握手言和", text(a, R.id.tvVideoTitle));
        TestApp.waitFor(() -> rows(a) == 6 && row(a, 3).findViewById(R.id.tvNowPlay).getVisibility() == View.VISIBLE);
        TestApp.waitFor(() -> VideoPlayer.getInstance().isPlaying());
        assertTrue(VideoPlayer.getInstance().getPlayUrl().endsWith("/media/v105.mp4"));
    }

    @Test
    public void aNewIntentAfterAFailedRecommendOrWithoutInfoLoadsTheVideo() {
        VideoDataInfo info = new VideoDataInfo();
        info.id = 110;
        // The URL is built from the test server's own base, not from BASE_IP, so the video plays
        // while the API address is dead and only the recommend list fails.
        info.url = TestApp.server().baseUrl() + "media/v110.mp4";
        String base = UrlConfig.getBaseIP();
        UrlConfig.BASE_IP = "http://localhost:1/";
        HttpManage.mHttpApi = null;
        ActivityController<VideoDetailsActivity> c;
        try {
            c = Robolectric.buildActivity(VideoDetailsActivity.class, intent(VideoDetailsActivity.class).putExtra("id", 110).putExtra("videoDataInfo", info)).setup();
            VideoListTest.opened.add(c);
            TestApp.waitFor(() -> VideoPlayer.hasInstance() && VideoPlayer.getInstance().isPlaying());
        } finally {
            UrlConfig.BASE_IP = base;
            HttpManage.mHttpApi = null;
        }
        // the recommend list failed, a player is live, and the new intent names only an id
        c.newIntent(intent(VideoDetailsActivity.class).putExtra("id", 105));
        TestApp.waitFor(() -> "意甲：国米1-1尤文，双方握手言和".equals(text(c.get(), R.id.tvVideoTitle)));
        TestApp.waitFor(() -> VideoPlayer.getInstance().getPlayUrl().endsWith("/media/v105.mp4"));
    }

    @Test
    public void tagListPagesAndAnotherTagReloads() {
        VideoTagListActivity a = open(VideoTagListActivity.class, intent(VideoTagListActivity.class).putExtra("tag", "足球"));
        RefreshLayout refresh = (RefreshLayout) a.findViewById(R.id.viewRefreshLayout);
        assertEquals("足球", text(a, R.id.tvTitle));
        // Tag "足球" is expected to give 4 rows, then 1 more on page 2, then nothing.
        TestApp.waitFor(() -> rows(a) == 4);
        refresh.autoLoadMore();
        TestApp.waitFor(() -> rows(a) == 5);
        refresh.autoLoadMore();
        TestApp.waitFor(() -> refresh.getState() == RefreshState.None);
        assertFalse("no more pages", refresh.autoLoadMore());

        // Lets the list lay out so getChildAt(0) is not null.
        VideoListTest.pass(50);
        ListView list = (ListView) a.findViewById(R.id.lvData);
        list.getChildAt(0).findViewById(R.id.ivImage).performClick();
        TestApp.waitFor(() -> VideoPlayer.hasInstance() && VideoPlayer.getInstance().isPlaying());
        assertEquals("the screen title stays; the overlay carries the video's", "足球", text(a, R.id.tvTitle));

        // The row's tag chips; the one at index 1 is expected to read "拜仁".
        ViewGroup chips = (ViewGroup) list.getChildAt(0).findViewById(R.id.llVideoTag);
        assertEquals("拜仁", ((TextView) chips.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        chips.getChildAt(1).performClick();
        // Switching tags releases the player before the new list loads.
        assertFalse("switching tags stops the video", VideoPlayer.hasInstance());
        assertEquals("拜仁", text(a, R.id.tvTitle));
        // The new tag's list replaces the old one and holds 1 row.
        TestApp.waitFor(() -> rows(a) == 1);
    }

    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() {
        VideoTagListActivity a = open(VideoTagListActivity.class, intent(VideoTagListActivity.class).putExtra("tag", "足球"));
        RefreshLayout refresh = (RefreshLayout) a.findViewById(R.id.viewRefreshLayout);
        TestApp.waitFor(() -> rows(a) == 4);
        String base = UrlConfig.getBaseIP();
        UrlConfig.BASE_IP = "http://localhost:1/";
        HttpManage.mHttpApi = null;
        try {
            refresh.autoLoadMore();
            TestApp.waitFor(() -> {
                VideoListTest.pass(100);
                return refresh.getState() == RefreshState.None;
            });
        } finally {
            UrlConfig.BASE_IP = base;
            HttpManage.mHttpApi = null;
        }
        // the failed page 2 is asked for again
        refresh.autoLoadMore();
        // Page 2 asked for again gives 4 + 1 = 5 rows; had the counter moved to page 3, nothing
        // would be added.
        TestApp.waitFor(() -> rows(a) == 5);
    }

    static void search(SearchVideoActivity a, String typed) {
        EditText edit = (EditText) a.findViewById(R.id.etSearch);
        edit.setText(typed);
        // The keyboard's search action, as pressing search would send it.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static List<String> chips(Activity a) {
        FlowLayout flow = (FlowLayout) a.findViewById(R.id.flView);
        String[] s = new String[flow.getChildCount()];
        // Every child of the history FlowLayout is taken as a TextView, newest first.
        for (int i = 0; i < s.length; i++) s[i] = ((TextView) flow.getChildAt(i)).getText().toString();
        return Arrays.asList(s);
    }

    static String status(Activity a) {
        // From the decor view, so VideoListTest.status can find errorLayout anywhere in the
        // window.
        return VideoListTest.status(a.getWindow().getDecorView());
    }

    @Test
    public void searchFiltersInputListsResultsKeepsHistoryAndShowsEmpty() {
        SearchVideoActivity a = open(SearchVideoActivity.class, intent(SearchVideoActivity.class));
        // The space and the symbols are dropped from the input, leaving "曼城" in the field.
        search(a, "曼城 !@");
        assertEquals("曼城", text(a, R.id.etSearch));
        TestApp.waitFor(() -> rows(a) == 2);
        assertEquals("关于 曼城 的搜索结果", text(a, R.id.tvSearchResult));
        assertNull(status(a));

        search(a, "湖人");
        // Both searches give 2 rows, so the count alone can't show the new results arrived; the
        // league name of row 0 tells them apart.
        TestApp.waitFor(() -> rows(a) == 2 && text(row(a, 0), R.id.tvLeagueMatch).equals("NBA"));
        assertEquals(Arrays.asList("湖人", "曼城"), chips(a));
        VideoListTest.pass(50);
        ((ListView) a.findViewById(R.id.lvData)).getChildAt(0).findViewById(R.id.ivImage).performClick();
        TestApp.waitFor(() -> VideoPlayer.hasInstance() && VideoPlayer.getInstance().isPlaying());
        View fullScreen = a.findViewById(R.id.necFullScreen);
        // The same button toggles full screen on and then off.
        fullScreen.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.tvSearchResult).getVisibility());
        fullScreen.performClick();
        assertEquals("back from full screen the results keep their header", View.VISIBLE, a.findViewById(R.id.tvSearchResult).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlLately).getVisibility());
        ((FlowLayout) a.findViewById(R.id.flView)).getChildAt(1).performClick();
        assertEquals("a chip searches again and moves to the front", Arrays.asList("曼城", "湖人"), chips(a));
        TestApp.waitFor(() -> rows(a) == 2 && text(row(a, 0), R.id.tvLeagueMatch).equals("英超"));
        // History is stored as a JSON array, newest first.
        assertEquals("[\"曼城\",\"湖人\"]", SpHelper.getInstance().getString("SP_LATELY_SEARCH_VIDEO_DATA", null));

        search(a, "冰壶");
        // An empty result shows a message and leaves 0 rows.
        TestApp.waitFor(() -> "没有搜索到关于“冰壶”的内容".equals(status(a)));
        assertEquals(0, rows(a));
    }

    /**
     * Like text(Activity, int), but from any view, such as a bound row or a dialog's content.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void emptySearchIsRefusedAndClearingHistoryAsksFirst() {
        SearchVideoActivity a = open(SearchVideoActivity.class, intent(SearchVideoActivity.class));
        // Input made only of symbols is filtered to nothing, so the search is refused with a toast
        // and no history is kept.
        search(a, "!!");
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertTrue(chips(a).isEmpty());
        assertEquals(View.GONE, a.findViewById(R.id.rlLately).getVisibility());

        search(a, "网球");
        TestApp.waitFor(() -> rows(a) == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlLately).getVisibility());
        // Clearing asks first; the history stays until the dialog is confirmed.
        a.findViewById(R.id.tvDelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否确定清除搜索记录?", text(ask.findViewById(android.R.id.content), R.id.tvDialogText2));
        assertEquals(Arrays.asList("网球"), chips(a));
        TextView confirm = (TextView) ask.findViewById(R.id.btn2);
        assertEquals("确定", confirm.getText().toString());
        confirm.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rlLately).getVisibility());
        // Confirming stores an empty array instead of removing the key.
        assertEquals("[]", SpHelper.getInstance().getString("SP_LATELY_SEARCH_VIDEO_DATA", null));
    }

    @Test
    public void searchHistoryReadsBackNewestFirst() {
        SearchVideoActivity a = open(SearchVideoActivity.class, intent(SearchVideoActivity.class));
        // Six searches in a row.
        for (String w : new String[]{"曼城", "湖人", "网球", "拜仁", "皇马", "巴萨"}) search(a, w);
        // A fresh activity can only learn the history from SpHelper, so this shows all six were
        // kept and read back newest first.
        SearchVideoActivity again = open(SearchVideoActivity.class, intent(SearchVideoActivity.class));
        assertEquals(Arrays.asList("巴萨", "皇马", "拜仁", "网球", "湖人", "曼城"), chips(again));
    }
}
