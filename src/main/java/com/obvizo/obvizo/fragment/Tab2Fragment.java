/*
 * Loads the full schedule and flattens it into one rows list, where each day header is followed by
 * that day's matches. The list is shown in a ListView through the inner MatchAdapter, which uses
 * two row layouts. Score updates arrive as EventBus events and only trigger a redraw, since each
 * match row reads its score from MatchScoreManager while binding. The appointment button books or
 * cancels the match on the server, updates AppointmentCounter and posts an event. A new booking
 * also writes a two-hour calendar event; the match is parked in pendingReminder while the calendar
 * permission is requested, and onResume retries it.
 */
package com.obvizo.obvizo.fragment;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.appointment.AppointmentCounter;
import com.obvizo.obvizo.base.BaseFragmnet;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.MatchDate;
import com.obvizo.obvizo.model.MatchInfo;
import com.obvizo.obvizo.model.MatchScore;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.MatchScoreManager;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.view.EmptyViewHelper;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Match schedule (tab 2): the matches grouped by day; a tap opens the match's first room;
 * matches not started yet can be appointed, which also puts a reminder in the phone's calendar.
 */
public class Tab2Fragment extends BaseFragmnet {

    /**
     * Both calendar permissions are requested together, but only WRITE_CALENDAR is checked before
     * writing.
     */
    static final String[] CALENDAR_PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    RefreshLayout refreshLayout;
    ListView matchList;
    EmptyViewHelper statusView;

