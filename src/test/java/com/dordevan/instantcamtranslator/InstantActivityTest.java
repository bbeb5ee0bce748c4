/*
 * Exercises InstantActivity end to end under Robolectric. Most tests start it through
 * Start.launch, which stores the translate server address and the cloud flag in preferences,
 * grants the camera, can install tessdata and sets the file the shadow camera returns as the
 * photo. Capture tests click the button and then run waitForWork, so background reading and
 * main-looper posts finish before the asserts. Results are read from the text box, spinner,
 * toasts, snackbar, clipboard, vibrator, started intents and the camera's shadow.
 */
package com.dordevan.instantcamtranslator;

import static com.dordevan.instantcamtranslator.host.Start.launch;
import static com.dordevan.instantcamtranslator.host.Start.waitForWork;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.Surface;
import android.widget.*;

import com.dordevan.instantcamtranslator.views.CameraCropperView;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InstantActivityTest {
    /** A photo of a page: "the house is red" inside the crop frame, "outside words" above it. */
    private static final File SAMPLE = new File("sample.jpg");

    /**
     * Expects the latest dialog to be closed once the work is done. A capture that shows no
     * dialog, or leaves one open, fails here.
     */
    private static InstantActivity capture(File picture, boolean cloud, boolean tessdata) throws Exception {
        InstantActivity activity = launch(picture, cloud, tessdata).get();
        activity.findViewById(R.id.capture).performClick();
        waitForWork();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static EditText text(InstantActivity activity) {
        return activity.findViewById(R.id.edit_trans);
    }

    /**
     * Fails unless the camera view is the only child of src_content and capture is enabled, the
     * state the tests expect once the camera is open.
     */
    private static CameraCropperView cameraView(InstantActivity activity) {
        FrameLayout content = activity.findViewById(R.id.src_content);
        assertEquals(1, content.getChildCount());
        assertTrue(activity.findViewById(R.id.capture).isEnabled());
        return (CameraCropperView) content.getChildAt(0);
    }

    @Test
    public void opensTheCameraTurnsItAndReleasesItOnStop() throws Exception {
        ActivityController<InstantActivity> controller = launch(null, false, false);
        InstantActivity activity = controller.get();
        // The camera field is private, so reflection fetches it to let its Robolectric shadow be
        // checked.
        Field field = CameraCropperView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(cameraView(activity));

        // The shadow camera leaves the sensor angle at 0, so ROTATION_90 gives (0 - 90 + 360) %
        // 360 = 270 in updateDisplayOrientation.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(270, shadowOf(camera).getDisplayOrientation());

        // Stopping must release the camera, and starting again must reopen it in the same view.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        controller.start();
        assertTrue(cameraView(activity).isOpened());
    }

    @Test
    public void asksForTheCameraAndOpensItWhenGranted() {
        // Built without Start.launch, so the camera permission is not granted. Capture stays
        // disabled and a CAMERA request is recorded.
        InstantActivity activity = Robolectric.buildActivity(InstantActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.capture).isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // 0 equals PackageManager.PERMISSION_GRANTED, and the request code is replayed from the
        // recorded request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(cameraView(activity).isOpened());
    }

    @Test
    public void loadsTheBanner() throws Exception {
        // Checks only that an ad request has started, not that an ad arrived.
        assertTrue(((AdView) launch(null, false, false).get().findViewById(R.id.ad_view)).isLoading());
    }

    @Test
    public void copiesTheTextWithToastAndVibration() throws Exception {
        InstantActivity activity = launch(null, false, false).get();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With empty text, copy must do nothing: no clip and no toast.
        activity.findViewById(R.id.iv_copy).performClick();
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(ShadowToast.getLatestToast());

        text(activity).setText("la casa");
        activity.findViewById(R.id.iv_copy).performClick();
        assertEquals("la casa", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        // A successful copy also vibrates for 300 ms.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void sharesTheTextWithTheStoreLink() throws Exception {
        InstantActivity activity = launch(null, false, false).get();
        activity.findViewById(R.id.iv_share).performClick();
        // Share with empty text starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        text(activity).setText("la casa");
        activity.findViewById(R.id.iv_share).performClick();
        // The share goes through a chooser that wraps the share intent. Its text is
        // share_text_message filled with the text and the Play Store link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_text_message, "la casa",
                "https://play.google.com/store/apps/details?id=com.dordevan.instantcamtranslator"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void readsOnlyTheTextInsideTheFrameOnThePhone() throws Exception {
        // On-device path, with cloud off and tessdata on. The sample's outside words lie above the
        // frame, whose top edge is 30 % down the turned picture, so only the framed line is read.
        InstantActivity activity = capture(SAMPLE, false, true);
        assertEquals("the house is red", text(activity).getText().toString());
    }

    @Test
    public void showsErrorsWithoutTheTesseractFolderAndForAPictureThatCannotBeCropped() throws Exception {
        // With no tessdata folder, reading fails and the unknown_error snackbar text is expected.
        InstantActivity activity = capture(SAMPLE, false, false);
        assertEquals(activity.getString(R.string.unknown_error),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        // An empty temp file cannot be decoded, so crop returns null and the activity must toast
        // error_while_creating_file.
        activity = capture(File.createTempFile("not-a-picture", ".jpg"), false, true);
        assertEquals(activity.getString(R.string.error_while_creating_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readsInTheCloudListsTheLanguagesAndTranslates() throws Exception {
        // Cloud path: the cloud recognizer stub reads the crop, and the language names come from
        // TranslateServer.
        InstantActivity activity = capture(SAMPLE, true, true);
        assertEquals("the house is red", text(activity).getText().toString());
        Spinner spinner = activity.findViewById(R.id.sp_trans);
        // Entry 0 is the original text. English comes next because TranslateServer lists its
        // source language before the apertium targets.
        assertEquals(activity.getString(R.string.original), spinner.getItemAtPosition(0));
        assertEquals("English", spinner.getItemAtPosition(1));

        // Spanish is listed only if an eng-spa apertium pair is installed; its position is looked
        // up, not fixed.
        int spanish = ((ArrayAdapter) spinner.getAdapter()).getPosition("Spanish");
        spinner.setSelection(spanish);
        waitForWork();
        assertEquals("La casa es roja", text(activity).getText().toString());
        // Choosing entry 0 again must bring back the text as it was read.
        spinner.setSelection(0);
        waitForWork();
        assertEquals("the house is red", text(activity).getText().toString());

        // Points translate_host at localhost port 1, where no server is expected to listen, so the
        // next translation must fail with error_while_translating.
        activity.getSharedPreferences("setting", 0).edit().putString("translate_host", "http://localhost:1/").commit();
        spinner.setSelection(spanish);
        waitForWork();
        assertEquals(activity.getString(R.string.error_while_translating), ShadowToast.getTextOfLatestToast());

        // With no active network, NetworkUtils.isOnline is false. A capture must then close its
        // dialog, toast network_error and keep the earlier text.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.capture).performClick();
        waitForWork();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals("the house is red", text(activity).getText().toString());
    }
}
