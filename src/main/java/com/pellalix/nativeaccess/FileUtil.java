package com.pellalix.nativeaccess;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public final class FileUtil {

    // The current activity's external cache directory, ending in '/'.
    public static String externalCacheDir() {
        return UnityPlayer.currentActivity.getExternalCacheDir().getPath() + "/";
    }

    // Deletes a directory with everything in it.
    public static void delDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                delDirectory(file.getPath());
            }
        }
        new File(path).delete();
    }
}
