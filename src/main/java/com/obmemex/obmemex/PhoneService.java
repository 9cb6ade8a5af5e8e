package com.obmemex.obmemex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipStackApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The background service that owns the SIP stack (SipStackApi) while the app runs. It also holds
 * the state the screens share: the call log of the active account, the call-state flags, the chat
 * counters and the "screen X is running" flags that each screen sets in onResume/onPause.
 */
public class PhoneService extends Service {

	public static PhoneService instance = null;
	/** Receives onTrimMemory from the screens that reach the service through this name. */
	public static PhoneService memoryHandler = null;
	public SipStackApi sipStack = null;
	public LogSender logSender = null;

	// state of the current call, set by the call screen: each is what its button asks the stack for
	// next, so true while off (as the call screen's ignore leaves them)
	public boolean isMuteEnabled = true;
	public boolean isSpeakerEnabled = true;
	public boolean isCallOnHold = true;
	public boolean isHeadsetConnected = true;
	public boolean isIncomingRinging = false;
	public boolean isCallClosing = false;
	public String peerNumber = "";

	/** Call log of the active account; rows are [name, number, date ms, type, duration, recording]. */
	public static List<List<String>> callLog = new ArrayList<List<String>>();
	public static String currentUser = "";
	public static boolean isServiceRunning = false;
	public static boolean serviceStarted = false;
	public static boolean isStartRequested = false;
	public static boolean isRestartForeground = false;
	public static boolean isSipStackRunning = false;
	public static boolean isSipStackReady = false;
	public static boolean isSipStackRestartPending = false;
	public static boolean isPendingReRegister = false;
	public static int registerExRequested = 0;
	public static long lastUiThreadId = 0;
	public static long lastScreenOnTime = 0;
	public static long lastUserActionTime = 0;
	public static long lastUserInteraction = 0;

	// call state shared with the call screen
	public static boolean isRinging = false;
	public static boolean isSpeaking = false;
	public static boolean isRedialing = false;
	public static boolean isLongCall = false;
	public static boolean isCloseCallPending = false;
	public static boolean isCallLogEnabled = false;
	public static boolean isCallLogDirty = false;
	public static boolean isRegisterTimerDone = false;
	public static boolean hasNewCallLog = false;
	public static boolean isSplashScreenEnabled = false;
	public static long ringStartTime = 0;
	public static long lastCallStartTime = 0;
	public static int encryptionLevel = 0;
	public static String callerInfo = "";
	public static String lastPresence = "";
	public static String lastCallerName = "";
	public static String lastAddedNumber = "";
	/** Set with lastNotice while a screen waits for a contact pick ("transfer", "chatsms", ...). */
	public static boolean isCdrPending = false;
	public static String lastNotice = "";

	// chat and notifications
	public static HashMap<String, Integer> missedSmsCounts = new HashMap<String, Integer>();
	public static HashMap<String, Integer> presenceIndex = new HashMap<String, Integer>();
	public static HashMap<String, Integer> newSmsCount = new HashMap<String, Integer>();
	public static HashMap<String, String> translationMap = new HashMap<String, String>();
	/** Missed chat messages since Chat or the inbox was last opened (they set it back to 1), counted from 1. */
	public static int missedChatCount = 1;
	public static int creditCheckCounter = 0;
	public static boolean isChatNotificationShown = false;
	public static boolean isCallNotificationShown = false;
	public static Bitmap largeIcon = null;

	// "screen is running" flags, set by each screen in onResume and cleared in onPause
	public static boolean isRecordingEnabled = false; // PhoneFragment
	public static boolean isSmsEnabled = false; // ContactsFragment
	public static boolean isPresenceEnabled = false; // CallLogFragment
	public static boolean isNetworkChanged = false; // SpeedDial
	public static boolean isCallActive = false; // AboutTab
	public static boolean isSplashRequested = false; // AddEditContact
	public static boolean isWebRtcEnabled = false; // NewUserReg
	public static boolean isChatEnabled = false; // CallLogDetails
	public static boolean isExitPending = false; // Accounts
	public static boolean isNetworkBusy = false; // Settings
	public static boolean isSipBusy = false; // SplashScreen
	public static boolean isWebPhoneRunning = false; // StartPage
	public static boolean isInboxOpen = false;
	public static boolean isContactDetailsOpen = false;
	public static boolean isChatActivityOpen = false;
	public static boolean isCallActivityOpen = false;
	public static boolean isWebRtcActive = false;
	public static boolean filtersVisible = false;
	public static boolean browserVisible = false;

