/*
 * Shows a paged list of videos for one tag and plays a tapped video inline. A single shared player
 * container floats over the tapped row's thumbnail. Scroll and refresh-drag callbacks call
 * updateVideoPosition, which moves that container with the row and stops playback once the row
 * leaves the list. Tapping a tag chip, or receiving a new intent, replaces tag, clears videoList,
 * resets pageIndex and calls loadData. Tapping a row's info area opens the details screen. If a
 * video is playing at that moment, stopOnPause is cleared so the following onPause hides the
 * container without releasing the player.
 */
package com.obvizo.obvizo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleListActivity2;
import com.obvizo.obvizo.inteface.VideoDataInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.view.Video.NEMediaController;
import com.obvizo.obvizo.view.Video.NEVideoView;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.netease.neliveplayer.sdk.NELivePlayer;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频按标签搜索列表
 */
public class VideoTagListActivity extends BaseTitleListActivity2 {

	/**
	 * Layout for the tag list; it also holds the video overlay views looked up in initView.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.activity_video_tag;
	}

	//*************************************************** 播放控件变量
	//视频播放父布局
	protected RelativeLayout videoContainer;
	//视频播放控件
	protected NEVideoView videoView;
	//控制器
	protected NEMediaController mediaController;
	//播放器控制器
	protected VideoPlayer playerController;
	//加载进度
	protected View progressView;

	//放中间的当前视频播放标题
	protected TextView videoTitleView;
	//列表容器
	protected View listContainer;
	//当前播放视频所在的控件
	protected View playingView;
	//当前播放视频所在的位置
	protected int playingPosition;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new tag replaces the current one. Clearing the list and zeroing pageIndex makes
		// loadData request page 1, which the callbacks treat as a refresh.
		tag = intent.getStringExtra("tag");
		videoList.clear();
		pageIndex = 0;
		setTitle(tag);
		loadData();
	}
	@Override
	public void onPause(){
		super.onPause();
		// stopOnPause is normally true, so pausing stops and releases playback. When it is false,
		// the details page was opened while playing. In that case the container is only hidden and
		// the references are dropped without calling release, and the flag is reset so the next
		// pause stops normally.
		if (stopOnPause) {
			stopVideo();
		}else {
			videoContainer.setVisibility(View.GONE);
			stopOnPause=true;
			playerController=null;
			playingView=null;
		}

	}

	/**
	 * The "tag" extra set here is read back by readIntent and onNewIntent.
	 */
	public static void launch(Context context, String tag) {
		Intent intent = new Intent(context, VideoTagListActivity.class);
		intent.putExtra("tag", tag);
		context.startActivity(intent);
	}

