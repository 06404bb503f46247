/*
 * Shows a web page in a WebView, with an optional title bar and a status overlay reading "暂无数据"
 * while there is no URL. The URL can be set either before or after the views exist. setUrl loads
 * it at once if the WebView has already been found; otherwise setupViews loads it later.
 * setupViews relies on initView having filled the view fields, and it configures WebView settings
 * before any page is loaded. The fields url and title are the state shared between these paths.
 */
package com.obvizo.obvizo.fragment;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseFragmnet;
import com.obvizo.obvizo.view.EmptyViewHelper;

/**
 * 描述:网页数据
 */
public class WebDataFragment extends BaseFragmnet {

    WebView webView;

    View titleLayout;

    TextView titleView;

    EmptyViewHelper statusLayout;

    String url;

    String title;

    /**
     * Safe to call before initView: with no WebView yet, the URL is only stored and loaded later
     * by setupViews.
     */
    public void setUrl(String url) {
        this.url = url;
        if (url != null && statusLayout != null) {
            statusLayout.hide();
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
    }


    @Override
    public void initView(View rootView) {


        webView = rootView.findViewById(R.id.webData);

        titleLayout = rootView.findViewById(R.id.flTitle);
        titleView = rootView.findViewById(R.id.tvTitle);
        // The status helper wraps the error layout; hiding its button means no retry action is
        // offered.
        statusLayout = new EmptyViewHelper(getActivity(), rootView.findViewById(R.id.errorLayout));
        statusLayout.setButtonVisible(false);
        // The overlay starts visible and is hidden only once a non-null URL is known.
        statusLayout.showMessage("暂无数据");
    }

    @Override
    public void setupViews(View rootView) {

        // Settings and clients are applied before the first loadUrl, so the first page already
        // runs with them.
        initWebSettings();


        if (url != null) {
            // A null current URL means nothing has been loaded yet; this avoids reloading a page
            // that setUrl already started.
            if (webView.getUrl() == null) {
                webView.loadUrl(url);
            }

            statusLayout.hide();
        } else {

            statusLayout.showMessage("暂无数据");
        }

        // The title bar is shown only when a title is present; otherwise it keeps its layout
        // visibility.
        if (titleLayout != null && title != null) {
            titleLayout.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }


    public void initWebSettings() {


        WebSettings webSettings = webView.getSettings();
        // 让WebView能够执行javaScript
        webSettings.setJavaScriptEnabled(true);

        // Single-column layout with overview mode and a wide viewport makes pages fit the screen
        // width.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // 设置编码格式
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);
        // 禁用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setPluginState(WebSettings.PluginState.ON);

        // 开启DOM storage API 功能
        webSettings.setDomStorageEnabled(true);

        // Pinch zoom is allowed, but the on-screen zoom buttons are hidden.
        webSettings.setSupportZoom(true);

        webSettings.setBuiltInZoomControls(true);

        webSettings.setDisplayZoomControls(false);


        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                         // Any SSL certificate error cancels the load, so such
                                         // pages do not display.
                                         if (handler != null) {
                                             handler.cancel();
                                         }

                                     }

                                     @Override
                                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                         super.onReceivedError(view, request, error);

                                     }
                                 }

        );

        // Both overrides only call super, so progress and page titles have no visible effect here.
        webView.setWebChromeClient(new WebChromeClient() {
                                       @Override
                                       public void onProgressChanged(WebView view, int newProgress) {

                                           super.onProgressChanged(view, newProgress);
                                       }

                                       //获取web页面的title
                                       @Override
                                       public void onReceivedTitle(WebView view, String title) {
                                           super.onReceivedTitle(view, title);
                                       }


                                   }

        );


    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web_data;
    }

    /**
     * Left empty because the status button is hidden in initView.
     */
    @Override
    public void onRetry() {

    }

}