	static final int PHONE_NOTIFICATION_ID = 3456300;
	static final int CALL_NOTIFICATION_ID = 3456302;
	static final int CHAT_NOTIFICATION_ID = 3456303;

	/**
	 * Uploads the closed log file (LogDispatchThread posts it to its handler) with the message of
	 * sendLog, on its own thread: a POST of user, message and log to the "sendlog_uri" setting.
	 */
	public static final class LogSender {
		public Handler handler = null;
		String message = "";

		LogSender() {
			HandlerThread thread = new HandlerThread("logsender");
			thread.start();
			handler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					try {
						String url = CommonGui.getInstance().getParameter("sendlog_uri").trim();
						if (url.length() <= 4) {
							CommonGui.getInstance().log(2, "ERROR, phoneservice send log: no sendlog_uri set");
							return;
						}
						String data = "user=" + URLEncoder.encode(currentUser, "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8")
								+ "&log=" + URLEncoder.encode(String.valueOf(msg.getData().getString("logfileclosed_msg")), "UTF-8");
						HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
						con.setConnectTimeout(15000);
						con.setReadTimeout(30000);
						con.setDoOutput(true);
						con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						con.getOutputStream().write(data.getBytes("UTF-8"));
						int code = con.getResponseCode();
						con.disconnect();
						CommonGui.getInstance().log(2, (code == 200 ? "EVENT, phoneservice log sent, HTTP " : "ERROR, phoneservice send log failed, HTTP ") + code);
					} catch (Throwable e) {
						CommonGui.getInstance().logError(2, "phoneservice LogSender", e);
					}
				}
			};
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
			instance = this;
			memoryHandler = this;
			isServiceRunning = true;
			serviceStarted = true;
			currentUser = CommonGui.getInstance().getParameter("sipusername");
			if (logSender == null) logSender = new LogSender();
			loadCallLog();
			CommonGui.getInstance().log(3, "EVENT, phoneservice created");
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice onCreate", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			isStartRequested = false;
			if (sipStack == null) startSipStack();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice onStartCommand", e);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			if (isRegisterTimerDone || isCallLogDirty) saveCallLog();
			ticker.removeCallbacks(tick);
			if (sipStack != null) sipStack.stopStack(false);
			sipStack = null;
			if (logSender != null) logSender.handler.getLooper().quit();
			logSender = null;
			isSipStackRunning = false;
			isServiceRunning = false;
			hidePhoneNotifications();
			if (instance == this) instance = null;
			if (memoryHandler == this) memoryHandler = null;
			super.onDestroy();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice onDestroy", e);
		}
	}

	/** The engine of the running stack (its settings are read and written by the screens). */
	public static PhoneCore getSipStack() {
		if (instance != null && instance.sipStack != null && instance.sipStack.sipStack != null) return instance.sipStack.sipStack;
		return PhoneCore.getInstance();
	}

	public static SipStackApi getSipStackApi() {
		return instance == null ? null : instance.sipStack;
	}

	/** Creates the stack with the app's settings and starts it. */
	public final void startSipStack() {
		try {
			SettingsCache.refreshCache("phoneservice");
			currentUser = CommonGui.getInstance().getParameter("sipusername");   // the account saved since onCreate (the chat and inbox files are named by it)
			if (sipStack == null) sipStack = new SipStackApi(this, this);
			isSipStackRunning = sipStack.startStack() && sipStack.sipStack.startTime > 0;   // its startApi started the engine (the licence can refuse it)
			isSipStackRestartPending = false;
			ticker.removeCallbacks(tick);
			ticker.post(tick);
			CommonGui.getInstance().log(3, "EVENT, phoneservice sipstack started: " + isSipStackRunning);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice StartSipStack", e);
		}
	}

	public final void restartSipStack() {
		try {
			CommonGui.getInstance().log(3, "EVENT, phoneservice restart sipstack");
			if (sipStack != null) sipStack.stopStack(false);
			sipStack = null;
			isSipStackRunning = false;
			startSipStack();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice RestartSipStack", e);
		}
	}

	public final boolean isInCall() {
		return sipStack != null && sipStack.hasCallInProgress();
	}

	/**
	 * Places a call through the stack (mode 1 is a video call) and records it in the call log as
	 * an outgoing call.
	 */
	public final boolean initiateApiCall(String number, int mode) {
		try {
			CommonGui.getInstance().log(3, "EVENT, phoneservice initiate call to " + number);
			peerNumber = number;
			lastCallStartTime = CommonGui.getCurrentTimeMillis();
			addCallLog(number, number, "0");
			dialledRow = callLog.get(0);
			if (sipStack == null) return false;
			return sipStack.dial(-1, number, mode);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice InitiateApiCall", e);
			return false;
		}
	}

	private final Handler ticker = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		public void run() {
			if (isStartRequested) { isStartRequested = false; if (isSipStackRunning) restartSipStack(); else startSipStack(); return; }   // Settings saved: the stack starts with them, a running stack restarts with them (posts the next tick)
			pollEvents();
			ticker.postDelayed(this, 1000);
		}
	};
	/** Peer of the incoming call being offered or talked, "" when there is none. */
	private String incomingPeer = "";
	/** The call was answered (the call screen's hang-up clears isSpeaking before the stack reports the end). */
	private boolean answered = false;
	/** The log row of the call we dialled, given its duration and voice record when it ends. */
	private List<String> dialledRow = null;
	/** The stack's last voice record that a log row has taken. */
	private String loggedRecord = "";

	/** Each second: hands what the stack's poll returns to onEvents, and the running time to the call screen. */
	final void pollEvents() {
		if (sipStack != null && sipStack.core != null && sipStack.core.engine != null && sipStack.core.engine.eventQueue.length() > 0) onEvents(sipStack.core.poll());
		if (isSpeaking && Call.activeInstance != null) {
			long secs = (CommonGui.getCurrentTimeMillis() - lastCallStartTime) / 1000;
			Call.activeInstance.displayDuration((int) (secs / 60), (int) (secs % 60), "");
		}
	}

	/**
	 * The stack's events, one per line as its poll returns them. For calls: STATUS,line,text,peer
	 * (the texts of CallSession.setState: "Incoming...", "Speaking", "Hangup", "Call Finished", "Call Failed (...)"). For chat: CHAT,peer,text.
	 * For watched peers: PRESENCE,peer,status and BLF,peer,state.
	 */
	public final void onEvents(String events) {
		for (String event : events.split("\r?\n")) {
			if (event.startsWith("CHAT,") || event.startsWith("PRESENCE,") || event.startsWith("BLF,")) {
				String[] c = event.split(",", 3);
				if (c.length == 3 && c[0].equals("CHAT")) onChat(c[1], c[2]);
				else if (c.length == 3) onPresence(c[0].equals("BLF"), c[1], c[2]);
				continue;
			}
			int hangup = event.indexOf("[HANGUP]_");      // the WebRTC page's hang-up, as WebrtcBrowser finds it
			if (hangup >= 0) event = "STATUS,1,Hangup," + event.substring(hangup + 9);
			String[] f = event.split(",", 4);
			if (f.length < 3 || !f[0].equals("STATUS")) continue;
			String text = f[2], peer = f.length > 3 ? f[3] : "";
			if (text.equals("Incoming...")) {
				incomingPeer = peer;
				isIncomingRinging = true;
				isRinging = true;
				ringStartTime = CommonGui.getCurrentTimeMillis();
				startActivity(new Intent(this, Call.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("type", "incomming").putExtra("number", peer).putExtra("name", peer).putExtra("id", ""));
			} else if (text.equals("Speaking") && !isSpeaking) {
				isSpeaking = true;
				isRinging = false;
				isIncomingRinging = false;
				lastCallStartTime = CommonGui.getCurrentTimeMillis();
				answered = true;
				encryptionLevel = encryption(f[1]);
			}
			if (Call.activeInstance != null) Call.activeInstance.displayStatus(text, "STATUS");
			if (f[1].equals("-1") && TabAct.instance != null) TabAct.instance.displayStatus(text, "STATUS"); // registration
			if (text.equals("Hangup") || text.equals("Call Finished") || text.startsWith("Call Failed")) {
				String duration = answered ? Long.toString((CommonGui.getCurrentTimeMillis() - lastCallStartTime) / 1000) : "", record = newRecord();
				if (incomingPeer.length() > 0) {
					addCallLog(incomingPeer, incomingPeer, answered ? "1" : "2", ringStartTime, duration, record);
				} else if (dialledRow != null && answered) {
					dialledRow.set(4, duration);
					dialledRow.set(5, record);
					saveCallLog();
				}
				dialledRow = null;
				incomingPeer = "";
				answered = false;
				isIncomingRinging = isRinging = isSpeaking = false;
				encryptionLevel = 0;
				isMuteEnabled = isSpeakerEnabled = isCallOnHold = isHeadsetConnected = true;
				if (Call.activeInstance != null) Call.activeInstance.closeCall();
			}
		}
	}

	/** The file name of the stack's voice record of the call that ended, "" when it made none since the last. */
	private String newRecord() {
		String record = sipStack != null && sipStack.core != null && sipStack.core.engine != null ? sipStack.core.engine.lastRecordFile : "";
		if (record.equals(loggedRecord)) return "";
		loggedRecord = record;
		return PhoneCore.getFileName(record);
	}

	/** The call screen's lock for a line: 2 SRTP agreed on it, 1 only the signalling over TLS or the stack's packet encryption, 0 none. */
	final int encryption(String line) {
		com.lanmelio.mizudroid.sipstack.CallSession s = sipStack != null && sipStack.core != null ? sipStack.core.callManager : null;
		com.lanmelio.mizudroid.sipstack.CallLine c = s != null ? s.findLine(line) : null;
		if (c != null && c.srtpOut != null) return 2;
		return s != null && (s.transportType == 2 || s.engine.encryptEnabled) ? 1 : 0;
	}

	/**
	 * A far-end chat message (the stack's CHAT,peer,text): shown in the open chat with that peer;
	 * otherwise kept in the peer's history, counted as new and notified.
	 */
	final void onChat(String peer, String text) {
		Chat chat = Chat.instance;
		if (isChatActivityOpen && chat != null && "chat".equals(chat.action) && chat.toNumberInput != null
				&& peer.equals(chat.toNumberInput.getText().toString().trim())) {
			chat.showIncomingChat(text);
			return;
		}
		Chat.saveMissedChat("chat", peer, "", text, "");
		putChatNotification(peer);
	}

	/**
	 * A watched peer's presence or dialog state, kept as ContactDetails reads them: translationMap holds the digit of the
	 * presence icon, CommonGui.blfList the [state]. An open contact details screen is drawn again when either changed.
	 */
	final void onPresence(boolean blf, String peer, String status) {
		boolean changed;
		if (blf) changed = !Arrays.asList(status).equals(CommonGui.getInstance().blfList.put(peer, Arrays.asList(status)));
		else {
			String digit = presenceDigit(status);
			changed = !digit.equals(translationMap.put(peer, digit));
		}
		if (changed && isContactDetailsOpen && ContactDetails.instance != null) ContactDetails.instance.populateData();
	}

	/** The icon of a presence text (ContactDetails: 0 grey, 1 white, 2 yellow, 3 orange, 4 red, 5 green). */
	static String presenceDigit(String status) {
		String s = status.toLowerCase(Locale.US);
		if (s.startsWith("offline")) return "0";
		if (s.indexOf("away") >= 0 || s.indexOf("idle") >= 0) return "2";
		if (s.indexOf("call") >= 0 || s.indexOf("phone") >= 0) return "3";
		if (s.indexOf("busy") >= 0 || s.indexOf("dnd") >= 0) return "4";
		if (s.startsWith("online") || s.startsWith("available")) return "5";
		return "1";
	}

	/** The missed-chat notification: from whom, or how many messages since the chat screens were last opened; it opens the inbox. */
	public final void putChatNotification(String peer) {
		try {
			int count = missedChatCount++;
			String text = count > 1 ? count + " " + getString(R.string.notification_missed_new_messages) : getString(R.string.notification_missed_chat_text) + " " + peer;
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(CHAT_NOTIFICATION_ID, notificationBuilder(getString(R.string.notification_missed_chat), text, ChatInboxList.class).build());
			isChatNotificationShown = true;
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice PutChatNotifications", e);
		}
	}

	/** Adds a call to the top of the log and writes the log to the active account's file. */
	public static void addCallLog(String name, String number, String type) {
		addCallLog(name, number, type, CommonGui.getCurrentTimeMillis(), "", "");
	}

	/** A call-log row with its start time (ms), duration (s, "" for none) and voice record's file name, saved with the log. */
	static void addCallLog(String name, String number, String type, long time, String duration, String record) {
		List<String> row = new ArrayList<String>();
		row.add(name);
		row.add(number);
		row.add(Long.toString(time));
		row.add(type);
		row.add(duration);
		row.add(record);
		callLog.add(0, row);
		lastAddedNumber = number;
		hasNewCallLog = false;
		saveCallLog();
	}

	static void loadCallLog() {
		String file = CommonGui.getInstance().getActiveAccCallLogFileName();
		if (CommonGui.fileExists(file)) {
			callLog = CommonGui.readListFromFile(file);
			isRegisterTimerDone = true;
		}
	}

	/** Writes the log to the active account's file (after loading or changing it, never over an unread file). */
	static void saveCallLog() {
		try {
			CommonGui.writeListToFile(callLog, CommonGui.getInstance().getActiveAccCallLogFileName());
			isCallLogDirty = false;
			isRegisterTimerDone = true; // the file now holds the log in memory
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice SaveCallLog", e);
		}
	}

	/** Status texts of the stack, as the screens show them (the stack's English texts). */
	public static String translateGui(String text) {
		return text;
	}

	/** The number as the call screen dials it (the stack applies the rewrite filters). */
	public static String getParameter(String number) {
		return number == null ? "" : number.trim();
	}

	/** Asks the log thread to close the log file and upload it, with the user's message. */
	public final void sendLog(String message) {
		if (logSender != null) logSender.message = message == null ? "" : message;
		CommonGui.getInstance().log(2, "EVENT, phoneservice send log: " + message);
		LogDispatchThread.uploadLogRequested = true;
	}

	public final void handleTrimMemory(int level, String from) {
		CommonGui.getInstance().log(4, "EVENT, phoneservice trim memory level " + level + " from " + from);
	}

	private Notification.Builder notificationBuilder(String title, String text, Class<?> target) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("phone", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "phone");
		} else {
			builder = new Notification.Builder(this);
		}
		Intent intent = new Intent(this, target);
		intent.putExtra("tab", "phone");
		return builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
	}

	/** The "phone is running" notification for the given user. */
	public final void putPhoneNotifications(String user) {
		try {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(PHONE_NOTIFICATION_ID, notificationBuilder(getString(R.string.notification_phone1), getString(R.string.notification_phone2) + " " + user, TabAct.class).build());
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phoneservice PutPhoneNotifications", e);
		}
	}

	public final void hidePhoneNotifications() {
		cancelNotification(PHONE_NOTIFICATION_ID);
	}

	public final void hideCallNotifications() {
		cancelNotification(CALL_NOTIFICATION_ID);
		isCallNotificationShown = false;
	}

	public final void hideChatNotifications() {
		cancelNotification(CHAT_NOTIFICATION_ID);
		isChatNotificationShown = false;
	}

	private void cancelNotification(int id) {
		try {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "phoneservice CancelNotification", e);
		}
	}
}
