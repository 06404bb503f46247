/*
 * Drives the recording details screen against the test server behind TestApp, starting each
 * scenario either from a real list tap or from an Intent built by hand. fromList opens the
 * all-leagues list through RecordListTest.open and captures the Intent a row tap starts, so these
 * tests get the same extras the list sends. The scenarios cover the three-page pager, the related
 * list and share, the date header of related rows, tapes that arrive before or after the pages
 * exist, and an empty details reply. TestApp.waitFor and settle pump the asynchronous replies, so
 * each assertion runs after the reply it checks.
 */
package com.obvizo.obvizo.record;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.LiveVideoWebActivity;
import com.obvizo.obvizo.activity.VideotapeDetailsActivity;
import com.obvizo.obvizo.fragment.VideotapeDetailsListFragment;
import com.obvizo.obvizo.fragment.VideotapeDetailsMoreFragment;
import com.obvizo.obvizo.fragment.VideotapeListFragment;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.net.UrlConfig;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a recording's details with its three tabs 录像 / 数据 / 更多, opened from the list. */
@RunWith(RobolectricTestRunner.class)
public class RecordDetailsTest {

    /**
     * Turns row `row` of the list for league "-1" into the Intent the details activity would
     * receive. It waits for rows first because row() binds straight from the adapter and would
     * fail on an empty list. Nothing is launched: the Intent is only read back from the shadow of
     * the hosting activity.
     */
    static Intent fromList(int row) {
        VideotapeListFragment list = RecordListTest.open("-1");
        TestApp.waitFor(() -> list.getItemCount() > 0);
        RecordListTest.row(list, row).performClick();
        return shadowOf(list.getActivity()).getNextStartedActivity();
    }

