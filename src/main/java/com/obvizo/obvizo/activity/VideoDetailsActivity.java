/*
 * Shows one video's details with a 16:9 player box pinned at the top of a list whose header row
 * holds the current video's title, date and tags and whose other rows are recommended videos.
 * Intent extras give the id, category, optional VideoDataInfo and a startY from which the player
 * box slides up into place. Tapping a row's image plays that video inline, with videoLayout moved
 * to follow the row on each scroll and stopped once the row leaves view. Tapping a row's info
 * makes it the current video and reloads the recommendations. Each playVideo reconfigures the
 * shared VideoPlayer through setupPlayer, stopVideo releases it, and full-screen changes arrive
 * from the media controller's listener into setFullScreen.
 */
package com.obvizo.obvizo.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.inteface.VideoDataInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.view.FlowLayout;
import com.obvizo.obvizo.view.Video.NEMediaController;
import com.obvizo.obvizo.view.Video.NEVideoView;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.netease.neliveplayer.sdk.NELivePlayer;

import java.util.List;

/**
 * initContent uses the views found in initView and the fields set by readIntent, so both must have
 * run before it.
 */
public class VideoDetailsActivity extends BaseActivity {

    RelativeLayout contentLayout;
    View titleLayout;
    View bgView;
    View detailsLayout;
    View videoLayout;
    View previewView;
    ImageView videoBack;
    ImageView backButton;
    ListView listView;
    TextView titleView;
    SimpleDraweeView videoImage;

    /**
     * Null when nothing is loaded; setupPlayer assigns it, and stopVideo and onStop clear it.
     */
    VideoPlayer player;
    NEVideoView videoView;
    NEMediaController mediaController;
    ProgressBar progressView;

    View layoutVideo;
    FlowLayout tagFlow;
    TextView dateView;
    TextView infoTitle;

    /**
     * The current video, null until the launching intent or a successful loadDetails supplies it.
     */
    VideoDataInfo videoInfo;
    DetailsAdapter adapter;
    /**
     * Null until the first recommend request succeeds; the adapter adds one header row to its
     * size.
     */
    List<VideoDataInfo> recommendList;

    /**
     * Compared with each recommended item's id to mark which row is the current video.
     */
    int videoId;
    int cateId;
    /**
     * Y offset in pixels from which animateVideoIn slides the player box to 0; 0 means the box
     * appears without sliding.
     */
    int startY;

    /**
     * ListView position of the row playing inline (header counted), or -1 when the video plays in
     * the top box.
     */
    int playingPosition;
    /**
     * Image view of the row playing inline; null when the top box is playing.
     */
    View playingView;

    /**
     * Launches with startY 0, so no slide-in animation and the default window transition.
     */
    public static void launch(Context context, int videoId, int cateid, VideoDataInfo videoDataInfo){
        launch(context, videoId, cateid, videoDataInfo, 0);
    }

