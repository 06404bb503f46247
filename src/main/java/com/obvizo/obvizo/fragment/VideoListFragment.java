/*
 * Shows a paged, pull-to-refresh list of videos with inline playback, on top of
 * BaseListVideoFragment. The tag set through setLabelId chooses the videos, and "-1" asks for them
 * with no tag. loadData raises page before every request; a first page replaces the list, while
 * later pages are appended or mark the end. Each row shows a title, a league name, a 16:9 cover
 * and up to two tag chips. Tapping the info area opens the details screen, and tapping the cover
 * plays the video in place. The base class gets three broadcast action strings through the
 * getters.
 */
package com.obvizo.obvizo.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.VideoDetailsActivity;
import com.obvizo.obvizo.activity.VideoTagListActivity;
import com.obvizo.obvizo.base.BaseListVideoFragment;
import com.obvizo.obvizo.inteface.VideoDataInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表
 */
public class VideoListFragment extends BaseListVideoFragment {
    /**
     * Each action begins with the class name so that it is distinct from the same action names
     * used by other classes.
     */
    public static final String FULLSCREEN_ACTION = VideoListFragment.class.getName() + ".VIDEO_FULLSCREEN_ACTION";
    public static final String CLOSE_FULLSCREEN_ACTION = VideoListFragment.class.getName() + ".VIDEO_CLOSE_FULLSCREEN_ACTION";
    public static final String CLOSE_VIDEO_ACTION = VideoListFragment.class.getName() + ".VIDEO_CLOSE_VIDEO_ACTION";
    List<VideoDataInfo> videos;
    String videoTag;

