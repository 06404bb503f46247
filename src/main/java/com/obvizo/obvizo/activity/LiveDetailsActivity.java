/*
 * Runs one live room: it reads a room number, loads the room details over HTTP and plays the
 * stream through the shared VideoPlayer singleton. Chat, anchor, other-live, data and ranking
 * pages sit in a ViewPager, and barrage and gift overlays are fed by IM broadcasts and EventBus
 * events. The details field is the shared state: the HTTP callbacks fill and refresh it, while the
 * receiver, the EventBus subscriber and the cached fragments read it. onLoad needs the views bound
 * in initView and the listeners and pager adapter set in initListener, so those must run before
 * it. Back navigation, casting to a DLNA device and picture-in-picture (or a float window below
 * Android O) decide whether playback survives leaving the screen.
 */
package com.obvizo.obvizo.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.adapter.AnchorAdapter;
import com.obvizo.obvizo.animation.LayoutHeightProperty;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.cyberlink.DLNAService;
import com.obvizo.obvizo.cyberlink.DlnaCastController;
import com.obvizo.obvizo.cyberlink.DlnaManager;
import com.obvizo.obvizo.db.greendao.GreenDaoHelper;
import com.obvizo.obvizo.db.greendao.LiveInfoDao;
import com.obvizo.obvizo.dialog.BaseListDialogFragment;
import com.obvizo.obvizo.dialog.CustomDialog;
import com.obvizo.obvizo.dialog.DataWebFragmnetDialog;
import com.obvizo.obvizo.dialog.GiftDialog;
import com.obvizo.obvizo.dialog.InputBarrageDialog;
import com.obvizo.obvizo.dialog.MatchListFragmnetDialog;
import com.obvizo.obvizo.dialog.SearchDLNADialog;
import com.obvizo.obvizo.dialog.SelectAnchorDialog;
import com.obvizo.obvizo.dialog.VideoClarityListDialog;
import com.obvizo.obvizo.dialog.WXCodeDialog;
import com.obvizo.obvizo.fragment.LiveAnchorFragment;
import com.obvizo.obvizo.fragment.LiveChatFragment;
import com.obvizo.obvizo.fragment.LiveDetailsOtherLiveFragment;
import com.obvizo.obvizo.fragment.WebDataFragment;
import com.obvizo.obvizo.helper.GiftDialogHelper;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.LiveDetailsData;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.model.LiveUser;
import com.obvizo.obvizo.model.MatchScore;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.model.im.ImMessage;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.PipService;
import com.obvizo.obvizo.service.im.ImService;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.ImageLoader;
import com.obvizo.obvizo.util.MatchScoreManager;
import com.obvizo.obvizo.util.NetworkUtil;
import com.obvizo.obvizo.util.SpacesItemDecoration;
import com.obvizo.obvizo.util.UserManager;
import com.obvizo.obvizo.view.BarrageController;
import com.obvizo.obvizo.view.GiftPlayLayout;
import com.obvizo.obvizo.view.LabelTabView;
import com.obvizo.obvizo.view.StrokeTextView;
import com.obvizo.obvizo.view.Video.FiveMinuteTimer;
import com.obvizo.obvizo.view.Video.NEMediaController;
import com.obvizo.obvizo.view.Video.NEVideoView;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.netease.neliveplayer.sdk.NELivePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.cybergarage.upnp.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity keeps only one live room at a time; onNewIntent swaps rooms in place by resetting
 * the room state and re-running onLoad.
 */
public class LiveDetailsActivity extends BaseActivity {
    /**
     * View references are bound once in initView and never reassigned, except dlnaLayout, which
     * initView looks up twice.
     */
    View titleToolsLayout;
    View dlnaLayout;
    View videoTitleLayout;
    View videoLayout;
    View videoProgressView;
    View followLayout;
    LinearLayout contentGroup;
    NEVideoView videoView;
    NEMediaController mediaController;
    ImageView backButton;
    ImageView projectionButton;
    ImageView shareButton;
    TextView titleText;
    TextView switchLineText;
    TextView otherInfoText;
    CheckBox videoLockBox;
    View dataLayout;
    TextView homeNameText;
    TextView scoreText;
    TextView visitingNameText;
    TextView anchorNameText;
    TextView viewerText;
    TextView followText;
    SimpleDraweeView homeLogo;
    SimpleDraweeView visitingLogo;
    SimpleDraweeView anchorHead;
    ViewPager viewPager;
    LabelTabView<String> tabView;
    ImageView matchDataButton;
    View matchView;
    View anchorLayout;
    View anchorListLayout;
    RecyclerView anchorRecyclerView;
    DanmakuView danmakuView;
    BarrageController barrageController;
    ImageView matchButton;
    View videoContainer;

    /**
     * Captured once in initData; screenWidth is reused when leaving picture-in-picture to rebuild
     * the 16:9 video height without querying the display again.
     */
    int screenWidth;
    int screenHeight;
    /**
     * The order of these titles fixes the page positions 0 to 4 that DetailsPagerAdapter.getItem
     * switches on and that other methods use as fragmentCache keys.
     */
    List<String> tabTitles;
    /**
     * Index 0 selects the flv_hd stream and index 1 the flv_sd stream in playVideo, so
     * currentClarity must equal one of these entries.
     */
    List<String> clarityNames;
    /**
     * Starts at the first clarity entry, so the first playback uses the flv_hd address.
     */
    String currentClarity = "超清";
    /**
     * Pager fragments keyed by page position; created lazily by DetailsPagerAdapter.getItem and
     * cast by position elsewhere (0 chat, 1 anchor, 2 other lives).
     */
    Map<Integer, Fragment> fragmentCache;

    /**
     * Null until loadLiveDetails succeeds and set back to null by onNewIntent; every reader checks
     * it and its room_info or match_info for null first.
     */
    LiveDetailsData details;
    /**
     * Loaded at most once per not-anchor display: showNotAnchor requests it only while it is null.
     */
    LiveInfo recommendInfo;
    View notAnchorLayout;

    String roomNum;
    /**
     * Comes from the fc value of loadFollowNum and from follow events; it drives the follow button
     * style and stops onResume from reloading the follow state.
     */
    boolean isFollowed;

    GiftPlayLayout giftLayout;
    /**
     * Read from shared preferences with a default of true and later updated by the gift-chat
     * switch event; when false, gifts from other users are not animated.
     */
    boolean isGiftChatOpen;


    ImBroadcastReceiver imReceiver;
    /**
     * Both gift layout param objects are created lazily and reused, so a full-screen toggle only
     * swaps the objects instead of allocating new ones.
     */
    RelativeLayout.LayoutParams fullScreenGiftParams;
    RelativeLayout.LayoutParams belowVideoGiftParams;
    /**
     * Static, so it is shared by every instance of this activity; onDestroy below Android O
     * releases the player only while this flag is true.
     */
    static boolean isPaused = true;
    /**
     * Counts watch time for the once-a-day five-minute report; it is replaced on each onLoad and
     * stopped on destroy or after a successful report.
     */
    FiveMinuteTimer fiveMinuteTimer;

    /****dlna 相关************/
    DlnaCastController dlnaController;
    Device dlnaDevice; // 投影设备
    TextView nowDeviceText;
    TextView nowWifiText;
    TextView changeDeviceText;
    TextView intelligibilityText;
    TextView closeDlnaText;
    /**
     * True while the stream goes to a DLNA device; it blocks picture-in-picture, local resume in
     * onResume and hiding of the video title.
     */
    boolean isCasting;
    /**
     * Cleared when a match is picked from the match list so that the next onPause keeps full
     * screen; onPause then sets it back to true.
     */
    boolean shouldResumeBarrage = true;
    /**
     * Mirrors the platform picture-in-picture state from onPictureInPictureModeChanged; player
     * errors and onStop finish the activity while it is true.
     */
    boolean isInPip;
    LinearLayout matchDataLayout;
    // 礼物
    Map<String, ImMessage> giftMessages;

