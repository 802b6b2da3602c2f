/*
 * Runs a native game engine inside one activity and gives it access to Android services. The GL
 * surface's render thread starts the engine in onSurfaceCreated. On every frame, onDrawFrame
 * drains queued actions, events and touches into the engine and then calls RalveTroUpdate.
 * Lifecycle callbacks, touch, key and sensor input, dialogs and plug-in helpers only add entries
 * to those queues, and anything that touches views is posted through mHandler to the UI thread.
 * While the app is in the background, a helper thread drains the queues once a second instead, and
 * onDrawFrame skips engine work until that thread has ended. Feature flags read from manifest
 * meta-data in onCreate decide which audio, billing, ad, analytics, social, speech and media
 * wrappers do anything.
 */
package com.ralvetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adfonic.android.AdfonicAdListener;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RalveTroActivity extends Activity implements SensorEventListener, GLSurfaceView.Renderer, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, AdfonicAdListener {
    /**
     * Banner alignment values are distinct bits, so they can be combined with |. For example,
     * ADBANNER_ALIGN_BOTTOM | ADBANNER_ALIGN_HCENTER is 8 | 16 = 24. The three TYPE values below
     * are plain codes, not bits.
     */
    static final int ADBANNER_ALIGN_BOTTOM = 8;
    static final int ADBANNER_ALIGN_HCENTER = 16;
    static final int ADBANNER_ALIGN_LEFT = 1;
    static final int ADBANNER_ALIGN_RIGHT = 4;
    static final int ADBANNER_ALIGN_TOP = 2;
    static final int ADBANNER_ALIGN_VCENTER = 32;
    static final int ADBANNER_TYPE_BANNER = 1;
    static final int ADBANNER_TYPE_FULLSCREEN = 3;
    static final int ADBANNER_TYPE_LEADERBOARD = 2;
    /**
     * Set by the constructor to the newest instance and cleared by a finishing onDestroy.
     * getMetaData reads the package name through this field, so it has to be non-null whenever
     * getMetaData runs.
     */
    public static RalveTroActivity activity = null;
    /**
     * Any non-zero value turns on DebugLog output and the GL error checking and call logging set
     * up in onCreate. The value is also passed to RalveTroInit.
     */
    static int DEBUG_MODE = 0;
    /**
     * Only the value 4 changes anything: onCreate then replaces the default EGL config chooser.
     */
    static int DEFAULT_COLOR_BIT = 8;
    /**
     * Passed unchanged to RalveTroInit as its extractPak argument.
     */
    static int EXTRACT_PAK_ENABLED = 1;
    public static boolean ALARM_WAKEUP_ALWAYS_STARTS_APPLICATION = true;
    /**
     * When this is non-empty, onCreate finishes the activity if the running package name differs
     * from it.
     */
    public static String ONLY_WITH_BUNDLE_NAME = "com.ralvetro.bloodjewels";
    /**
     * Dialog kinds understood by System_DialogBox. MBT_USER, and any value not listed there, takes
     * its button labels from the caller's userButtons array.
     */
    static int MBT_USER = 0;
    static int MBT_OK = 1;
    static int MBT_OKCANCEL = 2;
    static int MBT_ABORTRETRYIGNORE = 3;
    static int MBT_YESNOCANCEL = 4;
    static int MBT_YESNO = 5;
    static int MBT_RETRYCANCEL = 6;
    static int MBT_CANCELTRYCONTINUE = 7;
    /**
     * Result ids sent back as the params of MESSAGEBOX events. User-defined buttons are numbered
     * upward from MBR_IDUSER.
     */
    static int MBR_IDOK = 1;
    static int MBR_IDCANCEL = 2;
    static int MBR_IDABORT = 3;
    static int MBR_IDRETRY = 4;
    static int MBR_IDIGNORE = 5;
    static int MBR_IDYES = 6;
    static int MBR_IDNO = 7;
    static int MBR_IDTRYAGAIN = 8;
    static int MBR_IDCONTINUE = 9;
    static int MBR_IDUSER = 10;
    /**
     * Touch action codes passed as the action argument of RalveTroInputTouchEvent.
     */
    static int TE_ACTION_TOUCHSTART = 0;
    static int TE_ACTION_TOUCHEND = 1;
    static int TE_ACTION_TOUCHMOVE = 2;
    static int TE_ACTION_DOUBLETAP = 3;
    /**
     * Counts notifications posted since the last resume, and each notification shows the count as
     * its number. onResume resets it to 0.
     */
    public static int notificationID = 0;
    /**
     * Set once the engine has been started in RalveTroStart. It guards both the onCreate setup and
     * the engine start against running twice.
     */
    private boolean bInit;
    /**
     * Holds a two-step screenshot request. System_SaveScreenshot sets this flag together with the
     * filename. onDrawFrame then does the capture on the GL thread and clears the flag.
     */
    private boolean bSaveScreenshot;
    private String saveScreenshotFilename;
    /**
     * True while the soft keyboard opened by System_OpenVirtualKeyboard is shown. Repeated open
     * requests, and close requests when nothing is open, are ignored because of it.
     */
    private boolean bVKOpened;
    /**
     * Non-null while the background event pump runs. While it is set, onDrawFrame skips engine
     * work, and onResume waits, after leaving background mode, until it is null again.
     */
    public volatile Thread backgroundThread;
    private GestureDetector gestureDetector;
    private HttpClient httpclient;
    /**
     * True while onDrawFrame runs on the GL thread. The background pump waits for it to become
     * false before it starts draining.
     */
    public volatile boolean inRalveTroUpdate;
    public boolean isPaused;
    private Sensor mAccelerometer;
    public Display mDisplay;
    /**
     * GL object of the latest frame that ran engine work, kept so System_SaveScreenshot can call
     * glReadPixels with it.
     */
    private GL10 mGL;
    public MyGLSurfaceView mGLSurfaceView;
    public Handler mHandler;
    public View mainView;
    /**
     * Orientation requested in RalveTroStart, chosen from the engine's SP_SCREENROT value.
     */
    public int orientation;
    /**
     * Size in pixels: taken from the display in onCreate, then replaced by the surface size in
     * onSurfaceChanged. Screenshot capture and the web view margins both use these values.
     */
    public int resX;
    public int resY;
    /**
     * Private preferences of this activity, backing the Registry_ methods. While this is null,
     * those methods use private files instead.
     */
    private SharedPreferences settings;
    /**
     * Holds the available memory read once in onCreate through Memory_GetFree. Memory_GetTotal
     * returns this snapshot.
     */
    private long totalMemory;
    /**
     * Stays null if newWakeLock threw in onCreate; onPause and onResume then skip the wake lock.
     */
    protected PowerManager.WakeLock wakelock;
    private WebView webview;
    private LinearLayout webviewLayout;
    /**
     * Feature switches. onCreate re-reads every one except OUYA_ENABLED, forcing TAPJOY_ENABLED to
     * false and taking the rest from manifest meta-data.
     */
    boolean OUYA_ENABLED = false;
    boolean GOOGLEPLAY_ENABLED = true;
    boolean APSALAR_ENABLED = true;
    boolean FLURRY_ENABLED = true;
    boolean ADMOB_ENABLED = true;
    boolean FACEBOOK_ENABLED = true;
    boolean TWITTER_ENABLED = true;
    boolean TTS_ENABLED = true;
    boolean BILLING_ENABLED = true;
    boolean MEDIAPLAYER_ENABLED = true;
    boolean AUDIOTRACK_ENABLED = true;
    boolean CHARTBOOST_ENABLED = true;
    boolean TAPJOY_ENABLED = false;
    public NLK_GooglePlayGames mGooglePlayGamesActivity = null;
    /**
     * True from onUserLeaveHint until onResume or a finishing onDestroy clears it. The background
     * pump keeps looping while it holds.
     */
    public volatile boolean inBackground = false;
    NLK_MediaPlayer mMediaPlayer = null;
    private NLK_Twitter mTwitter = null;
    private NLK_Facebook mFacebook = null;
    /**
     * Work queues filled from callbacks and drained in order by RalveTroUpdateEvents. actionList
     * and eventList drop new entries once a finishing onDestroy has set them to null.
     */
    private ArrayList<String> actionList = null;
    private ArrayList<NLKEvent> eventList = null;
    private ArrayList<NLKInputTouchEvent> eventTouchList = null;
    /**
     * Copies made by Buffer_Create, held until Buffer_Destroy removes them.
     */
    private ArrayList<byte[]> bufferList = null;
    /**
     * Tracks created by AudioTrack_New. This is null when AUDIOTRACK_ENABLED is false or after
     * AudioTrack_Exit. AudioTrack_New then returns null, the command methods do nothing, and
     * AudioTrack_Write returns 0.
     */
    private ArrayList<MyAudioTrack> audioTrackList = null;
    /**
     * Listeners told of onPause and onResume, in list order.
     */
    public ArrayList<OnPauseResumeListener> onPauseResumeListenerList = null;
    /**
     * Keyboard height estimated at the last keyboard open, reported through
     * System_GetParamInt("VIRTUALKEYBOARD_HEIGHT").
     */
    public int virtualKeyboardHeight = 0;
    private SensorManager mSensorManager = null;
    /**
     * Holds either the old text clipboard or the newer content clipboard, depending on API level.
     * The two clipboard methods cast it to the matching type.
     */
    private Object mClipboard = null;
    /**
     * Output holder reused by GetEventCodes for both key-down and key-up handling.
     */
    private EventCode mEventCode = new EventCode();

    /**
     * Entry points implemented in the ralvetro_jni library loaded below. The long handle values
     * are never interpreted in this class; they are only passed along.
     */
    public native int RalveTroAdvertisingGetInt(long handle, String key);

    public native String RalveTroAdvertisingGetString(long handle, String key);

    public native int RalveTroDoAction(String action);

    public native int RalveTroDoEvent(String module, String event, String params, long handle);

    public native boolean RalveTroDraw();

    public native void RalveTroExit();

    public native long RalveTroGetENV();

    public native int RalveTroGetInt(String module, String key);

    public native String RalveTroGetString(String module, String key);

    /**
     * Returns false on failure. RalveTroStart then stops before orientation, sensors, push
     * registration and the launch-intent events are handled.
     */
    public native boolean RalveTroInit(String apkPath, String dataDir, String expansionPath, int width, int height, int debugMode, int extractPak);

    public native void RalveTroInputAccelerometer(float x, float y, float z);

    public native void RalveTroInputTouchEvent(int action, int x, int y, long time, int id);

    public native boolean RalveTroMove();

    /**
     * The background pump uses RalveTroGetENV and RalveTroSetENV to set this value to 0 around
     * each drain and restore it afterwards.
     */
    public native void RalveTroSetENV(long env);

    public native void RalveTroSetResolution(int width, int height);

    /**
     * Returns true when the engine asks to exit; onDrawFrame then sends APP_CLOSE and finishes the
     * activity.
     */
    public native boolean RalveTroUpdate();

    static {
        // Runs when the class is first loaded, so the native methods are bound before any instance
        // calls them.
        System.loadLibrary("ralvetro_jni");
    }

    /**
     * Publishes this instance through the static activity field as soon as it is constructed.
     */
    public RalveTroActivity() {
        activity = this;
    }

    /**
     * Holds the HTTP response stream across Internet_StartQuery, Internet_NextQuery and
     * Internet_EndQuery. Internet_EndQuery closes the stream and sets is to null.
     */
    public class MyInputStream {
        public InputStream is;
    }

    /**
     * One audio operation on one MyAudioTrack. AudioTrack_AddCommand calls Apply straight away on
     * the calling thread instead of queuing it.
     */
    interface AudioTrackCommandInterface {
        void Apply();
    }

    /**
     * Base class with no effect of its own. Subclasses set track in their constructors and
     * override Apply.
     */
    class AudioTrackCommand implements AudioTrackCommandInterface {
        int cmd;
        MyAudioTrack track;

        @Override
        public void Apply() {
        }
    }

    class AudioTrackCommand_SetLoopPoints extends AudioTrackCommand {
        int start;
        int end;
        int times;

        AudioTrackCommand_SetLoopPoints(MyAudioTrack _track, int _start, int _end, int _times) {
            track = _track;
            start = _start;
            end = _end;
            times = _times;
        }

        @Override
        public void Apply() {
            // Loop points arrive in frames at an 11025 Hz base. Dividing by rate/11025 rescales
            // them. For example, at 22050 Hz the divisor is 2, so start=2000 becomes 1000, and at
            // 8000 Hz it is below 1. Apply overwrites start and end in place.
            float rate = track.track.getPlaybackRate() / 11025f;
            start /= rate;
            end /= rate;
            track.track.setLoopPoints(start, end, times);
        }
    }

    /**
     * freq is the new playback rate in Hz. AudioTrackCommand_SetLoopPoints reads the current rate
     * back to rescale its frame positions, so the rate should be set before the loop points.
     */
    class AudioTrackCommand_SetFreq extends AudioTrackCommand {
        int freq;

        AudioTrackCommand_SetFreq(MyAudioTrack _track, int _freq) {
            track = _track;
            freq = _freq;
        }

        @Override
        public void Apply() {
            track.track.setPlaybackRate(freq);
        }
    }

    class AudioTrackCommand_SetStereoVolume extends AudioTrackCommand {
        float leftVol;
        float rightVol;

        AudioTrackCommand_SetStereoVolume(MyAudioTrack _track, float _left, float _right) {
            track = _track;
            leftVol = _left;
            rightVol = _right;
        }

        @Override
        public void Apply() {
            track.track.setStereoVolume(leftVol, rightVol);
        }
    }

    class AudioTrackCommand_Resume extends AudioTrackCommand {
        AudioTrackCommand_Resume(MyAudioTrack _track) {
            track = _track;
        }

        @Override
        public void Apply() {
            // Resume and Play issue the same call. An IllegalStateException, such as from a track
            // that was never initialised, is logged rather than thrown.
            try {
                track.track.play();
            } catch (IllegalStateException e) {
                RalveTroActivity.DebugLog("AudioTrack_ResumeError:" + e.getMessage());
            }
        }
    }

    class AudioTrackCommand_Pause extends AudioTrackCommand {
        AudioTrackCommand_Pause(MyAudioTrack _track) {
            track = _track;
        }

        @Override
        public void Apply() {
            try {
                track.track.pause();
            } catch (IllegalStateException e) {
                RalveTroActivity.DebugLog("AudioTrack_PauseError:" + e.getMessage());
            }
        }
    }

    class AudioTrackCommand_Stop extends AudioTrackCommand {
        AudioTrackCommand_Stop(MyAudioTrack _track) {
            track = _track;
        }

        @Override
        public void Apply() {
            // flush only discards queued data while the track is paused or stopped, so pausing
            // comes first. A track in the wrong state throws IllegalStateException, which is
            // logged.
            try {
                track.track.pause();
                track.track.flush();
                track.track.stop();
            } catch (IllegalStateException e) {
                RalveTroActivity.DebugLog("AudioTrack_StopError:" + e.getMessage());
            }
        }
    }

    class AudioTrackCommand_Play extends AudioTrackCommand {
        AudioTrackCommand_Play(MyAudioTrack _track) {
            track = _track;
        }

        @Override
        public void Apply() {
            try {
                track.track.play();
            } catch (IllegalStateException e) {
                RalveTroActivity.DebugLog("AudioTrack_PlayError:" + e.getMessage());
            }
        }
    }

    class AudioTrackCommand_Delete extends AudioTrackCommand {
        AudioTrackCommand_Delete(MyAudioTrack _track) {
            track = _track;
        }

        @Override
        public void Apply() {
            // The track is released and its AudioTrack reference set to null before it leaves
            // audioTrackList. After that, this MyAudioTrack must not be passed to any other
            // AudioTrack_ method.
            track.track.stop();
            track.track.flush();
            track.track.release();
            track.track = null;
            RalveTroActivity.this.audioTrackList.remove(track);
        }
    }

    class AudioTrackCommand_Write extends AudioTrackCommand {
        byte[] buffer;
        int offset;
        int len;

        AudioTrackCommand_Write(MyAudioTrack _track, byte[] _buffer, int _offset, int _len) {
            track = _track;
            buffer = _buffer;
            offset = _offset;
            len = _len;
        }

        @Override
        public void Apply() {
            // offset and len are byte positions within buffer. The call writes directly to the
            // platform track.
            int ret = track.track.write(buffer, offset, len);
            // Write returns an error code on failure; any other value is the number of bytes
            // written.
            if (ret == AudioTrack.ERROR_INVALID_OPERATION) {
                RalveTroActivity.DebugLog("AudioTrack_WriteError invalid operation");
            } else if (ret == AudioTrack.ERROR_BAD_VALUE) {
                RalveTroActivity.DebugLog("AudioTrack_WriteError Bad Value");
            }
        }
    }

    /**
     * Wraps one AudioTrack with the mode and the length in frames that AudioTrack_IsPlaying needs.
     * buffer keeps the caller's data. pausedByPauseAll records which tracks AudioTrack_PauseAll
     * paused, so AudioTrack_ResumeAll restarts only those.
     */
    class MyAudioTrack {
        byte[] buffer;
        int frames;
        int mode;
        AudioTrack track;
        boolean pausedByPauseAll;
    }

    /**
     * One dialog button: its label and the result id reported when it is clicked.
     */
    class DBOXITEM {
        String text;
        int id;

        DBOXITEM(String _text, int _id) {
            text = _text;
            id = _id;
        }
    }

    /**
     * A queued engine event: module, event name, parameter string and the handle passed to
     * RalveTroDoEvent.
     */
    class NLKEvent {
        String event;
        long handle;
        String module;
        String params;
    }

    /**
     * A queued touch: a TE_ACTION_ code, pixel position, event time and a 1-based pointer id.
     */
    class NLKInputTouchEvent {
        int action;
        int id;
        long time;
        int x;
        int y;
    }

    /**
     * Filled by GetEventCodes with a character code for CHAR events and a key code for KEYPRESS
     * and KEYRELEASE events. A value of 0 means no event of that kind.
     */
    public class EventCode {
        int doCharEvent;
        int doKeyEvent;
    }

    /**
     * Logs under the ralveTroDebug tag only when DEBUG_MODE is non-zero; otherwise the message is
     * discarded.
     */
    public static void DebugLog(String msg) {
        if (DEBUG_MODE != 0) {
            Log.v("ralveTroDebug", msg);
        }
    }

    /**
     * Sets up everything except the engine itself: feature flags, queues, the GL surface with this
     * activity as renderer and input listener, a full-size layout on top of it, and the optional
     * plug-ins. The native engine is started later, by onSurfaceCreated on the GL thread.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void onCreate(Bundle savedInstanceState) {
        DebugLog("onCreate");
        super.onCreate(savedInstanceState);
        // Setup runs only while bInit is false. bInit is set later in RalveTroStart and cleared
        // in onDestroy when the activity finishes.
        if (!this.bInit) {
            // Each flag is read as a Boolean meta-data entry from the manifest, and a missing
            // entry keeps the default of true.
            this.GOOGLEPLAY_ENABLED = getMetaDataBool("RALVETRO_GOOGLEPLAY_ENABLED", true);
            this.APSALAR_ENABLED = getMetaDataBool("RALVETRO_APSALAR_ENABLED", true);
            this.FLURRY_ENABLED = getMetaDataBool("RALVETRO_FLURRY_ENABLED", true);
            this.ADMOB_ENABLED = getMetaDataBool("RALVETRO_ADMOB_ENABLED", true);
            this.FACEBOOK_ENABLED = getMetaDataBool("RALVETRO_FACEBOOK_ENABLED", true);
            this.TWITTER_ENABLED = getMetaDataBool("RALVETRO_TWITTER_ENABLED", true);
            this.TTS_ENABLED = getMetaDataBool("RALVETRO_TTS_ENABLED", true);
            this.BILLING_ENABLED = getMetaDataBool("RALVETRO_BILLING_ENABLED", true);
            this.MEDIAPLAYER_ENABLED = getMetaDataBool("RALVETRO_MEDIAPLAYER_ENABLED", true);
            this.AUDIOTRACK_ENABLED = getMetaDataBool("RALVETRO_AUDIOTRACK_ENABLED", true);
            this.CHARTBOOST_ENABLED = getMetaDataBool("RALVETRO_CHARTBOOST_ENABLED", true);
            this.TAPJOY_ENABLED = false;
            // These three flags also need a companion meta-data key. A missing key makes
            // getMetaData return its empty literal, and the flag then becomes false.
            this.GOOGLEPLAY_ENABLED = this.GOOGLEPLAY_ENABLED && getMetaData("com.google.android.gms.games.APP_ID") != "";
            this.ADMOB_ENABLED = this.ADMOB_ENABLED && getMetaData("com.google.android.gms.version") != "";
            this.FACEBOOK_ENABLED = this.FACEBOOK_ENABLED && getMetaData("com.facebook.sdk.ApplicationId") != "";
            long _start_time = System.currentTimeMillis();
            // getPreferences is scoped to this activity class, so the Registry_ keys live in a
            // preferences file tied to it.
            this.settings = getPreferences(MODE_PRIVATE);
            this.httpclient = new DefaultHttpClient();
            this.bufferList = new ArrayList<>();
            this.actionList = new ArrayList<>();
            this.eventList = new ArrayList<>();
            this.eventTouchList = new ArrayList<>();
            this.onPauseResumeListenerList = new ArrayList<>();
            this.mClipboard = getSystemService(Context.CLIPBOARD_SERVICE);
            this.totalMemory = Memory_GetFree();
            // Must run before any AudioTrack_ call. It leaves audioTrackList null when audio
            // tracks are disabled.
            AudioTrack_Init();
            this.mDisplay = getWindowManager().getDefaultDisplay();
            // getSize needs API 13, so older devices use the older width and height getters. Both
            // give the display size, which onSurfaceChanged later replaces with the real surface
            // size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                this.mDisplay.getSize(size);
                this.resX = size.x;
                this.resY = size.y;
            } else {
                this.resX = this.mDisplay.getWidth();
                this.resY = this.mDisplay.getHeight();
            }
            DebugLog("Resolution ResX:" + String.valueOf(this.resX) + " ResY:" + String.valueOf(this.resY));
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            try {
                // The wake lock is acquired in onResume and released in onPause, so the two calls
                // stay paired.
                this.wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ralveTro");
            } catch (Exception e) {
                DebugLog("NewWakeLock exception:" + e.getMessage());
            }
            this.mGLSurfaceView = new MyGLSurfaceView(this);
            if (DEBUG_MODE != 0) {
                // GL error checking and call logging are for debug builds only.
                this.mGLSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
            }
            this.mGLSurfaceView.setEGLContextClientVersion(1);
            // Only when DEFAULT_COLOR_BIT is 4 is the default chooser replaced, with one that asks
            // for a depth buffer.
            if (DEFAULT_COLOR_BIT == 4) {
                this.mGLSurfaceView.setEGLConfigChooser(true);
            }
            this.mGLSurfaceView.setRenderer(this);
            // Continuous rendering, so onDrawFrame drives the engine every frame.
            this.mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            setContentView(this.mGLSurfaceView);
            // onTouch passes every event to this detector, which calls onDoubleTap so DOUBLETAP
            // entries can be queued.
            this.gestureDetector = new GestureDetector(getApplicationContext(), this);
            this.gestureDetector.setOnDoubleTapListener(this);
            this.mGLSurfaceView.setOnTouchListener(this);
            this.mGLSurfaceView.setOnClickListener(this);
            // Key events on the surface go to the surface view's own key listener.
            this.mGLSurfaceView.setOnKeyListener(this.mGLSurfaceView);
            Window window = getWindow();
            if (window != null) {
                // Fullscreen, with the keyboard hidden at start.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                this.bVKOpened = false;
            }
            DebugLog("BUILD.VERSION.SDK_INT = " + String.valueOf(Build.VERSION.SDK_INT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setPreserveEGLContextOnPause();
            }
            // The Handler is created on the UI thread, so runnables posted to it from the GL
            // thread run on the UI thread.
            this.mHandler = new Handler();
            if (this.BILLING_ENABLED) {
                NLK_Billing.Init(this);
            }
            // The "main" layout is looked up by name at run time and laid over the GL surface at
            // full size. RalveTroStart hides it once the engine is running.
            this.mainView = getLayoutInflater().inflate(getResources().getIdentifier("main", "layout", getPackageName()), null);
            addContentView(this.mainView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Replaces the earlier hidden state with ALWAYS_HIDDEN.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // A "movetasktoback" extra hides the overlay at once. RalveTroStart later moves the
            // task to the back for the same extra.
            String _movetask = getIntent().getStringExtra("movetasktoback");
            if (_movetask != null) {
                this.mainView.setVisibility(View.INVISIBLE);
            }
            if (this.GOOGLEPLAY_ENABLED) {
                this.mGooglePlayGamesActivity = new NLK_GooglePlayGames(this);
            } else {
                this.mGooglePlayGamesActivity = null;
            }
            if (this.MEDIAPLAYER_ENABLED) {
                this.mMediaPlayer = new NLK_MediaPlayer(this);
                this.mMediaPlayer.init(this);
            }
            if (this.OUYA_ENABLED) {
            }
            // This check runs after everything else is set up. finish() only schedules the
            // shutdown, so the timing log below still runs.
            if (ONLY_WITH_BUNDLE_NAME != "" && !getPackageName().equals(ONLY_WITH_BUNDLE_NAME)) {
                DebugLog("checksum error");
                finish();
            }
            DebugLog("======================================================");
            DebugLog("TIME_ONCREATE:" + String.valueOf(System.currentTimeMillis() - _start_time));
            DebugLog("======================================================");
        }
    }

    /**
     * Reads one value from the application's manifest meta-data bundle and returns it as a string.
     */
    public String getMetaData(String _key) {
        String _metaData = "";
        try {
            // Booleans become "true" or "false", and numbers become their string form. A missing
            // key, bundle or package leaves the result "".
            ApplicationInfo ai = getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            Object value = bundle.get(_key);
            if (value instanceof Boolean) {
                if ((Boolean) value) {
                    _metaData = "true";
                } else {
                    _metaData = "false";
                }
            } else if (value instanceof Integer) {
                _metaData = value.toString();
            } else if (value instanceof Float) {
                _metaData = value.toString();
            } else {
                // Values of other types, strings included, go through getString. A value that is
                // not a string there gives the default "".
                _metaData = bundle.getString(_key, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            DebugLog("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return _metaData;
    }

    /**
     * Returns _default unless getMetaData produced its own "true" or "false" literal, which
     * happens for a Boolean meta-data value. For example, a missing key with _default true returns
     * true.
     */
    public boolean getMetaDataBool(String _key, boolean _default) {
        String _metaData = getMetaData(_key);
        if (_metaData == "true") {
            _default = true;
        } else if (_metaData == "false") {
            _default = false;
        }
        return _default;
    }

    /**
     * Calls setPreserveEGLContextOnPause(true) by reflection, looking the method up on the runtime
     * class of mGLSurfaceView. If the method is not found nothing happens, and failures while
     * invoking it are only logged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setPreserveEGLContextOnPause() {
        Class<?>[] _mParams = new Class[]{Boolean.TYPE};
        Method _m = null;
        try {
            _m = this.mGLSurfaceView.getClass().getMethod("setPreserveEGLContextOnPause", _mParams);
        } catch (NoSuchMethodException e) {
        }
        if (_m != null) {
            Object[] _args = new Object[]{Boolean.valueOf(true)};
            try {
                _m.invoke(this.mGLSurfaceView, _args);
            } catch (InvocationTargetException ite) {
                Log.w("RalveTro", "Unable to invoke method", ite);
            } catch (IllegalAccessException ie) {
                Log.w("RalveTro", "Unable to invoke method", ie);
            } catch (Exception re) {
                Log.w("RalveTro", "Error:" + re.getMessage());
            }
        }
    }

    /**
     * Returns the telephony device id. It falls back to the secure ANDROID_ID setting when there
     * is no telephony service or the id is null or empty.
     */
    public String GetPhoneIMEI() {
        String device_id = null;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            device_id = tm.getDeviceId();
        }
        if (device_id == null || device_id.length() == 0) {
            device_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return device_id;
    }

    /**
     * Returns the same value as GetPhoneIMEI.
     */
    public String GetPhoneUDID() {
        return GetPhoneIMEI();
    }

    /**
     * Finds the network interface bound to the local host address and formats its hardware address
     * as upper-case hex pairs joined by dashes; bytes 0x0A and 0xFF give "0A-FF". With no hardware
     * address it returns the MAC from the Wi-Fi connection info. Lookup errors give "".
     */
    public String GetMACAddress() {
        try {
            InetAddress ip = InetAddress.getLocalHost();
            DebugLog("Current IP address : " + ip.getHostAddress());
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            byte[] mac = network.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    sb.append(String.format("%02X%s", mac[i], i < mac.length - 1 ? "-" : ""));
                }
                DebugLog("Current MAC address : " + sb.toString());
                return sb.toString();
            }
            WifiInfo wifiInf = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            return wifiInf.getMacAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "";
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Joins, with commas and no spaces, the names of all device accounts that match the email
     * pattern. Two matching accounts give "first,second", and none gives "".
     */
    public String GetUserEmails() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        String ret = "";
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (ret.length() > 0) {
                    ret = ret + ",";
                }
                ret = ret + account.name;
            }
        }
        return ret;
    }

    /**
     * Queues an action string for RalveTroDoAction on the next drain. The action is dropped once a
     * finishing onDestroy has cleared actionList.
     */
    public void DoAction(String action) {
        if (this.actionList != null) {
            this.actionList.add(action);
        }
    }

    /**
     * Synchronized like DoTouchEvent. Events added after onDestroy has cleared eventList are
     * dropped.
     */
    public synchronized void DoEvent(String module, String event, String params, long handle) {
        NLKEvent e = new NLKEvent();
        e.module = module;
        e.event = event;
        e.params = params;
        e.handle = handle;
        if (this.eventList != null) {
            this.eventList.add(e);
        }
    }

    /**
     * Convenience overload that passes handle 0; the two-argument form below also passes empty
     * params.
     */
    public void DoEvent(String module, String event, String params) {
        DoEvent(module, event, params, 0);
    }

    public void DoEvent(String module, String event) {
        DoEvent(module, event, "", 0);
    }

    /**
     * Returns 0 once eventList has been cleared, which also ends the event loop in
     * RalveTroUpdateEvents.
     */
    public int GetNumEvents() {
        if (this.eventList != null) {
            return this.eventList.size();
        }
        return 0;
    }

    public NLKEvent GetEvent(int i) {
        return this.eventList.get(i);
    }

    /**
     * Index errors, and a cleared list, are logged instead of thrown.
     */
    public void RemoveEvent(int i) {
        try {
            this.eventList.remove(i);
        } catch (Exception e) {
            DebugLog("Remove Event error:" + e.getMessage());
        }
    }

    /**
     * Synchronized to match RalveTroUpdateEvents, which removes from the same list on the GL
     * thread.
     */
    public synchronized void DoTouchEvent(int action, int x, int y, long time, int id) {
        NLKInputTouchEvent e = new NLKInputTouchEvent();
        e.action = action;
        e.x = x;
        e.y = y;
        e.time = time;
        e.id = id;
        this.eventTouchList.add(e);
    }

    /**
     * Pauses everything tied to the foreground in one pass: the GL thread on API 11 and later,
     * playing audio tracks, the ad helper, the wake lock, the accelerometer, media playback and
     * the registered listeners. onResume restarts each of these.
     */
    @Override
    public void onPause() {
        super.onPause();
        DebugLog("onPause");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.mGLSurfaceView.onPause();
        }
        AudioTrack_PauseAll();
        if (this.CHARTBOOST_ENABLED) {
            NLK_ChartBoost.onPause();
        }
        if (this.wakelock != null) {
            this.wakelock.release();
        }
        if (this.mSensorManager != null) {
            this.mSensorManager.unregisterListener(this);
        }
        if (this.mMediaPlayer != null) {
            this.mMediaPlayer.pause();
        }
        for (int i = 0; i < this.onPauseResumeListenerList.size(); i++) {
            this.onPauseResumeListenerList.get(i).onPause();
        }
        this.isPaused = true;
    }

    /**
     * Called when the user leaves the app, for example with the Home key. Only the first call
     * after a resume starts a pump, because inBackground stays true until onResume clears it.
     * APP_LEAVE is queued before the thread is created.
     */
    @Override
    public void onUserLeaveHint() {
        if (!this.inBackground) {
            this.inBackground = true;
            DebugLog("BACKGROUND APP is ON");
            DoEvent("system", "APP_LEAVE");
            // Keeps delivering engine events once a second while the app is in the background
            this.backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RalveTroActivity.this.backgroundThread.setName("backgroundThread");
                    // Waits until the frame in progress, if any, has finished.
                    while (RalveTroActivity.this.inRalveTroUpdate) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            RalveTroActivity.DebugLog("onUserLeaveHint :: sleep1");
                        }
                    }
                    // The native environment value is read once and restored after every drain.
                    long oldEnv = RalveTroActivity.this.RalveTroGetENV();
                    while (RalveTroActivity.this.inBackground) {
                        RalveTroActivity.this.RalveTroSetENV(0);
                        RalveTroActivity.this.RalveTroUpdateEvents();
                        RalveTroActivity.this.RalveTroSetENV(oldEnv);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            RalveTroActivity.DebugLog("onUserLeaveHint :: sleep2");
                        }
                    }
                    // Clearing the field is the signal onResume waits for, and it lets onDrawFrame
                    // resume engine work.
                    RalveTroActivity.this.backgroundThread = null;
                }
            });
            this.backgroundThread.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog("onResume");
        // Clearing inBackground ends the pump's loop. onResume then polls every 100 ms until the
        // pump has cleared backgroundThread. Only after that is APP_ENTER queued and notification
        // 0 removed.
        if (this.inBackground) {
            this.inBackground = false;
            while (this.backgroundThread != null) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DebugLog("BACKGROUND APP is OFF");
            DoEvent("system", "APP_ENTER");
            notificationID = 0;
            System_DestroyNotification(this, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.mGLSurfaceView.onResume();
        }
        AudioTrack_ResumeAll();
        if (this.CHARTBOOST_ENABLED) {
            NLK_ChartBoost.onResume();
        }
        if (this.wakelock != null) {
            this.wakelock.acquire();
        }
        // The accelerometer is re-registered only if RalveTroStart enabled it.
        if (!(this.mSensorManager == null || this.mAccelerometer == null)) {
            this.mSensorManager.registerListener(this, this.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if (this.mMediaPlayer != null) {
            this.mMediaPlayer.resume();
        }
        for (int i = 0; i < this.onPauseResumeListenerList.size(); i++) {
            this.onPauseResumeListenerList.get(i).onResume();
        }
        this.isPaused = false;
        // Turns the screen on and keeps it on while the window is visible.
        ScreenOn();
    }

    /**
     * Forwards stop to the plug-in helpers, then queues a "stop" action for the engine.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.BILLING_ENABLED) {
            NLK_Billing.onStop();
        }
        ChartBoost_OnStop();
        Flurry_OnStop();
        if (this.mGooglePlayGamesActivity != null) {
            this.mGooglePlayGamesActivity.onStop();
        }
        DoAction("stop");
    }

    /**
     * Mirrors onStop. A data URI on the current intent also becomes a SYSTEM_EVENT_OPEN_URL event,
     * with the URI string as its params.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.BILLING_ENABLED) {
            NLK_Billing.onStart();
        }
        ChartBoost_OnStart();
        Flurry_OnStart();
        if (this.mGooglePlayGamesActivity != null) {
            this.mGooglePlayGamesActivity.onStart();
        }
        Intent _intent = getIntent();
        if (_intent != null) {
            String _url = _intent.getDataString();
            if (_url != null && _url.length() != 0) {
                DoEvent("system", "SYSTEM_EVENT_OPEN_URL", _url);
            }
        }
        DoAction("start");
    }

    /**
     * A destroy that is not finishing, such as one for a configuration change, leaves all state
     * alone. When finishing, plug-ins shut down, the queues and views are dropped, the static
     * activity reference is cleared, and the HTTP connection manager is shut down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog("onDestroy");
        if (isFinishing()) {
            DebugLog("Finishing...");
            this.inBackground = false;
            Apsalar_Exit();
            if (this.BILLING_ENABLED) {
                NLK_Billing.Exit();
            }
            ChartBoost_Exit();
            AudioTrack_Exit();
            Flurry_Exit();
            this.actionList = null;
            this.eventList = null;
            this.eventTouchList = null;
            this.mGLSurfaceView = null;
            this.gestureDetector = null;
            activity = null;
            this.onPauseResumeListenerList = null;
            this.mGooglePlayGamesActivity = null;
            if (this.httpclient != null) {
                this.httpclient.getConnectionManager().shutdown();
                this.httpclient = null;
            }
            if (this.mMediaPlayer != null) {
                this.mMediaPlayer.destroy();
                this.mMediaPlayer = null;
            }
            this.mHandler = null;
            this.bInit = false;
            DebugLog("bInit = FALSE");
        }
    }

    public void ScreenOn() {
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        DebugLog("onSaveInstanceState");
        super.onSaveInstanceState(icicle);
    }

    /**
     * Forwards every result to the NLK_Facebook instance registered by Facebook_Init, then to
     * billing, then to the games helper, in that order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.mFacebook != null) {
            this.mFacebook.onActivityResult(requestCode, resultCode, data);
        }
        if (this.BILLING_ENABLED) {
            NLK_Billing.onActivityResult(requestCode, resultCode, data);
        }
        if (this.mGooglePlayGamesActivity != null) {
            this.mGooglePlayGamesActivity.onActivityResult(requestCode, resultCode, data);
        }
        DebugLog("onActivityResult");
    }

    /**
     * Replaces the stored intent, so later getIntent calls, such as those in onStart and
     * System_GetParamString, see the new extras and data.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        DebugLog("onNewIntent");
    }

    /**
     * Drains actions, then events, then touches, each in arrival order. Each item is removed only
     * after the native call returns. The method is synchronized with DoTouchEvent and DoEvent so
     * touches and events added from other threads are not lost mid-drain. An exception stops the
     * drain, and the item being handled stays in its queue for the next call.
     */
    public synchronized void RalveTroUpdateEvents() {
        try {
            if (this.actionList != null) {
                // Actions are drained first, so a "start" or "stop" queued by onStart or onStop
                // reaches the engine before events queued at the same time.
                while (this.actionList.size() != 0) {
                    String action = this.actionList.get(0);
                    RalveTroDoAction(action);
                    this.actionList.remove(0);
                }
            }
            while (GetNumEvents() != 0) {
                NLKEvent e = GetEvent(0);
                RalveTroDoEvent(e.module, e.event, e.params, e.handle);
                RemoveEvent(0);
            }
            if (this.eventTouchList != null) {
                while (this.eventTouchList.size() != 0) {
                    NLKInputTouchEvent touch = this.eventTouchList.get(0);
                    RalveTroInputTouchEvent(touch.action, touch.x, touch.y, touch.time, touch.id);
                    this.eventTouchList.remove(0);
                }
            }
        } catch (Exception e) {
            DebugLog("RalveTroUpdateEvent :: Exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void RalveTroStart_Init() {
    }

    /**
     * Starts the native engine once, on the GL thread: it resolves paths, calls RalveTroInit, sets
     * orientation, the accelerometer and push registration from engine settings, and turns
     * launch-intent extras into queued events. A failure reading package info clears bInit, so the
     * next surface creation tries again. A RalveTroInit failure leaves bInit set and skips the
     * rest.
     */
    public void RalveTroStart() {
        if (!this.bInit) {
            this.bInit = true;
            ApplicationInfo appInfo;
            PackageInfo pInfo;
            try {
                appInfo = getApplicationInfo();
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (Exception e1) {
                this.bInit = false;
                return;
            }
            String _movetask = getIntent().getStringExtra("movetasktoback");
            if (_movetask != null) {
                DebugLog("================================");
                DebugLog("MOVETASKTOBACK");
                DebugLog("================================");
                moveTaskToBack(true);
            }
            int versionCode = pInfo.versionCode;
            // Builds the expected expansion file path. For package p with versionCode 12 it is
            // <external storage>/Android/obb/p/main.12.p.obb. Only the path is passed on; nothing
            // here checks that the file exists.
            String apkExpansionFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + getPackageName() + "/main." + String.valueOf(versionCode) + "." + getPackageName() + ".obb";
            DebugLog(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><");
            DebugLog("APK_PATH:" + appInfo.sourceDir);
            DebugLog("DATA_DIR:" + appInfo.dataDir);
            DebugLog("SOURCE_DIR:" + appInfo.sourceDir);
            DebugLog("PUBLIC_SOURCE_DIR:" + appInfo.publicSourceDir);
            DebugLog("APK_EXPANSION_PATH:" + apkExpansionFile);
            DebugLog(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><");
            long _start_time = System.currentTimeMillis();
            // The data directory gets a trailing slash. The size is the display size from
            // onCreate; onSurfaceChanged sends the real surface size afterwards.
            if (!RalveTroInit(appInfo.sourceDir, appInfo.dataDir + "/", apkExpansionFile, this.resX, this.resY, DEBUG_MODE, EXTRACT_PAK_ENABLED)) {
                Log.e("ralveTro", "INIT error");
                return;
            }
            DebugLog("======================================================");
            DebugLog("TIME_NLKENGINEINIT:" + String.valueOf(System.currentTimeMillis() - _start_time));
            DebugLog("======================================================");
            RalveTroGetInt("system", "SP_ENABLE_SCREENROT");
            int spScreenRot = RalveTroGetInt("system", "SP_SCREENROT");
            // SP_SCREENROT 1 requests landscape. Every other value, including 0, requests portrait.
            if (spScreenRot == 0) {
                this.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (spScreenRot == 1) {
                this.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                this.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            setRequestedOrientation(this.orientation);
            // The accelerometer is registered only when the engine's SP_ACCELEROMETER setting is
            // non-zero. Otherwise mSensorManager and mAccelerometer stay null.
            if (RalveTroGetInt("system", "SP_ACCELEROMETER") != 0) {
                DebugLog("Registering ACCELEROMETER...");
                this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (this.mSensorManager != null) {
                    this.mAccelerometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (this.mAccelerometer != null) {
                        this.mSensorManager.registerListener(this, this.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                    }
                }
            }
            DebugLog("IMEI:" + GetPhoneIMEI());
            // On the first run the device registers with the sender id the engine supplies, and
            // the id read right after is only logged. PUSH_NOTIFICATION_INIT is sent only when an
            // id was already stored before this start.
            if (RalveTroGetInt("system", "SP_PUSH_NOTIFICATIONS") != 0) {
                DebugLog("Registering PUSH NOTIFICATIONS...");
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.checkManifest(this);
                String regId = GCMRegistrar.getRegistrationId(this);
                if (regId.equals("")) {
                    String _push_id = RalveTroGetString("system", "SP_PUSH_SENDER_ID");
                    DebugLog("PUSH SENDER ID = " + _push_id);
                    GCMRegistrar.register(this, _push_id);
                    regId = GCMRegistrar.getRegistrationId(this);
                    if (regId.length() == 0) {
                        regId = "Error: No token";
                    }
                    DebugLog("PUSH NOTIFICATIONS :: First time registered - RegID:" + regId);
                } else {
                    regId = GCMRegistrar.getRegistrationId(this);
                    DebugLog("PUSH NOTIFICATIONS :: Already registered - RegID:" + regId);
                    DoEvent("system", "PUSH_NOTIFICATION_INIT", regId);
                    String _message = getIntent().getStringExtra("push_message");
                    if (!(_message == null || _message.length() == 0)) {
                        DebugLog("MENSAJE TRAS EL REARRANQUE:" + _message);
                        // A message carried by the restarting intent is reported as
                        // PUSH_NOTIFICATION_RECEIVED with params "@A|message|<text>".
                        String _params = "@A|";
                        DoEvent("system", "PUSH_NOTIFICATION_RECEIVED", _params + "message|" + _message);
                    }
                }
            }
            String _alarm_id = getIntent().getStringExtra("alarm_id");
            if (_alarm_id != null) {
                DebugLog("================================");
                DebugLog("SYSTEM_ALARM");
                DebugLog("================================");
                String _alarm_msg = getIntent().getStringExtra("alarm_message");
                DebugLog("ALARM:" + _alarm_id);
                // The params join the id and the message: alarm id 7 with message "hi" gives
                // "@I7|@@hi". A missing message is concatenated as the text null.
                DoEvent("system", "ALARM_WAKEUP", "@I" + _alarm_id + "|@@" + _alarm_msg);
            }
            String _notification_id = getIntent().getStringExtra("notification_id");
            if (_notification_id != null) {
                DebugLog("================================");
                DebugLog("SYSTEM_NOFITICATION");
                DebugLog("================================");
                String _notification_msg = getIntent().getStringExtra("notification_message");
                DebugLog("NOTIFICATION:" + _notification_id);
                // A notification tap raises the same ALARM_WAKEUP event, with the notification id
                // in place of the alarm id.
                DoEvent("system", "ALARM_WAKEUP", "@I" + _notification_id + "|@@" + _notification_msg);
            }
            String _boot = getIntent().getStringExtra("boot");
            if (_boot != null) {
                DebugLog("================================");
                DebugLog("SYSTEM_BOOT");
                DebugLog("================================");
                DoEvent("system", "SYSTEM_BOOT", "");
            }
            Flurry_Init();
            Apsalar_Init();
            // This method runs on the GL thread, so hiding the overlay view is posted to the UI
            // thread.
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (RalveTroActivity.this.mainView != null) {
                        RalveTroActivity.this.mainView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // When the task was moved to the back at launch, the background pump starts at once,
            // as if the user had left.
            if (_movetask != null) {
                onUserLeaveHint();
            }
        }
    }

    /**
     * Called on the render thread each time the EGL surface is created, including after the
     * context has been lost. bInit makes only the first call start the engine.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        DebugLog("onSurfaceCreated");
        RalveTroStart();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        DebugLog("onSurfaceChanged width:" + String.valueOf(width) + " height:" + String.valueOf(height));
        // The new size is kept for screenshots and web view margins, and sent to the engine.
        this.resX = width;
        this.resY = height;
        RalveTroSetResolution(this.resX, this.resY);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Engine work runs only while no background thread is pumping events; otherwise the frame
        // is skipped. inRalveTroUpdate is set before the check, so a background thread started
        // meanwhile waits for this frame.
        this.inRalveTroUpdate = true;
        if (this.backgroundThread == null) {
            this.mGL = gl;
            RalveTroUpdateEvents();
            // RalveTroUpdate returning true asks for exit. APP_CLOSE is queued and flushed before
            // finish() so the engine receives it, and RalveTroExit runs last.
            if (RalveTroUpdate() && !isFinishing()) {
                DoEvent("system", "APP_CLOSE");
                RalveTroUpdateEvents();
                DebugLog("Finishing ralveTro...");
                DebugLog("...Exit done!");
                finish();
                RalveTroExit();
            }
            // The capture runs after RalveTroUpdate in the same frame, and only once per request.
            if (this.bSaveScreenshot) {
                System_SaveScreenshot(this.saveScreenshotFilename);
                this.bSaveScreenshot = false;
            }
        }
        this.inRalveTroUpdate = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction packs the action code together with a pointer index; ACTION_MASK keeps only
        // the code.
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        long time = event.getEventTime();
        // POINTER_DOWN and POINTER_UP are reported only here, for the single pointer they concern.
        // The loop below falls to its default case for them.
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
            // Secondary pointer down/up: the pointer index is packed into the action
            int _index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pid = event.getPointerId(_index);
            int x = (int) event.getX(_index);
            int y = (int) event.getY(_index);
            switch (actionCode) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Pointer ids are shifted by one, so pointer id 0 is reported as 1 and id 1 as
                    // 2.
                    DoTouchEvent(TE_ACTION_TOUCHSTART, x, y, time, pid + 1);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    DoTouchEvent(TE_ACTION_TOUCHEND, x, y, time, pid + 1);
                    break;
                default:
                    break;
            }
        }
        // Every pointer is reported on each primary event, so a move with two fingers produces two
        // TOUCHMOVE entries. Cancel is sent as TOUCHEND so the engine never sees a touch left
        // hanging.
        for (int _index = 0; _index < event.getPointerCount(); _index++) {
            int pid = event.getPointerId(_index);
            int x = (int) event.getX(_index);
            int y = (int) event.getY(_index);
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    DoTouchEvent(TE_ACTION_TOUCHSTART, x, y, time, pid + 1);
                    break;
                case MotionEvent.ACTION_UP:
                    DoTouchEvent(TE_ACTION_TOUCHEND, x, y, time, pid + 1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    DoTouchEvent(TE_ACTION_TOUCHMOVE, x, y, time, pid + 1);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    DoTouchEvent(TE_ACTION_TOUCHEND, x, y, time, pid + 1);
                    break;
                default:
                    break;
            }
        }
        // Passing every event to the detector lets it recognise double taps. Returning false
        // leaves the event to the view's own handling, such as the click listener.
        this.gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        int pid = event.getPointerId(0);
        DoTouchEvent(TE_ACTION_DOUBLETAP, (int) event.getX(0), (int) event.getY(0), event.getEventTime(), pid + 1);
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    private long Memory_GetTotal() {
        return this.totalMemory;
    }

    /**
     * Reads the system's available-memory figure in bytes.
     */
    private long Memory_GetFree() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Turns an Android key into a character code and a key code, written into ev. Listed keys get
     * fixed codes, and any other key uses its Unicode character. If no fixed key code was set, the
     * hardware scan code is used. For example, DPAD_UP gives 16 and 200, and a letter key gives
     * its character and its scan code.
     */
    public void GetEventCodes(int keyCode, KeyEvent event, EventCode ev) {
        int doCharEvent = 0;
        int doKeyEvent = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                doCharEvent = 5;
                break;
            case KeyEvent.KEYCODE_BACK:
                doCharEvent = 4;
                doKeyEvent = 158;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                doCharEvent = 16;
                doKeyEvent = 200;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                doCharEvent = 17;
                doKeyEvent = 208;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                doCharEvent = 14;
                doKeyEvent = 203;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                doCharEvent = 15;
                doKeyEvent = 205;
                break;
            case KeyEvent.KEYCODE_TAB:
                doCharEvent = 9;
                break;
            case KeyEvent.KEYCODE_ENTER:
                doCharEvent = 13;
                break;
            case KeyEvent.KEYCODE_DEL:
                doCharEvent = 8;
                break;
            case KeyEvent.KEYCODE_MENU:
                // MENU gives no character code, so it can only produce a key event.
                doCharEvent = 0;
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                doCharEvent = 11;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                doCharEvent = 12;
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                doCharEvent = 27;
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                doCharEvent = 7;
                break;
            case KeyEvent.KEYCODE_INSERT:
                doCharEvent = 10;
                break;
            default:
                doCharEvent = event.getUnicodeChar();
                break;
        }
        if (doKeyEvent == 0) {
            doKeyEvent = event.getScanCode();
        }
        ev.doCharEvent = doCharEvent;
        ev.doKeyEvent = doKeyEvent;
    }

    public boolean myOnKeyDown(int keyCode, KeyEvent event) {
        GetEventCodes(keyCode, event, this.mEventCode);
        if (this.mEventCode.doCharEvent > 0) {
            DoEvent("input", "CHAR", "@I" + String.valueOf(this.mEventCode.doCharEvent));
        }
        if (this.mEventCode.doKeyEvent > 0) {
            DoEvent("input", "KEYPRESS", "@I" + String.valueOf(this.mEventCode.doKeyEvent));
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        if (this.OUYA_ENABLED) {
        }
        myOnKeyDown(keyCode, event);
        return false;
    }

    /**
     * A release produces only a KEYRELEASE event, never CHAR.
     */
    public boolean myOnKeyUp(int keyCode, KeyEvent event) {
        GetEventCodes(keyCode, event, this.mEventCode);
        // Back also closes any embedded web view on release.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System_HideWeb();
        }
        if (this.mEventCode.doKeyEvent > 0) {
            DoEvent("input", "KEYRELEASE", "@I" + String.valueOf(this.mEventCode.doKeyEvent));
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        if (this.OUYA_ENABLED) {
        }
        myOnKeyUp(keyCode, event);
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            super.onGenericMotionEvent(event);
            if (this.OUYA_ENABLED) {
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!this.CHARTBOOST_ENABLED || !NLK_ChartBoost.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Only VIRTUALKEYBOARD_HEIGHT is recognised, in any letter case; any other name gives 0.
     */
    public int System_GetParamInt(String _param) {
        if (_param.equalsIgnoreCase("VIRTUALKEYBOARD_HEIGHT")) {
            return this.virtualKeyboardHeight;
        }
        return 0;
    }

    /**
     * Returns a device or path value by case-insensitive name, and unknown names give "".
     * Directory results end with a slash, except APK_DIRECTORY and DATA_DIRECTORY.
     */
    public String System_GetParamString(String _param) {
        String value;
        if (_param.equalsIgnoreCase("UDID")) {
            value = GetPhoneUDID();
        } else if (_param.equalsIgnoreCase("IMEI")) {
            value = GetPhoneIMEI();
        } else if (_param.equalsIgnoreCase("MACADDR")) {
            value = GetMACAddress();
        } else if (_param.equalsIgnoreCase("EMAILS")) {
            value = GetUserEmails();
        } else if (_param.equalsIgnoreCase("BUNDLE_NAME")) {
            value = getApplicationContext().getPackageName();
        } else if (_param.equalsIgnoreCase("MACHINE")) {
            value = Build.MANUFACTURER + " " + Build.MODEL;
        } else if (_param.equalsIgnoreCase("EXTRA_DATA")) {
            // EXTRA_DATA hands out the notification message only once: the extra is blanked in the
            // current intent, so a second call returns "" instead of the same text.
            Intent i = getIntent();
            value = "";
            if (i != null) {
                String extra = i.getStringExtra("notification_message");
                Bundle extras = i.getExtras();
                if (extras != null) {
                    i.putExtra("notification_message", "");
                }
                if (extra != null) {
                    return extra;
                }
            }
        } else if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_")) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        } else {
            if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_DOCUMENT") || _param.equalsIgnoreCase("PUBLIC_DIRECTORY_DOCUMENTS")) {
                return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            }
            if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_DCIM")) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
            }
            if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_DOWNLOADS")) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
            }
            if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_MUSIC")) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/";
            }
            if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_MOVIES")) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/";
            }
            if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_PICTURES")) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
            }
            if (_param.equalsIgnoreCase("APK_DIRECTORY")) {
                return getApplicationInfo().sourceDir;
            }
            if (_param.equalsIgnoreCase("DATA_DIRECTORY")) {
                return getApplicationInfo().dataDir;
            }
            if (_param.equalsIgnoreCase("USERNAME")) {
                // USERNAME is the name of the first account of type com.google, or "" if there is
                // none.
                Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
                if (accounts != null && accounts.length > 0) {
                    return accounts[0].name;
                }
                return "";
            }
            value = "";
        }
        return value;
    }

    /**
     * Posts the request to the UI thread and returns true before the keyboard is shown. type only
     * matters on the first open; while bVKOpened is set, further requests are ignored.
     */
    private boolean System_OpenVirtualKeyboard(int type) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!RalveTroActivity.this.bVKOpened) {
                    switch (type) {
                        case 1:
                            // Type 1 is signed decimal numbers, 2 is numbers and 3 is phone.
                            // Anything else gives no input type.
                            RalveTroActivity.this.mGLSurfaceView.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                            break;
                        case 2:
                            RalveTroActivity.this.mGLSurfaceView.inputType = InputType.TYPE_CLASS_NUMBER;
                            break;
                        case 3:
                            RalveTroActivity.this.mGLSurfaceView.inputType = InputType.TYPE_CLASS_PHONE;
                            break;
                        default:
                            RalveTroActivity.this.mGLSurfaceView.inputType = InputType.TYPE_NULL;
                            break;
                    }
                    InputMethodManager imm = (InputMethodManager) RalveTroActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // restartInput asks the surface view for a new input connection before the
                    // keyboard is forced open.
                    imm.restartInput(RalveTroActivity.this.mGLSurfaceView);
                    imm.showSoftInput(RalveTroActivity.this.mGLSurfaceView, InputMethodManager.SHOW_FORCED);
                    View root = RalveTroActivity.this.mainView;
                    // Estimates the keyboard height as the gap between the root view's height and
                    // the main view's height. The value is read right after the show request.
                    RalveTroActivity.this.virtualKeyboardHeight = root.getRootView().getHeight() - root.getHeight();
                    RalveTroActivity.this.DoEvent("system", "VIRTUALKEYBOARD_OPENED");
                    RalveTroActivity.this.bVKOpened = true;
                }
            }
        });
        return true;
    }

    /**
     * Also posted to the UI thread. It does nothing unless the keyboard was opened through
     * System_OpenVirtualKeyboard.
     */
    private void System_CloseVirtualKeyboard() {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RalveTroActivity.this.bVKOpened) {
                    InputMethodManager imm = (InputMethodManager) RalveTroActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(RalveTroActivity.this.mGLSurfaceView.getWindowToken(), 0);
                    }
                    RalveTroActivity.this.DoEvent("system", "VIRTUALKEYBOARD_CLOSED");
                    RalveTroActivity.this.bVKOpened = false;
                }
            }
        });
    }

    /**
     * Returns the language code of the default locale, such as "en".
     */
    private String System_GetPreferredLang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Sends one named action to each analytics helper whose flag is on.
     */
    private void System_RegisterStatAction(String actionName) {
        if (this.APSALAR_ENABLED) {
            NLK_Apsalar.Event(actionName);
        }
        if (this.FLURRY_ENABLED) {
            NLK_Flurry.Event(actionName);
        }
    }

    /**
     * A screenshot takes two calls. The first, from any thread, stores the filename, sets
     * bSaveScreenshot and returns true. onDrawFrame then calls again on the GL thread with the
     * flag set, and the capture is done. That second call returns false only if opening or writing
     * the file throws.
     */
    private boolean System_SaveScreenshot(String filename) {
        boolean result = false;
        if (this.bSaveScreenshot) {
            String ext;
            if (filename.length() == 0) {
                // An empty filename falls back to <current millis>.jpg inside the DCIM directory.
                filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                ext = ".jpg";
                filename = filename + "/" + System.currentTimeMillis() + ext;
            } else {
                // The extension is taken from the last dot. ".jpg" in any letter case selects
                // JPEG; any other extension, or none, writes PNG.
                ext = filename.substring(Math.max(filename.lastIndexOf("."), 0), filename.length());
            }
            int w = this.resX;
            int h = this.resY;
            int[] b = new int[(w * h)];
            int[] bt = new int[(w * h)];
            IntBuffer ib = IntBuffer.wrap(b);
            ib.position(0);
            try {
                // Reads the whole surface as RGBA bytes. This is only valid on the GL thread, which is
                // why the capture is deferred to onDrawFrame.
                this.mGL.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
            } catch (Exception e) {
                DebugLog("SaveScreenshot exception =" + e.getMessage());
            }
            // Swap the red and blue channels of every pixel
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    int pix = b[(i * w) + j];
                    // Swaps red and blue in each pixel so the RGBA bytes from glReadPixels match
                    // Bitmap's ARGB int layout. Alpha and green stay put. For example, 0xAABBCCDD
                    // becomes 0xAADDCCBB.
                    int pb = (pix >> 16) & 0xFF;
                    int pr = (pix << 16) & 0x00FF0000;
                    pix = ((pix & 0xFF00FF00) | pr) | pb;
                    bt[(i * w) + j] = pix;
                }
            }
            Bitmap final_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Negative stride flips the image vertically
            final_bitmap.setPixels(bt, (w * h) - w, -w, 0, 0, w, h);
            try {
                FileOutputStream fos = new FileOutputStream(filename);
                if (fos != null) {
                    Bitmap.CompressFormat fmt;
                    if (ext.equalsIgnoreCase(".jpg")) {
                        fmt = Bitmap.CompressFormat.JPEG;
                    } else {
                        fmt = Bitmap.CompressFormat.PNG;
                    }
                    // Quality 100 is passed for both formats; PNG ignores it.
                    if (!final_bitmap.compress(fmt, 100, fos)) {
                        DebugLog("SaveScreenshot Compress/Write failed");
                    }
                    fos.flush();
                    fos.close();
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.bSaveScreenshot = true;
            this.saveScreenshotFilename = filename;
            result = true;
        }
        return result;
    }

    private void System_Vibrate(int ms) {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
    }

    /**
     * Builds an alert dialog on the UI thread with up to three buttons. Each button queues a
     * MESSAGEBOX event whose params are the button's result id. Closing the dialog without
     * pressing a button queues no event.
     */
    private void System_DialogBox(String title, String text, int flags, String[] userButtons, int numButtons) {
        // The dialog is built on the UI thread.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<DBOXITEM> sList = new ArrayList<>();
                AlertDialog alertDialog = new AlertDialog.Builder(RalveTroActivity.this).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(text);
                if (flags == RalveTroActivity.MBT_ABORTRETRYIGNORE) {
                    sList.add(new DBOXITEM("Abort", RalveTroActivity.MBR_IDABORT));
                    sList.add(new DBOXITEM("Retry", RalveTroActivity.MBR_IDRETRY));
                    sList.add(new DBOXITEM("Ignore", RalveTroActivity.MBR_IDIGNORE));
                } else if (flags == RalveTroActivity.MBT_CANCELTRYCONTINUE) {
                    sList.add(new DBOXITEM("Cancel", RalveTroActivity.MBR_IDCANCEL));
                    sList.add(new DBOXITEM("Try Again", RalveTroActivity.MBR_IDTRYAGAIN));
                    sList.add(new DBOXITEM("Continue", RalveTroActivity.MBR_IDCONTINUE));
                } else if (flags == RalveTroActivity.MBT_OK) {
                    sList.add(new DBOXITEM("Ok", RalveTroActivity.MBR_IDOK));
                } else if (flags == RalveTroActivity.MBT_OKCANCEL) {
                    sList.add(new DBOXITEM("Ok", RalveTroActivity.MBR_IDOK));
                    sList.add(new DBOXITEM("Cancel", RalveTroActivity.MBR_IDCANCEL));
                } else if (flags == RalveTroActivity.MBT_RETRYCANCEL) {
                    sList.add(new DBOXITEM("Retry", RalveTroActivity.MBR_IDRETRY));
                    sList.add(new DBOXITEM("Cancel", RalveTroActivity.MBR_IDCANCEL));
                } else if (flags == RalveTroActivity.MBT_YESNO) {
                    sList.add(new DBOXITEM("Yes", RalveTroActivity.MBR_IDYES));
                    sList.add(new DBOXITEM("No", RalveTroActivity.MBR_IDNO));
                } else if (flags == RalveTroActivity.MBT_YESNOCANCEL) {
                    sList.add(new DBOXITEM("Yes", RalveTroActivity.MBR_IDYES));
                    sList.add(new DBOXITEM("No", RalveTroActivity.MBR_IDNO));
                    sList.add(new DBOXITEM("Cancel", RalveTroActivity.MBR_IDCANCEL));
                } else {
                    for (int i = 0; i < numButtons; i++) {
                        // User buttons get ids counting up from MBR_IDUSER: the first is 10 and
                        // the second 11.
                        sList.add(new DBOXITEM(userButtons[i], RalveTroActivity.MBR_IDUSER + i));
                    }
                }
                if (sList.size() > 0) {
                    // Only the first three entries are shown. They go to the negative, positive
                    // and neutral slots in that order, and each click reports its entry's id as a
                    // MESSAGEBOX event.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, sList.get(0).text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RalveTroActivity.this.DoEvent("system", "MESSAGEBOX", String.valueOf(sList.get(0).id));
                        }
                    });
                }
                if (sList.size() > 1) {
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, sList.get(1).text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RalveTroActivity.this.DoEvent("system", "MESSAGEBOX", String.valueOf(sList.get(1).id));
                        }
                    });
                }
                if (sList.size() > 2) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, sList.get(2).text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RalveTroActivity.this.DoEvent("system", "MESSAGEBOX", String.valueOf(sList.get(2).id));
                        }
                    });
                }
                alertDialog.show();
            }
        });
    }

    /**
     * Posts a send chooser with the given title. Bit 0 of flags sends body as HTML converted by
     * Html.fromHtml, otherwise it goes as plain text. The method returns true before the chooser
     * appears, whatever happens afterwards.
     */
    private boolean System_SendEmail(String title, String to, String subject, String body, int flags) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_SEND);
                if ((flags & 1) != 0) {
                    i.setType("text/html");
                    i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                } else {
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, body);
                }
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                try {
                    RalveTroActivity.this.startActivity(Intent.createChooser(i, title));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(RalveTroActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return true;
    }

    /**
     * Opens url, on the UI thread, in whichever app handles ACTION_VIEW. A parse or start failure
     * is only logged, and the method returns true regardless.
     */
    public boolean System_OpenWeb(String url) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    RalveTroActivity.this.startActivity(intent);
                } catch (Exception e) {
                    RalveTroActivity.DebugLog("System_OpenWeb :: " + e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * Builds a new WebView inside a LinearLayout and adds it over the other content. The margins
     * place it at x, y with size w by h in surface pixels; for resX 800, x 100 and w 600 the right
     * margin is 100. A progress dialog shows until a page finishes loading. The method returns
     * true before the view exists.
     */
    public boolean System_ShowWeb(String url, int x, int y, int w, int h) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                RalveTroActivity.this.webview = new WebView(RalveTroActivity.this);
                RalveTroActivity.this.webviewLayout = new LinearLayout(RalveTroActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(x, y, RalveTroActivity.this.resX - w - x, RalveTroActivity.this.resY - h - y);
                RalveTroActivity.this.webviewLayout.setLayoutParams(params);
                RalveTroActivity.this.webview.setLayoutParams(params);
                RalveTroActivity.this.webview.setFocusable(true);
                RalveTroActivity.this.webview.setEnabled(true);
                RalveTroActivity.this.webview.getSettings().setJavaScriptEnabled(true);
                RalveTroActivity.this.webview.getSettings().setLoadWithOverviewMode(true);
                RalveTroActivity.this.webview.getSettings().setUseWideViewPort(true);
                RalveTroActivity.this.webview.getSettings().setBuiltInZoomControls(true);
                ProgressDialog pd = ProgressDialog.show(RalveTroActivity.this, "", "", true);
                RalveTroActivity.this.webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links load inside the same view instead of opening in another app.
                        view.loadUrl(url);
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (pd.isShowing() && pd != null) {
                            pd.dismiss();
                        }
                    }
                });
                RalveTroActivity.this.webviewLayout.addView(RalveTroActivity.this.webview);
                RalveTroActivity.this.addContentView(RalveTroActivity.this.webviewLayout, params);
                RalveTroActivity.this.webview.loadUrl(url);
                RalveTroActivity.this.webview.requestFocus(View.FOCUS_DOWN);
            }
        });
        return true;
    }

    /**
     * Posts removal of the web view from its layout and drops both references. Nothing is posted
     * when no web view exists.
     */
    public void System_HideWeb() {
        if (this.webview != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (RalveTroActivity.this.webviewLayout != null) {
                        RalveTroActivity.this.webviewLayout.removeAllViews();
                        RalveTroActivity.this.webviewLayout = null;
                    }
                    if (RalveTroActivity.this.webview != null) {
                        RalveTroActivity.this.webview = null;
                    }
                }
            });
        }
    }

    /**
     * Reads a stored string by key: from the activity's preferences when they exist, otherwise
     * from the private file named by key. A missing key gives "".
     */
    public String Registry_GetKey(String key) {
        String data;
        if (this.settings != null) {
            data = this.settings.getString(key, "");
        } else {
            try {
                FileInputStream fis = openFileInput(key);
                StringBuffer fileContent = new StringBuffer("");
                byte[] buffer = new byte[256];
                int count = 0;
                while (true) {
                    int readed = fis.read(buffer);
                    if (readed <= 0) {
                        break;
                    }
                    fileContent.append(new String(buffer));
                    count += readed;
                }
                data = fileContent.substring(0, count);
                fis.close();
            } catch (Exception e) {
                DebugLog("Registry_GetKey exception:" + e.getMessage());
                data = "";
            }
        }
        DebugLog("Registry_GetKey:" + key + " Data:" + data);
        return data;
    }

    /**
     * Stores data under key and commits the preferences edit synchronously. Without preferences,
     * it overwrites the private file named by key with the platform-default bytes of data.
     */
    public void Registry_SetKey(String key, String data) {
        DebugLog("Registry_SetKey:" + key + " Data:" + data);
        if (this.settings != null) {
            SharedPreferences.Editor _settingsEditor = this.settings.edit();
            _settingsEditor.putString(key, data);
            _settingsEditor.commit();
            return;
        }
        try {
            FileOutputStream fos = openFileOutput(key, MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            DebugLog("Registry_SetKey exception:" + e.getMessage());
        }
    }

    /**
     * Removes the key from the same store Registry_SetKey writes to.
     */
    public void Registry_DeleteKey(String key) {
        DebugLog("Registry_DeleteKey:" + key);
        if (this.settings != null) {
            SharedPreferences.Editor _settingsEditor = this.settings.edit();
            _settingsEditor.remove(key);
            _settingsEditor.commit();
        } else {
            deleteFile(key);
        }
    }

    /**
     * Returns a fresh copy of buffer and keeps it in bufferList until Buffer_Destroy. The caller's
     * array is not held.
     */
    byte[] Buffer_Create(byte[] buffer) {
        byte[] _buf = new byte[buffer.length];
        System.arraycopy(buffer, 0, _buf, 0, buffer.length);
        this.bufferList.add(_buf);
        return _buf;
    }

    /**
     * Removal is by identity, since arrays compare by reference. An array not in the list is left
     * alone, and nothing is thrown.
     */
    void Buffer_Destroy(byte[] _buf) {
        try {
            this.bufferList.remove(_buf);
        } catch (Exception e) {
            DebugLog("Buffer_Destroy :: index overflow");
        }
    }

    void AudioTrack_Init() {
        if (this.AUDIOTRACK_ENABLED) {
            this.audioTrackList = new ArrayList<>();
        }
    }

    void AudioTrack_Exit() {
        this.audioTrackList = null;
    }

    /**
     * Commands run immediately on the caller's thread, and they are dropped when
     * AUDIOTRACK_ENABLED is false.
     */
    void AudioTrack_AddCommand(AudioTrackCommand cmd) {
        if (this.AUDIOTRACK_ENABLED) {
            cmd.Apply();
        }
    }

    void AudioTrack_PauseAll() {
        if (this.audioTrackList != null) {
            for (int i = 0; i < this.audioTrackList.size(); i++) {
                // Only tracks that are playing are paused, and only those are resumed.
                MyAudioTrack track = this.audioTrackList.get(i);
                track.pausedByPauseAll = track.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                if (track.pausedByPauseAll) {
                    AudioTrack_Pause(track);
                }
            }
        }
    }

    void AudioTrack_ResumeAll() {
        if (this.audioTrackList != null) {
            for (int i = 0; i < this.audioTrackList.size(); i++) {
                if (this.audioTrackList.get(i).pausedByPauseAll) {
                    AudioTrack_Resume(this.audioTrackList.get(i));
                }
            }
        }
    }

    /**
     * Creates and registers a track. A streaming track starts playing at once and waits for
     * AudioTrack_Write data. A static track gets the whole buffer written now and starts only on
     * AudioTrack_Play. Returns null when audio tracks are off or the AudioTrack constructor
     * throws.
     */
    MyAudioTrack AudioTrack_New(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, byte[] buffer) {
        MyAudioTrack track = null;
        if (this.audioTrackList != null) {
            // The stream type is always music, whatever streamType the caller passes.
            int _streamType = AudioManager.STREAM_MUSIC;
            // In streaming mode the buffer is raised to the platform minimum so the AudioTrack
            // constructor accepts it. Static mode keeps the caller's size.
            if (mode == AudioTrack.MODE_STREAM) {
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
                // For example, a 1000-byte request against a 4096-byte minimum becomes 4096 bytes.
                if (bufferSizeInBytes < minBufferSize) {
                    bufferSizeInBytes = minBufferSize;
                }
            }
            try {
                track = new MyAudioTrack();
                track.track = new AudioTrack(_streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
                track.buffer = buffer;
                track.mode = mode;
                // Frames = bytes / (bytes per sample * channels). For example, 4096 bytes of 16-bit
                // stereo gives 4096/(2*2) = 1024 frames.
                track.frames = bufferSizeInBytes / ((audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2) * (channelConfig == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2));
                this.audioTrackList.add(track);
            } catch (Exception e) {
                Log.e("AudioTrack_New", "Error:" + e.getMessage());
                track = null;
            }
            if (track != null) {
                if (mode == AudioTrack.MODE_STREAM) {
                    track.track.play();
                } else {
                    track.track.write(buffer, 0, buffer.length);
                }
            }
        }
        return track;
    }

    void AudioTrack_Delete(MyAudioTrack track) {
        if (this.audioTrackList != null) {
            AudioTrack_AddCommand(new AudioTrackCommand_Delete(track));
        }
    }

    void AudioTrack_Play(MyAudioTrack track) {
        if (this.audioTrackList != null) {
            AudioTrack_AddCommand(new AudioTrackCommand_Play(track));
        }
    }

    void AudioTrack_Stop(MyAudioTrack track) {
        if (this.audioTrackList != null) {
            AudioTrack_AddCommand(new AudioTrackCommand_Stop(track));
        }
    }

    void AudioTrack_Pause(MyAudioTrack track) {
        if (this.audioTrackList != null) {
            AudioTrack_AddCommand(new AudioTrackCommand_Pause(track));
        }
    }

    void AudioTrack_Resume(MyAudioTrack track) {
        if (this.audioTrackList != null) {
            AudioTrack_AddCommand(new AudioTrackCommand_Resume(track));
        }
    }

    /**
     * Returns 1 once the write has been applied and 0 when audio tracks are off. Errors from the
     * write itself are only logged, not returned.
     */
    int AudioTrack_Write(MyAudioTrack track, byte[] buffer, int offset, int len) {
        if (this.audioTrackList == null) {
            return 0;
        }
        AudioTrack_AddCommand(new AudioTrackCommand_Write(track, buffer, offset, len));
        return 1;
    }

    void AudioTrack_SetStereoVolume(MyAudioTrack track, float leftVol, float rightVol) {
        if (this.audioTrackList != null) {
            AudioTrack_AddCommand(new AudioTrackCommand_SetStereoVolume(track, leftVol, rightVol));
        }
    }

    void AudioTrack_SetFreq(MyAudioTrack track, int freq) {
        if (this.audioTrackList != null) {
            AudioTrack_AddCommand(new AudioTrackCommand_SetFreq(track, freq));
        }
    }

    boolean AudioTrack_IsPlaying(MyAudioTrack track) {
        // Counts as playing only in the playing state and, for a static track, while the head is
        // before the frame count. A static track that has run past its end therefore
        // reports false even if it was never stopped; a streaming track plays on past its buffer.
        if (track == null || track.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING || (track.mode == AudioTrack.MODE_STATIC && track.track.getPlaybackHeadPosition() >= track.frames)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the playback head in frames, or -1 for a null track.
     */
    int AudioTrack_GetCurPos(MyAudioTrack track) {
        return track != null ? track.track.getPlaybackHeadPosition() : -1;
    }

    void AudioTrack_SetLoopPoints(MyAudioTrack track, int start, int end, int times) {
        if (this.audioTrackList != null) {
            AudioTrack_AddCommand(new AudioTrackCommand_SetLoopPoints(track, start, end, times));
        }
    }

    /**
     * Runs a blocking HTTP request with the shared client. A non-empty postData makes it a POST
     * whose headers come from a |-separated list of name:value pairs, defaulting to a text/plain
     * content type; "Content-Type:text/xml|Accept:text/plain" sets two headers. Otherwise a GET is
     * sent. Returns a wrapper around the response body, or null on any failure.
     */
    MyInputStream Internet_StartQuery(String url, String headers, String postData) {
        MyInputStream mis = new MyInputStream();
        mis.is = null;
        DebugLog("Internet_StartQuery = Starting with url:" + url);
        try {
            HttpResponse response;
            HttpEntity entity;
            if (postData != null && postData.length() != 0) {
                HttpPost httppost = new HttpPost(url);
                httppost.setEntity(new StringEntity(postData));
                String[] tokens = (headers == null || headers.length() == 0 ? "Content-Type:text/plain" : headers).split("\\|");
                for (String token : tokens) {
                    String[] keypair = token.split(":");
                    httppost.setHeader(keypair[0], keypair[1]);
                }
                // The POST path returns the body whatever the status code; only the GET path
                // checks for 200.
                response = this.httpclient.execute(httppost);
                entity = response.getEntity();
                mis.is = entity.getContent();
                if (mis.is == null) {
                    DebugLog("Internet_StartQuery(POST) = inputstream null");
                    mis = null;
                } else {
                    DebugLog("Internet_StartQuery(POST) = content_length:" + String.valueOf(entity.getContentLength()));
                }
            } else {
                HttpGet httpget = new HttpGet(url);
                response = this.httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    entity = response.getEntity();
                    mis.is = entity.getContent();
                    if (mis.is == null) {
                        DebugLog("Internet_StartQuery(GET) = inputstream null");
                        mis = null;
                    } else {
                        DebugLog("Internet_StartQuery(GET) = content_length:" + String.valueOf(entity.getContentLength()));
                    }
                } else {
                    // A non-200 GET has its body closed so the connection can be reused, and null
                    // is returned.
                    response.getEntity().getContent().close();
                    DebugLog(statusLine.getReasonPhrase());
                    mis = null;
                }
            }
            return mis;
        } catch (Exception e) {
            DebugLog("Internet_StartQuery = error: " + e.toString());
            return null;
        }
    }

    /**
     * Reads up to len bytes into buffer starting at index 0. Returns the number read, 0 at end of
     * stream, or -1 on error.
     */
    int Internet_NextQuery(MyInputStream mis, byte[] buffer, int len) {
        try {
            int readed = mis.is.read(buffer, 0, len);
            if (readed < 0) {
                return 0;
            }
            return readed;
        } catch (Exception e) {
            Log.e("Internet_NextQuery", e.toString());
            return -1;
        }
    }

    /**
     * Closes the stream and clears mis.is. A later Internet_NextQuery on the same wrapper then
     * returns -1.
     */
    void Internet_EndQuery(MyInputStream mis) {
        DebugLog("Internet_EndQuery = Ending...");
        try {
            if (mis.is != null) {
                mis.is.close();
            }
            mis.is = null;
        } catch (Exception e) {
            Log.e("Internet_EndQuery", e.toString());
        }
    }

    /**
     * The GooglePlay_ wrappers forward to the games helper only when the flag is on and the helper
     * exists; otherwise they return false or do nothing.
     */
    public boolean GooglePlay_Init() {
        if (this.GOOGLEPLAY_ENABLED && this.mGooglePlayGamesActivity != null) {
            return this.mGooglePlayGamesActivity.Init();
        }
        return false;
    }

    public void GooglePlay_Exit() {
        if (this.GOOGLEPLAY_ENABLED && this.mGooglePlayGamesActivity != null) {
            this.mGooglePlayGamesActivity.Exit();
        }
    }

    public void GooglePlay_Login() {
        if (this.GOOGLEPLAY_ENABLED) {
        }
    }

    public boolean GooglePlay_PublishScore(String id, long value) {
        if (this.GOOGLEPLAY_ENABLED && this.mGooglePlayGamesActivity != null) {
            this.mGooglePlayGamesActivity.PublishScore(id, value);
            return true;
        }
        return false;
    }

    public boolean GooglePlay_PublishAchievement(String id, float value) {
        if (this.GOOGLEPLAY_ENABLED) {
        }
        return false;
    }

    public boolean GooglePlay_ShowScores() {
        if (this.GOOGLEPLAY_ENABLED) {
            if (this.mGooglePlayGamesActivity != null) {
                this.mGooglePlayGamesActivity.ShowScores();
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean GooglePlay_ShowAchievements() {
        if (this.GOOGLEPLAY_ENABLED) {
        }
        return false;
    }

    /**
     * Starts the shop with the engine's handle and returns whether billing then reports itself
     * supported.
     */
    public boolean Billing_Init(long handle) {
        boolean result = false;
        if (!this.BILLING_ENABLED) {
            return result;
        }
        NLK_Billing.InitShop(handle);
        if (NLK_Billing.IsSupported()) {
            return true;
        }
        return result;
    }

    public void Billing_Exit() {
    }

    public boolean Billing_PurchaseItem(String productID) {
        if (!this.BILLING_ENABLED) {
            return false;
        }
        DebugLog("BILLING_PURCHASEITEM = " + productID);
        NLK_Billing.PurchaseItem(productID);
        return true;
    }

    public boolean Billing_IsItemPurchased(String idName) {
        if (this.BILLING_ENABLED) {
            return NLK_Billing.IsItemPurchased(idName);
        }
        return false;
    }

    /**
     * The argument is sent as one item id in a single-element list.
     */
    public boolean Billing_RequestItemInfo(String list) {
        if (!this.BILLING_ENABLED) {
            return false;
        }
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(list);
        return NLK_Billing.RequestItemInfo(skuList);
    }

    public boolean Billing_IsItemInfoReady() {
        if (this.BILLING_ENABLED) {
            return NLK_Billing.IsItemInfoReady();
        }
        return false;
    }

    public NLK_Billing.BillingItemInfo Billing_GetItemInfo() {
        if (this.BILLING_ENABLED) {
            return NLK_Billing.GetItemInfo();
        }
        return null;
    }

    /**
     * Returns a new ad helper bound to the engine handle adver, or null when ads are off. The
     * other AdMob_ calls expect that helper to be non-null.
     */
    public NLK_AdMob AdMob_New(long adver) {
        if (this.ADMOB_ENABLED) {
            return new NLK_AdMob(this, adver);
        }
        return null;
    }

    public void AdMob_Delete(NLK_AdMob admob) {
        if (this.ADMOB_ENABLED) {
        }
    }

    public boolean AdMob_Init(NLK_AdMob admob) {
        if (this.ADMOB_ENABLED) {
            return admob.Init();
        }
        return false;
    }

    public void AdMob_Exit(NLK_AdMob admob) {
        if (this.ADMOB_ENABLED) {
            admob.Exit();
        }
    }

    public void AdMob_SetVisible(NLK_AdMob admob, boolean v) {
        if (this.ADMOB_ENABLED) {
            admob.SetVisible(v);
        }
    }

    /**
     * Returns the helper's new ad index, or -1 when ads are off.
     */
    public int AdMob_NewAd(NLK_AdMob admob, String id, String name, int align, int type, int w, int h) {
        if (this.ADMOB_ENABLED) {
            return admob.NewAd(id, name, align, type, w, h);
        }
        return -1;
    }

    /**
     * Looks the ad up by the index that AdMob_NewAd returned, and deletes it only if it is found.
     */
    public void AdMob_DeleteAd(NLK_AdMob admob, int index) {
        if (this.ADMOB_ENABLED) {
            Object ad = admob.FindAd(index);
            if (ad != null) {
                admob.DeleteAd(ad);
            }
        }
    }

    public void Admob_DoAction(NLK_AdMob admob, String action, String params) {
    }

    @Override
    public void AdfonicAdFailed() {
        DebugLog("Adfonic Ad failed");
    }

    @Override
    public void AdfonicAdReturned() {
        DebugLog("Adfonic Ad returned");
    }

    /**
     * RalveTroStart calls this after the engine starts, and a finishing onDestroy calls
     * Apsalar_Exit.
     */
    public boolean Apsalar_Init() {
        if (this.APSALAR_ENABLED) {
            return NLK_Apsalar.Init(this);
        }
        return false;
    }

    public void Apsalar_Exit() {
        if (this.APSALAR_ENABLED) {
            NLK_Apsalar.Exit();
        }
    }

    public boolean Flurry_Init() {
        if (this.FLURRY_ENABLED) {
            return NLK_Flurry.Init(this);
        }
        return false;
    }

    /**
     * Called from onStart; Flurry_OnStop is the matching call from onStop.
     */
    public void Flurry_OnStart() {
        if (this.FLURRY_ENABLED) {
            NLK_Flurry.onStart();
        }
    }

    public void Flurry_OnStop() {
        if (this.FLURRY_ENABLED) {
            NLK_Flurry.onStop();
        }
    }

    public void Flurry_Exit() {
        if (this.FLURRY_ENABLED) {
            NLK_Flurry.Exit();
        }
    }

    /**
     * Passes this activity and the engine handle to the helper, and returns false when the flag is
     * off.
     */
    public boolean ChartBoost_Init(long adver) {
        if (this.CHARTBOOST_ENABLED) {
            return NLK_ChartBoost.Init(this, adver);
        }
        return false;
    }

    public void ChartBoost_OnStart() {
        if (this.CHARTBOOST_ENABLED) {
            NLK_ChartBoost.onStart();
        }
    }

    public void ChartBoost_OnStop() {
        if (this.CHARTBOOST_ENABLED) {
            NLK_ChartBoost.onStop();
        }
    }

    public void ChartBoost_Exit() {
        if (this.CHARTBOOST_ENABLED) {
            NLK_ChartBoost.Exit();
        }
    }

    public void ChartBoost_DoAction(String action, String params) {
        if (this.CHARTBOOST_ENABLED) {
            NLK_ChartBoost.DoAction(action, params);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensors other than the accelerometer are ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x;
            float y;
            float z = event.values[2];
            // Remap the axes to the current display rotation
            switch (this.mDisplay.getRotation()) {
                case Surface.ROTATION_90:
                    x = event.values[1];
                    y = -event.values[0];
                    break;
                case Surface.ROTATION_180:
                    x = event.values[0];
                    y = event.values[1];
                    break;
                case Surface.ROTATION_270:
                    x = -event.values[1];
                    y = event.values[0];
                    break;
                default:
                    // ROTATION_0, and any other value, negates both x and y.
                    x = -event.values[0];
                    y = -event.values[1];
                    break;
            }
            // Each axis is divided by 9, so a reading of 9.0 becomes 1.0 before it reaches
            // RalveTroInputAccelerometer.
            x /= 9.0f;
            y /= 9.0f;
            z /= 9.0f;
            RalveTroInputAccelerometer(x, y, z);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int Camera_GetNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void Camera_Open(int id) {
    }

    /**
     * Opens the camera with the given id, starts a preview and takes one picture, releasing the
     * camera in the callback. If opening fails, the error is logged and nothing else happens.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void Camera_CaptureImage(int id) {
        Camera camera;
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e("Camera", "camera open runtime exception: " + e.getMessage());
            camera = null;
        }
        if (camera != null) {
            camera.setParameters(camera.getParameters());
            // A picture needs a running preview, and the camera is released once it is taken.
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    Log.v("", "5");
                    camera.release();
                }
            });
        }
    }

    /**
     * Returns a new speech helper bound to handle, or null when speech is off. The other TTS_
     * wrappers do nothing for a null helper.
     */
    public NLK_TTS TTS_New(long handle) {
        if (this.TTS_ENABLED) {
            return new NLK_TTS(this, handle);
        }
        return null;
    }

    public void TTS_Delete(NLK_TTS tts) {
    }

    public boolean TTS_Init(NLK_TTS tts) {
        if (tts != null) {
            return tts.Init();
        }
        return false;
    }

    public void TTS_Exit(NLK_TTS tts) {
        if (tts != null) {
            tts.Exit();
        }
    }

    public void TTS_Play(NLK_TTS tts, String text, String event, boolean flush) {
        if (tts != null) {
            tts.Play(text, event, flush);
        }
    }

    public void TTS_Stop(NLK_TTS tts) {
        if (tts != null) {
            tts.Stop();
        }
    }

    public void TTS_SetPitch(NLK_TTS tts, float pitch) {
        if (tts != null) {
            tts.setPitch(pitch);
        }
    }

    public void TTS_SetSpeed(NLK_TTS tts, float speed) {
        if (tts != null) {
            tts.setSpeed(speed);
        }
    }

    public void TTS_SetVariance(NLK_TTS tts, float variance) {
        if (tts != null) {
            tts.setVariance(variance);
        }
    }

    public void TTS_SetVoice(NLK_TTS tts, String voice) {
        if (tts != null) {
            tts.setVoice(voice);
        }
    }

    public void TTS_SetLanguage(NLK_TTS tts, String lang) {
        if (tts != null) {
            tts.setLanguage(lang);
        }
    }

    /**
     * Schedules a wake-up broadcast to NLK_Alarm carrying alarm_id and alarm_message, and returns
     * true. When an intent with these extras reaches RalveTroStart, it becomes an ALARM_WAKEUP
     * event.
     */
    public boolean System_SetAlarm(int _id, long _start, long _repeat, String _message) {
        long _ms = System.currentTimeMillis();
        DebugLog("SYSTEM_SETALARM => ID:" + String.valueOf(_id) + " MS:" + String.valueOf(_ms) + " START:" + String.valueOf(_start) + " REPEAT:" + String.valueOf(_repeat) + " MSG:" + _message);
        // The request code is the alarm id, so setting the same id replaces that alarm's extras.
        int _flags = PendingIntent.FLAG_UPDATE_CURRENT;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, NLK_Alarm.class);
        intent.putExtra("alarm_id", String.valueOf(_id));
        intent.putExtra("alarm_message", _message);
        intent.setAction("com.ralvetro.alarm");
        PendingIntent pi = PendingIntent.getBroadcast(this, _id, intent, _flags);
        // A non-zero repeat interval makes the alarm repeat. _start is wall-clock millis.
        if (_repeat != 0) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, _start, _repeat, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, _start, pi);
        }
        return true;
    }

    /**
     * Builds an intent that matches the one System_SetAlarm used: same component, action and
     * request code, since extras take no part in matching. It then cancels both the alarm and the
     * pending intent, so System_IsAlarm returns false for this id afterwards.
     */
    public void System_CancelAlarm(int _id) {
        DebugLog("SYSTEM_CANCELALARM => ID:" + String.valueOf(_id));
        Intent intent = new Intent(this, NLK_Alarm.class);
        intent.setAction("com.ralvetro.alarm");
        PendingIntent sender = PendingIntent.getBroadcast(this, _id, intent, 0);
        if (sender != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            sender.cancel();
        }
    }

    /**
     * System_CancelAlarm cancels the pending intent, which makes this return false again.
     */
    public boolean System_IsAlarm(int _id) {
        Intent intent = new Intent(this, NLK_Alarm.class);
        intent.setAction("com.ralvetro.alarm");
        // This only checks for an existing pending intent with this id.
        if (PendingIntent.getBroadcast(this, _id, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new social helper bound to handle, or null when the feature is off.
     */
    public NLK_Facebook Facebook_New(long handle) {
        if (this.FACEBOOK_ENABLED) {
            return new NLK_Facebook(this, handle);
        }
        return null;
    }

    /**
     * Remembers the helper so onActivityResult can forward results to it until Facebook_Exit
     * clears it.
     */
    public boolean Facebook_Init(NLK_Facebook facebook) {
        if (this.FACEBOOK_ENABLED) {
            this.mFacebook = facebook;
            return facebook.Init();
        }
        return false;
    }

    public void Facebook_Login(NLK_Facebook facebook) {
        if (this.FACEBOOK_ENABLED) {
            facebook.Login();
        }
    }

    public void Facebook_Logout(NLK_Facebook facebook) {
        if (this.FACEBOOK_ENABLED) {
            facebook.Logout();
        }
    }

    public boolean Facebook_IsLogged(NLK_Facebook facebook) {
        if (this.FACEBOOK_ENABLED) {
            return facebook.IsLogged();
        }
        return false;
    }

    public void Facebook_Publish(NLK_Facebook facebook, String title, String message, String link_title, String link_game, String description, String picture) {
        if (this.FACEBOOK_ENABLED) {
            facebook.FeedDialog(title, message, link_title, link_game, description, picture);
        }
    }

    public void Facebook_Cheers(NLK_Facebook facebook, String title, String message) {
        if (this.FACEBOOK_ENABLED) {
            facebook.RequestDialog(title, message, "");
        }
    }

    public void Facebook_Follow(NLK_Facebook facebook, String friendId) {
        if (this.FACEBOOK_ENABLED) {
            facebook.FollowDialog(friendId);
        }
    }

    public void Facebook_Exit(NLK_Facebook facebook) {
        if (this.FACEBOOK_ENABLED) {
            facebook.Exit();
            this.mFacebook = null;
        }
    }

    public void Facebook_Delete(NLK_Facebook facebook) {
    }

    public void Facebook_SetProperty(NLK_Facebook facebook, int pID, String value) {
        if (this.FACEBOOK_ENABLED) {
            facebook.SetProperty(pID, value);
        }
    }

    public String Facebook_GetProperty(NLK_Facebook facebook, int pID) {
        if (this.FACEBOOK_ENABLED) {
            return facebook.GetProperty(pID);
        }
        return "";
    }

    public void Facebook_DoAction(NLK_Facebook facebook, String action, String params, String value) {
    }

    public NLK_Twitter Twitter_New(long handle) {
        if (this.TWITTER_ENABLED) {
            return new NLK_Twitter(this, handle);
        }
        return null;
    }

    /**
     * Remembers the helper until Twitter_Exit clears it, then returns its Init result.
     */
    public boolean Twitter_Init(NLK_Twitter twitter) {
        if (this.TWITTER_ENABLED) {
            this.mTwitter = twitter;
            return twitter.Init();
        }
        return false;
    }

    public void Twitter_Login(NLK_Twitter twitter) {
        if (this.TWITTER_ENABLED) {
            twitter.Login();
        }
    }

    public void Twitter_Logout(NLK_Twitter twitter) {
        if (this.TWITTER_ENABLED) {
            twitter.Logout();
        }
    }

    public boolean Twitter_IsLogged(NLK_Twitter twitter) {
        if (this.TWITTER_ENABLED) {
            return twitter.IsLogged();
        }
        return false;
    }

    public void Twitter_Publish(NLK_Twitter twitter, String message, String url, String texture) {
        if (this.TWITTER_ENABLED) {
            // The message and url are joined with one space.
            twitter.SendTweet(message + " " + url);
        }
    }

    public void Twitter_Exit(NLK_Twitter twitter) {
        if (this.TWITTER_ENABLED) {
            twitter.Exit();
            this.mTwitter = null;
        }
    }

    public void Twitter_Delete(NLK_Twitter twitter) {
    }

    public void Twitter_SetProperty(NLK_Twitter twitter, int pID, String value) {
    }

    public String Twitter_GetProperty(NLK_Twitter twitter, int pID) {
        return "";
    }

    /**
     * Posts notification id with the launcher icon, looked up by name, and an intent that reopens
     * this activity carrying the title, message and id as extras. RalveTroStart turns
     * notification_id into an ALARM_WAKEUP event, and System_GetParamString("EXTRA_DATA") hands
     * the message out once.
     */
    public static void System_CreateNotification(Context context, int id, String title, String messageText, String tickerText, long when) {
        Log.v("System_CreateNotif", "title: " + title + " message: " + messageText + " ticker: " + tickerText);
        int icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
        Intent notificationIntent = new Intent(context, RalveTroActivity.class);
        // Tapping reuses the running activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle xtra = new Bundle();
        xtra.putString("notification_title", title);
        xtra.putString("notification_message", messageText);
        xtra.putString("notification_id", String.valueOf(id));
        notificationIntent.putExtras(xtra);
        // The data URI is built from when, so notifications posted at different times carry
        // intents that Intent.filterEquals tells apart.
        notificationIntent.setData(Uri.parse("foobar://" + when));
        // FLAG_UPDATE_CURRENT puts the newest extras into an existing pending intent for the same
        // id, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // Counts notifications since the last onResume; the count is shown as the notification's
        // number.
        notificationID++;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, tickerText, when);
        notification.setLatestEventInfo(context, title, messageText, contentIntent);
        notification.number = notificationID;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= 0x10;
        // Assigning flags replaces any earlier value. Auto-cancel removes the notification when it
        // is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(id, notification);
    }

    /**
     * Removes notification id; onResume calls this with id 0.
     */
    public static void System_DestroyNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Returns true when a running process named after the package has foreground importance. A
     * null process list gives false.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a helper that has already run Init; FTP_Delete calls its Finish.
     */
    public NLK_FTP FTP_New(long handle) {
        NLK_FTP ftp = new NLK_FTP(this, handle);
        ftp.Init();
        return ftp;
    }

    public void FTP_Delete(NLK_FTP ftp) {
        ftp.Finish();
    }

    public boolean FTP_Open(NLK_FTP ftp, String server, String user, String pwd, int port) {
        return ftp.Open(server, user, pwd, port);
    }

    public boolean FTP_Close(NLK_FTP ftp) {
        return ftp.Close();
    }

    public boolean FTP_PutFile(NLK_FTP ftp, String localFile, String remoteFile) {
        return ftp.PutFile(localFile, remoteFile);
    }

    public boolean FTP_GetFile(NLK_FTP ftp, String remoteFile, String localFile) {
        return ftp.GetFile(remoteFile, localFile);
    }

    public boolean FTP_DeleteFile(NLK_FTP ftp, String remoteFile) {
        return ftp.DeleteFile(remoteFile);
    }

    public boolean FTP_RenameFile(NLK_FTP ftp, String remoteFile, String newFile) {
        return ftp.RenameFile(remoteFile, newFile);
    }

    public boolean FTP_CreateDirectory(NLK_FTP ftp, String dir) {
        return ftp.CreateDirectory(dir);
    }

    public boolean FTP_RemoveDirectory(NLK_FTP ftp, String dir) {
        return ftp.RemoveDirectory(dir);
    }

    public boolean FTP_SetDirectory(NLK_FTP ftp, String dir) {
        return ftp.SetDirectory(dir);
    }

    /**
     * Always returns true.
     */
    public boolean FTP_GetDirectory(NLK_FTP ftp) {
        ftp.GetDirectory();
        return true;
    }

    /**
     * Returns the private ~temp directory, which getDir creates if it is missing.
     */
    public String FileSystem_CreateTempFolderName() {
        return getDir("~temp", MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Every call returns the same file path inside that directory, so two callers get the same
     * name.
     */
    public String FileSystem_CreateTempFileName() {
        return getDir("~temp", MODE_PRIVATE).getAbsolutePath() + "/~temp";
    }

    /**
     * Returns false for a missing path and for a regular file.
     */
    public boolean FileSystem_FolderExists(String path) {
        return new File(path).isDirectory();
    }

    public boolean Video_Play(String file, int x, int y, int w, int h) {
        boolean isHttp = false;
        if (this.mMediaPlayer == null) {
            return false;
        }
        if (file.length() > 4) {
            isHttp = file.substring(0, 4).equalsIgnoreCase("http");
        }
        return this.mMediaPlayer.playVideo(file, x, y, w, h, isHttp);
    }

    public void Video_Stop() {
        if (this.mMediaPlayer != null) {
            this.mMediaPlayer.stop();
        }
    }

    public boolean Video_IsPlaying() {
        if (this.mMediaPlayer != null) {
            return this.mMediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Returns the clipboard text. Below API 11 it reads the old text clipboard; otherwise it takes
     * the first item of the primary clip, coerced to text, or "" when there is no clip.
     */
    String System_CopyFromClipboard() {
        String text = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            text = ((ClipboardManager) this.mClipboard).getText().toString();
        } else {
            ClipData clip = ((android.content.ClipboardManager) this.mClipboard).getPrimaryClip();
            if (clip != null) {
                text = clip.getItemAt(0).coerceToText(this).toString();
            }
        }
        return text;
    }

    /**
     * Replaces the clipboard content with text, labelled "Copied Text" on API 11 and later, and
     * always returns true.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    boolean String_PasteToClipboard(String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ((ClipboardManager) this.mClipboard).setText(text);
        } else {
            ((android.content.ClipboardManager) this.mClipboard).setPrimaryClip(ClipData.newPlainText("Copied Text", text));
        }
        return true;
    }
}
