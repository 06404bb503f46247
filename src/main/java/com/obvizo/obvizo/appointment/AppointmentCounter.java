/*
 * Keeps the logged-in user's appointment count in the session's UserInfo.order.
 * getAppointmentCount answers at once from the session and, in the same call, starts a request.
 * The reply overwrites order with the size of the returned match list, saves the session and
 * notifies the listener. change adjusts the kept count locally between replies. The two share only
 * the session object, so a reply overwrites any local change made before it arrived.
 */
package com.obvizo.obvizo.appointment;

import android.content.Context;

import com.obvizo.obvizo.model.MatchInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.UserSession;

import java.util.List;

/**
 * 预约数量: the logged-in user's appointment count, kept in the session's UserInfo.order. Reading it
 * returns the kept count at once and asks the server for the fresh one, which reaches the
 * CountListener. Whoever adds or cancels an appointment posts ACTION_APPOINTMENT_ADDED / CANCELLED
 * on EventBus after changing the kept count.
 */
public class AppointmentCounter {

    public static final String ACTION_APPOINTMENT_ADDED = "ACTION_APPOINTMENT_ADDED";
    public static final String ACTION_APPOINTMENT_CANCELLED = "ACTION_APPOINTMENT_CANCELLED";

    public interface CountListener {
        void onCountChanged(int newCount);
    }

    /**
     * One listener per counter: a later set replaces the earlier one, and null stops
     * notifications.
     */
    CountListener countListener;

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    /** The kept count as text ("-" for a guest); the server's count follows through the listener. */
    public String getAppointmentCount(Context context, NetDisposableInterface host) {
        if (!UserSession.isLogin()) {
            return "-";
        }
        // Captured now so the reply can be checked against the same user when it arrives.
        final String uuid = UserSession.getUser().uuid;
        String url = UrlConfig.getBaseUrl() + UrlConfig.GET_APPOINTEMENT_PATH + uuid;
        HttpManage.request(HttpManage.createApi().getAppointment(url), host, false, new HttpManage.ResultListener<List<MatchInfo>>() {
            @Override
            public void success(List<MatchInfo> list) {
                // the reply may come after a logout or another login
                if (list == null || !UserSession.isLogin() || !uuid.equals(UserSession.getUser().uuid)) {
                    return;
                }
                // The count is the length of the returned list; for example, three matches give
                // order 3.
                UserSession.getUser().order = list.size();
                UserSession.save();
                if (countListener != null) {
                    countListener.onCountChanged(list.size());
                }
            }

            @Override
            public void error(int code, String msg) {
            }
        });
        // Read after the request is started; the reply updates order only through the callback
        // above.
        return "" + UserSession.getUser().order;
    }

    /** Changes the kept count by delta (+1 added, -1 cancelled) and saves it. */
    public static void change(int delta) {
        if (UserSession.isLogin()) {
            // Clamped at zero. For example, order 1 with delta -2 gives 0. For a guest nothing
            // changes.
            UserSession.getUser().order = Math.max(0, UserSession.getUser().order + delta);
            UserSession.save();
        }
    }
}
