// Stand-in for the Tencent X5 web core SDK's QbSdk: there is no X5 core here, so the core is never
// ready and the app falls back to the system WebView, as it does on a phone without the core.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            // Both run at once here; the SDK calls back later.
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    public static boolean isTbsCoreInited() {
        return false;
    }
}
