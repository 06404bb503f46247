/*
 * Shows a match's video details: a header plus three pages (recordings, a web data page and
 * "more"). The header first uses the Videotape passed in the intent. loadDetails then fetches
 * details by matchId, refreshes the header and pushes data into pages that already exist. Pages
 * are built lazily in DetailsPagerAdapter.getItem and cached on the Label objects, and getItem
 * gives later-built pages the current tapeData and videotape. onNewIntent removes every fragment,
 * clears those caches and tapeData, and resets the pager before reloading.
 */
package com.obvizo.obvizo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.fragment.VideotapeDetailsListFragment;
import com.obvizo.obvizo.fragment.VideotapeDetailsMoreFragment;
import com.obvizo.obvizo.fragment.WebDataFragment;
import com.obvizo.obvizo.model.Label;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.model.VideotapeData;
import com.obvizo.obvizo.model.VideotapeDetailsInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.view.LabelTabView;

import java.util.ArrayList;
import java.util.List;

/**
 * 比赛视频详情页
 */
public class VideotapeDetailsActivity extends BaseActivity {

    TextView titleView;
    TextView dateView;
    TextView scoreView;
    SimpleDraweeView homeLogo;
    SimpleDraweeView visitingLogo;
    TextView homeNameView;
    TextView visitingNameView;
    View tabTypeView;
    ViewPager viewPager;

    LabelTabView<Label> tabHelper;

