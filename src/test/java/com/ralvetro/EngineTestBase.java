package com.ralvetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvetro.stubs.StandInGL10;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Builds RalveTroActivity as the program does, with the engine stand-in loaded, and plays the
 * render thread's part. The engine stand-in's lines are captured from System.out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    final GL10 gl = StandInGL10.create();
    private final ByteArrayOutputStream engineOutput = new ByteArrayOutputStream();
    /**
     * System.out as it was before the test; finishAll() puts it back so later output is not
     * captured here.
     */
    private final PrintStream stdout = System.out;
    private final List<String> properties = new ArrayList<>();
    /**
     * Holds every controller built by start(), not just the latest, so finishAll() can finish
     * activities that a test started earlier.
     */
    private final List<ActivityController<RalveTroActivity>> controllers = new ArrayList<>();
    ActivityController<RalveTroActivity> controller;
    RalveTroActivity activity;

    @Before
    public void captureEngine() {
        // Autoflush is on, so each println reaches the buffer at once and engine() sees it without
        // an explicit flush.
        System.setOut(new PrintStream(engineOutput, true));
    }

    @After
    public void finishAll() {
        for (ActivityController<RalveTroActivity> c : controllers) {
            // Only activities still alive are finished and closed; those a test destroyed itself
            // are left as they are.
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.close();
            }
        }
        System.setOut(stdout);
        // Clears each key set through set(), so a value such as ralvetro.ADVERTISING_ID cannot
        // carry over into the next test.
        properties.forEach(System::clearProperty);
    }

    /** Sets a system property for this test only (ralvetro.* keys answer the engine's getters). */
    void set(String key, String value) {
        properties.add(key);
        System.setProperty(key, value);
    }

    RalveTroActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    RalveTroActivity start(Intent intent) {
        controller = Robolectric.buildActivity(RalveTroActivity.class, intent).create().start().resume().visible();
        controllers.add(controller);
        activity = controller.get();
        // Plays the GLSurfaceView render thread: surface creation, then a size change using the
        // activity's own resX and resY.
        activity.onSurfaceCreated(gl, null);
        activity.onSurfaceChanged(gl, activity.resX, activity.resY);
        // Runs what the lifecycle and surface callbacks posted to the main looper before the test
        // goes on.
        idle();
        return activity;
    }

    static void idle() {
        // Robolectric runs main-looper tasks only when told; this runs every task posted there
        // that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine stand-in printed so far. */
    String engine() {
        return engineOutput.toString();
    }

    /** The queued events, each as "module event params handle". */
    List<String> events() {
        List<String> list = new ArrayList<>();
        // Reads by index through GetNumEvents and GetEvent; for example module shop, event
        // PURCHASEITEM, params gems|@I4 and handle 3 give "shop PURCHASEITEM gems|@I4 3".
        for (int i = 0; i < activity.GetNumEvents(); i++) {
            RalveTroActivity.NLKEvent e = activity.GetEvent(i);
            list.add(e.module + " " + e.event + " " + e.params + " " + e.handle);
        }
        return list;
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 20 seconds; the assertion fails with "timed out" once it passes and the
        // condition is still false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round drains the main looper so results handed to the UI thread get queued,
            // then sleeps 20 ms so other threads can run.
            idle();
            Thread.sleep(20);
        }
    }

    void waitForEvent(String event) throws InterruptedException {
        waitFor(() -> events().contains(event));
    }

    /** The WebViews in the activity's window. */
    List<WebView> webViews() {
        return webViews(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        // Depth-first walk of the view tree; a WebView's own children are not searched.
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Calls an activity method as the engine does through JNI, whatever its access. */
    Object call(String name, Object... args) throws Exception {
        // Matches on name and argument count only and invokes the first declared method found;
        // argument types are not checked.
        for (Method m : RalveTroActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(activity, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
