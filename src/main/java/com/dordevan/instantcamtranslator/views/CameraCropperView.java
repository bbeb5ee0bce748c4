/*
 * Opens the first back camera, shows its preview on a full-size SurfaceView child and draws a crop
 * frame over it. A picture taken is turned by the preview's display angle, cut to the same
 * proportional frame and saved as a PNG in the cache. The camera field is shared state: openCamera
 * sets it, releaseCamera clears it, and the surface callbacks start or stop the preview only while
 * it is set. updateDisplayOrientation needs an open camera, and its stored angle is what crop
 * uses, so it must run before a picture is taken.
 */
package com.dordevan.instantcamtranslator.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dordevan.instantcamtranslator.models.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The back camera's preview with a crop frame over it; a picture taken is cropped to that frame. */
public class CameraCropperView extends FrameLayout implements SurfaceHolder.Callback {
    /**
     * Receives true when a back camera was opened, and false when none was found or opening
     * failed. It also receives true if a camera was already held.
     */
    public interface OpenCameraCallback {
        void onCameraOpened(boolean imageAvailable);
    }

    /**
     * Receives null when the JPEG could not be decoded or the PNG could not be written.
     */
    public interface CroppedPictureCallback {
        void onPictureCropped(Image image);
    }

    private final Paint framePaint = new Paint();
    /**
     * Null before a successful openCamera and after releaseCamera. isOpened and the surface
     * callbacks test it, while updateDisplayOrientation and takeCroppedPicture assume it is set.
     */
    private Camera camera;
    /**
     * The back camera's mounting angle from CameraInfo, used by updateDisplayOrientation.
     */
    private int sensorOrientation;
    /**
     * The last angle given to the preview; crop turns the still by the same amount.
     */
    private int displayOrientation;

    public CameraCropperView(Context context) {
        super(context);
        SurfaceView preview = new SurfaceView(context);
        // This view receives the preview surface's lifecycle, so the camera is attached once the
        // surface exists.
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
    }

    public void openCamera(Context context, OpenCameraCallback callback) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back camera that opens. The loop does not run at all when a camera is
        // already held.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(id);
                    sensorOrientation = info.orientation;
                } catch (RuntimeException inUseOrDisabled) {
                    // A back camera that cannot be opened ends the search without trying later
                    // ids, leaving camera null.
                    break;
                }
            }
        }
        callback.onCameraOpened(camera != null);
    }

    public void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release, and the field is cleared so that isOpened
            // turns false and openCamera can open again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean isOpened() {
        return camera != null;
    }

    public void updateDisplayOrientation(Context context) {
        // Example: a sensor angle of 0 with ROTATION_90 (value 1) gives (0 - 90 + 360) % 360 =
        // 270. Adding 360 keeps the sum non-negative before the modulo.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        displayOrientation = (sensorOrientation - rotation * 90 + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void takeCroppedPicture(final CroppedPictureCallback callback) {
        // Requires an open camera, and only the JPEG callback is given. Android's Camera stops the
        // preview when it takes a picture, so startPreview restarts it.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                callback.onPictureCropped(crop(data));
            }
        });
    }

    private Image crop(byte[] jpeg) {
        // A null decode means the bytes were not an image, and the caller gets null.
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (picture == null) {
            return null;
        }
        // Turned as the preview is, so that the frame covers the same part.
        Matrix rotation = new Matrix();
        rotation.postRotate(displayOrientation);
        // At 90 or 270 degrees width and height swap (4000x3000 becomes 3000x4000), so the frame
        // is computed after the turn. Filtering smooths the resampled pixels.
        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), rotation, true);
        Rect frame = frame(picture.getWidth(), picture.getHeight());
        Bitmap cropped = Bitmap.createBitmap(picture, frame.left, frame.top, frame.width(), frame.height());
        // Always the same cache file, so each crop overwrites the last one, and an older Image
        // then decodes the newer picture.
        File file = new File(getContext().getCacheDir(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value.
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return new Image(file);
    }

    /** The crop frame: the same part of the view and of the picture. */
    private static Rect frame(int width, int height) {
        // The middle 80 % of the width and 40 % of the height, using integer division. 1000x2000
        // gives left 100, top 600, right 900, bottom 1400. Using the same fractions for the view
        // and the picture makes the drawn frame match the crop.
        return new Rect(width / 10, height * 3 / 10, width * 9 / 10, height * 7 / 10);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the frame outline lies over the preview.
        super.dispatchDraw(canvas);
        canvas.drawRect(frame(getWidth(), getHeight()), framePaint);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera yet there is nothing to attach.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // On failure the stack trace is printed and no preview starts.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open when the surface goes; only releaseCamera frees it.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
