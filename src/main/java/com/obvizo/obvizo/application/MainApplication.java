/*
 * Sets up process-wide services when the app starts and keeps a registry of open activities.
 * onCreate stores the application context and version code in static fields, switches off the
 * hidden-API warning, starts the image pipeline on an OkHttp client, configures analytics, runs
 * AppInitializer and starts the X5 web environment. addActivity and removeActivity maintain the
 * activity list, and activities in it can be found or finished by class name. A static block sets
 * the default pull-to-refresh header.
 */
package com.obvizo.obvizo.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.net.interceptor.AddCookiesInterceptor;
import com.obvizo.obvizo.net.interceptor.ReceivedCookiesInterceptor;
import com.obvizo.obvizo.util.AppInitializer;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.umeng.analytics.AnalyticsConfig;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.cybergarage.upnp.ControlPoint;

public class MainApplication extends Application {
    /**
     * Set in onCreate, so any read before the application is created sees null.
     */
    public static Context appContext;
    public static int versionCode;

    /**
     * Created lazily by the first addActivity and kept in insertion order.
     */
    public List<Activity> activityStack;

    public ControlPoint controlPoint;

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);

        appContext = this.getApplicationContext();
        versionCode = getVersionCode();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        disableHiddenApiWarning();

        // Image loads go through the two cookie interceptors, and the pool keeps at most five idle
        // connections for one second each.
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this,new OkHttpClient()
                .newBuilder()
                .addInterceptor(new AddCookiesInterceptor())
                .addInterceptor(new ReceivedCookiesInterceptor())
                .connectionPool(new ConnectionPool(5,1, TimeUnit.SECONDS))
                .build())
                .build());
        UMConfigure.setLogEnabled(true);
        UMConfigure.init(this, 1, "");

        UMConfigure.init(this,"YOUR_UMENG_APP_KEY", AnalyticsConfig.getChannel(this),1,null);
        AppInitializer.init(this);

        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean b) {
            }
        });
    }

    public void setControlPoint(ControlPoint controlPoint){
        this.controlPoint = controlPoint;
    }

    public void addActivity(Activity activity){
        if(activityStack == null) activityStack = new ArrayList<>();
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity){
        if(activityStack == null) return;
        activityStack.remove(activity);
    }

    /**
     * Compares the fully qualified class name, e.g.
     * "com.obvizo.obvizo.activity.LiveDetailsActivity". It finishes every match and leaves them in
     * the list.
     */
    public void finishActivity(String activityName){
        for (Activity activity : activityStack) {
            if(activity != null && activity.getClass().getName().equals(activityName)){
                activity.finish();
            }
        }
    }

    public void finishAllActivities(){
        if(activityStack == null) return;
        for (Activity activity : activityStack) {
            if(activity != null) activity.finish();
        }
        // Cleared after finishing, so the list no longer holds the finished activities.
        activityStack.clear();
    }

    /**
     * Returns the first match in insertion order, or null if none matches.
     */
    public Activity findActivity(String activityName){
        for (Activity activity : activityStack) {
            if(activity != null && activity.getClass().getName().equals(activityName))
                return activity;
        }
        return null;
    }


    public int getVersionCode(){
        // Fallback of 1, returned when the app's own package cannot be looked up.
        int versionCode = 1;
        try {
            PackageInfo  packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return  versionCode;
    }

    /**
     * Uses two separate try blocks, so a failure in the first still lets the second run. The
     * second fetches the current ActivityThread through its static method and sets its
     * mHiddenApiWarningShown field to true, so the platform treats the warning as already shown.
     */
    private void disableHiddenApiWarning() {
        try {
            Class clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor constructor = clazz.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class<?> aClass = Class.forName("android.app.ActivityThread");
            Method declaredMethod = aClass.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        //静态代码块设置全局header
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                // Every refresh layout gets the bg and colorAccent colours and a ClassicsHeader.
                // The creator is installed when this class loads, ahead of onCreate.
                layout.setPrimaryColorsId(R.color.bg, R.color.colorAccent);
                return new ClassicsHeader(context);
            }
        });
    }


}
