/*
 * Hosts the app's five-tab main screen: each tab is a fragment added once to a shared container,
 * and switching hides all of them, shows one and restyles the bottom bar. Tabs are chosen by bar
 * clicks, by a broadcast from sendSwitchTabBroadcast, or from currentTab on each resume, and all
 * of these paths funnel into onMenuClick. initData uploads pending watch time and loads chat
 * rules, the user profile and the label catalogue, while every resume checks for a newer app
 * version. EventBus ties the screen to the video list: it posts close and exit-fullscreen events
 * and listens for fullscreen changes to rotate the screen and hide the bar. The back key leaves
 * fullscreen first, then needs a second press within two seconds before all activities finish.
 */
package com.obvizo.obvizo.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.base.BaseFragmnet;
import com.obvizo.obvizo.dialog.CustomDialog;
import com.obvizo.obvizo.dialog.UpdateDialog;
import com.obvizo.obvizo.fragment.Tab1Fragment;
import com.obvizo.obvizo.fragment.Tab2Fragment;
import com.obvizo.obvizo.fragment.TabMeFragment;
import com.obvizo.obvizo.fragment.TabVideoFragment;
import com.obvizo.obvizo.fragment.TabVideotapeFragment;
import com.obvizo.obvizo.fragment.VideoListFragment;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.Label;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.model.Version;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.PipService;
import com.obvizo.obvizo.service.UpdateApkService;
import com.obvizo.obvizo.util.AppManager;
import com.obvizo.obvizo.util.PermissionUtils;
import com.obvizo.obvizo.util.WindowUtils;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.util.UserManager.UserSession;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.obvizo.obvizo.view.Video.WatchTimer;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    /**
     * EventBus action that fetchLabels posts with the new label list whenever the cached catalogue
     * changes; it is prefixed with the class name.
     */
    public final static String ACTION_LABEL = MainActivity.class.getName()
            + ".EVENBUS_ACTION_LABEL";

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    TabSwitchReceiver tabSwitchReceiver;
    /**
     * Updated from the broadcast's isSponsor extra; a broadcast without that extra keeps the
     * previous value.
     */
    boolean isSponsor = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop on, the status bar is made transparent and the layout is drawn under it;
        // VideoFullScreen restores this same LAYOUT_FULLSCREEN flag when fullscreen video ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Paired with unregister in onDestroy so that VideoFullScreen stops receiving events once
        // the activity is gone.
        EventBus.getDefault().register(this);

        // The init call here and the release call in onDestroy bracket the activity's lifetime.
        AppManager.getInstance().init();

        tabSwitchReceiver = new TabSwitchReceiver();

        // Matches the action string that sendSwitchTabBroadcast puts in its intent, so the two
        // strings must change together.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wdl.app.activity.MainActivity&SwitchTabBroadcast.Action");
        registerReceiver(tabSwitchReceiver, intentFilter);

        WindowUtils.setup(this, false);
        // Any request result arrives later in onRequestPermissionsResult, not through the return
        // value.
        checkPermissions();
    }

    @Override
    protected void initView() {
        // Caches the bottom-bar views that resetTabColors, onMenuClick and VideoFullScreen
        // restyle; these fields must be set before any of those methods run.
        tabIcon1 = findViewById(R.id.ivTab1);
        tabIcon2 = findViewById(R.id.ivTab2);
        tabIcon3 = findViewById(R.id.ivTab3);
        tabIcon4 = findViewById(R.id.ivTab4);
        tabVideotapeIcon = findViewById(R.id.ivTabVideotape);
        tabLabel1 = findViewById(R.id.tvTab1);
        tabLabel2 = findViewById(R.id.tvTab2);
        tabLabel3 = findViewById(R.id.tvTab3);
        tabLabel4 = findViewById(R.id.tvTab4);
        tabVideotapeLabel = findViewById(R.id.tvTabVideotape);
        tabLayout1 = findViewById(R.id.llTab1);
        tabLayout2 = findViewById(R.id.llTab2);
        tabLayout3 = findViewById(R.id.llTab3);
        tabVideotapeLayout = findViewById(R.id.llTabVideotape);
        tabLayout4 = findViewById(R.id.rlTab4);
        dividerView = findViewById(R.id.viewDiving);
        bottomMenu = findViewById(R.id.rlBottomMenu);
        dotView = findViewById(R.id.viewDot);
    }

    @Override
    protected void initFragments() {
        // After recreation the FragmentManager already holds the tagged fragments. Each one is
        // therefore looked up first and only created and added when missing; adding
        // unconditionally would stack duplicates in viewFragmentLayout.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        tab1Fragment = (BaseFragmnet) fragmentManager.findFragmentByTag(tabFragment1Tag);
        tab2Fragment = (BaseFragmnet) fragmentManager.findFragmentByTag(tabFragment2Tag);
        tabVideoFragment = (BaseFragmnet) fragmentManager.findFragmentByTag(tabFragment3Tag);
        tabMeFragment = (BaseFragmnet) fragmentManager.findFragmentByTag(tabFragment4Tag);
        tabVideotapeFragment = (BaseFragmnet) fragmentManager.findFragmentByTag(tabVideotapeTag);

        if (tab1Fragment == null) {
            tab1Fragment = new Tab1Fragment();
            transaction.add(R.id.viewFragmentLayout, tab1Fragment, tabFragment1Tag);
        }

        if (tab2Fragment == null) {
            tab2Fragment = new Tab2Fragment();
            transaction.add(R.id.viewFragmentLayout, tab2Fragment, tabFragment2Tag);
        }

        if (tabVideoFragment == null) {
            tabVideoFragment = new TabVideoFragment();
            transaction.add(R.id.viewFragmentLayout, tabVideoFragment, tabFragment3Tag);
        }

        if (tabMeFragment == null) {
            tabMeFragment = new TabMeFragment();
            transaction.add(R.id.viewFragmentLayout, tabMeFragment, tabFragment4Tag);
        }
        if (tabVideotapeFragment == null) {
            tabVideotapeFragment = new TabVideotapeFragment();
            transaction.add(R.id.viewFragmentLayout, tabVideotapeFragment, tabVideotapeTag);
        }

        // All five fragments share one container, so every one except the first tab is hidden.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        hideAllFragments(transaction);
        transaction.show(tab1Fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate: the event bus, AppManager and the receiver are released
        // before super.onDestroy.
        EventBus.getDefault().unregister(this);

        AppManager.getInstance().release();

        unregisterReceiver(tabSwitchReceiver);

        super.onDestroy();
    }

    @Override
    protected void initData() {
        // uploadWatchTime and fetchUserInfo do nothing without a login. fetchChatInfo(false) keeps
        // errors silent because no user action started it.
        uploadWatchTime();
        fetchChatInfo(false);
        fetchUserInfo();
        fetchLabels();
    }

    /**
     * Runs on every resume. Once a Version has been fetched it is cached, and only a forced update
     * (force equal to "1") shows the dialog again. Otherwise the server is queried; on error
     * versionInfo stays null, so the next resume tries again.
     */
    public void checkVersion() {
        if (versionInfo != null) {
            if ("1".equals(versionInfo.force)) {
                showUpdateDialog(versionInfo);
            }
        } else {
            String url = UrlConfig.getBaseIP() + "v1/ver_app/android.json";
            HttpManage.request(HttpManage.createApi().getVersion(url), this, false, new HttpManage.ResultListener<Version>() {
                @Override
                public void success(Version data) {
                    handleVersion(data);
                }

                @Override
                public void error(int code, String msg) {
                }

                // The version is cached before the dialog is shown, so later resumes take the
                // cached branch.
                public void handleVersion(Version version) {
                    versionInfo = version;
                    showUpdateDialog(version);
                }
            });
        }
    }

    /**
     * Shows the dialog only when the server build number is above the installed versionCode and no
     * update dialog is already on screen. If the package lookup fails, versionCode stays 0, so any
     * positive server_version counts as newer. For example, server_version 42 against an installed
     * 40 shows the dialog, while 40 against 40 does not.
     */
    public void showUpdateDialog(final Version version) {
        PackageManager packageManager = this.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (version.server_version > versionCode
                && (updateDialog == null || !updateDialog.isShowing())) {
            UpdateDialog.UpdateDialogBuilder builder = new UpdateDialog.UpdateDialogBuilder(MainActivity.this);
            builder.setVersion(version);

            builder.setConfirmListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The download target is handed over through these static fields, which are
                    // set before the service is started.
                    UpdateApkService.apkUrl = version.apkurl;
                    UpdateApkService.apkFileName = MainActivity.this.getPackageName() + ".apk";
                    Intent intent = new Intent(MainActivity.this, UpdateApkService.class);
                    MainActivity.this.startService(intent);
                    MainActivity.this.showToast("正在下载应用最新安装包");
                }
            });

            updateDialog = builder.create();
            updateDialog.show();
        }
    }


    /**
     * Returns false when a runtime request was just issued and true otherwise, including below
     * Marshmallow, where permissions are granted at install time.
     */
    public boolean checkPermissions() {

        // Below Android 8.0 the overlay permission is requested directly
        if (!PermissionUtils.hasOverlayPermission(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PermissionUtils.requestOverlayPermission(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.SET_DEBUG_APP,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.ACCESS_NETWORK_STATE};
            // From Pie on, REORDER_TASKS is added to the same request.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.SET_DEBUG_APP,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.REORDER_TASKS
                };
            }
            // Only WRITE_EXTERNAL_STORAGE decides whether to ask. When it is missing, the whole
            // array is requested in one dialog; when it is granted, no other entry in the array is
            // checked.
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.showToast("为了获得更好的使用体验，请您允许应用获取相应权限");
                // 0x7B is the request code that onRequestPermissionsResult matches to pick the
                // storage message.
                ActivityCompat.requestPermissions(this, permissions, 0x7B);
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is examined, which belongs to READ_EXTERNAL_STORAGE, the first
        // entry of the requested array. A null or empty array, as from a cancelled request, counts
        // as denied.
        if (requestCode == 0x7B) {//动态请求存储权限
            if (grantResults == null || grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                this.showToast("您禁止了应用权限,部分功能可能无法正常运行");
            }
        } else if (requestCode == 1) {
            if (grantResults == null || grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                this.showToast("您禁止了应用读写日历的权限，将无法预约");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("MainActivity", "onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.e("MainActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the remembered tab's styling and visibility every time the activity returns.
        // Because the tab does not change, no video-list event is posted.
        switchTab(currentTab);

        // Checks the version on every resume; after the first success this uses the cached result
        // instead of a request.
        checkVersion();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Requires initFragments to have set all five fragments. It only queues hide operations, and
     * the caller commits the transaction.
     */
    public void hideAllFragments(FragmentTransaction transaction) {
        transaction.hide(tab1Fragment);
        transaction.hide(tab2Fragment);
        transaction.hide(tabVideoFragment);
        transaction.hide(tabMeFragment);
        transaction.hide(tabVideotapeFragment);
    }

    /**
     * Puts every tab in its unselected look, with tabcolor text and the _focus icons. onMenuClick
     * then gives the chosen tab the accent colour and its other icon.
     */
    public void resetTabColors() {
        tabLabel1.setTextColor(getResources().getColor(R.color.tabcolor));
        tabLabel2.setTextColor(getResources().getColor(R.color.tabcolor));
        tabLabel3.setTextColor(getResources().getColor(R.color.tabcolor));
        tabLabel4.setTextColor(getResources().getColor(R.color.tabcolor));
        tabVideotapeLabel.setTextColor(getResources().getColor(R.color.tabcolor));

        tabIcon1.setImageResource(R.mipmap.icon_tab_1_focus);
        tabIcon2.setImageResource(R.mipmap.icon_tab_2_focus);
        tabIcon3.setImageResource(R.mipmap.icon_tab_video_focus);
        tabIcon4.setImageResource(R.mipmap.icon_tab_4_focus);
        tabVideotapeIcon.setImageResource(R.mipmap.icon_tab_videotape_focus);
    }

    /**
     * Maps tab indexes to bar views: 0 and 1 are the first two tabs, 2 is the videotape tab, 3 is
     * llTab3 (the video fragment) and 4 is the me tab. The index order differs from the view ids,
     * so onMenuClick must use the same mapping when it sets currentTab. Any other index does
     * nothing.
     */
    public void switchTab(int tab) {
        switch (tab) {
            case 0:
                onMenuClick(findViewById(R.id.llTab1));
                break;
            case 1:
                onMenuClick(findViewById(R.id.llTab2));
                break;
            case 2: // 录像
                onMenuClick(findViewById(R.id.llTabVideotape));
                break;
            case 3:
                onMenuClick(findViewById(R.id.llTab3));
                break;
            case 4: // 我的
                onMenuClick(findViewById(R.id.rlTab4));
                break;
            default:
                break;
        }
    }

    /**
     * Resets all tabs and hides all fragments, then styles and shows the one matching the view id
     * and records its index. An id that matches none leaves currentTab as it was and commits with
     * every fragment hidden.
     */
    public void onMenuClick(View view) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        resetTabColors();
        hideAllFragments(transaction);
        int prevTab = currentTab;
        if (view.getId() == R.id.llTab1) {
            currentTab = 0;
            tabLabel1.setTextColor(getResources().getColor(R.color.colorAccent));
            tabIcon1.setImageResource(R.mipmap.icon_tab_1);
            transaction.show(tab1Fragment);
        } else if (view.getId() == R.id.llTab2) {
            currentTab = 1;
            tabLabel2.setTextColor(getResources().getColor(R.color.colorAccent));
            tabIcon2.setImageResource(R.mipmap.icon_tab_2);
            transaction.show(tab2Fragment);
        } else if (view.getId() == R.id.llTab3) {
            currentTab = 3;
            tabLabel3.setTextColor(getResources().getColor(R.color.colorAccent));
            tabIcon3.setImageResource(R.mipmap.icon_tab_video);
            transaction.show(tabVideoFragment);
        } else if (view.getId() == R.id.rlTab4) {
            currentTab = 4;
            tabLabel4.setTextColor(getResources().getColor(R.color.colorAccent));
            tabIcon4.setImageResource(R.mipmap.icon_tab_4);
            transaction.show(tabMeFragment);
        } else if (view.getId() == R.id.llTabVideotape) {
            currentTab = 2;
            tabVideotapeLabel.setTextColor(getResources().getColor(R.color.colorAccent));
            tabVideotapeIcon.setImageResource(R.mipmap.icon_tab_videotape);
            transaction.show(tabVideotapeFragment);
        }

        // The video list is told to close its player only when the tab actually changes;
        // reselecting the current tab, as onResume does, posts nothing.
        if (prevTab != currentTab) {
            sendShowVideoListEvent();
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Lets any component switch tabs. The intent reaches TabSwitchReceiver through the action
     * registered in onCreate and carries the index in switchTab numbering. It sets no isSponsor
     * extra, so isSponsor keeps its value.
     */
    public static void sendSwitchTabBroadcast(Context context, int tab) {
        Intent intent = new Intent("com.wdl.app.activity.MainActivity&SwitchTabBroadcast.Action");
        intent.putExtra("tab", tab);
        context.sendBroadcast(intent);
    }

    /**
     * Back first leaves fullscreen video. Otherwise the first press shows a toast and opens a 2000
     * ms window, and a second press inside that window finishes all activities and starts
     * PipService. Because lastBackPressTime starts at 0, the first press always opens the window.
     * For example, presses at t and t+1500 exit, while presses at t and t+2500 show the toast
     * twice.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen) {
                sendExitVideoFullScreenEvent();
                return true;
            }

            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                showToast("再次点击返回键退出程序");
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else {
                activityStack.finishAllActivities();
                PipService.start(this, true);
            }
        }
        // After the exit branch, the key still falls through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the locally counted watch time for the signed-in user. The counter is reset only after
     * a successful upload, so on error the time stays in WatchTimer.
     */
    public void uploadWatchTime() {
        if (!UserSession.isLogin()) {
            return;
        }
        String url = UrlConfig.getBaseUrl() + "v1/user/see_time/" + UserSession.getUser().uuid;
        HttpManage.request(HttpManage.createApi().uploadVideoTime(url, WatchTimer.getElapsed()), this, false, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                onUploaded(data);
            }

            @Override
            public void error(int code, String msg) {

            }

            public void onUploaded(String response) {
                WatchTimer.reset();
            }
        });
    }

    /**
     * After a one-second delay, finds the first running task whose top activity belongs to this
     * package and moves it to the front. A failed move is swallowed, and the scan stops at the
     * first match either way; nothing happens if no task matches.
     */
    public void bringToFront() {
        final View v = getWindow().getDecorView();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityManager activtyManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activtyManager.getRunningTasks(Integer.MAX_VALUE);
                for (int i = 0; i < runningTaskInfos.size(); i++) {
                    if (runningTaskInfos.get(i).topActivity.getPackageName().equals(getPackageName())) {
                        try {
                            activtyManager.moveTaskToFront(runningTaskInfos.get(i).id, 0);
                        } catch (Exception e) {

                        }
                        return;
                    }
                }
            }
        }, 1000L);
    }

    /**
     * Returns true only when the user may enter chat. If no rules are loaded yet, it starts
     * fetchChatInfo(true) and returns false; that fetch calls back here and opens the chat itself
     * if the check passes. When a condition fails, a dialog lists both conditions.
     */
    public boolean checkChatAccess() {
        if(chatInfo == null){
            fetchChatInfo(true);
            return false;
        }
        // register_time and see_time are in seconds and are scaled to milliseconds;
        // WatchTimer.getElapsed() is the seconds not yet uploaded, scaled the same way.
        long meRegTime = UserSession.getUser().register_time * 1000L;
        long now = System.currentTimeMillis();
        long meSeeTime = UserSession.getUser().see_time * 1000L + WatchTimer.getElapsed() * 1000L;
        long regTimeLimit;
        // If see_time fails to parse, the limits fall back to 6 hours and 7 days. If only reg_time
        // fails, the parsed see_time is kept and the registration limit falls back to 7 days. A
        // missing key also lands in the catch, because parseInt rejects null.
        long seeTimeLimit = 6 * 60 * 60 * 1000L;
        try {
            seeTimeLimit = Integer.parseInt(chatInfo.get("see_time")) * 60 * 60 * 1000L;
            regTimeLimit = Integer.parseInt(chatInfo.get("reg_time")) * 24 * 60 * 60 * 1000L;
        } catch (Exception e) {
            regTimeLimit = 7 * 24 * 60 * 60 * 1000L;
        }
        // Access is refused while the account is younger than the limit or the watch time is at or
        // below its limit. For example, see_time "6" gives 21,600,000 ms; 20,000 s stored plus
        // 1,600 s pending makes 21,600 s, exactly the limit, so access is still refused.
        if(meRegTime+regTimeLimit > now || meSeeTime <= seeTimeLimit){
            CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(MainActivity.this);
            builder.setHeader("满足以下条件才可进入聊吧");
            String time1Text = "1.累计观看时长6小时";
            String time2Text = "2.注册时间不少于7天";
            // The dialog shows server values only when both keys exist; otherwise it uses defaults
            // that match the fallback limits.
            if(chatInfo.get("see_time") != null && chatInfo.get("reg_time") != null){
                time1Text = "1.累计观看时长" + chatInfo.get("see_time") + "小时";
                time2Text = "2.注册时间不少于" + chatInfo.get("reg_time") + "天";
            }
            SpannableString spannable = new SpannableString(time1Text + "\n\n" + time2Text);
            // The span covers only the two line breaks between the conditions and sets them to 10
            // dp, which sets the size of the gap between the lines.
            spannable.setSpan(new AbsoluteSizeSpan(10, true), time1Text.length(), time1Text.length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(spannable);
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
            return false;
        }

        return true;
    }

    /**
     * Tells the video list, through CLOSE_VIDEO_ACTION, to close its video when the user changes
     * tab.
     */
    public void sendShowVideoListEvent() {
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.CLOSE_VIDEO_ACTION, null));
    }

    /**
     * The fullscreen state here changes only when a FULLSCREEN_ACTION event reaches
     * VideoFullScreen, not when this event is posted.
     */
    public void sendExitVideoFullScreenEvent() {
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.CLOSE_FULLSCREEN_ACTION, null));
    }

    /**
     * Runs on the main thread because it changes orientation and views. For FULLSCREEN_ACTION the
     * object must be a non-null Boolean, since it is unboxed. Entering fullscreen switches to
     * landscape only for a video at least as wide as it is tall, or when no player exists:
     * 1920x1080 rotates, 720x1280 stays. It then hides the system bars and the bottom menu.
     * Leaving restores portrait, the onCreate status bar flag and the menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VideoFullScreen(EvenbusMessage message) {
        if (VideoListFragment.FULLSCREEN_ACTION.equals(message.action)) {
            boolean fullScreen = (boolean) message.object;
            if (fullScreen) {
                isFullScreen = true;
                if (VideoPlayer.hasInstance()) {
                    VideoPlayer player = VideoPlayer.getInstance();
                    if (player.videoWidth >= player.videoHeight) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                int option = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                getWindow().getDecorView().setSystemUiVisibility(option);
                dividerView.setVisibility(View.GONE);
                bottomMenu.setVisibility(View.GONE);
            } else {
                isFullScreen = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                dividerView.setVisibility(View.VISIBLE);
                bottomMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Selected tab in switchTab numbering; it starts at 0, the first tab.
     */
    int currentTab;
    ImageView tabIcon1, tabIcon2, tabIcon3, tabIcon4, tabVideotapeIcon;
    TextView tabLabel1, tabLabel2, tabLabel3, tabLabel4, tabVideotapeLabel;
    LinearLayout tabLayout1, tabLayout2, tabLayout3, tabVideotapeLayout;
    RelativeLayout tabLayout4;
    View dividerView, bottomMenu, dotView;

    FragmentManager fragmentManager;
    BaseFragmnet tab1Fragment, tab2Fragment, tabVideoFragment, tabMeFragment, tabVideotapeFragment;
    /**
     * These tags let initFragments find the fragments the FragmentManager restored, so they must
     * stay stable across recreation.
     */
    String tabFragment1Tag = "MainActivity.tabFragment1";
    String tabFragment2Tag = "MainActivity.tabFragment2";
    String tabFragment3Tag = "MainActivity.tabFragment3";
    String tabFragment4Tag = "MainActivity.tabFragment4";
    String tabVideotapeTag = "MainActivity.tabVideotapeTag";

    /**
     * Time of the last back press that opened the exit window; it stays 0 until the first press.
     */
    long lastBackPressTime;

    /**
     * Set only by VideoFullScreen and read by onKeyDown.
     */
    boolean isFullScreen = false;

    /**
     * Cached server Version; null until the first successful check.
     */
    Version versionInfo;
    /**
     * Kept so that a second update dialog is not opened while one is showing.
     */
    UpdateDialog updateDialog;

    /**
     * Chat rules from the server, read by the keys see_time, reg_time, chat_num, title and notice;
     * null until fetched.
     */
    Map<String, String> chatInfo;


    /**
     * Handles sendSwitchTabBroadcast, and a missing tab extra means 0. currentTab is set before
     * switchTab runs, so onMenuClick sees no change and posts no video-list event. An index
     * outside 0 to 4 is stored but selects nothing.
     */
    class TabSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int tab = intent.getIntExtra("tab", 0);
            isSponsor = intent.getBooleanExtra("isSponsor", isSponsor);
            currentTab = tab;
            switchTab(tab);
        }
    }

    /**
     * checkAccess set to true marks a request made because the user tried to enter chat. Only then
     * are errors toasted, and after success checkChatAccess is run again and ChatActivity is
     * opened with the chat_num, title and notice values. A null result leaves chatInfo null.
     */
    public void fetchChatInfo(final boolean checkAccess) {
        String url = UrlConfig.getBaseIP() + "v1/chat.json";
        HttpManage.request(HttpManage.createApi().getChatInfo(url), this, false, new HttpManage.ResultListener<Map<String, String>>() {
            @Override
            public void success(Map<String, String> data) {
                onChatInfo(data);
            }

            @Override
            public void error(int code, String msg) {
                if (checkAccess) {
                    MainActivity.this.showToast(msg);
                }
            }

            public void onChatInfo(Map<String, String> chatInfo) {
                MainActivity.this.chatInfo = chatInfo;
                if (MainActivity.this.chatInfo != null) {
                    if (checkAccess) {
                        if (checkChatAccess()) {
                            ChatActivity.start(MainActivity.this, MainActivity.this.chatInfo.get("chat_num"), MainActivity.this.chatInfo.get("title"), MainActivity.this.chatInfo.get("notice"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Refreshes the stored profile for the signed-in user. The session is replaced and saved only
     * for a non-null result, and errors keep the old profile.
     */
    public void fetchUserInfo() {
        if (!UserSession.isLogin()) {
            return;
        }
        String url = UrlConfig.getBaseUrl() + "v1/user/user_info/" + UserSession.getUser().uuid;
        HttpManage.request(HttpManage.createApi().getUserInfo(url), this, false, new HttpManage.ResultListener<UserInfo>() {
            @Override
            public void success(UserInfo data) {
                onUserInfo(data);
            }

            @Override
            public void error(int code, String msg) {

            }

            public void onUserInfo(UserInfo user) {
                if (user != null) {
                    UserSession.userInfo = user;
                    UserSession.save();
                }
            }
        });
    }


    /**
     * Stores the label list as JSON under SP_ALL_LABEL and posts ACTION_LABEL only when that JSON
     * differs from the stored copy, so an identical catalogue causes no write and no event.
     * apply() writes asynchronously, and subscribers receive the list object in the event.
     */
    public void fetchLabels() {
        String url = UrlConfig.getBaseIP() + "/pub/cate_all_app.json";
        HttpManage.request(HttpManage.createApi().getLabel(url), this, false, new HttpManage.ResultListener<List<Label>>() {
            @Override
            public void success(List<Label> data) {
                onLabels(data);
            }

            @Override
            public void error(int code, String msg) {

            }

            public void onLabels(List<Label> labels) {

                if (labels != null) {
                    Gson gson = new Gson();
                    String json = gson.toJson(labels);
                    String sp_json = SpHelper.getInstance().getString("SP_ALL_LABEL", null);
                    if (sp_json == null || "".equals(sp_json) || !sp_json.equals(json)) {
                        SpHelper.getInstance().putString("SP_ALL_LABEL", json).apply();
                        EventBus.getDefault().post(new EvenbusMessage(ACTION_LABEL, labels));
                    }
                }
            }
        });
    }


}
