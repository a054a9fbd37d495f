/*
 * Forwards each activity result, after the base class handles it, to every listener registered
 * through the static method; the list is static, so it is shared by all instances, and nothing
 * here removes a listener.
 */
package com.pellalix;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The game's activity: every activity result goes to every registered listener.
public class MainActivity extends UnityPlayerActivity {

    public static void ListenActivityEvents(IActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IActivityListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copy-on-write, so a listener registered during a dispatch raises no
     * ConcurrentModificationException; the loop walks the snapshot taken when it began.
     */
    private static final List<IActivityListener> listeners = new CopyOnWriteArrayList<IActivityListener>();
}
