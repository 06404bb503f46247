/*
 * Builds a tab strip and a view pager of recording lists, one page per label: a fixed first label
 * whose id is "-1", followed by labels parsed from JSON saved in SpHelper under "SP_ALL_LABEL".
 * The adapter and the LabelTabView both read the same labels list, so initData has to fill it
 * before setupViews attaches them. An EventBus message carrying MainActivity.ACTION_LABEL replaces
 * every label after the first, then refreshes the tabs and the pager. Pages are kept in
 * fragmentCache under their item id, so a page survives such an update as long as its label does.
 * The calendar icon and the search text each open their own activity.
 */
package com.obvizo.obvizo.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.MainActivity;
import com.obvizo.obvizo.activity.MatchCalendarActivity;
import com.obvizo.obvizo.activity.SearchVideotapeActivity;
import com.obvizo.obvizo.base.BaseFragmnet;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.Label;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.view.LabelTabView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 录像
 */

public class TabVideotapeFragment extends BaseFragmnet {
    TextView searchText;
    View tabTypeView;
    LabelTabView<Label> labelTabs;
    ViewPager videotapeViewPager;
    ImageView calendarIcon;
    List<Label> labels;

    /**
     * Created lazily on the first getItem call and keyed by the string form of getItemId, not by
     * position, so cached pages outlive changes to the label order.
     */
    Map<String, Fragment> fragmentCache;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_videotape;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registration comes before the view is built, so a label update can arrive at any point
        // until onDestroyView.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unregistering here means onEvenBus never runs against tabs and a pager that are being
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void initView(View view) {
        tabTypeView = view.findViewById(R.id.viewTabType);
        videotapeViewPager = view.findViewById(R.id.mVideotapeViewPager);
        searchText = view.findViewById(R.id.tvSearch);
        calendarIcon= view.findViewById(R.id.ivCalendar);
    }

    @Override
    public void initData() {
        labels = new ArrayList<>();
        labels.add(new Label("全部", "-1"));
        labels.get(0).id="-1";
        // A missing or empty saved string leaves only the first label, which gives the pager a
        // single page.
        String labelStr = SpHelper.getInstance().getString("SP_ALL_LABEL", null);
        if (labelStr != null && !"".equals(labelStr)) {
            Type type = new TypeToken<List<Label>>() {
            }.getType();
            Gson gson = new Gson();
            List<Label> list = gson.fromJson(labelStr, type);
            labels.addAll(list);
        }
    }

    @Override
    public void setupViews(View view) {
        // The adapter is set before setupTabs because the LabelTabView is built around this pager.
        videotapeViewPager.setAdapter(new VideotapePagerAdapter(getChildFragmentManager()));
        setupTabs();
        labelTabs.setData(labels);
    }

    @Override
    public void initListener() {
        super.initListener();
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent _intent = new Intent(getActivity(), MatchCalendarActivity.class);
                startActivity(_intent);
            }
        });
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent _intent = new Intent(getActivity(), SearchVideotapeActivity.class);
                startActivity(_intent);
            }
        });
    }

    public void setupTabs() {
        // Each setupTabs call builds a new LabelTabView, replacing any previous one, and ties the
        // tab container to the pager.
        labelTabs = new LabelTabView<>(tabTypeView, videotapeViewPager);
        labelTabs.setSelectedColor(Color.parseColor("#ffffff"));
        labelTabs.setNormalColor(Color.parseColor("#ACACAC"));
        // Paddings are given in dp and turned into pixels for the current screen: 15 dp horizontal
        // and 5 dp vertical.
        labelTabs.setItemHorizontalPadding(DisplayUtil.dp2px(getActivity(), 15.0F));
        labelTabs.setItemVerticalPadding(DisplayUtil.dp2px(getActivity(), 5.0F));
        labelTabs.setOnSetTextListener(new LabelTabView.LabelTextProvider<Label>() {
            @Override
            public CharSequence getText(Label data) {
                if (data != null) {
                    return data.name;
                }
                return "";
            }
        });
        labelTabs.setData(labels);
    }

    class VideotapePagerAdapter extends FragmentPagerAdapter {

        public VideotapePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pages are cached by getItemId, that is by label id, not by position. A label that moves
         * keeps its fragment, and a second label with the same id gets a page of its own.
         */
        @Override
        public Fragment getItem(int pos) {
            // Each page is a VideotapeListFragment whose league id is the label's id, so the first
            // page is given "-1".
            if (fragmentCache == null) {
                fragmentCache = new HashMap<>();
            }
            Label label = labels.get(pos);
            String key = String.valueOf(getItemId(pos));
            if (fragmentCache.get(key) == null) {
                VideotapeListFragment _fragment = new VideotapeListFragment();
                _fragment.setLeagueId(label.id);
                fragmentCache.put(key, _fragment);
            }
            return fragmentCache.get(key);
        }

        /**
         * The pager tags each page with this id: the label id's hash, and in the high bits how
         * many earlier labels have the same hash, so no two positions share one.
         */
        @Override
        public long getItemId(int pos) {
            // String.valueOf turns a null id into "null", so hashing never throws; the loop makes
            // a call cost O(pos). Example: ids "-1", "5", "5" give position 2 one earlier match,
            // so copies is 1.
            int hash = String.valueOf(labels.get(pos).id).hashCode();
            long copies = 0;
            for (int i = 0; i < pos; i++) {
                if (hash == String.valueOf(labels.get(i).id).hashCode()) {
                    copies++;
                }
            }
            // Shift binds tighter than OR. The mask keeps a negative hash from sign-extending into
            // the copy count: a hash of -1 becomes 0xffffffff, and with copies 1 the result is
            // 0x1ffffffff.
            return copies << 32 | (hash & 0xffffffffL);
        }

        /**
         * After a label update a page follows its label; a page no label has any more is dropped,
         * and the pager asks for that position again.
         */
        @Override
        public int getItemPosition(Object object) {
            // Pages are matched by identity against each current label's cached fragment, so the
            // scan costs O(n²) over the labels.
            for (int i = 0; i < getCount(); i++) {
                if (fragmentCache != null && fragmentCache.get(String.valueOf(getItemId(i))) == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return labels == null ? 0 : labels.size();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBus(EvenbusMessage msg) {
        // The first label is kept and everything after it is replaced. This needs labels to hold
        // at least one entry, which initData ensures.
        if (MainActivity.ACTION_LABEL.equals(msg.action)){
            Label label = labels.get(0);
            labels.clear();
            labels.add(label);
            labels.addAll((List<Label>)msg.object);
            labelTabs.setData(labels);
            // The pager then calls getItemPosition for each existing page, keeping pages whose
            // labels remain and dropping the others.
            videotapeViewPager.getAdapter().notifyDataSetChanged();
        }
    }
}
