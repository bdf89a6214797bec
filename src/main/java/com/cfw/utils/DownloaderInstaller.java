package com.cfw.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import unnamed.DismissProgressRunnable;
import unnamed.ShowProgressRunnable;

/**
 * Holds the loading dialog of a screen; showing and dismissing run on the main thread, so either
 * can be called from any thread.
 */
public class DownloaderInstaller {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;

    public DownloaderInstaller(Context context) {
        this.context = context;
    }

    public void loadProgressDialog() {
        handler.post(new ShowProgressRunnable(this));
    }

    public void dismissProgressDialog() {
        handler.post(new DismissProgressRunnable(this));
    }

    public static ProgressDialog getProgressDialog(DownloaderInstaller installer) {
        return installer.progressDialog;
    }

    public static void setProgressDialog(DownloaderInstaller installer, ProgressDialog progressDialog) {
        installer.progressDialog = progressDialog;
    }

    public static Context getContext(DownloaderInstaller installer) {
        return installer.context;
    }
}
