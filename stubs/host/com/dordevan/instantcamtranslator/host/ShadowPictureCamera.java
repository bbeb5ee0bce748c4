// Stand-in for the phone's camera device: a Robolectric shadow of android.hardware.Camera that
// reports one back camera and hands takePicture's JPEG callback the bytes of a picture file.
package com.dordevan.instantcamtranslator.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    private static File picture;

    @RealObject
    private Camera camera;

    public static void setPicture(File file) {
        picture = file;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        // Only facing is set; a real camera also fills in orientation.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        try {
            // Answers at once, where a real camera calls back later, after the shutter.
            jpeg.onPictureTaken(Files.readAllBytes(picture.toPath()), camera);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
