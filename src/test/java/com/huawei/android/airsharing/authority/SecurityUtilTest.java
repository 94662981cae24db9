/*
 * Tests SecurityUtil.checkPermissionByFileName, which decides whether a file path named by a
 * calling package may be used, by creating real files under the folder that holds this app's data
 * folder. Paths inside the caller's internal and external folders pass. Refused are a folder whose
 * name only starts with the caller's name, a path that climbs out with '..', an unknown extension,
 * a directory and a missing file.
 */
package com.huawei.android.airsharing.authority;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilTest {
    private static final String CALLER = "com.example.viewer";

    private Context context;

    /** The folder that holds every app's data folder, as /data/user/0 does on the phone. */
    private File dataRoot;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // getFilesDir is the package's data folder plus files. After canonicalising, two
        // getParentFile calls step up past files and the package folder to the folder that holds
        // every package's data folder.
        dataRoot = context.getFilesDir().getCanonicalFile().getParentFile().getParentFile();
    }

    /**
     * Makes the folder and an empty file whether or not they already exist, and returns the path
     * as built, not canonicalised.
     */
    private static String create(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        return file.getPath();
    }

    @Test
    public void aCallersMediaFileIsReadOnlyInsideItsOwnDataFolders() throws IOException {
        String own = create(new File(dataRoot, CALLER + "/files"), "clip.mp4");
        // The caller's external folder is formed by putting the caller's name where this app's
        // package name appears in the path of its external Movies folder.
        String ownExternal = create(new File(context.getExternalFilesDirs("Movies")[0].getPath()
                .replace(context.getPackageName(), CALLER)), "clip.mp4");
        String neighbour = create(new File(dataRoot, CALLER + "x/files"), "clip.mp4");
        create(new File(dataRoot, "com.example.other/files"), "clip.mp4");

        assertTrue(SecurityUtil.checkPermissionByFileName(context, CALLER, own));
        assertTrue(SecurityUtil.checkPermissionByFileName(context, CALLER, ownExternal));
        assertFalse(SecurityUtil.checkPermissionByFileName(context, CALLER, neighbour));
        // Written out under the caller's folder, this path resolves through its two '..' steps
        // (files, then the caller's folder) to another package's file created above.
        assertFalse(SecurityUtil.checkPermissionByFileName(context, CALLER,
                dataRoot + "/" + CALLER + "/files/../../com.example.other/files/clip.mp4"));
    }

    @Test
    public void aFileOfUnknownTypeOrNoFileIsRefused() throws IOException {
        File files = new File(dataRoot, CALLER + "/files");
        String unknownType = create(files, "clip.qqq");

        assertFalse(SecurityUtil.checkPermissionByFileName(context, CALLER, unknownType));
        assertFalse(SecurityUtil.checkPermissionByFileName(context, CALLER, files.getPath()));
        assertFalse(SecurityUtil.checkPermissionByFileName(context, CALLER, files + "/missing.mp4"));
    }
}