	@Override
	protected void initView() {
		super.initView();

		// listContainer is the reference view whose screen top updateVideoPosition subtracts from
		// the row's top.
		listContainer=contentContainer;
		videoContainer = findViewById(R.id.rlVideo);
		videoView = findViewById(R.id.surfaceVideo);
		mediaController = findViewById(R.id.NEController);
		progressView = findViewById(R.id.videoProgress);

		// tvTitle is looked up inside the video container on purpose, because the row layout uses
		// the same id for its own title.
		videoTitleView = videoContainer.findViewById(R.id.tvTitle);
	}

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		tag = intent.getStringExtra("tag");
	}

	@Override
	protected void initListener() {
		super.initListener();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// onScroll fires for each scroll step, so the floating player follows the row
				// continuously.
				updateVideoPosition();

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

		// A refresh or load-more drag moves the list content without triggering list scroll
		// callbacks, so header and footer movement also repositions the player. The other
		// callbacks do nothing.
		refreshLayout.setOnMultiPurposeListener(new com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener() {

			@Override
			public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight,
					int maxDragHeight) {
				updateVideoPosition();

			}

			@Override
			public void onFooterMoving(RefreshFooter footer, boolean isDragging, float percent, int offset, int footerHeight,
					int maxDragHeight) {
				updateVideoPosition();
			}

			@Override
			public void onHeaderReleased(RefreshHeader header, int headerHeight, int extendHeight) {

			}

			@Override
			public void onHeaderStartAnimator(RefreshHeader header, int headerHeight, int extendHeight) {

			}

			@Override
			public void onFooterReleased(RefreshFooter footer, int footerHeight, int extendHeight) {

			}

			@Override
			public void onFooterStartAnimator(RefreshFooter footer, int footerHeight, int extendHeight) {

			}

			@Override
			public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

			}

			@Override
			public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

			}

			@Override
			public void onRefresh(@NonNull RefreshLayout refreshLayout) {

			}

			@Override
			public void onHeaderFinish(RefreshHeader header, boolean success) {

			}

			@Override
			public void onFooterFinish(RefreshFooter footer, boolean success) {

			}
		});

	}

	@Override
	protected void initContent() {
		super.initContent();
		// The height is 16:9 of screen width, with the division done first. For example, 1080 / 16
		// = 67, then 67 * 9 = 603. getItemView sizes thumbnails with the same formula, so the
		// overlay exactly covers a thumbnail.
		int videoHeight = DisplayUtil.getScreenWidth(this) / 16 * 9;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight);
		videoContainer.setLayoutParams(layoutParams);
		setTitle(tag);
		setLoadMoreEnabled(true);
		setRefreshEnabled(true);
		setListPadding(0, DisplayUtil.dp2px(this, 10.0F));
		setDividerStyle(DisplayUtil.dp2px(this, 5.0F), getResources().getColor(R.color.bg));
		loadData();
	}

	//*******************************************************播放视频逻辑
	List<VideoDataInfo> videoList;

	String tag;
	/**
	 * 播放视频
	 */
	public void playVideo(View parent, int position, String url) {
		// Shows the container and records the row view and position. It then positions the overlay
		// and wires the shared VideoPlayer instance to this screen's three views and listeners.
		// Completion and error both end in stopVideo.
		Log.e("playplay", "--------------play");
		videoContainer.setVisibility(View.VISIBLE);
		playingView = parent;
		playingPosition = position;
		// The overlay is placed right away because no scroll event may arrive before playback
		// starts.
		updateVideoPosition();
		//获取播放器控制器
		playerController = VideoPlayer.getInstance();
		//设置3个部件
		playerController.setMediaController(mediaController);
		playerController.setVideoView(videoView);
		playerController.setProgressView(progressView);
		//设置视频View的控制器
		videoView.setMediaController(mediaController);

		//设置播放器控制器的视频格式
		playerController.setMediaType("videoondemand");
		//设置视频的直播相关信息
		//控制器（注：控制器VIEW 和控制器Model）
		mediaController.setTitle(false, "");
		//控制器同步到VIEW和播放器
		mediaController.syncToPlayer(true);

		//收藏和点赞按钮
		mediaController.setCollectVisible(false);
		mediaController.setLikeVisible(false);
		//全屏监听
		mediaController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
			@Override
			public void onFullScreen(boolean isFullScreen) {
				//全屏切换
				setFullScreen(isFullScreen);
				// Outside these toggles, the title's visibility follows the controller's shown and
				// hidden callbacks.
				if (mediaController.getVisibility() == View.VISIBLE) {
					videoTitleView.setVisibility(View.VISIBLE);
				}
			}
		});
		//控制器显示监听
		mediaController.setOnShownListener(new NEMediaController.OnShownListener() {
			@Override
			public void onShown() {
				videoTitleView.setVisibility(View.VISIBLE);
			}
		});
		//控制器隐藏监听
		mediaController.setOnHiddenListener(new NEMediaController.OnHiddenListener() {
			@Override
			public void onHidden() {
				videoTitleView.setVisibility(View.GONE);
			}
		});
		//播放完成监听
		playerController.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
			@Override
			public void onCompletion(NELivePlayer nelp) {
				stopVideo();
			}
		});

		//播放出错监听
		playerController.setOnErrorListener(new NELivePlayer.OnErrorListener() {
			@Override
			public boolean onError(NELivePlayer mp, int what, int extra) {
				stopVideo();
				// The toast is skipped only when the player is null and both codes are 0. Playback
				// is stopped in every case.
				if (mp != null || what != 0 || extra != 0) {
					showToast(getResources().getString(R.string.video_error));
				}
				return true;
			}
		});
		//开始播放
		playerController.play(this, url);
	}

	/**
	 * 停止视频播放
	 */
	public void stopVideo() {
		// Clearing playingView first turns updateVideoPosition into a no-op. It also lets the same
		// thumbnail start playback again, because of the playingView != view check in the click
		// handler.
		playingView = null;
		if (mediaController.isFullScreen) {
			mediaController.exitFullScreen();
		}
		videoContainer.setVisibility(View.GONE);
		// stopVideo also runs when nothing is playing (tag change, onPause, scrolling), so the
		// player may already be null.
		if (playerController != null) {
			playerController.release();
			playerController = null;
		}
	}
	//onPause时是否停止播放（跳转到详情页继续播放时为false）
	boolean stopOnPause=true;
	/**
	 * 根据VideoView所在Item的位置，更新VideoView的位置，实现视频跟随滑动
	 */
	public void updateVideoPosition() {
		// This does nothing when no video is playing. In full screen the container fills the
		// window at y 0, so row tracking is skipped.
		if (playingView != null) {
			if (mediaController.isFullScreen) {
				return;
			}
			int[] location = new int[2];
			playingView.getLocationOnScreen(location);
			int rowY = location[1];

			int[] listLocation = new int[2];
			listContainer.getLocationOnScreen(listLocation);
			int listY = listLocation[1];
			// Example: the row's top is at screen y 400 and the list's top is at 250, so the
			// container's y becomes 150.
			int offsetY = rowY - listY;
			videoContainer.setY(offsetY);

			// Once the row is outside the adapter's visible range, its view can be recycled for
			// another item, so tracking it would follow the wrong row.
			if (playingPosition < listView.getFirstVisiblePosition()
					|| playingPosition > listView.getLastVisiblePosition()) {
				stopVideo();
			}

			// Stops when the container is entirely above the list or starts at or below its
			// bottom. Example: with height 603 and offsetY -610, 603 + (-610) = -7 < 0, so
			// playback stops.
			if ((videoContainer.getHeight() + offsetY) < 0 || offsetY >= listContainer.getHeight()) {
				stopVideo();
			}
		}

	}
	/**
	 * 全屏切换
	 */
	public void setFullScreen(boolean isFullScreen) {
		// Landscape is requested only if the video is at least as wide as it is tall, or if no
		// player instance exists yet; tall videos keep the current orientation. The title bar and
		// list are hidden, and the container fills its parent at y 0.
		if (isFullScreen) {
			if (VideoPlayer.hasInstance()) {
				VideoPlayer videoPlayer = VideoPlayer.getInstance();
				if (videoPlayer.videoWidth >= videoPlayer.videoHeight) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			titleBar.setVisibility(View.GONE);
			((View) refreshLayout).setVisibility(View.GONE);
			videoView.isFullScreen = true;
			videoContainer.setY(0);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			videoContainer.setLayoutParams(layoutParams);
		} else {
			// Returns to portrait, restores the 16:9 height and shows the title bar and list
			// again. It then calls updateVideoPosition to move the container back over its row.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			titleBar.setVisibility(View.VISIBLE);
			((View) refreshLayout).setVisibility(View.VISIBLE);
			videoView.isFullScreen = false;
			int videoHeight = DisplayUtil.getScreenWidth(this) / 16 * 9;
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight);
			videoContainer.setLayoutParams(layoutParams);
			updateVideoPosition();
		}

	}

	@Override
	public int getItemCount() {
		// videoList stays null until the first successful load.
		return videoList == null ? 0 : videoList.size();
	}

	@Override
	public View getItemView(int i, View view, ViewGroup viewGroup) {
		// Thumbnail sizing happens only when a row is inflated; recycled rows keep it.
		if (view == null) {
			view = LayoutInflater.from(this).inflate(R.layout.item_fragment_video, null);
			SimpleDraweeView simpleDraweeView = view.findViewById(R.id.ivImage);
			int width = DisplayUtil.getScreenWidth(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width
					/ 16 * 9);
			simpleDraweeView.setLayoutParams(layoutParams);
		}
		VideoDataInfo dataInfo = videoList.get(i);
		TextView titleView = view.findViewById(R.id.tvTitle);
		SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
		TextView tvLeagueMatch = view.findViewById(R.id.tvLeagueMatch);
		LinearLayout llVideoTag = view.findViewById(R.id.llVideoTag);
		View rlVideoInfo=view.findViewById(R.id.rlVideoInfo);
		bindTags(dataInfo.tags, llVideoTag);
		titleView.setText(dataInfo.title == null ? "" : dataInfo.title);
		tvLeagueMatch.setText(dataInfo.name == null ? "" : dataInfo.name);
		ivImage.setImageURI(dataInfo.img);

		// Each bind refreshes the tag, so a recycled row reports the item it currently shows.
		rlVideoInfo.setTag(dataInfo);
		rlVideoInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VideoDataInfo dataInfo = (VideoDataInfo) view.getTag();
				int[] location = new int[2];
				videoContainer.getLocationOnScreen(location);
				// This is the container's screen top minus the status bar height. It is passed to
				// the details page only when a video is playing.
				int top = location[1] - DisplayUtil.getStatusBarHeight(VideoTagListActivity.this);
				if (playerController != null && playerController.isPlaying()) {
					// Keeps the next onPause from releasing the player.
					stopOnPause=false;
					// 跳转到视频详情页
					VideoDetailsActivity.launch(VideoTagListActivity.this, dataInfo.id, dataInfo.cateid,dataInfo,top);
				}else{
					VideoDetailsActivity.launch(VideoTagListActivity.this, dataInfo.id, dataInfo.cateid,dataInfo);
				}

			}
		});


		ivImage.setTag(i);
		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (int) view.getTag();
				VideoDataInfo dataInfo = videoList.get(position);
				videoTitleView.setText(dataInfo.title == null ? "" : dataInfo.title);
				// Tapping the thumbnail that is already playing does not restart it; only the
				// title text is reset.
				if (playingView != view) {
					playVideo(view, position, dataInfo.url);
				}
			}
		});

		return view;
	}

	/**
	 * Reuses a recycled row's chip views. All chips are hidden first, then up to the first two
	 * tags are shown, and a chip is inflated only when the row has fewer children than needed.
	 * Example: a row that had 2 chips bound to 1 tag reuses chip 0 and leaves chip 1 hidden. An
	 * empty list hides every chip.
	 */
	public void bindTags(List<String> tags, LinearLayout mLLTag) {
		for (int k = 0; k < mLLTag.getChildCount(); k++) {
			mLLTag.getChildAt(k).setVisibility(View.GONE);
		}
		int space = DisplayUtil.dp2px(this, 5.0F);
		for (int i = 0; i < tags.size() && i < 2; i++) {
			String name = tags.get(i);
			View v;
			ViewGroup.MarginLayoutParams layoutParams;
			if (mLLTag.getChildCount() > i) {
				v = mLLTag.getChildAt(i);
				v.setVisibility(View.VISIBLE);
			} else {
				v = LayoutInflater.from(this).inflate(R.layout.item_activity_details_tag, null);
				layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				v.setLayoutParams(layoutParams);
				// The margin is set on the same params object already attached, which gives a 10dp
				// gap after each chip.
				layoutParams.setMargins(0, 0, space * 2, 0);
				TextView tvName = v.findViewById(R.id.tvName);
				tvName.setMaxEms(6);
				tvName.setSingleLine(true);
				tvName.setBackgroundResource(R.drawable.shape_rect_black_r50_hollow);
			}
			TextView tvName = v.findViewById(R.id.tvName);
			tvName.setText(name);
			v.setTag(name);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String aTag = (String) v.getTag();
					// Tapping the chip of the current tag does nothing. Any other tag stops
					// playback, switches the tag, clears the list and reloads from page 1.
					if (!aTag.equals(tag)) {
						pageIndex = 0;
						stopVideo();
						tag=aTag;
						setTitle(tag);
						videoList.clear();
						loadData();
					}
				}
			});
			// Only newly inflated chips lack a parent; reused ones are already in the row.
			if (v.getParent() == null) {
				mLLTag.addView(v);
			}
		}
	}

	@Override
	public void loadData() {
		// The full-screen loading state appears only for a first load into an empty list, which
		// includes after a tag switch.
		if (pageIndex == 0 && (videoList == null || videoList.size() == 0)) {
			errorLayout.showLoading();
		}
		// pageIndex is raised before the request, so the first request is page 1. The callbacks
		// use pageIndex == 1 to tell a refresh from a load-more. A failed load-more steps it
		// back, so the next load-more asks for the same page again.
		pageIndex++;
		// A reply for a tag the user has since left is dropped.
		final String requestTag = tag;
		HttpManage.request(HttpManage.createApi().video_list(null, pageIndex, tag,
				null), this, false, new HttpManage.ResultListener<List<VideoDataInfo>>() {
			@Override
			public void success(List<VideoDataInfo> body) {
				if (!TextUtils.equals(requestTag, tag)) {
					return;
				}
				handleVideos(body);
			}

			@Override
			public void error(int code, String errorMsg) {
				if (!TextUtils.equals(requestTag, tag)) {
					return;
				}
				// With items already shown, a failure leaves them in place and only ends the
				// refresh or load-more.
				if (videoList == null || videoList.size() == 0) {
					if (code == 0) {
						errorLayout.showMessage(getString(R.string.data_error));
					} else {
						errorLayout.showMessageWithIcon(getString(R.string.data_net_error),
								R.mipmap.icon_no_network);
					}
				}
				if (pageIndex == 1) {
					finishRefresh(false);
				} else {
					finishLoadMore(false);
					pageIndex--;
				}
			}

			public void handleVideos(List<VideoDataInfo> body) {
				// A null body is treated as a data error, and code 0 selects the data_error
				// message.
				if (body == null) {
					error(0, null);
					return;
				}
				if (videoList == null) {
					videoList = new ArrayList<VideoDataInfo>();
				}
				// Page 1 replaces the list; later pages append to it.
				if (pageIndex == 1) {
					videoList.clear();
				}
				videoList.addAll(body);
				if (pageIndex == 1) {
					finishRefresh(true);
				} else {
					// An empty later page marks the footer as having no more data.
					if (body.size() != 0) {
						finishLoadMore(true);
					} else {
						finishLoadMoreNoData();
					}
				}
				if (videoList == null || videoList.size() == 0) {
					errorLayout.showMessage(getString(R.string.no_data));
				}else {
					errorLayout.showContent();
				}
				notifyDataChanged();
			}
		});
	}


}