    /**
     * Call this before setupViews, because setupViews starts the first load, which reads videoTag.
     */
    public void setLabelId(String videoTag) {
        this.videoTag = videoTag;
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        setRefreshEnable(true);
        setLoadMoreEnable(true);
        setListPadding(0, DisplayUtil.dp2px(getActivity(), 10.0F));
        int color = getResources().getColor(R.color.bg);
        setDivider(DisplayUtil.dp2px(getActivity(), 5.0F), color);
        // The first request runs while page is 0, so the request asks for page 1.
        loadData();
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public View getItemView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cover is sized only when a row is inflated; reused rows keep that size.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_video, null);
            SimpleDraweeView cover = convertView.findViewById(R.id.ivImage);
            int screenWidth = DisplayUtil.getScreenWidth(getActivity());
            // Integer division happens before the multiply: a screen 1080 px wide gives 1080/16 =
            // 67, then 67*9 = 603 px, not 607.5.
            cover.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 16 * 9));
        }
        VideoDataInfo video = videos.get(pos);
        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        SimpleDraweeView video_cover = convertView.findViewById(R.id.ivImage);
        TextView tvLeagueMatch = convertView.findViewById(R.id.tvLeagueMatch);
        LinearLayout tagLayout = convertView.findViewById(R.id.llVideoTag);
        View rlVideoInfo = convertView.findViewById(R.id.rlVideoInfo);
        bindTags(video.tags, tagLayout);
        tvTitle.setText(video.title == null ? "" : video.title);
        tvLeagueMatch.setText(video.name == null ? "" : video.name);
        video_cover.setImageURI(video.img);
        // The row's current video is stored on the view, so the listener always opens the item now
        // bound there, even after the row is reused.
        rlVideoInfo.setTag(video);
        rlVideoInfo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoDataInfo video = (VideoDataInfo) v.getTag();
                int[] location = new int[2];
                videoContainer.getLocationOnScreen(location);
                // The on-screen y of videoContainer, measured below the status bar, is passed on
                // only while a video is playing, and releaseOnPause is cleared before launch.
                int locationY = location[1] - DisplayUtil.getStatusBarHeight(getActivity());
                if (player != null && player.isPlaying()) {
                    releaseOnPause = false;
                    VideoDetailsActivity.launch(getActivity(), video.id, video.cateid, video, locationY);
                } else {
                    VideoDetailsActivity.launch(getActivity(), video.id, video.cateid, video);
                }
            }
        });
        // The position is stored on the cover and read back on click to look up the video and to
        // pass to playVideo.
        video_cover.setTag(pos);
        video_cover.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                VideoDataInfo video = videos.get(pos);
                titleView.setText(video.title == null ? "" : video.title);
                // Tapping the cover that is already playing updates the title but does not restart
                // playback.
                if (playingItemView != v) {
                    playVideo(v, pos, video.url);
                }
            }
        });
        return convertView;
    }

    /**
     * Hides every existing chip, then shows or inflates one chip for each of the first two tags;
     * any extra chips stay hidden. Expects a non-null tags list.
     */
    public void bindTags(List<String> tags, LinearLayout tagLayout) {
        for (int i = 0; i < tagLayout.getChildCount(); i++) {
            tagLayout.getChildAt(i).setVisibility(View.GONE);
        }
        int _margin = DisplayUtil.dp2px(getActivity(), 5.0F);
        for (int i = 0; i < tags.size() && i < 2; i++) {
            String _tag = tags.get(i);
            View _view;
            if (tagLayout.getChildCount() > i) {
                _view = tagLayout.getChildAt(i);
                _view.setVisibility(View.VISIBLE);
            } else {
                _view = LayoutInflater.from(getActivity()).inflate(R.layout.item_activity_details_tag, null);
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                _view.setLayoutParams(lp);
                // The margin goes on the same params object the view already holds, so it still
                // applies: 2 × 5 dp, that is 10 dp to the right of each chip.
                lp.setMargins(0, 0, 2 * _margin, 0);
                TextView _tagName = _view.findViewById(R.id.tvName);
                // Only newly inflated chips are styled. Reused chips keep the six-em single-line
                // style they were given when first made.
                _tagName.setMaxEms(6);
                _tagName.setSingleLine(true);
                _tagName.setBackgroundResource(R.drawable.shape_rect_black_r50_hollow);
            }
            TextView _tagName = _view.findViewById(R.id.tvName);
            _tagName.setText(_tag);
            // The chip keeps its own tag text, so a reused chip opens the tag it shows now.
            _view.setTag(_tag);
            _view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    VideoTagListActivity.launch(getActivity(), tag);
                }
            });
            // Only newly inflated views lack a parent; reused children are already in tagLayout.
            if (_view.getParent() == null) {
                tagLayout.addView(_view);
            }
        }
    }

    @Override
    public String getFullScreenAction() {
        return FULLSCREEN_ACTION;
    }

    @Override
    public String getPauseAction() {
        return CLOSE_FULLSCREEN_ACTION;
    }

    @Override
    public String getReleaseAction() {
        return CLOSE_VIDEO_ACTION;
    }

    @Override
    public void loadData() {
        // The loading view appears only for a first load with nothing on screen, so a refresh or a
        // load-more keeps the current list visible.
        if (page == 0) {
            if (videos == null || videos.size() == 0) {
                statusView.showLoading();
            }
        }
        // Raising page here turns 0 into 1 for the first load; a videoTag of "-1" is sent as null.
        HttpManage.request(
                HttpManage.createApi()
                        .video_list("-1".equals(videoTag) ? null : videoTag, ++page, null, null), this, false,
                new HttpManage.ResultListener<List<VideoDataInfo>>() {

                    @Override
                    public void success(List<VideoDataInfo> data) {
                        // A null body goes through the error path with code 0, which shows the
                        // data error message.
                        if (data == null) {
                            error(0, null);
                            return;
                        }
                        if (videos == null) {
                            videos = new ArrayList<VideoDataInfo>();
                        }
                        // Page 1 means a refresh, so the old items are cleared before the new ones
                        // are added.
                        if (page == 1) {
                            videos.clear();
                        }
                        videos.addAll(data);
                        if (page == 1) {
                            finishRefresh(true);
                        } else {
                            // An empty later page marks the end of the list instead of finishing a
                            // load-more.
                            if (data.size() != 0) {
                                finishLoadMore(true);
                            } else {
                                showNoMoreData();
                            }
                        }
                        if (videos == null || videos.size() == 0) {
                            statusView.showMessage(getString(R.string.no_data));
                        } else {
                            statusView.showContent();
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void error(int code, String msg) {
                        // The error message replaces the list only when nothing is shown. Code 0
                        // means bad data; any other code shows the network icon.
                        if (videos == null || videos.size() == 0) {
                            if (code == 0) {
                                statusView.showMessage(getString(R.string.data_error));
                            } else {
                                statusView.showMessageWithIcon(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                            }
                        }
                        if (page == 1) {
                            finishRefresh(false);
                        } else {
                            finishLoadMore(false);
                            // A failed load-more is asked for again on the next load-more.
                            page--;
                        }
                    }
                });
    }
}
