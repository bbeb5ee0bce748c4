// The start (run by name, which surefire's default includes skip): plays the phone's part, runs
// InstantActivity under Robolectric and prints the text read from -Dpicture, then its -Dlanguage.
package com.dordevan.instantcamtranslator.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dordevan.instantcamtranslator.InstantActivity;
import com.dordevan.instantcamtranslator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        InstantActivity activity = launch(new File(System.getProperty("picture")), Boolean.getBoolean("cloud"), true).get();
        activity.findViewById(R.id.capture).performClick();
        waitForWork();
        EditText text = activity.findViewById(R.id.edit_trans);
        System.out.println(text.getText());
        String language = System.getProperty("language");
        if (language != null) {
            Spinner spinner = activity.findViewById(R.id.sp_trans);
            spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(new Locale(language).getDisplayLanguage()));
            waitForWork();
            System.out.println(text.getText());
        }
    }

    /** Sets the phone up, with the picture before the camera, and starts the screen. */
    public static ActivityController<InstantActivity> launch(File picture, boolean cloud, boolean tessdata) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("translate_host", TranslateServer.start()).putBoolean("cloud", cloud).commit();
        // Granted up front, whereas a phone asks the user.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        if (tessdata) {
            File dir = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/tessdata");
            dir.mkdirs();
            // Copies eng.traineddata from the working folder into <external
            // storage>/<app_name>/tessdata, replacing any earlier copy.
            Files.copy(new File("tessdata/eng.traineddata").toPath(), new File(dir, "eng.traineddata").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        ShadowPictureCamera.setPicture(picture);
        return Robolectric.buildActivity(InstantActivity.class).setup();
    }

    /** Runs the main looper until no background task is left and nothing is due on it. */
    public static void waitForWork() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            // Sleeps 50 ms between idles so pool threads can post their results, and repeats until
            // the pool and the main looper have nothing left.
            Thread.sleep(50);
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !main.isIdle());
    }
}
