// Stand-in for the Tencent X5 web core SDK's WebView. There is no X5 core here (QbSdk says it is
// never ready), so the app never builds one at run time; this only lets the code that would use it
// compile and be constructed: it keeps the page history and the objects it is given, and draws nothing.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebView extends FrameLayout {

    private final WebSettings settings = new WebSettings();
    private final List<String> history = new ArrayList<>();
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    public WebView(Context context) {
        super(context);
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /**
     * No page loads and neither client's callbacks are ever called; javascript: URLs are dropped
     * rather than run, unlike a real WebView.
     */
    public void loadUrl(String url) {
        if (url != null && !url.startsWith("javascript:")) history.add(url);
    }

    public String getUrl() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public boolean canGoBack() {
        return history.size() > 1;
    }

    public void goBack() {
        if (canGoBack()) history.remove(history.size() - 1);
    }

    public void reload() {
    }

    public void destroy() {
        history.clear();
        javascriptInterfaces.clear();
    }
}
