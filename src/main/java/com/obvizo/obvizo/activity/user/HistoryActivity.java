/*
 * Lists the live rooms stored in the local LiveInfoDao table, newest saveTime first, and opens
 * LiveDetailsActivity for a tapped room. loadData queries the table again on every onResume, so a
 * room opened from here and saved again comes back at the top.
 */
package com.obvizo.obvizo.activity.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.base.BaseTitleListActivity2;
import com.obvizo.obvizo.db.greendao.GreenDaoHelper;
import com.obvizo.obvizo.db.greendao.LiveInfoDao;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 观看历史: the rooms the live room saved on opening (LiveInfoDao), newest first; a tap opens one.
 */
public class HistoryActivity extends BaseTitleListActivity2 {

    /**
     * Replaced as a whole by each loadData; the item click and row binding read it by position.
     */
    List<LiveInfo> rooms = new ArrayList<>();

    @Override
    protected void initData() {
        setTitle("观看历史");
    }

    @Override
    protected void initListener() {
        super.initListener();
        setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LiveInfo info = rooms.get(position);
                // Opens the room by its room_num and passes the stored LiveInfo along with it.
                LiveDetailsActivity.start(HistoryActivity.this, info.room_num, info);
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloading here, rather than once at start, picks up saves made while the live room was
        // in front.
        super.onResume();
        // a room opened from here moves to the top
        loadData();
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_history, parent, false);
        }
        // saveTime is passed to DateUtil.format as text with the pattern "MM-dd HH:mm".
        LiveInfo info = rooms.get(position);
        ((SimpleDraweeView) convertView.findViewById(R.id.ivImage)).setImageURI(info.img);
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(info.title);
        ((TextView) convertView.findViewById(R.id.tvAnchor)).setText(info.nickname);
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(DateUtil.format(info.saveTime + "", "MM-dd HH:mm"));
        return convertView;
    }

    @Override
    public void loadData() {
        // Runs a new query sorted by SaveTime descending and assigns the result, instead of
        // clearing the old list in place.
        rooms = GreenDaoHelper.getInstance(this).daoSession.getLiveInfoDao().queryBuilder()
                .orderDesc(LiveInfoDao.Properties.SaveTime).list();
        notifyDataChanged();
        // An empty table shows the empty notice in place of the list.
        if (rooms.isEmpty()) {
            errorLayout.showEmpty("还没有观看记录", null, 0);
        } else {
            errorLayout.hide();
        }
    }
}
