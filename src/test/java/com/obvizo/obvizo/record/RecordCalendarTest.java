package com.obvizo.obvizo.record;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.MatchCalendarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the match calendar, one page per month, with per-day counts and each day's recordings. */
@RunWith(RobolectricTestRunner.class)
public class RecordCalendarTest {

    ViewPager pager;

    /** The laid-out page of the month that starts the list with this title. */
    ListView page(Calendar month) {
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
        return grid.getChildAt(first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean selected(View cell) {
        return ((TextView) cell.findViewById(R.id.tvDay)).getCurrentTextColor() == Color.WHITE;
    }

    @Test
    public void monthPagesCountsDayListTodayAndDetails() {
        MatchCalendarActivity a = Robolectric.setupActivity(MatchCalendarActivity.class);
        pager = a.findViewById(R.id.vpDate);
        Calendar today = Calendar.getInstance();
        int months = (today.get(Calendar.YEAR) - 2000) * 12 + today.get(Calendar.MONTH) + 1;
        assertEquals(months, pager.getAdapter().getCount());
        assertEquals(months - 1, pager.getCurrentItem());
        assertEquals("今日", text(a.getWindow().getDecorView(), R.id.tvRitht));

        int day = today.get(Calendar.DAY_OF_MONTH);
        TestApp.waitFor(() -> "3场".equals(text(cell(page(today), today, day), R.id.tvMatchNum)));
        assertEquals(new SimpleDateFormat("yyyyMM").format(today.getTime()), TestApp.server().last.param("ym"));
        assertEquals(true, selected(cell(page(today), today, day)));

        cell(page(today), today, day).performClick();
        TestApp.waitFor(() -> page(today).getAdapter().getCount() == 4);
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(today.getTime()), TestApp.server().last.param("day"));
        ListView list = page(today);
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("曼城", text(first, R.id.tvHomeTeam));
        assertEquals("20:00", text(first, R.id.tvTime));

        // another day of the month, then the month before, then 今日 comes back to today
        int other = day == 1 ? 2 : 1;
        cell(page(today), today, other).performClick();
        TestApp.settle(300);
        assertEquals(true, selected(cell(page(today), today, other)));
        pager.setCurrentItem(months - 2, false);
        TestApp.settle(300);
        a.findViewById(R.id.tvRitht).performClick();
        TestApp.settle(1000);
        assertEquals(months - 1, pager.getCurrentItem());
        assertEquals(true, selected(cell(page(today), today, day)));
        assertEquals(false, selected(cell(page(today), today, other)));
        assertEquals(4, page(today).getAdapter().getCount());

        list = page(today);
        list.getAdapter().getView(1, null, list).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals("1001", details.getStringExtra("id"));
    }
}
