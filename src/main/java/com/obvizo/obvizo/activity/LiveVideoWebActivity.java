/*
 * Shows one web page, using the x5 WebView when its core can be started and the system WebView
 * otherwise, so each action (load, reload, back, destroy) checks which of the two classes webView
 * is. initContent builds the view through WebViewContainer and loads the url from the intent. The
 * container's listener then drives the progress bar, the url label and the switch between normal
 * and fullscreen layouts. Fullscreen comes about in two ways: the page's custom video view is
 * moved into videoContainer, or, for the system WebView, an injected script makes a site's own
 * fullscreen button call androidJs.fullscreen(). The more-menu copies, shares or opens the url
 * shown in the label.
 */
package com.obvizo.obvizo.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.dialog.MenuDialogFragment;
import com.obvizo.obvizo.util.AppInitializer;
import com.obvizo.obvizo.view.WebViewContainer;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

/**
 * 视频播放
 */
public class LiveVideoWebActivity extends BaseActivity {
    View webView;   // 系统或x5内核的WebView
    RelativeLayout titleLayout; // 标题栏
    ImageView backButton;   // 返回按钮
    ImageView moreButton;   // 更多按钮
    ImageView refreshButton;    // 刷新按钮
    TextView urlText;   // url文字
    FrameLayout webContainer;   // 网页容器
    FrameLayout videoContainer; // 视频容器
    ProgressBar progressBar;    // 进度条

    String url;   // 链接

