// Stand-in for the Tencent X5 web core SDK's WebSettings (see WebView): holds the settings given.
package com.tencent.smtt.sdk;

public class WebSettings {

    boolean javaScriptEnabled, domStorageEnabled, useWideViewPort, loadWithOverviewMode;

    public void setJavaScriptEnabled(boolean enabled) {
        javaScriptEnabled = enabled;
    }

    public void setDomStorageEnabled(boolean enabled) {
        domStorageEnabled = enabled;
    }

    public void setUseWideViewPort(boolean use) {
        useWideViewPort = use;
    }

    public void setLoadWithOverviewMode(boolean overview) {
        loadWithOverviewMode = overview;
    }
}
