package com.dordevan.instantcamtranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.dordevan.instantcamtranslator.views.CameraCropperView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstantActivityTest {
    @Test
    public void cameraOpensIntoTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<InstantActivity> controller = Robolectric.buildActivity(InstantActivity.class).setup();
        InstantActivity activity = controller.get();
        FrameLayout content = activity.findViewById(R.id.src_content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof CameraCropperView);
        assertTrue(activity.findViewById(R.id.capture).isEnabled());
    }
}
