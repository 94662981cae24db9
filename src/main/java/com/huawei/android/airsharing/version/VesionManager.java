/*
 * Downloads a package from a URL, reports progress to an optional listener, and opens the system
 * installer only when the file's signing certificates match this app's. downloadFile opens the
 * connection and rejects a missing or unknown length. It then streams 1 KB chunks into a downloads
 * folder on mounted external storage, or in the cache directory otherwise. Finally it checks
 * signatures and starts ACTION_VIEW on the file. Both streams live in fields so that
 * recycleValues, run from finally and from deInit, can close them. The listener should be set
 * before startDownload.
 */
package com.huawei.android.airsharing.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.huawei.android.airsharing.util.IICLOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class VesionManager {
    /**
     * Network stream of the running download, kept in a field so recycleValues can close it.
     */
    private InputStream mIs;

    /**
     * File stream being written; closed the same way as mIs.
     */
    private FileOutputStream mFos;

    private Context mContext;

    private IOnVesionUpdate mIOnVesionUpdate;

    private static final String TAG = VesionManager.class.getSimpleName();

    private IICLOG mLog = IICLOG.getInstance();

    public VesionManager(Context context) {
        mContext = context;
    }

    /**
     * Clears the context and listener and closes any open streams; makeStorageDir,
     * isSignedLikeThisApp and jumpToInstall all read mContext.
     */
    public void deInit() {
        mContext = null;
        mIOnVesionUpdate = null;
        recycleValues();
    }

    public void setListener(IOnVesionUpdate onVesionUpdate) {
        mIOnVesionUpdate = onVesionUpdate;
    }

    /**
     * Performs blocking network and file I/O on the calling thread until the whole body is read.
     */
    public void startDownload(String url) {
        downloadFile(url);
    }

    /**
     * Each stream is closed in its own try, so a failure closing one still lets the other close; a
     * field is set to null only after a successful close.
     */
    private void recycleValues() {
        try {
            if (mIs != null) {
                mIs.close();
                mIs = null;
            }
        } catch (IOException e) {
            System.out.println("HwSharing can't reach");
        }

        try {
            if (mFos != null) {
                mFos.close();
                mFos = null;
            }
        } catch (IOException e) {
            System.out.println("HwSharing can't reach");
        }
    }

    /**
     * Joins the storage folder and the text after the URL's last slash, for example a URL ending
     * in /pkg/v2.apk gives the name v2.apk. A URL with no slash keeps the whole string, because
     * lastIndexOf gives -1 and substring(0) is used.
     */
    private String buildStoragePath(String url) {
        StringBuffer pathBuf = new StringBuffer();
        try {
            pathBuf.append(makeStorageDir())
                    .append(File.separator)
                    .append(url.substring(url.lastIndexOf("/") + 1));
        } catch (IndexOutOfBoundsException e) {
            System.out.println("HwSharing can't reach");
        }
        System.out.println("HwSharing ShareScreen pathBuf = " + pathBuf);
        return String.valueOf(pathBuf);
    }

    private String makeStorageDir() {
        StringBuffer filePath = new StringBuffer();
        boolean ret;
        // Mounted external storage is preferred; otherwise the app's private cache directory is
        // used, with a downloads subfolder in either case.
        if (checkSDCard()) {
            filePath.append(Environment.getExternalStorageDirectory())
                    .append(File.separator)
                    .append(File.separator)
                    .append("downloads");
        } else {
            filePath.append(mContext.getCacheDir().getAbsolutePath())
                    .append(File.separator)
                    .append(File.separator)
                    .append("downloads");
        }

        File file = new File(String.valueOf(filePath));
        if (file.exists()) {
            System.out.println("HwSharing file exits");
        } else {
            // Returns null when the folder is missing and cannot be created.
            ret = file.mkdirs();
            if (!ret) {
                return null;
            }
            System.out.println("HwSharing file doesn't exits, create new");
        }
        return String.valueOf(filePath);
    }

    private boolean checkSDCard() {
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            System.out.println("SDCard in");
            return true;
        } else {
            System.out.println("SDCard is out");
            return false;
        }
    }

    private void jumpToInstall(String filePath) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * The download came over a connection that proves nothing, so only a package signed with this
     * app's certificates goes to the installer.
     */
    private boolean isSignedLikeThisApp(String filePath) {
        PackageManager packageManager = mContext.getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse as a package, which the
        // test below treats as a mismatch.
        PackageInfo update = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        try {
            PackageInfo self = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same length and equal certificates in the same order, so an
            // archive with no signatures is rejected.
            return update != null && update.signatures != null && update.signatures.length > 0
                    && Arrays.equals(update.signatures, self.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info cannot be read, nothing is installed.
            return false;
        }
    }

    private void downloadFile(String url) {
        if (url == null) {
            return;
        }
        try {
            mLog.d(TAG, "url = " + url);
            if (mIOnVesionUpdate != null) {
                mIOnVesionUpdate.updateBegin();
            }
            URL tempUrl = new URL(url);

            URLConnection conn = tempUrl.openConnection();
            mIs = conn.getInputStream();
            mLog.d(TAG, "mIs = " + mIs);
            // getContentLength gives -1 when the server sends no length; both -1 and 0 end the
            // download with error 0 before any file is created.
            int mFileTotalSize = conn.getContentLength();
            mLog.d(TAG, "mFileTotalSize" + mFileTotalSize);
            if (mFileTotalSize < 1 || mIs == null) {
                if (mIOnVesionUpdate != null) {
                    mIOnVesionUpdate.updateError(0);
                }
                return;
            }
            int mDownloadFileSize = 0;
            int len;
            String storagePath = buildStoragePath(url);
            mLog.d(TAG, "storagePath = " + storagePath);
            // Any existing file at this path is overwritten.
            mFos = new FileOutputStream(storagePath);
            byte[] bytes = new byte[1024];
            // Each chunk is flushed and added to the running count, so progress is bytes written
            // against the header length. For example, if every read filled the buffer, a 3000-byte
            // file would report 1024, 2048 and then 3000.
            while ((len = mIs.read(bytes)) != -1) {
                mFos.write(bytes, 0, len);
                mFos.flush();
                mDownloadFileSize += len;
                if (mIOnVesionUpdate != null) {
                    mIOnVesionUpdate.updateProgress(mDownloadFileSize, mFileTotalSize);
                }
            }
            // The check runs on the complete file; a rejected file remains on disk and the
            // listener receives error 0.
            if (!isSignedLikeThisApp(storagePath)) {
                mLog.e(TAG, "the downloaded package is not signed like this app");
                if (mIOnVesionUpdate != null) {
                    mIOnVesionUpdate.updateError(0);
                }
                return;
            }
            // The installer is only launched here, so updateEnd means the file was handed over,
            // not that it was installed.
            jumpToInstall(storagePath);
            if (mIOnVesionUpdate != null) {
                mIOnVesionUpdate.updateEnd();
            }

            mIs.close();
            mFos.close();
        } catch (IOException e) {
            System.out.println("HwSharing Exception");
            if (mIOnVesionUpdate != null) {
                mIOnVesionUpdate.updateError(0);
            }
        } finally {
            // Runs on every exit, including the early returns, so both streams are closed
            // whichever path the download takes.
            recycleValues();
        }
    }
}
