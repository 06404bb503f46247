/*
 * Downloads the update APK over HTTP on a worker thread into the app's external files folder,
 * then, back on the main thread, opens the package installer on it and stops the service. The URL
 * and file name come from the static fields apkUrl and apkFileName, so both must be set before the
 * service is started. onStartCommand copies them at once. download posts progress on EventBus and
 * returns whether the whole body was written, and install runs only when it was.
 */
package com.obvizo.obvizo.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the new APK (apkUrl) into apkFileName, posting its progress on EventBus as a percent
 * String from "0" to "99" ("99" means done, and closes UpdateDialog), then opens the installer.
 */
public class UpdateApkService extends Service {

    public static String apkUrl;
    public static String apkFileName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = apkUrl;
        // getExternalFilesDir(null) is the app's own external folder. A file already there with
        // the same name is overwritten by the FileOutputStream.
        final File file = new File(getExternalFilesDir(null), apkFileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = download(url, file);
                // This step returns to the main thread, where the service's callbacks run, to
                // start the installer and call stopSelf. The service stops whether or not the
                // download worked.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) install(file);
                        stopSelf();
                    }
                });
            }
        }).start();
        // If the process is killed, the service is not restarted. The static URL would be reset
        // with the process anyway.
        return START_NOT_STICKY;
    }

    private boolean download(String url, File file) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return false;
            // contentLength() is -1 when the server sends no length. In that case every percent
            // below is 0 until the final "99".
            long total = response.body().contentLength();
            long read = 0;
            int posted = -1;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    read += n;
                    // The percent is scaled to 99, not 100, and truncated, so 505,000 of 1,000,000
                    // bytes gives 49. The check below holds back 99 so that it is posted only
                    // after the stream ends, and each percent is posted only once.
                    int percent = total > 0 ? (int) (read * 99 / total) : 0;
                    if (percent != posted && percent < 99) {
                        posted = percent;
                        EventBus.getDefault().post(String.valueOf(percent));
                    }
                }
            }
            EventBus.getDefault().post("99");
            return true;
        } catch (Exception e) {
            // Any network or file error, a missing body included, counts as failure, so no
            // installer is opened.
            return false;
        }
    }

    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is passed as a file: Uri with the APK MIME type so that the system installer
        // handles it. NEW_TASK is needed because a Service has no task of its own.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
