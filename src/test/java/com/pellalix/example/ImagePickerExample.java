package com.pellalix.example;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.pellalix.MainActivity;
import com.pellalix.nativeaccess.ImagePickListener;
import com.pellalix.nativeaccess.ImagePicker;
import com.pellalix.nativeaccess.ImagePickerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Starts the plug-in as the game does and plays the phone's gallery, camera and crop apps; see the
// README for the command that runs it.
@RunWith(RobolectricTestRunner.class)
public class ImagePickerExample {

    @Test
    public void pick() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ImagePickerTest.registerCropApp(activity);
        ImagePickListener listener = new ImagePickListener() {
            public void onPick(String bigPath, String smallPath) {
                if (bigPath == null) {
                    System.out.println("got null, null");
                    return;
                }
                for (String path : new String[] {bigPath, smallPath}) {
                    Bitmap image = BitmapFactory.decodeFile(path);
                    System.out.println(path + " " + image.getWidth() + "x" + image.getHeight());
                }
            }
        };
        int size = Integer.getInteger("size", 300);
        int scale = Integer.getInteger("scale", 100);
        boolean camera = "camera".equals(System.getProperty("source", "photo"));
        if (camera) {
            ImagePicker.pickFromCamera(size, scale, listener);
        } else {
            ImagePicker.pickFromPhoto(size, scale, listener);
        }

        // The gallery answers with the named file, the camera copies it to its output; a user
        // who backs out is played where the file does not exist.
        ShadowActivity phone = shadowOf(activity);
        File image = new File(System.getProperty("image", "face.png"));
        Intent request = phone.getNextStartedActivity();
        Intent answer = new Intent().setData(Uri.fromFile(image));
        if (camera && image.exists()) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(image.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        phone.receiveResult(request, image.exists() ? RESULT_OK : RESULT_CANCELED, answer);

        // The crop app answers with the image scaled to the asked size.
        Intent crop = phone.getNextStartedActivity();
        if (crop != null) {
            Bitmap picked = BitmapFactory.decodeFile(crop.getData().getPath());
            Bitmap cropped = Bitmap.createScaledBitmap(picked, crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true);
            phone.receiveResult(crop, RESULT_OK, new Intent().putExtra("data", cropped));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
