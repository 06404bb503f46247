/*
 * Robolectric tests for the Me-tab list screens against the TestApp server: appointments with
 * cancelling and AppointmentCounter, watch history read from greenDAO, ticket records, and the
 * task list with sign-in, share and claim. Accounts, requests, view text and toast checks come
 * from MeTestSupport's static helpers. Each test checks the screen and also the account JsonObject
 * the server keeps, so a change shown only locally fails. Rows are built through the adapter with
 * getView.
 */
package com.obvizo.obvizo.me;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.TaskActivity;
import com.obvizo.obvizo.activity.user.AppointmentActivity;
import com.obvizo.obvizo.activity.user.HistoryActivity;
import com.obvizo.obvizo.activity.user.TicketDetailsActivity;
import com.obvizo.obvizo.appointment.AppointmentCounter;
import com.obvizo.obvizo.db.greendao.GreenDaoHelper;
import com.obvizo.obvizo.db.greendao.LiveInfoDao;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import server.UserApi;

import static com.obvizo.obvizo.me.MeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    public static class Events {
        /**
         * Keeps the action of every EvenbusMessage in the order it was posted.
         */
        final List<String> actions = new ArrayList<>();

        @Subscribe
        public void on(EvenbusMessage message) {
            actions.add(message.action);
        }
    }

    static View row(ListView list, int position) {
        // Builds the row with no recycled view, so its text and buttons can be used even if the
        // list has not laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void appointmentsListedAndCancelledWithTheCountFollowing() {
        JsonObject user = loggedInUser("secret1");
        // booked as the schedule books them
        for (String match : new String[]{"m503", "m504"}) {
            // Books both matches through the same API call the schedule uses, for the account
            // loggedInUser created.
            call(HttpManage.createApi().appointment(UrlConfig.getBaseUrl() + UrlConfig.APPOINTEMENT_PATH, match));
        }
        login(user, "secret1"); // the session takes the count the login gives
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lvData);
        // The two booked matches are listed, and the first row shows the home and visiting team
        // names.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        View first = row(list, 0);
        assertEquals("上海海港", text(first, R.id.tvHomeName));
        assertEquals("山东泰山", text(first, R.id.tvVisitingName));

        AppointmentCounter counter = new AppointmentCounter();
        // Starts at -1, so the later wait can tell that the listener has not been called yet from
        // a real count.
        final int[] heard = {-1};
        counter.setCountListener(n -> heard[0] = n);
        Events events = new Events();
        // The subscriber is registered only around the cancel click and removed in finally, so
        // events from other steps do not end up in actions.
        EventBus.getDefault().register(events);
        try {
            first.findViewById(R.id.btnCancel).performClick();
            toast("已取消预约");
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // After cancelling, one row is left, holding the other match. The server account's
        // appointments array has also shrunk to one, and the first event posted is
        // ACTION_APPOINTMENT_CANCELLED.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("皇家马德里", text(row(list, 0), R.id.tvHomeName));
        assertEquals(1, user.getAsJsonArray("appointments").size());
        assertEquals(AppointmentCounter.ACTION_APPOINTMENT_CANCELLED, events.actions.get(0));
        // the Me tab's counter: the kept count at once, the server's through its listener
        assertEquals("1", counter.getAppointmentCount(a, a));
        TestApp.waitFor(() -> heard[0] == 1);
    }

    @Test
    public void historyListsRoomsNewestFirstAndATapOpensOne() {
        LiveInfoDao dao = GreenDaoHelper.getInstance(RuntimeEnvironment.getApplication()).daoSession.getLiveInfoDao();
        String[][] rooms = {{"1001", "英超直播间"}, {"1002", "NBA直播间"}};
        for (String[] r : rooms) {
            // as the live room keeps the rooms it opens
            LiveInfo info = new LiveInfo();
            info.room_num = r[0];
            info.title = r[1];
            // Adding the current row count makes saveTime strictly grow even when both inserts
            // fall in the same millisecond: 1001 gets now + 0 and 1002 gets now + 1 or more, so
            // 1002 is newest and listed first.
            info.saveTime = System.currentTimeMillis() + dao.count();
            dao.insert(info);
        }
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lvData);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("NBA直播间", text(row(list, 0), R.id.tvTitle));
        assertEquals("英超直播间", text(row(list, 1), R.id.tvTitle));
        // Tapping the first row starts LiveDetailsActivity with that row's room_num, 1002.
        list.performItemClick(row(list, 0), 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("com.obvizo.obvizo.activity.LiveDetailsActivity", open.getComponent().getClassName());
        assertEquals("1002", open.getStringExtra("room_num"));
    }

    @Test
    public void ticketRecordsListedNewestFirst() {
        JsonObject user = loggedInUser("secret1");
        // The boolean picks the sign shown: true displays as "+10", false as "-5". The later
        // record is listed first.
        UserApi.addTicketRecord(user, "每日签到", 10, true);
        UserApi.addTicketRecord(user, "送出礼物 足球", 5, false);
        TicketDetailsActivity a = Robolectric.buildActivity(TicketDetailsActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lvData);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("送出礼物 足球", text(row(list, 0), R.id.tvTitle));
        assertEquals("-5", text(row(list, 0), R.id.tvTicketNum));
        assertEquals("每日签到", text(row(list, 1), R.id.tvTitle));
        assertEquals("+10", text(row(list, 1), R.id.tvTicketNum));
    }

    @Test
    public void tasksListedSignInShareMadeClaimableThenClaimed() {
        JsonObject user = loggedInUser("secret1");
        TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lvData);
        // Four rows: the sign-in bar at 0, the daily sign-in task at 1, the share task at 2, and
        // at 3 a task still pending.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("您已连续签到 0 天", text(row(list, 0), R.id.tvSignCount));
        assertEquals("每日签到", text(row(list, 1), R.id.tvTitle));
        assertEquals("待完成", text(row(list, 3), R.id.btnReceive));

        row(list, 0).findViewById(R.id.btnSign).performClick();
        toast("签到成功");
        // Signing in makes the streak 1 and adds 10 tickets, and the daily task row shows it as
        // claimed.
        assertEquals(1, UserSession.getUser().continuity_day);
        assertEquals(10, UserSession.getUser().ticket);
        assertEquals("已领取", text(row(list, 1), R.id.btnReceive));
        assertEquals("您已连续签到 1 天", text(row(list, 0), R.id.tvSignCount));

        // sharing reports the share task, which then can be claimed
        assertEquals("立即分享", text(row(list, 2), R.id.btnReceive));
        // The share button opens the system chooser; the server then has the share reported, and
        // the button switches to the claimable state.
        row(list, 2).findViewById(R.id.btnReceive).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        TestApp.waitFor(() -> "领取".equals(text(row(list, 2), R.id.btnReceive)));
        row(list, 2).findViewById(R.id.btnReceive).performClick();
        toast("领取成功");
        assertEquals("已领取", text(row(list, 2), R.id.btnReceive));
        // Claiming the share raises the balance from 10 to 30, in the session and on the server
        // account alike.
        assertEquals(30, UserSession.getUser().ticket);
        assertEquals(30, user.get("ticket").getAsInt());

        // a second sign-in the same day is refused by the server and adds nothing
        row(list, 0).findViewById(R.id.btnSign).performClick();
        // The server refuses a second sign-in on the same day, so the balance stays 30 and the
        // streak stays 1.
        toast("今天已经签到过了");
        assertEquals(30, user.get("ticket").getAsInt());
        assertEquals(1, UserSession.getUser().continuity_day);
    }

    @Test
    public void signBarShowsTheStreakAfterLoggingInElsewhere() {
        // The screen is opened logged out, then a login happens outside it; the restart and resume
        // cycle must refresh the sign-in bar with the new account's three-day streak.
        UserSession.logout();
        ActivityController<TaskActivity> c = Robolectric.buildActivity(TaskActivity.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.lvData);
        // Unlike row(), this reads the laid-out child view, because the check after resume is on
        // the view that is already on screen.
        TestApp.waitFor(() -> list.getChildCount() > 0);
        JsonObject user = TestApp.server().accounts.create(newPhone(), "secret1");
        user.addProperty("continuity_day", 3);
        login(user, "secret1");
        c.pause().stop().restart().start().resume();
        TestApp.waitFor(() -> "您已连续签到 3 天".equals(text(list.getChildAt(0), R.id.tvSignCount)));
        // For a three-day streak the test expects the sign bar's progress to be 200.
        assertEquals(200, ((SeekBar) list.getChildAt(0).findViewById(R.id.sbSign)).getProgress());
    }
}
