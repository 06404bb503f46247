/*
 * Shows the video tab: a strip of label tabs above a ViewPager with one VideoListFragment per
 * label. The first label is always the fixed "全部" entry with id "-1"; the rest come from JSON
 * saved in SpHelper or from a MainActivity label event. The pager adapter keys pages by an id
 * derived from each label, so a label reload keeps the fragments of labels that remain and drops
 * the others. Page changes post a close-video message, and full-screen messages from the list
 * fragments hide or show the title bar.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.MainActivity;
import com.obvizo.obvizo.activity.SearchVideoActivity;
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

public class TabVideoFragment extends BaseFragmnet {

    View tabTypeView;
    ViewPager videoPager;
    View titleLayout;
    TextView searchView;

    List<Label> labels;
    LabelTabView<Label> labelTabs;
    /**
     * Fragments keyed by the string form of getItemId. Entries are created lazily in getItem and
     * never removed, so a label that disappears keeps its fragment here.
     */
    Map<String, Fragment> fragmentCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().post(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered while the view exists and unregistered in onDestroyView, so the label and
        // full-screen handlers only touch views that are present.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_video;
    }

    @Override
    public void initView(View view) {
        tabTypeView = view.findViewById(R.id.viewTabType);
        videoPager = view.findViewById(R.id.mVideoViewPager);
        titleLayout = view.findViewById(R.id.llTitle);
        searchView = view.findViewById(R.id.tvSearch);
    }

    @Override
    public void initData() {
        labels = new ArrayList<>();
        //全部
        labels.add(new Label("全部", "-1"));
        labels.get(0).id = "-1";
        String labelStr = SpHelper.getInstance().getString("SP_ALL_LABEL", null);
        // An absent or empty saved string leaves only "全部". Otherwise the JSON array is parsed
        // through a TypeToken, so Gson builds Label elements.
        if (labelStr != null && !"".equals(labelStr)) {
            Type t = new TypeToken<List<Label>>() {
            }.getType();
            Gson g = new Gson();
            labels.addAll(g.fromJson(labelStr, t));
        }
    }

    @Override
    public void setupViews(View view) {
        // The adapter is set before setupTabs, which hands videoPager to LabelTabView.
        videoPager.setAdapter(new VideoPagerAdapter(getChildFragmentManager()));
        setupTabs();
        labelTabs.setData(labels);
    }

    @Override
    public void initListener() {
        super.initListener();
        videoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change goes through postCloseVideo, which builds a
                // CLOSE_VIDEO_ACTION message with no payload.
                postCloseVideo();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchVideoActivity.class);
                startActivity(intent);
            }
        });
    }

    public void setupTabs() {
        labelTabs = new LabelTabView<Label>(tabTypeView, videoPager);
        labelTabs.setSelectedColor(Color.parseColor("#ffffff"));
        labelTabs.setNormalColor(Color.parseColor("#ACACAC"));
        // Text size and spacing are given in dp and converted to pixels for this screen.
        labelTabs.setTextSize(DisplayUtil.dp2px(getActivity(), 15.0F));
        labelTabs.setSpacing(DisplayUtil.dp2px(getActivity(), 5.0F));
        labelTabs.setOnSetTextListener(new LabelTabView.LabelTextProvider<Label>() {
            @Override
            public CharSequence getText(Label data) {
                // A null label shows as an empty tab title.
                if (data != null) return data.name;
                return "";
            }
        });
        labelTabs.setData(labels);
    }

    class VideoPagerAdapter extends FragmentPagerAdapter {

        public VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are cached by getItemId, that is by label id, not by position. A fragment
            // outlives label reloads for the same id, and a repeated id gets a page of its own.
            if (fragmentCache == null) fragmentCache = new HashMap<>();
            Label label = labels.get(position);
            // For example, with ids "-1", "3", "3", positions 1 and 2 get different keys, so each
            // gets its own VideoListFragment for label id "3".
            String key = String.valueOf(getItemId(position));
            if (fragmentCache.get(key) == null) {
                VideoListFragment f = new VideoListFragment();
                f.setLabelId(label.id);
                fragmentCache.put(key, f);
            }
            return fragmentCache.get(key);
        }

        @Override
        public long getItemId(int position) {
            // The pager tags each page with this id: the label id's hash, and in the high bits how
            // many earlier labels have the same hash, so no two positions share one.
            int hash = String.valueOf(labels.get(position).id).hashCode();
            long copies = 0;
            for (int i = 0; i < position; i++) {
                if (hash == String.valueOf(labels.get(i).id).hashCode()) copies++;
            }
            // Masking with 0xffffffffL stops a negative hash from filling the high bits with ones.
            // The second "3" above gets 1 << 32 | "3".hashCode(), while the first has a copies
            // count of 0.
            return copies << 32 | (hash & 0xffffffffL);
        }

        @Override
        public int getItemPosition(Object object) {
            // After a label event a page follows its label; a page no label has any more is
            // dropped, and the pager asks for that position again.
            for (int i = 0; i < getCount(); i++) {
                if (fragmentCache != null && fragmentCache.get(String.valueOf(getItemId(i))) == object) return i;
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (labels == null) return 0;
            return labels.size();
        }
    }

    //==============================================================================================
    //======================================== Event          ======================================
    //==============================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBus(EvenbusMessage message) {
        // Both subscriber methods take EvenbusMessage, so every message reaches both, and each
        // filters by its action.
        if (MainActivity.ACTION_LABEL.equals(message.action)) {
            Label allLabel = labels.get(0);
            labels.clear();
            labels.add(allLabel);
            // Replaces everything after index 0; message.object must be a List<Label>, since the
            // cast is unchecked. notifyDataSetChanged then makes the pager call getItemPosition
            // for each live page.
            labels.addAll((List<Label>) message.object);
            labelTabs.setData(labels);
            videoPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * 关闭视频播放
     */
    public void postCloseVideo() {
        // Reaches every EvenbusMessage subscriber, including both handlers in this class, which
        // ignore this action.
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.CLOSE_VIDEO_ACTION, null));
    }

    /**
     * 视频全屏后隐藏标题
     * true,隐藏标题
     * false，显示标题栏
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VideoFullScreen(EvenbusMessage message) {
        if (VideoListFragment.FULLSCREEN_ACTION.equals(message.action)) {
            // The payload must be a non-null Boolean, because unboxing null would throw.
            boolean isFullScreen = (Boolean) message.object;
            if (isFullScreen) {
                titleLayout.setVisibility(View.GONE);
            } else {
                titleLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
