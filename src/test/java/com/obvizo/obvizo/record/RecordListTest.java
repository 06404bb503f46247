/*
 * Exercises the league recordings list fragment inside a bare FragmentActivity, against the test
 * server. open, row and text are shared with RecordDetailsTest, which uses them to get a real list
 * tap. Network failures come from storing a closed local port as SP_URL, resetting
 * UrlConfig.BASE_IP and clearing HttpManage.mHttpApi, so the next request is built against that
 * port. Each test restores the same three static settings in a finally block, because they are
 * shared by the whole process and would otherwise leak into later tests.
 */
package com.obvizo.obvizo.record;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.VideotapeDetailsActivity;
import com.obvizo.obvizo.fragment.VideotapeListFragment;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.content.Intent;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 1: the recordings of one league label, as the recordings tab hosts them. */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {

    /**
     * The league id is set before commitNow because the commit attaches the fragment, and its
     * first page request goes out with this id as the "cate" parameter.
     */
    static VideotapeListFragment open(String leagueId) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideotapeListFragment fragment = new VideotapeListFragment();
        fragment.setLeagueId(leagueId);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Binds row i straight from the adapter with no convertView, whether or not the row is on
     * screen.
     */
    static View row(VideotapeListFragment f, int i) {
        return f.listView.getAdapter().getView(i, null, f.listView);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void leaguePagesWithDayHeadersRefreshAndLoadMore() {
        VideotapeListFragment f = open("1");
        TestApp.waitFor(() -> f.getItemCount() > 0);
        assertEquals("1", TestApp.server().last.param("cate"));
        // The first page of league 1 holds five recordings.
        assertEquals(5, f.getItemCount());
        // newest first: two of today, two of yesterday, then three days ago; a header on each new day
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 5; i++) {
            assertEquals("row " + i, shown[i], row(f, i).findViewById(R.id.tvDate).getVisibility());
        }
        View first = row(f, 0);
        assertEquals("曼城", text(first, R.id.tvHomeTeam));
        assertEquals("20:00", text(first, R.id.tvTime));
        assertEquals("英超", text(first, R.id.tvLeague));
        assertEquals(View.GONE, f.getView().findViewById(R.id.errorLayout).getVisibility());

        // Page 2 adds two rows (5 to 7). Page 3 brings nothing, after which the layout treats the
        // list as complete: a further autoLoadMore returns false and the count stays at 7.
        RefreshLayout layout = f.refreshLayout;
        layout.autoLoadMore();
        TestApp.waitFor(() -> f.getItemCount() == 7);
        assertEquals("2", TestApp.server().last.param("page"));
        layout.autoLoadMore();
        TestApp.waitFor(() -> layout.getState() == RefreshState.None);
        assertEquals("3", TestApp.server().last.param("page"));
        assertFalse(layout.autoLoadMore());
        assertEquals(7, f.getItemCount());

        // A refresh asks for page 1 again and replaces the rows instead of appending them, taking
        // the count from 7 back to 5.
        layout.autoRefresh();
        TestApp.waitFor(() -> f.getItemCount() == 5);
        assertEquals("1", TestApp.server().last.param("page"));

        // Row 2 is the first recording of yesterday; its tap passes both the id and the whole
        // Videotape as a Serializable extra.
        row(f, 2).performClick();
        Intent next = Shadows.shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(VideotapeDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1004", next.getStringExtra("id"));
        assertEquals("利物浦", ((Videotape) next.getSerializableExtra("videotape")).home_name);
    }

    @Test
    public void failedLoadMoreAsksForThatPageAgain() {
        VideotapeListFragment f = open("1");
        TestApp.waitFor(() -> f.getItemCount() == 5);
        String base = TestApp.server().baseUrl();
        try {
            // These three steps together point the next request at a port that refuses
            // connections, so the load-more fails.
            SpHelper.getInstance().putString("SP_URL", "http://localhost:1/").commit();
            UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
            HttpManage.mHttpApi = null;
            f.refreshLayout.autoLoadMore();
            TestApp.waitFor(() -> {
                // The main looper is moved forward 100 ms on each poll so any delayed work from
                // the failure runs, until the footer leaves the loading state.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return f.refreshLayout.getState() == RefreshState.None;
            });
        } finally {
            SpHelper.getInstance().putString("SP_URL", base).commit();
            UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
            HttpManage.mHttpApi = null;
        }
        // The failed page added nothing, and the next load-more asks for page 2 again rather than
        // page 3, so the page counter only moves forward on success.
        assertEquals(5, f.getItemCount());
        f.refreshLayout.autoLoadMore();
        TestApp.waitFor(() -> f.refreshLayout.getState() == RefreshState.None);
        assertEquals("2", TestApp.server().last.param("page"));
        assertEquals(7, f.getItemCount());
    }

    @Test
    public void emptyLeagueAndNetworkErrorThenRetry() {
        // League 9 has no recordings, so the status layout shows the empty text instead of an
        // empty list.
        VideotapeListFragment empty = open("9");
        View status = empty.getView().findViewById(R.id.errorLayout);
        TestApp.waitFor(() -> "暂无数据".equals(text(status, R.id.tvEmptyText)));
        assertEquals(View.VISIBLE, status.getVisibility());

        String base = TestApp.server().baseUrl();
        try {
            SpHelper.getInstance().putString("SP_URL", "http://localhost:1/").commit();
            UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
            HttpManage.mHttpApi = null;
            VideotapeListFragment f = open("1");
            View error = f.getView().findViewById(R.id.errorLayout);
            // With the server unreachable, the same status layout shows the network-error string
            // and its icon.
            TestApp.waitFor(() -> f.getString(R.string.data_net_error).equals(text(error, R.id.tvEmptyText)));
            assertEquals(View.VISIBLE, error.findViewById(R.id.ivEmptyIcon).getVisibility());

            SpHelper.getInstance().putString("SP_URL", base).commit();
            UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
            HttpManage.mHttpApi = null;
            // The address is restored before the retry, so the click repeats the first-page
            // request against the working server.
            error.findViewById(R.id.btnEmptyRetry).performClick();
            TestApp.waitFor(() -> f.getItemCount() == 5);
            // A successful retry hides the status layout again.
            assertEquals(View.GONE, error.getVisibility());
        } finally {
            // The restore is repeated here so that a failed assertion inside the try still leaves
            // the address pointing at the test server.
            SpHelper.getInstance().putString("SP_URL", base).commit();
            UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
            HttpManage.mHttpApi = null;
        }
    }
}
