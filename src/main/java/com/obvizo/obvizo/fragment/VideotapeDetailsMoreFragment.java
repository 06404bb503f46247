/*
 * Lists recordings related to one match, chosen by the match id and the two team names through the
 * lx_More request. setFilter may arrive before or after the views; the request runs only once
 * statusView exists. A successful non-empty result replaces the whole list, and the list is then
 * marked as having no more data. Each row shows time, league title, teams, scores and logos. A
 * date header appears on the first row and on any row whose day differs from the row above.
 */
package com.obvizo.obvizo.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.VideotapeDetailsActivity;
import com.obvizo.obvizo.base.BaseListFragment2;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.DisplayUtil;

import java.util.List;

/**
 * 录像详情中的更多录像列表
 */

public class VideotapeDetailsMoreFragment extends BaseListFragment2 {
    List<Videotape> videotapes;
    String matchId;
    String homeName;
    String visitingName;

    /**
     * The match and its two teams select the related recordings. The request runs at
     * once only when the views exist; otherwise setupViews runs it.
     */
    public void setFilter(String matchId, String homeName, String visitingName) {
        this.matchId = matchId;
        this.homeName = homeName;
        this.visitingName = visitingName;
        // A non-null statusView is used as the sign that the views exist; before that, the request
        // waits for setupViews.
        if (statusView != null) {
            loadData();
        }
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        setLoadMoreEnable(true);
        int color = getResources().getColor(R.color.bg);
        setDivider(DisplayUtil.dp2px(getActivity(), 1.0F), color);
        // This message stays until the first request changes it, and it also remains if no filter
        // has been set.
        statusView.showMessage("暂无数据");
        statusView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error view resets page and sends the same filter request again.
                page = 0;
                loadData();
            }
        });
        loadData();
    }

    @Override
    public int getItemCount() {
        return videotapes == null ? 0 : videotapes.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_videotape, null);
        }
        TextView tvDate = convertView.findViewById(R.id.tvDate);
        TextView tvTime = convertView.findViewById(R.id.tvTime);
        TextView tvLeague = convertView.findViewById(R.id.tvLeague);
        TextView tvHomeTeamName = convertView.findViewById(R.id.tvHomeTeam);
        TextView tvVisitingTeamName = convertView.findViewById(R.id.tvVisitingTeam);
        TextView tvHomeScore = convertView.findViewById(R.id.tvHomeScore);
        TextView tvVisitingScore = convertView.findViewById(R.id.tvVisitingScore);
        SimpleDraweeView ivHomeLogo = convertView.findViewById(R.id.ivHomeLogo);
        SimpleDraweeView ivVisitingLogo = convertView.findViewById(R.id.ivVisitingLogo);
        Videotape videotape = videotapes.get(position);
        convertView.setTag(videotape);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Videotape videotape = (Videotape) view.getTag();
                VideotapeDetailsActivity.launch(getActivity(), videotape.id + "", videotape);
            }
        });
        tvDate.setVisibility(View.GONE);
        Videotape prevTape = null;
        // Only the row directly above is compared. For rows on days A, A, B, headers show on rows
        // 0 and 2.
        if (position != 0) {
            prevTape = videotapes.get(position - 1);
        }
        if (prevTape == null) {
            tvDate.setVisibility(View.VISIBLE);
        } else if (DateUtil.getDay(videotape.match_time + "000") != DateUtil.getDay(prevTape.match_time + "000")) {
            tvDate.setVisibility(View.VISIBLE);
        }
        tvLeague.setText(videotape.title == null ? "" : videotape.title);
        tvDate.setText(DateUtil.format(videotape.match_time + "000"));
        tvTime.setText(DateUtil.format(videotape.match_time + "000", "HH:mm"));
        tvHomeTeamName.setText(videotape.home_name == null ? "" : videotape.home_name);
        tvVisitingTeamName.setText(videotape.visiting_name == null ? "" : videotape.visiting_name);
        tvHomeScore.setText((videotape.home_score == null ? "" : videotape.home_score));
        tvVisitingScore.setText((videotape.visit_score == null ? "" : videotape.visit_score));
        ivHomeLogo.setImageURI(videotape.home_logo);
        ivVisitingLogo.setImageURI(videotape.visiting_logo);
        return convertView;
    }

    @Override
    public void loadData() {
        // With no filter at all, no request is sent and the empty message shows.
        if (matchId == null && homeName == null && visitingName == null) {
            statusView.showMessageWithIcon("暂无数据", R.mipmap.icon_not_data);
            return;
        }
        // The loading view appears only when nothing is listed, so a repeated load keeps the old
        // rows on screen.
        if (videotapes == null || videotapes.size() == 0) {
            statusView.showLoading();
        }
        HttpManage.request(
                HttpManage.createApi().lx_More(matchId, homeName, visitingName), this, false,
                new HttpManage.ResultListener<List<Videotape>>() {

                    @Override
                    public void success(List<Videotape> data) {
                        // A null or empty result keeps the previous list, so an empty reply never
                        // clears rows already shown.
                        if (data != null && data.size() != 0) {
                            videotapes = data;
                        }
                        // The callback can run after the views are gone, so the status view is
                        // checked first.
                        if (statusView != null) {
                            if (videotapes == null || videotapes.size() == 0) {
                                statusView.showMessageWithIcon("暂无数据", R.mipmap.icon_not_data);
                            } else {
                                statusView.showContent();
                                notifyDataChanged();
                            }
                            // One request returns the whole set, so every success ends load-more.
                            showNoMoreData();
                        }
                    }

                    @Override
                    public void error(int code, String msg) {
                        // Every failure shows the server message with the no-network icon,
                        // whatever the code, and replaces any content already shown.
                        statusView.showMessageWithIcon(msg, R.mipmap.icon_no_network);
                        finishLoadMore(false);
                    }
                });
    }
}
