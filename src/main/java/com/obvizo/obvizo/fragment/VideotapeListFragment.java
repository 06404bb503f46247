/*
 * Shows a paged, pull-to-refresh list of recorded matches for one league, with each row opening a
 * details screen when tapped. setupViews turns on refresh and load-more and starts the first
 * request. Each loadData call raises the shared page counter before asking the server for that
 * page. Page 1 replaces the list and later pages are appended to it. The success and error
 * handlers both use the page number to decide which loading indicator to close. getItemView reads
 * the same list and shows a date header only on the first row of each day.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 录像列表.
 */
public class VideotapeListFragment extends BaseListFragment2 {

    /**
     * Set before the first load; the value "-1" is sent to the server as null instead of as a
     * league id.
     */
    String leagueId;
    /**
     * Stays null until the first successful response, so getItemCount reports 0 until then; later
     * pages are appended here.
     */
    List<Videotape> videotapes;

    public void setLeagueId(String leagueId){

        this.leagueId = leagueId;

    }


    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);

        setRefreshEnable(true);

        setLoadMoreEnable(true);

        setDivider(DisplayUtil.dp2px(getActivity(), 1.0F), getResources().getColor(R.color.bg));

        // The first request is made here; if page is still 0 at this point, the pre-increment in
        // loadData asks for page 1.
        loadData();

    }

    @Override
    public int getItemCount() {
        if (videotapes == null) return 0;
        return videotapes.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {


        if (convertView == null) {

            // Inflated with a null parent, so only new rows are inflated; recycled views skip this
            // and are fully rebound below.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_videotape, null);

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

        Videotape videotape = videotapes.get(position);

        // The row's item is stored on the view, so the click handler reads the item currently
        // bound even after the view is recycled for another position.
        convertView.setTag(videotape);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Videotape info = (Videotape) view.getTag();

                VideotapeDetailsActivity.launch(getActivity(), info.id + "", info);

            }
        });

        // Previous row, used to decide whether this row starts a new day; row 0 has none and
        // always shows its date.
        Videotape preInfo = null;

        // match_time gets three zeros appended before DateUtil reads it, so "1600000000" is passed
        // as "1600000000000"; the same conversion is used for both rows being compared.
        if (position != 0) preInfo = videotapes.get(position - 1);

        // 日期只在每天的第一条显示
        if (preInfo == null) {

            tvDate.setVisibility(View.VISIBLE);

        } else if (DateUtil.getDay(videotape.match_time + "000") != DateUtil.getDay(preInfo.match_time + "000")) {

            tvDate.setVisibility(View.VISIBLE);

        } else {

            tvDate.setVisibility(View.GONE);
        }

        // Null fields are shown as empty text rather than skipped, so a recycled row never keeps
        // the previous item's values.
        tvLeague.setText(videotape.title == null ? "" : videotape.title);
        tvDate.setText(DateUtil.format(videotape.match_time + "000"));
        tvTime.setText(DateUtil.format(videotape.match_time + "000", "HH:mm"));
        tvHomeTeam.setText(videotape.home_name == null ? "" : videotape.home_name);
        tvVisitingTeam.setText(videotape.visiting_name == null ? "" : videotape.visiting_name);
        tvHomeScore.setText(videotape.home_score == null ? "" : videotape.home_score);
        tvVisitingScore.setText(videotape.visit_score == null ? "" : videotape.visit_score);
        ivHomeLogo.setImageURI(videotape.home_logo);
        ivVisitingLogo.setImageURI(videotape.visiting_logo);


        return convertView;
    }

    @Override
    public void loadData() {

        // The full-screen loading state appears only on a first load with nothing shown; refresh
        // and load-more rely on their own indicators.
        if (page == 0 && (videotapes == null || videotapes.size() == 0)) statusView.showLoading();

        // The page counter is incremented before the request, so the handlers below see the number
        // of the page that was asked for.
        HttpManage.request(HttpManage.createApi().lx_list("-1".equals(leagueId) ? null : leagueId, ++page, null, null), this, false,

                new HttpManage.ResultListener() {

                    @Override
                    public void success(Object value) {

                        List<Videotape> list = (List<Videotape>) value;

                        // The response is cast to a list without a type check; a null list is
                        // treated as a data error.
                        handleVideotapes(list);

                    }


                    public void handleVideotapes(List<Videotape> list) {

                        if (list == null) {

                            // Code 0 routes to the data-error message rather than the
                            // network-error message.
                            error(0, null);

                            return;

                        }


                        if (videotapes == null) videotapes = new ArrayList();

                        // Page 1 is a fresh load or a refresh, so old rows are dropped; other
                        // pages append.
                        if (page == 1) videotapes.clear();

                        videotapes.addAll(list);


                        // An empty non-first page ends paging through showNoMoreData instead of
                        // closing the load-more indicator normally.
                        if (page == 1) {

                            finishRefresh(true);

                        } else if (list.size() != 0) {

                            finishLoadMore(true);

                        } else {

                            showNoMoreData();

                        }

                        // The list is already non-null here, so this branch only tests whether any
                        // rows arrived.
                        if (videotapes == null || videotapes.size() == 0) {

                            statusView.showMessage(getString(R.string.no_data));

                        } else {

                            statusView.hide();

                        }

                        notifyDataChanged();

                    }


                    @Override
                    public void error(int code, String errorMsg) {

                        // Status messages cover the screen only when no rows are shown; if rows
                        // exist, they stay visible and only the indicator reports failure.
                        if (videotapes == null || videotapes.size() == 0) {

                            if (code == 0) {

                                statusView.showMessage(getString(R.string.data_error));

                            } else {

                                statusView.showMessage(getString(R.string.data_net_error), R.mipmap.icon_no_network);

                            }

                        }

                        // When page 1 fails, the page counter is left unchanged; a failed later
                        // page closes load-more and steps the counter back.
                        if (page == 1) {

                            finishRefresh(false);

                        } else {

                            finishLoadMore(false);

                            // The failed page is asked for again by the next load-more.
                            page--;

                        }

                    }
                }

        );

    }


}
