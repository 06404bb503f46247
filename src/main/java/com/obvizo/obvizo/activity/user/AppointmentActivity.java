/*
 * Lists the signed-in user's appointed matches and lets each one be cancelled. loadData fetches
 * the list for the session user's uuid, replaces the contents of matches, and showList refreshes
 * the rows and switches between the list, an empty notice and a network error. A cancel call
 * removes the match locally, lowers AppointmentCounter by one and posts an EventBus message
 * carrying the match id, so other screens can drop the same appointment.
 */
package com.obvizo.obvizo.activity.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.appointment.AppointmentCounter;
import com.obvizo.obvizo.base.BaseTitleListActivity2;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.MatchInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.UserSession;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的预约: the user's appointed matches; cancelling one tells the Me tab's counter.
 */
public class AppointmentActivity extends BaseTitleListActivity2 {

    /**
     * Backing list for the rows; getItemCount and getItemView read it, while loadData and cancel
     * change it.
     */
    List<MatchInfo> matches = new ArrayList<>();

    @Override
    protected void initData() {
        setTitle("我的预约");
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        loadData();
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates item_appointment only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_appointment, parent, false);
        }
        // The time text joins day and time with a space and turns a null part into empty text, so
        // day "05-12" with time "20:00" shows "05-12 20:00", and a null day shows just "20:00".
        MatchInfo match = matches.get(position);
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(match.title);
        ((TextView) convertView.findViewById(R.id.tvTime)).setText((match.day == null ? "" : match.day + " ") + (match.time == null ? "" : match.time));
        ((TextView) convertView.findViewById(R.id.tvHomeName)).setText(match.home_name);
        ((TextView) convertView.findViewById(R.id.tvVisitingName)).setText(match.visiting_name);
        ((SimpleDraweeView) convertView.findViewById(R.id.ivHomeLogo)).setImageURI(match.home_logo);
        ((SimpleDraweeView) convertView.findViewById(R.id.ivVisitingLogo)).setImageURI(match.visiting_logo);
        View cancelButton = convertView.findViewById(R.id.btnCancel);
        // The match travels on the button's tag, so a recycled row's click cancels the match
        // currently bound to it rather than one from an earlier binding.
        cancelButton.setTag(match);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel((MatchInfo) v.getTag());
            }
        });
        return convertView;
    }

    @Override
    public void loadData() {
        // The request address is the base url plus the appointment path plus the session user's
        // uuid.
        String url = UrlConfig.getBaseUrl() + UrlConfig.GET_APPOINTEMENT_PATH + UserSession.getUser().uuid;
        HttpManage.request(HttpManage.createApi().getAppointment(url), this, false, new HttpManage.ResultListener<List<MatchInfo>>() {
            @Override
            public void success(List<MatchInfo> list) {
                // Clearing before adding makes each load replace the list instead of appending to
                // it; a null reply leaves it empty.
                matches.clear();
                if (list != null) {
                    matches.addAll(list);
                }
                showList();
            }

            @Override
            public void error(int code, String msg) {
                // A failed load shows the server's message with the no-network icon.
                errorLayout.showError(msg, R.mipmap.icon_no_network);
            }
        });
    }

    /**
     * Refreshes the rows first, then shows the empty notice when nothing is left, which also
     * covers the case where the last match is cancelled.
     */
    void showList() {
        notifyDataChanged();
        if (matches.isEmpty()) {
            errorLayout.showEmpty("您还没有预约赛事", null, 0);
        } else {
            errorLayout.hide();
        }
    }

    void cancel(final MatchInfo match) {
        showLoadingDialog("正在取消");
        HttpManage.request(HttpManage.createApi().clear_appointment(UrlConfig.getBaseUrl() + UrlConfig.CLEAR_APPOINTEMENT_PATH, match.id),
                this, true, new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String o) {
                        dismissLoadingDialog();
                        // Removes the same object that the tag carried, so only the cancelled row
                        // disappears.
                        matches.remove(match);
                        showList();
                        // Lowers the shared appointment count by one, and the event that follows
                        // carries the match id for any listener.
                        AppointmentCounter.change(-1);
                        EventBus.getDefault().post(new EvenbusMessage(AppointmentCounter.ACTION_APPOINTMENT_CANCELLED, match.id));
                        showToast("已取消预约");
                    }

                    @Override
                    public void error(int code, String msg) {
                        // On failure the dialog closes and the list stays as it was.
                        dismissLoadingDialog();
                    }
                });
    }
}
