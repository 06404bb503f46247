/*
 * Shows a paged month calendar of matches. Each ViewPager page is a ListView: its first row holds
 * the month title and a day grid with per-day match counts, and its further rows list the
 * recordings of the selected day. Selecting a page fetches that month's counts into matchCountMap.
 * Tapping a day fetches that day's recordings into videotapeMap, and both network callbacks redraw
 * the attached pages. Pages are numbered in months from minDate, so initData must create minDate,
 * maxDate and the count map before onLoad sets the adapter and calls scrollToDate.
 */
package com.obvizo.obvizo.activity;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleActivity;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchCalendarActivity extends BaseTitleActivity {
    ViewPager vpDate;
    /**
     * Keys are yyyyMMdd strings such as "20240315". Values are that day's match count as text; the
     * grid shows it, and a tap tests it against "0" before fetching recordings.
     */
    Map<String, String> matchCountMap;
    /**
     * Holds the recordings for each yyyyMMdd day key. It is created on the first successful list
     * response, so it is null until then, and every reader checks for that.
     */
    Map<String, List<Videotape>> videotapeMap;
    SimpleDateFormat dateFormat;
    /**
     * Page 0 is the month of minDate, and every page position is a month offset from it.
     */
    Calendar minDate;
    /**
     * The 1st of the month after the current one. The pager's page count is the month difference
     * to it, so the last page is the current month.
     */
    Calendar maxDate;
    /**
     * A page whose month matches this date preselects it when built. scrollToDate resets it to
     * now.
     */
    Calendar currentDate;

    @Override
    protected void initView() {
        vpDate = findViewById(R.id.vpDate);
    }

    @Override
    protected void initData() {
        // Formats the month title in each page header.
        dateFormat = new SimpleDateFormat("yyyy年MM月");
        setTitleAndRightText("赛程日历", 0, "今日");
        minDate = Calendar.getInstance();
        // Calendar counts months from 0, so this is 1 January 2000 and page 0 is January 2000.
        minDate.set(2000, 0, 1, 1, 1, 1);
        maxDate = Calendar.getInstance();
        // Month + 1 past December rolls into January of the next year because Calendar is lenient
        // by default; for example, December 2024 gives January 2025.
        maxDate.set(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH) + 1, 1, 1, 1, 1);
        matchCountMap = new HashMap<>();
    }

    @Override
    protected void initListener() {
        super.initListener();
        vpDate.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recomputes the page's month from minDate. For example, position 290 is 290
                // months after January 2000, which is March 2024, and is requested as "2024" and
                // "03".
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(minDate.getTimeInMillis());
                calendar.add(Calendar.MONTH, position);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                loadMatchCount(year + "", String.format("%02d", month));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onLoad() {
        // Set before the adapter so that instantiateItem can compare each new page's month with
        // it.
        currentDate = Calendar.getInstance();
        vpDate.setAdapter(new MonthPagerAdapter());
        // When the page changes, setting the item fires onPageSelected, which loads the current
        // month's counts.
        scrollToDate(Calendar.getInstance());
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        // Jumping back leaves an already attached page with its old selection, so the loop below
        // resets the selection on the attached page showing the current month to today.
        scrollToDate(Calendar.getInstance());
        for (int i = 0; i < vpDate.getChildCount(); i++) {
            // Every pager child is a ListView built by instantiateItem, so the casts hold.
            ListView lv = (ListView) vpDate.getChildAt(i);
            MonthVideotapeAdapter mva = (MonthVideotapeAdapter) lv.getAdapter();
            Calendar monthStart = mva.getMonth();
            if (monthStart.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                    && monthStart.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)) {
                // currentDate was just reset to now by scrollToDate.
                mva.setSelectedDate(currentDate);
                mva.notifyDataSetChanged();
            }
        }
    }

    /**
     * The position is the month difference from minDate. For 2024-03 it is (2024 - 2000) * 12 + (2
     * - 0) = 290, the same offset that instantiateItem adds back. Only the year and month of date
     * are used.
     */
    public void scrollToDate(Calendar date) {
        // currentDate becomes now whatever date is passed, so a page built later preselects today.
        this.currentDate = Calendar.getInstance();
        int miny = minDate.get(Calendar.YEAR);
        int nowy = date.get(Calendar.YEAR);
        int value = (nowy - miny) * 12;
        int nowm = date.get(Calendar.MONTH);
        int minm = minDate.get(Calendar.MONTH);
        value += (nowm - minm);
        vpDate.setCurrentItem(value);
    }

    /**
     * Counts are fetched at most once per month: any cached key starting with year+month counts as
     * loaded. A month whose response adds no days stays uncached and is requested again on the
     * next visit.
     */
    public void loadMatchCount(final String year, final String month) {
        boolean hasData = false;
        // Keys are yyyyMMdd, so the prefix "202403" matches any day of March 2024.
        for (String key : matchCountMap.keySet()) {
            if (key.startsWith(year + month)) {
                hasData = true;
                break;
            }
        }
        if (hasData == false) {
            // The month is sent as yyyyMM, for example "202403".
            HttpManage.request(HttpManage.createApi()
                            .lv_date_num(year + month),
                    this, true, new HttpManage.ResultListener() {
                        @Override
                        public void success(Object data) {
                            handleMatchCounts((List<Map<String, Integer>>) data);
                        }

                        @Override
                        public void error(int code, String error) {
                            showToast("网络错误，获取录像场次数量失败");
                        }

                        public void handleMatchCounts(List<Map<String, Integer>> days) {
                            for (Map<String, Integer> map : days) {
                                // Each entry gives a day number and a count; day 5 with "2024" and
                                // "03" is stored under "20240305".
                                matchCountMap.put(year + month +
                                                String.format("%02d", map.get("day")),
                                        map.get("count") + "");
                            }
                            // Only pages currently attached to the ViewPager are redrawn; pages
                            // created later read the map when built. A page scrolled so far that
                            // its header row is recycled has no grid on screen; it redraws the
                            // grid when the header is built again.
                            for (int i = 0; i < vpDate.getChildCount(); i++) {
                                View child = vpDate.getChildAt(i);
                                GridView gv = child.findViewById(R.id.gvCalendar);
                                if (gv != null) {
                                    ((BaseAdapter) gv.getAdapter()).notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * date is a yyyyMMdd key. The result is stored under it and the list of every attached page is
     * redrawn, which makes each page look up its own selected day.
     */
    public void loadVideotapes(final String date) {
        HttpManage.request(
                HttpManage.createApi()
                        .lx_list(null, 1, null, date),
                this, false, new HttpManage.ResultListener() {
                    @Override
                    public void success(Object result) {
                        handleVideotapes((List<Videotape>) result);
                    }

                    @Override
                    public void error(int code, String error) {
                        showToast("网络错误，获取录像列表失败");
                    }

                    public void handleVideotapes(List<Videotape> lst) {
                        if (videotapeMap == null) {
                            videotapeMap = new HashMap<>();
                        }
                        // A repeat request for the same day replaces the earlier list.
                        videotapeMap.put(date, lst);
                        for (int i = 0; i < vpDate.getChildCount(); i++) {
                            ListView listView = (ListView) vpDate.getChildAt(i);
                            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * One page per month, from minDate up to the current month.
     */
    class MonthPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Uses the same month arithmetic as scrollToDate, but up to maxDate, so counting stops
            // just before the month after now. For March 2024 this gives 291 pages, numbered 0 to
            // 290.
            int miny = minDate.get(Calendar.YEAR);
            int maxy = maxDate.get(Calendar.YEAR);
            int value = (maxy - miny) * 12;
            int maxm = maxDate.get(Calendar.MONTH);
            int minm = minDate.get(Calendar.MONTH);
            value += (maxm - minm);
            return value;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page ListView is itself the key object that instantiateItem returns.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListView view = new ListView(MatchCalendarActivity.this);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            view.setLayoutParams(params);
            MonthVideotapeAdapter adapter = new MonthVideotapeAdapter();
            view.setAdapter(adapter);
            // The month start keeps minDate's day and time, 01:01:01 on the 1st, shifted by
            // position months.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(minDate.getTimeInMillis());
            calendar.add(Calendar.MONTH, position);
            if (calendar.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)) {
                adapter.setSelectedDate(currentDate);
            }
            // A freshly built adapter has no month yet, so this branch sets it. The notify also
            // copies the cached recordings for a preselected date, if any are cached.
            if (adapter.getMonth() == null || adapter.getMonth().getTimeInMillis() != calendar.getTimeInMillis()) {
                adapter.setMonth(calendar);
                adapter.notifyDataSetChanged();
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Adapter for one month page. Row 0 is the header with the title and day grid, and rows 1
     * onward are the recordings of the selected day, so the row count is the list size plus one.
     */
    class MonthVideotapeAdapter extends BaseAdapter {
        Calendar monthStart;
        Calendar selectedDate;
        /**
         * Grid adapter created with the header row. It holds the selection the user taps, and it
         * is null until the header is first built.
         */
        CalendarDayAdapter dayAdapter;
        /**
         * Recordings of selectedDate, taken from videotapeMap. It is null when none are cached,
         * which leaves only the header row.
         */
        List<Videotape> videotapes;
        int leadingBlanks;
        int dayCount;

        @Override
        public void notifyDataSetChanged() {
            // A tap on the grid changes only the grid adapter's selection, so the selection is
            // pulled up here before the lookup.
            if (dayAdapter != null && dayAdapter.getSelectedDate() != null) {
                this.selectedDate = dayAdapter.getSelectedDate();
            }
            //设置赛程列表
            if (selectedDate != null && videotapeMap != null) {
                // Builds the same yyyyMMdd key as the grid and loadVideotapes; for example, 15
                // March 2024 gives "20240315". A missing entry sets videotapes to null.
                String key = selectedDate.get(Calendar.YEAR) +
                        String.format("%02d", (selectedDate.get(Calendar.MONTH) + 1)) +
                        String.format("%02d", selectedDate.get(Calendar.DAY_OF_MONTH));
                videotapes = videotapeMap.get(key);
            }
            // Runs after the lookup so that the list redraws with the new row count and rows.
            super.notifyDataSetChanged();
        }

        /**
         * The day grid gets the new date too, so notifyDataSetChanged keeps it, even before any
         * list is cached.
         */
        public void setSelectedDate(Calendar date) {
            this.selectedDate = date;
            if (dayAdapter != null) {
                dayAdapter.setSelectedDate(date);
            }
            if (selectedDate != null && videotapeMap != null) {
                String key = selectedDate.get(Calendar.YEAR) +
                        String.format("%02d", (selectedDate.get(Calendar.MONTH) + 1)) +
                        String.format("%02d", selectedDate.get(Calendar.DAY_OF_MONTH));
                videotapes = videotapeMap.get(key);
            }
        }

        public Calendar getMonth() {
            return monthStart;
        }

        public void setMonth(Calendar month) {
            monthStart = month;
            // The last day is found by moving to the 1st of the next month and back one day, which
            // gives 31 for March.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(month.getTimeInMillis());
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1); //最后一天
            // DAY_OF_WEEK counts Sunday as 1. A month starting on a Wednesday (4) gives -3,
            // meaning three blank cells before day 1.
            leadingBlanks = -month.get(Calendar.DAY_OF_WEEK) + 1;
            dayCount = calendar.get(Calendar.DATE);
        }

        @Override
        public int getCount() {
            // The header row always exists, even when there are no recordings.
            if (videotapes == null) {
                return 1;
            }
            return videotapes.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep ListView from handing a recording row to the header as
            // convertView, or the reverse.
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (i == 0) {
                return buildHeaderView(convertView);
            } else {
                return buildVideotapeView(i - 1, convertView);
            }
        }

        /**
         * The grid is built once per inflated header. On reuse, the grid adapter already holds the
         * month and selection and is only redrawn, which is how new counts from handleMatchCounts
         * appear.
         */
        public View buildHeaderView(View convertView) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MatchCalendarActivity.this)
                        .inflate(R.layout.item_activity_match_calendar, null);
                GridView gv = convertView.findViewById(R.id.gvCalendar);
                TextView tvDate = convertView.findViewById(R.id.tvDate);
                dayAdapter = new CalendarDayAdapter();
                dayAdapter.setMonth(monthStart);
                tvDate.setText(dateFormat.format(monthStart.getTime()));
                // Hands over any selection set before the header existed, such as the preselected
                // current day.
                dayAdapter.setSelectedDate(this.selectedDate);
                gv.setAdapter(dayAdapter);
            } else {
                GridView gv = convertView.findViewById(R.id.gvCalendar);
                ((CalendarDayAdapter) gv.getAdapter()).notifyDataSetChanged();
            }
            return convertView;
        }

        /**
         * index is zero-based within videotapes, one less than the list row.
         */
        public View buildVideotapeView(final int index, View convertView) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MatchCalendarActivity.this)
                        .inflate(R.layout.item_fragment_videotape, null);
            }
            TextView tvDate = convertView.findViewById(R.id.tvDate);
            TextView tvTime = convertView.findViewById(R.id.tvTime);
            TextView tvLeague = convertView.findViewById(R.id.tvLeague);
            TextView tvHomeTeam = convertView.findViewById(R.id.tvHomeTeam);
            TextView tvVisitingTeam = convertView.findViewById(R.id.tvVisitingTeam);
            TextView tvHomeScore = convertView.findViewById(R.id.tvHomeScore);
            TextView tvVisitingScore = convertView.findViewById(R.id.tvVisitingScore);
            SimpleDraweeView ivHomeLogo = convertView.findViewById(R.id.ivHomeLogo);
            SimpleDraweeView ivVisitingLogo = convertView.findViewById(R.id.ivVisitingLogo);
            Videotape vt = videotapes.get(index);
            // The click handler reads the recording from the tag, so a recycled row opens the item
            // it currently shows.
            convertView.setTag(vt);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Videotape videotape = (Videotape) view.getTag();
                    VideotapeDetailsActivity.launch(MatchCalendarActivity.this, videotape.id + "", videotape);
                }
            });
            // The date field is hidden, although its text is still filled in below.
            tvDate.setVisibility(View.GONE);
            tvLeague.setText((vt.title == null ? "" : vt.title));
            // Appending "000" to match_time lengthens the digit string by three zeros, multiplying
            // its value by 1000; for example, "1700000000" becomes "1700000000000" before DateUtil
            // formats it.
            tvDate.setText(DateUtil.format(vt.match_time + "000"));
            tvTime.setText(DateUtil.format(vt.match_time + "000", "HH:mm"));
            tvHomeTeam.setText((vt.home_name == null ? "" : vt.home_name));
            tvVisitingTeam.setText((vt.visiting_name == null ? "" : vt.visiting_name));
            tvHomeScore.setText((vt.home_score == null ? "" : vt.home_score));
            tvVisitingScore.setText((vt.visit_score == null ? "" : vt.visit_score));
            ivHomeLogo.setImageURI(vt.home_logo);
            ivVisitingLogo.setImageURI(vt.visiting_logo);
            return convertView;
        }
    }

    /**
     * Day grid for one month. It shows blank cells up to the weekday of the 1st, then one cell per
     * day with its count from matchCountMap. Tapping a day selects it and then fetches or shows
     * its recordings.
     */
    class CalendarDayAdapter extends BaseAdapter {
        Calendar monthStart;
        Calendar selectedDate;

        public Calendar getSelectedDate() {
            return selectedDate;
        }

        public void setSelectedDate(Calendar date) {
            this.selectedDate = date;
        }

        int leadingBlanks;
        int dayCount;

        public void setMonth(Calendar month) {
            monthStart = month;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(month.getTimeInMillis());
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1); //最后一天
            // Same derivation as in MonthVideotapeAdapter.setMonth; a month starting on a Sunday
            // gives 0 blanks.
            leadingBlanks = -month.get(Calendar.DAY_OF_WEEK) + 1;
            dayCount = calendar.get(Calendar.DATE);
        }

        @Override
        public int getCount() {
            // There is no month until setMonth is called, so the grid stays empty until then.
            if (monthStart == null) {
                return 0;
            }
            // March 2024 starts on a Friday (6), so this gives 31 + 5 = 36 cells.
            return dayCount + Math.abs(leadingBlanks);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MatchCalendarActivity.this)
                        .inflate(R.layout.item_activity_calendar_day, null);
            }
            TextView tvDay = convertView.findViewById(R.id.tvDay);
            TextView tvMatchNum = convertView.findViewById(R.id.tvMatchNum);
            // The day is the cell index minus the blanks, plus one. With 5 blanks, cells 0 to 4
            // give a day of 0 or less and stay empty, and cell 5 is day 1.
            int day = i - Math.abs(leadingBlanks) + 1;
            if (day < 1) {
                tvDay.setText("");
                tvMatchNum.setText("");
            } else {
                tvDay.setText(day + "");
                String key = monthStart.get(Calendar.YEAR) +
                        String.format("%02d", (monthStart.get(Calendar.MONTH) + 1)) +
                        String.format("%02d", day);
                // A missing entry shows zero, which also covers months whose counts have not
                // arrived yet.
                String matchCount = matchCountMap.get(key);
                if (matchCount == null) {
                    tvMatchNum.setText("0场");
                } else {
                    tvMatchNum.setText(matchCount + "场");
                }
                // The tag holds the yyyyMMdd key that the click parses and uses to look up
                // recordings.
                convertView.setTag(key);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
                        Calendar date = Calendar.getInstance();
                        try {
                            // Parsing the tag gives midnight of that day; only the year, month and
                            // day are compared later.
                            date.setTimeInMillis(f.parse((String) view.getTag()).getTime());
                            //设置新的选中日期
                            selectedDate = date;
                            // Redraws this grid first so that the highlight moves before any
                            // network reply arrives.
                            CalendarDayAdapter.this.notifyDataSetChanged();
                            //刷新所有的ListView
                            String dateKey = (String) view.getTag();
                            // Fetches when no non-empty list is cached and the day's count is not
                            // known to be "0"; a day with no count entry is fetched too.
                            // Otherwise, the notifyDataSetChanged of each attached page reads the
                            // new selection from its grid adapter and its cached list.
                            if ((videotapeMap == null || videotapeMap.get(dateKey) == null
                                    || videotapeMap.get(dateKey).size() == 0) &&
                                    (matchCountMap == null || !"0".equals(matchCountMap.get(dateKey)))) {
                                loadVideotapes(dateKey);
                            } else {
                                for (int i = 0; i < vpDate.getChildCount(); i++) {
                                    ListView lv = (ListView) vpDate.getChildAt(i);
                                    BaseAdapter ba = (BaseAdapter) lv.getAdapter();
                                    ba.notifyDataSetChanged();
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            //设置是否被选中
            if (selectedDate != null &&
                    monthStart.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR) &&
                    monthStart.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) &&
                    day == selectedDate.get(Calendar.DAY_OF_MONTH)) {
                // Only a cell whose day, month and year equal selectedDate gets the accent
                // highlight. Blank cells have a day below 1, so they never match.
                tvDay.setTextColor(Color.WHITE);
                tvMatchNum.setTextColor(Color.WHITE);
                convertView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else {
                // Every other cell is reset to the normal colours, because a recycled cell may
                // still carry the highlight.
                tvDay.setTextColor(getResources().getColor(R.color.textcolor1));
                tvMatchNum.setTextColor(getResources().getColor(R.color.textcolor3));
                convertView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_match_calendar;
    }
}
