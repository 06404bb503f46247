/*
 * Covers the recordings search screen: queries submitted through the editor's search action, the
 * result list and its heading, history chips that last across activity instances, the per-day date
 * header in VideotapeAdapter, and input rules. search() sets the text and fires IME_ACTION_SEARCH
 * as the keyboard would, so every query passes through the activity's own editor listener. History
 * survives between separate setupActivity calls, so a later screen shows what an earlier one
 * saved.
 */
package com.obvizo.obvizo.record;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.SearchVideotapeActivity;
import com.obvizo.obvizo.adapter.VideotapeAdapter;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.view.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: searching the recordings, with the search history kept and reused. */
@RunWith(RobolectricTestRunner.class)
public class RecordSearchTest {

    static String text(SearchVideotapeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The action is fired after the text is set, so the search runs on exactly these words.
     */
    static void search(SearchVideotapeActivity a, String words) {
        EditText edit = a.findViewById(R.id.etSearch);
        edit.setText(words);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchKeepsHistoryAndReusesIt() {
        SearchVideotapeActivity a = Robolectric.setupActivity(SearchVideotapeActivity.class);
        // With no history yet, the recent-searches block stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.rlLately).getVisibility());
        ListView list = a.findViewById(R.id.lvData);
        search(a, "曼城");
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
        // A new search starts at page 1 and sends the words as the keywords parameter.
        assertEquals("曼城", TestApp.server().last.param("keywords"));
        assertEquals("1", TestApp.server().last.param("page"));
        assertEquals("关于 曼城 的搜索结果", text(a, R.id.tvSearchResult));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("曼城", ((TextView) row.findViewById(R.id.tvHomeTeam)).getText().toString());
        row.performClick();
        assertEquals("1001", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        search(a, "西甲");
        TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
        a.finish();

        // A fresh instance reads the saved history: two different words give two chips and make
        // the block visible.
        SearchVideotapeActivity again = Robolectric.setupActivity(SearchVideotapeActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.rlLately).getVisibility());
        FlowLayout chips = again.findViewById(R.id.flView);
        assertEquals(2, chips.getChildCount());
        TextView chip = null;
        // Chip order is not assumed here, so the chip is found by its text.
        for (int i = 0; i < 2; i++) {
            if ("曼城".equals(((TextView) chips.getChildAt(i)).getText().toString())) chip = (TextView) chips.getChildAt(i);
        }
        // Tapping a chip puts its word back into the field and searches again, giving the same
        // three results.
        chip.performClick();
        ListView list2 = again.findViewById(R.id.lvData);
        TestApp.waitFor(() -> list2.getAdapter().getCount() == 3);
        assertEquals("曼城", text(again, R.id.etSearch));
        // the repeated word moves to the front, once
        assertEquals(2, chips.getChildCount());
        assertEquals("曼城", ((TextView) chips.getChildAt(0)).getText().toString());
    }

    @Test
    public void historyReadsBackNewestFirst() {
        SearchVideotapeActivity a = Robolectric.setupActivity(SearchVideotapeActivity.class);
        // Six searches in a row; the next instance must list them newest first, so the last word
        // leads and the first one ends the row.
        for (String w : new String[]{"曼城", "湖人", "网球", "拜仁", "皇马", "巴萨"}) search(a, w);
        FlowLayout chips = Robolectric.setupActivity(SearchVideotapeActivity.class).findViewById(R.id.flView);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < chips.getChildCount(); i++) order.append(((TextView) chips.getChildAt(i)).getText()).append(' ');
        assertEquals("巴萨 皇马 拜仁 网球 湖人 曼城 ", order.toString());
    }

    @Test
    public void rowsShowTheDateOnTheFirstMatchOfADay() {
        SearchVideotapeActivity a = Robolectric.setupActivity(SearchVideotapeActivity.class);
        ListView list = a.findViewById(R.id.lvData);
        search(a, "曼城");
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
        // three matches on three days: each row heads its day
        View row = null;
        for (int i = 0; i < 3; i++) {
            // Each row gets a null convertView, so every row is bound fresh.
            row = list.getAdapter().getView(i, null, list);
            assertEquals("row " + i, View.VISIBLE, row.findViewById(R.id.tvDate).getVisibility());
        }
        // a second match of the same day hides it, also in a recycled row
        Videotape tape = new Videotape();
        // Both rows share one match_time, so they fall on the same day whatever that value is.
        tape.match_time = "1500000000";
        VideotapeAdapter day = new VideotapeAdapter(a, Arrays.asList(tape, tape));
        assertEquals(View.VISIBLE, day.getView(0, null, list).findViewById(R.id.tvDate).getVisibility());
        // Row 1 is bound into the recycled row from the loop above, whose date was visible, so the
        // adapter has to hide it actively.
        assertEquals(View.GONE, day.getView(1, row, list).findViewById(R.id.tvDate).getVisibility());
    }

    @Test
    public void emptyWordsRefusedSymbolsDroppedNothingFoundShown() {
        SearchVideotapeActivity a = Robolectric.setupActivity(SearchVideotapeActivity.class);
        // The last request object is kept so the test can prove by identity that an empty search
        // sends nothing.
        Object before = TestApp.server().last;
        search(a, "");
        TestApp.settle(200);
        // An empty field gives a toast instead of a request.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertSame(before, TestApp.server().last);

        EditText edit = a.findViewById(R.id.etSearch);
        // The field filters text as it is set: the space and the exclamation mark are dropped, and
        // letters and digits are kept.
        edit.setText("ab c!1");
        assertEquals("abc1", edit.getText().toString());

        // A search with no results shows the status layout with a message that names the words,
        // and hides the retry button.
        search(a, "火星");
        View status = a.findViewById(R.id.errorLayout);
        TestApp.waitFor(() -> "没有搜索到关于“火星”的内容".equals(((TextView) status.findViewById(R.id.tvEmptyText)).getText().toString()));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.btnEmptyRetry).getVisibility());
    }
}
