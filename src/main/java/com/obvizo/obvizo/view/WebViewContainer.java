/*
 * Builds one of two web views, X5 or the system one, with the same settings, and the same
 * forwarding of client and chrome callbacks to a single listener. Each forward checks the listener
 * when the event arrives, so a listener set after creation still gets events and a null one is
 * skipped. Each view gets its own AndroidJs object, but all of them report through this
 * container's handler and listener.
 */
package com.obvizo.obvizo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;

/**
 * 网页容器: builds the X5 web view when its core is ready, else the system WebView, sets both up the
 * same way and reports what the page does to one WebViewListener. The page script can call
 * androidJs.fullscreen().
 */
public class WebViewContainer {

    public interface WebViewListener {
        void onPageFinished(View view, String url);

        void onHideCustomView();

        void onShowCustomView(View video);

        void onProgressChanged(int progress);

        void onReceivedTitle(String title);

        void onFullscreen();

        void onUrlChanged(String url);
    }

    WebViewListener listener;
    /**
     * Tied to the main looper so script calls can be moved onto the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    /** The object the page reaches as "androidJs"; its calls come on a web thread. */
    public class AndroidJs {
        /**
         * Without this annotation the method is not exposed to page script on API 17 and above.
         */
        @JavascriptInterface
        public void fullscreen() {
            // Posting moves the call onto the main thread, where the listener can touch views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onFullscreen();
                }
            });
        }
    }

    public View createWebView(Context context, boolean useX5) {
        // The caller chooses which engine to use; both kinds are returned as a plain View.
        return useX5 ? createX5WebView(context) : createSystemWebView(context);
    }

    View createSystemWebView(Context context) {
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        // Script must be on, or the page cannot reach androidJs.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A wide viewport together with overview mode fits the page's width to the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Lets page media start without a tap. Only the system view is given this setting.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new AndroidJs(), "androidJs");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Answering false lets the web view load the link itself, so navigation stays
                // inside this view.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fired at the start of each page load, before the page has finished, so the
                // listener learns the new url early.
                if (listener != null) listener.onUrlChanged(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) listener.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (listener != null) listener.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (listener != null) listener.onReceivedTitle(title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The listener gets only the full-screen view, for example a video the page has
                // sent to full screen, and places it itself.
                if (listener != null) listener.onShowCustomView(view);
            }

            @Override
            public void onHideCustomView() {
                if (listener != null) listener.onHideCustomView();
            }
        });
        return webView;
    }

    View createX5WebView(Context context) {
        // X5 has its own WebView, settings and client types, parallel to the system ones; only
        // View is common to both.
        com.tencent.smtt.sdk.WebView webView = new com.tencent.smtt.sdk.WebView(context);
        com.tencent.smtt.sdk.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.addJavascriptInterface(new AndroidJs(), "androidJs");
        webView.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView view, String url, Bitmap favicon) {
                if (listener != null) listener.onUrlChanged(url);
            }

            @Override
            public void onPageFinished(com.tencent.smtt.sdk.WebView view, String url) {
                if (listener != null) listener.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new com.tencent.smtt.sdk.WebChromeClient() {
            @Override
            public void onProgressChanged(com.tencent.smtt.sdk.WebView view, int newProgress) {
                if (listener != null) listener.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedTitle(com.tencent.smtt.sdk.WebView view, String title) {
                if (listener != null) listener.onReceivedTitle(title);
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                if (listener != null) listener.onShowCustomView(view);
            }

            @Override
            public void onHideCustomView() {
                if (listener != null) listener.onHideCustomView();
            }
        });
        return webView;
    }
}
