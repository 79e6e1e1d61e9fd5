/*
 * Offers an app update and, if the user accepts, copies an APK from an SMB share to local storage
 * and opens the package installer. updateApk shows a prompt only when the static flag is set.
 * Choosing Download opens a progress dialog and starts a background thread that streams the remote
 * file in 1 KB chunks. That thread posts DOWN_UPDATE after each read and DOWN_OVER at end of
 * stream to a Handler, which updates the bar and percentage text and then calls installApk. The
 * static fields must be filled in before updateApk runs.
 */
package com.evreria.cathaymarket.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.actionrecord.UserActionRecord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbFile;

public class AppUpdateVersion {
    /**
     * Static state filled in by other code: the flag gates updateApk, updateLog becomes the
     * prompt's message, and rootDir is the SMB directory prefix that the APK name is appended to,
     * so it must end with a separator.
     */
    public static boolean isUpdateVersion = false;
    public static StringBuffer updateLog = new StringBuffer();
    public static int marketSize;
    public static String rootDir;

    private final static String TAG = "更新pp助手提示框";

    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;

    private final String fielName = "mainapps.apk";
    private Dialog noticeDialog;
    private Dialog downloadDialog;
    private ProgressBar mProgress;
    private TextView showProgress;
    /**
     * Percentage written by the download thread before each DOWN_UPDATE message and read by the
     * handler on the UI side.
     */
    private int progress;
    private final Context mContext;
    /**
     * Set by the Cancel button; the read loop checks it after each write and then stops without
     * sending DOWN_OVER, so no install starts.
     */
    private boolean interceptFlag = false;

    /**
     * Filled in by the download thread once the target path is known, and read later by
     * installApk.
     */
    private String saveFileName = null;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress
                            .setProgress(progress);
                    showProgress.setText(progress + "%");
                    break;
                case DOWN_OVER:
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };

    public AppUpdateVersion(Context context) {
        mContext = context;
    }

    private final Runnable downApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // A null rootDir throws NullPointerException here, which neither catch handles, so
                // the thread ends without sending any message to the handler.
                String root = rootDir.toString();
                SmbFile smbFile = new SmbFile(root + fielName);

                // The local copy goes into the update directory from MktConst under the fixed
                // name, and opening the stream overwrites any earlier download there.
                File fileName = new File(MktConst.instance().UPDATE_APP,
                        fielName);
                saveFileName = fileName.getPath();

                FileOutputStream fos = new FileOutputStream(fileName);
                download(smbFile, fos);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private void download(SmbFile smb, FileOutputStream local) {

        try {
            InputStream is = new BufferedInputStream(smb.getInputStream());
            byte[] buffer = new byte[1024];
            int length;
            // The total length drives the percentage: for a 4096-byte file, after two 1024-byte
            // reads percentage is 2048 and progress is 50.
            int size = (int) smb.length();
            long percentage = 0;
            // Progress is reported after every read, including the final one that ends the stream.
            do {
                length = is.read(buffer);
                percentage += length;

                progress = (int) (((float) percentage / size) * 100);
                handler.sendEmptyMessage(DOWN_UPDATE);

                // read returns -1 at end of stream; this is the only path that sends DOWN_OVER and
                // so triggers installation.
                if (length <= 0) {
                    handler.sendEmptyMessage(DOWN_OVER);
                    break;
                }

                local.write(buffer, 0, length);

            } while (!interceptFlag);

            is.close();
            local.close();


        } catch (Throwable throwable) {

            throwable.printStackTrace();
        }
    }

    /**
     * Runs the transfer off the calling thread so the dialog keeps receiving progress messages
     * meanwhile.
     */
    private void downloadApk() {
        Thread downLoadThread = new Thread(downApkRunnable);
        downLoadThread.start();

    }

    private void installApk() {
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

    /**
     * The progress views are captured before downloadApk starts the thread, because the handler
     * dereferences them on the first DOWN_UPDATE.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.loading_wait));
        builder.setCancelable(false);
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.update_app_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        showProgress = (TextView) v.findViewById(R.id.updateLog);
        builder.setView(v);

        builder.setNegativeButton(mContext.getString(R.string.cancle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        interceptFlag = true;
                        UserActionRecord.instance().addUserAction(
                                0,
                                "create",
                                TAG);
                    }

                });

        downloadDialog = builder.create();
        downloadDialog.show();

        downloadApk();
    }

    /**
     * The prompt cannot be cancelled, so the user must pick Download, which chains into the
     * progress dialog and the transfer, or the other button, which only records actions and
     * closes.
     */
    public void showLoadAppDialog() {

        UserActionRecord.instance().addUserAction(
                0,
                "create", TAG);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(mContext.getString(R.string.check_update));
        builder.setMessage(updateLog);
        builder.setCancelable(false);
        builder.setPositiveButton(mContext.getString(R.string.download),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        showDownloadDialog();
                        UserActionRecord.instance().addUserAction(
                                1,
                                mContext.getString(R.string.download), TAG);
                    }

                });

        builder.setNegativeButton(mContext.getString(R.string.before_speek),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserActionRecord.instance().addUserAction(
                                0,
                                "create",
                                TAG);
                        dialog.dismiss();

                        UserActionRecord.instance().addUserAction(
                                1,
                                mContext.getString(R.string.before_speek), TAG);

                    }
                });
        noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * Entry point: does nothing unless isUpdateVersion was set beforehand.
     */
    public void updateApk() {
        if (isUpdateVersion) {
            showLoadAppDialog();
        }
    }

}
