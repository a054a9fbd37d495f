/*
 * Drives ImagePicker under Robolectric as a phone would: each pick starts a gallery or camera
 * activity, the test answers it, the picker then starts a crop activity, and the crop answer ends
 * the pick. Every listener call is appended to picks, so the tests check both how many callbacks
 * arrived and in what order, with NONE marking each failed or refused pick.
 */
package com.pellalix.nativeaccess;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.pellalix.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /**
     * No file is created at this path; the tests only pass it on and compare it with the crop
     * request's data.
     */
    private static final Uri IMAGE = Uri.parse("file:///sdcard/DCIM/face.jpg");
    private static final String[] NONE = {null, null};

    private MainActivity activity;
    private final List<String[]> picks = new ArrayList<String[]>();
    private final ImagePickListener listener = (big, small) -> picks.add(new String[] {big, small});

    // The crop app that the phone has, found by action and type.
    public static void registerCropApp(Activity activity) throws Exception {
        // Robolectric's package manager knows no crop activity until one is added; registering the
        // component with a CROP filter for image types lets that intent resolve, and without it no
        // crop is started, as aStageThatFailsGivesNull shows.
        ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(crop, filter);
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Delivers a result, then idles the main looper so that work posted there, such as a listener
     * call, runs before the next started activity is read; null means nothing new was started.
     */
    private Intent answer(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The crop app's answer: a square bitmap with the given side, put in the data extra.
     */
    private static Intent cropped(int size) {
        return new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void galleryPickIsCroppedAndSavedInBothSizes() throws Exception {
        registerCropApp(activity);
        ImagePicker.pickFromPhoto(300, 100, listener);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Intent crop = answer(pick, RESULT_OK, new Intent().setData(IMAGE));
        assertEquals("com.android.camera.CropImage", crop.getComponent().getClassName());
        assertEquals(IMAGE, crop.getData());
        // The crop is asked for the big size, 300 from pickFromPhoto(300, 100).
        assertEquals(300, crop.getIntExtra("outputX", 0));

        answer(crop, RESULT_OK, cropped(300));
        assertEquals(1, picks.size());
        // The big file has the crop's width, 300, and the small one has the second argument's
        // width, 100.
        assertEquals(300, BitmapFactory.decodeFile(picks.get(0)[0]).getWidth());
        assertEquals(100, BitmapFactory.decodeFile(picks.get(0)[1]).getWidth());
    }

    @Test
    public void cameraShotIsCroppedFromItsFileAndTheCameraCacheIsDeleted() throws Exception {
        registerCropApp(activity);
        ImagePicker.pickFromCamera(200, 50, listener);
        Intent shot = shadowOf(activity).getNextStartedActivity();
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File camera = new File(activity.getExternalCacheDir(), "camera");
        // The camera is told to write into a camera folder of the external cache, and that folder
        // already exists before the shot.
        assertEquals(camera, new File(output.getPath()).getParentFile());
        assertTrue(camera.isDirectory());

        // The camera answers with no data, so the crop has to take its image from the output URI.
        Intent crop = answer(shot, RESULT_OK, null);
        assertEquals(output, crop.getData());
        answer(crop, RESULT_OK, cropped(200));
        assertEquals(50, BitmapFactory.decodeFile(picks.get(0)[1]).getWidth());
        // Finishing the pick removes the whole camera folder.
        assertFalse(camera.exists());
    }

    @Test
    public void aStageThatFailsGivesNull() throws Exception {
        ImagePicker.pickFromPhoto(300, 100, listener);
        // Failure 1: the gallery pick is cancelled.
        answer(shadowOf(activity).getNextStartedActivity(), RESULT_CANCELED, null);

        ImagePicker.pickFromPhoto(300, 100, listener);
        // Failure 2: no crop app is registered yet, so no crop starts and the pick ends with NONE.
        assertEquals(null, answer(shadowOf(activity).getNextStartedActivity(), RESULT_OK, new Intent().setData(IMAGE)));

        registerCropApp(activity);
        ImagePicker.pickFromCamera(300, 100, listener);
        Intent crop = answer(shadowOf(activity).getNextStartedActivity(), RESULT_OK, null);
        // Failure 3: the crop answer has no extras at all.
        answer(crop, RESULT_OK, new Intent());

        // A crop answer with extras but no picture.
        ImagePicker.pickFromCamera(300, 100, listener);
        crop = answer(shadowOf(activity).getNextStartedActivity(), RESULT_OK, null);
        answer(crop, RESULT_OK, new Intent().putExtra("aspectX", 1));

        // No gallery or camera app: starting them throws.
        shadowOf(activity.getApplication()).checkActivities(true);
        ImagePicker.pickFromPhoto(300, 100, listener);
        ImagePicker.pickFromCamera(300, 100, listener);
        // No answer() call runs here, so the looper is idled directly to deliver any posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(6, picks.size());
        for (String[] pick : picks) {
            assertArrayEquals(NONE, pick);
        }
    }

    @Test
    public void aSecondPickWhileOneIsPendingGetsNullAndTheFirstCompletes() throws Exception {
        registerCropApp(activity);
        ImagePicker.pickFromPhoto(300, 100, listener);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // Both picks start while the gallery pick is pending; each is refused with NONE, and both
        // refusals are recorded ahead of the first pick's result.
        ImagePicker.pickFromCamera(300, 100, listener);
        ImagePicker.pickFromPhoto(300, 100, listener);
        Intent crop = answer(pick, RESULT_OK, new Intent().setData(IMAGE));
        assertArrayEquals(NONE, picks.get(0));
        assertArrayEquals(NONE, picks.get(1));

        // The first pick still completes, as the third callback, with its big file written.
        answer(crop, RESULT_OK, cropped(300));
        assertEquals(3, picks.size());
        assertTrue(new File(picks.get(2)[0]).exists());
    }
}
