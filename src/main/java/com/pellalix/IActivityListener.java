/*
 * Callback through which an activity's results reach code outside it.
 */
package com.pellalix;

import android.content.Intent;

public interface IActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
