package com.huawei.android.airsharing.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.huawei.android.airsharing.looper.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files and folders of the app's assets to a folder on the device, keeping their asset
 * paths below it.
 */
public final class PackageCopy {
    private static final Logger sLog = Logger.getInstance();

    private PackageCopy() {
    }

    /**
     * Copies the asset file assetFile to destDir/assetFile.
     */
    public static void copyAssetData(Context context, String assetFile, String destDir) {
        try {
            copyFile(context.getAssets(), assetFile, new File(destDir, assetFile));
        } catch (IOException e) {
            sLog.e("PackageCopy", "copy " + assetFile + " failed: " + e.getMessage());
        }
    }

    /**
     * Copies the asset folder assetDir with everything below it to destDir/assetDir.
     */
    public static void copyAssetsDir(Context context, String assetDir, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(assetDir);
            if (names == null || names.length == 0) {
                // An empty listing is a plain file (or an empty folder, which has nothing to copy).
                copyFile(assets, assetDir, new File(destDir, assetDir));
                return;
            }
            for (String name : names) {
                copyAssetsDir(context, assetDir + "/" + name, destDir);
            }
        } catch (IOException e) {
            sLog.e("PackageCopy", "copy " + assetDir + " failed: " + e.getMessage());
        }
    }

    private static void copyFile(AssetManager assets, String assetPath, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
