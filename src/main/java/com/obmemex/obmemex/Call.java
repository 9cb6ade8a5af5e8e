/*
 * Runs the in-call screen for one SIP call, incoming or outgoing, and passes every button, menu
 * item and key press to the SIP stack held by PhoneService. onCreate sets up the window and
 * layout, then calls initializeNumpad and startCallActivity, or shows a splash screen first and
 * runs the same two steps from onActivityResult. startCallActivity reads the intent extras into
 * static fields (callNumber, callerName, contactId, callType) that ContactDetailsTask later reads
 * and clears while it fills in the caller's name, number and photo. The call-function row is
 * ordered by usage counters that recordCallFunctionUsage stores and addCallFunctions reads.
 * Optional video is driven by startVideoPreview, initializeVideo and stopVideoRecording: a
 * MediaRecorder encodes the camera into one end of a local socket pair, while a static
 * TimerHandler updates the elapsed-time label every second. The proximity sensor blanks and dims
 * the screen while the phone is held to the ear.
 */
package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lanmelio.mizudroid.sipstack.SipApi;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipStackApi;
import com.lanmelio.mizudroid.sipstack.CrashHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for several sources: proximity sensor readings, MediaRecorder and
 * MediaPlayer errors, SurfaceHolder events for the camera preview, and clicks and long clicks on
 * that preview. The View.OnClickListener here is attached only to the camera preview, so onClick
 * switches cameras and is not used for the call buttons, which get their own anonymous listeners.
 */
