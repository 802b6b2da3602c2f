package com.ralvetro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvetro.stubs.StandInGL10;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game under Robolectric; no test (the default test run leaves it out). It plays the
 * part of GLSurfaceView's render thread with the GL10 stand-in for -Dlauncher.frames frames
 * (default 3); the engine stand-in's lines show what reached the engine.
 *   mvn test -Dtest=RalveTroLauncher -Dlauncher.frames=5 -Dralvetro.SP_SCREENROT=1
 */
@RunWith(RobolectricTestRunner.class)
public class RalveTroLauncher {
    @Test
    public void run() {
        // The same lifecycle and surface calls as EngineTestBase.start(), without output capture.
        ActivityController<RalveTroActivity> controller = Robolectric.buildActivity(RalveTroActivity.class).create().start().resume().visible();
        RalveTroActivity activity = controller.get();
        GL10 gl = StandInGL10.create();
        activity.onSurfaceCreated(gl, null);
        activity.onSurfaceChanged(gl, activity.resX, activity.resY);
        int frames = Integer.getInteger("launcher.frames", 3);
        // Stops early if the game finishes the activity itself.
        for (int i = 0; i < frames && !activity.isFinishing(); i++) {
            activity.onDrawFrame(gl);
            // Runs main-thread work posted during the frame, as happens between frames on a
            // device.
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.finish();
        // The activity is already finishing, so only the lifecycle is walked to destroy.
        controller.pause().stop().destroy();
    }
}
