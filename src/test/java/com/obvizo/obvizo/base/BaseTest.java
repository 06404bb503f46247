/*
 * Checks the list-screen template of BaseTitleListActivity2 through ListScreen, a subclass that
 * records each hook it runs and each page it loads. The tests confirm the hook order at create,
 * registration in MainApplication until destroy, the page counter across refresh, load more,
 * no-more-data and error retry, and the share and back actions. The last test checks DateUtil's
 * day keys for "null"-prefixed input and around a local midnight.
 */
package com.obvizo.obvizo.base;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.UserManager.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    /** A list screen that records every template step and loads pages as the app's lists do. */
    public static class ListScreen extends BaseTitleListActivity2 {
        /**
         * Hook names in call order; hooks whose base version builds views call super first so
         * those views exist when later hooks run.
         */
        final List<String> steps = new ArrayList<>();
        /**
         * The value of pageIndex after each loadData, which shows where the template restarts
         * paging.
         */
        final List<Integer> pagesLoaded = new ArrayList<>();

        @Override protected void readIntent(Intent i) { steps.add("readIntent"); }
        @Override protected void initContentView() { super.initContentView(); steps.add("initContentView"); }
        @Override protected void initView() { super.initView(); steps.add("initView"); }
        @Override protected void initFragments() { steps.add("initFragments"); }
        @Override protected void initLabels() { steps.add("initLabels"); }
        @Override protected void initViewConfig() { super.initViewConfig(); steps.add("initViewConfig"); }
        @Override protected void initData() { steps.add("initData"); }
        @Override protected void initListener() { super.initListener(); steps.add("initListener"); }
        @Override protected void initPlayerLayout() { steps.add("initPlayerLayout"); }
        @Override public void setupList() { steps.add("setupList"); }
        /**
         * Refresh and load more are enabled here so refreshLayout accepts autoRefresh and
         * autoLoadMore calls.
         */
        @Override protected void initContent() { steps.add("initContent"); setRefreshEnabled(true); setLoadMoreEnabled(true); }
        @Override protected void onLoad() { steps.add("onLoad"); }

        @Override public int getItemCount() { return 0; }
        @Override public View getItemView(int p, View c, ViewGroup g) { return null; }
        /**
         * Pre-increments the template's pageIndex, so the first load records 1; because a refresh
         * records 1 again, the template resets pageIndex to 0 before refreshing.
         */
        @Override public void loadData() { pagesLoaded.add(++pageIndex); }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void templateRunsEachStepOnceInOrderAndRegistersTheScreen() {
        // create() alone is enough to run every hook.
        ActivityController<ListScreen> c = Robolectric.buildActivity(ListScreen.class).create();
        ListScreen a = c.get();
        assertEquals(Arrays.asList("readIntent", "initContentView", "initView", "initFragments", "initLabels",
                "initViewConfig", "initData", "initListener", "initPlayerLayout", "setupList", "initContent", "onLoad"), a.steps);
        // the screen's own layout sits inside the title frame, once
        assertEquals(1, a.contentContainer.getChildCount());
        assertTrue(a.listView.getParent() != null);
        // the template never loads by itself
        assertTrue(a.pagesLoaded.isEmpty());
        // The screen is found in MainApplication by its class name until destroy removes it and
        // disposes its CompositeDisposable.
        MainApplication app = (MainApplication) a.getApplication();
        assertSame(a, app.findActivity(ListScreen.class.getName()));
        c.destroy();
        assertTrue(a.getCompositeDisposable().isDisposed());
        assertTrue(app.findActivity(ListScreen.class.getName()) == null);
    }

    @Test
    public void pagingRefreshLoadMoreNoMoreDataAndRetry() {
        // visible() attaches the window, which refreshLayout needs before it starts a refresh.
        ListScreen a = Robolectric.buildActivity(ListScreen.class).create().visible().get();
        // autoRefresh starts a refresh, which loads page 1; each autoLoadMore then loads the next
        // page, giving 1, 2, 3.
        assertTrue(a.refreshLayout.autoRefresh());
        a.finishRefresh(true);
        idle();
        assertTrue(a.refreshLayout.autoLoadMore());
        a.finishLoadMore(true);
        idle();
        assertTrue(a.refreshLayout.autoLoadMore());
        assertEquals(Arrays.asList(1, 2, 3), a.pagesLoaded);
        a.finishLoadMoreNoData();
        idle();
        // After finishLoadMoreNoData the footer refuses further loading, so autoLoadMore returns
        // false.
        assertFalse("no more data stops the footer", a.refreshLayout.autoLoadMore());
        // a pull refresh starts again from page 1 and lets the footer load again
        assertTrue(a.refreshLayout.autoRefresh());
        a.finishRefresh(true);
        idle();
        assertEquals(Arrays.asList(1, 2, 3, 1), a.pagesLoaded);
        assertTrue(a.refreshLayout.autoLoadMore());
        // The refresh recorded 1 at index 3, so the next load more records 2 at index 4.
        assertEquals(2, (int) a.pagesLoaded.get(4));
        // the error view's retry reloads from the first page and hides itself
        a.errorLayout.showMessage(a.getString(R.string.data_net_error));
        View retry = a.findViewById(R.id.btnEmptyRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // The retry button reloads from page 1, recorded at index 5.
        assertEquals(1, (int) a.pagesLoaded.get(5));
        assertEquals(View.GONE, a.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void titleBackFinishesAndShareIsReportedForTheUser() {
        ListScreen a = Robolectric.buildActivity(ListScreen.class).create().get();
        UserInfo user = new UserInfo();
        user.uuid = "u-share-1";
        // share() needs a user uuid; the finally block clears the session so later tests start
        // logged out.
        UserSession.userInfo = user;
        try {
            a.share();
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
            // The share is reported to the server under the user's uuid, checked through the last
            // request it received.
            TestApp.waitFor(() -> TestApp.server().last != null && TestApp.server().last.path.endsWith("share/u-share-1"));
        } finally {
            UserSession.userInfo = null;
        }
        // ivLift is the title bar's back button.
        a.findViewById(R.id.ivLift).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void dateDayKeyToleratesNull() {
        // "null000" gives the same day key and text as "0".
        assertEquals(DateUtil.getDay("0"), DateUtil.getDay("null000"));
        assertEquals(DateUtil.format("0"), DateUtil.format("null000"));
        // local midnight splits days, whatever the time zone
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Calendar months start at 0, so 4 is May; set leaves MILLISECOND untouched, which the
        // next line drops by rounding down to whole seconds.
        cal.set(2020, 4, 1, 0, 0, 0);
        long midnight = cal.getTimeInMillis() / 1000 * 1000;
        // 86399000 ms after midnight is 23:59:59, still the same day.
        assertTrue(DateUtil.isSameDay(midnight + "", (midnight + 86399000L) + ""));
        // One second before midnight falls on the previous day key.
        assertEquals(DateUtil.getDay(midnight + "") - 1, DateUtil.getDay((midnight - 1000) + ""));
        assertEquals("2020-05-01", DateUtil.format(midnight + ""));
        assertTrue(DateUtil.isAfter(midnight + "", "null000"));
    }
}