    /**
     * A missing id or a view that is not a TextView throws here, which fails the test at this
     * lookup.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsTabsOpenTapesDataPageRelatedAndShare() {
        Intent intent = fromList(0);
        // setup() runs create, start, resume and visible, so the pager pages exist when they are
        // looked up below.
        ActivityController<VideotapeDetailsActivity> c = Robolectric.buildActivity(VideotapeDetailsActivity.class, intent).setup();
        VideotapeDetailsActivity a = c.get();
        // header first from the recording passed along, then from lx_details
        assertEquals("英超", text(a.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("曼城", text(a.getWindow().getDecorView(), R.id.tvTeamHome));
        // Index 0 is the tapes page; this and the later get(1) and get(2) rely on the pages being
        // added to the fragment manager in tab order.
        VideotapeDetailsListFragment tapes = (VideotapeDetailsListFragment) a.getSupportFragmentManager().getFragments().get(0);
        // Two tapes come back for recording 1001; waiting on that count is what shows the request
        // checked next has been answered.
        TestApp.waitFor(() -> tapes.getItemCount() == 2);
        assertEquals("v1/record/details/1001.json", TestApp.server().last.path);
        // The score is set only once the details reply is applied, unlike the title and home team
        // taken from the passed recording.
        assertEquals("2 - 1", text(a.getWindow().getDecorView(), R.id.tvMatchScore));
        // A null convertView makes the adapter inflate a fresh row for the second tape.
        View tape = tapes.getItemView(1, null, tapes.listView);
        assertEquals("进球集锦", text(tape, R.id.tvName));
        tape.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveVideoWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://v.qq.example/x/page/g1001.html", web.getStringExtra("url"));

        // the tab strip turns the pager
        ViewPager pager = a.findViewById(R.id.viewPager);
        // The tab buttons sit two groups deep: the first child of viewTabType holds a group whose
        // children are the tapes, data and more tabs in that order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.viewTabType)).getChildAt(0)).getChildAt(0);
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The data page loads its URL asynchronously, so the test polls the shadow's last loaded
        // URL instead of asserting right after the tab click.
        WebView data = a.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.webData);
        TestApp.waitFor(() -> "https://m.matchlive.example/football?id=1001".equals(shadowOf(data).getLastLoadedUrl()));

        strip.getChildAt(2).performClick();
        // settle gives the pager time to build the third page before it is fetched by index 2.
        TestApp.settle(100);
        VideotapeDetailsMoreFragment more = (VideotapeDetailsMoreFragment) a.getSupportFragmentManager().getFragments().get(2);
        TestApp.waitFor(() -> more.getItemCount() == 3);
        // The related list is requested with the current recording's home team as its filter.
        assertEquals("曼城", TestApp.server().last.param("home"));
        // the list is complete: its load-more footer stops instead of spinning
        more.refreshLayout.autoLoadMore();
        TestApp.settle(300);
        // State None after a load-more means the footer finished as "no more data" instead of
        // staying in the loading state.
        assertEquals(RefreshState.None, more.refreshLayout.getState());
        // Row 0 of the related list is recording 1004; tapping it reopens this same details
        // activity with that id.
        more.getItemView(0, null, more.listView).performClick();
        Intent related = shadowOf(a).getNextStartedActivity();
        assertEquals(VideotapeDetailsActivity.class.getName(), related.getComponent().getClassName());
        assertEquals("1004", related.getStringExtra("id"));

        // Share goes through a chooser, so the ACTION_SEND Intent is read from the chooser's
        // EXTRA_INTENT, and its text must carry the configured base address.
        a.findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(UrlConfig.getBaseIP()));
    }

    @Test
    public void relatedRowsShowTheDateOnTheFirstMatchOfADay() {
        // A bare FragmentActivity host keeps the details screen out, so only the filter set here
        // decides the request.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideotapeDetailsMoreFragment more = new VideotapeDetailsMoreFragment();
        // The filter is set before the commit, so the fragment's first load already carries it.
        more.setFilter("0", "曼城", "皇马");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
        TestApp.waitFor(() -> more.getItemCount() == 4);
        // 1001 and 1002 today, 1004 yesterday, 1010 five days ago
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
        // The same row is passed back as convertView each time, so the adapter must reset the date
        // visibility on every bind. Row 1 hiding it and row 2 showing it again prove both
        // directions.
        View row = null;
        for (int i = 0; i < 4; i++) {
            row = more.getItemView(i, row, more.listView);
            assertEquals("row " + i, shown[i], row.findViewById(R.id.tvDate).getVisibility());
        }
    }

    @Test
    public void tapesArrivingBeforeTheTapePageIsBuiltAreShown() {
        // Only the id is set on the passed recording, so the team names have to come from the
        // details reply.
        Videotape tape = new Videotape();
        tape.id = 1003;
        Intent intent = new Intent().putExtra("id", "1003").putExtra("videotape", tape);
        // create() alone stops before start, so the pager pages are not built yet when the details
        // reply arrives.
        ActivityController<VideotapeDetailsActivity> c = Robolectric.buildActivity(VideotapeDetailsActivity.class, intent).create();
        VideotapeDetailsActivity a = c.get();
        // The home team appearing shows the reply for 1003 was handled, and the empty fragment
        // list shows this happened before any page existed.
        TestApp.waitFor(() -> "湖人".equals(text(a.getWindow().getDecorView(), R.id.tvTeamHome)));
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
        // Once the activity runs through start, resume and visible, the tapes page has to show the
        // tapes already received: two rows and no error layout.
        c.start().resume().visible();
        VideotapeDetailsListFragment tapes = (VideotapeDetailsListFragment) a.getSupportFragmentManager().getFragments().get(0);
        assertEquals(2, tapes.getItemCount());
        assertEquals(View.GONE, tapes.getView().findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void tapesReachTheTapePageAfterRecreation() {
        Videotape tape = new Videotape();
        tape.id = 1003;
        Intent intent = new Intent().putExtra("id", "1003").putExtra("videotape", tape);
        ActivityController<VideotapeDetailsActivity> c = Robolectric.buildActivity(VideotapeDetailsActivity.class, intent).setup();
        TestApp.waitFor(() -> ((VideotapeDetailsListFragment) c.get().getSupportFragmentManager().getFragments().get(0)).getItemCount() == 2);
        // recreate rebuilds the activity with a new fragment manager, so the lambda reads c.get()
        // on every poll instead of holding the old instance.
        c.recreate();
        // Until the rebuilt pager adds its pages the list is empty, and the isEmpty check keeps
        // get(0) from throwing.
        TestApp.waitFor(() -> {
            List<Fragment> pages = c.get().getSupportFragmentManager().getFragments();
            return !pages.isEmpty() && ((VideotapeDetailsListFragment) pages.get(0)).getItemCount() == 2;
        });
    }

    @Test
    public void anEmptyDetailsReplyIsTakenWithoutAnException() {
        // The id-0 details path is answered by a handler that returns null, so the reply carries
        // no usable data.
        TestApp.server().get("v1/record/details/0.json", req -> null);
        Robolectric.buildActivity(VideotapeDetailsActivity.class, new Intent().putExtra("id", "0")).setup();
        // Waits until the request has reached the server before giving its reply time to be
        // handled.
        TestApp.waitFor(() -> "v1/record/details/0.json".equals(TestApp.server().last.path));
        TestApp.settle(300);
        // A failing reply handler would log under the tag "Exception", so the test requires that
        // tag's log to stay empty.
        assertTrue("the reply's handler threw", ShadowLog.getLogsForTag("Exception").isEmpty());
    }
}
