/*
 * Fetches the logged-in user's ticket records in one request and shows each as title, time and a
 * signed amount. onLoad runs the base's step first and then loadData. On success the callback
 * replaces records, refreshes the list, and then either shows an empty message or hides the status
 * layout. On failure it shows the server's message with a no-network icon. getItemCount and
 * getItemView only read records, so the list shows what the last successful reply held.
 */
package com.obvizo.obvizo.activity.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleListActivity2;
import com.obvizo.obvizo.model.TicketDetails;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 球票明细: the user's ticket records, newest first; budget 2 is spent, otherwise earned.
 */
public class TicketDetailsActivity extends BaseTitleListActivity2 {

    /**
     * Backing list for the rows. Only the success callback changes it, and it clears the list
     * before refilling, so loading again never duplicates rows.
     */
    List<TicketDetails> records = new ArrayList<>();

    @Override
    protected void initData() {
        setTitle("球票明细");
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        loadData();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled: one is inflated only when the list has none to reuse. Every
        // field is set again below, so a reused row keeps no stale text or colour.
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_ticket_details, parent, false);
        }
        TicketDetails record = records.get(position);
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(record.title);
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(record.time);
        TextView numView = convertView.findViewById(R.id.tvTicketNum);
        // budget 2 marks a spend; any other value counts as earned. For example, budget 2 with
        // ticket_num 5 shows "-5" in the accent colour, and budget 1 with ticket_num 5 shows "+5"
        // in the income colour.
        boolean spent = record.budget == 2;
        numView.setText((spent ? "-" : "+") + record.ticket_num);
        numView.setTextColor(getResources().getColor(spent ? R.color.colorAccent : R.color.me_income));
        return convertView;
    }

    @Override
    public void loadData() {
        // Precondition: a user is logged in, because the uuid is read from the session without an
        // isLogin check and appended straight to the path.
        String url = UrlConfig.getBaseUrl() + UrlConfig.TICKET_DETAILS + UserSession.getUser().uuid;
        HttpManage.request(HttpManage.createApi().getTicketDetailsList(url), this, false, new HttpManage.ResultListener<List<TicketDetails>>() {
            @Override
            public void success(List<TicketDetails> list) {
                records.clear();
                // A null reply is treated like an empty list, which then shows the empty message.
                if (list != null) {
                    records.addAll(list);
                }
                notifyDataChanged();
                if (records.isEmpty()) {
                    errorLayout.showEmpty("暂无球票记录", null, 0);
                } else {
                    errorLayout.hide();
                }
            }

            @Override
            public void error(int code, String msg) {
                // On failure records keep their earlier rows; only the error overlay changes.
                errorLayout.showError(msg, R.mipmap.icon_no_network);
            }
        });
    }
}
