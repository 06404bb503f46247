// Stand-in for the Umeng analytics SDK's UMConfigure (an analytics service that can't be had here):
// it only records that it was initialised and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    private static boolean logEnabled;
    private static String appKey;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, int deviceType, String pushSecret) {
        // The SDK reads key and channel from the manifest; this passes nulls.
        init(context, null, null, deviceType, pushSecret);
    }

    public static void init(Context context, String key, String channel, int deviceType, String pushSecret) {
        if (key != null) appKey = key;
        if (logEnabled) Log.i("UMConfigure", "init key=" + appKey + " channel=" + channel);
    }

    public static boolean isInit() {
        return appKey != null;
    }
}
