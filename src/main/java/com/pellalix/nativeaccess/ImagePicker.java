/*
 * Lets a caller get a square image from the camera or the gallery, crops it with a system crop
 * activity, and saves it as two JPEGs of different widths in the external cache directory, then
 * sends both paths to a listener. A pick starts by storing the listener and sizes in static fields
 * and launching an activity. Results come back through MainActivity into onActivityResult, which
 * sends them by request code to the camera or gallery handler, then to cropImage, and finally to
 * onCropImage. A non-null pickListener marks a pick in progress, and failure paths report (null,
 * null) through InvokeListener, which clears it.
 */
package com.pellalix.nativeaccess;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.pellalix.IActivityListener;
import com.pellalix.MainActivity;
import com.pellalix.utility.Scheduler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public final class ImagePicker {

    static {
        // The static initializer runs when the class is first used, so the hook is registered
        // before the first pick launches an activity.
        MainActivity.ListenActivityEvents(new IActivityListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                ImagePicker.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    // 打开相机拍摄
    public static void pickFromCamera(final int pickSize, final int scaleSize, final ImagePickListener listener) {
        assert listener != null;

        // Another pick is already running, so the new listener gets (null, null) on the main
        // thread and the running pick is left alone.
        if (pickListener != null) {
            Scheduler.runOnMainThread(new Runnable() {
                public void run() {
                    listener.onPick(null, null);
                }
            });
        } else {
            // The result comes back later through onActivityResult, which reads these fields, so
            // they must be set before the activity starts.
            pickListener = listener;
            imagePickSize = pickSize;
            imageScaleSize = scaleSize;

            try {
                Activity activity = UnityPlayer.currentActivity;

                // make sure the camera cache directory exists
                String dir = FileUtil.externalCacheDir() + "camera/";
                new File(dir).mkdir();

                // set the new image file
                String path = dir + System.currentTimeMillis() + ".jpg";
                // The camera writes its image to the EXTRA_OUTPUT uri, and onPickFromCamera crops
                // from this stored uri, not from the result intent.
                cameraUri = Uri.fromFile(new File(path));

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                activity.startActivityForResult(intent, ACTIVITY_REQ_CAMERA);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // InvokeListener also clears pickListener, so a failed launch does not block later
                // picks.
                InvokeListener(null, null);
            }
        }
    }

    // 打开相册相册获取
    public static void pickFromPhoto(final int pickSize, final int scaleSize, final ImagePickListener listener) {
        assert listener != null;

        if (pickListener != null) {
            // Unlike pickFromCamera, this refusal calls the listener directly on the caller's
            // thread.
            listener.onPick(null, null);
        } else {
            pickListener = listener;
            imagePickSize = pickSize;
            imageScaleSize = scaleSize;

            try {
                Activity activity = UnityPlayer.currentActivity;
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                activity.startActivityForResult(intent, ACTIVITY_REQ_PHOTO);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                InvokeListener(null, null);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request codes other than these three are ignored, so results meant for other parts
            // of MainActivity pass through.
            switch (requestCode) {
                case ACTIVITY_REQ_PHOTO:
                    onPickFromPhoto(resultCode, data);
                    break;

                case ACTIVITY_REQ_CAMERA:
                    onPickFromCamera(resultCode, data);
                    break;

                case ACTIVITY_REQ_CROP_PHOTO:
                    onCropImage(resultCode, data);
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // A stage that throws before the listener was called ends the pick with null.
            if (pickListener != null) {
                InvokeListener(null, null);
            }
        }
    }

    private static void onPickFromPhoto(int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            Log.e(TAG, "ACTIVITY_REQ_PHOTO not completion: " + resultCode);
            InvokeListener(null, null);
        } else {
            // The gallery returns the chosen image's uri as the result intent's data.
            Uri photoUri = data.getData();
            cropImage(photoUri);
        }
    }

    private static void onPickFromCamera(int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            Log.e(TAG, "ACTIVITY_REQ_CAMERA not completion: " + resultCode);
            InvokeListener(null, null);
        } else {
            // The result intent is not read here, because the image is at cameraUri.
            cropImage(cameraUri);
        }
    }

    private static void cropImage(Uri imageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        Activity activity = UnityPlayer.currentActivity;
        PackageManager pm = activity.getPackageManager();
        // Looks for any activity that handles the crop action for images. When several match, the
        // first one is used.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

        if (resInfo.size() > 0) {
            ResolveInfo res = resInfo.get(0);
            Intent cropIntent = new Intent();
            // The intent names an explicit component, so the crop extras go to the activity that
            // was found.
            cropIntent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            cropIntent.setData(imageUri);
            cropIntent.putExtra("crop", "true");
            // A 1:1 aspect and an output of imagePickSize by imagePickSize give a square crop.
            // With return-data, the cropped bitmap comes back in the "data" extra that onCropImage
            // reads.
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", imagePickSize);
            cropIntent.putExtra("outputY", imagePickSize);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("return-data", true);
            activity.startActivityForResult(cropIntent, ACTIVITY_REQ_CROP_PHOTO);
        }
        else {
            Log.e(TAG, "can't found crop activity");
            InvokeListener(null, null);
        }
    }

    private static void onCropImage(int resultCode, Intent data) throws Exception {
        if (Activity.RESULT_OK != resultCode) {
            Log.e(TAG, "ACTIVITY_REQ_CROP_PHOTO failed with code: " + resultCode);
            InvokeListener(null, null);

        } else {
            Bundle extras = data.getExtras();
            if (extras == null) {
                Log.e(TAG, "onCropImage does not have extras.");
                InvokeListener(null, null);
            } else {
                String dir = FileUtil.externalCacheDir();
                // This is the cropped bitmap that return-data asked for in cropImage.
                Bitmap bitmap = extras.getParcelable("data");

                String bigPath = dir + "avatar_big.jpg";
                String smallPath = dir + "avatar_small.jpg";

                // Both files come from the same cropped bitmap. Their names are fixed, so each
                // pick overwrites the last one's files.
                scaleAndSaveImage(bitmap, imagePickSize, bigPath);
                scaleAndSaveImage(bitmap, imageScaleSize, smallPath);

                // pickListener is cleared here, so if deleting the camera cache afterwards throws,
                // the catch in onActivityResult does not call back a second time.
                InvokeListener(bigPath, smallPath);

                // delete useless cache
                FileUtil.delDirectory(dir + "camera/");
            }
        }
    }

    private static void InvokeListener(final String bigPath, final String smallPath) {
        assert pickListener != null;
        // The field is cleared before the callback is posted, so a new pick can start at once. The
        // callback then uses this local copy.
        final ImagePickListener listener = pickListener;
        pickListener = null;

        Scheduler.runOnMainThread(new Runnable() {
            public void run() {
                listener.onPick(bigPath, smallPath);
            }
        });
    }

    // 缩放、保存图片
    private static void scaleAndSaveImage(Bitmap bitmap, int desiredSize, String path) throws Exception {
        // The scale comes from the width alone and is applied to both axes, so the aspect ratio is
        // kept. For example, a 512x512 bitmap with desiredSize 128 gives scale 0.25 and 128x128
        // output.
        float scale = (float) desiredSize / bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Filtering is on (true), which smooths the scaled pixels.
        Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        File file = new File(path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // FileOutputStream truncates a file that already exists. The stream is closed in finally,
        // even if compress or flush throws.
        FileOutputStream stream = new FileOutputStream(file);
        try {
            // The JPEG quality is 80 on the 0 to 100 scale.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.flush();
        } finally {
            stream.close();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static final String TAG = "ImagePicker";
    /**
     * The three request codes differ, so onActivityResult can tell the gallery, camera and crop
     * stages apart.
     */
    private static final int ACTIVITY_REQ_PHOTO = 181;
    private static final int ACTIVITY_REQ_CAMERA = 182;
    private static final int ACTIVITY_REQ_CROP_PHOTO = 183;

    /**
     * Holds the capture target from the moment the camera starts until its result arrives.
     */
    private static Uri cameraUri;
    /**
     * Not null while a pick is in progress. InvokeListener resets it to null.
     */
    private static ImagePickListener pickListener;

    /**
     * imagePickSize is both the crop output side and the width of the big file. imageScaleSize is
     * the width of the small file.
     */
    private static int imagePickSize;
    private static int imageScaleSize;
}
