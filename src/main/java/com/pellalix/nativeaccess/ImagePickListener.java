package com.pellalix.nativeaccess;

// Implemented by the game's scripts: the big and the small image's paths, or null, null.
public interface ImagePickListener {
    void onPick(String bigPath, String smallPath);
}