    List<Label> labels;
    //比赛ID
    String matchId;
    //比赛对象
    Videotape videotape;
    //视频列表
    List<VideotapeData> tapeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On Lollipop and later, the status bar is made transparent and content is laid out
        // beneath it. This is done before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.tvTitle);
        dateView = findViewById(R.id.tvMatchDate);
        scoreView = findViewById(R.id.tvMatchScore);
        homeLogo = findViewById(R.id.ivHomeLogo);
        visitingLogo = findViewById(R.id.ivVisitingLogo);
        homeNameView = findViewById(R.id.tvTeamHome);
        visitingNameView = findViewById(R.id.tvTeamVisiting);
        tabTypeView = findViewById(R.id.viewTabType);
        viewPager = findViewById(R.id.viewPager);
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        // matchId builds the details URL. videotape may be null, in which case updateHeader blanks
        // the header.
        matchId = intent.getStringExtra("id");
        videotape = (Videotape) intent.getSerializableExtra("videotape");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        matchId = intent.getStringExtra("id");
        videotape = (Videotape) intent.getSerializableExtra("videotape");
        // Every fragment is detached and removed, and commitNow finishes this synchronously before
        // the adapter is notified. Clearing each label's cached fragment then forces getItem to
        // build fresh pages for the new match.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            t.detach(f);
            t.remove(f);
        }
        t.commitNow();
        for (Label l : labels) {
            l.fragment = null;
        }

        tapeData = null;
        if (viewPager != null) {
            viewPager.setCurrentItem(0);
            // Because getItemPosition returns POSITION_NONE, this notify makes the pager drop its
            // pages and call getItem again.
            viewPager.getAdapter().notifyDataSetChanged();
        }
        updateHeader();
        loadDetails();
    }

    @Override
    protected void initLabels() {
        // Order matters. getItem chooses a page by name but then casts by index 0, 1 and 2, and
        // handleDetails uses the same indexes, so names and positions must stay paired.
        labels = new ArrayList<>();
        labels.add(new Label("录像"));
        labels.add(new Label("数据"));
        labels.add(new Label("更多"));
    }


    @Override
    protected void initContent() {
        initTabs();
        // Pages restored after recreation are not cached in the labels: the pager would reuse them
        // without getItem, so they would never get the details. As in onNewIntent they are
        // removed, and getItem builds fresh pages.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            t.remove(f);
        }
        t.commitNow();
        viewPager.setAdapter(new DetailsPagerAdapter(getSupportFragmentManager()));
        updateHeader();
        loadDetails();
    }

    /**
     * 初始化顶部赛事信息
     */
    public void updateHeader() {
        if (videotape == null) {
            titleView.setText("");
            dateView.setText("");
            homeNameView.setText("");
            visitingNameView.setText("");
            scoreView.setText("");
            visitingLogo.setImageURI("");
            homeLogo.setImageURI("");
            return;
        }
        titleView.setText(videotape.title == null ? "" : videotape.title);
        // Three zeros are appended to match_time before formatting, so a value of 1234 is passed
        // as "1234000".
        dateView.setText(DateUtil.format(videotape.match_time + "000", "MM-dd HH:mm"));
        homeNameView.setText(videotape.home_name == null ? "" : videotape.home_name);
        visitingNameView.setText(videotape.visiting_name == null ? "" : videotape.visiting_name);
        scoreView.setText(videotape.score == null ? "" : videotape.score);
        visitingLogo.setImageURI(videotape.visiting_logo);
        homeLogo.setImageURI(videotape.home_logo);
    }


    /**
     * 扩展标签导航
     */
    public void initTabs() {
        // The tab strip is bound to viewPager and takes its entries from labels, so initLabels
        // must already have run.
        tabHelper = new LabelTabView<Label>(tabTypeView, viewPager);
        tabHelper.setNormalColor(getResources().getColor(R.color.textcolor1));
        tabHelper.setSelectedColor(getResources().getColor(R.color.colorAccent));
        tabHelper.setTextSize(DisplayUtil.dp2px(this, 15.0F));
        tabHelper.setIndicatorHeight(DisplayUtil.dp2px(this, 5.0F));
        tabHelper.setShowIndicator(true);
        tabHelper.setFixedWidth(true, 0);
        tabHelper.setSmoothScroll(false);
        tabHelper.setOnSetTextListener(new LabelTabView.LabelTextProvider<Label>() {
            @Override
            public CharSequence getText(Label label) {
                return label != null ? label.name : "";
            }
        });
        tabHelper.setData(labels);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.ivBack) {
            finish();
        } else if (view.getId() == R.id.ivShare) {
            share();
        }
    }

    public static void launch(Context context, String id, Videotape videotape) {
        Intent intent = new Intent(context, VideotapeDetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("videotape", videotape);
        context.startActivity(intent);
    }

    public void loadDetails() {
        String url = UrlConfig.getBaseIP() + "v1/record/details/" + matchId + ".json";
        HttpManage.request(HttpManage.createApi().lx_details(url), this, true, new HttpManage.ResultListener<VideotapeDetailsInfo>() {
            @Override
            public void success(VideotapeDetailsInfo body) {
                handleDetails(body);
            }

            // Failures are ignored, so the header keeps the intent's data and the pages keep what
            // they had.
            @Override
            public void error(int code, String errorMsg) {

            }

            public void handleDetails(VideotapeDetailsInfo body) {
                // The fetched match replaces videotape only when present; otherwise the intent's
                // copy stays.
                if (body != null && body.match != null) {
                    videotape = body.match;
                }
                updateHeader();
                // Only pages that already exist are updated here. Pages created later read
                // tapeData and videotape in getItem. An empty body gives no list.
                tapeData = body == null ? null : body.tape;
                if (labels.get(0).fragment != null) {
                    ((VideotapeDetailsListFragment) labels.get(0).fragment).setData(tapeData);
                }
                if (labels.get(1).fragment != null && videotape != null) {
                    ((WebDataFragment) labels.get(1).fragment).setUrl(videotape.data_page);
                }
                if (labels.get(2).fragment != null && videotape != null) {
                    ((VideotapeDetailsMoreFragment) labels.get(2).fragment).setFilter(matchId, videotape.home_name, videotape.visiting_name);
                }
            }

        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_videotape_details;
    }


    /**
     * Builds each page once and caches it on its Label. It reports every page as changed so
     * notifyDataSetChanged rebuilds them, and it never detaches pages.
     */
    class DetailsPagerAdapter extends FragmentPagerAdapter {

        public DetailsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            Label label = labels.get(i);
            // A cached page is returned as is, so data set on it earlier by handleDetails is kept.
            if (label.fragment != null)
                return label.fragment;
            if ("录像".equals(label.name)) {
                label.fragment = new VideotapeDetailsListFragment();
                ((VideotapeDetailsListFragment) labels.get(0).fragment).setData(tapeData);
            } else if ("数据".equals(label.name)) {
                label.fragment = new WebDataFragment();
                if (videotape != null) {
                    ((WebDataFragment) labels.get(1).fragment).setUrl(videotape.data_page);
                }
            } else if ("更多".equals(label.name)) {
                label.fragment = new VideotapeDetailsMoreFragment();
                if (videotape != null) {
                    ((VideotapeDetailsMoreFragment) labels.get(2).fragment).setFilter(matchId, videotape.home_name, videotape.visiting_name);
                }
            }
            return label.fragment;
        }

        /**
         * Every page counts as gone, which makes notifyDataSetChanged rebuild all of them through
         * getItem.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return labels == null ? 0 : labels.size();
        }

        /**
         * Does nothing, so pages the pager moves away from stay attached instead of being
         * detached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }
}