    /**
     * Labels and icons are parallel arrays indexed by menu position, and the switch in
     * showMoreMenu uses the same order: copy, share, open in browser.
     */
    String[] menuItems = {"复制链接", "分享链接", "浏览器打开"};
    int[] menuIcons = {R.mipmap.icon_copy_url, R.mipmap.icon_share2, R.mipmap.icon_browser};
    public static final String CHAT_FRAGMENT_TAG = LiveVideoWebActivity.class.getName() +
            "TAG_FRAGMENT_CHAT";
    /**
     * Only onFullscreen flips this flag. The custom view callbacks call setFullscreen directly and
     * leave the flag as it is.
     */
    boolean fullscreen = false;

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, LiveVideoWebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_video_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

    }

    @Override
    protected void onDestroy() {
        // Either kind of view is torn down here; a blank page replaces the loaded one first, and
        // the x5 view's children are removed.
        if (webView instanceof WebView) {
            ((WebView) webView).loadUrl("about:blank");
            ((WebView) webView).destroy();
            ((WebView) webView).removeAllViews();
        } else if (webView instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView).loadUrl("about:blank");
            ((android.webkit.WebView) webView).destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history only while the title bar is shown. In fullscreen or
        // video mode the title bar is hidden, so the key goes to the superclass instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && (webView instanceof WebView || webView instanceof android.webkit.WebView)) {

            if (webView instanceof WebView) {
                if (((WebView) webView).canGoBack() && titleLayout.getVisibility() == View.VISIBLE) {
                    ((WebView) webView).goBack();
                    return true;
                }
            } else {
                if (((android.webkit.WebView) webView).canGoBack() && titleLayout.getVisibility() == View.VISIBLE) {
                    ((android.webkit.WebView) webView).goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initView() {
        titleLayout = findViewById(R.id.rlTitle);
        backButton = findViewById(R.id.ivBack);
        moreButton = findViewById(R.id.ivMoreMenu);
        refreshButton = findViewById(R.id.ivRefresh);
        urlText = findViewById(R.id.tvUrl);
        webContainer = findViewById(R.id.flWebLayout);
        videoContainer = findViewById(R.id.flVideo);
        progressBar = findViewById(R.id.viewProgress);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        url = intent.getStringExtra("url");
    }


    @Override
    protected void initListener() {
        super.initListener();
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView instanceof WebView)
                    ((WebView) webView).reload();
                else if (webView instanceof android.webkit.WebView)
                    ((android.webkit.WebView) webView).reload();
            }
        });
    }

    @Override
    protected void initContent() {
        // initWebView also stores the view in webView. The container is cleared first so that this
        // view is the only one inside it.
        webView = initWebView();
        webContainer.removeAllViews();
        webContainer.addView(webView);
        urlText.setText(url);
        loadUrl(url);
    }

    /**
     * 开启更多菜单
     */
    public void showMoreMenu() {
        MenuDialogFragment menuDialog = new MenuDialogFragment();
        menuDialog.setDataSource(new MenuDialogFragment.MenuDataSource() {
            @Override
            public int getCount2() {
                return menuItems.length;
            }

            @Override
            public String getLabel(int position) {
                return menuItems[position];
            }

            @Override
            public int getIcon(int position) {
                return menuIcons[position];
            }

            @Override
            public void onClick(int position) {
                // Every action uses the label's current text, which onUrlChanged keeps up to date,
                // so it can differ from the url the activity was started with.
                switch (position) {
                    case 0:
                        copyToClipboard(urlText.getText().toString());
                        break;
                    case 1:
                        shareUrl(urlText.getText().toString());
                        break;
                    case 2:
                        openInBrowser(urlText.getText().toString());
                        break;
                }
            }
        });
        menuDialog.showAnchored(getFragmentManager(), "", moreButton);
    }

    /** 复制到剪贴板 */
    public void copyToClipboard(String content) {
        ClipData clip = ClipData.newPlainText("text", content);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        showToast("复制成功");
    }

    /**
     * 分享链接
     */
    @Override
    public void shareUrl(String shareUrl) {
        // Starts a plain-text send intent with no chooser and calls onShared. It then also copies
        // the link to the clipboard, ignoring any failure there.
        Intent share_intent = new Intent();
        share_intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        share_intent.setType("text/plain");
        share_intent.setAction(Intent.ACTION_SEND);
        startActivity(share_intent);
        onShared();
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);// 获取剪贴板管理器
            ClipData mClip = ClipData.newPlainText("KanqiubaoShareUrl", shareUrl);
            clipboard.setPrimaryClip(mClip); // 复制到剪贴板
        } catch (Exception e) {
        }
    }

    /** 打开系统浏览器打开 */
    public void openInBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // Any exception from starting the view intent, such as when no app handles the url, is
            // swallowed.
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void loadUrl(String url) {
        // Loads into whichever view class was created; if webView is neither, nothing happens.
        if (webView instanceof WebView)
            ((WebView) webView).loadUrl(url);
        else if (webView instanceof android.webkit.WebView)
            ((android.webkit.WebView) webView).loadUrl(url);
    }

    public View initWebView() {
        final WebViewContainer container = new WebViewContainer();
        // When the x5 core is not ready, initialization is tried and the state is read again.
        // createWebView is told whether x5 is usable after that attempt.
        if (!QbSdk.isTbsCoreInited()) {
            AppInitializer.initX5Core(this);
        }
        webView = container.createWebView(this, QbSdk.isTbsCoreInited());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        container.setListener(new WebViewContainer.WebViewListener() {
            @Override
            public void onPageFinished(View view, String url) {
                // The url parameter shadows the field here, so the script is built from the url
                // the activity started with, not the finished page's url. x5 views get no script.
                if (view instanceof android.webkit.WebView)
                    ((android.webkit.WebView) view).loadUrl(buildFullscreenScript(LiveVideoWebActivity.this.url));
            }

            @Override
            public void onHideCustomView() {
                // Restores the normal layout: the video is removed and the page and title bar are
                // shown again. The system WebView path goes through setFullscreen(false), while x5
                // only resets the status bar flag.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                videoContainer.removeAllViews();
                if (webView instanceof android.webkit.WebView)
                    setFullscreen(false);
                else
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                videoContainer.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onShowCustomView(View video) {
                // Moves the page's video view into videoContainer and hides the page and title
                // bar. Portrait is requested here, and only the system WebView path then switches
                // to landscape through setFullscreen(true).
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                videoContainer.removeAllViews();
                videoContainer.addView(video);
                videoContainer.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);

                if (webView instanceof android.webkit.WebView)
                    setFullscreen(true);
                else
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

            @Override
            public void onProgressChanged(int progress) {
                // The bar is shown on every update and hidden at 100. At 80 or below, the
                // fullscreen script is injected again on each update with the starting url, so its
                // window.onload hook is set while the page is still loading.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                if (progress <= 80) {
                    if (webView instanceof android.webkit.WebView) {
                        ((android.webkit.WebView) webView).loadUrl(buildFullscreenScript(url));
                    }
                }
                if (progress >= 100)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public void onFullscreen() {
                // Flips the flag and applies it at once. The message posted to the handler applies
                // the same state again when the looper gets to it.
                fullscreen = !fullscreen;
                handler.sendEmptyMessage(1);
                setFullscreen(fullscreen);
            }

            @Override
            public void onUrlChanged(String url) {
                urlText.setText(url);
            }

        });
        return webView;
    }

    /**
     * Bound to the looper of the thread that builds the activity. Every non-null message, whatever
     * its what value, applies the current fullscreen flag again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null)
                setFullscreen(fullscreen);
        }
    };

    /**
     * true requests landscape, hides the title bar, and hides the status and navigation bars in
     * sticky immersive mode. false returns to portrait with the title bar and a light status bar.
     */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            titleLayout.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            titleLayout.setVisibility(View.VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** 构建影片全屏的脚本 */
    public String buildFullscreenScript(String url) {
        // Returns a bare "javascript:" when the url matches no known site, and loading that runs
        // nothing. Otherwise the script replaces window.onload with a function that gives the
        // first element of the button class an onclick, which calls androidJs.fullscreen() and
        // hides the element with id header. For class fullscreenbtn, that is
        // getElementsByClassName('fullscreenbtn')[0].
        String script = "";
        String buttonClass = getFullscreenButtonClass(url);
        if(buttonClass==null||"".equals(buttonClass))
            return "javascript:";

        script = "window.onload=function(){document.getElementsByClassName('" +
                getFullscreenButtonClass(url) + "')[0].onclick=function(){androidJs.fullscreen();" +
                "document.getElementById('header').style.display='none';}};";

        return "javascript:" + script;
    }

    /** 获取全屏按钮的class名 */
    public String getFullscreenButtonClass(String url) {
        // Substrings are checked in this order and the first match wins, so a url containing two
        // of them gets the earlier one's class. No match returns the empty string.
        if (url.contains("letv"))
            return "hv_ico_screen";
        if (url.contains("youku"))
            return "x-zoomin";
        if (url.contains("bilibili"))
            return "icon-widescreen";
        if (url.contains("qq"))
            return "txp_icon_fullscreen";
        if (url.contains("pptv"))
            return "fullscreenbtn";
        return "";
    }
}