public class Call extends MyBaseActivity implements SensorEventListener, MediaPlayer.OnErrorListener,
        MediaRecorder.OnErrorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener {

    /**
     * Always reports the screen as available; no condition is checked.
     */
    static boolean isAvailable() {
        return true;
    }

    /**
     * Counts hangup requests for the current screen. hangupCall increments it and only really ends
     * the call on the first press; from the second press on it goes to hangupSecondPress, which
     * finishes the activity. rejectCall and the Ignore menu item set it to 1 so that the next
     * hangup or back press closes the screen at once. It is reset to 0 when an outgoing call is
     * placed, in onStop, in onDestroy and in hangupSecondPress.
     */
    public static int hangupPressCount = 0;
    /**
     * Video widgets are static so that the static TimerHandler can reach them without holding a
     * reference to the activity.
     */
    static VideoPreview cameraPreview;
    static VideoView videoFrame;
    static MediaController videoController;
    /**
     * Last buffering percentage and playback position read from videoFrame by TimerHandler on each
     * tick.
     */
    static int bufferPercentage;
    static int currentPosition;
    /**
     * Frames-per-second value that TimerHandler shows as "<n>fps" whenever it is not zero.
     */
    static int fpsValue;
    /**
     * Start time in milliseconds for the recording-time label. startVideoPreview sets it,
     * TimerHandler subtracts it from the current time, and resetCallPage sets it back to 0.
     */
    public static long callStartTime;
    /**
     * Number of the other party. It is static and shared with ContactDetailsTask, filled from the
     * "number" extra, then replaced by PhoneService.getParameter's result, and cleared in
     * resetCallPage and onDestroy.
     */
    private static String callNumber = "";
    /**
     * Display name for the other party. It comes from the "name" extra or, when that is empty,
     * from ContactDetailsTask's lookup, and ContactDetailsTask clears it after showing it.
     */
    private static String callerName = "";
    /**
     * Contacts row id of the caller. It comes from the "id" extra or is looked up by
     * ContactDetailsTask, which uses it to load the photo and clears it afterwards.
     */
    private static String contactId = "";

    /**
     * Text appended to STATUS and EVENT messages in displayStatus. While it is non-empty, the
     * delayed rating request after an outgoing call is skipped.
     */
    public static String statusSuffix = "";

    /**
     * The live Call activity, set in onCreate and cleared in onDestroy. ContactDetailsTask uses it
     * to find views after its background work, and the contact pickers use it as the Intent
     * context.
     */
    public static Call activeInstance = null;

    /**
     * True while video is on. stopVideoRecording, stopVideo and resetCallPage clear it, and
     * onPause and hangupCall check it to decide whether to stop the recorder.
     */
    public static boolean videoActive = false;

    private static TextView fpsView;

    /**
     * Handler for the once-a-second timer. startVideoPreview creates it; it is static so that
     * TimerHandler can post its next tick to itself.
     */
    private static Handler timerHandler;
    /**
     * The most recent contact lookup task. Each startCallActivity call replaces it, and it is
     * cancelled only when the activity is finishing.
     */
    private static ContactDetailsTask contactTask;
    /**
     * Message code used for every timer tick. removeMessages on this code keeps a restart from
     * running two tick chains side by side.
     */
    private static int timerMessage = 1;

    /**
     * True from the moment initializeVideo starts configuring the recorder until
     * stopVideoRecording stops it. Being static, it outlives a single activity instance, and
     * surfaceChanged and startVideoPreview skip a new setup while it is set.
     */
    private static boolean mediaRecording = false;

    /**
     * Label for the elapsed time during video, updated by TimerHandler.
     */
    private static TextView recordingTimeView = null;

    /**
     * Direction of the call, either "outgoing" or "incomming", as the strings are compared in this
     * class. Any other value makes startCallActivity finish the activity. It falls back to
     * PhoneService.callerInfo when no extra supplies it.
     */
    public static String callType = "";

    /**
     * Set by onNewIntent so that startCallActivity rebuilds the screen without dialing the
     * outgoing number again. The outgoing branch clears it after checking it.
     */
    public static boolean fromNewIntent;

    /**
     * Column names and content URIs of the ContactsContract API, read by reflection in the static
     * initializer. They stay empty strings or null on platforms older than API 5, or from the
     * first reflective lookup that fails.
     */
    private static String phoneNumberColumn = "";
    private static Uri phoneContentUri;
    private static String phoneDisplayNameColumn = "";
    private static String phoneContactIdColumn = "";

    private static String imDisplayNameColumn = "";
    private static String imContactIdColumn = "";
    private static String imDataColumn = "";
    private static Uri dataContentUri;
    private static String dataContactIdColumn = "";
    private static String dataMimetypeColumn = "";
    private static String photoColumn = "";
    private static String photoContentItemType = "";

    /**
     * Container for the camera preview and the incoming video. It takes the place of
     * contactDetailsLayout while video runs.
     */
    RelativeLayout videoLayout;
    public ImageButton hangupButton;
    public ImageButton hangupVideoButton;
    public TextView statusView;
    /**
     * Client end of the local socket pair built in startVideoPreview. stopVideoRecording closes
     * it.
     */
    LocalSocket clientSocket;
    /**
     * Set to true when video starts.
     */
    boolean cameraInUse;
    /**
     * Set once the camera preview has been tapped to switch cameras.
     */
    boolean videoClicked;

    public TextView calledCallerView;
    public TextView timeView;

    /**
     * Comma-separated extra numbers. In the outgoing branch each one is normalized and dialed
     * right after the main number.
     */
    public String moreNumbers = "";
    /**
     * "true" marks a video call: startCallActivity then starts the call with video mode 1 and
     * opens the preview. Any other value starts a voice call.
     */
    public String videoCallFlag = "";

    public ImageButton zeroButton = null;
    public ImageButton oneButton = null;
    public ImageButton twoButton = null;
    public ImageButton threeButton = null;
    public ImageButton fourButton = null;
    public ImageButton fiveButton = null;
    public ImageButton sixButton = null;
    public ImageButton sevenButton = null;
    public ImageButton eightButton = null;
    public ImageButton nineButton = null;
    public ImageButton starButton = null;
    public ImageButton hashButton = null;

    /**
     * Time of the previous back-key press. onKeyDown hangs up only when two presses come within
     * 3000 ms, and onResume and onDestroy reset it to 0.
     */
    private long lastBackPress = 0;
    TableRow hangupLayout = null;
    TableRow incomingLayout = null;
    TableRow callFunctionsLayout = null;
    TableRow incomingVideoLayout = null;

    CheckBox acceptVideoCheckbox = null;
    LinearLayout contactDetailsLayout = null;

    private ImageView contactImageView = null;

    TextView otherPartyNumberView = null;
    TextView otherPartyNameView = null;
    TextView otherPartyNameFromContactsView = null;
    /**
     * ARGB color of the header background, read on API 11 and above when the background is a
     * ColorDrawable, otherwise 0. displayStatus checks it for -1, which is opaque white as an int
     * (0xFFFFFFFF), and uses grey instead of white status text on such a header.
     */
    int headerBackgroundColor = 0;

    /**
     * Set on any touch or key by onUserInteraction. onPrepareOptionsMenu reads it and clears it,
     * stopping the ringing once.
     */
    boolean userInteracted = false;

    public ImageButton acceptButton = null;
    public ImageButton rejectButton = null;
    public LinearLayout muteLayout = null;
    public LinearLayout holdLayout = null;
    public LinearLayout speakerLayout = null;
    public LinearLayout bluetoothLayout = null;

    /**
     * Highlight layers behind the mute, hold, speaker and bluetooth controls. A btn_pressed
     * background marks the function as on and a transparent one as off. startCallActivity and
     * hangupCall reset all four to transparent.
     */
    public LinearLayout mutePressedLayout = null;
    public LinearLayout holdPressedLayout = null;
    public LinearLayout speakerPressedLayout = null;
    public LinearLayout bluetoothPressedLayout = null;

    public ImageButton transferButton = null;
    public ImageButton conferenceButton = null;
    public ImageButton numpadButton = null;
    public ImageButton videoButton = null;
    public ImageButton chatButton = null;
    public ImageButton moreButton = null;
    /**
     * Set when the More button opens the options menu and cleared again in onPrepareOptionsMenu
     * and onStop.
     */
    private boolean moreClicked = false;

    /**
     * Encryption indicators. displayStatus shows encryptIconProbably for encryption level 1 and
     * encryptIcon for any level above 1, and onPause hides both.
     */
    ImageView encryptIcon = null;
    ImageView encryptIconProbably = null;

    public TextView dtmfDisplay = null;
    LinearLayout dtmfLayout = null;
    EditText dtmfInput = null;
    ImageButton sendDtmfButton = null;

    public SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    private ScrollView callMainScroll = null;
    /**
     * Sensor distance below which the phone counts as held to the ear. It is 4 when the sensor's
     * maximum range is above 4, and 1 otherwise or on error.
     */
    private float proximityRange = 1f;
    /**
     * Window brightness saved before the proximity dimming. Any value above 99 means nothing is
     * saved yet, and 100 is the reset value. A saved value in (0, 1] is restored as it is; any
     * other value, such as the default -1, is restored as -1, the system default.
     */
    float savedBrightness = 100f;
    /**
     * Set when Build.PRODUCT matches one device string.
     */
    boolean proximityDisabled = false;
    /**
     * Counts "far" proximity readings. After the 31st it jumps to 40, and onSensorChanged ignores
     * every event once the count is above 35.
     */
    int proximityCount = 0;
    /**
     * Set by the Ignore menu item so that onDestroy does not hang up the call that was left alone.
     * onDestroy and startCallActivity reset it.
     */
    private boolean ignoreCall = false;

    /**
     * Request codes for startActivityForResult. onActivityResult tells the splash screen apart
     * from the contact pickers for conference, transfer and forward by these values.
     */
    public final int splashRequestCode = 100;
    public final int conferenceRequestCode = 200;
    public final int transferRequestCode = 300;
    public final int forwardRequestCode = 400;

    Intent pendingIntent = null;

    /**
     * Positions of each call function in the "callfunctionsbtnusage" counter list. They match the
     * index values passed to recordCallFunctionUsage and the order of the buttons array in
     * addCallFunctions.
     */
    final int conferenceIndex = 0;
    final int transferIndex = 1;
    final int muteIndex = 2;
    final int holdIndex = 3;
    final int speakerIndex = 4;
    final int numpadIndex = 5;
    final int bluetoothIndex = 6;
    final int chatIndex = 7;
    final int videoIndex = 8;

    /**
     * Thread that starts the recording timer; stopVideoRecording interrupts it.
     */
    Thread videoThread = null;
    Context self = this;

    /**
     * Default video size, 176x144.
     */
    private int videoWidth = 176;
    private int videoHeight = 144;
    /**
     * Surface of the camera preview. surfaceCreated stores it and surfaceDestroyed clears it, and
     * initializeVideo refuses to start without it.
     */
    SurfaceHolder surfaceHolder = null;
    private MediaRecorder mediaRecorder = null;
    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    View anchorView = null;
    LocationManager locationManager = null;
    /**
     * Server end of the socket pair. The MediaRecorder writes its output into this socket's file
     * descriptor.
     */
    LocalSocket acceptedSocket = null;
    /**
     * Listens on the abstract local name "Mizudroid" just long enough for clientSocket to connect.
     * stopVideoRecording closes it, and only then can the name be bound again.
     */
    LocalServerSocket serverSocket = null;
    /**
     * While false, startVideoPreview builds the socket pair and starts recording, and
     * surfaceChanged may start the recorder.
     */
    boolean videoInitialized = false;
    boolean videoRunning = true;
    /**
     * Chooses the camera path in initializeVideo. It starts true and each tap on the preview flips
     * it.
     */
    boolean useFrontCamera = true;
    Camera camera = null;
    /**
     * Chooses the target width in initializeVideo: 4 gives 176, 8 gives 640, 10 gives 900, 15
     * gives 1600, and any other value gives 352.
     */
    int videoQuality = 0;
    int videoLevel = 126;
    // RTP payload type of the recorder's video (VideoRecorderThread): H.263, the static type 34 of
    // RFC 3551, as the recorder's default encoder and its 176x144 default size are
    int defaultVideoValue = 34;

    static {

        // The ContactsContract classes are reached by reflection, and only on API 5 (ECLAIR) or
        // later, so the class still loads on older platforms where they are missing. Fields are
        // filled one after another, so a failure part way through leaves the earlier ones set and
        // the rest at their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                Class PhoneDataClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                phoneNumberColumn = (String)PhoneDataClass.getField("NUMBER").get(PhoneDataClass);
                phoneContentUri = (Uri)PhoneDataClass.getField("CONTENT_URI").get(PhoneDataClass);
                phoneDisplayNameColumn = (String)PhoneDataClass.getField("DISPLAY_NAME").get(PhoneDataClass);
                phoneContactIdColumn = (String)PhoneDataClass.getField("CONTACT_ID").get(PhoneDataClass);

                Class ImDataClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Im");
                imDisplayNameColumn = (String)ImDataClass.getField("DISPLAY_NAME").get(ImDataClass);
                imContactIdColumn = (String)ImDataClass.getField("CONTACT_ID").get(ImDataClass);
                imDataColumn = (String)ImDataClass.getField("DATA").get(ImDataClass);

                Class DataClass = Class.forName("android.provider.ContactsContract$Data");
                dataContentUri = (Uri)DataClass.getField("CONTENT_URI").get(DataClass);
                dataContactIdColumn = (String)DataClass.getField("CONTACT_ID").get(DataClass);
                dataMimetypeColumn = (String)DataClass.getField("MIMETYPE").get(DataClass);

                Class PhotoClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Photo");
                photoColumn = (String)PhotoClass.getField("PHOTO").get(PhotoClass);
                photoContentItemType = (String)PhotoClass.getField("CONTENT_ITEM_TYPE").get(PhotoClass);

            } catch (Throwable ie) {
                // The failure is only logged; lookups then run with whatever column names were
                // filled.
                CommonGui.getInstance().log(3, "ERROR, call Throwable at contacts class loader: " + ie.toString() );
            }
        }

    }

    /**
     * Empty; all setup happens in onCreate, because an Activity cannot use its window or resources
     * in the constructor.
     */
    public Call() {

    }

    /**
     * Resets the recorder, then releases the camera before releasing the recorder itself; on API 8
     * and above the camera is first passed to CameraReconnector. The camera is released only while
     * a recorder exists. Afterwards both fields are null, so initializeVideo will create fresh
     * instances. Exceptions are logged, not thrown.
     */
    private void releaseMediaRecorder() {
        try {
            CommonGui.getInstance().logMessage("EVENT, videocamera Releasing media recorder.", 5);
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                if (camera != null) {
                    if(CommonGui.getApiLevel() >= 8)	CameraReconnector.reconnectCamera(camera);
                    camera.release();
                    camera = null;
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "videocamera releaseMediaRecorder", th);
        }
    }

    /**
     * Switches the screen to video and starts the camera pipeline. It forces speaker mode, keeps
     * the screen on and swaps the contact details for the video layout. It hooks the preview
     * surface, then builds the socket pair and starts the recorder and its threads once, while
     * videoInitialized is false. Finally it restarts the timer. The inner blocks have their own
     * catches, so a failure in one still lets the later steps run.
     */
    private void startVideoPreview() {

        try {
            CommonGui.getInstance().log(5, "EVENT, video VideoStartPreview");
            Call.videoActive = true;
            videoRunning = true;

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                PhoneService.instance.sipStack.setSpeakerMode(true);

                // Starting video on a call that was not flagged as a video call is only logged as
                // an error; the preview still starts.
                if ((videoCallFlag == null || !videoCallFlag.equals("true")) && PhoneService.instance.sipStack.core != null) {
                    PhoneCore.getInstance().log(2, "ERROR, use the API VideoCall!", false);
                }
            }

            try {
                CommonGui.getInstance().logMessage("EVENT, videocamera onCreate", 5);
                timerHandler = new TimerHandler();
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

                try {
                    Window win = getWindow();
                    // The keep-screen-on flag is added only when it is missing.
                    if ((win.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                    	win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } catch (Throwable th) {
                    CommonGui.getInstance().logError(2, "videocamera setScreenOnFlag", th);
                }

                contactDetailsLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);

                cameraPreview = (VideoPreview)findViewById(R.id.camera_preview);
                // 1.2222222 is 176/144, the width-to-height ratio of the default 176x144 video
                // size.
                cameraPreview.setAspectRatio(1.2222222f);

                SurfaceHolder mSurfaceHolder = cameraPreview.getHolder();
                mSurfaceHolder.addCallback(this);
                // Push-buffer surfaces are what camera previews needed on old platforms; from API
                // 11 the type is ignored and set automatically.
                mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                recordingTimeView = (TextView)findViewById(R.id.recording_time);
                fpsView = (TextView)findViewById(R.id.fps);
                videoFrame = (VideoView)findViewById(R.id.video_frame);

                // The elapsed time shown by TimerHandler counts from the moment the preview
                // starts, not from the start of the call.
                callStartTime = PhoneCore.currentTimeMillis();

                // A tap on the video area shows the hang-up button for 4 seconds.
                videoLayout.setOnClickListener(new VideoTapClickListener(this));

            } catch (Throwable th) {
                CommonGui.getInstance().logError(2, "videocamera onCreate", th);
            }

            try {
                CommonGui.getInstance().logMessage("EVENT, videocamera onResume", 5);

                if (videoInitialized == false) {

                    // The local socket pair. The server binds the abstract name, the client
                    // connects, and accept returns at once because the connection is already
                    // pending. Both ends get 500000-byte buffers. Any failure here returns before
                    // the camera is touched, for example when the name is still bound by an
                    // earlier session that was never stopped.
                    clientSocket = new LocalSocket();
                    try {
                        serverSocket = new LocalServerSocket("Mizudroid");
                        clientSocket.connect(new LocalSocketAddress("Mizudroid"));
                        clientSocket.setReceiveBufferSize(500000);
                        clientSocket.setSendBufferSize(500000);

                        acceptedSocket = serverSocket.accept();
                        acceptedSocket.setReceiveBufferSize(500000);
                        acceptedSocket.setSendBufferSize(500000);

                    } catch (Throwable ie) {
                        CommonGui.getInstance().logError(2, "ERROR, videocamera onResume", ie);
                        return;
                    }

                    try {
                        cameraInUse = true;
                    } catch (Throwable util) {
                        cameraInUse = false;
                    }

                    cameraPreview.setVisibility(View.VISIBLE);

                    // Skipped while a recorder is already running. If the surface does not exist
                    // yet, initializeVideo returns false here and surfaceChanged starts the
                    // recorder once the surface appears.
                    if (mediaRecording == false) {
                        initializeVideo();
                    }

                    try {
                        CommonGui.getInstance().logMessage("EVENT, videocamera startVideoRecording", 5);
                        // VideoThread only schedules the first timer tick. VideoRecorderThread is
                        // started with this activity as its argument.
                        videoThread = new VideoThread();
                        videoThread.start();
                        new VideoRecorderThread(this).start();
                    } catch (Throwable th) {
                        CommonGui.getInstance().logError(2, "videocamera startVideoRecording", th);
                    }

                }

                // Removing pending tick messages before sending a new one keeps a single tick
                // chain, so the label is not updated twice per second.
                recordingTimeView.setText("");
                recordingTimeView.setVisibility(View.VISIBLE);
                timerHandler.removeMessages(timerMessage);
                timerHandler.sendEmptyMessage(timerMessage);

            } catch (Throwable th) {
                CommonGui.getInstance().logError(2, "videocamera onResume", th);
            }

        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "videocamera VideoStartPreview", th);
        }

    }

    /**
     * Makes a bitmap background tile in both directions. Drawables that are not BitmapDrawable are
     * left as they are. mutate() gives this view its own drawable state, so other views that share
     * the same resource keep their tiling. A null view is caught and logged.
     */
    public static void FixBackgroundRepeat(View view) {

        try {
            Drawable bg = view.getBackground();
            if (bg != null) {
                if (bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate(); // make sure that we aren't sharing state anymore
                    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "call FixBackgroundRepeat", th);
        }

    }

    /**
     * Closes the cursor while ignoring null and any error on close, so cleanup in finally blocks
     * cannot throw.
     */
    private static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null)	cursor.close();
        } catch (Throwable th) { }
    }

    /**
     * Looks up a display name for a number or SIP URI in four stages, and stops at the first one
     * that finds a non-empty name: an exact phone-number match in the contacts, an exact
     * case-insensitive key match in the sip URI cache, a loose SQL phone match, and a loose cache
     * match. Cache entries have the form "key#_#name". With no match it returns the trimmed number
     * when forCache is true, and "" otherwise. The number may come back lowercased if the last
     * stage ran.
     */
    public static String getContactNameFromNumber(String number, boolean forCache) {

        String name = "";
        Cursor cursor = null;
        boolean found = false;
        String nospaces = "";

        try {
            // external phone number, need to lookup the contact
            if (number == null || number.trim().length() <= 0) {
                // Null or blank input gives "" at once, even when forCache is set.
                return "";
            }
            nospaces = number.trim();

            // Exact equality with the trimmed number. Only the first row's name is used.
            cursor = MyApplication.getAppContext().getContentResolver().query(phoneContentUri, new String[] { phoneDisplayNameColumn }, phoneNumberColumn + " = ?", new String[] { nospaces }, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(phoneDisplayNameColumn));
                if (name != null && name.length() > 0) {
                    found = true;
                }
            }
            closeCursor(cursor);
            cursor = null;

            if (!found) {
                // The cache is loaded on demand the first time it is found empty; both cache
                // stages share the same load.
                if(CommonGui.sipUriCache == null || CommonGui.sipUriCache.size() <= 0 )	CommonGui.getInstance().loadSipUrisCache();

                if(CommonGui.sipUriCache != null && CommonGui.sipUriCache.size() > 0) {
                    String lowerNumber = nospaces.toLowerCase();
                    int size = CommonGui.sipUriCache.size();
                    for(int i = 0; i < size; i++) {
                        String element = CommonGui.sipUriCache.get(i);
                        // indexOf greater than 0 also rejects entries that start with the
                        // separator, which would have an empty key.
                        if(element != null && element.indexOf("#_#") > 0) {
                            String robot = element.substring(0, element.indexOf("#_#")).toLowerCase().trim();
                            // Same length and a match at index 0 mean the two strings are equal;
                            // both sides are lowercased, so "Bob@Example" matches an entry keyed
                            // "bob@example".
                            if (robot.length() == lowerNumber.length() && robot.indexOf(lowerNumber) == 0) {
                                // The name is everything after the three-character "#_#"
                                // separator, trimmed.
                                name = element.substring(element.indexOf("#_#") + 3, element.length()).trim();
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!found) {

                // Loose phone match. The number may end with the stored number, or the stored
                // number may end with it, each only when both sides are long enough (more than 5
                // or 6 characters). It also tries the variants with a leading "+" or "00". The eight
                // arguments fill the "?" placeholders in order.
                cursor = MyApplication.getAppContext().getContentResolver().query(phoneContentUri, new String[] { phoneDisplayNameColumn },
                        "(LENGTH(" + phoneNumberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' || " + phoneNumberColumn + ") OR " +
                        "(LENGTH(" + phoneNumberColumn + ") > 5 AND LENGTH(?) > 6 AND " + phoneNumberColumn + " LIKE ?) OR " +
                        "? = '+' || " + phoneNumberColumn + " OR " +
                        "? = '00' || " + phoneNumberColumn + " OR " +
                        phoneNumberColumn + " = '+' || ?" + " OR " +
                        phoneNumberColumn + " = '00' || ?",
                        new String[] { nospaces, nospaces, nospaces, "%" + nospaces, nospaces, nospaces, nospaces, nospaces }, null);
                // Only the first row is read. Example: stored "5551234567" (10 characters) and
                // input "15551234567" (11 characters) match through the first clause, since 10 >
                // 6, 11 > 5 and the input ends with the stored number.
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(phoneDisplayNameColumn));
                    if (name != null && name.length() > 0) {
                        found = true;
                    }
                }
                closeCursor(cursor);
                cursor = null;
            }

            if (!found) {

                if(CommonGui.sipUriCache == null || CommonGui.sipUriCache.size() <= 0 )	CommonGui.getInstance().loadSipUrisCache();

                if(CommonGui.sipUriCache != null && CommonGui.sipUriCache.size() > 0) {
                    // Lowercasing nospaces here also changes the value returned for forCache when
                    // no stage matches.
                    nospaces = nospaces.toLowerCase();
                    int length = nospaces.length();
                    int size = CommonGui.sipUriCache.size();
                    for(int idx2 = 0; idx2 < size; idx2++) {
                        String element = CommonGui.sipUriCache.get(idx2);
                        if(element != null && element.indexOf("#_#") > 0) {
                            String robot = element.substring(0, element.indexOf("#_#"));
                            if (robot != null) {
                                robot = robot.toLowerCase().trim();

                                // Unlike the SQL stage, these tests look for the string anywhere,
                                // not just at the end. Example: input "1234567" (7 characters,
                                // more than 5) and key "user1234567" (11 characters, more than 6)
                                // match through the first clause because the key contains the
                                // input.
                                if ((robot.length() > 6 && length > 5 && robot.indexOf(nospaces) >= 0) ||
                                        (robot.length() > 5 && length > 6 && nospaces.indexOf(robot) >= 0) ||
                                        nospaces.equals("+" + robot) || nospaces.equals("00" + robot) || robot.equals("+" + nospaces) ||
                                        robot.equals("00" + nospaces)) {
                                    name = element.substring(element.indexOf("#_#") + 3, element.length()).trim();
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (found && name != null && name.length() > 0) {
                return name;
            }

            // without a match the number itself is kept when requested
            if (forCache) {
                // nospaces is the trimmed number, lowercased when the last cache stage ran with a
                // non-empty cache.
                return nospaces;
            }

            return "";

        } catch (Throwable e) {
            // After an exception, name is returned as it stood, possibly "".
            CommonGui.getInstance().logError(3, "call GetContactNameFromNumber", e);
        } finally {
            closeCursor(cursor);
        }

        return name;
    }

    /**
     * Searches contacts database for number
     *
     * @param number
     * @return contact id if found
     */

    public static String getContactIdFromNumber(String number) {

        // Builds three search variants from the number: fullNumber without "+", shrttr without its
        // first character when longer than 4, then without one more leading "0" when still longer
        // than 4, and cleaned as shrttr without dashes, spaces and parentheses. Example: "0044
        // 1234567" gives "0044 1234567", then "044 1234567" and "44 1234567", and finally
        // "441234567". A null number throws into the catch, and "" is returned.
        String id = "";
        Cursor contacts = null;
        Cursor cursor = null;
        boolean found = false;

        try {
            String fullNumber = number.replace("+", "").trim();

            String shrttr = "";
            if(fullNumber.length() > 4)	shrttr = fullNumber.substring(1).trim();
            else	shrttr = fullNumber;
            if(shrttr.length() > 4 && shrttr.charAt(0) == '0')	shrttr = shrttr.substring(1).trim();

            String cleaned = shrttr.replace("-", "").replace(" ", "").replace("(", "").replace(")", "").trim();

            if(CommonGui.getApiLevel() >= 5) {
                // On API 5 and above the phone table is searched for numbers ending in any
                // variant, and the first row's contact id is used.
                contacts = MyApplication.getAppContext().getContentResolver().query(phoneContentUri,
                        new String[] { phoneContactIdColumn },
                        phoneNumberColumn + " LIKE ? OR " +
                                phoneNumberColumn + " LIKE ? OR " +
                                phoneNumberColumn + " LIKE ?",
                        new String[] { "%" + fullNumber, "%" + shrttr, "%" + cleaned }, null);
                if (contacts != null && contacts.moveToFirst()) {
                    id = contacts.getString(contacts.getColumnIndex(phoneContactIdColumn));
                    if (id != null && id.length() > 0) {
                        found = true;
                    }
                }
                closeCursor(contacts);
                contacts = null;

                if (!found) {
                    // If no phone number matches, IM data rows are tried. These patterns have no
                    // "%", so each variant must match the whole data value, with LIKE ignoring
                    // ASCII case.
                    cursor = MyApplication.getAppContext().getContentResolver().query(dataContentUri,
                            new String[] { imContactIdColumn },
                            imDataColumn + " LIKE ? OR " +
                                    imDataColumn + " LIKE ? OR " +
                                    imDataColumn + " LIKE ?",
                            new String[] { fullNumber, shrttr, cleaned }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        id = cursor.getString(cursor.getColumnIndex(imContactIdColumn));
                        if (id != null && id.length() > 0) {
                            found = true;
                        }
                    }
                    closeCursor(cursor);
                    cursor = null;
                }
            } else {
                // Older platforms use the legacy Contacts tables with a contains-match on
                // fullNumber only, first in phone numbers, then in contact methods.
                contacts = MyApplication.getAppContext().getContentResolver().query(Contacts.Phones.CONTENT_URI, new String[] { "person" }, "number LIKE ?", new String[] { "%" + fullNumber + "%" }, null);
                if (contacts != null && contacts.moveToFirst()) {
                    id = contacts.getString(contacts.getColumnIndex("person"));
                    if (id != null && id.length() > 0) {
                        found = true;
                    }
                }
                closeCursor(contacts);
                contacts = null;

                if (!found) {
                    cursor = MyApplication.getAppContext().getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, new String[] { "person" }, "data LIKE ?", new String[] { "%" + fullNumber + "%" }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        id = cursor.getString(cursor.getColumnIndex("person"));
                        if (id != null && id.length() > 0) {
                            found = true;
                        }
                    }
                    closeCursor(cursor);
                    cursor = null;
                }
            }

            if (found && id != null && id.length() > 0) {
                return id;
            }
            return "";

        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "call GetContactIdFromNumber", e);
        } finally {
            closeCursor(contacts);
            closeCursor(cursor);
        }

        return id;

    }

    /**
     * phase and windowPhase record how far setup got, so the error logs show which step failed.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int phase = 4;
        int windowPhase = -1;
        try {
            super.onCreate(savedInstanceState);

            CommonGui.getInstance().log(4, "EVENT, call onCreate called");
            CommonGui.getInstance().log(3, "EVENT, call onCreate set closeCallAtivity to FALSE");
            // A new call screen cancels any close request still pending from an earlier call.
            PhoneService.isCloseCallPending = false;

            // On API 5 and above the window may dismiss the keyguard and show over the lock screen
            // when the stack's showWhenLocked is set, always turns the screen on, and stays on
            // when screenMode is above 3.
            if (CommonGui.getApiLevel() > 4) {
                if (PhoneService.getSipStack().showWhenLocked) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                windowPhase = 1;
                if (PhoneService.getSipStack().screenMode > 3) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            windowPhase = 2;
            CommonGui.getInstance().setWindowFeatures(this);
            windowPhase = 3;

        } catch (Throwable th) {
            CommonGui.getInstance().logError(3, "call onCreate config window " + Integer.toString(windowPhase), th);
        }

        try {
            // Without the layout every later findViewById would return null, so onCreate stops
            // here.
            setContentView(R.layout.call);
        } catch (Throwable th) {
            CommonGui.getInstance().logError(3, "call onCreate " + Integer.toString(windowPhase), th);
            return;
        }

        try {
            CommonGui.getInstance().setCurrentTheme(this, "");

            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.header_call_info);
            try {
                // The header color is read only on API 11 and above and only from a ColorDrawable;
                // otherwise headerBackgroundColor stays 0.
                if (CommonGui.getApiLevel() >= 11) {

                    Drawable ldb = headerLayout.getBackground();
                    if (ldb instanceof ColorDrawable) {
                        ColorDrawable cd = (ColorDrawable)ldb;
                        headerBackgroundColor = cd.getColor();
                    }
                }
            } catch (Throwable tho) {
                CommonGui.getInstance().logError(2, "call create set header background color", tho);
            }

            CommonGui.setActivityScreenOrientation(this);

            phase = 5;
            CommonGui.getInstance().setLogoActionbar(this);

            phase = 6;
            statusView = (TextView)findViewById(R.id.status);
            calledCallerView = (TextView)findViewById(R.id.calledcaller);
            timeView = (TextView)findViewById(R.id.time);

            phase = 7;
            // Set before the splash branch, so onActivityResult and ContactDetailsTask can find
            // this instance even when the splash runs first.
            activeInstance = this;

            // When the splash screen is enabled and PhoneCore.brandId is 35, the splash runs first
            // with a display time of "10000". The rest of the setup happens in onActivityResult
            // under splashRequestCode, with startCallActivity first and initializeNumpad second.
            if (PhoneService.isSplashScreenEnabled && PhoneCore.brandId == 35) {

                Intent splashActivity = new Intent(this, SplashScreen.class);
                splashActivity.putExtra("displaytime", "10000");
                startActivityForResult(splashActivity, splashRequestCode);
                return;

            }

            // The numpad is wired before startCallActivity so its buttons work as soon as the call
            // screen shows.
            this.initializeNumpad();

            startCallActivity("onCreate");

        } catch (Throwable th) {
            CommonGui.getInstance().logError(3, "call onCreate " + Integer.toString(phase), th);
        }

    }

    /**
     * Applies the current intent to the screen. It reads the extras, looks up and styles the
     * views, wires every button, and then either places the outgoing call, shows the incoming
     * controls, or finishes on an unknown call type. Last, it starts a new ContactDetailsTask.
     * onCreate, onNewIntent and the splash result all call it, so the listeners are set again each
     * time. The from argument appears only in the log.
     */
    private void startCallActivity(String from) {
        int phase = 0;
        try {
            CommonGui.getInstance().logMessage("EVENT, call StartCallActivity invokedfrom: " + from, 5);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Missing extras leave the number null. The type is replaced only when the extra
                // is non-empty, so an earlier static value survives an intent without one.
                callNumber = extras.getString("number");
                if (extras.getString("type") != null && extras.getString("type").length() > 0) {
                    callType = extras.getString("type");
                }

                contactId = extras.getString("id");
                callerName = extras.getString("name");
                moreNumbers = extras.getString("morenumbers");

                videoCallFlag = extras.getString("isvideocall");

            }
            // The number is stored as the redial target before it is processed further, so even a
            // null number is saved.
            CommonGui.getInstance().saveParameter("redial", callNumber);

            phase = 2;

            if (callType != null && callType.length() > 0) {
                PhoneService.callerInfo = callType;
            }

            if (callNumber != null && callNumber.length() > 0) {

                if (PhoneService.instance != null) {
                    // When the service is running, the number is replaced by what
                    // PhoneService.getParameter returns for it, and that value also becomes
                    // PhoneService.lastPresence.
                    callNumber = PhoneService.getParameter(callNumber);
                }
                PhoneService.lastPresence = callNumber;

            }

            phase = 3;
            acceptButton = (ImageButton)findViewById(R.id.accept);
            rejectButton = (ImageButton)findViewById(R.id.reject);
            muteLayout = (LinearLayout)findViewById(R.id.mute);
            holdLayout = (LinearLayout)findViewById(R.id.hold);
            speakerLayout = (LinearLayout)findViewById(R.id.speaker);
            bluetoothLayout = (LinearLayout)findViewById(R.id.bluetooth);

            mutePressedLayout = (LinearLayout)findViewById(R.id.mute_pressed);
            holdPressedLayout = (LinearLayout)findViewById(R.id.hold_pressed);
            speakerPressedLayout = (LinearLayout)findViewById(R.id.speaker_pressed);
            bluetoothPressedLayout = (LinearLayout)findViewById(R.id.bluetooth_pressed);

            transferButton = (ImageButton)findViewById(R.id.transfer);
            conferenceButton = (ImageButton)findViewById(R.id.conference);
            numpadButton = (ImageButton)findViewById(R.id.numpad);
            videoButton = (ImageButton)findViewById(R.id.video);
            chatButton = (ImageButton)findViewById(R.id.chat);
            moreButton = (ImageButton)findViewById(R.id.more);

            hangupButton = (ImageButton)findViewById(R.id.hangup);
            hangupVideoButton = (ImageButton)findViewById(R.id.hangup_video);

            contactImageView = (ImageView)findViewById(R.id.contact_image);
            videoLayout = (RelativeLayout)findViewById(R.id.video_layout);

            hangupLayout = (TableRow)findViewById(R.id.hangup_layout);
            incomingLayout = (TableRow)findViewById(R.id.incoming_layout);

            phase = 4;
            callFunctionsLayout = (TableRow)findViewById(R.id.call_functions_layout);
            CommonGui.getInstance().setBackgroundPattern(this, callFunctionsLayout, 2);

            phase = 5;
            incomingVideoLayout = (TableRow)findViewById(R.id.incoming_video_layout);
            acceptVideoCheckbox = (CheckBox)findViewById(R.id.accept_video);

            contactDetailsLayout = (LinearLayout)findViewById(R.id.contact_details);

            otherPartyNumberView = (TextView)findViewById(R.id.otherparty_number);
            otherPartyNameView = (TextView)findViewById(R.id.otherparty_name);
            otherPartyNameFromContactsView = (TextView)findViewById(R.id.otherparty_name_fromcontacts);
            dtmfDisplay = (TextView)findViewById(R.id.dtmfdisplay);

            dtmfLayout = (LinearLayout)findViewById(R.id.dtmf_layout);
            dtmfInput = (EditText)findViewById(R.id.dtmf_input);
            sendDtmfButton = (ImageButton)findViewById(R.id.btn_send_dtmf);
            callMainScroll = (ScrollView)findViewById(R.id.call_main);

            phase = 6;
            // With a DTMF input mode above 0, the text field for typing tones is shown and
            // focused.
            if (PhoneCore.dtmfInputMode > 0) {
                if(dtmfLayout != null)	dtmfLayout.setVisibility(View.VISIBLE);
                else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity dtmfLay is NULL");
                if(dtmfInput != null)	dtmfInput.requestFocus();
                else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity dtmfInput is NULL");
            }

            phase = 7;
            // call functions background
            FixBackgroundRepeat(findViewById(R.id.hangup_layout));
            FixBackgroundRepeat(findViewById(R.id.call_functions_layout));
            FixBackgroundRepeat(findViewById(R.id.accept_layout));
            FixBackgroundRepeat(findViewById(R.id.reject_layout));
            FixBackgroundRepeat(findViewById(R.id.numpad_call));

            try {
                // On API 24 and above, the theme attribute bgColorDark resolves to a style whose
                // background color is applied to the main scroll view. The hex string gets an "FF"
                // alpha when it has 6 or 7 digits. For example, 0x00123456 becomes "123456", then
                // "#FF123456". A color of 0xFF202020 stays "#ff202020". If the style has no color,
                // the default -1 gives "#ffffffff". A resolved id must be positive before it is
                // used.
                if(CommonGui.getApiLevel() >= 24){
                    TypedValue tv = new TypedValue();
                    getTheme().resolveAttribute(R.attr.bgColorDark, tv, true);
                    int or = tv.data;

                    if(or > 0 && callMainScroll != null) {
                        TypedArray typedArray = obtainStyledAttributes( or, new int[]{ android.R.attr.background });
                        String hexcolor = Integer.toHexString(typedArray.getColor(0, -1));
                        if(hexcolor != null && hexcolor.length() > 0) {
                            hexcolor = hexcolor.replace("#", "");
                            if(hexcolor.length() < 8 && hexcolor.length() > 5)	hexcolor = "FF" + hexcolor;
                            hexcolor = "#" + hexcolor;
                            callMainScroll.setBackgroundColor(Color.parseColor(hexcolor));
                        }
                        typedArray.recycle();
                    }
                }
            } catch (Throwable th) { CommonGui.getInstance().logError(2, "call FixBackgroundColor", th); }

            phase = 8;
            encryptIcon = (ImageView)findViewById(R.id.encrypt_icon_call);
            encryptIconProbably = (ImageView)findViewById(R.id.encrypt_icon_call_probably);

            // When PhoneCore.brandId is 60, the caller and time texts are drawn in white.
            if (PhoneCore.brandId == 60) {
                calledCallerView.setTextColor(Color.parseColor("#FFFFFF"));
                timeView.setTextColor(Color.parseColor("#FFFFFF"));
                otherPartyNumberView.setTextColor(Color.parseColor("#FFFFFF"));
                otherPartyNameView.setTextColor(Color.parseColor("#FFFFFF"));
                otherPartyNameFromContactsView.setTextColor(Color.parseColor("#FFFFFF"));
            }

            // With limited features and PhoneCore.brandId 18, transfer and conference are hidden.
            if (PhoneCore.limitedFeatures && PhoneCore.brandId == 18) {
                if(transferButton != null)	transferButton.setVisibility(View.GONE);
                else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnTransfer is NULL");
                if(conferenceButton != null)	conferenceButton.setVisibility(View.GONE);
                else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnConference is NULL");
            }

            // The proximity sensor is used only when proximitySensor is 1 and the screen is not
            // forced on (screenMode below 4).
            if (PhoneService.getSipStack().proximitySensor == 1 && PhoneService.getSipStack().screenMode < 4) {
                try {

                    sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
                    if(sensorManager != null) {
                        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                        if(proximitySensor != null) {
                            sensorManager.registerListener(this, proximitySensor,  SensorManager.SENSOR_DELAY_NORMAL);

                            // 4 is used when the sensor reports a maximum range above 4; otherwise
                            // 1. The next block repeats this so a valid range is set even if
                            // registration failed.
                            if(proximitySensor.getMaximumRange() > 4f)	proximityRange = 4f;
                            else proximityRange = 1f;
                        }
                    }
                } catch (Throwable th) {
                    CommonGui.getInstance().logError(4, "call create mProximity" + Integer.toString(Sensor.TYPE_PROXIMITY), th);
                    proximityRange = 1f;
                }

                try {
                    if(proximitySensor != null && proximitySensor.getMaximumRange() > 4f)	proximityRange = 4f;
                    else proximityRange = 1f;
                    // One device, identified by Build.PRODUCT, gets proximityDisabled set.
                    if(Build.PRODUCT.equalsIgnoreCase("SPH-M900"))	proximityDisabled = true;
                } catch (Throwable th) {
                    CommonGui.getInstance().logError(4, "call create mProximity" + Integer.toString(Sensor.TYPE_PROXIMITY), th);
                    proximityRange = 1f;
                }
            }

            CommonGui.getInstance().logMessage("EVENT, call created: " + callNumber, 5);

            // ContactDetailsTask checks this flag and skips updating the screen once the activity
            // has paused or stopped.
            PhoneService.isCallActivityOpen = true;
            ignoreCall = false;
            if(hangupButton != null)	hangupButton.setImageResource(R.drawable.btn_hangup_txt);
            else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnHangup2 is NULL");
            // Every pressed highlight starts transparent, showing mute, hold, speaker and
            // bluetooth as off for the new call.
            if(mutePressedLayout != null)	mutePressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnMutePressed2 is NULL");
            if(holdPressedLayout != null)	holdPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnHoldPressed2 is NULL");
            if(speakerPressedLayout != null)	speakerPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnSpeakerPressed2 is NULL");
            if(bluetoothPressedLayout != null)	bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnBluetoothPressed2 is NULL");
            // The default contact picture is chosen to contrast with the background: the black
            // picture on a white background, the white one otherwise.
            if(contactImageView != null) {
                if(CommonGui.getInstance().isBgColorWhite(this))	contactImageView.setImageResource(R.drawable.default_contact_img_black);
                else	contactImageView.setImageResource(R.drawable.default_contact_img_white);
            }

            phase = 11;
            if(hangupButton != null) {
                hangupButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hangup onclick");
                        Call.this.hangupCall();
                        CommonGui.getInstance().log(3, "EVENT, Hangup hangupPressedCount: " + Integer.toString(hangupPressCount));
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnHangup is NULL");
            if(hangupVideoButton != null) {
                hangupVideoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hangupvideo onclick");
                        Call.this.hangupCall();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnHangupVideo is NULL");

            phase = 12;
            if(acceptButton != null) {
                acceptButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity accept onclick");
                        // Stamps the user action 100 ms ahead of the current time.
                        PhoneService.lastUserActionTime = PhoneCore.currentTimeMillis() + 100;
                        Call.this.acceptCall();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnAccept is NULL");

            phase = 14;
            if(rejectButton != null) {
                rejectButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PhoneService.lastUserActionTime = PhoneCore.currentTimeMillis() + 100;
                        Call.this.rejectCall();
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity reject onclick");
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnReject is NULL");

            phase = 15;
            if(muteLayout != null) {
                muteLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity mute onclick");
                        // A negative direction makes mute read the "defmute" setting, 2 by
                        // default.
                        Call.this.mute(-5);
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnMute is NULL");

            phase = 16;
            if(holdLayout != null) {
                holdLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hold onclick");
                        Call.this.toggleHold();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnHold is NULL");

            phase = 17;
            if(speakerLayout != null) {
                speakerLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity speaker onclick");
                        Call.this.toggleSpeaker();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnSpeaker is NULL");

            phase = 18;
            if(conferenceButton != null) {
                conferenceButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity conference onclick");
                        Call.this.showConferenceDialog("");
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnConference is NULL");

            phase = 19;
            if(transferButton != null) {
                transferButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity transfer onclick");
                        Call.this.showTransferDialog("");
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnTransfer is NULL");

            phase = 110;
            if(numpadButton != null) {
                TableLayout numpad = (TableLayout)findViewById(R.id.numpad_call);
                CommonGui.getInstance().setBackgroundPattern(this, numpad, 1);
                numpadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity numpad onclick");
                        Call.this.toggleNumpad();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnNumpad is NULL");

            phase = 115;
            if(bluetoothLayout != null) {
                bluetoothLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity bluetooth onclick");
                        Call.toggleBluetooth();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnBluetooth is NULL");

            if(videoButton != null) {
                videoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity addstopvideo onclick");
                        Call.this.toggleVideo();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnVideo is NULL");

            if(chatButton != null) {
                chatButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity chat onclick");
                        Call.this.startChat(Call.callNumber, Call.callerName);
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnChat is NULL");

            if(moreButton != null) {
                moreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity more onclick");
                        moreClicked = true;
                        // The More button opens the options menu that onPrepareOptionsMenu builds.
                        Call.this.openOptionsMenu();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnMore is NULL");

            if(acceptVideoCheckbox != null) {
                acceptVideoCheckbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity acceptvideo onclick");
                        // The checkbox state is saved as the "video_accept_checkbox" parameter
                        // whenever it is tapped.
                        if (acceptVideoCheckbox.isChecked() == true) {
                            CommonGui.getInstance().saveParameter("video_accept_checkbox", "true");

                        } else {

                            CommonGui.getInstance().saveParameter("video_accept_checkbox", "false");
                        }
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener acceptVideoCheckbox is NULL");

            if(sendDtmfButton != null) {
                sendDtmfButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendDtmfClick();
                    }
                });
            } else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnSendDtmf is NULL");

            // Sends the typed tones on the Enter key. A null event, as from an IME action button,
            // is not handled. A key-down is consumed, so the Enter key-up that follows is the one
            // that sends. A repeated Enter does not send again.
            if(dtmfInput != null)        dtmfInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event == null) {
                        return false;
                    }
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getRepeatCount() == 0)) {
                        sendDtmfClick();
                        return true;
                    }
                    return false;
                }
            });
            else	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener dtmfInput is NULL");

            phase = 121;
            // Fall back to the values PhoneService kept from an earlier intent when this intent
            // supplied none.
            if (callType == null || callType.length() <= 0) {
                callType = PhoneService.callerInfo;
            }
            if (callNumber == null || callNumber.length() <= 0) {
                callNumber = PhoneService.lastPresence;
            }

            phase = 122;

            if(hangupLayout == null)	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity hangupLayout 3 is NULL");
            if(incomingLayout == null)	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity incomingLayout 3 is NULL");
            if(callFunctionsLayout == null)	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity callFunctionsLayout 3 is NULL");
            if(incomingVideoLayout == null)	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity incomingVideoLayout 3 is NULL");
            if(acceptVideoCheckbox == null)	CommonGui.getInstance().log(2, "ERROR, call StartCallActivity acceptVideoCheckbox 3 is NULL");

            // A null callType throws into the catch here, and startCallActivity stops.
            if (callType.equals("outgoing")) {

                hangupLayout.setVisibility(View.VISIBLE);
                incomingLayout.setVisibility(View.GONE);
                callFunctionsLayout.setVisibility(View.VISIBLE);
                incomingVideoLayout.setVisibility(View.GONE);

                addCallFunctions();

                // A reused activity that got a new intent does not dial again; the flag is cleared
                // right after.
                if(!fromNewIntent) {
                    if (PhoneCore.brandId == 28) {
                        // For PhoneCore.brandId 28, "+" and spaces are removed from the number
                        // before dialing.
                        callNumber = callNumber.replace("+", "").trim();
                        callNumber = callNumber.replace(" ", "").trim();
                    }
                    if(PhoneService.instance != null && PhoneService.instance.sipStack != null) {

                        // With extra numbers, the main number is dialed first, then each extra one
                        // after CommonGui.normalizeNumber2. Voice recording is started before each
                        // call when enabled. Every call uses mode 0, voice, even when the video
                        // flag is set.
                        if(moreNumbers != null && moreNumbers.length() > 0) {

                            if(SettingsCache.androidVoiceRecording)	PhoneService.instance.sipStack.startVoiceRecording("");
                            hangupPressCount = 0;
                            PhoneService.instance.initiateApiCall(callNumber, 0);

                            // This local array shadows the moreNumbers field of the same name.
                            String[] moreNumbers = this.moreNumbers.split(",");
                            if(moreNumbers != null && moreNumbers.length > 0) {
                                for(int idx = 0; idx < moreNumbers.length; idx++) {
                                    moreNumbers[idx] = CommonGui.normalizeNumber2(moreNumbers[idx]);
                                    if(SettingsCache.androidVoiceRecording)	PhoneService.instance.sipStack.startVoiceRecording("");
                                    PhoneService.instance.initiateApiCall(moreNumbers[idx], 0);
                                }
                            }

                        } else {

                            // For a single number, mode 1 starts a video call and opens the
                            // preview, and mode 0 starts a voice call.
                            if(SettingsCache.androidVoiceRecording)	PhoneService.instance.sipStack.startVoiceRecording("");
                            hangupPressCount = 0;

                            if (videoCallFlag != null && videoCallFlag.equals("true")) {

                                CommonGui.getInstance().log(5, "EVENT, video start video call");
                                PhoneService.instance.initiateApiCall(callNumber, 1);
                                startVideoPreview();

                            } else {
                                CommonGui.getInstance().log(5, "EVENT, start normal voice call");
                                PhoneService.instance.initiateApiCall(callNumber, 0);
                            }

                        }
                    } else {
                        // Logs which of the two is missing. If PhoneService.instance is null, the
                        // second check throws into the outer catch.
                        if(PhoneService.instance == null)	CommonGui.getInstance().log(2, "ERROR, cannot initiate call because PhoneService.instance is NULL");
                        if(PhoneService.instance.sipStack == null)	CommonGui.getInstance().log(2, "ERROR, cannot initiate call because sipStack is NULL");
                    }
                }
                fromNewIntent = false;
                // Two seconds after the outgoing call starts, a rating request is opened through
                // the rating URI. This happens only when the URI and the number are set, there is
                // no status suffix, and the stack reports that a rating is needed.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        try {

                            if( SettingsCache.ratingUri != null && SettingsCache.ratingUri.length() > 0 && callNumber != null && callNumber.length() > 0 && (statusSuffix == null || statusSuffix.length() <= 0) ) {

                                if(PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.needRatingRequest()) {
                                    CommonGui.getInstance().parseUri(SettingsCache.ratingUri, "", callNumber, "", "", "Call");
                                }
                            }

                        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call StartCallActivity inner run ", th); }
                    }
                }, 2000);

            } else if (callType.equals("incomming")) {

                // INVISIBLE keeps the hangup row's space, so the accept and reject row does not
                // shift the layout.
                hangupLayout.setVisibility(View.INVISIBLE);
                incomingLayout.setVisibility(View.VISIBLE);
                callFunctionsLayout.setVisibility(View.GONE);
                incomingVideoLayout.setVisibility(View.GONE);

            } else {
                CommonGui.getInstance().log(3, "EVENT, call finishing activity due to undefined call type(incoming/outgoing)");
                // An unknown call type closes the screen, but the lines below still run and start
                // a contact lookup.
                finish();
            }

            // A fresh task every time, since an AsyncTask can run only once; the static field then
            // points to the newest one.
            contactTask = new ContactDetailsTask();
            contactTask.execute(this);

        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call StartCallActivity " + Integer.toString(phase), th); }

    }

    /**
     * Static, so the menu and the bluetooth button can both call it. The current
     * isHeadsetConnected value is the route to switch to. When it is true, audioRoute becomes 8
     * unless it is already 10. When it is false, any route at 8 or above falls back to 4. The flag
     * is then flipped and the usage counter recorded. Without a stack nothing happens.
     */
    public static void toggleBluetooth() {
        try {
            if (PhoneService.instance != null) {
                if (PhoneService.instance.sipStack == null)	return;
                SipStackApi dssk = PhoneService.instance.sipStack;
                boolean actualHeadsetValue = PhoneService.instance.isHeadsetConnected;

                try {
                    if(dssk.core != null && dssk.core.engine != null) {
                        dssk.core.engine.log(5, "EVENT,apicall SetBluetooth " + (actualHeadsetValue == true ? "true" : "false"), false);
                        if(actualHeadsetValue == true) {
                            if(dssk.core.engine.audioRoute != 10)	dssk.core.engine.audioRoute = 8;
                        }
                        else if(dssk.core.engine.audioRoute >= 8)	dssk.core.engine.audioRoute = 4;
                        dssk.core.engine.applyAudioRoute();
                    }
                } catch(Throwable th) { SipStackApi.logEvent(2, "SIPStack SetBluetooth"); }

                PhoneService.instance.isHeadsetConnected = !PhoneService.instance.isHeadsetConnected;
                // The bluetooth switch also stamps PhoneService.lastCallStartTime with the current
                // time.
                PhoneService.lastCallStartTime = PhoneCore.currentTimeMillis();
                recordCallFunctionUsage(6);
            }

        } catch (Throwable e1) {
            CommonGui.getInstance().logError(2, "call EnableDisableBluetooth", e1);
        }
    }

    /**
     * Raises the usage counter of one call function in the stored "callfunctionsbtnusage" list and
     * records the function as the last clicked. Nothing happens while the list is missing or
     * empty. If any counter was beyond ±20 before the increment, every counter is halved by
     * integer division. For example, "3,0,21,1,0,0,0,0,0" with index 2 becomes 3,0,22,... and then
     * 1,0,11,0,0,0,0,0,0. Exactly nine values are written back, and a list with fewer entries
     * throws into the catch, so nothing is saved.
     */
    private static void recordCallFunctionUsage(int index) {

        int phase = 0;
        try {
            String cfUsage = CommonGui.getInstance().getParameter("callfunctionsbtnusage");
            if(cfUsage == null)	return;
            phase = 1;
            if(cfUsage.length() <= 0)	return;

            phase = 2;
            String[] values = cfUsage.split(",");

            phase = 3;
            int[] intValues = new int[values.length];
            boolean needDivide = false;

            phase = 4;
            for(int i = 0; i < values.length; i++) {
                intValues[i] = CommonGui.parseIntFlag(values[i], 0);
                // The overflow test uses the counters as read, before the increment below.
                if(intValues[i] > 20 || intValues[i] < -20)	needDivide = true;
            }

            phase = 5;
            switch(index) {
            case 0:
                intValues[0]++;
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "conference");
                break;
            case 1:
                intValues[1]++;
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "transfer");
                break;
            case 2:
                intValues[2]++;
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "mute");
                break;
            case 3:
                intValues[3]++;
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "hold");
                break;
            case 4:
                intValues[4]++;
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "speaker");
                break;
            case 5:
                intValues[5]++;
                // The numpad stores an empty last-clicked value, so it is never pinned in
                // addCallFunctions; the numpad button is always shown anyway.
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "");
                break;
            case 6:
                intValues[6]++;
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "bluetooth");
                break;
            case 7:
                intValues[7]++;
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "chat");
                break;
            case 8:
                intValues[8]++;
                CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "video");
                break;
            }

            // halve all counters once one of them grows too large
            if(needDivide) {

                for(int x=0; x < intValues.length; x++) {
                    intValues[x] = intValues[x] / 2;
                }

            }

            phase = 6;
            cfUsage = String.valueOf(intValues[0]) + "," + String.valueOf(intValues[1]) + "," + String.valueOf(intValues[2]) + "," + String.valueOf(intValues[3])
                    + "," + String.valueOf(intValues[4]) + "," + String.valueOf(intValues[5]) + "," + String.valueOf(intValues[6]) + "," + String.valueOf(intValues[7]) + "," + String.valueOf(intValues[8]);

            phase = 7;
            CommonGui.getInstance().saveParameter("callfunctionsbtnusage", cfUsage);

        } catch (Throwable tho) { CommonGui.getInstance().logError(2, "call CFUsageClickCount (" + Integer.toString(phase) + ") ", tho); }

    }

    /**
     * Looks up the twelve keypad buttons, gives each the common selector, picks key images by
     * brand or theme, and makes each key send its digit or symbol through sendDtmf. The image
     * choice has its own catch, so a missing "theme" parameter only keeps the default images and
     * the keys still work. Themes not listed keep the default images.
     */
    private void initializeNumpad() {
        try {

            zeroButton = (ImageButton)findViewById(R.id.btn0);
            CommonGui.getInstance().setImageButtonSelector(this, zeroButton, 0);

            oneButton = (ImageButton)findViewById(R.id.btn1);
            CommonGui.getInstance().setImageButtonSelector(this, oneButton, 0);

            twoButton = (ImageButton)findViewById(R.id.btn2);
            CommonGui.getInstance().setImageButtonSelector(this, twoButton, 0);

            threeButton = (ImageButton)findViewById(R.id.btn3);
            CommonGui.getInstance().setImageButtonSelector(this, threeButton, 0);

            fourButton = (ImageButton)findViewById(R.id.btn4);
            CommonGui.getInstance().setImageButtonSelector(this, fourButton, 0);

            fiveButton = (ImageButton)findViewById(R.id.btn5);
            CommonGui.getInstance().setImageButtonSelector(this, fiveButton, 0);

            sixButton = (ImageButton)findViewById(R.id.btn6);
            CommonGui.getInstance().setImageButtonSelector(this, sixButton, 0);

            sevenButton = (ImageButton)findViewById(R.id.btn7);
            CommonGui.getInstance().setImageButtonSelector(this, sevenButton, 0);

            eightButton = (ImageButton)findViewById(R.id.btn8);
            CommonGui.getInstance().setImageButtonSelector(this, eightButton, 0);

            nineButton = (ImageButton)findViewById(R.id.btn9);
            CommonGui.getInstance().setImageButtonSelector(this, nineButton, 0);

            starButton = (ImageButton)findViewById(R.id.btnast);
            CommonGui.getInstance().setImageButtonSelector(this, starButton, 0);

            hashButton = (ImageButton)findViewById(R.id.btndiez);
            CommonGui.getInstance().setImageButtonSelector(this, hashButton, 0);

            if(this != null) {
                try {
                    // PhoneCore.brandId 55 uses the key images without lines; otherwise the
                    // "theme" parameter picks the image set.
                    if (PhoneCore.brandId == 55) {
                        zeroButton.setImageResource(R.drawable.btn_0_txt_noline);
                        oneButton.setImageResource(R.drawable.btn_1_txt_noline);
                        twoButton.setImageResource(R.drawable.btn_2_txt_noline);
                        threeButton.setImageResource(R.drawable.btn_3_txt_noline);
                        fourButton.setImageResource(R.drawable.btn_4_txt_noline);
                        fiveButton.setImageResource(R.drawable.btn_5_txt_noline);
                        sixButton.setImageResource(R.drawable.btn_6_txt_noline);
                        sevenButton.setImageResource(R.drawable.btn_7_txt_noline);
                        eightButton.setImageResource(R.drawable.btn_8_txt_noline);
                        nineButton.setImageResource(R.drawable.btn_9_txt_noline);

                        starButton.setImageResource(R.drawable.btn_ast_txt_noline);
                        hashButton.setImageResource(R.drawable.btn_diez_txt_noline);

                    } else {

                        String theme = CommonGui.getInstance().getParameter("theme");
                        if (theme.equals("10")) {

                            zeroButton.setImageResource(R.drawable.btn_0_txt_red);
                            oneButton.setImageResource(R.drawable.btn_1_txt_red);
                            twoButton.setImageResource(R.drawable.btn_2_txt_red);
                            threeButton.setImageResource(R.drawable.btn_3_txt_red);
                            fourButton.setImageResource(R.drawable.btn_4_txt_red);
                            fiveButton.setImageResource(R.drawable.btn_5_txt_red);
                            sixButton.setImageResource(R.drawable.btn_6_txt_red);
                            sevenButton.setImageResource(R.drawable.btn_7_txt_red);
                            eightButton.setImageResource(R.drawable.btn_8_txt_red);
                            nineButton.setImageResource(R.drawable.btn_9_txt_red);

                            starButton.setImageResource(R.drawable.btn_ast_txt_red);
                            hashButton.setImageResource(R.drawable.btn_diez_txt_red);

                        } else
                        if (theme.equals("11") || theme.equals("14") ) {

                            zeroButton.setImageResource(R.drawable.btn_0_txt_white);
                            oneButton.setImageResource(R.drawable.btn_1_txt_white);
                            twoButton.setImageResource(R.drawable.btn_2_txt_white);
                            threeButton.setImageResource(R.drawable.btn_3_txt_white);
                            fourButton.setImageResource(R.drawable.btn_4_txt_white);
                            fiveButton.setImageResource(R.drawable.btn_5_txt_white);
                            sixButton.setImageResource(R.drawable.btn_6_txt_white);
                            sevenButton.setImageResource(R.drawable.btn_7_txt_white);
                            eightButton.setImageResource(R.drawable.btn_8_txt_white);
                            nineButton.setImageResource(R.drawable.btn_9_txt_white);

                            starButton.setImageResource(R.drawable.btn_ast_txt_white);
                            hashButton.setImageResource(R.drawable.btn_diez_txt_white);

                        } else
                        if (theme.equals("12")) {

                            zeroButton.setImageResource(R.drawable.btn_0_txt_blue);
                            oneButton.setImageResource(R.drawable.btn_1_txt_blue);
                            twoButton.setImageResource(R.drawable.btn_2_txt_blue);
                            threeButton.setImageResource(R.drawable.btn_3_txt_blue);
                            fourButton.setImageResource(R.drawable.btn_4_txt_blue);
                            fiveButton.setImageResource(R.drawable.btn_5_txt_blue);
                            sixButton.setImageResource(R.drawable.btn_6_txt_blue);
                            sevenButton.setImageResource(R.drawable.btn_7_txt_blue);
                            eightButton.setImageResource(R.drawable.btn_8_txt_blue);
                            nineButton.setImageResource(R.drawable.btn_9_txt_blue);

                            starButton.setImageResource(R.drawable.btn_ast_txt_blue);
                            hashButton.setImageResource(R.drawable.btn_diez_txt_blue);

                        } else
                        if (theme.equals("15")) {

                            zeroButton.setImageResource(R.drawable.btn_0_txt_lgreen);
                            oneButton.setImageResource(R.drawable.btn_1_txt_lgreen);
                            twoButton.setImageResource(R.drawable.btn_2_txt_lgreen);
                            threeButton.setImageResource(R.drawable.btn_3_txt_lgreen);
                            fourButton.setImageResource(R.drawable.btn_4_txt_lgreen);
                            fiveButton.setImageResource(R.drawable.btn_5_txt_lgreen);
                            sixButton.setImageResource(R.drawable.btn_6_txt_lgreen);
                            sevenButton.setImageResource(R.drawable.btn_7_txt_lgreen);
                            eightButton.setImageResource(R.drawable.btn_8_txt_lgreen);
                            nineButton.setImageResource(R.drawable.btn_9_txt_lgreen);

                            starButton.setImageResource(R.drawable.btn_ast_txt_lgreen);
                            hashButton.setImageResource(R.drawable.btn_diez_txt_lgreen);

                        } else
                        if (theme.equals("17")) {

                            zeroButton.setImageResource(R.drawable.btn_0_txt_balck);
                            oneButton.setImageResource(R.drawable.btn_1_txt_balck);
                            twoButton.setImageResource(R.drawable.btn_2_txt_balck);
                            threeButton.setImageResource(R.drawable.btn_3_txt_balck);
                            fourButton.setImageResource(R.drawable.btn_4_txt_balck);
                            fiveButton.setImageResource(R.drawable.btn_5_txt_balck);
                            sixButton.setImageResource(R.drawable.btn_6_txt_balck);
                            sevenButton.setImageResource(R.drawable.btn_7_txt_balck);
                            eightButton.setImageResource(R.drawable.btn_8_txt_balck);
                            nineButton.setImageResource(R.drawable.btn_9_txt_balck);

                            starButton.setImageResource(R.drawable.btn_ast_txt_balck);
                            hashButton.setImageResource(R.drawable.btn_diez_txt_balck);

                        }

                    }
                } catch (Throwable th) {
                    CommonGui.getInstance().logError(2, "commongui SetNumpadImagesCall", th);
                }
            }

            zeroButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("0");
                }
            });

            oneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("1");
                }
            });

            twoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("2");
                }
            });

            threeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("3");
                }
            });

            fourButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("4");
                }
            });

            fiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("5");
                }
            });

            sixButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("6");
                }
            });

            sevenButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("7");
                }
            });

            eightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("8");
                }
            });

            nineButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("9");
                }
            });

            starButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("*");
                }
            });

            hashButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Call.this.sendDtmf("#");
                }
            });

        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call InitializeNumpad", th); }

    }

    /**
     * Rebuilds the call-function row from the usage counters. The numpad always comes first, then
     * the last-clicked function is pinned, then the functions with the highest counters. A More
     * button closes the row once enough buttons are shown. With the default counters and a low
     * video priority, the sort puts numpad 12, speaker 10, mute 9 and hold 8 first. With no last
     * click the loop shows numpad (already placed), then speaker, mute and hold, so hold's index
     * of 3 adds More. The row is numpad, speaker, mute, hold, More.
     */
    private void addCallFunctions() {
        int phase = 0;
        try {
            // Default counters in button order: conference, transfer, mute, hold, speaker, numpad,
            // bluetooth, chat, video.
            final String defaultCFOrder = "0,5,9,8,10,12,1,3,-2";
            String cfUsage = CommonGui.getInstance().getParameter("callfunctionsbtnusage");
            if(cfUsage == null || cfUsage.length() <= 0) {
                String cfOrderP = null;
                // Stacks at version 1400 or later start the conference counter at 0, older ones at
                // -2. substring(2) drops the leading "0," so the chosen value takes its place.
                if(PhoneService.getSipStack() != null && PhoneService.getSipStack().getVersion() >= 1400) {
                    cfOrderP = "0";
                }
                else	cfOrderP = "-2";
                cfUsage = cfOrderP + "," + defaultCFOrder.substring(2, defaultCFOrder.length());
                CommonGui.getInstance().saveParameter("callfunctionsbtnusage", cfUsage);
            }

            // the last counter is replaced by the current video priority
            int lastIndexOfComma = cfUsage.lastIndexOf(",") + 1;
            String fromUsage = cfUsage.substring(0, lastIndexOfComma) + CommonGui.getInstance().getVideoPriority(this);
            String[] values = fromUsage.split(",");

            String[] buttons = { "conference", "transfer", "mute", "hold", "speaker", "numpad", "bluetooth", "chat", "video" };

            int indexInOrder = 0;
            String tmp = "";
            String tmp2 = "";

            // A descending exchange sort. buttons is swapped together with values so each name
            // keeps its counter. Ties are not swapped, since the comparison is strict. Values that
            // do not parse count as 0.
            for(int i = 0; i < values.length; i++) {
                for(int j = i+1; j < values.length; j++) {
                    int valueA = 0;
                    int valueB = 0;
                    try {
                        valueA = CommonGui.parseIntFlag(values[i], 0);
                        valueB = CommonGui.parseIntFlag(values[j], 0);
                    } catch(Throwable tho) { CommonGui.getInstance().logError(2, "call CallfunctionUsage parseint", tho); }
                    if(valueA < valueB) {
                        tmp = values[i];
                        tmp2 = buttons[i];
                        values[i] = values[j];
                        values[j] = tmp;
                        buttons[i] = buttons[j];
                        buttons[j] = tmp2;
                    }
                }
            }

            phase = 10;
            for(int j = 0; j < values.length; j++) {
                CommonGui.getInstance().log(5, "cfusage " + buttons[j] + ": " + values[j]);
            }

            String lastClicked = CommonGui.getInstance().getParameter("callfunctions_lastclicked");
            if(lastClicked == null)	lastClicked = "";
            // Four functions are considered without a pinned last click, and three with one, so
            // the row keeps the same length. With nine counters the More button is always allowed.
            int displayedNumberOfElements = lastClicked.length() > 0 ? 3 : 4;
            if(displayedNumberOfElements > values.length)	displayedNumberOfElements = values.length;
            boolean displayMoreButton = values.length > displayedNumberOfElements;

            for(int x = 0; x < values.length; x++) {
                CommonGui.getInstance().log(2, "EVENT, AddCallFunctions: " + buttons[x] + " - " + values[x]);
            }
            CommonGui.getInstance().log(2, "EVENT, AddCallFunctions: lastclicked: " + lastClicked);

            // Feature levels below 6 offer only mute and chat. displayMoreButton keeps the value
            // computed from the nine counters.
            if(PhoneCore.featureLevel < 6) {
                buttons = new String[] { "mute", "chat" };
                displayedNumberOfElements = 2;
            }

            // The row is emptied and rebuilt, so repeated calls do not stack buttons.
            callFunctionsLayout.removeAllViews();
            callFunctionsLayout.addView(numpadButton);
            numpadButton.setVisibility(View.VISIBLE);

            phase = 20;
            // The last-clicked function goes right after the numpad, and indexInOrder becomes 1 so
            // the loop below allows two more buttons before More.
            if(lastClicked.length() > 0) {

                phase = 21;
                if(lastClicked.equals("conference")) {
                    phase = 22;
                    // A view can have only one parent, so any button already in the row is removed
                    // before it is added again; this also moves a repeat to the end.
                    if(callFunctionsLayout.findViewById(R.id.conference) != null)	callFunctionsLayout.removeView(conferenceButton);
                    callFunctionsLayout.addView(conferenceButton);
                    conferenceButton.setVisibility(View.VISIBLE);
                    indexInOrder = 1;
                }

                if(lastClicked.equals("transfer")) {
                    phase = 23;
                    if(callFunctionsLayout.findViewById(R.id.transfer) != null)	callFunctionsLayout.removeView(transferButton);
                    callFunctionsLayout.addView(transferButton);
                    transferButton.setVisibility(View.VISIBLE);
                    indexInOrder = 1;
                }

                if(lastClicked.equals("mute")) {
                    phase = 24;
                    if(callFunctionsLayout.findViewById(R.id.mute) != null)	callFunctionsLayout.removeView(muteLayout);
                    callFunctionsLayout.addView(muteLayout);
                    muteLayout.setVisibility(View.VISIBLE);
                    indexInOrder = 1;
                }

                if(lastClicked.equals("hold")) {
                    phase = 25;
                    if(callFunctionsLayout.findViewById(R.id.hold) != null)	callFunctionsLayout.removeView(holdLayout);
                    callFunctionsLayout.addView(holdLayout);
                    holdLayout.setVisibility(View.VISIBLE);
                    indexInOrder = 1;
                }

                if(lastClicked.equals("speaker")) {
                    phase = 26;
                    if(callFunctionsLayout.findViewById(R.id.speaker) != null)	callFunctionsLayout.removeView(speakerLayout);
                    callFunctionsLayout.addView(speakerLayout);
                    speakerLayout.setVisibility(View.VISIBLE);
                    indexInOrder = 1;
                }

                if(lastClicked.equals("bluetooth")) {
                    phase = 27;
                    if(callFunctionsLayout.findViewById(R.id.bluetooth) != null)	callFunctionsLayout.removeView(bluetoothLayout);
                    callFunctionsLayout.addView(bluetoothLayout);
                    bluetoothLayout.setVisibility(View.VISIBLE);
                    indexInOrder = 1;
                }

                if(lastClicked.equals("chat")) {
                    phase = 28;
                    if(callFunctionsLayout.findViewById(R.id.chat) != null)	callFunctionsLayout.removeView(chatButton);
                    callFunctionsLayout.addView(chatButton);
                    chatButton.setVisibility(View.VISIBLE);
                    indexInOrder = 1;
                }

                if(lastClicked.equals("video")) {
                    phase = 29;
                    if(callFunctionsLayout.findViewById(R.id.video) != null)	callFunctionsLayout.removeView(videoButton);
                    callFunctionsLayout.addView(videoButton);
                    videoButton.setVisibility(View.VISIBLE);
                    indexInOrder = 1;

                }

                phase = 40;

            }

            // Each added button raises indexInOrder. Once it passes 2 and More is allowed, the
            // More button is appended and the loop stops. The numpad entry has no branch here
            // because the numpad is already placed. With a pinned click, indexInOrder starts at 1,
            // so the second added button brings More: the row is numpad, pinned, two, More.
            for(int x = 0; x < displayedNumberOfElements; x++) {

                if(buttons[x].equals("conference")) {
                    phase = 41;
                    // PhoneCore.brandId 34 never shows conference, transfer or chat in this row;
                    // they do not count toward the limit either.
                    if(PhoneCore.brandId != 34) {
                        phase = 42;
                        if(callFunctionsLayout.findViewById(R.id.conference) != null)	callFunctionsLayout.removeView(conferenceButton);
                        callFunctionsLayout.addView(conferenceButton);
                        conferenceButton.setVisibility(View.VISIBLE);
                        indexInOrder++;
                        if(displayMoreButton == true && indexInOrder > 2) {
                            if(callFunctionsLayout.findViewById(R.id.more) != null)	callFunctionsLayout.removeView(moreButton);
                            callFunctionsLayout.addView(moreButton);
                            moreButton.setVisibility(View.VISIBLE);

                            break;
                        }
                    }

                } else if(buttons[x].equals("transfer")) {
                    phase = 43;
                    if(PhoneCore.brandId != 34) {
                        phase = 44;
                        if(callFunctionsLayout.findViewById(R.id.transfer) != null)	callFunctionsLayout.removeView(transferButton);
                        callFunctionsLayout.addView(transferButton);
                        transferButton.setVisibility(View.VISIBLE);
                        indexInOrder++;
                        if(displayMoreButton == true && indexInOrder > 2) {
                            if(callFunctionsLayout.findViewById(R.id.more) != null)	callFunctionsLayout.removeView(moreButton);
                            callFunctionsLayout.addView(moreButton);
                            moreButton.setVisibility(View.VISIBLE);

                            break;
                        }
                    }

                } else if(buttons[x].equals("mute")) {
                    phase = 45;
                    if(callFunctionsLayout.findViewById(R.id.mute) != null)	callFunctionsLayout.removeView(muteLayout);
                    callFunctionsLayout.addView(muteLayout);
                    muteLayout.setVisibility(View.VISIBLE);
                    indexInOrder++;
                    if(displayMoreButton == true && indexInOrder > 2) {
                        if(callFunctionsLayout.findViewById(R.id.more) != null)	callFunctionsLayout.removeView(moreButton);
                        callFunctionsLayout.addView(moreButton);
                        moreButton.setVisibility(View.VISIBLE);

                        break;
                    }

                } else if(buttons[x].equals("hold")) {
                    phase = 46;
                    if(callFunctionsLayout.findViewById(R.id.hold) != null)	callFunctionsLayout.removeView(holdLayout);
                    callFunctionsLayout.addView(holdLayout);
                    holdLayout.setVisibility(View.VISIBLE);
                    indexInOrder++;
                    if(displayMoreButton == true && indexInOrder > 2) {
                        if(callFunctionsLayout.findViewById(R.id.more) != null)	callFunctionsLayout.removeView(moreButton);
                        callFunctionsLayout.addView(moreButton);
                        moreButton.setVisibility(View.VISIBLE);

                        break;
                    }

                } else if(buttons[x].equals("speaker")) {
                    phase = 47;
                    if(callFunctionsLayout.findViewById(R.id.speaker) != null)	callFunctionsLayout.removeView(speakerLayout);
                    callFunctionsLayout.addView(speakerLayout);
                    speakerLayout.setVisibility(View.VISIBLE);
                    indexInOrder++;
                    if(displayMoreButton == true && indexInOrder > 2) {
                        if(callFunctionsLayout.findViewById(R.id.more) != null)	callFunctionsLayout.removeView(moreButton);
                        callFunctionsLayout.addView(moreButton);
                        moreButton.setVisibility(View.VISIBLE);
                        break;
                    }

                } else if(buttons[x].equals("bluetooth")) {
                    phase = 48;
                    if(callFunctionsLayout.findViewById(R.id.bluetooth) != null)	callFunctionsLayout.removeView(bluetoothLayout);
                    callFunctionsLayout.addView(bluetoothLayout);
                    bluetoothLayout.setVisibility(View.VISIBLE);
                    indexInOrder++;
                    if(displayMoreButton == true && indexInOrder > 2) {
                        if(callFunctionsLayout.findViewById(R.id.more) != null)	callFunctionsLayout.removeView(moreButton);
                        callFunctionsLayout.addView(moreButton);
                        moreButton.setVisibility(View.VISIBLE);

                        break;
                    }

                } else if(buttons[x].equals("chat")) {
                    // Chat is added only when PhoneCore.hasChat is above 0.
                    if(PhoneCore.hasChat > 0) {
                        phase = 49;
                        if(PhoneCore.brandId != 34) {
                            if(callFunctionsLayout.findViewById(R.id.chat) != null)	callFunctionsLayout.removeView(chatButton);
                            callFunctionsLayout.addView(chatButton);
                            chatButton.setVisibility(View.VISIBLE);
                            indexInOrder++;
                            if(displayMoreButton == true && indexInOrder > 2) {
                                if(callFunctionsLayout.findViewById(R.id.more) != null)	callFunctionsLayout.removeView(moreButton);
                                callFunctionsLayout.addView(moreButton);
                                moreButton.setVisibility(View.VISIBLE);

                                break;
                            }
                        }
                    }

                } else if(buttons[x].equals("video")) {
                    phase = 50;
                    final int videoPriorityVal = CommonGui.getInstance().getVideoPriority(this);
                    CommonGui.getInstance().log(3, "EVENT, CallFunctionUsage videopriority is: " + Integer.toString(videoPriorityVal));
                    // Video appears only while its priority is above -12000.
                    if(videoPriorityVal > -12000) {
                        phase = 51;
                        if(callFunctionsLayout.findViewById(R.id.video) != null)	callFunctionsLayout.removeView(videoButton);
                        callFunctionsLayout.addView(videoButton);
                        videoButton.setVisibility(View.VISIBLE);
                        indexInOrder++;
                        if(displayMoreButton == true && indexInOrder > 2) {
                            if(callFunctionsLayout.findViewById(R.id.more) != null)	callFunctionsLayout.removeView(moreButton);
                            callFunctionsLayout.addView(moreButton);
                            moreButton.setVisibility(View.VISIBLE);

                            break;
                        }
                    }
                }
            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call AddCallFunctions (" + Integer.toString(phase) + ")", th); }

    }

    /**
     * Builds and starts the MediaRecorder on the current preview surface. It returns false when
     * there is no surface or prepare or start fails, and true on success, and also true after any
     * other exception, which is only logged. mediaRecording is set at the start, so surfaceChanged
     * and startVideoPreview do not start a second setup meanwhile. A recorder left from before is
     * reset and reused, and any camera it held is released before a new one is opened.
     */
    @SuppressLint("NewApi")
    private boolean initializeVideo() {
        try {
            CommonGui.getInstance().logMessage("EVENT, videocamera initializeVideo", 5);
            if (surfaceHolder == null) {
                CommonGui.getInstance().logMessage("WARNING, videocamera initializeVideo SurfaceHolder is null", 5);
                return false;
            }
            mediaRecording = true;
            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();
            } else {
                mediaRecorder.reset();
            }
            if (camera != null) {
                if(CommonGui.getApiLevel() >= 8)	CameraReconnector.reconnectCamera(camera);
                camera.release();
                camera = null;
            }
            // The front-camera path, on API 5 and above, opens the camera, sets its "camera-id"
            // parameter to 2 and makes taps on the preview switch cameras. The other path opens
            // the camera as it is. Both unlock the camera on API 5 and above, which MediaRecorder
            // needs before setCamera can use it.
            if (useFrontCamera && CommonGui.getApiLevel() >= 5) {
                // A camera left from an earlier run was released above, so a new one is opened
                // here whenever none is held.
                if (camera == null) {
                    camera = Camera.open();
                    Camera.Parameters cameraParameters = camera.getParameters();
                    cameraParameters.set("camera-id", 2);
                    camera.setParameters(cameraParameters);
                }
                if (CommonGui.getApiLevel() > 4) {
                    camera.unlock();
                }
                mediaRecorder.setCamera(camera);
                cameraPreview.setOnClickListener(this);
            } else {
                camera = Camera.open();
                if (CommonGui.getApiLevel() > 4) {
                    camera.unlock();
                }
                mediaRecorder.setCamera(camera);
            }
            cameraPreview.setOnLongClickListener(this);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            Camera.Parameters parameters = camera.getParameters();
            int height = 144;
            int width = 176;
            if (CommonGui.getApiLevel() >= 5) {
                List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
                // The frame rate comes from the "video_fps" parameter, 20 by default. Values up to
                // 2 fall back to 22. The nearest rate the camera supports is used, and only if it
                // is above 0.
                int fps = CommonGui.parseIntFlag(CommonGui.getInstance().getParameter("video_fps"), 20);
                int frameRate;
                if (fps > 2) {
                    frameRate = CommonGui.getClosestFrameRate(frameRates, fps);
                } else {
                    frameRate = CommonGui.getClosestFrameRate(frameRates, 22);
                }
                if (frameRate > 0) {
                    mediaRecorder.setVideoFrameRate(frameRate);
                }

                List<Camera.Size> sizes;
                // Below API 11 only preview sizes exist. getSupportedVideoSizes returns null when
                // the camera has no separate video sizes, so a null list keeps the 176x144
                // default.
                if (CommonGui.getApiLevel() < 11) {
                    sizes = parameters.getSupportedPreviewSizes();
                } else {
                    sizes = parameters.getSupportedVideoSizes();
                }

                int targetWidth;
                if (videoQuality == 4) {
                    targetWidth = 176;
                } else if (videoQuality == 8) {
                    targetWidth = 640;
                } else if (videoQuality == 10) {
                    targetWidth = 900;
                } else if (videoQuality == 15) {
                    targetWidth = 1600;
                } else {
                    targetWidth = 352;
                }

                if (sizes != null) {
                    int index = -1;
                    // An exact width match is searched from the end of the list. Without one, the
                    // closest width wins. Width and height come from the same entry, so a 640
                    // target with sizes of width 1280, 640 and 320 gives that 640 entry's height.
                    // Without a usable index the 176x144 default stays.
                    for (int i = sizes.size() - 1; i >= 0; i--) {
                        if (sizes.get(i).width == targetWidth) {
                            index = i;
                            break;
                        }
                    }
                    // no exact match: take the size with the closest width
                    if (index < 0) {
                        int bestDiff = Math.abs(sizes.get(sizes.size() - 1).width - targetWidth);
                        for (int i = sizes.size() - 1; i >= 0; i--) {
                            int diff = Math.abs(sizes.get(i).width - targetWidth);
                            if (diff < bestDiff) {
                                index = i;
                                bestDiff = diff;
                            }
                        }
                    }
                    if (index >= 0 && index < sizes.size()) {
                        width = sizes.get(index).width;
                        height = sizes.get(index).height;
                    }
                }
            }
            mediaRecorder.setVideoSize(width, height);
            // The encoded stream goes into the server end of the socket pair, not a file, so it
            // can be read from clientSocket while recording.
            mediaRecorder.setOutputFile(acceptedSocket.getFileDescriptor());
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            cameraPreview.getVisibility();
            try {
                // prepare must come before start. If either fails, the recorder and camera are
                // released and false is returned.
                mediaRecorder.prepare();
                mediaRecorder.setOnErrorListener(this);
                mediaRecorder.start();
                return true;
            } catch (Throwable th) {
                CommonGui.getInstance().logError(3, "ERROR, videocamera initializeVideo exception 2", th);
                releaseMediaRecorder();
                return false;
            }
        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "videocamera initializeVideo", th);
            return true;
        }
    }

    /**
     * Ends the call, or closes the screen on a repeated press. The first press clears the pressed
     * highlights, hides the call functions, stops the proximity listener, hangs up with a reason
     * and stops any video. Any later press goes to hangupSecondPress, which finishes the activity.
     * The reason is "User Hung Up" unless an outgoing ring was recorded: a ring longer than 10000
     * ms gives "Canceled", and a shorter one gives "No answer". For example, a ring that started
     * 12 s ago gives "Canceled", and one from 4 s ago gives "No answer".
     */
    public final void hangupCall() {

        try {

            CommonGui.getInstance().log(5, "EVENT, HangupCall");
            PhoneService.lastUserActionTime = PhoneCore.currentTimeMillis() + 100;

            if(mutePressedLayout != null)	mutePressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            if(holdPressedLayout != null)	holdPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            if(speakerPressedLayout != null)	speakerPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            if(bluetoothPressedLayout != null)	bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));

            PhoneService.isRinging = false;
            PhoneService.isSpeaking = false;
            hangupPressCount++;
            if (hangupPressCount < 2) {
                // Hiding the function row keeps mute, hold and the rest from being pressed while
                // the call is being torn down.
                if (callFunctionsLayout.getVisibility() == View.VISIBLE) {
                    callFunctionsLayout.setVisibility(View.INVISIBLE);
                }

                try {
                    if (sensorManager != null && activeInstance != null) {
                        sensorManager.unregisterListener(activeInstance);
                        sensorManager = null;
                    }
                } catch (Throwable th) { }

                if (PhoneService.instance != null) {
                    if (PhoneService.instance.sipStack != null) {
                        PhoneService.isCallLogEnabled = false;
                        String stat = "User Hung Up";
                        // isSpeaking was cleared a few lines above, so the reason depends on the
                        // incoming-ringing flag and ringStartTime.
                        if (!PhoneService.isSpeaking && PhoneService.instance != null && !PhoneService.instance.isIncomingRinging && PhoneService.ringStartTime > 0) {
                            if ((CommonGui.getCurrentTimeMillis() - PhoneService.ringStartTime) > 10000) {
                                stat = "Canceled";
                            } else {
                                stat = "No answer";
                            }
                        }
                        PhoneService.instance.sipStack.hangup(stat);
                    }
                }
                if(Call.videoActive == true)	stopVideoRecording();

            } else {
                hangupSecondPress();
            }

        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call HangupCall", th); }

    }

    /**
     * Toggles mute through the video API when a video call exists, otherwise through the core with
     * call index -1. newmode is the direction; a negative value reads "defmute", 2 by default. The
     * service flag flips only when the stack reports success. After the flip, true is shown as
     * unmuted and false as muted: direction 2 is announced as muted_mic, 3 as muted_both, and
     * others as muted. The highlight follows the flag even when the stack call failed.
     */
    public final void mute(int newmode) {

        try {

            if (PhoneService.instance != null) {
                if(PhoneService.instance.sipStack == null)	return;

                int direction = newmode;
                if(direction < 0)	direction = CommonGui.getInstance().getParameterInt("defmute", 2);

                CommonGui.getInstance().log( 2, "EVENT, Call API_Mute: " + Boolean.toString(PhoneService.instance.isMuteEnabled) + "; direction: " + Integer.toString(direction) );

                SipStackApi stack = PhoneService.instance.sipStack;
                boolean muted = PhoneService.instance.isMuteEnabled;
                boolean result = false;

                if (stack.videoCall != null) {
                    result = stack.callVideoApi("mute", PhoneCore.boolToString(muted) + "," + PhoneCore.intToString(direction));
                } else if (stack.core != null) {
                    result = stack.core.muteEx(-1, muted, direction);
                }

                if(result == true)	PhoneService.instance.isMuteEnabled = !PhoneService.instance.isMuteEnabled;

                if (PhoneService.instance.isMuteEnabled) {
                    CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.unmuted), 1);
                    mutePressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    String strModeText = getResources().getString(R.string.muted);
                    if(direction == 2)	strModeText = getResources().getString(R.string.muted_mic);
                    else	if(direction == 3)	strModeText = getResources().getString(R.string.muted_both);

                    CommonGui.getInstance().logMessage("EVENT, " + strModeText, 1);
                    mutePressedLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
                }

                recordCallFunctionUsage(2);

            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call Mute", th); }

    }

    /**
     * Formats the duration as "<direction> m:ss", padding only the seconds: 3 minutes 7 seconds
     * gives "3:07" after the direction text, and minutes are never padded.
     */
    public final void displayDuration(int mins, int secs, String direction) {
        try {
            String dur = "";
            if (secs < 10) {
                dur = direction + " " + Integer.toString(mins) + ":0" + Integer.toString(secs);
            } else {
                dur = direction + " " + Integer.toString(mins) + ":" + Integer.toString(secs);
            }
            timeView.setText(dur);
        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call DisplayDuration", th); }

    }

    /**
     * Sends the tone string to the stack and appends it to the tone display; without a stack the
     * display is still updated.
     */
    public final void sendDtmf(String dtmf) {

        try {

            CommonGui.getInstance().log(5, "EVENT, call SendDtmf: " + dtmf);

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                PhoneService.instance.sipStack.sendDtmf(dtmf);
            }

            String olds = dtmfDisplay.getText().toString();
            if (olds != null || olds.trim().length() > 0) {
                olds = olds.trim() + dtmf;
                dtmfDisplay.setText(olds);
            } else {
                dtmfDisplay.setText(dtmf);
            }

        } catch(Throwable th) { CommonGui.getInstance().logError(3, "call SendDtmf", th); }

    }

    /**
     * Opens the chat screen by class name with the peer and name as extras and an empty message,
     * then counts a chat use.
     */
    public final void startChat(String to, String name) {

        try {

            CommonGui.getInstance().log(4, "EVENT, call starting Chat activity");
            Intent intent = new Intent().setClassName(this, "com.obmemex.obmemex.Chat");
            intent.putExtra("action", "chat");
            intent.putExtra("tofrom", to);
            intent.putExtra("tofromname", name);
            intent.putExtra("message", "");
            this.startActivity(intent);

            recordCallFunctionUsage(7);

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call StartChat", th); }

    }

    /**
     * Switches the screen to the active-call layout and builds the call functions before telling
     * the stack, so the controls are there when media starts. Both the video API and the core are
     * told to accept when both exist; the core gets call index -2.
     */
    public final void acceptCall() {

        try {
            PhoneService.isRedialing = true;
            hangupLayout.setVisibility(View.VISIBLE);
            incomingLayout.setVisibility(View.GONE);
            callFunctionsLayout.setVisibility(View.VISIBLE);
            incomingVideoLayout.setVisibility(View.GONE);

            addCallFunctions();

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                if (PhoneService.instance.sipStack.videoCall != null) {
                    PhoneService.instance.sipStack.callVideoApi("accept", "");
                }
                if (PhoneService.instance.sipStack.core != null) {
                    PhoneService.instance.sipStack.core.acceptCall(-2);
                }
            }

        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call AcceptCall", th); }

    }

    /**
     * Shows a translated status line and colors it by content and type. Messages containing
     * "registered" or "authenticated", in any case, are dropped. The suffix is added only to
     * STATUS and EVENT messages. A "Call duration:" message has only its prefix translated so the
     * numbers stay as they are; others are translated whole. Null message, type or status view
     * means nothing is done. The encryption icons are updated on every shown message.
     */
    public final void displayStatus(String msg, String type) {

        try {

            if (statusView != null && msg != null && type != null) {

                String lower = msg.toLowerCase();
                if (lower.indexOf("registered") >= 0 || lower.indexOf("authenticated") >= 0) {
                    return;
                }

                if (msg.equals("Initialized")) {

                } else if (msg.equalsIgnoreCase("midcall")) {

                }

                if(statusSuffix != null && statusSuffix.length() > 0 && (type.equals("STATUS") || type.equals("EVENT")) )	msg += statusSuffix;

                String text;
                if(msg.toLowerCase().indexOf("call duration:") >= 0) {
                    String oldFormat = "Call duration: ";
                    String newFormat = PhoneService.translateGui(oldFormat );
                    text = msg.replace(oldFormat, newFormat);
                }
                else	if(msg.toLowerCase().indexOf("registered. credit:") >= 0 || msg.toLowerCase().indexOf("registered credit:") >= 0) {
                    String oldFormat = "Registered. Credit: ";
                    String newFormat = PhoneService.translateGui(oldFormat );
                    text = msg.replace(oldFormat, newFormat);
                } else	text = PhoneService.translateGui(msg);

                statusView.setText(text);
                // Call-state words use the theme's status color, "success" is green for every
                // brand but 58, STATUS and EVENT are grey on a white header and white otherwise,
                // WARNING is amber, and ERROR or a failed registration is red. Other messages keep
                // the previous color.
                if (msg.equals("Registered") || msg.equals("Registered.") || msg.equals("InProgress") || msg.equals("Ringing") || msg.equals("InCall") || msg.equals("Speaking") || msg.equals("MidCall") || msg.indexOf("Speaking") >= 0 || msg.equals("Chat") || msg.indexOf("Registered") >= 0) {
                    statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getStatusColor(this)));
                } else if (PhoneCore.brandId != 58 && msg.toLowerCase().indexOf("success") >= 0) {
                    statusView.setTextColor(Color.parseColor("#4EC200"));
                } else if (type.equals("STATUS") || type.equals("EVENT")) {
                    if (headerBackgroundColor == -1) {
                        statusView.setTextColor(Color.parseColor("#CCCCCC"));
                    } else {
                        statusView.setTextColor(Color.parseColor("#FFFFFF"));
                    }

                    if (PhoneCore.brandId == 58) {
                        statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getStatusColor(this)));
                    }
                } else if (type.equals("WARNING")) {
                    statusView.setTextColor(Color.parseColor("#D28F00"));
                } else if (type.equals("ERROR") || msg.indexOf("Register Failed") >= 0 || msg.indexOf("Not registered") >= 0) {
                    statusView.setTextColor(Color.parseColor("#FF0000"));
                }

                if (encryptIcon != null && encryptIconProbably != null) {
                    if (PhoneService.encryptionLevel <= 0) {
                        encryptIcon.setVisibility(View.GONE);
                        encryptIconProbably.setVisibility(View.GONE);
                    } else if (PhoneService.encryptionLevel == 1) {
                        encryptIcon.setVisibility(View.GONE);
                        encryptIconProbably.setVisibility(View.VISIBLE);
                    } else if (PhoneService.encryptionLevel > 1) {
                        encryptIconProbably.setVisibility(View.GONE);
                        encryptIcon.setVisibility(View.VISIBLE);
                    }
                }

            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call DisplayStatus", th); }

    }

    /**
     * Rejects the incoming call through the video API and the core, each if present, with call
     * index -2, then leaves only the hangup row. hangupPressCount set to 1 makes the next hangup
     * or back press close the screen at once.
     */
    public final void rejectCall() {

        try {
            hangupLayout.setVisibility(View.VISIBLE);
            incomingLayout.setVisibility(View.GONE);
            callFunctionsLayout.setVisibility(View.INVISIBLE);
            incomingVideoLayout.setVisibility(View.GONE);

            PhoneService.isRedialing = true;
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                if (PhoneService.instance.sipStack.videoCall != null) {
                    PhoneService.instance.sipStack.callVideoApi("reject", "");
                }
                if (PhoneService.instance.sipStack.core != null) {
                    PhoneService.instance.sipStack.core.rejectCall(-2);
                }
            }
            hangupPressCount = 1;
        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call RejectCall", th); }

    }

    /**
     * Shows the transfer dialog. The number field starts with the last transfer number if it has
     * more than one character, and a non-blank number argument overrides it. OK transfers to the
     * trimmed value and stores it as the new last number, and an empty value shows a toast
     * instead. The interconnect button, shown only with exactly two connected calls, transfers
     * with an empty target. Each opening counts as a transfer use, including the reopening after a
     * contact was picked.
     */
    public final void showTransferDialog(String number) {
        try {

            CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.initiate_call_transfer), 1);

            String title = getResources().getString(R.string.call_transfer_title);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_calltransfer, (ViewGroup)findViewById(R.id.root_layout));
            final EditText numberTextField = (EditText)layout.findViewById(R.id.number_calltransfer);
            Button interconnectButton = (Button)layout.findViewById(R.id.interconnect_calltransfer);
            final ImageButton pickContactButton = (ImageButton)layout.findViewById(R.id.transfer_pick_contact);

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.getConnectedCallCount() == 2) {
                interconnectButton.setVisibility(View.VISIBLE);
            }

            builder.setView(layout);

            String lastNumber = CommonGui.getInstance().getParameter("last_transfer_number");
            if (lastNumber != null && lastNumber.trim().length() > 1) {
                numberTextField.setText(lastNumber.trim());
            }

            if(number != null && number.trim().length() > 0)	numberTextField.setText(number);

            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    CommonGui.getInstance().log(5, "EVENT, call Transfer ok onclick");
                    String value = numberTextField.getText().toString().trim();
                    if (value != null && value.length() > 0) {
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                            PhoneService.instance.sipStack.transfer(value);
                        }
                        CommonGui.getInstance().saveParameter("last_transfer_number", value);
                    } else {
                        Call.this.showToast(getResources().getString(R.string.err_msg_15));
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CommonGui.getInstance().log(5, "EVENT, call Transfer cancel onclick");
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.btn_transfer_txt);
            dialog.show();

            interconnectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, call Transfer interconnect onclick");
                    if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                        PhoneService.instance.sipStack.transfer("");
                    }
                    dialog.cancel();
                }
            });

            numberTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        if(numberTextField.getText() == null || numberTextField.getText().toString().trim().length() <= 0) {
                            // The soft keyboard is forced open only when the field gets focus
                            // while empty, since a prefilled number usually needs no typing.
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }

                }
            });

            pickContactButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().logMessage("EVENT, Call Transfer btnPickContact onclick", 5);
                    // These flags stay set while the contact picker is open; onActivityResult
                    // clears them and reopens this dialog with the picked number.
                    PhoneService.isCdrPending = true;
                    PhoneService.lastNotice = "transfer";
                    Intent intent = new Intent(activeInstance, ContactsFragment.class);
                    startActivityForResult(intent, transferRequestCode);
                    dialog.cancel();
                }

            });

            recordCallFunctionUsage(1);

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call Transfer", th); }

    }

    /**
     * Switches between the keypad and the contact details, which share the same space; opening the
     * keypad clears the tone display. Each use is counted as a numpad use, which also clears the
     * last-clicked function.
     */
    public final void toggleNumpad() {

        try {

            CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.send_dtmf), 1);

            TableLayout numpad = (TableLayout)findViewById(R.id.numpad_call);
            if (numpad.getVisibility() == View.GONE) {

                contactDetailsLayout.setVisibility(View.GONE);
                numpad.setVisibility(View.VISIBLE);
                dtmfDisplay.setText("");

            } else {
                contactDetailsLayout.setVisibility(View.VISIBLE);
                numpad.setVisibility(View.GONE);
            }

            recordCallFunctionUsage(5);

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call ShowHideNumpad", th); }

    }

    /**
     * Shows the conference dialog, which works like the transfer dialog with its own last-number
     * setting and request code. Here the interconnect button needs at least two connected calls
     * rather than exactly two, and the number argument is applied without trimming.
     */
    public final void showConferenceDialog(String number) {
        try {

            CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.initiate_conference), 1);

            String title = getResources().getString(R.string.conference_title);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_conference, (ViewGroup)findViewById(R.id.root_layout));
            final EditText numberTextField = (EditText)layout.findViewById(R.id.number_conference);
            Button interconnectButton = (Button)layout.findViewById(R.id.interconnect_conference);
            final ImageButton pickContactButton = (ImageButton)layout.findViewById(R.id.conference_pick_contact);

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.getConnectedCallCount() >= 2) {
                interconnectButton.setVisibility(View.VISIBLE);
            }

            builder.setView(layout);

            String lastNumber = CommonGui.getInstance().getParameter("last_conference_number");
            if (lastNumber != null && lastNumber.trim().length() > 1) {
                numberTextField.setText(lastNumber.trim());
            }

            if(number != null && number.length() > 0)	numberTextField.setText(number);

            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    CommonGui.getInstance().log(5, "EVENT, call Conference ok onclick");
                    String value = numberTextField.getText().toString().trim();
                    if (value != null && value.length() > 0) {
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                            PhoneService.instance.sipStack.conference(value);
                        }
                        CommonGui.getInstance().saveParameter("last_conference_number", value);
                    } else {
                        Call.this.showToast(getResources().getString(R.string.err_msg_15));
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CommonGui.getInstance().log(5, "EVENT, call Conference cancel onclick");
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.dropdown);
            dialog.show();

            interconnectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, call Conference interconnect onclick");
                    if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                        PhoneService.instance.sipStack.conference("");
                    }
                    dialog.cancel();
                }
            });

            numberTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        if(numberTextField.getText() == null || numberTextField.getText().toString().trim().length() <= 0) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }

                }
            });

            pickContactButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().logMessage("EVENT, Call Conference btnPickContact onclick", 5);
                    PhoneService.isCdrPending = true;
                    PhoneService.lastNotice = "conference";
                    Intent intent = new Intent(activeInstance, ContactsFragment.class);
                    startActivityForResult(intent, conferenceRequestCode);
                    dialog.cancel();
                }

            });

            recordCallFunctionUsage(0);

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call Conference", th); }

    }

    /**
     * Asks the stack to change the hold state, passing the current flag, and flips the flag only
     * on success. After the flip, true is shown as hold released and false as on hold.
     */
    public final void toggleHold() {

        try {

            if (PhoneService.instance != null) {
                if (PhoneService.instance.sipStack == null) {
                    return;
                }

                if (PhoneService.instance.sipStack.setHold(PhoneService.instance.isCallOnHold) == true) {
                    PhoneService.instance.isCallOnHold = !PhoneService.instance.isCallOnHold;
                }

                if (PhoneService.instance.isCallOnHold) {
                    CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.hold_released), 1);
                    holdPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.on_hold), 1);
                    holdPressedLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
                }

                recordCallFunctionUsage(3);

            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call Hold", th); }

    }

    /**
     * Long toast centered vertically; used for empty-number warnings in the dialogs.
     */
    public final void showToast(String msg) {

        try {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call ShowToast", th); }

    }

    /**
     * Switches the speaker, passing the current flag. Unlike hold and mute, the flag always flips,
     * whatever the stack does. After the flip, true is shown as speaker off.
     */
    public final void toggleSpeaker() {

        try {
            if (PhoneService.instance != null) {
                if (PhoneService.instance.sipStack == null) {
                    return;
                }

                PhoneService.instance.sipStack.setSpeakerMode(PhoneService.instance.isSpeakerEnabled);

                PhoneService.instance.isSpeakerEnabled = !PhoneService.instance.isSpeakerEnabled;
                if (PhoneService.instance.isSpeakerEnabled) {
                    CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.speaker_off), 1);
                    speakerPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.speaker_on), 1);
                    speakerPressedLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
                }

                recordCallFunctionUsage(4);

            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call Speaker", th); }

    }

    /**
     * Stops video when it is on and starts the preview otherwise, counting a video use either way.
     */
    public final void toggleVideo() {
        try {
            if(Call.videoActive == true) {
                Call.videoActive = false;
                stopVideoRecording();
            } else	startVideoPreview();

            recordCallFunctionUsage(8);

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call AddVideo", th); }
    }

    /**
     * Finishes the screen only when PhoneService reports no call in progress, so a close request
     * from an ended call cannot close the screen of a new one.
     */
    public final void closeCall() {

        try {

            if (PhoneService.instance != null && PhoneService.instance.isInCall() == true) {
                CommonGui.getInstance().log(3, "WARNING, call CloseCall do NOT close, because we have a new call in progress");
                return;
            }
            CommonGui.getInstance().log(3, "EVENT, call CloseCall finishing activity");
            finish();

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call CloseCall", th); }

    }

    /**
     * Clears the call's static and instance fields. The contact task is cancelled only while the
     * activity is finishing. callStartTime and videoActive are reset after the try, so they are
     * cleared even if clearing the tone field throws.
     */
    public final void resetCallPage() {
        try {
            callNumber = "";
            callType = "";
            contactId = "";
            callerName = "";
            moreNumbers = "";
            videoCallFlag = "";
            statusSuffix = "";
            dtmfInput.setText("");
            if (contactTask != null && isFinishing()) {
                contactTask.cancel(false);
            }
        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call ResetCallPage", th); }

        callStartTime = 0;
        videoActive = false;
    }

    /**
     * Tears video down in order: it interrupts the timer thread, detaches the recorder's listeners
     * and stops it, releases recorder and camera, and closes all three sockets so the local name
     * can be bound again. Restoring the contact layout and turning the speaker off happen even
     * when nothing was recording. MediaRecorder.stop throws when no data was recorded yet, so that
     * failure is logged and the release still runs.
     */
    public final void stopVideoRecording() {

        try {

            CommonGui.getInstance().logMessage("EVENT, videocamera onPause", 5);

            if(mediaRecording == true) {

                try {

                    CommonGui.getInstance().logMessage("EVENT, videocamera stopVideoRecording", 5);

                    if (mediaRecording == true || mediaRecorder != null) {

                        if (videoThread != null) {
                            videoThread.interrupt();
                        }

                        videoActive = false;

                        if (mediaRecording == true && mediaRecorder != null) {
                            try {
                                mediaRecorder.setOnErrorListener(null);
                                mediaRecorder.setOnInfoListener(null);
                                mediaRecorder.stop();
                            } catch (Throwable stopException) {
                                CommonGui.getInstance().logError(3, "ERROR, videocamera stopVideoRecording stop failed: ", stopException);
                            }

                            mediaRecording = false;
                        }

                        releaseMediaRecorder();

                    }

                } catch (Throwable th) {
                    CommonGui.getInstance().logError(2, "videocamera stopVideoRecording", th);
                }

                try {

                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    if (clientSocket != null) {
                        clientSocket.close();
                    }

                    if (acceptedSocket != null) {
                        acceptedSocket.close();
                    }

                } catch (Throwable th) { CommonGui.getInstance().logError(2, "ERROR, videocamera onPause", th); }

            }

            videoLayout.setVisibility(View.GONE);
            contactDetailsLayout.setVisibility(View.VISIBLE);

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {

                PhoneService.instance.sipStack.setSpeakerMode(false);

            }

        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "videocamera onPause", th);
        }

    }

    /**
     * Sends the trimmed content of the tone field and always empties the field; an empty entry is
     * only logged.
     */
    public final void sendDtmfClick() {
        try {
            CommonGui.getInstance().log(5, "EVENT, call BtnSendDtmfClick onclick");
            String input = dtmfInput.getText().toString();
            String dtmf = (input == null ? "" : input).trim();
            if (dtmf.length() <= 0) {
                CommonGui.getInstance().log(1, "ERROR, Enter DTMF first");
            } else {
                CommonGui.getInstance().log(1, "EVENT, DTMF sent: " + dtmf);
                sendDtmf(dtmf);
            }
            dtmfInput.setText("");
        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call BtnSendDtmfClick", th); }
    }

    /**
     * Turns video off and tears down the recorder through stopVideoRecording, setting videoRunning
     * back to true.
     */
    public final void stopVideo() {

        try {

            CommonGui.getInstance().log(5, "EVENT, video VideoStop");

            Call.videoActive = false;
            videoRunning = true;
            stopVideoRecording();

        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "videocamera VideoStop", th);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) { }

    /**
     * Handles the results of the contact pickers and the splash screen. A picked number reopens
     * the matching dialog filled in, and every picker result, picked or cancelled, clears the
     * pending flags set when it opened. After the splash, startCallActivity runs before
     * initializeNumpad, in the reverse of onCreate's order.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            CommonGui.getInstance().logMessage("EVENT, Call onActivityResult called; requestCode = " + requestCode, 5);

            if (requestCode == transferRequestCode) {

                if (resultCode == Activity.RESULT_OK && data != null) {
                    String newNum = data.getStringExtra("transfer_number");
                    CommonGui.getInstance().logMessage("EVENT, Call onActivityResult transfer_number = " + newNum, 5);
                    if (newNum != null && newNum.length() > 0) {
                        showTransferDialog(newNum);
                    }
                }

                if (resultCode == Activity.RESULT_CANCELED) {
                    CommonGui.getInstance().logMessage("EVENT, Call onActivityResult transfer canceled", 5);
                }

                PhoneService.isCdrPending = false;
                PhoneService.lastNotice = "";
            }
            if (requestCode == conferenceRequestCode) {

                if (resultCode == Activity.RESULT_OK && data != null) {
                    String newNum = data.getStringExtra("conference_number");
                    CommonGui.getInstance().logMessage("EVENT, Call onActivityResult conference_number = " + newNum, 5);
                    if (newNum != null && newNum.length() > 0) {
                        showConferenceDialog(newNum);
                    }
                }

                if (resultCode == Activity.RESULT_CANCELED) {
                    CommonGui.getInstance().logMessage("EVENT, Call onActivityResult conference canceled", 5);
                }

                PhoneService.isCdrPending = false;
                PhoneService.lastNotice = "";
            }

            if (requestCode == forwardRequestCode) {

                if (resultCode == Activity.RESULT_OK && data != null) {
                    String newNum = data.getStringExtra("forward_number");
                    CommonGui.getInstance().logMessage("EVENT, Call onActivityResult forward_number = " + newNum, 5);
                    if (newNum != null && newNum.length() > 0) {
                        showForwardCallDialog(newNum);
                    }
                }

                if (resultCode == Activity.RESULT_CANCELED) {
                    CommonGui.getInstance().logMessage("EVENT, Call onActivityResult forwardcall canceled", 5);
                }

                PhoneService.isCdrPending = false;
                PhoneService.lastNotice = "";
            }

            if (requestCode == splashRequestCode) {
                startCallActivity("onActivityResult");
                initializeNumpad();
            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call onActivityResult", th); }

    }

    /**
     * Only the camera preview has this listener: a tap switches between the two camera paths of
     * initializeVideo and rebuilds the recorder on the current surface.
     */
    @Override
    public void onClick(View v) {

        try {

            useFrontCamera = !useFrontCamera;
            initializeVideo();
            videoClicked = true;
            cameraPreview.getVisibility();

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "videocamera onClick", th); }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Calls the platform's handler; errors are only logged, and nothing in the activity is
            // rebuilt here.
            super.onConfigurationChanged(newConfig);
        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "call onConfigurationChanged", th);
        }
    }

    /**
     * Shows the forward dialog, which works like the transfer dialog but forwards the call,
     * through the video API when a video call exists, otherwise through the core with call index
     * -1. It has its own last-number setting and request code, has no interconnect button, and
     * records its use under the transfer index, 1.
     */
    private void showForwardCallDialog(String number) {
        try {

            CommonGui.getInstance().logMessage("EVENT, " + getResources().getString(R.string.initiate_call_forward), 1);

            String title = getResources().getString(R.string.call_forward_title);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_forwardcall, (ViewGroup)findViewById(R.id.root_layout));
            final EditText numberTextField = (EditText)layout.findViewById(R.id.number_forwardcall);
            final ImageButton pickContactButton = (ImageButton)layout.findViewById(R.id.forwardcall_pick_contact);

            builder.setView(layout);

            String lastNumber = CommonGui.getInstance().getParameter("last_forward_number");
            if (lastNumber != null && lastNumber.trim().length() > 1) {
                numberTextField.setText(lastNumber.trim());
            }

            if (number != null && number.trim().length() > 0) {
                numberTextField.setText(number);
            }

            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    CommonGui.getInstance().log(5, "EVENT, call ForwardCall ok onclick");
                    String value = numberTextField.getText().toString().trim();
                    if (value != null && value.length() > 0) {
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                            if (PhoneService.instance.sipStack.videoCall != null) {
                                PhoneService.instance.sipStack.callVideoApi("forward", value);
                            } else if (PhoneService.instance.sipStack.core != null) {
                                PhoneService.instance.sipStack.core.forward(-1, value);
                            }
                        }
                        CommonGui.getInstance().saveParameter("last_forward_number", value);
                    } else {
                        Call.this.showToast(getResources().getString(R.string.err_msg_15));
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CommonGui.getInstance().log(5, "EVENT, call ForwardCall cancel onclick");
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.icon_callforward);
            dialog.show();

            numberTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        if(numberTextField.getText() == null || numberTextField.getText().toString().trim().length() <= 0) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }

                }
            });

            pickContactButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().logMessage("EVENT, Call ForwardCall btnPickContact onclick", 5);
                    PhoneService.isCdrPending = true;
                    PhoneService.lastNotice = "forwardcall";
                    Intent intent = new Intent(activeInstance, ContactsFragment.class);
                    startActivityForResult(intent, forwardRequestCode);
                    dialog.cancel();
                }

            });

            recordCallFunctionUsage(1);

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call ForwardCall", th); }

    }

    /**
     * Final cleanup. It clears the shared call fields, stops the proximity listener and hangs up
     * the call unless the user chose Ignore. A saved brightness is restored. activeInstance is
     * cleared again after the try, so it is null even when cleanup throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {

            activeInstance = null;
            callNumber = "";
            callType = "";
            contactId = "";
            callerName = "";
            moreNumbers = "";
            videoCallFlag = "";
            statusSuffix = "";
            lastBackPress = 0;
            if(dtmfInput != null)	dtmfInput.setText("");
            PhoneService.isCloseCallPending = false;
            CommonGui.getInstance().log(2, "Call ondestroy, closeCallAtivity set to FALSE");
            resetCallPage();
            PhoneService.isPendingReRegister = true;
            hangupPressCount = 0;

            // Cancelling with false lets a running lookup finish its current step. Its isCancelled
            // checks end it early, and onPostExecute is then not called.
            if (contactTask != null && isFinishing()) {
                contactTask.cancel(false);
            }

            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                }
                sensorManager = null;
            } catch (Throwable th) { }

            if (ignoreCall == false && PhoneService.instance != null) {
                if (PhoneService.instance.sipStack != null) {
                    PhoneService.isCallLogEnabled = false;
                    PhoneService.instance.sipStack.hangup("Activity finished");
                }
            }
            ignoreCall = false;

            // The same restore as in onSensorChanged, so leaving the screen while dimmed does not
            // keep the low brightness.
            if(savedBrightness < 99f) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                if(savedBrightness > 0f && savedBrightness <= 1) {
                    lp.screenBrightness = savedBrightness;
                } else	lp.screenBrightness = -1f;
                getWindow().setAttributes(lp);
                savedBrightness = 100f;
            }

            CommonGui.getInstance().logMessage("EVENT, call destroyed", 5);

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call destroy", th); }

        activeInstance = null;
    }

    /**
     * Recorder errors are only logged; nothing is stopped or restarted here.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {

        try {

            CommonGui.getInstance().logMessage("ERROR, videocamera onError " + PhoneCore.intToString(what) + " " + PhoneCore.intToString(extra), 5);

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "videocamera MediaRecorder onError", th); }

    }

    /**
     * Returning true marks the player error as handled, so the platform does not go on to call the
     * completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        CommonGui.getInstance().log(5, "WARNING, media player error " + PhoneCore.intToString(what) + " " + PhoneCore.intToString(extra));

        return true;
    }

    /**
     * The back key never simply leaves the call. A first press, or one after 3000 ms, only shows a
     * hint. A second press within 3000 ms hangs up and finishes. Whenever hangupPressCount is
     * above 0 after that, as after a reject, an ignore or any hangup, the call is also closed
     * through hangupSecondPress. Example: a press at 0 ms shows the hint, and one at 1500 ms hangs
     * up because 1500 < 3000. The camera key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        try {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                long now = PhoneCore.currentTimeMillis();
                long startBackPress = lastBackPress;
                lastBackPress = now;

                if (startBackPress <= 0 || ( (now - startBackPress) >= 3000) ) {

                    Toast toast = Toast.makeText(this, getResources().getString(R.string.onback_hangup_hint), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                } else {
                    CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hangup on back button pressed");
                    hangupCall();
                    CommonGui.getInstance().log(3, "EVENT, Hangup on back button pressed hangupPressedCount: " + Integer.toString(hangupPressCount));

                    finish();
                }

                if (hangupPressCount > 0) {
                    hangupSecondPress();
                }

                result = true;
                break;
            case KeyEvent.KEYCODE_CAMERA:
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
            }

        } catch (Throwable th) {
            CommonGui.getInstance().logError(2, "videocamera onKeyDown", th);
            result = false;
        }

        return result;

    }

    /**
     * Hangs up with the reason "User Activity", clears the close-pending flag, finishes the
     * activity and resets the press count. finish() returns at once, so the reset after it still
     * runs.
     */
    private void hangupSecondPress() {

        try {
            if (PhoneService.instance != null) {
                if (PhoneService.instance.sipStack != null) {
                    PhoneService.isCallLogEnabled = false;
                    PhoneService.instance.sipStack.hangup("User Activity");
                }
            }
            CommonGui.getInstance().log(3, "EVENT, call HangupPressedSecondTime finishing activity, closeCallAtivity set to FALSE");
            PhoneService.isCloseCallPending = false;
            finish();
            hangupPressCount = 0;

        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call HangupPressed2", th); }

    }

    /**
     * Consumes long presses on the camera preview so they cause no other action.
     */
    @Override
    public boolean onLongClick(View arg0) {
        return true;
    }

    /**
     * Runs the menu items that onPrepareOptionsMenu adds; the ids here must match the ids given
     * there. Most items call the same methods as the on-screen buttons. 11 ignores the call, 12
     * forwards, 14 hangs up, 15 mutes in direction 3, and 13 does nothing. Unknown ids go to the
     * platform.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = false;

        try {
            switch (item.getItemId()) {
            case 0:
                this.showConferenceDialog("");
                result = true;
                break;
            case 1:
                this.showTransferDialog("");
                result = true;
                break;
            case 2:
                this.toggleNumpad();
                result = true;
                break;
            case 3:
                mute(-5);
                result = true;
                break;
            case 4:
                this.toggleHold();
                result = true;
                break;
            case 5:
                this.toggleSpeaker();
                result = true;
                break;
            case 6:
                toggleBluetooth();
                result = true;
                break;
            case 7:
                toggleVideo();
                result = true;
                break;
            case 8:
                startChat(callNumber, callerName);
                result = true;
                break;
            case 9:
                acceptCall();
                result = true;
                break;
            case 10:
                rejectCall();
                result = true;
                break;
            case 11:

                // Ignore leaves the call to the stack without answering. The service's call flags
                // are set back to their idle values, with the mute, hold, speaker and headset
                // flags all true, and the screen closes. ignoreCall keeps onDestroy from hanging
                // up.
                try {
                    hangupLayout.setVisibility(View.VISIBLE);
                    incomingLayout.setVisibility(View.GONE);
                    callFunctionsLayout.setVisibility(View.INVISIBLE);
                    incomingVideoLayout.setVisibility(View.GONE);

                    PhoneService.isRedialing = true;
                    if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                        PhoneService.instance.sipStack.ignoreCall();
                    }

                    hangupPressCount = 1;
                    ignoreCall = true;

                    if (PhoneService.instance != null) {
                        PhoneService.isRinging = false;
                        PhoneService.isSpeaking = false;
                        PhoneService.instance.isCallClosing = false;
                        PhoneService.instance.isCallOnHold = true;
                        PhoneService.instance.isMuteEnabled = true;
                        PhoneService.instance.isSpeakerEnabled = true;
                        PhoneService.instance.isHeadsetConnected = true;
                        PhoneService.lastCallStartTime = 0;
                        PhoneService.callerInfo = "";
                        PhoneService.instance.peerNumber = "";
                    }

                    CommonGui.getInstance().log(3, "EVENT, call IgnoreCall finishing activity");
                    finish();

                } catch (Throwable th) { CommonGui.getInstance().logError(3, "call IgnoreCall", th); }
                result = true;
                break;
            case 12:
                this.showForwardCallDialog("");
                result = true;
                break;
            case 13:
                result = true;
                break;
            case 14:
                this.hangupCall();
                result = true;
                break;
            case 15:
                mute(3);
                result = true;
                break;

            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
            }

        } catch (Throwable th) {
            CommonGui.getInstance().logError(3, "call onMenuItemSelected", th);
            result = false;
        }

        return result;
    }

    /**
     * Reuses the running screen for a new call intent. The intent replaces the current one, so
     * getIntent and startCallActivity read the new extras. fromNewIntent stops startCallActivity
     * from dialing again. An intent without extras throws into the catch, and the screen is not
     * rebuilt.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);

            CommonGui.getInstance().log(5, "EVENT, call onNewIntent() called");

            setIntent(intent);

            Bundle extras = getIntent().getExtras();

            callNumber = extras.getString("number");
            if (extras.getString("type") != null && extras.getString("type").length() > 0) {
                callType = extras.getString("type");
            }

            contactId = extras.getString("id");
            callerName = extras.getString("name");
            moreNumbers = extras.getString("morenumbers");

            videoCallFlag = extras.getString("isvideocall");

            fromNewIntent = true;

            if (callType != null && callType.length() > 0) {
                PhoneService.callerInfo = callType;
            }

            if (callNumber != null && callNumber.length() > 0) {
                PhoneService.lastPresence = callNumber;
            }

            startCallActivity("onNewIntent");

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call onNewIntent", th); }

    }

    /**
     * Stops any video, since the camera must not stay open in the background, and clears the
     * caller texts and icons so stale details are not shown when the screen returns. On API 16 and
     * above, if the phone is still ringing, the service puts the call notifications back.
     */
    @Override
    protected void onPause() {
        int phase = 0;
        try {
            super.onPause();

            PhoneService.isCallActivityOpen = false;
            CommonGui.getInstance().logMessage("EVENT, call paused", 5);

            phase = 1;
            if (videoActive) {
                stopVideoRecording();
            }

            phase = 2;
            if (encryptIcon != null) {
                encryptIcon.setVisibility(View.GONE);
            }
            if (encryptIconProbably != null) {
                encryptIconProbably.setVisibility(View.GONE);
            }

            phase = 3;
            if (calledCallerView != null) {
                calledCallerView.setText("");
            }

            if (otherPartyNumberView != null) {
                otherPartyNumberView.setText("");
            }

            if (otherPartyNameView != null) {
                otherPartyNameView.setText("");
            }

            if (otherPartyNameFromContactsView != null) {
                otherPartyNameFromContactsView.setText("");
            }

            phase = 4;

            if (CommonGui.getApiLevel() > 15 && PhoneService.isRinging == true) {
                phase = 5;
                if (PhoneService.instance != null) {
                    phase = 6;
                    PhoneService.instance.putPhoneNotifications(PhoneService.currentUser);
                }
            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call onPause (" + Integer.toString(phase) + ")", th); }

    }

    /**
     * Rebuilds the menu from scratch on each opening, based on the call state. The first opening
     * after a user interaction also stops the ringing: ringCounter becomes 0, stopRing is set,
     * ringTimeout becomes 254 when it is 0 or less, and ringDeadline is set 6000 ms ahead.
     * Incoming calls not yet answered get ignore, forward, accept and reject. Answered calls get
     * the call functions, gated by feature level.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {
            super.onPrepareOptionsMenu(menu);

            menu.clear();

            CommonGui.getInstance().log(3, "EVENT, call onPrepareOptionsMenu called");

            if (userInteracted == true && PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                userInteracted = false;
                CommonGui.getInstance().log(3, "EVENT, call onPrepareOptionsMenu API_StopRing called");

                SipStackApi stack = PhoneService.instance.sipStack;
                if (stack.core != null) {
                    SipApi core = stack.core;
                    if (core.engine != null) {
                        core.log(5, "EVENT,API_StopRing");
                        core.engine.ringCounter = 0;
                        core.engine.stopRing = true;
                        if (core.engine.ringTimeout <= 0) {
                            core.engine.ringTimeout = 254;
                        }
                        core.engine.ringDeadline = PhoneCore.currentTimeMillis() + 6000;
                    }
                }

            }

            menu.add(Menu.NONE, 14, 0, R.string.menu_hangup).setIcon(null);
            if(PhoneCore.devMode == true)	menu.add(Menu.NONE, 13, 0, "DevTest").setIcon(null);

            if (PhoneService.isSpeaking == false && callType.equals("incomming")) {
                menu.add(Menu.NONE, 11, 0, R.string.menu_ignore).setIcon(null);
                menu.add(Menu.NONE, 12, 0, R.string.menu_forward).setIcon(null);
                menu.add(Menu.NONE, 9, 0, R.string.menu_accept).setIcon(null);
                menu.add(Menu.NONE, 10, 0, R.string.menu_reject).setIcon(null);
            }

            if (PhoneService.isSpeaking) {
                menu.add(Menu.NONE, 2, 0, R.string.menu_numpad).setIcon(null);
                menu.add(Menu.NONE, 8, 0, R.string.menu_chat).setIcon(null);

                if(PhoneCore.featureLevel > 0)	menu.add(Menu.NONE, 1, 0, R.string.menu_transfer).setIcon(null);

                if(PhoneCore.featureLevel > 0)	menu.add(Menu.NONE, 4, 0, R.string.menu_hold).setIcon(null);

                // Mute is offered in the menu only when the mute control is not in the visible
                // function row.
                if (muteLayout.getVisibility() != View.VISIBLE) {
                    if(PhoneCore.featureLevel > 0)	menu.add(Menu.NONE, 3, 0, R.string.menu_mute).setIcon(null);
                }

                if(PhoneCore.featureLevel > 0)	menu.add(Menu.NONE, 15, 0, R.string.menu_mute_all).setIcon(null);

                if(PhoneCore.featureLevel > 0)	menu.add(Menu.NONE, 5, 0, R.string.menu_speaker).setIcon(null);

                if(PhoneCore.featureLevel > 5)	menu.add(Menu.NONE, 6, 0, R.string.menu_bluetooth).setIcon(null);

                // The same id 7 gets the add or stop label depending on videoActive, since
                // toggleVideo handles both.
                if(videoActive == false)	menu.add(Menu.NONE, 7, 0, R.string.menu_add_video).setIcon(null);
                else	menu.add(Menu.NONE, 7, 0, R.string.menu_stop_video).setIcon(null);

                if(PhoneCore.featureLevel > 5)	menu.add(Menu.NONE, 0, 0, R.string.menu_conference).setIcon(null);

            }

            moreClicked = false;
            return true;

        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call onPrepareOptionsMenu", th); }

        return false;

    }

    @Override
    protected void onRestart() {
        try {
            super.onRestart();
            PhoneService.isCallActivityOpen = true;
            CommonGui.getInstance().logMessage("EVENT, call restarted", 5);
        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call onRestart", th); }
    }

    /**
     * Resets the back-key timer, hides the call notifications on API 16 and above and hides the
     * status bar. The call screen replaces the notifications while it is in front.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onResume() {

        try {
            super.onResume();

            lastBackPress = 0;
            PhoneService.isCallActivityOpen = true;
            CommonGui.getInstance().logMessage("EVENT, call resumed", 5);
            PhoneService.isLongCall = false;

            if (CommonGui.getApiLevel() > 15 ) {

                if (PhoneService.instance != null) {
                    PhoneService.instance.hidePhoneNotifications();
                }
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call onResume", th); }

    }

    /**
     * Handles the proximity sensor only while the screen mode is 3 or less, the sensor option is
     * 1, a call is active and fewer than 36 "far" readings came in. A near reading, below
     * proximityRange, hides the UI, goes full screen, ignores cheek presses, saves the brightness
     * once, dims to 0.1 and reports state 1. A far reading undoes all this and reports state 2.
     * With a range of 4, a reading of 0 counts as near and 5 as far.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        try {

            if (PhoneService.getSipStack().screenMode <= 3 && PhoneService.getSipStack().proximitySensor == 1
                    && PhoneService.instance != null && PhoneService.instance.sipStack != null
                    && PhoneService.instance.sipStack.getCallState() > 0) {

                if(proximityCount > 35)	{
                    return;
                }

                if(callMainScroll == null)	callMainScroll = (ScrollView)findViewById(R.id.call_main);

                if (event.values[0] < proximityRange) {

                    CommonGui.getInstance().log(5, "EVENT,proximity off; value: " + String.valueOf(event.values[0]));

                    callMainScroll.setVisibility(View.INVISIBLE);
                    try {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        getWindow().setAttributes(params);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                    } catch (Throwable th) { CommonGui.getInstance().logError(2, "call HideStatusBar", th); }

                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // savedBrightness starts at 100, so this branch saves the current brightness
                    // only while nothing is saved yet.
                    if(savedBrightness > 99f) {
                        getWindow().setAttributes(lp);
                        savedBrightness = lp.screenBrightness;
                    }
                    lp.screenBrightness = 0.1f;
                    getWindow().setAttributes(lp);

                    PhoneService.getSipStack().setProximityState(1);
                    return;

                }

                // The 31st far reading pushes the count to 40, past the 35 limit above, so
                // proximity handling stops for the rest of this screen.
                if(++proximityCount > 30)	proximityCount = 40;

                CommonGui.getInstance().log(5, "EVENT,proximity on; value: " + String.valueOf(event.values[0]));

                callMainScroll.setVisibility(View.VISIBLE);
                try {
                    CommonGui.getInstance().log(5, "EVENT, call ShowStatusBar");
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().setAttributes(params);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                } catch (Throwable th) { CommonGui.getInstance().logError(2, "call ShowStatusBar", th); }

                if(savedBrightness < 99f) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    if(savedBrightness > 0f && savedBrightness <= 1) {
                        lp.screenBrightness = savedBrightness;
                    } else	lp.screenBrightness = -1f;
                    getWindow().setAttributes(lp);
                    savedBrightness = 100f;
                }

                PhoneService.getSipStack().setProximityState(2);

            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call onSensorChanged", th); }

    }

    /**
     * Clears the open flag so ContactDetailsTask stops touching the views, and resets the press
     * count so a returning screen starts with a normal hangup.
     */
    @Override
    protected void onStop() {

        try {
            super.onStop();
            PhoneService.isCallActivityOpen = false;
            CommonGui.getInstance().logMessage("EVENT, call stopped", 5);
            hangupPressCount = 0;
            moreClicked = false;
        } catch (Throwable th) { CommonGui.getInstance().logError(2, "call onStop", th); }

    }

    /**
     * Passes the memory level to the service, tagged "call".
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if(PhoneService.instance != null)	PhoneService.instance.handleTrimMemory(level, "call");
    }

    /**
     * Stamps the service's last screen-on time and flags the interaction so the next menu opening
     * stops the ringing.
     */
    @Override
    public void onUserInteraction() {
        try {
            PhoneService.lastScreenOnTime = PhoneCore.currentTimeMillis();
            userInteracted = true;
            CommonGui.getInstance().log(5, "EVENT, call onUserInteraction");
        } catch (Throwable th) { CommonGui.getInstance().logError(3, "call onUserInteraction", th); }

    }

    /**
     * Starts the recorder once the surface has a size, for the case where startVideoPreview ran
     * before the surface existed. It does nothing while a recorder is already running.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        try {

            if(videoInitialized == false && mediaRecording == false) {

                if(holder == null) {
                    Log.e("Test", "surfaceChanged NULL");
                }

                initializeVideo();

            }

        } catch (Throwable th) { CommonGui.getInstance().logError(2, "videocamera surfaceChanged", th); }

    }

    /**
     * Keeps the surface for initializeVideo, which refuses to start while it is null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            if(holder == null) {
                Log.e("Test", "surfaceCreated NULL");
            }
            surfaceHolder = holder;
        } catch (Throwable th) { CommonGui.getInstance().logError(2, "videocamera surfaceCreated", th); }

    }

    /**
     * Drops the surface so no new recorder is started on a surface that no longer exists.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        try {
            surfaceHolder = null;
        } catch (Throwable th) { CommonGui.getInstance().logError(2, "videocamera surfaceDestroyed", th); }

    }

    /**
     * Schedules the first timer tick one second after video starts, then idles in 100 ms sleeps
     * until interrupted. An interrupt during sleep ends it through InterruptedException and one
     * between sleeps through the loop test. TimerHandler reschedules itself after that first tick.
     */
    final class VideoThread extends Thread {

        VideoThread() {

        }

        @Override
        public void run() {
            try {
                boolean timerRunning = false;

                while (!isInterrupted()) {

                    Thread.sleep(100);

                    if(!timerRunning) {
                        timerRunning = true;
                        timerHandler.removeMessages(timerMessage);
                        timerHandler.sendEmptyMessageDelayed(timerMessage, 1000);
                    }

                }

            } catch (InterruptedException ie) {
            } catch (Throwable th) { CommonGui.getInstance().logError(2, "videocamera read thread", th); }

        }
    }

    /**
     * Static, so the pending tick messages hold no reference to the activity; it uses only static
     * fields. Each tick shows the elapsed time since callStartTime, rounded to the nearest second,
     * as "MM:SS", or "HH:MM:SS" from one hour on, and posts the next tick after 1000 ms. Example:
     * 3725400 ms gives (3725400 + 500) / 1000 = 3725 s, which is 62 minutes, so 1 hour and 2
     * minutes, and 3725 - 3720 = 5 seconds, shown as "01:02:05".
     */
    private static final class TimerHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {

            try {

                long st = (PhoneCore.currentTimeMillis() - callStartTime + 500) / 1000;
                long totalMin = st / 60;
                long hours = totalMin / 60;
                long min = totalMin - (hours * 60);

                String durStr = Long.toString(st - (totalMin * 60));
                if(durStr.length() < 2)	durStr = "0" + durStr;

                String minStr = Long.toString(min);
                if(minStr.length() < 2)	minStr = "0" + minStr;

                String hourStr = "";
                durStr = minStr + ":" + durStr;
                if(hours > 0) {
                    hourStr = Long.toString(hours);
                    if(hourStr.length() < 2)	hourStr = "0" + hourStr;
                    durStr = hourStr + ":" + durStr;
                }

                recordingTimeView.setText(durStr);
                if(fpsValue != 0) {
                    fpsView.setText(fpsValue + "fps");
                }

                // While incoming video is buffering, between 0 and 100 percent, its controller is
                // shown. Any buffering when nothing is recording hides the camera preview.
                if(videoFrame != null) {
                    int buffer = videoFrame.getBufferPercentage();
                    int current = videoFrame.getCurrentPosition();
                    if(buffer != 100 && buffer != 0) {
                        videoController.show();
                    }

                    if(buffer != 0 && mediaRecording != true)	cameraPreview.setVisibility(View.INVISIBLE);

                    bufferPercentage = buffer;
                    currentPosition = current;
                }

                cameraPreview.invalidate();

                timerHandler.sendEmptyMessageDelayed(timerMessage, 1000);

            } catch (Throwable e2) { CommonGui.getInstance().logError(2, "videocamera MainHandler", e2); }

        }
    }

    /**
     * Looks up the caller off the main thread and fills the caller views when done. The background
     * part reads the static callNumber and fills callerName, contactId and the photo only where
     * they are empty, checking for cancellation between steps. onPostExecute shows the name,
     * number and picture through activeInstance, then clears callerName and contactId so the next
     * call starts a new lookup.
     */
    static final class ContactDetailsTask extends AsyncTask<Object, Object, Object> {

        Bitmap contactPhoto = null;

        private String loadContactDetails() {

            try {

                Thread.currentThread().setName("AsyncTask GetContactDetailsTask");
                CrashHandler.install();
                Log.v("ASYNCTASK", "GetContactDetailsTask doInBackground");

                // Cancellation is checked before each step, so a cancelled task stops at the next
                // step and skips the rest.
                if(isCancelled() == true)	return null;

                if (isCancelled() == true) {
                    return null;
                }
                // forCache true falls back to the number, so callerName is not left empty.
                if (callerName == null || callerName.length() <= 0) {
                    callerName = getContactNameFromNumber(callNumber, true);
                }

                if (isCancelled() == true) {
                    return null;
                }

                if (contactId == null || contactId.length() <= 0) {
                    contactId = getContactIdFromNumber(callNumber);
                }

                if (isCancelled() == true) {
                    return null;
                }

                // The photo is loaded only with a contact id; one that does not parse becomes 0.
                if(contactId != null && contactId.length() > 0)	contactPhoto = CommonGui.getInstance().getContactImage(CommonGui.parseLong(contactId, 0) );

                if (isCancelled() == true) {
                    return null;
                }

            } catch (Throwable th) {
                CommonGui.getInstance().logError(2, "contactdetails GetContactsThread", th);
            }

            // "ok" is returned even after a caught exception, so the screen is still updated with
            // whatever was found; null comes only from cancellation.
            return "ok";
        }

        @Override
        protected Object doInBackground(final Object... params) {

            return loadContactDetails();

        }

        @Override
        protected void onPostExecute(final Object result) {

            String status = (String) result;
            try {

                Log.v("ASYNCTASK", "GetContactDetailsTask onPostExecute");
                // Skips all view updates once the screen has paused or stopped.
                if (PhoneService.isCallActivityOpen == false) {
                    return;
                }
                if (status == null) {
                    return;
                }

                //display name and number
                String name = "";
                // The label is "name (number)" when the name differs from the number. For example,
                // "Alice" and "1001" give "Alice (1001)", while a name equal to the number shows
                // just "1001".
                if (!Call.callNumber.equals(callerName)) {
                    name = callerName + " (" + Call.callNumber + ")";
                } else {
                    name = Call.callNumber;
                }

                TextView calledCaller = (TextView)activeInstance.findViewById(R.id.calledcaller);
                calledCaller.setText(name);

                ImageView contactImage = (ImageView)activeInstance.findViewById(R.id.contact_image);

                if (contactId != null && contactId.length() > 0 && contactPhoto != null) {

                    contactImage.setImageBitmap(contactPhoto);
                    CommonGui.getInstance().logMessage("EVENT, call contact image id retrieved", 4);

                } else {

                    if(CommonGui.getInstance().isBgColorWhite(activeInstance))	contactImage.setImageResource(R.drawable.default_contact_img_black);
                    else	contactImage.setImageResource(R.drawable.default_contact_img_white);
                    CommonGui.getInstance().logMessage("EVENT, call contact image id not found", 4);
                }

                // Looked up again without the fallback, so lastCallerName is "" when no contact
                // matches.
                PhoneService.lastCallerName = getContactNameFromNumber(Call.callNumber, false);

                if(PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                    String incoming = "";
                    // For incoming calls the stack's display text is split into CRLF lines. The
                    // last line that is not the number and contains no "sip:" becomes the extra
                    // name.
                    if (Call.callType.equals("incomming")) {
                        incoming = PhoneService.instance.sipStack.getIncomingDisplay();
                    }

                    String uri = "";
                    if(incoming != null && incoming.length() > 1) {
                        String[] allInfo = incoming.split("\r\n");
                        if(allInfo != null && allInfo.length > 0) {
                            for(int i = 0; i < allInfo.length; i++) {
                                if(allInfo[i] != null && !allInfo[i].equalsIgnoreCase(Call.callNumber) && allInfo[i].toLowerCase().indexOf("sip:") < 0) {
                                    uri = allInfo[i];
                                }
                            }
                        }
                    }

                    TextView number = (TextView)activeInstance.findViewById(R.id.otherparty_number);
                    TextView nameView = (TextView)activeInstance.findViewById(R.id.otherparty_name);
                    TextView contactName = (TextView)activeInstance.findViewById(R.id.otherparty_name_fromcontacts);

                    number.setText(callNumber);
                    // The extra line is shown as the name, with the number removed, when it
                    // differs from the number and is not part of it. For example, "Bob 1001" for
                    // number 1001 shows "Bob". Without such a line the caller name, minus the
                    // number, is shown instead.
                    if(uri != null && uri.length() > 1 && !callNumber.equalsIgnoreCase(uri) && callNumber.indexOf(uri) < 0) {
                        uri = uri.replace(callNumber, "").trim();
                        if(uri != null && uri.length() > 0) {
                            nameView.setVisibility(View.VISIBLE);
                            nameView.setText(uri);
                        }
                    } else if(!callNumber.equalsIgnoreCase(callerName) && callNumber.indexOf(callerName) < 0) {
                        callerName = callerName.replace(callNumber, "").trim();
                        if(callerName != null && callerName.length() > 0) {
                            nameView.setVisibility(View.VISIBLE);
                            nameView.setText(callerName);
                        }
                    }

                    // When a name line and a different contact name both exist and neither
                    // contains the other, the contact name is shown as well, in parentheses.
                    if(uri != null && uri.length() > 1 && callerName != null && callerName.length() > 0 && !callNumber.equalsIgnoreCase(callerName) && !callerName.equalsIgnoreCase(uri) && callerName.indexOf(uri) < 0 && uri.indexOf(callerName) < 0) {
                        contactName.setVisibility(View.VISIBLE);
                        contactName.setText("(" + callerName + ")");
                    }

                }

                // Clearing these makes the next call's task look up name and id again instead of
                // reusing this caller's details.
                callerName = "";
                contactId = "";

            } catch (Throwable th) {
                CommonGui.getInstance().logError(2, "contactdetails onPostExecute", th);
            }

        }

    }

}
