/*
 * Handles Firebase Cloud Messaging callbacks. A new token is passed to
 * MyFirebaseInstanceIDService.newToken together with the package name. Each incoming push first
 * records the sync time, then reads the app-private file canwakeup.dat through ReadTextFile and
 * stops if its text contains "no". If PhoneService reports it is running, the push restarts the
 * SIP stack or asks it to re-register; otherwise wakeUpApp launches the Settings activity on a tab
 * chosen from the message's ntype. Each step sits inside try/catch, so a failure is only logged,
 * with a stage number showing how far the method got.
 */
package com.obmemex.obmemex;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmelio.mizudroid.sipstack.SipStackApi;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reads a whole app-private file by memory-mapping it read-only and decoding it with the
     * platform default charset. Any failure, including a missing file, returns "" rather than
     * null, and the logged stage tells which step threw. Closing the channel before decoding is
     * allowed because a mapped buffer stays valid after its channel is closed.
     */
    private static String ReadTextFile(String fileName) {
        String text = "";
        FileInputStream inputStream = null;
        FileChannel fileChannel = null;
        int stage = 1;
        try {
            inputStream = MyApplication.getAppContext().openFileInput(fileName);
            stage = 2;
            fileChannel  = inputStream.getChannel();
            stage = 3;
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
            stage = 4;
            fileChannel.close();
            stage = 5;
            inputStream.close();
            stage = 6;
            return Charset.defaultCharset().decode(buffer).toString();
        } catch (Throwable e) {
            Log.e("Test", "catch on ERROR, CommonGUI ReadTextFileFast (" + Integer.toString(stage) + ")", e);
            if (inputStream != null) try {inputStream.close();} catch (Throwable ignored) {}
            if (fileChannel != null) try {fileChannel.close();} catch (Throwable ignored) {}
        }
        return text;
    }

    /**
     * Starts Settings with an extra asking it to start and register, plus an optional tab. The
     * from value only tags the log lines, so each caller branch can be told apart.
     */
    private void wakeUpApp(String tab, String from) {
        int stage = 1;
        try {
        	Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp (" + from + ")");

            stage = 3;
            Intent intent = new Intent(this, Settings.class);
            stage = 4;
            // An empty tab adds no extra, which leaves Settings to choose its own default tab.
            if (tab.length() > 0) intent.putExtra("tab", tab);
            stage = 5;
        	// NEW_TASK is required because the activity is started from a service context rather
        	// than from an activity.
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fcmaction", "startandregister");
            intent.putExtra("startedfrom", "");
            stage = 6;
        	startActivity(intent);

        	Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp (" + from + ") AFTER startActivity");
        } catch (Throwable e) {
        	Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService WakeUp (" + Integer.toString(stage) + ")", e);
        }
    }

    /** firebase-messaging hands a new token here; it reaches the stack as onTokenRefresh's does. */
    @Override
    public void onNewToken(String token)
    {
        // A failure here is only logged, so a token that fails to reach the stack is not retried
        // by this method.
        try {
            MyFirebaseInstanceIDService.newToken(token, getPackageName());
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "FCM MyFirebaseMessagingService onNewToken", e);
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage)
    {
        int stage = 1;
        try {
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived");

            stage = 3;
            // Records the push arrival time before any early return, so it is set even when the
            // wake-up is skipped.
            CommonGui.lastSyncTime = PhoneCore.getCurrentTime();
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived b");

            try {
            	// read a simple text file file from app storage to determine that can the app be waken up
            	String canWakeUp = ReadTextFile("canwakeup.dat");
            	// Matches "no" anywhere in the text with at least two characters: "no" or "nope"
            	// skips the wake-up, while "yes" or "" continues.
            	if (canWakeUp != null && canWakeUp.length() > 1 && canWakeUp.indexOf("no")>=0) {
                	Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip app wakeup, because canwakeup is NO: " + canWakeUp);
                	return;
                }
            } catch (Throwable e2) {
                Log.e("Test", "catch on ERROR, MyFirebaseMessagingService onMessageReceived canwakeup inner (" + Integer.toString(stage) + ")",e2);
            }

            // The service is already up, so nothing is launched; only the SIP stack is checked.
            if (PhoneService.isServiceRunning) {
                stage = 4;
                Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived nothing to do, because app(service) is already running");
                stage = 6;
                // Running flag set but no instance: this is logged only, and nothing is restarted.
                if (PhoneService.instance == null) {
                	stage = 7;
                	Log.e("Test", "ERROR, FCM MyFirebaseMessagingService onMessageReceived PhoneService.instance is NULL");
                } else if (PhoneService.instance.sipStack == null || PhoneService.instance.sipStack.shouldResetBeforeCall()) {
                	stage = 16;
                	PhoneService.instance.restartSipStack();
                } else {
                	stage = 19;
                	SipStackApi api = PhoneService.instance.sipStack;
                	// Each sub-component is poked only if it exists, so a stack without video
                	// still gets the core wake-up.
                	if (api.videoCall != null) api.callVideoApi("register", "");
                    if (api.core != null) api.core.handlePushWakeUp();
                }
            } else {
                stage = 30; 
                // The service is not running: the tab chosen depends on the payload, and the last
                // digit passed as from records which branch fired.
                if (remoteMessage.getData().size() > 0) {
                    stage = 31;
                    Map<String, String> data = remoteMessage.getData();
                    if (data != null) {
                    	stage = 33;
                        Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived message: " + data.toString());

                        stage = 35;
                        // A missing ntype defaults to "0", which takes the phone tab; only "1"
                        // opens chatinbox.
                        String ntype = data.get("ntype"); if (ntype==null) ntype="0"; 
                        stage = 36;
                        String nfrom = data.get("nfrom");
                        stage = 37;
                        String nmsg = data.get("nmsg");

                        stage = 41;
                        
                        if (ntype.equals("1")) {
                        	stage = 45;
                            wakeUpApp("chatinbox", "1");
                        } else  {
                        	stage = 47;
                            wakeUpApp("phone", "2");
                        }
                    } else {
                        // Reached only if getData() returned null after reporting a size above
                        // zero; the phone tab is used.
                        stage = 49;
                        wakeUpApp("phone", "3");
                    }
                } else {
                	// A push with no data payload still wakes the app on the phone tab.
                	stage = 51;
                    wakeUpApp("phone", "4");
                }
            }
        } catch (Throwable e) {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceived (" + Integer.toString(stage) + ")", e);
        }
    }

}
