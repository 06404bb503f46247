/*
 * Fetches the home JSON on setup and on every pull-to-refresh, keeps it in homeData, and redraws
 * two parts from it: the banner row and the live grid for the selected category. Category taps
 * never refetch. showType only picks another of the four lists already held in homeData.anchor and
 * copies it into lives, the list the grid adapter was built with. EmptyViewHelper covers the grid
 * with the loading, error or empty state, and a tap on its error view reloads.
 */
package com.obvizo.obvizo.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.activity.MainActivity;
import com.obvizo.obvizo.activity.SearchActivity;
import com.obvizo.obvizo.adapter.LiveInfoAdapter;
import com.obvizo.obvizo.base.BaseFragmnet;
import com.obvizo.obvizo.model.Banner;
import com.obvizo.obvizo.model.HomeData;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.view.EmptyViewHelper;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Live home (tab 1): banners, and the live rooms of the chosen category (热门 / 足球 / 篮球 / 其他)
 * as cards; pull to refresh; the live search and the public chat entries.
 */
public class Tab1Fragment extends BaseFragmnet {

    RefreshLayout refreshLayout;
    LinearLayout bannerLayout;
    TextView[] typeViews;
    GridView liveGrid;
    View searchButton, chatButton;
    EmptyViewHelper statusView;

    HomeData homeData;
    /**
     * Index of the selected category, 0 to 3 in the order of typeViews; kept so that a reload
     * shows the same category again.
     */
    int currentType;
    /**
     * Created once and only cleared and refilled, never reassigned, so the adapter made from it in
     * setupViews keeps seeing the current rows.
     */
    List<LiveInfo> lives = new ArrayList<>();
    LiveInfoAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab1;
    }

    @Override
    public void initView(View view) {
        refreshLayout = view.findViewById(R.id.viewRefreshLayout);
        bannerLayout = view.findViewById(R.id.llBanner);
        typeViews = new TextView[]{view.findViewById(R.id.tvHot), view.findViewById(R.id.tvFootball),
                view.findViewById(R.id.tvBasketball), view.findViewById(R.id.tvOther)};
        liveGrid = view.findViewById(R.id.gvLive);
        searchButton = view.findViewById(R.id.ivSearch);
        chatButton = view.findViewById(R.id.ivChat);
        statusView = new EmptyViewHelper(getActivity(), view.findViewById(R.id.errorLayout));
    }

    @Override
    public void setupViews(View view) {
        adapter = new LiveInfoAdapter(lives);
        liveGrid.setAdapter(adapter);
        // Only pull-to-refresh is used; loadHome takes no page argument.
        refreshLayout.setEnableLoadMore(false);
        statusView.showLoading();
        loadHome();
    }

    @Override
    public void initListener() {
        super.initListener();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                loadHome();
            }
        });
        statusView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusView.showLoading();
                loadHome();
            }
        });
        // Each listener captures its own copy of the loop index, so label i always selects
        // category i.
        for (int i = 0; i < typeViews.length; i++) {
            final int type = i;
            typeViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showType(type);
                }
            });
        }
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the chat settings are fetched again, and the chat opens once the user may enter
                MainActivity main = (MainActivity) getActivity();
                // The cast requires this fragment to be hosted by MainActivity; checkChatAccess
                // runs only when needLogin() returns false.
                if (!needLogin() && main.checkChatAccess()) {
                    main.fetchChatInfo(true);
                }
            }
        });
    }

    public void loadHome() {
        String url = UrlConfig.getBaseIP() + "v1/index.json";
        HttpManage.request(HttpManage.createApi().getHomeData(url), this, false, new HttpManage.ResultListener<HomeData>() {
            @Override
            public void success(HomeData data) {
                refreshLayout.finishRefresh();
                homeData = data;
                showBanners();
                // The remembered category is reapplied, so a refresh keeps the user's tab instead
                // of jumping back to 热门.
                showType(currentType);
            }

            @Override
            public void error(int code, String msg) {
                // finishRefresh(0, false) ends the refresh animation at once and marks it as
                // failed.
                refreshLayout.finishRefresh(0, false);
                // The error page appears only when nothing was ever loaded; a failed refresh
                // leaves the old banners and grid on screen.
                if (homeData == null) statusView.showError(msg, R.mipmap.icon_no_network);
            }
        });
    }

    void showBanners() {
        bannerLayout.removeAllViews();
        if (homeData.banner == null) return;
        for (final Banner banner : homeData.banner) {
            View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab1_banner, bannerLayout, false);
            ((SimpleDraweeView) item.findViewById(R.id.ivImage)).setImageURI(banner.pic);
            ((TextView) item.findViewById(R.id.tvTitle)).setText(banner.title);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures its own banner, so a tap opens that banner's
                    // room_num.
                    LiveDetailsActivity.start(getActivity(), banner.room_num, null);
                }
            });
            bannerLayout.addView(item);
        }
    }

    void showType(int type) {
        currentType = type;
        for (int i = 0; i < typeViews.length; i++) {
            // Only the selected index gets colorAccent and the rest are reset to textcolor2, so
            // exactly one label is highlighted.
            typeViews[i].setTextColor(getResources().getColor(i == type ? R.color.colorAccent : R.color.textcolor2));
        }
        lives.clear();
        // Before the first successful load homeData is null, so a category tap empties the grid
        // and shows the empty state.
        if (homeData != null && homeData.anchor != null) {
            HomeData.Lives anchor = homeData.anchor;
            // Index to list: 0 hot, 1 football, 2 basketball, and any other value other; for
            // example, type 3 reads anchor.other.
            List<LiveInfo> list = type == 0 ? anchor.hot : type == 1 ? anchor.football : type == 2 ? anchor.basketball : anchor.other;
            if (list != null) lives.addAll(list);
        }
        adapter.notifyDataSetChanged();
        // A missing or empty list gives the 暂无直播 state; otherwise the overlay is hidden so that
        // the grid shows.
        if (lives.isEmpty()) {
            statusView.showEmpty("暂无直播", null, R.mipmap.icon_no_search);
        } else {
            statusView.hide();
        }
    }
}