    public static void launch(Context context, int videoId, int cateid, VideoDataInfo videoDataInfo, int startY){
        Intent intent = new Intent(context, VideoDetailsActivity.class);
        intent.putExtra("id", videoId);
        intent.putExtra("cate", cateid);
        intent.putExtra("videoDataInfo", videoDataInfo);
        intent.putExtra("startY", startY);
        context.startActivity(intent);

        // With a nonzero startY the system transition is switched off and animateVideoIn provides
        // the motion; the cast requires context to be an Activity in that case.
        if(startY != 0){
            ((Activity)context).overridePendingTransition(0,0);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_details;
    }

    @Override
    protected void initView() {
        contentLayout = findViewById(R.id.rlContent);
        bgView = findViewById(R.id.viewBg);
        detailsLayout = findViewById(R.id.rlVideoDetails);
        videoLayout = findViewById(R.id.rlVideo);
        previewView = findViewById(R.id.rlPreview);

        titleLayout = findViewById(R.id.rlVideoTitle);
        videoBack = findViewById(R.id.ivVideoBack);
        listView = findViewById(R.id.lvData);
        videoImage = findViewById(R.id.ivVideoImage);


        layoutVideo = findViewById(R.id.layout_video);
        videoView = findViewById(R.id.surfaceVideo);
        mediaController = findViewById(R.id.NEController);
        progressView = findViewById(R.id.videoProgress);
        titleView = findViewById(R.id.tvVideoTitle);
        backButton = findViewById(R.id.ivBack);

        int width = DisplayUtil.getScreenWidth(this);
        // Integer division truncates before the multiply: a width of 1080 gives 1080/16 = 67, then
        // 67*9 = 603 px high.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,width/16*9);
        videoLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(width,width/16*9);
        previewView.setLayoutParams(previewParams);
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        // Missing extras give id and category 0, while startY keeps its current value as the
        // default.
        videoId = intent.getIntExtra("id", 0);
        cateId = intent.getIntExtra("cate", 0);
        videoInfo = (VideoDataInfo) intent.getSerializableExtra("videoDataInfo");
        startY = intent.getIntExtra("startY", startY);

    }

    @Override
    protected void initListener() {
        super.initListener();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        videoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In full screen this back arrow only returns to the inline layout; the activity
                // finishes only from the normal layout.
                if(mediaController.isFullScreen){
                    mediaController.exitFullScreen();
                } else {
                    finish();
                }
            }
        });

        // A view keeps only its last click listener, so this handler is the one backButton uses.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mediaController.isFullScreen){
                    mediaController.exitFullScreen();
                } else {
                    finish();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Called on every scroll step, so the inline player is realigned with its row
                // continuously.
                onScrolled();
            }
        });

        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the current video in the top box unless it has no URL or the player
                // already has that same URL.
                if(videoInfo == null || videoInfo.url == null){
                    return;
                }

                if(player != null && videoInfo.url.equals(player.getPlayUrl())){
                    return;
                }

                playVideo(null, -1, videoInfo.url);
                // playVideo with a null view does not move the box, and a prior inline play may
                // have left it offset, so it is pinned to the top here.
                videoLayout.setY(0);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the current video with the one in the new intent and reloads the details, the
        // recommendations and playback for it.
        super.onNewIntent(intent);
        videoId = intent.getIntExtra("id", 0);
        cateId = intent.getIntExtra("cate", 0);
        videoInfo = (VideoDataInfo) intent.getSerializableExtra("videoDataInfo");
        startY = intent.getIntExtra("startY", startY);

        // The list is still null while the first recommend request has not succeeded.
        if(recommendList != null) {
            recommendList.clear();
        }
        if(startY != 0){
            expandVideo();
        } else {
            videoLayout.setVisibility(View.VISIBLE);
        }
        if(recommendList != null) {
            recommendList.clear();
        }
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        bindVideoInfo();
        loadRecommend();
        // With a live player and video info in the new intent, that video is played at once.
        // Otherwise the details are fetched first, and playback starts from loadDetails' success.
        if(player == null || videoInfo == null){
            loadDetails();
        } else {
            playVideo(null, -1, videoInfo.url);
        }
    }

    @Override
    protected void initContent() {
        // The adapter must exist before loadRecommend, because its success handler calls
        // adapter.notifyDataSetChanged.
        listView.setAdapter(adapter = new DetailsAdapter());
        loadRecommend();

        // Without video info from the intent, loadDetails binds and starts playback once its
        // request succeeds.
        if(videoInfo == null){
            loadDetails();
        } else {
            bindVideoInfo();
            playVideo(null, -1, videoInfo.url);
        }

        if(startY != 0){
            expandVideo();
        } else {
            videoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void stopOnPause() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mediaController.isFullScreen) {//全屏
                mediaController.exitFullScreen();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Row 0 is the header for the current video and rows from 1 up are recommended videos, so
     * getCount is at least 1 even with no list.
     */
    class DetailsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if(recommendList == null){
                return 1;
            }
            return recommendList.size()+1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Distinct types for the header (0) and items (1) keep ListView from handing a header
            // view to bindItem or the reverse.
            if(position == 0){
                return 0;
            }
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0){
                return bindHeader(convertView);
            }
            // Item rows are shifted past the header: position 3 maps to recommendList index 2.
            return bindItem(position-1, convertView);
        }

        public View bindHeader(View convertView){
            // The header's title, date and tag views are kept in activity fields, because
            // refreshTags and later header binds reuse them.
            if(convertView == null){
                convertView = LayoutInflater.from(VideoDetailsActivity.this).inflate(R.layout.item_activity_video_details_info, null);
                infoTitle = convertView.findViewById(R.id.tvTitle);
                dateView = convertView.findViewById(R.id.tvDate);
                tagFlow = convertView.findViewById(R.id.flTag);
            }

            // Runs after the fields above are set, since refreshTags writes into tagFlow.
            refreshTags();

            if (videoInfo != null) {
                infoTitle.setText(videoInfo.title == null ? "" : videoInfo.title);
                // Appending "000" multiplies the value by 1000 as text, so 42 becomes "42000"
                // before DateUtil formats it.
                dateView.setText(DateUtil.format(videoInfo.ctime + "000", "yyyy-MM-dd"));
            } else {
                infoTitle.setText("");
                dateView.setText("");
            }
            TextView textView = convertView.findViewById(R.id.tvRecommendText);
            // The recommendation label stays hidden until at least one recommended video is
            // loaded.
            if (recommendList == null || recommendList.size() == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * position is already an index into recommendList, not a ListView position.
         */
        public View bindItem(int position, View convertView) {
            if (convertView == null) {
                convertView = LayoutInflater.from(VideoDetailsActivity.this).inflate(R.layout.item_fragment_video, null);
                SimpleDraweeView imageView = convertView.findViewById(R.id.ivImage);
                int width = DisplayUtil.getScreenWidth((Context) VideoDetailsActivity.this);
                // Uses the same 16:9 size as the player box, so the inline player fits exactly
                // over the row image.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width/16*9);
                imageView.setLayoutParams(layoutParams);
                convertView.findViewById(R.id.viewDiving).setVisibility(View.VISIBLE);
            }

            VideoDataInfo videoDataInfo = recommendList.get(position);
            TextView titleView = convertView.findViewById(R.id.tvTitle);
            TextView playView = convertView.findViewById(R.id.tvNowPlay);
            ImageView playImage = convertView.findViewById(R.id.ivPlay);
            SimpleDraweeView imageView = convertView.findViewById(R.id.ivImage);
            TextView leagueMatchView = convertView.findViewById(R.id.tvLeagueMatch);
            LinearLayout videoTagLayout = convertView.findViewById(R.id.llVideoTag);
            View infoView = convertView.findViewById(R.id.rlVideoInfo);

            bindTags(videoDataInfo.tags, videoTagLayout);

            titleView.setText(videoDataInfo.title == null ? "" : videoDataInfo.title);
            leagueMatchView.setText(videoDataInfo.name == null ? "" : videoDataInfo.name);
            imageView.setImageURI(videoDataInfo.img);
            // Shows the "now playing" label instead of the play icon on the row that is the
            // current video.
            if(videoId == videoDataInfo.id){
                playView.setVisibility(View.VISIBLE);
                playImage.setVisibility(View.GONE);
            } else {
                playView.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
            }
            // The row's data travels in the view tag, so the click handler reads the item for this
            // exact row even after recycling.
            infoView.setTag(videoDataInfo);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records where the box currently sits so that animateVideoIn(false) slides it
                    // from there to the top.
                    startY = (int)videoLayout.getY();

                    videoInfo = (VideoDataInfo) v.getTag();
                    videoId = videoInfo.id;
                    cateId = videoInfo.cateid;


                    refreshTags();
                    bindVideoInfo();
                    // Clearing the list drops the old recommendations from view until
                    // loadRecommend returns the list for the new video.
                    recommendList.clear();
                    DetailsAdapter.this.notifyDataSetChanged();
                    playVideo(null, -1, videoInfo.url);
                    animateVideoIn(false);
                    loadRecommend();
                }
            });

            // Stores the ListView position (index plus one), which the handler turns back into a
            // list index and playingPosition compares with visible positions.
            imageView.setTag(position+1);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    VideoDataInfo data = recommendList.get(pos - 1);

                    VideoDetailsActivity.this.titleView.setText(data.title == null ? "" : data.title);

                    // A tap on the image that is already playing changes only the title and does
                    // not restart playback.
                    if(playingView == v){
                        return;
                    }
                    playVideo(v, pos, data.url);
                    // Moves the box over the tapped image at once, before any scroll event fires.
                    updateVideoPosition(false);
                }
            });
            return convertView;
        }

        /**
         * Shows at most two tags per row, reusing child views. All children are hidden first, so a
         * recycled row that had two tags and now has one shows only the first again.
         */
        public void bindTags(List<String> tags, LinearLayout linearLayout){
            for(int i=0;i<linearLayout.getChildCount();i++){
                linearLayout.getChildAt(i).setVisibility(View.GONE);
            }
            if(tags == null){
                return;
            }

            int dimension = DisplayUtil.dp2px(VideoDetailsActivity.this, 5.0F);
            for(int i=0;i<tags.size() && i<2;i++){
                String name = tags.get(i);
                View view;
                if(linearLayout.getChildCount() > i){
                    view = linearLayout.getChildAt(i);
                    view.setVisibility(View.VISIBLE);
                } else {
                    // A new tag view gets a 10 dp right margin (twice 5 dp) and a single line
                    // capped at 6 ems.
                    view = LayoutInflater.from(VideoDetailsActivity.this).inflate(R.layout.item_activity_details_tag, null);
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(params);
                    params.setMargins(0, 0, dimension*2, 0);
                    TextView tagTextItem = view.findViewById(R.id.tvName);
                    tagTextItem.setMaxEms(6);
                    tagTextItem.setText(name);
                    tagTextItem.setSingleLine(true);
                }

                TextView tagTextItem = view.findViewById(R.id.tvName);
                tagTextItem.setText(name);
                view.setTag(name);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        VideoTagListActivity.launch(VideoDetailsActivity.this, tag);
                    }
                });
                // Reused children already have this layout as parent, so only freshly inflated
                // views are added.
                if(view.getParent() == null){
                    linearLayout.addView(view);
                }
            }
        }
    }

    public void expandVideo(){
        animateVideoIn(true);
    }

    /**
     * Slides videoLayout from startY to 0 over 600 ms. With fadeIn, the details and preview stay
     * hidden during the slide while bgView fades from 0 to 1 alpha. When the slide ends the box is
     * pinned at 0, the hidden views are shown again and the controller appears.
     */
    public void animateVideoIn(boolean fadeIn){
        View moveView = findViewById(R.id.move_layout);

        moveView.setBackgroundColor(Color.TRANSPARENT);

        if(fadeIn){
            detailsLayout.setVisibility(View.GONE);
            previewView.setVisibility(View.GONE);
        }

        // The "y" property animates through View.setY, the same value that updateVideoPosition
        // sets.
        ObjectAnimator videoAnimator = ObjectAnimator.ofFloat(videoLayout, "y", startY, 0);
        ObjectAnimator bgAnimator = ObjectAnimator.ofFloat(bgView, "alpha", 0f, 1f);

        AnimatorSet animSet = new AnimatorSet();
        if(fadeIn) {
            animSet.play(videoAnimator).with(bgAnimator);
        } else {
            animSet.play(videoAnimator);
        }
        animSet.setDuration(600);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                videoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                videoLayout.setY(0);
                previewView.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.VISIBLE);

                mediaController.show();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animSet.start();
    }

    /**
     * Places the box over the playing row by turning the image's screen y into contentLayout
     * coordinates: an image at 700 on screen with content at 200 gives y = 500.
     */
    public void updateVideoPosition(boolean stopOnHidden){
        // No-op while the top box plays (no playingView) or while in full screen, where the box
        // must stay at 0.
        if(playingView == null || mediaController.isFullScreen){
            return;
        }

        int[] location = new int[2];
        playingView.getLocationOnScreen(location);
        int y = location[1];

        int[] contentLocation = new int[2];
        contentLayout.getLocationOnScreen(contentLocation);
        y -= contentLocation[1];

        videoLayout.setY(y);
        if(stopOnHidden){
            // playingPosition counts the header, matching ListView's first and last visible
            // positions.
            if(playingPosition < listView.getFirstVisiblePosition() || playingPosition > listView.getLastVisiblePosition()){
                stopVideo();
            }
        }
        if(stopOnHidden){
            // Stops once the box is fully above or below the content: with height 603 and y =
            // -610, -7 < 0 stops playback.
            if(y + videoLayout.getHeight() < 0 || y >= contentLayout.getHeight()){
                stopVideo();
            }
        }
    }

    public void onScrolled(){
        updateVideoPosition(true);
    }

    /**
     * With no current video, the title and image are cleared so the previous video's details do
     * not remain.
     */
    public void bindVideoInfo(){
        if(videoInfo == null){
            titleView.setText("");
            videoImage.setImageURI("");
            return ;
        }

        titleView.setText(videoInfo.title == null ? "" : videoInfo.title);
        videoImage.setImageURI(videoInfo.img);
    }

    public void setupPlayer(){
        // VideoPlayer.getInstance supplies the one shared player, and each playVideo reattaches
        // this activity's views and listeners to it.
        player = VideoPlayer.getInstance();
        mediaController.setSnapshotVisible(false);
        mediaController.setMuteVisible(false);
        mediaController.setScaleVisible(false);
        mediaController.setFullScreenVisible(true);
        mediaController.setBackVisible(false);
        mediaController.setTitleVisible(false);
        mediaController.setTitle(false, "");
        videoView.setMediaController(mediaController);
        player.setProgressView(progressView);
        player.setMediaController(mediaController);
        player.setProgressView(progressView);
        player.setVideoView(videoView);
        player.setMediaType("videoondemand");
        mediaController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean isFullScreen) {
                setFullScreen(isFullScreen);
            }
        });
        // The title bar shows and hides together with the controller.
        mediaController.setOnShownListener(new NEMediaController.OnShownListener() {
            @Override
            public void onShown() {
                titleLayout.setVisibility(View.VISIBLE);
            }
        });

        mediaController.setOnHiddenListener(new NEMediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                titleLayout.setVisibility(View.GONE);
            }
        });

        player.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer mp) {
                // On completion the player is released and the box hidden, as on any stop.
                stopVideo();
            }
        });

        player.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer mp, int what, int extra) {
                stopVideo();
                // Shows the error toast unless the player and both codes are all empty.
                if (mp != null || what != 0 || extra != 0) {
                    showToast(getResources().getString(R.string.video_error));
                }
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
    }

    /**
     * A null view plays in the fixed top box with the back arrow; a row image plays inline with
     * the row title shown. previewView is moved to child index 2 or 3 of contentLayout, which
     * changes which siblings draw above it, since later children draw on top.
     */
    public void playVideo(View view, int position, String url){

        playingView = view;
        if(playingView == null){
            videoBack.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            titleLayout.setBackgroundColor(Color.TRANSPARENT);
            titleLayout.setVisibility(View.VISIBLE);

            if(contentLayout.indexOfChild(previewView) != 2) {
                contentLayout.removeView(previewView);
                contentLayout.addView(previewView, 2);
            }
        } else {
            videoBack.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.nemediacontroller_title_bg));
            titleLayout.setVisibility(View.VISIBLE);

            if(contentLayout.indexOfChild(previewView) != 3) {
                contentLayout.removeView(previewView);
                contentLayout.addView(previewView, 3);
            }
        }

        // Kept for updateVideoPosition's visibility check; -1 for the top box.
        playingPosition = position;

        videoLayout.setVisibility(View.VISIBLE);
        setupPlayer();
        player.play(this, url);
    }

    /**
     * Clears playingView, leaves full screen, hides the box and releases the player; the null
     * check lets it run when no player exists.
     */
    public void stopVideo(){
        playingView = null;

        if(mediaController.isFullScreen){
            mediaController.exitFullScreen();
        }
        videoLayout.setVisibility(View.GONE);
        if(player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(player != null) {
            // Resumes only a player that onPause paused, not one that is still buffering or was
            // never started.
            if(player.isPaused()) {
                player.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(player != null) {
            player.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is fully released on stop, so returning to the activity shows no playing video
        // until the user starts one again.
        stopVideo();
        player = null;
    }

    /**
     * Full screen fills contentLayout with the box at y 0, hides the details and uses immersive
     * mode. Leaving it restores the 16:9 box, portrait orientation and the title style for top or
     * inline play.
     */
    public void setFullScreen(boolean isFullScreen){
        if(isFullScreen){
            videoLayout.setY(0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoLayout.setLayoutParams(params);
            detailsLayout.setVisibility(View.GONE);

            titleLayout.setVisibility(View.VISIBLE);
            videoBack.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);

            videoView.isFullScreen = true;
            // landscape only when the video is at least as wide as it is high
            if(player.videoWidth >= player.videoHeight) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // This is the same 16:9 height computed in initView, so the inline size matches the
            // original layout.
            int height = DisplayUtil.getScreenWidth(this) / 16 * 9;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            videoLayout.setLayoutParams(params);
            detailsLayout.setVisibility(View.VISIBLE);

            if(playingView == null){
                videoBack.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                titleLayout.setBackgroundColor(Color.TRANSPARENT);
            } else {
                videoBack.setVisibility(View.GONE);
                titleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.nemediacontroller_title_bg));
            }

            videoView.isFullScreen = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // Realigns the box with its inline row; for the top box playingView is null and this
            // does nothing.
            updateVideoPosition(false);
        }
    }



    /**
     * Rebuilds every tag of the current video in tagFlow on each call. tagFlow is assigned in
     * bindHeader, so the header row must have been bound before this runs.
     */
    public void refreshTags(){
        tagFlow.removeAllViews();
        if(videoInfo == null || videoInfo.tags == null){
            return;
        }

        int dimension = DisplayUtil.dp2px(this, 5.0F);
        for(String tag : videoInfo.tags) {

            View view = LayoutInflater.from(this).inflate(R.layout.item_activity_details_tag, null);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            // Right and bottom margins of 10 dp separate tags both within a line and between
            // wrapped lines.
            params.setMargins(0, 0, dimension*2, dimension*2);

            TextView tagTextItem = view.findViewById(R.id.tvName);
            tagTextItem.setText(tag);
            view.setTag(tag);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    VideoTagListActivity.launch(VideoDetailsActivity.this, tag);
                }
            });
            tagFlow.addView(view);
        }
    }

    public void loadRecommend(){
        // Requests recommendations for the current id and category, sent as strings. On error the
        // list and view are left unchanged.
        HttpManage.request(HttpManage.createApi().video_recommend_list(videoId+"", cateId+""), this, false, new HttpManage.ResultListener<List<VideoDataInfo>>() {
            @Override
            public void success(List<VideoDataInfo> list) {
                recommendList = list;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void error(int errorCode, String msg) {

            }
        });
    }

    public void loadDetails(){
        // The detail endpoint takes the video id in its path, so videoId must be set before the
        // call.
        String url = UrlConfig.getBaseIP() + "v1/videos/detail/" + videoId + ".json";
        HttpManage.request(HttpManage.createApi().video_details(url), this, true, new HttpManage.ResultListener<List<VideoDataInfo>>() {
            @Override
            public void success(List<VideoDataInfo> details) {
                // Only the first element of the returned list is used as the current video.
                videoInfo = details.get(0);
                adapter.notifyDataSetChanged();

                bindVideoInfo();
                playVideo(null, -1, videoInfo.url);
            }

            @Override
            public void error(int errorCode, String msg) {

            }
        });
    }
}
