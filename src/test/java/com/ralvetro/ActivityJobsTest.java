/*
 * Robolectric tests of RalveTroActivity covering launch, the per-frame queues, input, sensors,
 * lifecycle, device parameters, registry, audio, dialogs, web, screenshots, alarms, notifications,
 * push, video and speech. Each test starts the activity through the base class and drives it by
 * direct calls, by call(...) or through shadow objects. It then checks engine(), the text of calls
 * made into the engine, and events(), strings of module, event, params and handle. Work posted to
 * the main looper is visible only after idle() or onDrawFrame, so assertions follow those calls.
 * Tests that need a setting call set(...) before start().
 */
package com.ralvetro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class ActivityJobsTest extends EngineTestBase {
    /**
     * Gives the screenshot test a folder for its extension-less path, which is removed after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startInitsEngineSetsOrientationAndQueuesLaunchEvents() {
        set("ralvetro.SP_SCREENROT", "1");
        // One launch intent carries a URL, alarm extras, notification extras and boot, so all four
        // launch events are checked together.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ralvetro://open")).putExtra("alarm_id", "7").putExtra("alarm_message", "wake")
                .putExtra("notification_id", "3").putExtra("notification_message", "note").putExtra("boot", "1"));
        ApplicationInfo info = activity.getApplicationInfo();
        // Expected expansion path: the package's folder under Android/obb on external storage,
        // holding main.1.<package>.obb.
        String obb = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/com.ralvetro.bloodjewels/main.1.com.ralvetro.bloodjewels.obb";
        assertTrue(engine(), engine().contains("RalveTroInit apk=" + info.sourceDir + " data=" + info.dataDir + "/ expansion=" + obb
                + " size=" + activity.resX + "x" + activity.resY));
        // SP_SCREENROT=1 is expected to request orientation 0, which is
        // SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(0, activity.getRequestedOrientation());
        // Queued in order: URL, alarm, notification, boot. Notification extras also arrive as
        // ALARM_WAKEUP, carrying the notification id and message.
        assertEquals(asList("system SYSTEM_EVENT_OPEN_URL ralvetro://open 0", "system ALARM_WAKEUP @I7|@@wake 0",
                "system ALARM_WAKEUP @I3|@@note 0", "system SYSTEM_BOOT  0"), events());
        assertEquals(View.INVISIBLE, activity.mainView.getVisibility());
    }

    @Test
    public void frameDrainsQueuesInOrderAndClosesWhenTheEngineQuits() {
        start();
        // One frame runs first so launch work is done before the engine text length is taken
        // below.
        activity.onDrawFrame(gl);
        activity.DoTouchEvent(0, 1, 2, 3, 1);
        activity.DoEvent("game", "SCORE", "@I5", 2);
        activity.DoAction("jump");
        // Marks the end of the engine text so only the next frame's calls are compared.
        int from = engine().length();
        activity.onDrawFrame(gl);
        // Within one frame the queues drain actions first, then events, then touches, even though
        // they were added in the reverse order.
        assertEquals("RalveTroDoAction jump\nRalveTroDoEvent module=game event=SCORE params=@I5 handle=2\n"
                + "RalveTroInputTouchEvent action=0 x=1 y=2 time=3 id=1\n", engine().substring(from));
        assertEquals(0, activity.GetNumEvents());
        set("ralvetro.EXIT", "1");
        activity.onDrawFrame(gl);
        assertTrue(engine().endsWith("RalveTroDoEvent module=system event=APP_CLOSE params= handle=0\nRalveTroExit\n"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // An event arriving after destroy must not throw; the test passes as long as this call
        // returns.
        activity.DoEvent("filesystem", "COMMAND_FINISHED", "@I0|@@late", 3);
    }

    @Test
    public void eventsFromOtherThreadsAllReachTheEngineWhileFramesDrain() throws Exception {
        start();
        // A second thread queues 50000 events while the test thread keeps drawing frames. Any
        // event lost between producer and drain would leave the count short.
        Thread results = new Thread(() -> {
            for (int k = 0; k < 50000; k++) {
                activity.DoEvent("filesystem", "COMMAND_FINISHED", "@I0|@@" + k, 3);
            }
        });
        results.start();
        while (results.isAlive()) {
            activity.onDrawFrame(gl);
        }
        // One last frame after the thread ends drains whatever it queued after the final isAlive
        // check.
        activity.onDrawFrame(gl);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is exactly
        // the number of occurrences.
        assertEquals(50000, engine().split("event=COMMAND_FINISHED", -1).length - 1);
    }

    /**
     * Builds a MotionEvent from x,y pairs with pointer ids 0..n-1, e.g. (11, 21, 30, 40) gives
     * pointer 0 at (11,21) and pointer 1 at (30,40).
     */
    private static MotionEvent touch(long down, long at, int action, float... xy) {
        int n = xy.length / 2;
        int[] ids = new int[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, at, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineWithIdsFromOneAndDoubleTap() {
        start();
        activity.onDrawFrame(gl);
        View view = activity.mGLSurfaceView;
        activity.onTouch(view, touch(1000, 1000, MotionEvent.ACTION_DOWN, 10, 20));
        activity.onTouch(view, touch(1000, 1010, MotionEvent.ACTION_MOVE, 11, 21));
        // (1 << 8) sets pointer index 1 in the action's index bits, so the second pointer, at
        // (30,40), is the one going down and, below, up.
        activity.onTouch(view, touch(1000, 1020, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 11, 21, 30, 40));
        activity.onTouch(view, touch(1000, 1030, MotionEvent.ACTION_POINTER_UP | (1 << 8), 11, 21, 30, 40));
        activity.onTouch(view, touch(1000, 1040, MotionEvent.ACTION_UP, 11, 21));
        // A second tap at the same point: its DOWN at 2100 comes 90 ms after the UP at 2010, and
        // an extra action=3 event is expected after it.
        activity.onTouch(view, touch(2000, 2000, MotionEvent.ACTION_DOWN, 50, 60));
        activity.onTouch(view, touch(2000, 2010, MotionEvent.ACTION_UP, 50, 60));
        activity.onTouch(view, touch(2100, 2100, MotionEvent.ACTION_DOWN, 50, 60));
        int from = engine().length();
        activity.onDrawFrame(gl);
        // Engine ids are Android pointer ids plus one, e.g. pointer 1 reports id=2. The replaceAll
        // strips the call name and the time field so the lines compare without timestamps.
        assertEquals("action=0 x=10 y=20 id=1\naction=2 x=11 y=21 id=1\naction=0 x=30 y=40 id=2\naction=1 x=30 y=40 id=2\n"
                + "action=1 x=11 y=21 id=1\naction=0 x=50 y=60 id=1\naction=1 x=50 y=60 id=1\naction=0 x=50 y=60 id=1\n"
                + "action=3 x=50 y=60 id=1\n", engine().substring(from).replaceAll("RalveTroInputTouchEvent | time=\\d+", ""));
    }

    @Test
    public void keysAndSoftKeyboardReachTheEngine() throws Exception {
        start();
        // A hardware A key is queued as CHAR @I97, its character code.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        call("System_OpenVirtualKeyboard", 1);
        idle();
        EditorInfo editor = new EditorInfo();
        // The inputType set by System_OpenVirtualKeyboard reaches the EditorInfo. The committed
        // "hi" becomes one CHAR event per character, @I104 then @I105.
        activity.mGLSurfaceView.onCreateInputConnection(editor).commitText("hi", 1);
        assertEquals(12290, editor.inputType);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The test hides the keyboard itself before the close call. The check below confirms it
        // stays hidden, while VIRTUALKEYBOARD_CLOSED is still queued.
        keyboard.hideSoftInputFromWindow(activity.mGLSurfaceView.getWindowToken(), 0);
        call("System_CloseVirtualKeyboard");
        idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // BACK down queues CHAR @I4 and KEYPRESS @I158; BACK up queues KEYRELEASE @I158.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The view's key listener returns false for every key and sends nothing, so keys are
        // counted only once.
        assertFalse(activity.mGLSurfaceView.onKey(activity.mGLSurfaceView, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(asList("input CHAR @I97 0", "system VIRTUALKEYBOARD_OPENED  0", "input CHAR @I104 0", "input CHAR @I105 0",
                "system VIRTUALKEYBOARD_CLOSED  0", "input CHAR @I4 0", "input KEYPRESS @I158 0", "input KEYRELEASE @I158 0"), events());
    }

    @Test
    public void keyCodesFollowTheTable() {
        start();
        // Each row is {Android key code, expected char code, expected engine key code}, e.g. code
        // 19 gives char 16 and key 200. The last row expects a plain letter to give its character
        // with key code 0.
        int[][] table = {{3, 5, 0}, {4, 4, 158}, {19, 16, 200}, {20, 17, 208}, {21, 14, 203}, {22, 15, 205}, {61, 9, 0}, {66, 13, 0},
                {67, 8, 0}, {82, 0, 0}, {92, 11, 0}, {93, 12, 0}, {111, 27, 0}, {112, 7, 0}, {124, 10, 0}, {KeyEvent.KEYCODE_B, 'b', 0}};
        // EventCode is an inner class, so it is created through the activity instance; one
        // instance is reused and overwritten for every row.
        RalveTroActivity.EventCode codes = activity.new EventCode();
        for (int[] row : table) {
            activity.GetEventCodes(row[0], new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, row[0], 0, 0, 0, 0), codes);
            assertEquals("char of " + row[0], row[1], codes.doCharEvent);
            assertEquals("key of " + row[0], row[2], codes.doKeyEvent);
        }
        // The same code 61 with scan code 15 in the KeyEvent is expected to give key code 15,
        // instead of the table's 0.
        activity.GetEventCodes(61, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 61, 0, 0, 0, 15), codes);
        assertEquals(15, codes.doKeyEvent);
    }

    @Test
    public void accelerometerReadingReachesTheEngineRemappedAndScaled() {
        set("ralvetro.SP_ACCELEROMETER", "1");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start();
        // Readings 9, 18 and 27 are expected at the engine as x=-1, y=-2, z=3, with x and y
        // negated and all three scaled down.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9, 18, 27}).build());
        assertTrue(engine().contains("RalveTroInputAccelerometer x=-1 y=-2 z=3"));
    }

    @Test
    public void leavingPumpsEventsFromTheBackgroundAndReturningQueuesEnter() throws Exception {
        start();
        // After userLeaving, APP_LEAVE and a later PING reach the engine without any onDrawFrame
        // call, so waitFor polls for them.
        controller.userLeaving();
        waitFor(() -> engine().contains("event=APP_LEAVE"));
        activity.DoEvent("game", "PING", "");
        waitFor(() -> engine().contains("event=PING"));
        // Returning through the whole lifecycle clears the background thread and queues only
        // APP_ENTER.
        controller.pause().stop().restart().start().resume();
        assertNull(activity.backgroundThread);
        assertEquals(asList("system APP_ENTER  0"), events());
        // The wake lock is held while resumed and released again on pause.
        assertTrue(activity.wakelock.isHeld());
        controller.pause();
        assertFalse(activity.wakelock.isHeld());
    }

    @Test
    public void deviceParams() throws Exception {
        // Of the two Google accounts, only the one shaped like an email address is expected in
        // EMAILS.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("a@example.net", "com.google"));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("not-an-email", "com.google"));
        start(new Intent(Intent.ACTION_MAIN).putExtra("notification_message", "from notification"));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", activity.System_GetParamString("UDID"));
        assertEquals("com.ralvetro.bloodjewels", activity.System_GetParamString("BUNDLE_NAME"));
        // EXTRA_DATA returns the launch's notification message once; the second read is empty.
        assertEquals("from notification", activity.System_GetParamString("EXTRA_DATA"));
        assertEquals("", activity.System_GetParamString("EXTRA_DATA"));
        assertEquals(activity.getApplicationInfo().dataDir, activity.System_GetParamString("DATA_DIRECTORY"));
        assertEquals("", activity.System_GetParamString("NO_SUCH_PARAM"));
        assertEquals("a@example.net", activity.System_GetParamString("EMAILS"));
        assertEquals(activity.GetMACAddress(), activity.System_GetParamString("MACADDR"));
        // A temp file name that now names a file is not reported as a folder. A temp folder name
        // is expected to exist already as a folder.
        File temp = new File(activity.FileSystem_CreateTempFileName());
        assertTrue(temp.createNewFile());
        assertFalse(activity.FileSystem_FolderExists(temp.getPath()));
        assertTrue(activity.FileSystem_FolderExists(activity.FileSystem_CreateTempFolderName()));
    }

    @Test
    public void registryKeepsAndDeletesKeys() {
        start();
        activity.Registry_SetKey("level", "12");
        assertEquals("12", activity.Registry_GetKey("level"));
        activity.Registry_DeleteKey("level");
        // A deleted key reads back as the empty string, not null.
        assertEquals("", activity.Registry_GetKey("level"));
    }

    @Test
    public void audioTracksPlayPauseStopWriteAndDelete() {
        start();
        // The track made with 0 and a byte array does not play until AudioTrack_Play. The one made
        // with 1 and null data (below) is playing as soon as it is created.
        RalveTroActivity.MyAudioTrack sound = activity.AudioTrack_New(3, 22050, 4, 2, 4096, 0, new byte[4096]);
        assertFalse(activity.AudioTrack_IsPlaying(sound));
        activity.AudioTrack_Play(sound);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sound.track.getPlayState());
        RalveTroActivity.MyAudioTrack stream = activity.AudioTrack_New(3, 22050, 12, 2, 100, 1, null);
        assertTrue(activity.AudioTrack_IsPlaying(stream));
        activity.AudioTrack_Pause(stream);
        assertFalse(activity.AudioTrack_IsPlaying(stream));
        activity.AudioTrack_Resume(stream);
        // A 64-byte write into the resumed stream is expected to return 1 and leave it playing.
        assertEquals(1, activity.AudioTrack_Write(stream, new byte[64], 0, 64));
        assertTrue(activity.AudioTrack_IsPlaying(stream));
        // A 64 KiB write, larger than the 100 given at creation, still leaves the stream playing.
        activity.AudioTrack_Write(stream, new byte[1 << 16], 0, 1 << 16);
        assertTrue(activity.AudioTrack_IsPlaying(stream));
        activity.AudioTrack_Stop(stream);
        assertFalse(activity.AudioTrack_IsPlaying(stream));
        activity.AudioTrack_Delete(stream);
        // Deleting the stream removes it from audioTrackList, leaving only the first track.
        assertEquals(asList(sound), ReflectionHelpers.getField(activity, "audioTrackList"));
        // Loop points 800 to 1600 with count -1 on a new track are expected to be accepted without
        // throwing.
        activity.AudioTrack_SetLoopPoints(activity.AudioTrack_New(3, 8000, 4, 2, 4096, 0, new byte[4096]), 800, 1600, -1);
        RalveTroActivity.MyAudioTrack loaded = activity.AudioTrack_New(3, 22050, 4, 2, 4096, 0, new byte[4096]);
        // Pause pauses the playing sound, and resume plays it again. The never-played loaded track
        // stays stopped, so resume restarts only tracks that were playing.
        controller.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, sound.track.getPlayState());
        controller.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sound.track.getPlayState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, loaded.track.getPlayState());
    }

    @Test
    public void messageBoxButtonsReportTheirIds() throws Exception {
        start();
        // With MBT_YESNO, Yes sits on the negative button and No on the positive; clicking Yes
        // queues MESSAGEBOX 6.
        call("System_DialogBox", "Title", "Text", RalveTroActivity.MBT_YESNO, null, 0);
        idle();
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Yes", box.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("No", box.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // With MBT_USER and the labels Red and Blue, the positive button is expected to report 11.
        call("System_DialogBox", "Title", "Text", RalveTroActivity.MBT_USER, new String[]{"Red", "Blue"}, 2);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(asList("system MESSAGEBOX 6 0", "system MESSAGEBOX 11 0"), events());
    }

    @Test
    public void emailOpenWebAndEmbeddedWebViewClosedByBack() throws Exception {
        start();
        // The mail intent arrives wrapped in another intent whose EXTRA_INTENT extra holds it.
        call("System_SendEmail", "Send with", "to@example.com", "Subject", "Body", 0);
        idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("to@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        activity.System_OpenWeb("http://127.0.0.1/page");
        idle();
        assertEquals(Uri.parse("http://127.0.0.1/page"), shadowOf(activity).getNextStartedActivity().getData());
        // Shows an embedded WebView at x=10, y=20, sized 100x50. The BACK key-up below detaches it
        // from its parent.
        activity.System_ShowWeb("http://127.0.0.1/embedded", 10, 20, 100, 50);
        idle();
        WebView web = webViews().get(0);
        assertEquals("http://127.0.0.1/embedded", shadowOf(web).getLastLoadedUrl());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(web.getParent());
    }

    @Test
    public void screenshotsAreWrittenFromGlPixelsWithRedAndBlueSwapped() throws Exception {
        start();
        File png = new File(activity.getFilesDir(), "shot.png");
        File jpg = new File(activity.getFilesDir(), "shot.jpg");
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // The clear colour is set on the GL object the frames use. Each screenshot request is
        // written during the following onDrawFrame.
        gl.glClearColor(1, 0, 0, 1);
        File bare = new File(folder.newFolder("shots"), "shot");
        // A path with no extension still yields a decodable image whose pixel is exactly red.
        call("System_SaveScreenshot", bare.getPath());
        activity.onDrawFrame(gl);
        call("System_SaveScreenshot", png.getPath());
        activity.onDrawFrame(gl);
        gl.glClearColor(0, 0, 1, 1);
        call("System_SaveScreenshot", jpg.getPath());
        activity.onDrawFrame(gl);
        // An empty path is expected to save exactly one .jpg into the public DCIM folder.
        call("System_SaveScreenshot", "");
        activity.onDrawFrame(gl);
        assertEquals(Color.RED, BitmapFactory.decodeFile(png.getPath()).getPixel(0, 0));
        assertEquals(Color.RED, BitmapFactory.decodeFile(bare.getPath()).getPixel(0, 0));
        int blue = BitmapFactory.decodeFile(jpg.getPath()).getPixel(0, 0);
        // JPEG is lossy, so the blue pixel is checked by range rather than by exact value.
        assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 50);
        String[] inDcim = dcim.list();
        assertEquals(1, inDcim.length);
        assertTrue(inDcim[0].endsWith(".jpg"));
    }

    @Test
    public void clipboardAndVibrate() throws Exception {
        start();
        // The pasted text comes back unchanged from the clipboard.
        assertTrue(activity.String_PasteToClipboard("copied text"));
        assertEquals("copied text", activity.System_CopyFromClipboard());
        call("System_Vibrate", 40);
        assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void alarmsAreSetCancelledAndWakeTheGameOrStartIt() throws Exception {
        start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long at = System.currentTimeMillis() + 60000;
        // Alarm 5 is set one minute ahead. Firing it while the activity runs makes NLK_Alarm queue
        // ALARM_WAKEUP with the id and message.
        assertTrue(activity.System_SetAlarm(5, at, 0, "wake up"));
        assertTrue(activity.System_IsAlarm(5));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        alarm.operation.send();
        idle();
        assertEquals(asList("system ALARM_WAKEUP @I5|@@wake up 0"), events());
        activity.System_CancelAlarm(5);
        assertFalse(activity.System_IsAlarm(5));
        // A repeating alarm with a 60000 ms interval is fired after the activity is destroyed;
        // NLK_Alarm then starts the activity with the alarm extras.
        activity.System_SetAlarm(6, at, 60000, "again");
        ShadowAlarmManager.ScheduledAlarm repeating = alarms.getNextScheduledAlarm();
        assertEquals(60000, repeating.getIntervalMs());
        activity.finish();
        controller.pause().stop().destroy();
        repeating.operation.send();
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("6", started.getStringExtra("alarm_id"));
        assertEquals("again", started.getStringExtra("alarm_message"));
    }

    @Test
    public void notificationTapCarriesItsIdAndMessage() {
        start();
        // The notification's tap intent carries notification_id and notification_message.
        // Delivering it through newIntent makes the message the next EXTRA_DATA.
        RalveTroActivity.System_CreateNotification(activity, 9, "Title", "Message", "Ticker", 1000);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getNotification(9).contentIntent).getSavedIntent();
        assertEquals("9", tap.getStringExtra("notification_id"));
        assertEquals("Message", tap.getStringExtra("notification_message"));
        controller.newIntent(tap);
        assertEquals("Message", activity.System_GetParamString("EXTRA_DATA"));
    }

    @Test
    public void pushRegistersOnFirstStartAndReportsOnTheNext() {
        set("ralvetro.SP_PUSH_NOTIFICATIONS", "1");
        set("ralvetro.SP_PUSH_SENDER_ID", "4321");
        // The first start registers with sender id 4321 and queues nothing. The registration id
        // here contains the sender id.
        start();
        assertEquals(asList(), events());
        String id = GCMRegistrar.getRegistrationId(activity);
        assertTrue(id, id.contains("4321"));
        activity.finish();
        controller.pause().stop().destroy();
        // The second start finds the stored registration and queues PUSH_NOTIFICATION_INIT with
        // its id.
        start();
        assertEquals(asList("system PUSH_NOTIFICATION_INIT " + id + " 0"), events());
    }

    @Test
    public void videoPlaysOnceTheSurfaceExistsAndStops() throws Exception {
        start();
        File movie = new File(activity.getFilesDir(), "intro.mp4");
        Files.write(movie.toPath(), new byte[16]);
        // Every data source is reported as 1000 ms long with a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(activity.Video_Play(movie.getPath(), 0, 0, 100, 100));
        MediaPlayer player = ReflectionHelpers.getField(activity.mMediaPlayer, "mediaPlayer");
        assertFalse(player.isPlaying());
        SurfaceHolder holder = activity.mMediaPlayer.getHolder();
        // surfaceCreated is sent twice, each time followed by 400 ms of looper time. A position of
        // 800 ms afterwards shows playback ran through both windows, so the second call did not
        // restart it.
        for (int created = 0; created < 2; created++) {
            for (SurfaceHolder.Callback callback : shadowOf(activity.mMediaPlayer).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertTrue(player.isPlaying());
        assertEquals(800, player.getCurrentPosition());
        assertTrue(activity.Video_IsPlaying());
        activity.Video_Stop();
        // Playing again after Stop is expected to start at once; the player is read from the field
        // again for the check.
        assertTrue(activity.Video_Play(movie.getPath(), 0, 0, 100, 100));
        idle();
        assertTrue(activity.Video_IsPlaying());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity.mMediaPlayer, "mediaPlayer")).isPlaying());
        activity.Video_Stop();
        idle();
        assertFalse(activity.Video_IsPlaying());
    }

    @Test
    public void speechReportsUtterancesAndTakesPitchAndSpeed() {
        start();
        // The NLK_TTS made with 8 sends its events with handle 8. The engine instance is then told
        // its init succeeded.
        NLK_TTS tts = activity.TTS_New(8);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(activity.TTS_Init(tts));
        activity.TTS_SetPitch(tts, 1.5f);
        activity.TTS_SetSpeed(tts, 2f);
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        // Pitch 1.5 and speed 2 reach the speech engine multiplied by 100, as 150 and 200.
        assertEquals(150, params.getInt("pitch"));
        assertEquals(200, params.getInt("rate"));
        activity.TTS_Play(tts, "hello", "greeting", false);
        activity.TTS_Play(tts, "bye", "", true);
        idle();
        assertEquals(asList("hello", "bye"), shadowOf(engine).getSpokenTextList());
        // The first play, with id greeting, queues PLAY_UTTERANCE greeting. The second, with an
        // empty id and true, queues PLAY_FINISH.
        assertEquals(asList("tts PLAY_UTTERANCE greeting 8", "tts PLAY_FINISH  8"), events());
        NLK_TTS silent = activity.TTS_New(9);
        // For an instance whose init failed, a play is expected to queue PLAY_FINISH straight
        // away.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        activity.TTS_Play(silent, "lost", "e", false);
        assertEquals("tts PLAY_FINISH  9", events().get(2));
    }

    @Test
    public void missingMetaDataReadsEmptyAndSwitchesItsServiceOff() {
        Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.ralvetro.bloodjewels").applicationInfo.metaData;
        // Removing these two IDs switches their services off: Facebook_New returns null and
        // GooglePlay_ShowScores returns false, while AdMob_New still gives an object.
        meta.remove("com.facebook.sdk.ApplicationId");
        meta.remove("com.google.android.gms.games.APP_ID");
        start();
        // assertSame checks that a missing key returns the interned "" literal itself.
        assertSame("", activity.getMetaData("com.facebook.sdk.ApplicationId"));
        // A missing boolean key falls back to the default passed in.
        assertTrue(activity.getMetaDataBool("NO_SUCH_FLAG", true));
        assertEquals("1", activity.getMetaData("com.google.android.gms.version"));
        assertNull(activity.Facebook_New(1));
        assertFalse(activity.GooglePlay_ShowScores());
        assertTrue(activity.AdMob_New(1) != null);
    }
}
