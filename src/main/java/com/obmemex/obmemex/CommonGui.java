package com.obmemex.obmemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * The app's central helper, one instance bound to the application context: the settings store and
 * the accounts list (kept in the app's files dir), logging to logcat and to the log file, theming,
 * dialogs, contact helpers, HTTP requests, device and network facts and number helpers.
 */
public final class CommonGui
{
	private static CommonGui instance = null;

	/** Persisted settings of the active account: key -> [value, control type, group, labels, values]. */
	public static HashMap<String, List<String>> settings = new HashMap<String, List<String>>();
	/** Working copy edited by the Settings screen, copied into settings when it saves. */
	public static HashMap<String, List<String>> settingsCache = new HashMap<String, List<String>>();
	/** Account rows: [name, active "true"/"false", settings file, call-log file, domain, extra1, extra2]. */
	public static List<List<String>> accounts = new ArrayList<List<String>>();
	/** Extra rows for the login country list (index 4 is the label). */
	public static List<List<String>> allLists = new ArrayList<List<String>>();
	/** Number -> display name for the chat screens. */
	public static HashMap<String, String> chatNameCache = null;
	/** SIP URI cache entries "uri#_#name". */
	public static List<String> sipUriCache = new ArrayList<String>();
	/** Lines queued by the SIP stack for the log file. */
	public static List<String> logBuffer = Collections.synchronizedList(new ArrayList<String>());

	public static boolean debugEnabled = false;
	public static int logLevel = 5;
	public static boolean activityVisible = false;
	public static long lastSaveTime = 0;
	public static long lastSyncTime = 0;

	/** BLF state by extension: [state]. */
	public HashMap<String, List<String>> blfList = new HashMap<String, List<String>>();
	public long lastActivityTime = 0;

	static final String LOG_FILE = "mizudroidlog.dat";
	static final String ACCOUNTS_FILE = "softphoneaccountlist";
	static final String ENCRYPTED_MARKER = "encrypted__";
	static final String LOGTAG = "MizuDroid";

	private static boolean settingsCorrupted = false;
	private static long lastSettingsReadTime = 0;

	private Context context = null;
	private Handler mainHandler = null;
	private LogDispatchThread logThread = null;
	private Writer logWriter = null;
	private final Object logLock = new Object();

	private CommonGui(Context context)
	{
		this.context = context;
	}

	public static synchronized CommonGui getInstance()
	{
		if (instance == null) instance = new CommonGui(MyApplication.getAppContext());
		if (instance.context == null) instance.context = MyApplication.getAppContext();
		return instance;
	}

	private static Context ctx()
	{
		return getInstance().context;
	}

	// ---------------------------------------------------------------- settings store

	/**
	 * Reads a setting from the persisted map; "" when it is missing. The password is stored encoded
	 * and returned decoded.
	 */
	public String getParameter(String key)
	{
		try
		{
			if (key == null || key.length() <= 0 || settings == null) return "";
			synchronized (settings)
			{
				List<String> row = settings.get(key);
				if (row == null || row.size() <= 0 || row.get(0) == null) return "";
				if (key.equals("password")) return decryptString(row.get(0), "34");
				return row.get(0);
			}
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui GetParameter, parameter: " + key, e);
		}
		return "";
	}

	/** "true"/"yes" read as 1, "false"/"no" as 0, a number as itself, anything else as defaultValue. */
	public int getParameterInt(String key, int defaultValue)
	{
		String str = getParameter(key).toLowerCase().trim();
		if (str.equals("true") || str.equals("yes")) return 1;
		if (str.equals("false") || str.equals("no")) return 0;
		if (str.length() > 0 && isNumeric(str, new char[]{'-'})) return parseIntFlag(str, defaultValue);
		return defaultValue;
	}

	public boolean getParameterBool(String key, boolean defaultValue)
	{
		String str = getParameter(key).toLowerCase().trim();
		if (str.equals("true") || str.equals("yes") || str.equals("1")) return true;
		if (str.equals("false") || str.equals("no") || str.equals("0")) return false;
		return defaultValue;
	}

	/**
	 * Stores a setting in the persisted map (a known key keeps its control type, group and lists)
	 * and rewrites the active account's settings file once the login has created it.
	 */
	public boolean saveParameter(String key, String value)
	{
		try
		{
			if (key == null || key.length() <= 0)
			{
				logMessage("WARNING, CommonGui SaveParameter no input param", 3);
				return false;
			}
			if (value == null) value = "";
			if (key.equals("password")) value = encryptStringPrivate(value, "34");
			// after a restart nothing is loaded yet: load the file first, so one key does not replace it
			if (settings.isEmpty() && fileExists(getActiveAccSettingsFileName())) readHashMapFromFile(getActiveAccSettingsFileName());
			synchronized (settings)
			{
				List<String> row = settings.get(key);
				if (row != null && row.size() > 0) row.set(0, value);
				else settings.put(key, new ArrayList<String>(java.util.Arrays.asList(value, "-1", "-1", "", "")));
			}
			if (fileExists(getActiveAccSettingsFileName())) writeHashMapToFile(getActiveAccSettingsFileName());
			return true;
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui SaveParameter, parameter: " + key, e);
		}
		return false;
	}

	/** Drops the caches that belong to the current account's data. */
	public void clearCache()
	{
		sipUriCache.clear();
		chatNameCache = null;
		blfList.clear();
	}

	public String getActiveAccSettingsFileName()
	{
		List<String> row = getActiveAccount();
		if (row != null && row.size() > 2 && row.get(2) != null && row.get(2).length() > 0) return row.get(2);
		return "softphonesettings";
	}

	public String getActiveAccCallLogFileName()
	{
		List<String> row = getActiveAccount();
		if (row != null && row.size() > 3 && row.get(3) != null && row.get(3).length() > 0) return row.get(3);
		return "softphonecalllog";
	}

	/** The row marked active, else the first row, else null. */
	private static List<String> getActiveAccount()
	{
		if (accounts == null || accounts.size() <= 0) return null;
		for (List<String> row : accounts)
		{
			if (row != null && row.size() > 1 && "true".equals(row.get(1))) return row;
		}
		return accounts.get(0);
	}

	/** Adds an account row and makes it the active one. */
	public static void addAccount(String name, String settingsFile, String callLogFile, String domain, String extra1, String extra2)
	{
		if (accounts == null) accounts = new ArrayList<List<String>>();
		for (List<String> row : accounts) row.set(1, "false");
		List<String> row = new ArrayList<String>();
		row.add(name == null ? "" : name);
		row.add("true");
		row.add(settingsFile == null ? "" : settingsFile);
		row.add(callLogFile == null ? "" : callLogFile);
		row.add(domain == null ? "" : domain);
		row.add(extra1 == null ? "" : extra1);
		row.add(extra2 == null ? "" : extra2);
		accounts.add(row);
	}

	public static int getAccountCount()
	{
		return accounts == null ? 0 : accounts.size();
	}

	/** Loads the accounts file; returns the number of accounts read. */
	public static int readAccounts()
	{
		if (!fileExists(ACCOUNTS_FILE)) return 0;
		accounts = readListFromFile(ACCOUNTS_FILE);
		return accounts.size();
	}

	public static void saveAccounts()
	{
		writeListToFile(accounts, ACCOUNTS_FILE);
	}

	/**
	 * Loads a settings file (or its backup copy) into the settings map and returns the map. When
	 * neither can be read the map is left as it was and isSettingsCorrupted() answers true.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, List<String>> readHashMapFromFile(String name)
	{
		HashMap<String, List<String>> map = null;
		for (String fname : new String[]{name, name + "_backup"})
		{
			if (map != null || !fileExists(fname)) continue;
			try
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile(fname)));
				try { map = (HashMap<String, List<String>>) in.readObject(); }
				finally { in.close(); }
			}
			catch (Throwable e)
			{
				getInstance().logError(2, "CommonGui ReadHashMapFromFile " + fname, e);
			}
		}
		settingsCorrupted = (map == null);
		if (map != null)
		{
			if (settings == null) settings = new HashMap<String, List<String>>();
			synchronized (settings)
			{
				settings.clear();
				settings.putAll(map);
			}
			lastSettingsReadTime = System.currentTimeMillis();
		}
		return settings;
	}

	/** Writes the settings map to the file and to its backup copy. */
	public static void writeHashMapToFile(String name)
	{
		HashMap<String, List<String>> copy;
		synchronized (settings)
		{
			copy = new HashMap<String, List<String>>();
			for (String key : settings.keySet()) copy.put(key, new ArrayList<String>(settings.get(key)));
		}
		writeObject(copy, name);
		writeObject(copy, name + "_backup");
	}

	public static boolean isSettingsCorrupted()
	{
		return settingsCorrupted;
	}

	/** True while the settings were read from file within the last minute. */
	public static boolean isRecent()
	{
		return System.currentTimeMillis() - lastSettingsReadTime < 60000;
	}

	@SuppressWarnings("unchecked")
	public static List<List<String>> readListFromFile(String name)
	{
		try
		{
			if (fileExists(name))
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile(name)));
				try { return (List<List<String>>) in.readObject(); }
				finally { in.close(); }
			}
		}
		catch (Throwable e)
		{
			getInstance().logError(2, "CommonGui ReadListFromFile " + name, e);
		}
		return new ArrayList<List<String>>();
	}

	public static void writeListToFile(List<List<String>> list, String name)
	{
		ArrayList<List<String>> copy = new ArrayList<List<String>>();
		if (list != null)
		{
			synchronized (list)
			{
				for (List<String> row : list) copy.add(row == null ? null : new ArrayList<String>(row));
			}
		}
		writeObject(copy, name);
	}

	private static synchronized void writeObject(Object obj, String name)
	{
		try
		{
			File file = getFile(name);
			File tmp = new File(file.getPath() + ".tmp");
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
			try { out.writeObject(obj); }
			finally { out.close(); }
			if (!tmp.renameTo(file)) getInstance().log(2, "ERROR, CommonGui WriteObject cannot rename " + tmp);
		}
		catch (Throwable e)
		{
			getInstance().logError(2, "CommonGui WriteObject " + name, e);
		}
	}

	/** A plain name is a file in the app's files dir; a path starting with "/" is used as it is. */
	static File getFile(String name)
	{
		if (name.startsWith("/")) return new File(name);
		return ctx().getFileStreamPath(name);
	}

	public static boolean fileExists(String name)
	{
		try
		{
			return name != null && name.length() > 0 && getFile(name).exists();
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public static void deleteFile2(String name)
	{
		try
		{
			if (fileExists(name) && !getFile(name).delete()) getInstance().log(2, "ERROR, CommonGui DeleteFile cannot delete " + name);
		}
		catch (Throwable e)
		{
			getInstance().logError(2, "CommonGui DeleteFile " + name, e);
		}
	}

	public static void deleteTextFile(String name, String callerTag)
	{
		getInstance().log(4, "EVENT, CommonGui DeleteTextFile " + name + " from " + callerTag);
		deleteFile2(name);
	}

	/** The whole text of a file, "" when it is missing or unreadable. */
	public static String readTextFile(String name)
	{
		try
		{
			if (fileExists(name)) return readStream(new FileInputStream(getFile(name)));
		}
		catch (Throwable e)
		{
			getInstance().logError(3, "CommonGui ReadTextFile " + name, e);
		}
		return "";
	}

	public static String readRawTextFile(int resId)
	{
		try
		{
			return readStream(ctx().getResources().openRawResource(resId));
		}
		catch (Throwable e)
		{
			getInstance().logError(3, "CommonGui ReadRawTextFile", e);
		}
		return "";
	}

	private static String readStream(InputStream in) throws java.io.IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/** Encodes a value for the settings file (the stored password); an encoded value stays as it is. */
	public String encryptStringPrivate(String value, String key)
	{
		if (value == null || value.length() <= 0 || value.startsWith(ENCRYPTED_MARKER)) return value;
		try
		{
			byte[] data = value.getBytes("UTF-8");
			byte[] k = key.getBytes("UTF-8");
			StringBuilder sb = new StringBuilder(ENCRYPTED_MARKER);
			for (int i = 0; i < data.length; i++)
			{
				sb.append(String.format(Locale.US, "%02x", (data[i] + k[i % k.length] + i) & 0xff));
			}
			return sb.toString();
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui EncryptString", e);
		}
		return value;
	}

	/** Decodes a value made by encryptStringPrivate; any other value is returned unchanged. */
	public String decryptString(String value, String key)
	{
		if (value == null || !value.startsWith(ENCRYPTED_MARKER)) return value;
		try
		{
			String hex = value.substring(ENCRYPTED_MARKER.length());
			byte[] k = key.getBytes("UTF-8");
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) - k[i % k.length] - i);
			}
			return new String(data, "UTF-8");
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui DecryptString", e);
		}
		return value;
	}

	public String getEmptyString()
	{
		return "";
	}

	public String getConfigValue(String key)
	{
		return getParameter(key);
	}

	/** Values that belong to the device rather than to an account. */
	public String getPreference(String key)
	{
		return ctx().getSharedPreferences("commongui", Context.MODE_PRIVATE).getString(key, getParameter(key));
	}

	public void savePreference(String key, String value)
	{
		SharedPreferences.Editor editor = ctx().getSharedPreferences("commongui", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.apply();
	}

	/** Detects the country dialling code from the SIM or the locale and saves it as "countryprefix". */
	public static void autoSetCountryPrefix()
	{
		String prefix = getInstance().getCountryPrefixLocal();
		if (prefix.length() > 1) getInstance().saveParameter("countryprefix", prefix.substring(1));
	}

	/** "+" and the dialling code of the SIM's (else the locale's) country, "" when unknown. */
	public String getCountryPrefixLocal()
	{
		try
		{
			String iso = "";
			TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getSimCountryIso() != null) iso = tm.getSimCountryIso();
			if (iso.length() <= 0) iso = Locale.getDefault().getCountry();
			for (String row : ctx().getResources().getStringArray(R.array.countrycode_array))
			{
				if (row.substring(0, row.indexOf(",")).equalsIgnoreCase(iso)) return "+" + row.substring(row.lastIndexOf(",") + 1).trim();
			}
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui GetCountryPrefixLocal", e);
		}
		return "";
	}

	public boolean enableBackgroundService()
	{
		String run = getParameter("runservice");
		return run.equals("true") || run.equals("1") || run.equals("2");
	}

	/** Hidden when the setting "show" + name is "false", as "showtheme" hides the theme row. */
	public boolean isSettingHidden(String name, boolean isFeature)
	{
		return getParameter("show" + name).equals("false");
	}

	/** The server field is hidden only where the brand hides it (showServerInput 0) for a preconfigured server. */
	public boolean showServerInput()
	{
		return PhoneCore.showServerInput != 0 || !PhoneCore.serverPreconfigured;
	}

	/**
	 * Video use count from the call-functions usage list, or -12000 when video is off (not enabled
	 * in the stack, or "cfgvideo" Never).
	 */
	public int getVideoPriority(Activity activity)
	{
		if (!PhoneCore.videoEnabled || getParameter("cfgvideo").equals("2") || isSettingHidden("video", false)) return -12000;
		String usage = getParameter("callfunctionsbtnusage");
		return parseIntFlag(usage.substring(usage.lastIndexOf(",") + 1).trim(), 0);
	}

	public boolean canUseVideo()
	{
		return getVideoPriority(null) > -12000;
	}

	// ---------------------------------------------------------------- logging

	/** Logs when level is at or below logLevel: to logcat, and to the log file while debugEnabled. */
	public void log(int level, String msg)
	{
		if (level > logLevel || msg == null) return;
		lastActivityTime = System.currentTimeMillis();
		Log.println(msg.startsWith("ERROR") ? Log.ERROR : (msg.startsWith("WARNING") ? Log.WARN : Log.INFO), LOGTAG, msg);
		if (!debugEnabled) return;
		try
		{
			LogDispatchThread thread = getLogThread();
			synchronized (thread.pending)
			{
				synchronized (logBuffer)
				{
					for (String line : logBuffer) thread.pending.add(newLogEntry(5, line));
					logBuffer.clear();
				}
				thread.pending.add(newLogEntry(level, new SimpleDateFormat("HH:mm:ss:SSS", Locale.US).format(new Date()) + " " + msg));
				thread.pending.notifyAll();
			}
		}
		catch (Throwable e)
		{
			Log.e(LOGTAG, "CommonGui Log", e);
		}
	}

	public void log(int level, String msg, Throwable e)
	{
		log(level, msg + " " + Log.getStackTraceString(e));
	}

	public void logMessage(String msg, int level)
	{
		log(level, msg);
	}

	public void logError(int level, String where, Throwable e)
	{
		log(level, "ERROR, " + where + ": " + e + "\r\n" + Log.getStackTraceString(e));
	}

	private static LogEntry newLogEntry(int type, String msg)
	{
		LogEntry entry = new LogEntry();
		entry.type = type;
		entry.message = msg;
		return entry;
	}

	/** The thread that writes queued lines to the log file, started with the first line. */
	private synchronized LogDispatchThread getLogThread()
	{
		if (logThread == null || !logThread.isAlive())
		{
			logThread = new LogDispatchThread(this);
			logThread.start();
		}
		return logThread;
	}

	/** Appends one line to the log file. */
	public void logToFile(String line)
	{
		synchronized (logLock)
		{
			try
			{
				if (logWriter == null) logWriter = new OutputStreamWriter(ctx().openFileOutput(LOG_FILE, Context.MODE_APPEND), "UTF-8");
				logWriter.write(line + "\r\n");
				logWriter.flush();
			}
			catch (Throwable e)
			{
				Log.e(LOGTAG, "CommonGui LogToFile", e);
			}
		}
	}

	/** Closes the log file and returns what it holds. */
	public String closeLogFile()
	{
		synchronized (logLock)
		{
			try
			{
				if (logWriter != null) logWriter.close();
			}
			catch (Throwable e)
			{
				Log.e(LOGTAG, "CommonGui CloseLogFile", e);
			}
			logWriter = null;
			return readTextFile(LOG_FILE);
		}
	}

	public String readLogTextFile(String name)
	{
		synchronized (logLock)
		{
			return readTextFile(name);
		}
	}

	/** Device and app facts appended to a mailed log. */
	public static String getAdditionalInfo(String prefix, int level)
	{
		CommonGui cg = getInstance();
		return prefix + "App: " + cg.getVersionName() + " (" + getVersionCode() + ")\r\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\r\nAndroid: " + Build.VERSION.RELEASE + " (API " + getApiLevel() + ")\r\nOnline: " + isOnline() + ", Wi-Fi: " + isWifiConnected(ctx())
				+ "\r\nUser: " + cg.getParameter("sipusername") + "@" + cg.getParameter("serveraddress_user");
	}

	// ---------------------------------------------------------------- device, app and network facts

	public static int getApiLevel()
	{
		return Build.VERSION.SDK_INT;
	}

	public static int getVersionCode()
	{
		try
		{
			return ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0).versionCode;
		}
		catch (Throwable e)
		{
			return 0;
		}
	}

	public String getVersionName()
	{
		try
		{
			PackageInfo info = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		}
		catch (Throwable e)
		{
			return "";
		}
	}

	public static long getCurrentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public static String timestampToDate(long millis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
	}

	public static boolean isOnline()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public static boolean isWifiConnected(Context context)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public String getLocalIpAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				for (Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses(); addrs.hasMoreElements();)
				{
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) return addr.getHostAddress();
				}
			}
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui GetLocalIpAddress", e);
		}
		return "";
	}

	public String getLinePhoneNumber()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			return number == null ? "" : number;
		}
		catch (Throwable e)
		{
			return "";
		}
	}

	/** The Android id, letters and digits only. */
	public String getDeviceIdNormalized()
	{
		String id = android.provider.Settings.Secure.getString(ctx().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (id == null) id = "";
		return id.replaceAll("[^A-Za-z0-9]", "");
	}

	public Handler getMainHandler()
	{
		if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	public static Bitmap getIconMediumBitmap()
	{
		return BitmapFactory.decodeResource(ctx().getResources(), R.drawable.icon);
	}

	/** Switches the receiver's component on or off so a native call can pass it. */
	public void enableNativeCallReceiver()
	{
		setNativeCallReceiverState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public void disableNativeCallReceiver()
	{
		setNativeCallReceiverState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private void setNativeCallReceiverState(int state)
	{
		try
		{
			ctx().getPackageManager().setComponentEnabledSetting(new ComponentName(ctx(), NativeCallReceiver.class), state, PackageManager.DONT_KILL_APP);
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui SetNativeCallReceiverState", e);
		}
	}

	// ---------------------------------------------------------------- number and text helpers

	/** True when every character is a digit or one of the allowed extra characters. */
	public boolean isNumeric(String str, char[] extra)
	{
		if (str == null || str.length() <= 0) return false;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (Character.isDigit(c)) continue;
			boolean allowed = false;
			if (extra != null) for (char x : extra) if (x == c) allowed = true;
			if (!allowed) return false;
		}
		return true;
	}

	public static boolean isNumber(String str)
	{
		return getInstance().isNumeric(str == null ? null : str.trim(), null);
	}

	public static boolean isInteger(String str)
	{
		try
		{
			Integer.parseInt(str.trim());
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public static int parseIntFlag(String str, int defaultValue)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Throwable e)
		{
			return defaultValue;
		}
	}

	public static long parseLong(String str, long defaultValue)
	{
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (Throwable e)
		{
			return defaultValue;
		}
	}

	public int randomPort(int bound)
	{
		return new Random().nextInt(bound);
	}

	public String md5Hash(String text)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) sb.append(String.format(Locale.US, "%02x", b & 0xff));
			return sb.toString();
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui Md5Hash", e);
		}
		return "";
	}

	/** Digits with one leading "+"; "00" at the start becomes "+". */
	public static String normalizeNumber2(String number)
	{
		if (number == null) return "";
		String n = number.trim();
		if (n.matches(".*[A-Za-z@].*")) return n; // a SIP URI or user name is dialled as it is
		boolean plus = n.startsWith("+");
		n = n.replaceAll("[^0-9*#]", "");
		if (!plus && n.startsWith("00")) { n = n.substring(2); plus = true; }
		return plus ? "+" + n : n;
	}

	/** The value of a key in a JSON object text, "" when absent. */
	public static String getJsonParam(String json, String key)
	{
		try
		{
			return new JSONObject(json).optString(key, "");
		}
		catch (Throwable e)
		{
			return "";
		}
	}

	/** The supported frame rate closest to the wanted one. */
	public static int getClosestFrameRate(List<Integer> rates, int wanted)
	{
		int best = wanted;
		int bestDiff = Integer.MAX_VALUE;
		if (rates != null) for (Integer r : rates)
		{
			if (r != null && Math.abs(r - wanted) < bestDiff) { best = r; bestDiff = Math.abs(r - wanted); }
		}
		return best;
	}

	// ---------------------------------------------------------------- HTTP

	/**
	 * Fills the URI template ([USERNAME], [PASSWORD], [MD5AUTH], [NAME], [NUMBER], [NUMBER2],
	 * [MESSAGE]) and runs the GET request in the background; the response goes to the screen that
	 * asked, by its action tag.
	 */
	public void parseUri(String uri, String name, String number, String number2, String message, final String action)
	{
		try
		{
			if (uri == null || uri.trim().length() <= 0)
			{
				log(2, "ERROR, CommonGui ParseUri no uri for " + action);
				return;
			}
			String user = getParameter("sipusername");
			String password = getParameter("password");
			final String url = uri.trim().replace("[USERNAME]", enc(user)).replace("[PASSWORD]", enc(password))
					.replace("[MD5AUTH]", md5Hash(user + ":" + password)).replace("[NAME]", enc(name))
					.replace("[NUMBER2]", enc(number2)).replace("[NUMBER]", enc(number)).replace("[MESSAGE]", enc(message));
			log(3, "EVENT, CommonGui ParseUri " + action + " request");
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					String result;
					try
					{
						HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
						con.setConnectTimeout(15000);
						con.setReadTimeout(30000);
						try { result = readStream(con.getInputStream()); }
						finally { con.disconnect(); }
					}
					catch (Throwable e)
					{
						logError(3, "CommonGui ParseUri " + action, e);
						result = "HttpRequest exception: " + e;
					}
					final String response = result;
					getMainHandler().post(new Runnable() {
						@Override
						public void run()
						{
							handleUriResult(response, action);
						}
					});
				}
			}, "ParseUri").start();
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui ParseUri", e);
		}
	}

	private static String enc(String s)
	{
		try
		{
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		}
		catch (Throwable e)
		{
			return "";
		}
	}

	/** Registration tags go to NewUserReg; the others to the Settings result handler. */
	void handleUriResult(String response, String action)
	{
		if ((action.startsWith("newuser") || action.startsWith("get_new_user")) && NewUserReg.instance != null)
		{
			NewUserReg.instance.handleHttpResponse(response, action);
			return;
		}
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("result", response);
		msg.setData(bundle);
		Settings.threadHandler.sendMessage(msg);
	}

	// ---------------------------------------------------------------- theming and windows

	/** The theme number (0-19) of the "theme" setting; odd numbers are the light variants. */
	int getThemeIndex()
	{
		int theme = parseIntFlag(getParameter("theme"), 0);
		return (theme < 0 || theme > 19) ? 0 : theme;
	}

	/** A colour of the current theme: the family's base colour for theme 0, else its _N variant. */
	int getThemeColor(String family)
	{
		int theme = getThemeIndex();
		Context c = ctx();
		int id = c.getResources().getIdentifier(theme == 0 ? family : family + "_" + theme, "color", c.getPackageName());
		if (id == 0) id = c.getResources().getIdentifier(family, "color", c.getPackageName());
		return id == 0 ? Color.TRANSPARENT : c.getResources().getColor(id);
	}

	/** Applies the theme's light or dark base and its background colour to the activity's window. */
	public void setCurrentTheme(Activity activity, String variant)
	{
		try
		{
			boolean light = isBgColorWhite(activity);
			activity.setTheme(light ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Holo);
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(getThemeColor(light ? "bg_color_light" : "bg_color_dark")));
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui SetCurrentTheme " + variant, e);
		}
	}

	public boolean isBgColorWhite(Activity activity)
	{
		return getThemeIndex() % 2 == 1;
	}

	public String getStatusColor(Activity activity)
	{
		return String.format(Locale.US, "#%06X", getThemeColor("text_color_status") & 0xFFFFFF);
	}

	private StateListDrawable getSelector(String pressedFamily, int normalColor)
	{
		StateListDrawable drawable = new StateListDrawable();
		ColorDrawable pressed = new ColorDrawable(getThemeColor(pressedFamily));
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
		drawable.addState(new int[]{android.R.attr.state_focused}, pressed);
		drawable.addState(new int[]{}, new ColorDrawable(normalColor));
		return drawable;
	}

	/** Pressed-state background for a clickable row; style 1 keeps the row's own colour. */
	public void setLinearLayoutSelector(Activity activity, LinearLayout layout, int style)
	{
		if (layout == null) return;
		layout.setBackground(getSelector("btn_pressed", style == 1 ? getThemeColor("listview_selected") : Color.TRANSPARENT));
	}

	public void setButtonSelector(Activity activity, Button button)
	{
		if (button == null) return;
		button.setBackground(getSelector("btn_pressed", getThemeColor("btn_color")));
		button.setTextColor(getThemeColor("btn_text_color"));
	}

	public void setImageButtonSelector(Activity activity, ImageButton button, int style)
	{
		if (button == null) return;
		button.setBackground(getSelector(style == 1 ? "btn_call_pressed" : "btn_pressed", Color.TRANSPARENT));
	}

	/** Themed background for a layout: pattern 1 is the header colour, others the light or dark background. */
	public void setBackgroundPattern(Activity activity, View view, int pattern)
	{
		if (view == null) return;
		view.setBackgroundColor(getThemeColor(pattern == 1 ? "header_bg_color" : (isBgColorWhite(activity) ? "bg_color_light" : "bg_color_dark")));
	}

	/** "screenrotation": 0 follows the sensor, 1 keeps portrait, 2 allows landscape too. */
	public static void setActivityScreenOrientation(Activity activity)
	{
		int mode = parseIntFlag(getInstance().getParameter("screenrotation"), 0);
		activity.setRequestedOrientation(mode == 1 ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: (mode == 2 ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}

	/** Asks for the action bar that setLogoActionbar fills; call before setContentView. */
	public static void setWindowFeatures(Activity activity)
	{
		try
		{
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
		catch (Throwable e)
		{
			getInstance().logError(3, "CommonGui SetWindowFeatures", e);
		}
	}

	public void setLogoActionbar(Activity activity)
	{
		try
		{
			if (activity.getActionBar() == null) return;
			activity.getActionBar().setIcon(R.drawable.icon);
			String title = getParameter("app_name");
			activity.getActionBar().setTitle(title.length() > 0 ? title : activity.getResources().getString(R.string.app_name));
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui SetLogoActionbar", e);
		}
	}

	/** Applies the "language" setting to the app's resources. */
	public static void setLanguage()
	{
		try
		{
			String language = getInstance().getParameter("language");
			if (language.length() <= 0) return;
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration config = new Configuration(ctx().getResources().getConfiguration());
			config.setLocale(locale);
			ctx().getResources().updateConfiguration(config, ctx().getResources().getDisplayMetrics());
		}
		catch (Throwable e)
		{
			getInstance().logError(3, "CommonGui SetLanguage", e);
		}
	}

	/** Measures the status bar once the window is laid out; the result is saved as "statusbarheight". */
	public void getStatusBarHeight(Activity activity)
	{
		activity.getWindow().getDecorView().post(new StatusBarHeightRunnable(this, activity));
	}

	public static void hideKeyboard(Activity activity, EditText field, String from)
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && field != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
		}
		catch (Throwable e)
		{
			getInstance().logError(3, "CommonGui HideKeyboard " + from, e);
		}
	}

	/** The id of a view by name. */
	public static int getViewResId(String name)
	{
		try
		{
			return R.id.class.getField(name).getInt(null);
		}
		catch (Throwable e)
		{
			getInstance().logError(3, "CommonGui GetViewResId " + name, e);
		}
		return 0;
	}

	// ---------------------------------------------------------------- dialogs and screens

	public void showAlertWindow(Context context, String title, String message, boolean cancelable)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(cancelable);
			builder.setPositiveButton(context.getResources().getString(R.string.btn_ok), new DialogNoOpListener(this));
			builder.create().show();
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui ShowAlertWindow", e);
		}
	}

	public void showExitDialog(final Activity activity)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.settings_exit_alert_title));
			builder.setMessage(activity.getResources().getString(R.string.settings_exit_alert_msg));
			builder.setPositiveButton(activity.getResources().getString(R.string.btn_exit), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which)
				{
					handleExit(activity, "ExitDialog");
				}
			});
			builder.setNegativeButton(activity.getResources().getString(R.string.btn_no), new DialogCancelListener1(this));
			builder.create().show();
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui ShowExitDialog", e);
		}
	}

	/** Stops the phone service and closes the screen. */
	public void handleExit(Activity activity, String from)
	{
		log(2, "EVENT, CommonGui exit from " + from);
		try
		{
			activity.stopService(new Intent(activity, PhoneService.class));
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui HandleExit stop service", e);
		}
		activity.finish();
	}

	/** The help text (or help page), with a button to send a problem report. */
	public void showHelpWindow(final Activity activity)
	{
		try
		{
			String helpUrl = getParameter("helpurl");
			if (helpUrl.length() > 3)
			{
				openInternalBrowser(activity, helpUrl, activity.getResources().getString(R.string.help_help));
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.help_help));
			builder.setMessage(readRawTextFile(R.raw.help_utf8));
			builder.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new DialogNoOpListener(this));
			builder.setNeutralButton(activity.getResources().getString(R.string.btn_report), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which)
				{
					showProblemReportDialog(activity);
				}
			});
			builder.setNegativeButton(activity.getResources().getString(R.string.btn_send_log), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which)
				{
					showSendLogDialog(activity);
				}
			});
			builder.create().show();
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui ShowHelpWindow", e);
		}
	}

	/** An e-mail field (hidden once an e-mail is stored) and a message field. */
	private EditText[] addReportFields(Activity activity, AlertDialog.Builder builder)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		EditText emailET = new EditText(activity);
		emailET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailET.setHint("e-mail");
		if (getParameter("email").length() > 0) emailET.setVisibility(View.GONE);
		EditText messageET = new EditText(activity);
		messageET.setHint(activity.getResources().getString(R.string.adialog_report_description));
		messageET.setMinLines(3);
		layout.addView(emailET);
		layout.addView(messageET);
		builder.setView(layout);
		return new EditText[]{emailET, messageET};
	}

	void showProblemReportDialog(Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.adialog_report_title));
		EditText[] fields = addReportFields(activity, builder);
		builder.setPositiveButton(activity.getResources().getString(R.string.btn_report), new ProblemReportClickListener(this, fields[0], fields[1], activity));
		builder.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), new DialogCancelListener2(this));
		AlertDialog ad = builder.create();
		fields[1].setOnFocusChangeListener(new SoftInputFocusListener1(this, ad));
		ad.show();
	}

	/** The send-log dialog: its button keeps the dialog open until a message is typed; "View log" opens LogViewer. */
	void showSendLogDialog(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.help_sendlog));
		builder.setMessage(activity.getResources().getString(R.string.send_logs_msg));
		EditText[] fields = addReportFields(activity, builder);
		builder.setPositiveButton(activity.getResources().getString(R.string.btn_send_log), null);
		builder.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), new DialogCancelListener3(this));
		builder.setNeutralButton(activity.getResources().getString(R.string.help_loging_view), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which)
			{
				activity.startActivity(new Intent(activity, LogViewer.class));
			}
		});
		AlertDialog ad = builder.create();
		fields[1].setOnFocusChangeListener(new SoftInputFocusListener2(this, ad));
		ad.show();
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SendLogClickListener(this, fields[0], fields[1], activity, ad));
	}

	/**
	 * Opens the start page when one is configured, and asks for a rating when the app has been used
	 * for some calls, was not rated and was not postponed within a week.
	 */
	public void displayStartPage(Activity activity, String from)
	{
		try
		{
			String page = getParameter("advertisement");
			if (page.length() <= 3) page = getParameter("messagepopup");
			if (page.length() > 3)
			{
				Intent intent = new Intent(activity, StartPage.class);
				intent.putExtra(page.startsWith("http") ? "url" : "text", page);
				intent.putExtra("title", getParameter("app_name"));
				intent.putExtra("type", from);
				activity.startActivity(intent);
			}
			if (!getParameter("wasrated").equals("true") && parseIntFlag(getParameter("allcallcount"), 0) >= 10
					&& System.currentTimeMillis() - parseLong(getParameter("lastratedate"), 0) > 7L * 24 * 3600 * 1000)
			{
				showRateDialog(activity);
			}
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui DisplayStartPage " + from, e);
		}
	}

	void showRateDialog(Activity activity)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.adialog_rate_title));
		builder.setMessage(activity.getResources().getString(R.string.adialog_rate_message));
		builder.setView(layout);
		AlertDialog ad = builder.create();
		Button now = new Button(activity);
		now.setText(activity.getResources().getString(R.string.btn_rate));
		now.setOnClickListener(new RateNowClickListener(this, activity, ad));
		Button later = new Button(activity);
		later.setText(activity.getResources().getString(R.string.btn_remind));
		later.setOnClickListener(new RateRemindClickListener(this, ad));
		Button no = new Button(activity);
		no.setText(activity.getResources().getString(R.string.btn_no));
		no.setOnClickListener(new RateNoClickListener(this, ad));
		layout.addView(now);
		layout.addView(later);
		layout.addView(no);
		ad.show();
	}

	public static void openAppPlayStore(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/** Shows the splash screen for "splashtime" ms (none when 0). */
	public void showSplashScreen(Activity activity)
	{
		int time = getParameterInt("splashtime", 0);
		if (time <= 0) return;
		Intent intent = new Intent(activity, SplashScreen.class);
		intent.putExtra("displaytime", Integer.toString(time));
		activity.startActivity(intent);
	}

	public void openInternalBrowser(Activity activity, String url, String title)
	{
		Intent intent = new Intent(activity, InternalBrowser.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}

	public void openWebUrl(Activity activity, String url)
	{
		try
		{
			if (url == null || url.length() <= 0) return;
			if (!url.startsWith("http")) url = "http://" + url;
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui OpenWebUrl", e);
			openInternalBrowser(activity, url, "");
		}
	}

	public void startWhatsapp(Activity activity, String number)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + normalizeNumber2(number).replace("+", ""))));
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui StartWhatsapp", e);
		}
	}

	/**
	 * Opens the WebRTC browser calling the number: the "webrtc_uri" template ([NUMBER]), else the
	 * stack's web-phone address; with no number it asks for one first.
	 */
	public void videoCallWebRtc(Activity activity, String number)
	{
		try
		{
			if (number == null || number.trim().length() <= 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.video_call));
				EditText etbox = new EditText(activity);
				etbox.setInputType(InputType.TYPE_CLASS_PHONE);
				builder.setView(etbox);
				builder.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new VideoCallOkClickListener(this, etbox, activity));
				builder.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), new DialogCancelListener1(this));
				AlertDialog ad = builder.create();
				etbox.setOnFocusChangeListener(new EmptyTextFocusListener(this, etbox, ad));
				ad.show();
				return;
			}
			String url = getParameter("webrtc_uri").replace("[NUMBER]", enc(number.trim()));
			if (url.length() <= 0) url = com.lanmelio.mizudroid.sipstack.GUtility.getVideoCallUrl(number.trim(), true);
			if (url.length() <= 0)
			{
				log(2, "ERROR, CommonGui VideoCallWebRtc no web-phone address (webrtc_uri, webrtcserveraddress)");
				return;
			}
			Intent intent = new Intent(activity, WebrtcBrowser.class);
			intent.putExtra("url", url);
			intent.putExtra("title", number.trim());
			activity.startActivity(intent);
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui VideoCallWebRtc", e);
		}
	}

	// ---------------------------------------------------------------- contacts

	public static String[][] getContactPhones(String contactId)
	{
		return queryContactData(contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.Data._ID});
	}

	public static String[][] getContactSipUris(String contactId)
	{
		// AddEditContact keeps a contact's SIP URIs as Im rows
		return queryContactData(contactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
				new String[]{ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.Data._ID});
	}

	private static String[][] queryContactData(String contactId, String mimeType, String[] columns)
	{
		List<String[]> rows = new ArrayList<String[]>();
		Cursor cursor = null;
		try
		{
			cursor = ctx().getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns,
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{contactId, mimeType}, null);
			while (cursor != null && cursor.moveToNext())
			{
				String[] row = new String[columns.length];
				for (int i = 0; i < columns.length; i++) row[i] = cursor.getString(i);
				rows.add(row);
			}
		}
		catch (Throwable e)
		{
			getInstance().logError(2, "CommonGui QueryContactData", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return rows.toArray(new String[rows.size()][]);
	}

	public static boolean deleteContact(Activity activity, String contactId)
	{
		try
		{
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, parseLong(contactId, -1));
			return activity.getContentResolver().delete(uri, null, null) > 0;
		}
		catch (Throwable e)
		{
			getInstance().logError(2, "CommonGui DeleteContact", e);
		}
		return false;
	}

	public void openNativeContactEditor(Activity activity, String contactId)
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, parseLong(contactId, -1)));
		activity.startActivity(intent);
	}

	public Bitmap getContactImage(long contactId)
	{
		try
		{
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(ctx().getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
			if (in != null)
			{
				try { return BitmapFactory.decodeStream(in); }
				finally { in.close(); }
			}
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui GetContactImage", e);
		}
		return null;
	}

	public boolean contactIsFavorite(String contactId)
	{
		Cursor cursor = null;
		try
		{
			cursor = ctx().getContentResolver().query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, parseLong(contactId, -1)),
					new String[]{ContactsContract.Contacts.STARRED}, null, null, null);
			return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui ContactIsFavorite", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return false;
	}

	public void setContactFavorite(String contactId, boolean favorite)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
			ctx().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = ?", new String[]{contactId});
		}
		catch (Throwable e)
		{
			logError(2, "CommonGui SetContactFavorite", e);
		}
	}

	/** The contact's numbers and SIP URIs, without spaces and dashes. */
	private static List<String> getContactNumbers(String contactId)
	{
		List<String> numbers = new ArrayList<String>();
		for (String[][] rows : new String[][][]{getContactPhones(contactId), getContactSipUris(contactId)})
		{
			for (String[] row : rows) if (row[0] != null && row[0].trim().length() > 0) numbers.add(row[0].replace(" ", "").replace("-", ""));
		}
		return numbers;
	}

	/** A contact is blocked when one of its numbers is on the stack's "blacklist". */
	public boolean isContactBlocked(String contactId)
	{
		String list = "," + getParameter("blacklist") + ",";
		for (String n : getContactNumbers(contactId)) if (list.indexOf("," + n + ",") >= 0) return true;
		return false;
	}

	public void blockContact(String contactId)
	{
		String list = getParameter("blacklist");
		for (String n : getContactNumbers(contactId)) if (("," + list + ",").indexOf("," + n + ",") < 0) list = addToList(list, n);
		saveBlacklist(list);
	}

	public void unblockContact(String contactId)
	{
		String list = getParameter("blacklist");
		for (String n : getContactNumbers(contactId)) list = removeFromList(list, n);
		saveBlacklist(list);
	}

	/** Saves the list for the next stack start and hands it to the running stack. */
	private void saveBlacklist(String list)
	{
		saveParameter("blacklist", list);
		PhoneCore engine = PhoneCore.getInstance();
		if (engine != null && engine.sipApi != null) engine.sipApi.setBlacklist(list);
	}

	private static String addToList(String list, String item)
	{
		return list.length() > 0 ? list + "," + item : item;
	}

	private static String removeFromList(String list, String item)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : list.split(","))
		{
			if (s.length() <= 0 || s.equals(item)) continue;
			if (sb.length() > 0) sb.append(",");
			sb.append(s);
		}
		return sb.toString();
	}

	/** "enableblf" / "enablepresence": 0 is off, 1 auto, 2 always, 3 must. */
	public boolean useBlf()
	{
		return getParameterInt("enableblf", 1) > 0;
	}

	public boolean usePresence()
	{
		return getParameterInt("enablepresence", 1) > 0;
	}

	/** BLF watched numbers are the stack's comma list setting "blfuserlist". */
	public boolean isBlfEnabled(String numbers)
	{
		String list = "," + getParameter("blfuserlist") + ",";
		for (String n : numbers.split(","))
		{
			if (n.trim().length() > 0 && list.indexOf("," + n.trim() + ",") >= 0) return true;
		}
		return false;
	}

	public void enableDisableBlf(String numbers)
	{
		String list = getParameter("blfuserlist");
		for (String n : numbers.split(","))
		{
			if (n.trim().length() > 0 && ("," + list + ",").indexOf("," + n.trim() + ",") < 0) list = addToList(list, n.trim());
		}
		saveParameter("blfuserlist", list);
		PhoneCore engine = PhoneService.getSipStack();
		if (engine != null && engine.sipApi != null) engine.sipApi.checkBLF(numbers);
	}

	public void disableBlf(String numbers)
	{
		String list = getParameter("blfuserlist");
		for (String n : numbers.split(",")) list = removeFromList(list, n.trim());
		saveParameter("blfuserlist", list);
		for (String n : numbers.split(",")) blfList.remove(n.trim());
	}

	/** BLF state names as the stack reports them. */
	public String getBlfHint(String state)
	{
		if (state == null) return "";
		return state.substring(0, 1).toUpperCase(Locale.US) + state.substring(1).toLowerCase(Locale.US);
	}

	public String getBlfImgName(String state)
	{
		String s = state == null ? "" : state.toLowerCase(Locale.US);
		if (s.indexOf("ring") >= 0 || s.indexOf("early") >= 0) return "presence_yellow";
		if (s.indexOf("confirmed") >= 0 || s.indexOf("busy") >= 0 || s.indexOf("incall") >= 0) return "presence_red";
		if (s.indexOf("terminated") >= 0 || s.indexOf("idle") >= 0 || s.indexOf("online") >= 0) return "presence_green";
		return "presence_grey";
	}

	/** Asks the running stack for the numbers' presence (kept for later when it cannot send yet). */
	public void presenceGet(String numbers)
	{
		log(4, "EVENT, CommonGui PresenceGet " + numbers);
		PhoneCore engine = PhoneService.getSipStack();
		if (engine != null && engine.sipApi != null) engine.sipApi.checkPresence(numbers);
	}

	/** Remembers a SIP URI and its contact name ("uri#_#name", setting "sipuri_cache") for caller-name lookup. */
	public void addSipUriToCache(String uri, String name)
	{
		if (uri == null || uri.trim().length() <= 0) return;
		if (sipUriCache.size() <= 0) loadSipUrisCache();
		String entry = uri.trim() + "#_#" + (name == null ? "" : name.trim());
		if (sipUriCache.contains(entry)) return;
		sipUriCache.add(entry);
		saveParameter("sipuri_cache", joinLines(sipUriCache));
	}

	/** Loads "sipuri_cache"; the first time ("sipuri_cache_called" not yet set) it is built from the contacts' SIP addresses. */
	public void loadSipUrisCache()
	{
		sipUriCache.clear();
		for (String line : getParameter("sipuri_cache").split("\n")) if (line.indexOf("#_#") > 0) sipUriCache.add(line);
		if (getParameter("sipuri_cache_called").equals("true")) return;
		Cursor cursor = null;
		try
		{
			cursor = ctx().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.Data.DISPLAY_NAME},
					ContactsContract.Data.MIMETYPE + " = ?", new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE}, null);
			while (cursor != null && cursor.moveToNext())
			{
				String entry = cursor.getString(0) + "#_#" + (cursor.getString(1) == null ? "" : cursor.getString(1));
				if (cursor.getString(0) != null && !sipUriCache.contains(entry)) sipUriCache.add(entry);
			}
		}
		catch (Throwable e)
		{
			logError(3, "CommonGui LoadSipUrisCache", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		saveParameter("sipuri_cache", joinLines(sipUriCache));
		saveParameter("sipuri_cache_called", "true");
	}

	private static String joinLines(List<String> lines)
	{
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
		{
			if (sb.length() > 0) sb.append("\n");
			sb.append(line);
		}
		return sb.toString();
	}

	/** The chat names are kept in the setting "chatnamecache", one "number#_#name" a line. */
	public void readChatNameCache()
	{
		chatNameCache = new HashMap<String, String>();
		for (String line : getParameter("chatnamecache").split("\n"))
		{
			if (line.indexOf("#_#") > 0) chatNameCache.put(line.substring(0, line.indexOf("#_#")), line.substring(line.indexOf("#_#") + 3));
		}
	}

	public void saveChatNameCache()
	{
		if (chatNameCache == null) return;
		List<String> lines = new ArrayList<String>();
		for (String key : chatNameCache.keySet()) lines.add(key + "#_#" + chatNameCache.get(key));
		saveParameter("chatnamecache", joinLines(lines));
	}
}