    /** MatchDate headers and MatchInfo rows, in order */
    List<Object> rows = new ArrayList<>();
    /**
     * Built with the fragment, before any view exists, and it reads rows directly, so a reload
     * only needs to fill rows and call notifyDataSetChanged.
     */
    MatchAdapter adapter = new MatchAdapter();
    /** an appointed match whose reminder waits for the calendar permission */
    MatchInfo pendingReminder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so score events keep arriving for
        // the whole fragment lifetime; onEvent only notifies the adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab2;
    }

    @Override
    public void initView(View view) {
        refreshLayout = view.findViewById(R.id.viewRefreshLayout);
        matchList = view.findViewById(R.id.lvData);
        statusView = new EmptyViewHelper(getActivity(), view.findViewById(R.id.errorLayout));
    }

    @Override
    public void setupViews(View view) {
        matchList.setAdapter(adapter);
        refreshLayout.setEnableLoadMore(false);
        statusView.showLoading();
        loadMatches();
    }

    @Override
    public void initListener() {
        super.initListener();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                loadMatches();
            }
        });
        statusView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusView.showLoading();
                loadMatches();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission request goes through the activity, so the fragment acts on the outcome
        // when it resumes; while the permission is missing, pendingReminder stays set and nothing
        // is written.
        if (pendingReminder != null && hasCalendarPermission()) {
            addReminder(pendingReminder);
        }
    }

    public void loadMatches() {
        String url = UrlConfig.getBaseIP() + "v1/match_all.json";
        HttpManage.request(HttpManage.createApi().getMatch(url), this, false, new HttpManage.ResultListener<List<MatchDate>>() {
            @Override
            public void success(List<MatchDate> dates) {
                refreshLayout.finishRefresh();
                rows.clear();
                if (dates != null) {
                    for (MatchDate date : dates) {
                        // Days with a null or empty match list are skipped so that no header
                        // stands without rows; for example, days A (2 matches), B (0) and C (1)
                        // give rows A, m, m, C, m.
                        if (date.data == null || date.data.isEmpty()) continue;
                        rows.add(date);
                        rows.addAll(date.data);
                    }
                }
                adapter.notifyDataSetChanged();
                // The empty state is decided after the skip, so a schedule that has only empty
                // days also shows 暂无赛程.
                if (rows.isEmpty()) {
                    statusView.showEmpty("暂无赛程", null, R.mipmap.icon_no_search);
                } else {
                    statusView.hide();
                }
            }

            @Override
            public void error(int code, String msg) {
                refreshLayout.finishRefresh(0, false);
                // A failed refresh keeps an already loaded schedule on screen; the error page
                // shows only when there is nothing to keep.
                if (rows.isEmpty()) statusView.showError(msg, R.mipmap.icon_no_network);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EvenbusMessage message) {
        // Other actions are ignored; a score update rebinds the visible rows, which fetch their
        // score again in getView.
        if (MatchScoreManager.ACTION_SCORE_UPDATE.equals(message.action)) {
            adapter.notifyDataSetChanged();
        }
    }

    void openMatch(MatchInfo info) {
        if (info.list != null && info.list.size() > 0) {
            // Only the first room in info.list is opened; a match with no rooms shows a toast
            // instead.
            LiveDetailsActivity.start(getActivity(), info.list.get(0).room_num, null);
        } else {
            showToast("暂无此赛程视频源");
        }
    }

    void toggleAppointment(final MatchInfo info) {
        if (needLogin()) return;
        // The state is read once, before the request, so the success handler flips what was shown
        // at tap time; for example, true becomes false and the counter moves by -1.
        final boolean cancel = info.isAppointment;
        String url = UrlConfig.getBaseUrl() + (cancel ? UrlConfig.CLEAR_APPOINTEMENT_PATH : UrlConfig.APPOINTEMENT_PATH);
        HttpManage.request(cancel ? HttpManage.createApi().clear_appointment(url, info.id) : HttpManage.createApi().appointment(url, info.id),
                this, true, new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String s) {
                        info.isAppointment = !cancel;
                        adapter.notifyDataSetChanged();
                        showToast(cancel ? "已取消预约" : "预约成功");
                        AppointmentCounter.change(cancel ? -1 : 1);
                        EventBus.getDefault().post(new EvenbusMessage(cancel ? AppointmentCounter.ACTION_APPOINTMENT_CANCELLED
                                : AppointmentCounter.ACTION_APPOINTMENT_ADDED, info));
                        // The calendar entry is written only for a new booking, and only after the
                        // server has accepted it.
                        if (!cancel) addReminder(info);
                    }

                    @Override
                    public void error(int code, String msg) {
                    }
                });
    }

    boolean hasCalendarPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /** Writes the match into the phone's first calendar, asking for the permission first (code 1). */
    void addReminder(MatchInfo info) {
        if (!hasCalendarPermission()) {
            pendingReminder = info;
            ActivityCompat.requestPermissions(getActivity(), CALENDAR_PERMISSIONS, 1);
            return;
        }
        pendingReminder = null;
        // Kept when the query returns a null cursor or no row; otherwise the _ID of the first
        // returned calendar is used.
        long calendarId = 1;
        Cursor cursor = getActivity().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) calendarId = cursor.getLong(0);
            cursor.close();
        }
        // match_time is a string of seconds and is turned into milliseconds; for example, "120"
        // gives 120000. A value that is not a number throws NumberFormatException here.
        long start = Long.parseLong(info.match_time) * 1000L;
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, info.home_name + " VS " + info.visiting_name);
        values.put(CalendarContract.Events.DESCRIPTION, info.title);
        values.put(CalendarContract.Events.DTSTART, start);
        // The event always lasts two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms after the start.
        values.put(CalendarContract.Events.DTEND, start + 2 * 60 * 60 * 1000L);
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        // The event is stored with the device's default time zone id.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        getActivity().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * Adapter over the fragment's rows list; view type 0 is a MatchDate header and type 1 a
     * MatchInfo row.
     */
    class MatchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle a header view only into a header position and a
            // match view only into a match position, which getView's casts and findViewById calls
            // rely on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof MatchDate ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Object row = rows.get(position);
            if (row instanceof MatchDate) {
                if (view == null) view = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab2_date, parent, false);
                MatchDate date = (MatchDate) row;
                ((TextView) view.findViewById(R.id.tvDate)).setText(date.datetime + " " + (date.week == null ? "" : date.week));
                return view;
            }
            if (view == null) view = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab2_match, parent, false);
            // Appending "000" turns the seconds string into a millisecond string for DateUtil; for
            // example, "120" becomes "120000".
            final MatchInfo info = (MatchInfo) row;
            ((TextView) view.findViewById(R.id.tvTime)).setText(DateUtil.format(info.match_time + "000", "HH:mm"));
            ((TextView) view.findViewById(R.id.tvLeague)).setText(info.title == null ? "" : info.title);
            ((TextView) view.findViewById(R.id.tvHomeTeam)).setText(info.home_name);
            ((TextView) view.findViewById(R.id.tvVisitingTeam)).setText(info.visiting_name);
            ((TextView) view.findViewById(R.id.tvStatus)).setText(info.status_ch);
            ((SimpleDraweeView) view.findViewById(R.id.ivHomeLogo)).setImageURI(info.home_logo);
            ((SimpleDraweeView) view.findViewById(R.id.ivVisitingLogo)).setImageURI(info.visiting_logo);
            // A score replaces VS only when the SP_IS_SHOW_SCORE setting is on and
            // MatchScoreManager holds a score for score_id.
            MatchScore score = SpHelper.getInstance().getBoolean("SP_IS_SHOW_SCORE", false)
                    ? MatchScoreManager.getInstance().getMatchScore(info.score_id) : null;
            ((TextView) view.findViewById(R.id.tvScore)).setText(score == null ? "VS" : score.home_score + " : " + score.visit_score);
            TextView appointment = view.findViewById(R.id.tvAppointment);
            // Booking is offered only for matches whose status is "0"; the label and the selected
            // state follow isAppointment.
            appointment.setVisibility("0".equals(info.status) ? View.VISIBLE : View.GONE);
            appointment.setText(info.isAppointment ? "已预约" : "预约");
            appointment.setSelected(info.isAppointment);
            // Listeners are set again on every bind because a recycled view would otherwise keep
            // the listener of the match it showed before.
            appointment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAppointment(info);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMatch(info);
                }
            });
            return view;
        }
    }
}
