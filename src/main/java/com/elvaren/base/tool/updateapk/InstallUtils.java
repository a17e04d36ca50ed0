/*
 * Downloads an APK from a URL into the app's external downloads folder and opens the system
 * installer for it. startDownload needs the URL, name and callback set first through the chained
 * setters. It calls onStart on the caller's thread, then a new thread streams the response into
 * the file and posts progress, completion or failure through a shared main-thread Handler.
 * installAPK is separate and synchronous and takes the path that onComplete gave.
 */
package com.elvaren.base.tool.updateapk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载并安装新版本 APK。
 * InstallUtils.with(activity).setApkUrl(url).setApkName(name).setCallBack(cb).startDownload();
 * The download runs on its own thread; every callback is delivered on the main thread.
 */
public class InstallUtils {

    public interface DownloadCallBack {
        void onStart();

        /**
         * path is the local APK file, to be passed to installAPK.
         */
        void onComplete(String path);

        /**
         * Only called when the total size is known (total > 0).
         */
        void onLoading(long total, long current);

        void onFail(Exception e);

        void cancle();
    }

    public interface InstallCallBack {
        void onSuccess();

        void onFail(Exception e);
    }

    /**
     * Static, so every instance posts to the one main-looper Handler; the download thread never
     * calls the callbacks directly.
     */
    private static final Handler m_MainHandler = new Handler(Looper.getMainLooper());

    private Activity m_Activity;
    private String m_ApkUrl;
    private String m_ApkName;
    private DownloadCallBack m_CallBack;

    private InstallUtils(Activity activity) {
        m_Activity = activity;
    }

    public static InstallUtils with(Activity activity) {
        return new InstallUtils(activity);
    }

    public InstallUtils setApkUrl(String apkUrl) {
        m_ApkUrl = apkUrl;
        return this;
    }

    /**
     * The file name without ".apk".
     */
    public InstallUtils setApkName(String apkName) {
        m_ApkName = apkName;
        return this;
    }

    public InstallUtils setCallBack(DownloadCallBack callBack) {
        m_CallBack = callBack;
        return this;
    }

    /**
     * onStart runs synchronously on the calling thread, before the download thread exists; a null
     * callback fails here, before any network work.
     */
    public void startDownload() {
        m_CallBack.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "InstallUtils-download").start();
    }

    private void download() {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The app's own external files folder needs no storage permission.
            File file = new File(m_Activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), m_ApkName + ".apk");
            conn = (HttpURLConnection) new URL(m_ApkUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 becomes an IOException and so reaches onFail.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + m_ApkUrl);
            }
            // getContentLength gives -1 when the length is unknown or beyond int range, and then
            // no progress is reported.
            final long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long current = 0;
            int lastPercent = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                // Reported once per whole percent, so the main thread is not flooded.
                if (total > 0) {
                    // current * 100 is computed in long, so large files don't overflow: 20,000 of
                    // 2,000,000 bytes gives 1 percent.
                    int percent = (int) (current * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // current keeps changing on this thread, so the posted Runnable gets a
                        // final copy of its value now.
                        final long loaded = current;
                        m_MainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                m_CallBack.onLoading(total, loaded);
                            }
                        });
                    }
                }
            }
            // Closed before onComplete is posted, so the file is fully written when the callback
            // reads it; out is nulled so that finally doesn't close it again.
            out.close();
            out = null;
            final String path = file.getAbsolutePath();
            m_MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    m_CallBack.onComplete(path);
                }
            });
        } catch (final Exception e) {
            m_MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    m_CallBack.onFail(e);
                }
            });
        } finally {
            // Runs on success and on failure alike: the streams are closed and the connection is
            // released, and a close error is only printed.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Opens the system installer for the APK at apkPath. A file:// URI is used: the application
     * clears the StrictMode VM policy, so Android 7+ does not reject it.
     */
    public static void installAPK(Activity activity, String apkPath, InstallCallBack callBack) {
        // Runs on the caller's thread; onSuccess means only that startActivity returned without
        // throwing, not that installation finished.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callBack.onSuccess();
        } catch (Exception e) {
            callBack.onFail(e);
        }
    }
}
