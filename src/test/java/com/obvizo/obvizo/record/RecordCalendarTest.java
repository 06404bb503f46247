/*
 * Robolectric tests of the match calendar screen. A ViewPager holds one page per month from
 * January 2000 up to the current month. Each page is a ListView whose first row holds the month
 * title and a day grid with per-day match counts; the rows below it list the selected day's
 * matches. The helpers find a laid-out page by its title and a day cell by its grid position.
 * addRecord puts extra recordings into the test server's shared store, and each test removes them
 * in finally.
 */
package com.obvizo.obvizo.record;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.MatchCalendarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the match calendar, one page per month, with per-day counts and each day's recordings. */
@RunWith(RobolectricTestRunner.class)
public class RecordCalendarTest {

    /**
     * Set by each test after setup, because page() searches its children.
     */
    ViewPager pager;

    /** The laid-out page of the month that starts the list with this title. */
    ListView page(Calendar month) {
        // Only pages the pager currently has as children can be found, and only while their first
        // row is laid out.
        String title = new SimpleDateFormat("yyyy年MM月").format(month.getTime());
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i);
            if (list.getChildCount() > 0 && title.equals(text(list.getChildAt(0), R.id.tvDate))) return list;
        }
        throw new AssertionError("no page " + title);
    }

    static View cell(ListView page, Calendar month, int day) {
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        GridView grid = page.getChildAt(0).findViewById(R.id.gvCalendar);
        // The grid starts on Sunday, and DAY_OF_WEEK counts Sunday as 1, so blank cells equal to
        // DAY_OF_WEEK - 1 come before day 1. For a month starting on Wednesday (4), day 12 is cell
        // 3 + 11 = 14.
        return grid.getChildAt(first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean selected(View cell) {
        // A selected day is drawn with white text.
        return ((TextView) cell.findViewById(R.id.tvDay)).getCurrentTextColor() == Color.WHITE;
    }

    @Test
    public void monthPagesCountsDayListTodayAndDetails() {
        MatchCalendarActivity a = Robolectric.setupActivity(MatchCalendarActivity.class);
        pager = a.findViewById(R.id.vpDate);
        Calendar today = Calendar.getInstance();
        // Pages run from January 2000 with a 0-based month. In March 2024 that gives 24 * 12 + 2 +
        // 1 = 291 pages, and the current month is item 290.
        int months = (today.get(Calendar.YEAR) - 2000) * 12 + today.get(Calendar.MONTH) + 1;
        assertEquals(months, pager.getAdapter().getCount());
        assertEquals(months - 1, pager.getCurrentItem());
        assertEquals("今日", text(a.getWindow().getDecorView(), R.id.tvRitht));

        int day = today.get(Calendar.DAY_OF_MONTH);
        // Today's cell shows 3 matches once the month's counts arrive; the counts request carries
        // ym as yyyyMM.
        TestApp.waitFor(() -> "3场".equals(text(cell(page(today), today, day), R.id.tvMatchNum)));
        assertEquals(new SimpleDateFormat("yyyyMM").format(today.getTime()), TestApp.server().last.param("ym"));
        assertEquals(true, selected(cell(page(today), today, day)));

        cell(page(today), today, day).performClick();
        // Four rows: the calendar row plus the 3 matches of the selected day, fetched with day as
        // yyyyMMdd.
        TestApp.waitFor(() -> page(today).getAdapter().getCount() == 4);
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(today.getTime()), TestApp.server().last.param("day"));
        ListView list = page(today);
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("曼城", text(first, R.id.tvHomeTeam));
        assertEquals("20:00", text(first, R.id.tvTime));

        // another day of the month, then the month before, then 今日 comes back to today
        int other = day == 1 ? 2 : 1;
        // Uses day 2 when today is the 1st, so that the other day always differs from today.
        cell(page(today), today, other).performClick();
        TestApp.settle(300);
        assertEquals(true, selected(cell(page(today), today, other)));
        pager.setCurrentItem(months - 2, false);
        TestApp.settle(300);
        a.findViewById(R.id.tvRitht).performClick();
        // 今日 pages back to the current month and reselects today, so today's list of 4 rows
        // returns.
        TestApp.settle(1000);
        assertEquals(months - 1, pager.getCurrentItem());
        assertEquals(true, selected(cell(page(today), today, day)));
        assertEquals(false, selected(cell(page(today), today, other)));
        assertEquals(4, page(today).getAdapter().getCount());

        list = page(today);
        list.getAdapter().getView(1, null, list).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        // Row 1 is the first match; clicking it starts the details screen with that match's id.
        assertEquals("1001", details.getStringExtra("id"));
    }

    /** Puts a recording at noon of that day into the stand-in's store; the caller takes it out again. */
    static JsonObject addRecord(int year, int month, int day) {
        Calendar noon = Calendar.getInstance();
        // Calendar months are 0-based, so the 1-based month is lowered by one. The time is noon in
        // seconds, as match_time expects.
        noon.set(year, month - 1, day, 12, 0, 0);
        JsonObject r = new JsonObject();
        r.addProperty("id", 9000 + month);
        r.addProperty("cate", "7");
        // days_ago is the distance from that day to today in whole days.
        r.addProperty("days_ago", ChronoUnit.DAYS.between(LocalDate.of(year, month, day), LocalDate.now()));
        r.addProperty("time", "12:00");
        r.addProperty("match_time", String.valueOf(noon.getTimeInMillis() / 1000));
        r.add("tape", new JsonArray());
        // The record goes into the server's shared records array, which is why callers remove it
        // in finally.
        TestApp.server().array("records").add(r);
        return r;
    }

    @Test
    public void aDayKeyOfAnotherMonthDoesNotMarkThisMonthLoaded() {
        JsonObject r = addRecord(2020, 10, 12);
        try {
            MatchCalendarActivity a = Robolectric.setupActivity(MatchCalendarActivity.class);
            pager = a.findViewById(R.id.vpDate);
            Calendar october = Calendar.getInstance();
            october.set(2020, 9, 1);
            // Item index = (year - 2000) * 12 + 0-based month: 20 * 12 + 9 = 249 is October 2020,
            // and below 10 * 12 + 11 = 131 is December 2010.
            pager.setCurrentItem(20 * 12 + 9, false);
            TestApp.settle(300);
            TestApp.waitFor(() -> "1场".equals(text(cell(page(october), october, 12), R.id.tvMatchNum)));
            // "20201012" holds "201012", December 2010, whose counts are still to be fetched
            pager.setCurrentItem(10 * 12 + 11, false);
            // The December 2010 page must still send its own counts request with ym 201012.
            TestApp.waitFor(() -> "201012".equals(TestApp.server().last.param("ym")));
        } finally {
            // The record is removed even when a wait fails, so other tests see the store
            // unchanged.
            TestApp.server().array("records").remove(r);
        }
    }

    /** A small screen, where the day's list can scroll the calendar row away. */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void countsReachThePagesAfterOneScrolledPastItsCalendar() {
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // Day 10 of the previous month, even when today's date does not exist in that month.
        last.set(Calendar.DAY_OF_MONTH, 10);
        JsonObject r = addRecord(last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1, 10);
        try {
            MatchCalendarActivity a = Robolectric.setupActivity(MatchCalendarActivity.class);
            pager = a.findViewById(R.id.vpDate);
            Calendar today = Calendar.getInstance();
            int day = today.get(Calendar.DAY_OF_MONTH);
            TestApp.waitFor(() -> "3场".equals(text(cell(page(today), today, day), R.id.tvMatchNum)));
            ListView list = page(today);
            cell(list, today, day).performClick();
            TestApp.waitFor(() -> list.getAdapter().getCount() == 4);
            // Scrolling to row 3 on the 240dp-high screen pushes the calendar row out of the list.
            list.setSelection(3);
            TestApp.settle(300);
            assertNull("today's calendar row is recycled off screen", list.findViewById(R.id.gvCalendar));
            // the month before is selected; its counts arrive while today's page is attached
            pager.setCurrentItem(pager.getCurrentItem() - 1, false);
            TestApp.settle(300);
            // The previous month's counts must still reach its own page, although today's page has
            // no calendar row on screen.
            TestApp.waitFor(() -> "1场".equals(text(cell(page(last), last, 10), R.id.tvMatchNum)));
        } finally {
            TestApp.server().array("records").remove(r);
        }
    }
}
