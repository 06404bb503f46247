// Stand-in for the Tencent X5 web core SDK's IX5WebChromeClient (see com.tencent.smtt.sdk.WebView):
// only the callback a shown full-screen video view is handed.
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {

    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