    /**
     * Uses the accelerometer to flip between the two landscape orientations while the video is
     * full screen and the lock box is unchecked; it never selects portrait, which only
     * setFullScreen(false) requests.
     */
    public class ShakeOrientationListener implements SensorEventListener {


        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // x and y are the gravity components along the device axes in m/s²; 4.5 is about half
            // of gravity, so a device held on its side gives x near ±9.8 and y near 0.
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            if(mediaController.isFullScreen&&!videoLockBox.isChecked()) {
                // Example: x=9.6, y=0.3 with orientation currently reverse landscape switches to
                // landscape; the requested-orientation check skips a repeat request while already
                // in that orientation.
                if (x >= 4.5 && (y<4.5&&y>=-4.5) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    //横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (x <= -4.5&& (y<4.5&&y>=-4.5)&& getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                    //反向横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
     */
    ShakeOrientationListener sensorListener;
    SensorManager sensorManager;

    /**
     * Re-applies the immersive flags whenever window focus changes in full screen, so the bars
     * stay hidden after a dialog or another window takes focus and gives it back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(mediaController.isFullScreen){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_details;
    }

    /**
     * Registers with EventBus and the accelerometer, and both are undone in onDestroy; the IM
     * receiver is only created here, because onStart registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the status bar color needs API 21, hence the version check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.BLACK);
        EventBus.getDefault().register(this);
        imReceiver = new ImBroadcastReceiver();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new ShakeOrientationListener();
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Reuses this instance for another room: it clears the per-room counters and details, releases
     * the player, removes every fragment and reloads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        roomNum = intent.getStringExtra("room_num");
        followCount = 0;
        viewerCount = 0;
        ticketCount = 0;
        details = null;
       // Releasing first stops the previous room's stream before initPlayer and playVideo bind the
       // singleton again.
       VideoPlayer.getInstance().release();
        // 移除所有 fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fmTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Detaching and removing every fragment, not just the pager's, also drops any dialog
        // fragments left over from the previous room.
        for (Fragment fragment : fragments) {
            fmTransaction.detach(fragment);
            fmTransaction.remove(fragment);
        }
        // commitNow runs the removal at once, so the fragments are gone before the adapter is told
        // to refresh below.
        fmTransaction.commitNow();
        // An emptied cache makes getItemPosition return POSITION_NONE, so the pager rebuilds every
        // page for the new room instead of reusing stale ones.
        if (fragmentCache != null)
            fragmentCache.clear();
        if(viewPager!=null) {
            viewPager.setCurrentItem(0);
            // Returning to page 0 and refreshing makes the pager call getItem again, which creates
            // fresh fragments with the new roomNum.
            viewPager.getAdapter().notifyDataSetChanged();
        }
        // onLoad runs with details null, so it first hides the match and room views; the data
        // arrives later in loadLiveDetails.
        onLoad();
        loadFollowNum();
    }

    @Override
    protected void initView() {
        titleToolsLayout = findViewById(R.id.rlTitleTools);
        dlnaLayout = findViewById(R.id.viewDlnaLayout);
        videoTitleLayout = findViewById(R.id.rlVideoTitle);
        contentGroup = findViewById(R.id.llViewGroup);
        videoContainer = findViewById(R.id.rlVideoGroup);
        followLayout = findViewById(R.id.rlFollow);
        anchorRecyclerView = findViewById(R.id.rvAnchor);

        videoLayout = findViewById(R.id.viewVideoLayout);
        videoView = videoLayout.findViewById(R.id.surfaceVideo);
        danmakuView = videoLayout.findViewById(R.id.danmakuView);
        mediaController = videoLayout.findViewById(R.id.NEController);
        videoProgressView = videoLayout.findViewById(R.id.videoProgress);
        backButton = findViewById(R.id.ivBack);
        projectionButton = findViewById(R.id.ivProjection);
        shareButton = findViewById(R.id.ivShare);
        titleText = findViewById(R.id.tvTitle);
        switchLineText = findViewById(R.id.tvSwitchLine);
        otherInfoText = findViewById(R.id.tvOtherInfo);
        videoLockBox = findViewById(R.id.cbVideoLock);
        matchDataButton = findViewById(R.id.ivMatchData);
        matchButton = findViewById(R.id.ivMatch);
        dlnaLayout = findViewById(R.id.viewDlnaLayout);
        nowDeviceText=findViewById(R.id.tvNowDevice);
        nowWifiText=findViewById(R.id.tvNowWifi);
        changeDeviceText=findViewById(R.id.tvChangeDevice);
        intelligibilityText=findViewById(R.id.tvIntelligibility);
        closeDlnaText=findViewById(R.id.tvCloseDlna);
        followText=findViewById(R.id.tvFollowText);

        dataLayout = findViewById(R.id.rlData);
        scoreText = findViewById(R.id.tvScore);
        homeNameText = findViewById(R.id.tvHomeName);
        visitingNameText = findViewById(R.id.tvVisitingName);
        anchorNameText = findViewById(R.id.tvAnchorName);
        viewerText = findViewById(R.id.tvVisitorsNum);
        homeLogo = findViewById(R.id.ivHomeLogo);
        visitingLogo = findViewById(R.id.ivVisitingLogo);
        anchorHead = findViewById(R.id.ivAnchorHead);
        viewPager = findViewById(R.id.vpLiveDetails);

        matchView = findViewById(R.id.rlMatchView);
        anchorLayout = findViewById(R.id.rlAnchor);
        anchorListLayout = findViewById(R.id.llAnchor);

        // The tab strip is bound to the pager here, but its titles and styling are set later in
        // initTabView, which initListener calls.
        tabView = new LabelTabView<>(findViewById(R.id.viewTabType), viewPager);

        // The barrage controller wraps the danmaku view; it is initialized in initListener and fed
        // by type "2" IM messages.
        barrageController = new BarrageController(danmakuView);
        notAnchorLayout = findViewById(R.id.rlNotAnchor);
        giftLayout = findViewById(R.id.llGift);
        matchDataLayout=findViewById(R.id.llMatchData);
    }

    /**
     * Builds the tab titles and clarity names that the pager adapter and playVideo index into,
     * reads the gift-chat switch and sets up the anchor avatar list.
     */
    @Override
    protected void initData() {
        screenWidth = DisplayUtil.getScreenWidth((Context) this);
        screenHeight = DisplayUtil.getScreenHeight((Context) this);
        tabTitles = new ArrayList<>();
        tabTitles.add("聊天");
        tabTitles.add("主播");
        tabTitles.add("直播");
        tabTitles.add("数据");
        tabTitles.add("榜单");
        clarityNames = new ArrayList<>();
        clarityNames.add("超清");
        clarityNames.add("流畅");
        // Defaults to true, so gift animations are shown until the user turns them off.
        isGiftChatOpen = UserManager.SpHelper.getInstance().getBoolean(
                "SP_OPEN_GIFT_CHAT", true);
        initAnchorList();
    }

    /**
     * Only room_num is read here; the liveInfo extra put by start and startNewTask is not used by
     * this method.
     */
    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        roomNum = intent.getStringExtra("room_num");
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Gift animations show only over the chat page; other pages hide the gift layout, and
        // coming back to page 0 re-applies its layout params and visibility.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                if(position!=0)
                    giftLayout.setVisibility(View.GONE);
                else
                    updateGiftLayoutParams();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Back in full screen only leaves full screen. Otherwise, the first time ever the
        // picture-in-picture choice dialog decides; later, enterPip runs and the activity finishes
        // when no small window opened.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mediaController.isFullScreen){
                    mediaController.exitFullScreen();
                }else {
                    // showPipDialogIfNeeded returns true when it has just shown the dialog; the
                    // dialog's buttons then do the exit work, so nothing more happens here.
                    if (!showPipDialogIfNeeded()){
                      boolean pipOpened =  enterPip();
                      // Brings MainActivity forward whether or not a small window opened, so the
                      // app shows the main screen behind any picture-in-picture window.
                      notifyMainActivity();
                        if(!pipOpened)
                        finish();
                    }
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        // Opens the clarity list and hides the media controller so it does not sit over the
        // dialog.
        switchLineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClarityDialog();
                mediaController.hide();
            }
        });
        // Casting needs Wi-Fi because device discovery works on the local network. It leaves full
        // screen first, starts DLNAService and then opens the device search dialog.
        projectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.getNetworkType(LiveDetailsActivity.this) == NetworkUtil.NETWORK_WIFI) {
                    if (mediaController.isFullScreen) {
                        mediaController.exitFullScreen();
                    }
                    Intent intent=new Intent(LiveDetailsActivity.this, DLNAService.class);
                    startService(intent);
                    showDlnaDialog();
                } else {
                    showToast("您未连接到wifi，请连接wifi");
                }
            }
        });
        matchDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data dialog loads details.match_info.data_page_black, so it needs loaded
                // details with that field; before details arrive the button only shows a toast.
                if (details != null && details.match_info != null && details.match_info.data_page_black != null) {
                    mediaController.hide();
                    DataWebFragmnetDialog.showDialog(LiveDetailsActivity.this, details.match_info.data_page_black);
                } else {
                    showToast("暂无数据");
                }
            }
        });
        matchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaController.hide();
                // Selecting a live in the match list clears shouldResumeBarrage, so the pause that
                // follows does not force full screen off.
                MatchListFragmnetDialog.showDialog(LiveDetailsActivity.this, new MatchListFragmnetDialog.MatchSelectListener() {
                    @Override
                    public void onLiveSelected(String roomNum,LiveInfo liveInfo) {
                            shouldResumeBarrage=false;
                    }
                });
            }
        });
        // Same flow as the projection button; it lets the user pick another device while already
        // casting.
        changeDeviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.getNetworkType(LiveDetailsActivity.this) == NetworkUtil.NETWORK_WIFI) {
                    if (mediaController.isFullScreen) {
                        mediaController.exitFullScreen();
                    }
                    Intent intent=new Intent(LiveDetailsActivity.this, DLNAService.class);
                    startService(intent);
                    showDlnaDialog();
                } else {
                    showToast("您未连接到wifi，请连接wifi");
                }
            }
        });
        intelligibilityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Shows the other anchors of the same match as a dropdown near the tapped list and opens
        // the chosen anchor's room through start.
        anchorListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(details==null||details.match_info==null||details.match_info.list==null||details.match_info.list.size()==0)
                {
                    showToast("暂无其他主播");
                    return;
                }
                SelectAnchorDialog selectAnchorDialog=new SelectAnchorDialog();
                // The dropdown's x is the screen width minus 160dp and its y is the view's bottom
                // minus 8dp; on a 1080px screen at density 3, x = 1080 − 480 = 600px.
                int x=DisplayUtil.getScreenWidth((Context) LiveDetailsActivity.this)- DisplayUtil.dp2px(LiveDetailsActivity.this,160f);
                int y= DisplayUtil.getScreenY(view)+view.getHeight()-DisplayUtil.dp2px(LiveDetailsActivity.this,8f);
                selectAnchorDialog.setLocation(x,y);
                selectAnchorDialog.setData(details.match_info.list);
                selectAnchorDialog.setOnSelectListener(new SelectAnchorDialog.OnSelectListener() {
                    @Override
                    public void onSelect(LiveUser liveUser) {
                        LiveDetailsActivity.start(LiveDetailsActivity.this,liveUser.room_num,null);
                    }
                });
                selectAnchorDialog.show(getSupportFragmentManager(),null);
            }
        });
        closeDlnaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopDlna();
            }
        });
        // Disables the follow button until the request ends, since follow re-enables it in both
        // success and error; this keeps a second tap from sending a competing toggle.
        View.OnClickListener onFollowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows or unfollows only when needLogin() returns false.
                if (!needLogin()) {
                    followLayout.setEnabled(false);
                    follow(!isFollowed);
                }
            }
        };
        followLayout.setOnClickListener(onFollowClickListener);
        barrageController.init();
        initTabView();
        // The adapter is set after initTabView has loaded tabTitles, because getCount reads that
        // list.
        viewPager.setAdapter(new DetailsPagerAdapter(getSupportFragmentManager()));
    }

   /**
    * Lets the user pick a DLNA device and then casts. The address comes from the player's current
    * URL, or from flv_hd when the player has none yet.
    */
   public void showDlnaDialog(){
        SearchDLNADialog dialog=new SearchDLNADialog();
        if(details!=null&&details.room_info!=null)
            dialog.setVideoInfo(details.room_info.title,currentClarity);
        dialog.show(getSupportFragmentManager(),"SearchDLNADialog");
        dialog.setOnDeviceSelectedListener(new SearchDLNADialog.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(Device device) {
                // The device is stored in DlnaManager first because startDlna reads it back from
                // there rather than from this callback.
                DlnaManager.getInstance().setSelectedDevice(device);
                String playUrl= VideoPlayer.getInstance().getPlayUrl();
                // An empty or null play URL means nothing has started locally, so flv_hd from the
                // room info is used instead; with no room info the cast is abandoned.
                if(playUrl==null||"".equals(playUrl)){
                    if(details==null||details.room_info==null||details.room_info.flv_hd==null){
                        showToast("很抱歉，未获取到直播地址");
                        return;
                    }
                    playUrl=details.room_info.flv_hd;
                }
                startDlna(playUrl);
              dialog.dismissDialog();
            }
        });
    }

    /**
     * The order matters: the player is bound before the request that may call playVideo, and
     * showMatchInfo and updateRoomInfo first clear the views while details are null; the request's
     * success repeats them with real data.
     */
    @Override
    protected void onLoad() {
        initPlayer();
        loadLiveDetails(roomNum);
        showMatchInfo();
        updateRoomInfo();
        initGiftLayout();
        startWatchTimer();
    }

    /**
     * false restores the video area and the cast button. true replaces the video with a not-anchor
     * panel that shows a random recommended room when one has loaded and a network is present, and
     * otherwise an error text.
     */
    public void showNotAnchor(boolean isShow) {
        if (!isShow) {
            notAnchorLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            projectionButton.setVisibility(View.VISIBLE);
        } else {
            // The first call starts loadRecommendLive; its success calls showNotAnchor(true)
            // again, and that second pass fills the recommendation card.
            if (recommendInfo == null)
                loadRecommendLive(roomNum);
            // Full screen is left first so the panel appears in the portrait layout and the
            // landscape video space is not left blank.
            if (mediaController.isFullScreen) {
                mediaController.exitFullScreen();
            }
            projectionButton.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            notAnchorLayout.setVisibility(View.VISIBLE);
            videoTitleLayout.setVisibility(View.VISIBLE);

            if (recommendInfo != null && recommendInfo.room_num != null && NetworkUtil.getNetworkType(this) != NetworkUtil.NETWORK_NONE) {
                // Builds the sport label: live_type "A" with match "B" gives "A-B", only match "B"
                // gives "B", only live_type "A" gives "A", and both null give "".
                String types = "";
                LiveInfo data = recommendInfo;
                types = types + (data.live_type == null ? "" : data.live_type);
                types = "".equals(types)?(types+ (data.match == null ? "" : data.match)) :(types+ (data.match == null ? "" : ("-" + data.match)));
                ((TextView) notAnchorLayout.findViewById(R.id.tvSportsType)).setText(types);
                ((TextView) notAnchorLayout.findViewById(R.id.tvAnchor)).setText(data.nickname == null ? "" : data.nickname);
                ((TextView) notAnchorLayout.findViewById(R.id.tvLiveName)).setText(data.title == null ? "" : data.title);
                ((TextView) notAnchorLayout.findViewById(R.id.tvPeopleNum)).setText(data.count == null ? "0" : data.count);
                ((SimpleDraweeView) notAnchorLayout.findViewById(R.id.ivImage)).setImageURI(data.img);
                // The clicked view's tag carries the LiveInfo, so the listener reads the room from
                // the view rather than from the recommendInfo field, which may change later.
                notAnchorLayout.setTag(data);
                notAnchorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LiveInfo info = (LiveInfo) v.getTag();
                        LiveDetailsActivity.start(v.getContext(), info.room_num,info);
                    }
                });
                notAnchorLayout.findViewById(R.id.ivErrorImage).setVisibility(View.GONE);
                notAnchorLayout.findViewById(R.id.rlRecommend).setVisibility(View.VISIBLE);
                ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("主播不知道去哪儿了，看看其他直播");
            } else {
                if (NetworkUtil.getNetworkType(this) == NetworkUtil.NETWORK_NONE) {
                    ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("无网络连接,请检查网络是否打开");
                } else {
                    ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("主播不知道去哪儿了");
                }
                notAnchorLayout.findViewById(R.id.ivErrorImage).setVisibility(View.VISIBLE);
                notAnchorLayout.findViewById(R.id.rlRecommend).setVisibility(View.GONE);
                notAnchorLayout.setOnClickListener(null);
            }
        }
    }

    /**
     * Hidden unless match info has a home logo or a visiting name; updateScore shares this same
     * check and also fills the score.
     */
    public void showMatchInfo() {
        if (details == null || details.match_info == null || (details.match_info.home_logo == null && details.match_info.visiting_name == null)) {
            matchView.setVisibility(View.GONE);
            return;
        }
        updateScore();
        matchView.setVisibility(View.VISIBLE);
        homeLogo.setImageURI(details.match_info.home_logo);
        visitingLogo.setImageURI(details.match_info.visiting_logo);
        homeNameText.setText(details.match_info.home_name == null ? "" : details.match_info.home_name);
        visitingNameText.setText(details.match_info.visiting_name == null ? "" : details.match_info.visiting_name);
    }

    /**
     * Shows "home  :  visit" (for example "2  :  1") only when MatchScoreManager has a score for
     * score_id and the SP_IS_SHOW_SCORE setting is on; otherwise it shows the vs icon with no
     * text.
     */
    public void updateScore() {
        if (details == null || details.match_info == null || (details.match_info.home_logo == null && details.match_info.visiting_name == null)) {
            matchView.setVisibility(View.GONE);
            return;
        }
        MatchScore matchScore = MatchScoreManager.getInstance().getMatchScore(details.match_info.score_id);
        boolean open = UserManager.SpHelper.getInstance().getBoolean("SP_IS_SHOW_SCORE", false);
        if (matchScore == null || !open) {
            scoreText.setText("");
            scoreText.setBackgroundResource(R.mipmap.icon_vs);
        } else {
            scoreText.setText(matchScore.home_score + "  :  " + matchScore.visit_score);
            scoreText.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * A horizontal list laid out from the end, so the avatars gather at the right edge next to the
     * anchor button.
     */
    public void initAnchorList() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLayoutManager.setStackFromEnd(true);
        anchorRecyclerView.setLayoutManager(mLayoutManager);
        anchorRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 超过2个时头像向右叠放
                if (parent.getAdapter().getItemCount() <= 2) {
                    outRect.right = DisplayUtil.dp2px(LiveDetailsActivity.this, 5f);
                } else if (parent.getChildLayoutPosition(view) != 2) {
                    outRect.right = -DisplayUtil.dp2px(LiveDetailsActivity.this, 5f);
                }

            }
        });
        // Adds a spacing decoration of 0dp, so it adds no extra space beyond the overlap rule
        // above.
        anchorRecyclerView.addItemDecoration(new SpacesItemDecoration(DisplayUtil.dp2px(this, 0f), 0));
        // Status badges are turned off because this list only shows overlapping avatars.
        AnchorAdapter adapter = new AnchorAdapter();
        adapter.setStatusVisible(false);
        anchorRecyclerView.setAdapter(adapter);
    }

    /**
     * Copies room_info into the title, the media controller, the anchor bar, the follow button and
     * the anchor list. With no details it hides the anchor bar and clears the title.
     */
    public void updateRoomInfo() {
        if (details == null || details.room_info == null) {
            anchorLayout.setVisibility(View.GONE);
            titleText.setText("");
            return;
        }
        // The viewer count and the follow count are joined into one label shared by the controller
        // and the full-screen info text.
        String countText = details.room_info.count + " 粉丝:" + details.room_info.follow;
        mediaController.setAnchorInfo(details.room_info.head_pic, details.room_info.nickname, countText);
        otherInfoText.setText(countText);
        titleText.setText(details.room_info.title == null ? "" : details.room_info.title);
        anchorLayout.setVisibility(View.VISIBLE);
        anchorHead.setImageURI(details.room_info.head_pic);
        anchorNameText.setText(details.room_info.nickname == null ? "" : details.room_info.nickname);
        viewerText.setText(details.room_info.count + "  粉丝:" + details.room_info.follow);
        // Followed rooms show a grey button with no icon; otherwise the follow icon gets explicit
        // bounds, because setCompoundDrawables draws nothing for a drawable whose bounds are
        // unset.
        if(isFollowed){
            followText.setCompoundDrawables(null,null,null,null);
            followText.setText("已关注");
            followLayout.setBackgroundColor(Color.parseColor("#A6A6A6"));
        }else {
            Drawable drawable= getResources().getDrawable(R.mipmap.icon_follow);
            drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
            followText.setCompoundDrawables(drawable,null,null,null);
            followText.setText("关注");
            followLayout.setBackgroundResource(R.drawable.shape_follow_bg);
        }

        // The other-anchors list is shown only when match_info.list has entries, and only then are
        // the users handed to the adapter.
        if(details.match_info==null||details.match_info.list==null||details.match_info.list.size()==0){
            anchorListLayout.setVisibility(View.GONE);
        }else{
            anchorListLayout.setVisibility(View.VISIBLE);
        ((AnchorAdapter)anchorRecyclerView.getAdapter()).setUsers(details.match_info.list);
        }
        // The adapter is refreshed even when the list is hidden, so the next time it is shown it
        // does not display users from an earlier room.
        anchorRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Sets up the gift overlay: each row shows sender, gift name, image and a stroked "x" count,
     * and slides in from the left, stays on screen and slides back out.
     */
    public void initGiftLayout() {
        updateGiftLayoutParams();
        giftLayout.setAdapter(new GiftPlayLayout.GiftPlayAdapter() {
            @Override
            public View getView(Object data, View view) {
                // The stroke color and width are set only when a row is inflated; recycled rows
                // keep them, so only the text and image are rebound.
                if (view == null) {
                    view = LayoutInflater.from(LiveDetailsActivity.this).inflate(R.layout.item_activity_list_details_gift, null);
                    StrokeTextView tvNum = view.findViewById(R.id.tvNum);
                    tvNum.setColorStroke(getResources().getColor(R.color.colorAccent));
                    tvNum.setStrokeWdith(DisplayUtil.dp2px(LiveDetailsActivity.this, 1f));
                }
                TextView tvNum = view.findViewById(R.id.tvNum);
                TextView tvTitle = view.findViewById(R.id.tvGiftName);
                TextView tvName = view.findViewById(R.id.tvName);
                SimpleDraweeView ivGift = view.findViewById(R.id.ivGift);
                ImMessage gift = (ImMessage) data;
                tvNum.setText("x" + gift.num );
                tvTitle.setText("送出 " + gift.title);
                tvName.setText(gift.nickname == null ? "" : gift.nickname);
                ImageLoader.load(ivGift,gift.gift_url,true);
                return view;
            }

            @Override
            public Animator getEnterAnimator(View view) {
                View rlGift = view.findViewById(R.id.rlGift);
                // Enter timeline: for 200ms the row grows from 0 to 43dp tall while rlGift is held
                // at −230dp off-screen; then it slides to 15dp over 600ms, 800ms in total.
                ObjectAnimator headerHeightAnimator = ObjectAnimator.ofInt(view, new LayoutHeightProperty("height"), 0, DisplayUtil.dp2px(LiveDetailsActivity.this, 43f));
                headerHeightAnimator.setDuration(200);
                ObjectAnimator offscreenAnimator = ObjectAnimator.ofFloat(rlGift, "X", -DisplayUtil.dp2px(LiveDetailsActivity.this, 230f), -DisplayUtil.dp2px(LiveDetailsActivity.this, 230f));
                offscreenAnimator.setDuration(200);
                ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(rlGift, "X", -DisplayUtil.dp2px(LiveDetailsActivity.this, 230f), DisplayUtil.dp2px(LiveDetailsActivity.this, 15f));
                slideAnimator.setDuration(600);
                AnimatorSet headerSet = new AnimatorSet();
                headerSet.play(headerHeightAnimator).with(offscreenAnimator).before(slideAnimator);
                return headerSet;
            }

            @Override
            public Animator getExitAnimator(View view) {
                View rlGift = view.findViewById(R.id.rlGift);
                ObjectAnimator headerHeightAnimator = ObjectAnimator.ofInt(view, new LayoutHeightProperty("height"), DisplayUtil.dp2px(LiveDetailsActivity.this, 43f), 0);
                headerHeightAnimator.setDuration(200);
                ObjectAnimator offscreenAnimator = ObjectAnimator.ofFloat(rlGift, "X", -DisplayUtil.dp2px(LiveDetailsActivity.this, 230f), -DisplayUtil.dp2px(LiveDetailsActivity.this, 230f));
                offscreenAnimator.setDuration(200);
                ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(rlGift, "X", DisplayUtil.dp2px(LiveDetailsActivity.this, 15f), -DisplayUtil.dp2px(LiveDetailsActivity.this, 230f));
                slideAnimator.setDuration(600);
                AnimatorSet headerSet = new AnimatorSet();
                // Exit timeline: the slide from 15dp to −230dp runs first for 600ms; both
                // following animators are chained after that slide, so the hold and the height
                // collapse to 0 then run together for 200ms.
                headerSet.play(slideAnimator).before(offscreenAnimator).before(headerHeightAnimator);
                return headerSet;
            }

            @Override
            public int getDuration(Object data) {
                // Each gift row stays for 4200ms; merged gifts passed to updateGift reuse the row
                // that is already showing.
                return 4200;
            }
        });
    }

    /**
     * Full screen pins the gift layout 40dp above the bottom. In portrait it sits below the 16:9
     * video plus 55dp and is visible only on the chat page or before the pager exists.
     */
    public void updateGiftLayoutParams() {
        if(mediaController.isFullScreen) {
            if (fullScreenGiftParams == null) {
                fullScreenGiftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                fullScreenGiftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                fullScreenGiftParams.setMargins(0, 0, 0, DisplayUtil.dp2px(this, 40f));
            }
            giftLayout.setLayoutParams(fullScreenGiftParams);
            giftLayout.setVisibility(View.VISIBLE);
        } else {
            if (belowVideoGiftParams == null) {
                belowVideoGiftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Example on a 1080px-wide screen at density 3: 1080/16 = 67 in integer division,
                // times 9 = 603, plus 165 gives a top margin of 768px.
                int topMargin = DisplayUtil.getScreenWidth(this) / 16 * 9 + DisplayUtil.dp2px(this, 55f);
                belowVideoGiftParams.setMargins(0, topMargin, 0, 0);
            }
            giftLayout.setLayoutParams(belowVideoGiftParams);
            if(viewPager==null||viewPager.getCurrentItem()==0) {
                giftLayout.setVisibility(View.VISIBLE);
            }else{
                giftLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sizes the video container to full width with a 16:9 height; integer division makes 1080px
     * give 603px rather than 607.5.
     */
    @Override
    public void adjustLayout() {
        super.adjustLayout();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.width = DisplayUtil.getScreenWidth((Context) this);
        layoutParams.height = layoutParams.width / 16 * 9;
        videoContainer.setLayoutParams(layoutParams);
    }

    /**
     * The tab strip is given a fixed width of the screen minus 75dp, which leaves room to the
     * right for other controls.
     */
    public void initTabView() {
        tabView.setNormalColor(getResources().getColor(R.color.textcolor1));
        tabView.setSelectedColor(getResources().getColor(R.color.colorAccent));
        tabView.setTextSize(14);
        tabView.setSelectBold(false);
        tabView.setShowIndicator(true);
        tabView.setFixedWidth(true, DisplayUtil.getScreenWidth(LiveDetailsActivity.this) - DisplayUtil.dp2px(LiveDetailsActivity.this, 75f));
        tabView.setIndicatorHeight(DisplayUtil.dp2px(LiveDetailsActivity.this, 3f));
        tabView.setIndicatorWidth(DisplayUtil.dp2px(LiveDetailsActivity.this, 16f));
        tabView.setIndicatorColor(getResources().getColor(R.color.colorAccent));
        tabView.setOnSetTextListener(new LabelTabView.LabelTextProvider<String>() {
            @Override
            public CharSequence getText(String data) {
                return data;
            }
        });
        tabView.setData(tabTitles);
    }

    /**
     * Restarts the watch timer for a new room unless today's report was already sent, judged from
     * the stored time of the last successful report.
     */
    public void startWatchTimer() {
        if(fiveMinuteTimer!=null){
            fiveMinuteTimer.stop();
        }
        boolean reportedToday = DateUtil.isSameDay(UserManager.SpHelper.getInstance().getLong("SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME", 0L) + "", System.currentTimeMillis() + "");
        if(reportedToday)
            return;
        fiveMinuteTimer = new FiveMinuteTimer();
        fiveMinuteTimer.setOnTimeListener(new FiveMinuteTimer.OnTimeListener() {
            @Override
            public void onTime(long duration) {
                // The listener fires repeatedly; the report is attempted only after more than
                // 300000ms (five minutes), and a successful report stops the timer.
                if (duration > 5 * 60 * 1000) {
                    reportWatchFiveMinutes();
                }
            }
        });
        fiveMinuteTimer.start();
    }

    /**
     * Shares the room URL through the system chooser and also copies it to the clipboard; copy
     * failures are swallowed so they never affect the share.
     */
    @Override
    public void share() {
        if (details == null || details.room_info == null || details.room_info.url == null)
            return;
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT, details.room_info.url);
        intent.setType("text/plain");
        intent.setAction(Intent.ACTION_SEND);
        startActivity(intent);
        onShared();
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("KanqiubaoShareUrl", details.room_info.url);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
        }
    }

    /**
     * Binds the VideoPlayer singleton to this activity's video view, controller and progress view,
     * then installs the playback, controller and gift listeners. It runs on every onLoad, so
     * listeners from the previous room are replaced.
     */
    public void initPlayer() {
        mediaController.show();
        VideoPlayer player = VideoPlayer.getInstance();
        player.setMediaController(mediaController);
        player.setVideoView(videoView);
        player.setProgressView(videoProgressView);
        videoView.setMediaController(mediaController);
        videoView.setLockView(videoLockBox);
        player.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer neLivePlayer, int i, int i1) {
                // A playback error or end of stream is shown as the anchor being away; in
                // picture-in-picture there is nothing else to show, so the window closes.
                showNotAnchor(true);
                if(isInPip){
                    showToast("视频播放中断，将关闭小窗");
                    finish();
                }
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
        player.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer neLivePlayer) {
                showNotAnchor(true);
                if(isInPip){
                    showToast("视频播放中断，将关闭小窗");
                    finish();
                }
            }
        });
        mediaController.setOnHiddenListener(new NEMediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                // When controls hide in full screen, the match data buttons also hide, and the
                // lock view hides unless the screen is locked.
                if(mediaController.isFullScreen) {
                    matchDataLayout.setVisibility(View.GONE);
                    if(!videoLockBox.isChecked()) {
                        videoView.hideLockView();
                    }
                }
                // The title stays visible while casting or while playback has stopped, so the user
                // still has a way back or to the controls.
                if(!isCasting&&player.isPlaying())
                    videoTitleLayout.setVisibility(View.GONE);
            }
        });
        mediaController.setOnShownListener(new NEMediaController.OnShownListener() {
            @Override
            public void onShown() {
                if (mediaController.isFullScreen){
                    videoView.showLockView();
                    matchDataLayout.setVisibility(View.VISIBLE);
                }
                videoTitleLayout.setVisibility(View.VISIBLE);
            }
        });
        mediaController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean isFullScreen) {
                // setFullScreen relayouts the activity, and the controller then restyles itself
                // for the same mode.
                setFullScreen(isFullScreen);
                mediaController.setFullScreenStyle(isFullScreen);
            }
        });
        mediaController.setOnSendBarrageListener(new NEMediaController.OnSendBarrageListener() {
            @Override
            public void onSendBarrage() {
                showInputDialog("发表有趣言论");
            }
        });
        mediaController.setSwitchLineLitener(new NEMediaController.OnSwitchLineListener() {
            @Override
            public void onSwitchLine() {
                showClarityDialog();
                mediaController.hide();
            }
        });
        // Opens the gift dialog and lifts the gift overlay to 190dp from the bottom so animations
        // stay above the dialog; dismissal puts the margin back to 40dp.
        mediaController.setOnGiftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaController.hide();
                GiftDialogHelper giftDialogHelper = new GiftDialogHelper(LiveDetailsActivity.this);
                giftDialogHelper.showGiftDialog(LiveDetailsActivity.this, roomNum, true, new GiftDialog.OnGiftClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        // Tapping inside the gift dialog leaves full screen; returning true tells
                        // the dialog the tap was handled.
                        mediaController.exitFullScreen();
                        return true;
                    }
                }, new GiftDialog.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) giftLayout.getLayoutParams();
                        p.setMargins(0, 0, 0,DisplayUtil.dp2px(LiveDetailsActivity.this,40f));
                        giftLayout.setLayoutParams(p);
                    }
                });
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) giftLayout.getLayoutParams();
                p.setMargins(0, 0, 0, DisplayUtil.dp2px(LiveDetailsActivity.this, 190f));
                giftLayout.setLayoutParams(p);
            }
        });
        // Live streams have no seek bar; the barrage entry is enabled only in full screen,
        // matching what setFullScreen does.
        mediaController.setProgressVisible(false);
        mediaController.setFullScreenStyle(mediaController.isFullScreen);
        switchLineText.setText(currentClarity);
        mediaController.setClarity(false, currentClarity);
        mediaController.setBarrageEnabled(mediaController.isFullScreen);
        mediaController.setTitleVisible(true);
    }

    /**
     * Plays the address that matches currentClarity; a value that matches neither clarity name
     * passes a null URL to the player.
     */
    public void playVideo() {
        if (details == null || details.room_info == null)
            return;
        String url = null;
        if (clarityNames.get(0).equals(currentClarity)) {
            url = details.room_info.flv_hd;
        } else if (clarityNames.get(1).equals(currentClarity)) {
            url = details.room_info.flv_sd;
        }
        mediaController.show();
        VideoPlayer.getInstance().play(this, url);
    }

    /**
     * Switches the container between full screen and a 16:9 strip, and toggles the system bars,
     * the lock view, the barrage and gift entries and the match data buttons to match.
     */
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            dataLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoContainer.setLayoutParams(layoutParams);
            videoView.isFullScreen = true;
            // Landscape is requested only when the video is at least as wide as it is tall, so
            // portrait streams fill the screen without rotating.
            if (VideoPlayer.getInstance().videoWidth >= VideoPlayer.getInstance().videoHeight){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            videoView.showLockView();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            otherInfoText.setVisibility(View.VISIBLE);
            mediaController.setBarrageEnabled(true);
            mediaController.setGiftVisible(true);
            if(mediaController.getVisibility()==View.VISIBLE){
                matchDataLayout.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            layoutParams.width = DisplayUtil.getScreenWidth(this);
            layoutParams.height = layoutParams.width / 16 * 9;
            videoContainer.setLayoutParams(layoutParams);
            dataLayout.setVisibility(View.VISIBLE);
            videoView.isFullScreen = false;
            // Leaving full screen always forces portrait and clears any screen lock, so the
            // accelerometer listener stops changing orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            videoView.setLock(false);
            videoView.hideLockView();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Returns the chat to its newest message, since the chat list was hidden while the
            // video was full screen.
            if (fragmentCache != null && fragmentCache.get(0) != null && fragmentCache.get(0) instanceof LiveChatFragment)
                ((LiveChatFragment) fragmentCache.get(0)).scrollToBottom();
            otherInfoText.setVisibility(View.GONE);
            mediaController.setBarrageEnabled(false);
            mediaController.setGiftVisible(false);
            matchDataLayout.setVisibility(View.GONE);
        }
        // Gift layout params depend on isFullScreen, so they are re-applied after each switch.
        updateGiftLayoutParams();
        mediaController.show();
    }

    /**
     * Opens the barrage input for logged-in users and sends text as a type "2" message, at most
     * once every 10 seconds.
     */
    public void showInputDialog(String title) {
        if (!UserManager.UserSession.isLogin()){
            needLogin();
            return;
        }
        InputBarrageDialog commentDialog = new InputBarrageDialog();
        commentDialog.setHint(title);
        commentDialog.setOnSendListener(new InputBarrageDialog.OnCommentSendListener() {
            @Override
            public void onSend(String commentText) {
                if (UserManager.UserSession.getUser() == null)
                    return;
                // The 10-second limit uses a timestamp kept in shared preferences, so it also
                // applies across rooms and app restarts.
                long lastTime=UserManager.SpHelper.getInstance().getLong("SP_SEND_CHAT_ROOM_TIME", 0L);
                if(System.currentTimeMillis()-lastTime<10000L){
                    showToast("发言频率过快,两次发言时间间隔不少于10秒");
                    return;
                }
                UserManager.SpHelper.getInstance().put("SP_SEND_CHAT_ROOM_TIME", System.currentTimeMillis()).commit();
                String content = commentText;
                try {
                    // Trims and collapses runs of line breaks, so "a\n\n\nb" becomes "a\nb"; a
                    // failure here keeps the untrimmed text.
                    content=content.trim().replaceAll("\r+","\r").replaceAll("\n+","\n");
                } catch (Exception e) {
                }
                sendMessage("2", content);
                commentDialog.dismissDialog();
            }
        });
        commentDialog.show(getSupportFragmentManager(), "inputCommentDialog");
    }

    /**
     * 处理开启画中画返回的dialog
     */
    public boolean showPipDialogIfNeeded() {
        //画中画
        boolean hasShowDialog = UserManager.SpHelper.getInstance().getBoolean("SP_IS_SHOW_PIP_DIALOG", false);
        // Returns false once the dialog has been shown before, so the caller goes on to enterPip
        // itself.
        if(hasShowDialog){
            return !hasShowDialog;
        }
        // The flag is stored before the dialog appears, so the dialog is offered only once, even
        // if it is dismissed without a choice.
        UserManager.SpHelper.getInstance().put("SP_IS_SHOW_PIP_DIALOG", true).commit();
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(this);
        builder.setTitle("是否开启窗口模式播放");
        builder.setMessage("可在设置页面打开或者关闭");
        // Both buttons store the user's choice in SP_IS_PIP and then take the same exit path as
        // the back button: enterPip, bring MainActivity forward, finish if no window opened.
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                UserManager.SpHelper.getInstance().put("SP_IS_PIP", false).commit();
                boolean pipOpened=enterPip();
                notifyMainActivity();
                if(!pipOpened)
                    finish();
            }
        });
        builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                UserManager.SpHelper.getInstance().put("SP_IS_PIP", true).commit();
                boolean pipOpened=enterPip();
                notifyMainActivity();
                if(!pipOpened)
                    finish();
            }
        });
        builder.create().show();
        // true tells the caller the dialog now owns the exit.
        return true;
    }
    /**
     * 切换小窗，返回 true 表示已开启小窗
     * */
    public boolean enterPip() {
        // Opens a small window only when the setting is on, playback is running and nothing is
        // casting. On O and later it uses picture-in-picture; below that it uses the float window
        // service.
        boolean isOpenPip = UserManager.SpHelper.getInstance().getBoolean("SP_IS_PIP", false);
        if (!isOpenPip)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && VideoPlayer.getInstance().isPlaying()&&!isCasting) {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            // Asks AppOps whether picture-in-picture is allowed for this app; outside a binder
            // call getCallingUid returns this process's own uid.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Binder.getCallingUid(), getPackageName());
            if (mode != AppOpsManager.MODE_IGNORED && mode != AppOpsManager.MODE_ERRORED) {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                // A 16:9 aspect matches the video container's shape.
                Rational aspectRatio = new Rational(16, 9);
                builder.setAspectRatio(aspectRatio);
                enterPictureInPictureMode(builder.build());
                return true;
            } else {
                return false;
            }
        }
        else if (VideoPlayer.isFloatWindowEnabled()&&VideoPlayer.getInstance().isPlaying()&&!isCasting) {

            //开启悬浮窗后退出
            if(PipService.startPip(this,roomNum)){
                finish();
                return true;
            }
            finish();
            return false;
        }else{
            // Returns false and finishes when nothing can open a window; callers that also call
            // finish on false repeat a call that is already done.
            finish();
            return false;
        }
    }

    /**
     * 切换清晰度dialog
     */
    public void showClarityDialog() {
        // Lists the clarity names with the current one marked; choosing one restarts playback with
        // the matching stream and updates the label.
        VideoClarityListDialog dialog = new VideoClarityListDialog();
        dialog.setFullScreen(mediaController.isFullScreen);
        dialog.setAdapter(new BaseListDialogFragment.ItemProvider() {
            @Override
            public int getCount() {
                return clarityNames.size();
            }

            @Override
            public CharSequence getText(int i) {
                return clarityNames.get(i);
            }

            @Override
            public void onClick(int i) {
                // The selection is stored before playVideo, because playVideo reads currentClarity
                // to pick the URL.
                currentClarity = clarityNames.get(i);
                playVideo();
                switchLineText.setText(currentClarity);
            }

            @Override
            public boolean isSelected(int i) {
                return clarityNames.get(i).equals(currentClarity);
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show(getSupportFragmentManager(), "VideoClarityListDialog");
    }

 //****************************DLNA start******************************//
    /**
     * dlna界面显示隐藏
     */
     public void showDlnaLayout(boolean isCasting) {
        // The parameter shadows the isCasting field, so this only changes views. Casting shows the
        // Wi-Fi name, the device name and the clarity in place of the video.
        if(isCasting){
            nowWifiText.setText(NetworkUtil.getWifiName(this));
            if(dlnaDevice!=null)
                nowDeviceText.setText(dlnaDevice.getFriendlyName()==null?"":dlnaDevice.getFriendlyName());
            else
                nowDeviceText.setText("");
            intelligibilityText.setText(currentClarity);
            videoTitleLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
            titleToolsLayout.setVisibility(View.GONE);
            dlnaLayout.setVisibility(View.VISIBLE);
        }else {
            // On return the title follows the controller's current visibility instead of always
            // showing.
            videoTitleLayout.setVisibility(mediaController.getVisibility());
            videoLayout.setVisibility(View.VISIBLE);
            titleToolsLayout.setVisibility(View.VISIBLE);
            dlnaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses local playback, shows the cast panel and pushes the URL to the device on a worker
     * thread, because the DLNA call does network I/O.
     */
    public void startDlna(final String url){
        isCasting=true;
        VideoPlayer.getInstance().pause();
        // The device is read from DlnaManager, where showDlnaDialog stored it just before.
        dlnaDevice= DlnaManager.getInstance().getSelectedDevice();
        showDlnaLayout(true);
        dlnaController=new DlnaCastController();
        new Thread() {
            @Override
            public void run() {
                final boolean setTransportOk= dlnaController.play(dlnaDevice,url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed transport setup is reported on the UI thread and the screen
                        // falls back to local playback through stopDlna.
                        if(!setTransportOk){
                            showToast("连接设备失败");
                            stopDlna();
                    }}
                });
            }
        }.start();
    }

    /****
     * 退出dlna 模式，恢复本地播放
     */
   public void stopDlna(){
        // Clears casting and sends stop to the device on a worker thread, then rebinds the player
        // to this activity's views and resumes locally.
        isCasting=false;
       // The device is captured in a local before the thread starts, so the stop goes to the
       // device that was casting even if dlnaDevice changes later.
       final Device device = dlnaDevice;
       new Thread() {
           @Override
           public void run() {
               new DlnaCastController().stop(device);
           }
       }.start();
       showDlnaLayout(false);
       VideoPlayer.getInstance().setMediaController(mediaController);
       VideoPlayer.getInstance().setVideoView(videoView);
       VideoPlayer.getInstance().setProgressView(videoProgressView);
       VideoPlayer.getInstance().start();
    }
    /*******************dlna end************************/


    public static void startNewTask(Context context, String roomNum, LiveInfo liveInfo) {
        // FLAG_ACTIVITY_NEW_TASK lets callers that are not activities, such as a service, start
        // this screen.
        Intent intent = new Intent(context, LiveDetailsActivity.class);
        intent.putExtra("room_num", roomNum);
        intent.putExtra("liveInfo", liveInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static void start(Context context, String roomNum, LiveInfo liveInfo) {
        Intent intent = new Intent(context, LiveDetailsActivity.class);
        intent.putExtra("room_num", roomNum);
        intent.putExtra("liveInfo", liveInfo);
        context.startActivity(intent);
    }

    /**
     * Back in full screen only leaves full screen; otherwise it follows the back button's flow,
     * and it is consumed when the dialog shows or a small window opens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mediaController.isFullScreen) {
                mediaController.exitFullScreen();
                return true;
            }
            if(!showPipDialogIfNeeded()){
               // When no window opened, the event falls through to the default back handling.
               boolean pipOpened= enterPip();
               notifyMainActivity();
                if(pipOpened){
                    return true;
                }
            } else {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once followed, the follow state is not fetched again on resume.
        if(!isFollowed)  //已经关注的的直播间不再需要访问
        loadFollowNum();
        isPaused = false;
        giftLayout.resume();
        danmakuView.resume();
        // Below O the float window is hidden while this activity is in front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PipService.showFloatWindow(this,false);
        }
        // Resumes a paused local stream: the video view is always re-attached, the controller and
        // progress view only when the player has none, and the room info is redrawn first.
        if(VideoPlayer.getInstance().getState()==VideoPlayer.STATE_PAUSED&&!isCasting){
            if (VideoPlayer.getInstance().getMediaController() == null) {
                VideoPlayer.getInstance().setMediaController(mediaController);
            }
            VideoPlayer.getInstance().setVideoView(videoView);
            if (VideoPlayer.getInstance().getProgressView() == null) {
                VideoPlayer.getInstance().setProgressView(videoProgressView);
            }
            updateRoomInfo();
            VideoPlayer.getInstance().start();
            mediaController.show();
        }
        loadUserInfo();
    }

    /**
     * Pauses barrage, gifts and playback when the activity leaves the foreground, except in
     * picture-in-picture or while the float window service runs, where playback must continue.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        giftLayout.pause();
        // 画中画
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode()) {
            if(!PipService.isRunning()) {
                // Full screen is left on pause unless a match was just picked; in that case the
                // flag is reset for the next pause instead.
                if (mediaController.isFullScreen && shouldResumeBarrage) {
                    mediaController.exitFullScreen();
                } else {
                    shouldResumeBarrage = true;
                }
                danmakuView.pause();
                VideoPlayer.getInstance().pause();
            }
        }
    }

    /**
     * The IM receiver is registered only while started; onStop unregisters it and sets it to null,
     * so a new one is created here each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (imReceiver == null) {
            imReceiver = new ImBroadcastReceiver();
        }
        IntentFilter intentfilter = new IntentFilter(
                ImService.ACTION_IM_MESSAGE);
        registerReceiver(imReceiver, intentfilter);
    }

    @Override
    protected void onStop() {
        // On O and later, a picture-in-picture activity that is stopped is finished instead of
        // kept in the background.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&isInPip) {
            finish();
        }
        if (imReceiver != null) {
            unregisterReceiver(imReceiver);
            imReceiver = null;
        }
        super.onStop();
    }

    /**
     * Below O the player is released only if no float window uses it and the activity was paused;
     * on O and later it is always released. EventBus, the timer and the sensor are always
     * unregistered.
     */
    @Override
    protected void onDestroy() {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
        if(!PipService.isRunning()&&isPaused) {
            VideoPlayer.getInstance().release();
            }
        }
        else {
        VideoPlayer.getInstance().release();
        }
        EventBus.getDefault().unregister(this);
        if(fiveMinuteTimer!=null)
            fiveMinuteTimer.stop();
        //取消注册
        sensorManager.unregisterListener(sensorListener);
        super.onDestroy();
    }

    /**
     * Entering picture-in-picture strips everything but the video and fills the window with it;
     * leaving restores the 16:9 container, overlays and controls.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        isInPip = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {// 表示进入小屏
            dataLayout.setVisibility(View.GONE);
            giftLayout.setVisibility(View.GONE);
            danmakuView.setVisibility(View.GONE);
            mediaController.hide();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoContainer.setLayoutParams(layoutParams);
        }else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            layoutParams.width = screenWidth;
            // Uses screenWidth from initData, for example 1080/16*9 = 603px in height.
            layoutParams.height = layoutParams.width / 16 * 9;
            videoContainer.setLayoutParams(layoutParams);
            dataLayout.setVisibility(View.VISIBLE);
            giftLayout.setVisibility(View.VISIBLE);
            danmakuView.setVisibility(View.VISIBLE);
            mediaController.show();
        }
    }

    /**
     * Finds MainActivity in activityStack and brings it forward; nothing happens when it is not in
     * the stack.
     */
    public void notifyMainActivity(){
        MainActivity mainActivity= (MainActivity) activityStack.findActivity(MainActivity.class.getName());
        if(mainActivity!=null){
            mainActivity.bringToFront();
        }
    }

    /**
     * 保存观看记录
     */
    public void saveHistory(LiveInfo info) {
        // Upserts the room into the greenDAO history keyed by room_num, stamping saveTime with the
        // current time in milliseconds.
        LiveInfoDao dao = GreenDaoHelper.getInstance(this).daoSession.getLiveInfoDao();
        info.saveTime = System.currentTimeMillis();
        if (dao.load(info.room_num) == null) {
            dao.insert(info);
        } else {
            dao.update(info);
        }
    }


    /**
     * Pages are created once per position and kept in fragmentCache; destroyItem does nothing, so
     * swiping away never destroys a page.
     */
    class DetailsPagerAdapter extends FragmentPagerAdapter {
        public DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The cache is created here on first use, so other methods must handle a null
            // fragmentCache.
            if (fragmentCache == null) {
                fragmentCache = new HashMap<>();
            }
            Fragment f = fragmentCache.get(position);
            if (f == null) {
                // Each page is built from the details known at that moment; pages created before
                // details arrive get them later from loadLiveDetails and the receiver.
                if (position == 0) {
                    f = new LiveChatFragment();
                    LiveChatFragment liveChatFragment = (LiveChatFragment) f;
                    liveChatFragment.setRoomNum(roomNum);
                    if (details != null && details.room_info != null)
                        liveChatFragment.setAnchorUuid(details.room_info.uuid);
                    liveChatFragment.setShowInput(true);
                    liveChatFragment.setDetails(details);
                } else if (position == 1) {
                    f = new LiveAnchorFragment();
                    if (details != null && details.room_info != null) {
                        LiveAnchorFragment liveAnchorFragment = (LiveAnchorFragment) f;
                        liveAnchorFragment.setData(roomNum,details.room_info, details.math_order);
                        liveAnchorFragment.setFollowed(isFollowed);
                    }
                } else if (position == 2) {
                    f = new LiveDetailsOtherLiveFragment();
                    if (details != null && details.match_info != null) {
                        ((LiveDetailsOtherLiveFragment) f).setData(details.match_info.list);
                    }
                } else if (position == 3) {
                    f = new WebDataFragment();
                    String url = null;
                    if (details != null && details.match_info != null && details.match_info.score_id != null) {
                        url = "";
                        if ("1".equals(details.match_info.match_type)) {
                            url = url + UrlConfig.FOOTBALL_DATA;
                        } else if ("2".equals(details.match_info.match_type)) {
                            url = url + UrlConfig.BASKETBALL_DATA;
                        }
                        // match_time holds seconds, and appending "000" as text turns it into
                        // milliseconds before it is formatted as yyyy-MM-dd for the data page.
                        url = url + "?id=" + details.match_info.score_id + "&timer=" + DateUtil.format(details.match_info.match_time + "000", "yyyy-MM-dd");
                        ((WebDataFragment) f).setUrl(url);
                    }

                } else if (position == 4) {
                    f = new WebDataFragment();
                    if (details != null && details.match_info != null) {
                        // The ranking page URL needs only the room number, but it is set only once
                        // match info exists.
                        String url = UrlConfig.RANK_LIST2 + "?room=" + roomNum;
                        ((WebDataFragment) f).setUrl(url);
                    }

                }
                // Positions 0 to 4 always store a fragment, so getCount (5) equals the cache size
                // once every page has been created.
                fragmentCache.put(position, f);
            }
            return f;
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE while the cache is incomplete forces the pager to ask getItem again;
            // after onNewIntent empties it, every page is rebuilt for the new room.
            if (fragmentCache == null || fragmentCache.size() != getCount())
                return POSITION_NONE;
            return super.getItemPosition(object);
        }

        /**
         * Leaving out the super call keeps fragments attached, so cached pages keep their state.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 不销毁 fragment，保留在缓存中
        }
    }

    /**
     * Handles IM broadcasts: type "4" opens a dialog for this room, type "3" refreshes the counts,
     * type "2" adds barrage when the controller's barrage status is 1, and type "6" animates gifts
     * from other users.
     */
    class ImBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ImMessage message = (ImMessage) intent.getSerializableExtra("message");
            if (message == null) {
                return;
            }
            if ("4".equals(message.type) && roomNum.equals(message.room)) {
                showWxCodeDialog(message.img, message.title, message.notice,message.push_type);
            } else if ("3".equals(message.type)) {
                if (details != null && details.room_info != null) {
                    // Updates the shared details first and then pushes them to the anchor page,
                    // the viewer label and the controller, so all of them show the same numbers.
                    details.room_info.follow = message.fc;
                    details.room_info.count = message.Count;
                    details.room_info.ticket = message.ticket;
                    if (fragmentCache != null&&fragmentCache.get(1)!=null&&(fragmentCache.get(1) instanceof LiveAnchorFragment))
                        ((LiveAnchorFragment) fragmentCache.get(1)).setData(roomNum,details.room_info, details.math_order);
                    viewerText.setText(details.room_info.count + "  粉丝:" + details.room_info.follow);
                    String countText = details.room_info.count + " 粉丝:" + details.room_info.follow;
                    mediaController.setAnchorInfo(details.room_info.head_pic, details.room_info.nickname, countText);
                    otherInfoText.setText(countText);
                }
            } else if ("2".equals(message.type) && mediaController.getBarrageStatus() == 1) {
                // 第二个参数表示是否为自己发送的弹幕
                if (UserManager.UserSession.isLogin())
                    barrageController.addBarrage(message.content, UserManager.UserSession.getUser().uuid.equals(message.uuid));
                else
                    barrageController.addBarrage(message.content, false);
            }else if("6".equals(message.type)){
                // 不是我发的礼物
                if(!UserManager.UserSession.isLogin()||!message.uuid.equals(UserManager.UserSession.getUser().uuid)){
                    // The user's own gifts are skipped here, and gifts from others respect the
                    // gift-chat switch.
                    if (isGiftChatOpen) {
                        showGift(message);
                    }
                }
            }
        }
    }


    /**
     * 访问直播间信息
     *
     * @param roomNum
     */
    public void loadLiveDetails(String roomNum) {
        // Fetches the room details, then fills the cached pages, match and room views and watch
        // history, and starts playback when room status is "0"; any other status or an error shows
        // the not-anchor panel.
        String path = UrlConfig.getBaseIP() + "v1/room/" + roomNum + ".json";
        HttpManage.request(HttpManage.createApi().getLiveDetailsData(path), this, true,new HttpManage.ResultListener<LiveDetailsData>() {
            @Override
            public void success(LiveDetailsData data) {
                LiveDetailsActivity.this.details = data;
                if (details != null && details.room_info != null) {
                    // The follow and viewer counts from loadFollowNum replace the counts in this
                    // payload; the two requests can finish in either order, and loadFollowNum also
                    // writes into details when it finishes second.
                    details.room_info.follow = followCount;
                    details.room_info.count = viewerCount+"";
                    if (fragmentCache != null && fragmentCache.get(0) != null) {
                        ((LiveChatFragment) fragmentCache.get(0)).setDetails(details);
                        ((LiveChatFragment) fragmentCache.get(0)).setAnchorUuid(details.room_info.uuid);
                    }
                    if (fragmentCache != null && fragmentCache.get(1) != null) {
                        ((LiveAnchorFragment) fragmentCache.get(1)).setData(LiveDetailsActivity.this.roomNum,details.room_info, details.math_order);
                    }
                }
                if (fragmentCache != null && fragmentCache.get(2) != null &&details.match_info!=null){
                    ((LiveDetailsOtherLiveFragment) fragmentCache.get(2)).setData(details.match_info.list);
                }
                showMatchInfo();
                updateRoomInfo();
                saveHistory(data.info);
                // Only status "0" is treated as live; playVideo runs before the video layout is
                // made visible again.
                if (details != null && details.room_info != null && "0".equals(details.room_info.status)) {
                    playVideo();
                    showNotAnchor(false);
                }else{
                    showNotAnchor(true);
                }
            }

            @Override
            public void error(int code, String message) {
                showNotAnchor(true);
            }
        });
    }

    /**
     * 访问推荐直播间
     *
     * @param roomNum
     */
    public void loadRecommendLive(String roomNum) {
        // Loads one random other room to offer when this anchor is away; an error leaves the panel
        // as an error message.
        String url = UrlConfig.getBaseUrl() + "v1/rand_anchor/" + roomNum;
        HttpManage.request(HttpManage.createApi().getLiveCloseReCommentData(url), this, false, new HttpManage.ResultListener<LiveInfo>() {
            @Override
            public void success(LiveInfo data) {
                LiveDetailsActivity.this.recommendInfo = data;
                showNotAnchor(true);
            }

            @Override
            public void error(int code, String message) {

            }
        });
    }

    /**
     * 获取关注状态、粉丝数、观看人数和票数
     */
    int followCount;
    int viewerCount;
    int ticketCount;
    /**
     * Reads fc (follow state for the given uuid), follow, count and ticket; a fc value other than
     * 0 means followed.
     */
    public void loadFollowNum() {
        String uuid = UserManager.UserSession.isLogin() ? UserManager.UserSession.getUser().uuid : null;
        String url = UrlConfig.getBaseUrl() + "v1/room_info/" + roomNum;
        HttpManage.request(HttpManage.createApi().getFollowNum(url, uuid), this, false,new HttpManage.ResultListener<Map<String,Integer>>() {
            @Override
            public void success(Map<String,Integer> data) {
                int followNum = data.get("fc");
                LiveDetailsActivity.this.followCount = data.get("follow");
                LiveDetailsActivity.this.viewerCount = data.get("count");
                LiveDetailsActivity.this.ticketCount = data.get("ticket");
                if (details != null && details.room_info != null) {
                    details.room_info.follow = followCount;
                    details.room_info.count = viewerCount+"";
                    details.room_info.ticket = ticketCount+"";
                }
                // Example: fc 1 sets isFollowed true, and updateRoomInfo then shows the grey
                // followed button.
                isFollowed = followNum != 0;
                updateRoomInfo();
                if (fragmentCache != null && fragmentCache.get(1) != null) {
                    ((LiveAnchorFragment) fragmentCache.get(1)).setFollowed(isFollowed);
                }
            }

            @Override
            public void error(int code, String message) {
            }
        });
    }

    /**
     * 发送聊天消息
     */
    public void sendMessage(String type, String content) {
        // Posts the message on EventBus for local display first, then sends it to the server; the
        // time is in seconds to match the IM messages showGift compares.
        if (UserManager.UserSession.getUser() == null) {
            return;
        }
        String uuid = UserManager.UserSession.getUser().uuid;
        ImMessage message = new ImMessage();
        message.type = type;
        message.content = content;
        message.uuid = uuid;
        message.time = System.currentTimeMillis() / 1000L;
        message.head_pic = UserManager.UserSession.getUser().head_pic;
        message.nickname = UserManager.UserSession.getUser().nickname;
        if (UserManager.UserSession.getUser().level_data != null) {
            message.level_img = UserManager.UserSession.getUser().level_data.img_2;
        }
        EventBus.getDefault().post(new EvenbusMessage(ImService.ACTION_SEND_MESSAGE, message));
        String url = UrlConfig.getBaseUrl() + "v1/user/send/" + uuid;
        HttpManage.request(HttpManage.createApi().comment_im(url, roomNum, type, content, null, null), this, true, new HttpManage.ResultListener<HashMap<String, Object>>() {
            @Override
            public void success(HashMap<String, Object> data) {
            }

            @Override
            public void error(int code, String message) {
            }
        });
    }

    /**
     * 访问关注、取消关注
     */
    public void follow(final boolean action) {
        // action true sends "1" (follow) and false sends "2"; on success the event posted also
        // reaches onEvenBusFollow here, which updates isFollowed and the count.
        if (!UserManager.UserSession.isLogin()) {
            return;
        }
        String uuid = UserManager.UserSession.getUser().uuid;
        String url = UrlConfig.getBaseUrl() + "v1/user/follow_room/" + uuid;
        HttpManage.request(HttpManage.createApi().follow(url, roomNum, action?"1":"2"), this, true,new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                followLayout.setEnabled(true);
                Bundle b = new Bundle();
                b.putBoolean("isFollow", action);
                b.putString("roomNum", roomNum);
                EventBus.getDefault().post(new EvenbusMessage("EVENBUS_FOLLOW_ACTION", b));
            }

            @Override
            public void error(int code, String message) {
                followLayout.setEnabled(true);
            }
        });
    }

    /**
     * 访问视频5分钟接口
     */
    public void reportWatchFiveMinutes() {
        // Sends the once-a-day watch report; the day check is repeated here because the timer can
        // fire many times before the first response.
        if (!UserManager.UserSession.isLogin()) {
            return;
        }
        boolean reportedToday = DateUtil.isSameDay( UserManager.SpHelper.getInstance().getLong(
                "SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME",0L)+""  , System.currentTimeMillis()+"" );
        if (reportedToday) {
            return;
        }
        String uuid = UserManager.UserSession.getUser().uuid;
        String url = UrlConfig.getBaseUrl() + "look_time/" + uuid;
        HttpManage.request(HttpManage.createApi().lookVideoFiveMinutes(url), this, false,new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                Log.e("LOCOK_TIME", "TASK_LOCOK_TIME_FIVE_MINUTES");
                if (fiveMinuteTimer != null) {
                    fiveMinuteTimer.stop();
                }
                // Storing the success time is what makes startWatchTimer and this method skip the
                // report for the rest of the day.
                UserManager.SpHelper.getInstance().put("SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME", System.currentTimeMillis()).commit();
            }

            @Override
            public void error(int code, String message) {
            }
        });
    }
    /**
     * Refreshes the stored user profile on each resume so later message fields such as head_pic
     * and level use current values.
     */
    public void loadUserInfo() {
        if (!UserManager.UserSession.isLogin()) {
            return;
        }
        String url = UrlConfig.getBaseUrl() + "v1/user/user_info/" + UserManager.UserSession.getUser().uuid;
        HttpManage.request(HttpManage.createApi().getUserInfo(url), this, false,new HttpManage.ResultListener<UserInfo>() {
            @Override
            public void success(UserInfo data) {
                if (data != null){
                    UserManager.UserSession.userInfo = data;
                    UserManager.UserSession.save();
                }
            }
            @Override
            public void error(int code, String message) {
            }
        });
    }



    /**
     * Runs on the main thread. Follow events for this room adjust the count, score updates redraw
     * the score, gift events are animated and the gift switch updates isGiftChatOpen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBusFollow(EvenbusMessage evenbusMessage) {
        if ("EVENBUS_FOLLOW_ACTION".equals(evenbusMessage.action)) {
            Bundle b = (Bundle) evenbusMessage.object;
            String roomNum = b.getString("roomNum");
            boolean isFollow = b.getBoolean("isFollow");
            if (this.roomNum.equals(roomNum)) {
                isFollowed = isFollow;
                if (details != null && details.room_info != null) {
                    if (isFollow){
                        details.room_info.follow++;
                    }
                    else {
                        // An unfollow at 0 would give −1, so the count is clamped back to 0.
                        details.room_info.follow--;
                        details.room_info.follow = details.room_info.follow < 0 ? 0 : details.room_info.follow;
                    }
                }
                updateRoomInfo();
            }
        } else if (MatchScoreManager.ACTION_SCORE_UPDATE.equals(evenbusMessage.action)) {
            updateScore();
        }else if(ImService.ACTION_GIFT.equals(evenbusMessage.action)){
            try {
                // A clone is animated because showGift stores and later mutates the message's num
                // and time; the posted object stays unchanged for other subscribers.
                showGift((ImMessage) ((ImMessage) evenbusMessage.object).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }else if(NEMediaController.ACTION_GIFT_CHAT_SWITCH.equals(evenbusMessage.action)){
            isGiftChatOpen=(Boolean)evenbusMessage.object;
            mediaController.refreshSetting();
        }
    }

    /**
     * The dialog is skipped after onSaveInstanceState, because showing a fragment then throws
     * IllegalStateException.
     */
    public void showWxCodeDialog(String logo, String nickName, String wechat, String des) {
        WXCodeDialog wxCodeDialog = new WXCodeDialog();
        wxCodeDialog.setData(logo, nickName, wechat, des);
        if (!getSupportFragmentManager().isStateSaved()) {
            wxCodeDialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Merges repeats of the same gift by the same user within 5 seconds into one row. Example: num
     * 2 at time 100 and num 3 at time 103 update the row to 5 with time 103, while a send at 109
     * starts a new row.
     */
    public void showGift(ImMessage message) {
        // 同一用户同一礼物5秒内合并数量
        if (giftMessages == null)
            giftMessages = new HashMap<>();
        // The key is uuid and gift_id joined as text, and times are in seconds, so 5 means five
        // seconds after the last merged send.
        if (giftMessages.get(message.uuid + message.gift_id) != null && message.time - giftMessages.get(message.uuid + message.gift_id).time < 5) {
            ImMessage shown = giftMessages.get(message.uuid + message.gift_id);
            shown.time = message.time;
            try {
                // A num that is not a number skips the merge update without touching the row.
                shown.num = (Integer.parseInt(shown.num) + Integer.parseInt(message.num)) + "";
                giftLayout.updateGift(shown);
            } catch (Exception ignored) {
            }
        } else {
            giftMessages.put(message.uuid + message.gift_id, message);
            giftLayout.addGift(message);
        }
        // 每次调用清楚超过20s的数据
        List<String> remove = new ArrayList<>();
        for (String key : giftMessages.keySet()) {
            if (System.currentTimeMillis() / 1000 - giftMessages.get(key).time > 20) {
                remove.add(key);
            }
        }
        for (String key : remove) {
            giftMessages.remove(key);
        }
    }
}
