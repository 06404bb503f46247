/*
 * Shows a web page inside the app under a title bar, with the address and title passed as Intent
 * extras by start(). readIntent stores both, initData puts the title on the bar, and onLoad loads
 * the address, so onLoad relies on readIntent having already filled url. The back key walks back
 * through the page's own history before leaving the screen, and onDestroy releases the WebView.
 */
package com.obvizo.obvizo.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleActivity;

/**
 * 网页: a page under a title bar (my level, the task centre).
 */
public class WebActivity extends BaseTitleActivity {

    WebView webView;
    String url;
    String title;

    /**
     * Packs url and title under the keys "url" and "title"; readIntent reads the same keys, so the
     * two must stay in step.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
    }

    @Override
    protected void initView() {
        webView = findViewById(R.id.wvContent);
        // Script and DOM storage are both switched on, so pages that need either can run here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // links open in this page, not in a browser
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        setTitle(title);
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page's own history first; only when there is no earlier page does
        // the key fall through and close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity's own teardown.
        webView.destroy();
        super.onDestroy();
    }
}
