/*
 * Plays one video at a time over a list row, using a single overlay container that is moved to
 * line up with the row being played. playVideo shows the container, records the row view and its
 * position, wires the player obtained from VideoPlayer.getInstance to this fragment's views, and
 * starts playback. updateVideoPosition runs on every list scroll and on every refresh header or
 * footer move, so the overlay follows the row; it releases the player once the row leaves the
 * visible range. Full-screen changes resize the container and post an EventBus message. Subclasses
 * supply the action strings that the EventBus handler compares against.
 */
package com.obvizo.obvizo.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.view.Video.NEMediaController;
import com.obvizo.obvizo.view.Video.NEVideoView;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.netease.neliveplayer.sdk.NELivePlayer;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseListVideoFragment extends BaseListFragment2 {

    protected RelativeLayout videoContainer;
    protected NEVideoView videoView;
    protected NEMediaController mediaController;
    protected VideoPlayer player;
    protected View rootView;
    protected View progressView;
    protected TextView titleView;
    protected View playingItemView;
    protected int playingPosition;
    /**
     * When true, onPause releases the player. When false, only the next pause skips the release,
     * and the flag is then set back to true.
     */
    protected boolean releaseOnPause = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so onEvenBusMessage receives messages for the
        // fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (releaseOnPause) {
            releasePlayer();
        } else {
            // This path hides the overlay and drops the player reference without calling release,
            // so playback keeps its resources. A later releasePlayer then finds player null and
            // does not release them.
            videoContainer.setVisibility(View.GONE);
            releaseOnPause = true;
            player = null;
            playingItemView = null;
        }
    }

    @Override
    public void initView(View pContentView) {
        super.initView(pContentView);
        rootView = pContentView;
        videoContainer = pContentView.findViewById(R.id.rlVideo);
        videoView = pContentView.findViewById(R.id.surfaceVideo);
        mediaController = pContentView.findViewById(R.id.NEController);
        progressView = pContentView.findViewById(R.id.videoProgress);
        titleView = pContentView.findViewById(R.id.tvTitle);
    }

    @Override
    public void initViewConfig(View pContentView) {
        super.initViewConfig(pContentView);
        // Gives a 16:9 box from the screen width. The integer division happens first, so a width
        // of 1080 gives 1080 / 16 = 67, then 67 * 9 = 603 rather than 607.
        int height = DisplayUtil.getScreenWidth(getActivity()) / 16 * 9;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        videoContainer.setLayoutParams(params);
    }

    @Override
    public void initListener() {
        super.initListener();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Each scroll re-aligns the overlay, and releases it when the row has scrolled
                // away.
                updateVideoPosition();
            }
        });

        // Dragging the header or footer moves the list content, so those moves re-align the
        // overlay too; every other callback here does nothing.
        refreshLayout.setOnMultiPurposeListener(new OnMultiPurposeListener() {

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onFooterReleased(RefreshFooter footer, int headerTranslationViewId, int right) {

            }

            @Override
            public void onFooterStartAnimator(RefreshFooter footer, int headerTranslationViewId, int right) {

            }

            @Override
            public void onHeaderReleased(RefreshHeader header, int headerTranslationViewId, int dragRate) {

            }

            @Override
            public void onHeaderStartAnimator(RefreshHeader header, int headerTranslationViewId, int dragRate) {

            }

            @Override
            public void onFooterMoving(RefreshFooter footer, boolean footerTranslated, float percent, int headerTranslationViewId, int bottomMoveYDis, int right) {
                updateVideoPosition();
            }

            @Override
            public void onHeaderMoving(RefreshHeader header, boolean headerTranslated, float percent, int headerTranslationViewId, int topMoveYDis, int right) {
                updateVideoPosition();
            }

            @Override
            public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

            }

            @Override
            public void onFooterFinish(RefreshFooter footer, boolean success) {

            }

            @Override
            public void onHeaderFinish(RefreshHeader header, boolean success) {

            }

        });
    }

    /**
     * pPlayView is the row the overlay covers, and pPosition is its adapter position, used for the
     * visibility check. pUrl must be non-null because toString is called on it. The row is
     * recorded before updateVideoPosition so that method has something to align to.
     */
    public void playVideo(View pPlayView, int pPosition, String pUrl) {
        Log.e("playplay", "--------------play");

        videoContainer.setVisibility(View.VISIBLE);
        playingItemView = pPlayView;
        playingPosition = pPosition;

        updateVideoPosition();// 使player显示在item的头部

        // The instance is rewired to this fragment's views and listeners on every call.
        player = VideoPlayer.getInstance();
        player.setMediaController(mediaController);
        player.setVideoView(videoView);
        player.setProgressView(progressView);
        videoView.setMediaController(mediaController);
        player.setMediaType("videoondemand");
        mediaController.setTitle(false, "");
        mediaController.setMobileNetworkPlay(true);
        mediaController.setHdOptionShown(false);
        mediaController.setAudioModeShown(false);

        // 切换全屏
        mediaController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean fullScreen) {
                setFullScreen(fullScreen);
                // A full-screen switch while the controls are showing brings the title back;
                // otherwise the title follows the controller's shown and hidden callbacks.
                if (mediaController.getVisibility() == View.VISIBLE) {
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        });

        mediaController.setOnShownListener(new NEMediaController.OnShownListener() {
            @Override
            public void onShown() {
                titleView.setVisibility(View.VISIBLE);
            }
        });
        mediaController.setOnHiddenListener(new NEMediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                titleView.setVisibility(View.GONE);
            }
        });

        player.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer neLivePlayer) {
                releasePlayer();
            }
        });

        player.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer neLivePlayer, int what, int extra) {
                releasePlayer();//如果发送错误，则重置播放器
                // The player is released first. The toast then appears unless the player argument
                // is null and both codes are 0. Returning true reports the error as handled.
                if (neLivePlayer != null || what != 0 || extra != 0) {
                    showToast(getResources().getString(R.string.video_error));
                }
                return true;
            }
        });

        player.play(getActivity(), pUrl.toString());
    }

    /**
     * Clears playingItemView first, so updateVideoPosition stops moving the container. Full screen
     * is exited before the container is hidden. With no player, it only clears the row and hides
     * the container.
     */
    public void releasePlayer() {
        playingItemView = null;
        if (mediaController.isFullScreen) {
            mediaController.exitFullScreen();
        }
        videoContainer.setVisibility(View.GONE);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Converts the row's screen Y into a Y relative to rootView. For example, a row at screen y
     * 500 under a root at 200 puts the container at 300. Nothing happens in full screen, where the
     * container stays pinned at 0.
     */
    public void updateVideoPosition() {
        if (playingItemView != null && !mediaController.isFullScreen) {
            int[] location = new int[2];
            playingItemView.getLocationOnScreen(location);
            int top = location[1];// 播放中的itemView位于屏幕的y位置
            int[] rlocation = new int[2];
            rootView.getLocationOnScreen(rlocation);
            top -= rlocation[1];// 播放中的itemView位于父区域的y位置

            videoContainer.setY(top);
            // The position check uses the list's visible range; the pixel check below also catches
            // a row that is still in range but drawn outside the root area.
            if (playingPosition < listView.getFirstVisiblePosition() || playingPosition > listView.getLastVisiblePosition()) {
                releasePlayer();
            }
            // 滑出屏幕是停止播放
            if (videoContainer.getHeight() + top < 0 || top >= rootView.getHeight()) {
                releasePlayer();
            }
        }
    }

    /**
     * Entering full screen hides the refresh layout and fills the parent at y 0. Leaving restores
     * the 16:9 height and re-aligns with the row. Both paths post isFull under
     * getFullScreenAction.
     */
    public void setFullScreen(boolean isFull) {
        if (isFull) {
            ((View) refreshLayout).setVisibility(View.GONE);
            videoView.isFullScreen = true;
            videoContainer.setY(0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoContainer.setLayoutParams(params);
        } else {
            ((View) refreshLayout).setVisibility(View.VISIBLE);
            videoView.isFullScreen = false;
            int height = DisplayUtil.getScreenWidth(getActivity()) / 16 * 9;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            videoContainer.setLayoutParams(params);
            updateVideoPosition();
        }
        EventBus.getDefault().post(new EvenbusMessage(getFullScreenAction(), isFull));
    }

    /**
     * Action on which the handler only exits full screen; playback itself is left running.
     */
    public abstract String getPauseAction();

    /**
     * Action on which the handler releases the player.
     */
    public abstract String getReleaseAction();

    /**
     * Action posted with each full-screen change.
     */
    public abstract String getFullScreenAction();

    /**
     * Runs on the main thread because it touches views. Each action string is compared with
     * equals, so a subclass returning null would throw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBusMessage(EvenbusMessage pMessage) {
        if (getPauseAction().equals(pMessage.action)) {
            if (mediaController.isFullScreen) {
                mediaController.exitFullScreen();
            }
        } else if (getReleaseAction().equals(pMessage.action)) {
            releasePlayer();
        }
    }

    @Override
    public int getLayoutId() {
        // This layout must provide every view looked up in initView.
        return R.layout.activity_base_list_refreshlayout_video;
    }
}
