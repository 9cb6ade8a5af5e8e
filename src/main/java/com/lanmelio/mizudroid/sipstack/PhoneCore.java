package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

import java.io.*;
import java.net.*;
import java.util.*;

/**
 * The stack's engine: one instance per running stack. It holds the stack's settings store and
 * configuration fields (written by SettingsLoader, read by every stack file), logging through
 * LoggerThread, the time, sleep, text and number helpers, device state, DNS, packet encoding and
 * the licence state. The files call it PhoneCore; the UI reads its static brand fields.
 */
public class PhoneCore {
    /** Marks when the pending upload list last changed, so that it is saved again. */
    public static final class PendingQueue { public long savedAt; }
    /** A periodic keep-alive task that the supervisor restarts after a settings reload. */
    public interface Heartbeat { void reset(); }

    /** The running engine (getInstance); SipApi clears these when it destroys the stack. */
    public static PhoneCore currentInstance = null, lastInstance = null, primaryInstance = null;
    /** The UI's login screen: 1 makes its back key leave the app (obfuscated s.pd). */
    public static int backExitMode = 0;
    /** The UI fills the login fields with new-user credentials (obfuscated s.Ah). */
    public static boolean fillCredentials = false;
    public Context context = null;
    public SipStackApi host = null;
    /** The settings store: name to value, fed by setParameter/saveSetting, read by getSetting. */
    final Map<String, String> store = Collections.synchronizedMap(new HashMap<String, String>());
    LoggerThread logThread = null;

    public PhoneCore(Context context, SipStackApi host) {
        this.context = context;
        this.host = host;
        pendingQueue = new PendingQueue();
        random = new Random();
        eventQueue = new StringBuilder();
        logBuffer = new StringBuilder();
        pendingNotifications = new StringBuilder();
        contacts = Collections.synchronizedList(new ArrayList<Contact>());
        cpuLoadSamples = new float[10];
        cpuHistory = new int[10];
        logLevel = 3;
        keyRequired = true;
        trialMessage = "ERROR, trial period expired";
        notReadyMessage = blockMessage = blockReason = licenseMessage = "ERROR, license not valid";
        currentInstance = lastInstance = this;
        if (primaryInstance == null) primaryInstance = this;
        logThread = new LoggerThread(this);
        logThread.start();
    }

    public static PhoneCore getInstance() { return currentInstance; }
    public static PhoneCore Settings() { return currentInstance; }
    /** The API object that drives this engine, and the objects it owns. */
    public SipApi sipApi = null;
    public void setApi(SipApi api) { this.sipApi = api; }
    public void attach(SipApi api) { setApi(api); }
    public void attachApi(SipApi api) { setApi(api); }
    public void setPhone(SipApi api) { setApi(api); }
    public TransportHolder listener;
    public WpApiServer apiHandler;
    public SimpleTcpServer videoServer;
    public UdpChannel callSession2;

    // ---- settings store
    public String getSetting(String name, String def) {
        String v = name == null ? null : store.get(name.toLowerCase(Locale.ROOT));
        if ((v == null || v.length() < 1) && name != null && host != null) v = host.getParameter(name);   // else the app's settings
        return v == null || v.length() < 1 ? def : v;
    }
    public String getSetting(String name, int def) { return getSetting(name, Integer.toString(def)); }
    /** Setting 5343 is the SIP server address, as the upload URL's SERVER tag uses it. */
    public String getSetting(int id, boolean trim) { String v = getSetting("serveraddress", ""); return trim ? v.trim() : v; }
    public String getStoredSetting(String name, String def) { return getSetting(name, def); }
    public String loadString(String name, String def) { return getSetting(name, def); }
    public int getInt(String name, int def) { return parseInt(getSetting(name, ""), def); }
    public long getLong(String name, long def) {
        try { return Long.parseLong(getSetting(name, "").trim()); } catch (Exception e) { return def; }
    }
    public boolean getBool(String name, boolean def) { return parseBool(getSetting(name, ""), def); }
    public int saveSetting(String name, String value) { saveSetting(name, value, true, 0); return 1; }
    public void saveSetting(String name, String value, boolean persist, int flags) {
        if (name != null) store.put(name.toLowerCase(Locale.ROOT), value == null ? "" : value);
    }
    public void clearSetting(String name, String value) { saveSetting(name, value, true, 0); }
    public void setParameter(String name, String value, boolean persist, int flags) { saveSetting(name, value, persist, flags); }

    // ---- text and numbers
    public static boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("0") || s.equals("false") || s.equals("no") || s.equals("off") || s.equals("-1")) return false;
        return def;
    }
    /** The int form keeps a number as given and maps the true/false words to 1/0. */
    public static int parseBool(String s, int def) {
        if (s == null || s.trim().length() < 1) return def;
        int v = parseInt(s, Integer.MIN_VALUE);
        return v != Integer.MIN_VALUE ? v : parseBool(s, def != 0) ? 1 : 0;
    }
    public static boolean parseInt(String s, boolean def) { return parseBool(s, def); }
    public static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
    public static String intToStr(long v) { return Long.toString(v); }
    public static String intToString(long v) { return intToStr(v); }
    public static String toStr(long v) { return intToStr(v); }
    public static String toText(long v) { return intToStr(v); }
    public static String toText(String v) { return v == null ? "" : v; }
    public static String toText(boolean v) { return v ? "true" : "false"; }
    public static String format(long v) { return intToStr(v); }
    public static String formatInt(long v) { return intToStr(v); }
    public static String asString(long v) { return intToStr(v); }
    public static String asString(boolean v) { return toText(v); }
    public static String asString(String v) { return toText(v); }
    /** Fractions (CPU load) are written rounded. */
    public static String format(double v) { return intToStr(Math.round(v)); }
    public static String boolText(boolean v) { return toText(v); }
    public static String boolToStr(boolean v) { return toText(v); }
    public static String boolToString(boolean v) { return toText(v); }

    // ---- time: milliseconds of the wall clock
    public static long now() { return System.currentTimeMillis(); }
    public static long currentTime() { return now(); }
    public static long currentTimeMs() { return now(); }
    public static long currentTimeMillis() { return now(); }
    public static long nowMillis() { return now(); }
    public static long getTickCount() { return now(); }
    public static long getCurrentTime() { return now(); }
    public static long getScreenOnTime() { return now(); }
    public static void sleep(long ms) {
        try { if (ms > 0) Thread.sleep(ms); else Thread.yield(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    public static void sleepMs(long ms) { sleep(ms); }
    public static void pause(long ms) { sleep(ms); }
    public void delay(int ms) { sleep(ms); }
    public void waitMs(int ms) { sleep(ms); }

    // ---- logging: log queues an entry for LoggerThread, which hands it to writeLog
    public void log(int level, String msg, boolean timestamp) {
        if (level > logLevel || msg == null) return;
        LoggerThread t = logThread;
        if (t == null || !t.isAlive()) { writeLog(level, msg, timestamp); return; }
        LogEntry e = new LogEntry();
        e.level = level; e.message = msg; e.timestamp = timestamp;
        synchronized (t.entries) { t.entries.add(e); t.entries.notifyAll(); }
    }
    public void log(int level, String msg) { log(level, msg, false); }
    public void log(int level, String msg, Throwable t) { log(level, "ERROR," + msg + " " + getStackTraceString(t), false); }
    /** Writes one line: to the Android log, the in-memory log buffer and, with logToFile, the app's log file. */
    public void writeLog(int level, String msg, boolean timestamp) {
        if (timestamp) msg = new java.text.SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " " + msg;
        android.util.Log.println(level <= 1 ? android.util.Log.ERROR : level <= 3 ? android.util.Log.INFO : android.util.Log.DEBUG, "webphone", msg);
        if (logToFile) SipStackApi.addToLogQueue(msg);
        synchronized (logBuffer) {
            if (logBuffer.length() > 200000) logBuffer.setLength(0);
            logBuffer.append(msg).append("\r\n");
        }
    }
    public void logMessage(int level, String msg, boolean timestamp) { log(level, msg, timestamp); }
    public void logEvent(int level, String msg) { log(level, msg, false); }
    public void logEvent(int level, String msg, boolean timestamp) { log(level, msg, timestamp); }
    public void addLog(int level, String msg, boolean timestamp) { log(level, msg, timestamp); }
    public void logException(int level, String msg, Throwable t) { log(level, msg, t); }
    public void logException(String msg, Throwable t) { log(2, msg, t); }
    public void logFailure(int level, String msg, Throwable t) { log(level, msg, t); }
    public void logThrowable(int level, String msg, Throwable t) { log(level, msg, t); }
    public void logMinorError(int level, String msg, Throwable t) { log(level, msg, t); }
    public void reportException(int level, String msg, Throwable t) { log(level, msg, t); }
    public static void logError(int level, String msg, Throwable t) { if (currentInstance != null) currentInstance.log(level, msg, t); }
    public static void logError(String msg, Throwable t) { logError(2, msg, t); }
    public static void reportError(int level, String msg, Throwable t) { logError(level, msg, t); }
    public static void reportError(String msg, Throwable t) { logError(2, msg, t); }
    public static void reportError(String msg, String detail) { logFatal(msg + " " + detail); }
    public static void logFatal(String msg) {
        if (currentInstance != null) currentInstance.writeLog(1, "ERROR," + msg, true); else android.util.Log.e("webphone", msg);
    }
    public static void fatal(String msg) { logFatal(msg); }
    public static void fatalLog(String msg) { logFatal(msg); }
    public static String getStackTraceString(Throwable t) { return t == null ? "" : android.util.Log.getStackTraceString(t); }

    /** A thread announces its start: logged at level 5. */
    public void threadStarted(String name) { log(5, "EVENT,thread started: " + name, false); }
    public void beginThread(String name) { threadStarted(name); }
    public void markThreadStarted(String name) { threadStarted(name); }
    public void enterSection(String name) { threadStarted(name); }
    public void registerThread(String name) { threadStarted(name); }
    public void markTaskStart(String name) { threadStarted(name); }
    public void onThreadStart(String name) { threadStarted(name); }
    /** A URL from a text, or null when it is not one. */
    public URL openUrl(String name, int flags) {
        try { return new URL(name); } catch (Exception e) { log(3, "ERROR,openurl " + name, e); return null; }
    }

    // ---- text: before/after/between a separator; the flag asks for a case-sensitive search
    static int find(String s, String sep, boolean caseSensitive) {
        if (s == null || sep == null) return -1;
        return caseSensitive ? s.indexOf(sep) : s.toLowerCase(Locale.ROOT).indexOf(sep.toLowerCase(Locale.ROOT));
    }
    /** The text before sep, or all of it when sep is absent. */
    public String tokenBefore(String s, String sep, boolean caseSensitive) {
        if (s == null) return "";
        int i = find(s, sep, caseSensitive);
        return i < 0 ? s : s.substring(0, i);
    }
    /** The text after sep, or "" when sep is absent. */
    public String tokenAfter(String s, String sep, boolean caseSensitive) {
        int i = find(s, sep, caseSensitive);
        return i < 0 ? "" : s.substring(i + sep.length());
    }
    /** The text between a and b; up to the end when b is absent, "" when a is absent. */
    public String substringBetween(String s, String a, String b, boolean caseSensitive) {
        int i = find(s, a, caseSensitive);
        if (i < 0) return "";
        return tokenBefore(s.substring(i + a.length()), b, caseSensitive);
    }
    public String afterFirst(String s, String sep) { return tokenAfter(s, sep, true); }
    public String beforeFirst(String s, String sep) { return tokenBefore(s, sep, true); }
    public String beforeSeparator(String s, String sep, boolean cs) { return tokenBefore(s, sep, cs); }
    public String substringBefore(String s, String sep, boolean cs) { return tokenBefore(s, sep, cs); }
    public String substringAfter(String s, String sep, boolean cs) { return tokenAfter(s, sep, cs); }
    public String cutAt(String s, String sep, boolean cs) { return tokenBefore(s, sep, cs); }
    public String extractToken(String s, String sep, boolean cs) { return tokenBefore(s, sep, cs); }
    public String removeToken(String s, String sep, boolean cs) { return tokenAfter(s, sep, cs); }
    public String extract(String s, String a, String b, boolean cs) { return substringBetween(s, a, b, cs); }
    public String extractBetween(String s, String a, String b, boolean cs) { return substringBetween(s, a, b, cs); }
    public String getBetween(String s, String a, String b, boolean cs) { return substringBetween(s, a, b, cs); }
    public String extractValue(String s, String a, String b, boolean cs) { return substringBetween(s, a, b, cs); }
    /** Every occurrence of what replaced by with. */
    public String replaceText(String s, String what, String with) {
        if (s == null || what == null || what.length() < 1) return s == null ? "" : s;
        return s.replace(what, with == null ? "" : with);
    }
    public String replaceText(String s, String what, String with, boolean cs) {
        if (cs) return replaceText(s, what, with);
        StringBuilder sb = new StringBuilder();
        int from = 0, i;
        while ((i = find(s.substring(from), what, false)) >= 0 && what.length() > 0) {
            sb.append(s, from, from + i).append(with);
            from += i + what.length();
        }
        return sb.append(s.substring(from)).toString();
    }
    public String replace(String s, String what, String with) { return replaceText(s, what, with); }
    public String replaceAll(String s, String what, String with) { return replaceText(s, what, with); }
    public String replaceTag(String s, String what, String with) { return replaceText(s, what, with); }
    public String replaceToken(String s, String what, String with) { return replaceText(s, what, with); }

    public static int strToInt(String s, int def) { return parseInt(s, def); }
    public static int toIntOrDefault(String s, int def) { return parseInt(s, def); }
    public int parseIntOr(String s, int def) { return parseInt(s, def); }
    public static int parseCode(String s, int def) { return parseInt(s, def); }
    public static int toInt(String s) { return parseInt(s, 0); }
    public static long parseLong(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }
    public static boolean strToBool(String s, boolean def) { return parseBool(s, def); }
    public static String str(long v) { return intToStr(v); }
    public static String longToStr(long v) { return intToStr(v); }
    public static String longToString(long v) { return intToStr(v); }
    public static String floatToStr(float v) { return Float.toString(v); }
    public static String describeValue(int v) { return intToStr(v); }
    public static String describeFlag(boolean v) { return toText(v); }
    public static String bytesToStr(byte[] b, int off, int len) {
        if (b == null || len <= 0) return "";
        return new String(b, off, len, java.nio.charset.StandardCharsets.UTF_8);
    }
    public static String bytesToString(byte[] b, int off, int len) { return bytesToStr(b, off, len); }
    public static byte[] strToBytes(String s) { return (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8); }
    public static byte[] stringToBytes(String s) { return strToBytes(s); }
    public static byte[] toBytes(String s, String charset) {
        try { return (s == null ? "" : s).getBytes(charset); } catch (Exception e) { return strToBytes(s); }
    }
    /** Writes v big-endian into the first four bytes of b. */
    public static void intToBytes(int v, byte[] b) {
        b[0] = (byte) (v >>> 24); b[1] = (byte) (v >>> 16); b[2] = (byte) (v >>> 8); b[3] = (byte) v;
    }
    public static int toMegabytes(long bytes) { return (int) (bytes / (1024L * 1024L)); }
    /** Sums the bytes, as a cheap fingerprint of what was transferred. */
    public static int checksum(byte[] b, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len && i < b.length; i++) sum += b[i] & 0xff;
        return sum;
    }
    public static int fastKeyHash(String key) { return key == null || key.length() < 1 ? 0 : key.hashCode(); }
    /** A random text of length letters and digits; kind 1 gives digits only. */
    public static String generatePassword(int length, int kind) {
        String chars = kind == 1 ? "0123456789" : "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        Random r = new java.security.SecureRandom();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }
    /** Seconds as h:mm:ss. */
    public static String formatDuration(int sec) {
        if (sec < 0) sec = 0;
        return String.format(Locale.ROOT, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }
    /** A field of a comma separated status line: its commas become semicolons. */
    public static String formatField(String s) { return s == null ? "" : s.replace(',', ';').replace('\r', ' ').replace('\n', ' '); }
    public static String escape(String s) { return formatField(s); }
    public static String stackTraceOf(Throwable t) { return getStackTraceString(t); }
    static final Random rnd = new Random();
    public int random(int min, int max) { return max <= min ? min : min + rnd.nextInt(max - min + 1); }
    public int randomInRange(int min, int max) { return random(min, max); }
    public int randomRange(int min, int max) { return random(min, max); }
    public byte nextRandom(int min, int max) { return (byte) random(min, max); }
    static int sequence = rnd.nextInt(30000);
    public static synchronized int nextSequence() { return ++sequence; }
    public String nextId() { return intToStr(nextSequence()); }
    public static String nextHandle() { return Integer.toHexString(nextSequence()); }

    // ---- files and paths
    public static String getFileName(String path) {
        if (path == null) return "";
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }
    public static String extractFileName(String path) { return getFileName(path); }
    /** The path with its extension replaced by ext. */
    public static String changeExtension(String path, String ext) { return stripExtension(path) + "." + ext; }
    public static String stripExtension(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('.');
        return i > path.lastIndexOf('/') && i > 0 ? path.substring(0, i) : path;
    }
    /** A directory with one trailing separator. */
    public static String normalizePath(String dir) {
        if (dir == null || dir.length() < 1) return "";
        return dir.endsWith("/") ? dir : dir + "/";
    }
    public static String toDisplayPath(String path) { return path == null ? "" : path; }
    public boolean isFullPath(String path) { return path != null && (path.startsWith("/") || path.indexOf("://") > 0); }
    /** A file name relative to the data directory, made absolute. */
    public String resolvePath(String name) {
        if (isFullPath(name)) return name;
        String dir = dataDir;
        if ((dir == null || dir.length() < 1) && context != null) dir = context.getFilesDir().getAbsolutePath();
        return normalizePath(dir) + name;
    }
    public boolean fileExists(String path) { return path != null && path.length() > 0 && new File(resolvePath(path)).exists(); }
    public void deleteFile(String path) { try { new File(resolvePath(path)).delete(); } catch (Exception e) { log(3, "deletefile", e); } }
    public void deleteLocalFile(String path) { deleteFile(path); }
    public String getRecordingDir() { return resolvePath("recordings/"); }
    /** Deletes the files in dir whose names end with ext and are older than maxAgeSec (0: all). */
    public void deleteFiles(String dir, String ext, int maxAgeSec) {
        File[] files = new File(resolvePath(dir)).listFiles();
        if (files == null) return;
        for (File f : files)
            if (f.isFile() && f.getName().endsWith(ext) && (maxAgeSec <= 0 || now() - f.lastModified() > maxAgeSec * 1000L)) f.delete();
    }
    public String readFile(String path) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(resolvePath(path)).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
    /** Writes (or appends) text to the file, as SipApi calls it; returns the number of bytes written, -1 on failure. */
    public int writeFile(String text, String path, boolean append) {
        File f = new File(resolvePath(path));
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f, append)) {
            byte[] b = strToBytes(text);
            out.write(b);
            return b.length;
        } catch (Exception e) { log(3, "writefile " + path, e); return -1; }
    }
    public int saveFile(String text, String path, boolean append) { return writeFile(text, path, append); }

    // ---- dates
    static String date(String pattern) { return new java.text.SimpleDateFormat(pattern, Locale.ROOT).format(new Date()); }
    public static String dateString() { return date("yyyy-MM-dd"); }
    public static String dateTimeString() { return date("yyyy-MM-dd_HH-mm-ss"); }
    public static String timeString() { return date("HH:mm:ss"); }
    public static String getDate() { return dateString(); }
    public static String getDateTime() { return dateTimeString(); }
    public static String getTime() { return timeString(); }
    public static long timestamp() { return now(); }
    public static long getTimestamp() { return now(); }
    public static long nowTimestamp() { return now(); }

    // ---- more of the settings store: typed reads and writes under the names the callers use
    public int loadInt(String name, int def) { return getInt(name, def); }
    public boolean loadBool(String name, boolean def) { return getBool(name, def); }
    public int loadIntSetting(String name, int def) { return getInt(name, def); }
    public void saveIntSetting(String name, int v) { saveSetting(name, intToStr(v)); }
    public void saveInt(String name, int v) { saveSetting(name, intToStr(v)); }
    public void storeInt(String name, int v) { saveSetting(name, intToStr(v)); }
    public void writeSetting(String name, int v) { saveSetting(name, intToStr(v)); }
    public int setValue(String name, int v) { saveSetting(name, intToStr(v)); return v; }
    public void saveString(String name, String v) { saveSetting(name, v); }
    public void storeParameter(String name, String v) { saveSetting(name, v); }
    public String readSetting(String name) { return getSetting(name, ""); }
    public String getParameter(String name, String def) { return getSetting(name, def); }
    public String lookupString(String name, String def) { return getSetting(name, def); }
    /** The numbered settings the code asks by id are all the SIP server address. */
    public String getParam(int id, boolean trim) { return getSetting(id, trim); }
    public String getConfigValue(int id, boolean trim) { return getSetting(id, trim); }
    public void applyParameter(String name, String value) { saveSetting(name, value); }
    /** Stores a parameter; true when it changed the stored value. */
    public boolean applyParameter(String name, String value, boolean persist, int flags) {
        boolean changed = !getSetting(name, "").equals(value == null ? "" : value);
        saveSetting(name, value, persist, flags);
        return changed;
    }
    /** Notes: named diagnostic values kept beside the settings. */
    public void addNote(String name, String text) { saveSetting(name, text); log(5, "EVENT,note " + name + ": " + text, false); }
    public void putNote(String name, long v) { addNote(name, intToStr(v)); }
    public int logNote(int level, String text) { log(level, "EVENT,note " + text, false); return level; }
    public void logDebug(String text) { log(5, "EVENT," + text, false); }
    public static void logStatic(String msg, Throwable t) { logError(2, msg, t); }
    public void onError(int level, String msg, Throwable t) { log(level, msg, t); }
    /** Queues an event for the API's poll, and hands it on to the API server's client. */
    public void addEvent(String event) {
        synchronized (eventQueue) { eventQueue.append(event).append("\r\n"); }
        WpApiServer api = apiHandler;
        if (api != null && event != null && event.length() > 0) api.sendNotification(event);
    }

    /** Where a thread last was, for the crash and stall reports. */
    public volatile String lastCheckpoint = "";
    public void checkpoint(String tag) { lastCheckpoint = Thread.currentThread().getName() + ":" + tag; }
    public int markPoint(String tag) { checkpoint(tag); return 0; }
    public void beginStep(String tag) { checkpoint(tag); }
    public void endStep(String tag) { checkpoint(tag); }
    public void setStage(String tag) { checkpoint(tag); }
    public void setTag(String tag) { checkpoint(tag); }
    public void setThreadTag(String tag) { checkpoint(tag); }
    public void markThreadState(String tag) { checkpoint(tag); }
    public void markTaskEnd(String name) { log(5, "EVENT,thread finished: " + name, false); }
    public void registerThreadName(String name) { threadStarted(name); }
    public void setName(String name) { Thread.currentThread().setName(name); threadStarted(name); }
    /** The last crash text, kept for the next start's problem report. */
    public static String lastCrash = "";
    public static void recordCrash(String msg) { lastCrash = msg; }

    // ---- hidden strings: the code's encrypted__ values are not decoded; each member returns its input
    public String decode(String value, String def) { return value == null ? def : value; }
    public String decodeValue(String value, String def) { return decode(value, def); }
    public String expand(String value, String def) { return decode(value, def); }
    public String normalizeParam(String value, String def) { return decode(value, def); }
    public String resolveParam(String value, String def) { return decode(value, def); }
    public String normalizeNumber(String value, String def) { return decode(value, def); }
    /** The number as the first number-rewrite rule whose prefix it starts with makes it (filters: "o1,o2;r1,r2", as Filters saves them). */
    public String rewriteNumber(String number) {
        int p = filters.indexOf(';');
        if (p < 0) return number;
        String[] from = filters.substring(0, p).split(","), to = filters.substring(p + 1).split(",");
        for (int i = 0; i < from.length && i < to.length; i++)
            if (from[i].length() > 0 && number.startsWith(from[i])) return to[i] + number.substring(from[i].length());
        return number;
    }
    public static String decodeString(String value) { return value == null ? "" : value; }
    public String unpackString(String value) { return decodeString(value); }
    public String decryptParam(String value) { return decodeString(value); }
    public String decryptValue(String value) { return decodeString(value); }
    public String decryptPassword(String value) { return decodeString(value); }
    public String decodePassword(String value) { return decodeString(value); }
    public String decrypt(String value, String key) { return decodeString(value); }
    public String decodeLlca(String value, int key) { return decodeString(value); }

    // ---- packet encoding: a symmetric XOR stream, so one pass encodes and the same pass decodes
    /** XORs len bytes of src into dst at pos with the key stream; returns len. */
    public int encode(byte[] dst, int pos, byte[] src, int len, boolean decoding) {
        int k = (xorMask1 ^ obfsKey1) & 0xff;
        for (int i = 0; i < len; i++) dst[pos + i] = (byte) (src[i] ^ (0x5a + k + i * 7));
        return len;
    }
    /** Obfuscated packet: marker, random byte r, four bytes r^key, then the encoded body. */
    public int obfuscate(byte[] dst, int pos, byte[] src, int len, boolean header) {
        byte r = nextRandom(1, 126);
        dst[pos] = (byte) (obfsMarker != 0 ? obfsMarker : 46);
        dst[pos + 1] = r;
        dst[pos + 2] = (byte) (r ^ obfsKey1);
        dst[pos + 3] = (byte) (r ^ obfsKey2);
        dst[pos + 4] = (byte) (r ^ obfsKey3);
        dst[pos + 5] = (byte) (r ^ obfsKey4);
        return 6 + encode(dst, pos + 6, src, len, false);
    }
    public boolean isObfuscated(byte[] b, int len) {
        return len > 6 && (b[0] == 46 || (obfsMarker != 0 && b[0] == (byte) obfsMarker)) && b[2] == (byte) (b[1] ^ obfsKey1)
                && b[3] == (byte) (b[1] ^ obfsKey2) && b[4] == (byte) (b[1] ^ obfsKey3) && b[5] == (byte) (b[1] ^ obfsKey4);
    }
    /** The plain packet into dst at pos: decoded when obfuscated, copied otherwise; returns its length. */
    public int deobfuscate(byte[] dst, int pos, byte[] src, int len) {
        if (!isObfuscated(src, len)) { System.arraycopy(src, 0, dst, pos, len); return len; }
        byte[] body = Arrays.copyOfRange(src, 6, len);
        return encode(dst, pos, body, len - 6, true);
    }
    /** Encrypted packet: two marker bytes, then the body XORed with the key (encryptKey). */
    public int encrypt(byte[] src, int len, byte[] dst) {
        dst[0] = (byte) 0xe5; dst[1] = (byte) fastEncryptKeyHash;
        for (int i = 0; i < len; i++) dst[i + 2] = (byte) (src[i] ^ encryptKey[i % encryptKey.length] ^ i);
        return len + 2;
    }
    public boolean isEncrypted(byte[] b, int len) { return len > 2 && b[0] == (byte) 0xe5 && b[1] == (byte) fastEncryptKeyHash; }
    public int decrypt(byte[] src, int len, byte[] dst) {
        if (!isEncrypted(src, len)) return -1;
        for (int i = 0; i < len - 2; i++) dst[i] = (byte) (src[i + 2] ^ encryptKey[i % encryptKey.length] ^ i);
        return len - 2;
    }
    /** The encryption key comes from the fastencryptkey setting; packets are encrypted when it is long enough. */
    public void applyEncryption() {
        encryptKey = strToBytes(fastEncryptKey);
        encryptEnabled = encryptKey.length > 8;
    }
    /** RTP version 2 with a known payload type range. */
    public static boolean isRtpPacket(byte[] b, int len) { return len >= 12 && (b[0] & 0xc0) == 0x80 && (b[1] & 0x7f) < 128; }

    // ---- device state
    public static int sdkVersion() { return android.os.Build.VERSION.SDK_INT; }
    public static int osLevel() { return sdkVersion(); }
    Object service(String name) { return context == null ? null : context.getSystemService(name); }
    android.net.NetworkInfo activeNetwork() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) service(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) { return null; }
    }
    public boolean isNetworkConnected() { android.net.NetworkInfo n = activeNetwork(); return n != null && n.isConnected(); }
    public boolean isOnline() { return isNetworkConnected(); }
    public boolean isNetworkReady() { return isNetworkConnected(); }
    /** The active network's type (ConnectivityManager.TYPE_*), -1 when there is none. */
    public int getNetworkType() {
        android.net.NetworkInfo n = activeNetwork();
        networkTypeName = n == null ? "none" : n.getTypeName();
        return n == null ? -1 : n.getType();
    }
    public boolean isFastNetwork() { int t = getNetworkType(); return t == android.net.ConnectivityManager.TYPE_WIFI || t == android.net.ConnectivityManager.TYPE_ETHERNET; }
    public boolean isWifiEnabled() {
        try { android.net.wifi.WifiManager w = (android.net.wifi.WifiManager) service(Context.WIFI_SERVICE); return w != null && w.isWifiEnabled(); }
        catch (Exception e) { return false; }
    }
    public boolean isAirplaneMode() {
        return context != null && android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
    android.os.PowerManager power() { return (android.os.PowerManager) service(Context.POWER_SERVICE); }
    public boolean isPowerSave() { android.os.PowerManager p = power(); return p != null && p.isPowerSaveMode(); }
    public int getPowerSaveState() { return isPowerSave() ? 1 : 0; }
    public int getPowerSavingState() { return getPowerSaveState(); }
    public int getDeviceIdleState() { android.os.PowerManager p = power(); return p != null && p.isDeviceIdleMode() ? 1 : 0; }
    public int getInteractiveState() { android.os.PowerManager p = power(); return p == null ? -1 : p.isInteractive() ? 1 : 0; }
    /** Reads the network and power state into the fields the supervisor logs. */
    public void refreshDeviceStatus() { getNetworkType(); }
    public static void refreshNetworkInfo() { if (currentInstance != null) currentInstance.refreshDeviceStatus(); }
    public static String getDeviceId() {
        if (currentInstance == null || currentInstance.context == null) return "";
        String id = android.provider.Settings.Secure.getString(currentInstance.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
    public String getPackageName(boolean full) { return context == null ? "" : context.getPackageName(); }
    public String getMaxMemory() { return intToStr(toMegabytes(Runtime.getRuntime().maxMemory())); }
    public String getMemoryLimitMb() { return getMaxMemory(); }
    public int cpuCores() { return Runtime.getRuntime().availableProcessors(); }
    /** The fastest core's maximum clock in MHz, read from sysfs once (the recorder asks on each frame); 0 when unknown. */
    int cpuMhz = -1;
    public int cpuSpeed() {
        if (cpuMhz >= 0) return cpuMhz;
        int best = 0;
        for (int i = 0; i < cpuCores(); i++)
            best = Math.max(best, parseInt(readFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"), 0) / 1000);
        return cpuMhz = best;
    }
    public int getCpuSpeed() { return cpuSpeed(); }
    /** Cores times MHz: the scale the media settings compare with (1000, 1500). */
    public int cpuScore() { int s = cpuSpeed(); return (s > 0 ? s : 1000) * cpuCores() / 2; }
    /** Process CPU load in percent since the previous call, kept in cpuLoadSamples/cpuHistory. */
    long lastCpuTime = 0, lastCpuWall = 0;
    public float getCpuLoad() {
        long cpu = android.os.Process.getElapsedCpuTime(), wall = android.os.SystemClock.elapsedRealtime();
        float load = lastCpuWall == 0 || wall <= lastCpuWall ? 0 : Math.min(100f, 100f * (cpu - lastCpuTime) / ((wall - lastCpuWall) * cpuCores()));
        lastCpuTime = cpu; lastCpuWall = wall;
        cpuSampleIndex = cpuIndex = (cpuSampleIndex + 1) % cpuLoadSamples.length;
        cpuLoadSamples[cpuSampleIndex] = load;
        cpuHistory[cpuIndex] = Math.round(load);
        return load;
    }
    public float getAvgCpu() {
        float sum = 0;
        for (float f : cpuLoadSamples) sum += f;
        return sum / cpuLoadSamples.length;
    }
    public long getAverageCpu() { return Math.round(getAvgCpu()); }
    public int getReceiveBufferSize() { return 256 * 1024; }
    public int getSendBufferSize() { return 256 * 1024; }

    // ---- call state as the supervisor and transport see it (from the call session)
    /** The registration state of the call session: 0 idle, 1 registering, 2 registered, 3 failed. */
    public int getState() { return sipStack == null ? 0 : sipStack.getState(); }
    public int getRegistrationState() { return getState(); }
    public boolean isRegistered() { return getState() == 2; }
    public boolean isBusy() { return sipStack != null && sipStack.hasActiveCall(); }
    public boolean isIdle() { return !isBusy(); }
    public boolean isSpeaking() { return sipStack != null && sipStack.hasConnectedCall(); }
    public boolean hasActiveCalls() { return isBusy(); }
    /** 2 when a network is up (lastNetOkTime is then now), 1 when not. */
    public int checkInternet(boolean quick, boolean retry) {
        if (!isNetworkConnected()) return 1;
        lastNetOkTime = now();
        return 2;
    }
    /** True when the local address differs from the one seen last time. */
    public boolean checkNetworkChange(boolean init) {
        String ip = getLocalIp(true);
        boolean changed = !init && !ip.equals(localAddressLast);
        localAddressLast = ip;
        return changed;
    }

    // ---- addresses and DNS
    /** The first IPv4 address of an up, non-loopback interface; "127.0.0.1" when there is none. */
    public String getLocalIp(boolean refresh) {
        if (!refresh && localAddress.length() > 0) return localAddress;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback())
                    for (InetAddress a : Collections.list(ni.getInetAddresses()))
                        if (a instanceof Inet4Address) return a.getHostAddress();
        } catch (Exception e) { log(4, "getlocalip", e); }
        return "127.0.0.1";
    }
    public String currentLocalIp() { return getLocalIp(false); }
    public String localAddress(int tag, boolean refresh) { return getLocalIp(refresh); }
    public String localIpFor(int tag) { return getLocalIp(false); }
    /** The prefix length of the interface that holds the local address (24 when unknown). */
    public int getNetmask() {
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIp(false)));
            if (ni != null) for (InterfaceAddress a : ni.getInterfaceAddresses()) if (a.getAddress() instanceof Inet4Address) return a.getNetworkPrefixLength();
        } catch (Exception e) { log(4, "getnetmask", e); }
        return 24;
    }
    static int ipv4(String ip) {
        String[] p = ip == null ? new String[0] : ip.trim().split("\\.");
        if (p.length != 4) return 0;
        int v = 0;
        for (String s : p) { int n = parseInt(s, -1); if (n < 0 || n > 255) return 0; v = (v << 8) | n; }
        return v;
    }
    public boolean isValidIp(String ip) { return ip != null && ip.trim().split("\\.").length == 4 && (ipv4(ip) != 0 || ip.trim().equals("0.0.0.0")); }
    public boolean isValidAddress(String host) { return host != null && host.trim().length() > 0 && (isValidIp(host) || resolve(host) != null); }
    public boolean isSameSubnet(String ip, int prefix) {
        int mask = prefix <= 0 ? 0 : -1 << (32 - Math.min(prefix, 32));
        return isValidIp(ip) && (ipv4(ip) & mask) == (ipv4(getLocalIp(false)) & mask);
    }
    public boolean sameNetwork(String a, String b) { return isValidIp(a) && isValidIp(b) && (ipv4(a) & 0xffffff00) == (ipv4(b) & 0xffffff00); }
    public boolean sameAddress(String a, String b) { return a != null && b != null && a.trim().equalsIgnoreCase(b.trim()); }
    /** RFC 1918, loopback and link-local addresses. */
    public boolean isPrivateIp(String ip) {
        int v = ipv4(ip);
        return isValidIp(ip) && ((v >>> 24) == 10 || (v >>> 24) == 127 || (v >>> 20) == (172 << 4 | 1) || (v >>> 16) == (192 << 8 | 168) || (v >>> 16) == (169 << 8 | 254));
    }
    public boolean isPrivateAddress(String ip) { return isPrivateIp(ip); }
    public boolean isLocalNetwork(String ip) { return isPrivateIp(ip) || isSameSubnet(ip, getNetmask()); }
    /** The public address as the server or STUN saw it, else the local one. */
    public String getPublicIp() { return detectedPublicIp.length() > 0 ? detectedPublicIp : getLocalIp(false); }
    /** Local addresses seen on the sockets, as ",a,b,". */
    final StringBuilder knownAddresses = new StringBuilder(",");
    public void addressFound(String ip) {
        synchronized (knownAddresses) { if (knownAddresses.indexOf("," + ip + ",") < 0) knownAddresses.append(ip).append(','); }
    }
    public String getKnownAddresses() { synchronized (knownAddresses) { return knownAddresses.toString(); } }
    public boolean isServerAddress(String ip) {
        return ip != null && ip.length() > 0 && ip.equals(resolveHost(hostOf(serverAddress), 0, true));
    }
    public static InetAddress resolve(String host) {
        try { return InetAddress.getByName(hostOf(host)); } catch (Exception e) { return null; }
    }
    public String addrToStr(InetAddress a) { return a == null ? "" : a.getHostAddress(); }
    public String addressToString(InetAddress a) { return addrToStr(a); }
    public String localAddrToStr(InetAddress a) { return addrToStr(a); }
    /** A host name as an IP text (resolved and cached in dnsCache), "" when it cannot be resolved. */
    final Map<String, String> dnsCache = Collections.synchronizedMap(new HashMap<String, String>());
    public String resolveHost(String host, int tag, boolean useCache) {
        host = hostOf(host);
        if (host.length() < 1) return "";
        if (isValidIp(host)) return host;
        String ip = useCache ? dnsCache.get(host) : null;
        if (ip != null) return ip;
        InetAddress a = resolve(host);
        ip = a == null ? "" : a.getHostAddress();
        if (ip.length() > 0) { dnsCache.put(host, ip); hostCached = host; }
        return ip;
    }
    public String resolveHost(String host, boolean force, boolean useCache) { return resolveHost(host, 0, useCache && !force); }
    public String resolveAddress(String host, int tag, boolean useCache) { return resolveHost(host, tag, useCache); }
    /** All A records of host, comma separated. */
    public String dnsALookup(String host, boolean all) {
        try {
            StringBuilder sb = new StringBuilder();
            for (InetAddress a : InetAddress.getAllByName(hostOf(host))) if (a instanceof Inet4Address) sb.append(sb.length() > 0 ? "," : "").append(a.getHostAddress());
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
    /** host:port texts and SIP URIs: the host part, the port part. */
    public static String hostOf(String address) {
        if (address == null) return "";
        String a = address.trim();
        if (a.startsWith("sip:") || a.startsWith("sips:")) a = a.substring(a.indexOf(':') + 1);
        if (a.indexOf('@') >= 0) a = a.substring(a.lastIndexOf('@') + 1);
        int i = a.indexOf(';'); if (i >= 0) a = a.substring(0, i);
        i = a.indexOf(':'); if (i >= 0) a = a.substring(0, i);
        return a.trim();
    }
    public static int portOf(String address) { return extractPort(address, 0); }
    public static int extractPort(String address, int def) {
        String a = address == null ? "" : address.trim();
        if (a.indexOf('@') >= 0) a = a.substring(a.lastIndexOf('@') + 1);
        else if (a.startsWith("sip:")) a = a.substring(4);
        int i = a.indexOf(';'); if (i >= 0) a = a.substring(0, i);
        i = a.lastIndexOf(':');
        return i < 0 ? def : parseInt(a.substring(i + 1), def);
    }
    public static String extractHost(String address, String def) { String h = hostOf(address); return h.length() > 0 ? h : def; }
    public static String getHostPart(String address) { return hostOf(address); }
    public static int getPortPart(String address, int def) { return extractPort(address, def); }
    /** The address part of a SIP URI or number: what follows "sip:" up to ';' or '>'. */
    public static String extractAddress(String uri, String def) {
        if (uri == null || uri.indexOf('@') < 0) return def;
        String a = uri.trim();
        int i = a.indexOf('<'); if (i >= 0) a = a.substring(i + 1);
        i = a.indexOf('>'); if (i >= 0) a = a.substring(0, i);
        if (a.startsWith("sip:")) a = a.substring(4);
        i = a.indexOf(';'); if (i >= 0) a = a.substring(0, i);
        return a;
    }
    /** The server as configured, or the default when it is empty. */
    public static String buildServerName(String server, String def) { String s = server == null ? "" : server.trim(); return s.length() > 0 ? s : def; }
    public static String resolveServer(String server) { return hostOf(server); }
    public static String formatServer(String server) { return hostOf(server); }
    /** A number or address is dialled directly when it is a SIP URI with a host. */
    public boolean isDirectUri(String number) { return number != null && number.indexOf('@') > 0; }
    public String buildDirectUri(String number, String callerId) { return number.startsWith("sip:") ? number : "sip:" + number; }

    // ---- licence: no key is made or accepted here, so the stack stays at licence level 0 and asks for a key
    /** licenseStatus after a key was refused, and after one was accepted (which no key is here). */
    public static final int LICENSE_REFUSED = 403, LICENSE_VALID = 200;
    /**
     * Checks a licence key (the request, else the licensekey setting). No key format is known to
     * this engine, so an empty key leaves the stack unlicensed and any other key is refused.
     */
    public void checkLicense(String request, boolean silent, boolean async) {
        licenseCheckState = 2;
        String key = request != null && request.length() > 0 ? request : licCheckRequest;
        if (key == null || key.length() < 1) key = getSetting("licensekey", "");
        licenseCheckTime = now();
        if (key.trim().length() > 0) {
            licenseStatus = LICENSE_REFUSED;
            licenseMessage = blockMessage = blockReason = "ERROR, license key not accepted";
            keyRequired = true;
            if (!silent) log(1, licenseMessage, false);
        }
        licenseCheckState = 0;
    }
    /** True when the running licence allows the licensed features (video): never without a valid key. */
    public static boolean checkLicense() { return currentInstance != null && currentInstance.licenseStatus == LICENSE_VALID; }
    /** A refused key, or a key that was stored without being accepted, blocks the licensed stack. */
    public boolean isLicenseBlocked() { return licenseStatus == LICENSE_REFUSED || (licenseKey != null && licenseKey.length() >= 2 && licenseStatus != LICENSE_VALID); }
    public boolean isBlocked() { return blockCode > 0 || isLicenseBlocked(); }
    /** Trial length in 30 minute periods. */
    public int trialPeriods() { return 1; }
    public boolean hasCodecLicense() { return checkLicense() && licenseLevel >= 50; }
    public static boolean hasPro() { return licenseLevel >= 40 && checkLicense(); }
    public boolean isVideoAllowed() { return licenseLevel >= 40 && checkLicense(); }
    public static boolean canShowLicKeyInput() { return licenseInputState >= 0; }

    // ---- life cycle: the supervisor (WebPhoneMainThread) starts and stops the engine's services
    public volatile boolean ready = false, mainLoop = false;
    public void setReady(boolean r) { ready = r; }
    public boolean isReady() { return ready && !terminating; }
    public void setMainLoop(boolean running) { mainLoop = running; ready = running; }
    /** Starts the engine's own threads (the logger) when they are not running. */
    public void startServices() {
        terminating = false;
        if (logThread == null || !logThread.isAlive()) { logThread = new LoggerThread(this); logThread.start(); }
        // The local control API (WpApiServer), once startApi let the API start and the settings
        // and the platform's ports are read; SipApi's stop2 closes it.
        if (sipApi != null && sipApi.wpServer == null) { sipApi.wpServer = sipApi.callbackHandler = apiHandler = new WpApiServer(this); apiHandler.start(); }
        log(3, "EVENT,engine services started", false);
    }
    public void stopThreads() { LoggerThread t = logThread; if (t != null) t.requestStop(); }
    public void stopServices(boolean quick, boolean all) { ready = false; mainLoop = false; cancelTimers(); }
    public void cancelTimers() { Timer t = timer; timer = null; if (t != null) t.cancel(); }
    public static void stopTimers() { if (currentInstance != null) currentInstance.cancelTimers(); }
    /** Ends the engine: services stopped, the logger drained and stopped. */
    public void shutdownStack(boolean quick, String reason) {
        log(3, "EVENT,engine shutdown " + reason, false);
        terminating = true;
        stopServices(quick, true);
        stopThreads();
    }
    public void destroyStack(boolean quick, String reason) { shutdownStack(quick, reason); }
    /** The call session is there: the stack counts as started (1), and the API's next tick takes its startup steps (register ...); 0 when it is not. */
    public int initStack() { stackStatus = sipStack != null ? 1 : 0; if (sipApi != null && stackStatus > 0) sipApi.muted = true; return stackStatus; }
    public volatile boolean mediaOpen = false;
    public void initMedia(boolean open, boolean force) { mediaOpen = open; }
    public void closeMedia(boolean quick, boolean force) {
        mediaOpen = false;
        AudioRouteManager r = routeManager; routeManager = null;
        if (r != null) { r.setBluetoothSco(false); r.unregisterReceiver(); }
    }
    /** Settings read by SettingsLoader take effect: the encryption key and the log level setting. */
    public void applySettings() {
        logLevel = getInt("loglevel", logLevel);
        if (PhoneCore.encryptionSeries > 1 || getSetting("fastencryptkey", "").length() > 0) applyEncryption();
    }
    /** Clears the settings store (all of it when full); the next load starts from defaults. */
    public void resetSettings(boolean full, boolean keepAccount) {
        String user = getSetting("username", ""), pwd = getSetting("password", ""), server = getSetting("serveraddress", "");
        store.clear();
        if (keepAccount && !full) { saveSetting("username", user); saveSetting("password", pwd); saveSetting("serveraddress", server); }
    }
    public void resetConfig(boolean full, boolean keepAccount) { resetSettings(full, keepAccount); }
    public static void prepareSettings() { }
    public static void runDeferredInit() { }

    // ---- events for the API's poll (SipApi reads eventQueue), one per line
    public void sendEvent(String e) { addEvent(e); }
    public void postEvent(String e) { addEvent(e); }
    public void notifyStatus(String e) { addEvent(e); }
    public void notifyEvent(String e) { addEvent(e); }
    public void sendJsEvent(String e) { addEvent(e); }
    public void sendNotification(String e) { addEvent(e); }
    public void sendReport(String e) { addEvent(e); }
    public void sendStatus(String e) { addEvent(e); }
    public void sendRecord(String e) { addEvent(e); }
    public void sendPending(String e) { addEvent(e); }
    public void flushPending(String e) { addEvent(e); }
    public void showMessage(String msg, int kind) { log(kind <= 1 ? 2 : 3, "EVENT,message: " + msg, false); addEvent("STATUS,-1," + msg); }
    public void showNotice(String msg, int kind) { showMessage(msg, kind); }
    public void notifyState(boolean now, int state) { addEvent("STATE," + intToStr(state)); }
    public void setStatus(String s) { statusText = s == null ? "" : s; }
    /** A call status code as its text. */
    public static String statusText(int status) { return CallSession.statusText(status); }
    public static String taskName(int task) {
        switch (task) {
            case 4: return "http";
            case 5: return "apirequest";
            case 6: return "licensecheck";
            case 7: return "dnssrv";
            case 8: return "dnsa";
            default: return "task" + task;
        }
    }

    // ---- push notifications (FCM): the mode the app chose and the state reached
    public volatile int pushState = 0;
    public int getPushState() { return pushState; }
    public int getPushStateEx(boolean refresh) { return pushState; }
    public void setPushState(int state, int source) { pushState = state; }
    public void setPushMode(int mode, int source) { pushMode = mode; pushNotifications = mode; }
    public void applyPushMode(int mode, int source) { setPushMode(mode, source); }
    public boolean isPushReady() { return fcmClientId.length() > 0; }
    public static String pushStateText(int state) {
        switch (state) {
            case 0: return "off";
            case 1: return "fcm";
            case 2: return "registered";
            case 3: return "both";
            default: return intToStr(state);
        }
    }
    public static String pushDebugInfo() { return "mode " + intToStr(pushMode) + " token " + (fcmClientId.length() > 0 ? "set" : "none"); }

    // ---- HTTP
    /** GET (data null) or POST (data given); the answer body, or "ERROR,..." on failure. */
    public String httpRequest(String url, String data) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (data != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream o = c.getOutputStream()) { o.write(strToBytes(data)); }
            }
            if (c.getResponseCode() >= 400) throw new IOException(c.getResponseCode() + " " + c.getResponseMessage());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) b.write(buf, 0, n);
            return new String(b.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            log(3, "ERROR,http request failed " + url + " " + e, false);
            return "ERROR," + e.getMessage();
        } finally {
            if (c != null) c.disconnect();
        }
    }
    public String httpGet(String url) { return httpRequest(url, null); }
    public boolean httpPost(String url, String data) { return !httpRequest(url, data == null ? "" : data).startsWith("ERROR,"); }

    // ---- identity and numbers the API and settings ask for
    public String getUserAgent() { return userAgent.length() > 0 ? userAgent : (brandName.length() > 0 ? brandName : "webphone") + " " + version; }
    public static int getVersion() { return parseInt(version.replace(".", ""), 0); }
    public String getDomain(String def, boolean full) { return sipDomain.length() > 0 ? sipDomain : hostOf(serverAddress).length() > 0 ? hostOf(serverAddress) : def; }
    public String getHost() { return hostOf(serverAddress); }
    public String getUrl(boolean full) { return serverAddress; }
    public String getServerPath(boolean full) { return normalizePath(dataDir); }
    public static int setSystemProperty(String name, String value) {
        try { System.setProperty(name, value); return 1; } catch (Exception e) { return 0; }
    }
    /** 0..100 as a sound gain, 50 being 1.0 (the recorder multiplies each sample by volumeIn); volumeToLevel: 0..1000 as 0..100. */
    public static float toVolume(int percent) { return Math.max(0, Math.min(100, percent)) / 50F; }
    public static int volumeToLevel(int volume) { return Math.max(0, Math.min(1000, volume)) / 10; }
    /** Register expiry in seconds: the setting's value when it is a sane one, else 3600. */
    public int computeRegisterInterval(long seconds) { return seconds > 10 && seconds < 30001 ? (int) seconds : 3600; }
    /** A server is allowed when no allowed-server list is set, or when the list holds it. */
    public boolean isServerAllowed(String host, boolean strict) {
        return allowedServers.trim().length() < 1 || ("," + allowedServers + ",").toLowerCase(Locale.ROOT).indexOf("," + hostOf(host).toLowerCase(Locale.ROOT) + ",") >= 0;
    }
    public boolean isAllowedHost(String host) { return isServerAllowed(host, false); }

    // ---- stack contacts (SipApi's contact API reads them through findContact)
    /** The contact whose address, name, number or SIP URI equals id. */
    public Contact findContact(String id) {
        List<Contact> list = contacts;
        if (list == null || id == null) return null;
        synchronized (list) {      // the API adds and removes while the SIP thread looks up
            for (Contact c : list)
                if (id.equals(c.address) || id.equals(c.name) || id.equals(c.phone) || id.equals(c.sip) || id.equals(c.sipUri)) return c;
        }
        return null;
    }
    /** Which of the comma separated names are stored contacts, comma separated. */
    public String lookupContacts(String names) {
        StringBuilder sb = new StringBuilder();
        for (String n : (names == null ? "" : tokenAfter(names, "userlist=", false)).split(","))
            if (n.trim().length() > 0 && findContact(n.trim()) != null) sb.append(sb.length() > 0 ? "," : "").append(n.trim());
        return sb.toString();
    }

    // ---- background tasks (AsyncWorker): an HTTP request and its answer, events for the API
    public String answerRequest(String url, String params) {
        String r = httpRequest(url, params == null || params.length() < 1 ? null : params);
        return r.startsWith("ERROR,") ? "" : r;
    }
    public void processRequest(String url) { httpGet(url); }
    public void sendAnswer(String answer) { addEvent(answer); }
    public void reRegister(boolean now) { addEvent("REREGISTER," + (now ? "1" : "0")); }
    /** Deletes a file after delayMs on a background thread. */
    public void deleteFileLater(final String path, final int delayMs) {
        new Thread("deletefile") { @Override public void run() { PhoneCore.sleep(delayMs); deleteFile(path); } }.start();
    }
    public void onFileReady(String path) { addEvent("FILE," + path); }

    // ---- small state the transport and the API keep here
    public volatile String connectionState = "";
    public void setConnectionActive(String tag) { connectionState = "active"; checkpoint(tag); }
    public void setConnectionIdle(String tag) { connectionState = "idle"; checkpoint(tag); }
    public void setConnectionMedia(String tag) { connectionState = "media"; checkpoint(tag); }
    public void setConnectionVideo(String tag) { connectionState = "video"; checkpoint(tag); }
    public void onNetworkError(boolean fatal) { log(fatal ? 2 : 4, "WARNING,network error", false); }
    public void connectNetwork(boolean wait) { checkNetworkChange(true); }
    /** Waits up to ms for a network. */
    public void waitForNetwork(int ms) { for (int i = 0; i < ms / 100 && !isNetworkConnected(); i++) sleep(100); }
    public boolean isNativeCallActive() {
        try { android.media.AudioManager am = (android.media.AudioManager) service(Context.AUDIO_SERVICE); return am != null && am.getMode() == android.media.AudioManager.MODE_IN_CALL; }
        catch (Exception e) { return false; }
    }
    public boolean isCallActive() { return isBusy(); }
    public boolean hasPendingCalls() { return isBusy(); }
    public boolean canSendRequests() { return !terminating && getState() == 2; }
    /** The API is usable when the licence leaves it open (above level 20). */
    public boolean canUseApi() { return licenseLevel > 20 && !isBlocked(); }
    public boolean isVoipAvailable() { return isReady() && isNetworkConnected() && !isBlocked(); }
    public int getIntParameter(String name, int def) { return getInt(name, def); }
    public String getStringParameter(String name, String def) { return getSetting(name, def); }
    /** The audio streams: in-call voice, else music (AudioManager stream types). */
    public int getInCallStream() { return android.media.AudioManager.STREAM_VOICE_CALL; }
    public int getStreamType(boolean ring) { return ring ? android.media.AudioManager.STREAM_RING : android.media.AudioManager.STREAM_VOICE_CALL; }
    public void setLoudspeaker(boolean on, boolean force) {
        try { android.media.AudioManager am = (android.media.AudioManager) service(Context.AUDIO_SERVICE); if (am != null) am.setSpeakerphoneOn(on); }
        catch (Exception e) { log(3, "setloudspeaker", e); }
    }
    /** Bluetooth SCO routing, made for the platform (AudioRouteManager.create) on the first route set. */
    public AudioRouteManager routeManager = null;
    /** The call screen's audioRoute: 8 and up (10 kept as it is) is the Bluetooth headset, 4 leaves it. */
    public void applyAudioRoute() {
        if (audioRoute <= 0) return;
        routes().setBluetoothSco(audioRoute >= 8);
    }
    /** The route manager, made for the platform and listening on the first use. */
    AudioRouteManager routes() {
        if (routeManager == null) { routeManager = AudioRouteManager.create(context); routeManager.registerReceiver(); }
        return routeManager;
    }
    /** A call's sound starts: the autousebluetooth setting (0 guess: a paired headset, 1 no, 2 yes) may take the Bluetooth route. */
    public void startAudioRoute() {
        try {
            if (audioRoute < 8 && autoUseBluetooth != 1 && (autoUseBluetooth == 2 || routes().isBluetoothAvailable())) audioRoute = 8;
            applyAudioRoute();
        } catch (Exception e) { log(3, "audio route", e); }
    }
    /** The last call ended: the Bluetooth link is let go (the route stays chosen for the next call). */
    public void stopAudioRoute() { if (routeManager != null) routeManager.setBluetoothSco(false); }
    /** The codec setting's value, for the codec selection. */
    public String readCodec(String name) { return getSetting(name, ""); }
    public String libExtension() { return "so"; }
    public String translate(String text) { return text; }
    public String formatCallId(String callId) { return callId == null ? "" : callId.replaceAll("[^A-Za-z0-9]", ""); }
    /** Adds a header line to a header block (CRLF separated), once. */
    public String addHeader(String headers, String header) {
        if (header == null || header.trim().length() < 1) return headers;
        if (headers == null || headers.length() < 1) return header.trim();
        return headers.indexOf(header.trim()) >= 0 ? headers : headers + "\r\n" + header.trim();
    }
    public String appendHeader(String headers, String header) { return addHeader(headers, header); }
    /** [USERNAME], [SERVER], [DEVICEID] in a value replaced by their current values. */
    public String replaceVariables(String value) {
        if (value == null) return "";
        return value.replace("[USERNAME]", getSetting("username", "")).replace("[SERVER]", getHost()).replace("[DEVICEID]", getDeviceId());
    }
    /** An address without the sip: scheme, brackets and parameters. */
    public String normalizeAddress(String address, int kind) {
        String a = address == null ? "" : address.trim();
        if (a.startsWith("<")) a = a.substring(1);
        a = tokenBefore(tokenBefore(a, ">", true), ";", true);
        return a.startsWith("sip:") ? a.substring(4) : a;
    }
    /** Why the last registration failed: the status text the stack set, as HTML when asked. */
    public String getRegFailReason(boolean html) { return html ? "<b>" + statusText + "</b>" : statusText; }

    // ---- more state for the API and the supervisor
    public volatile boolean active = true, idleMode = false;
    public volatile int proximityState = 0;
    public boolean isActive() { return active && !terminating; }
    public void setActive(boolean a) { active = a; }
    public boolean setIdle(boolean idle, int source) { idleMode = idle; return true; }
    public void setProximityState(int state) { proximityState = state; }
    public boolean isConnected() { return getState() == 2; }
    /** The transport setting: 0 UDP, 1 TCP, 2 TLS, 3 to 5 the tunnel transports. */
    public int transportKind() { return transport; }
    public int getTransport() { return transport; }
    /** 2 on a fast network, 1 on another one, 0 offline. */
    public int getNetQuality() { return isFastNetwork() ? 2 : isNetworkConnected() ? 1 : 0; }
    public static boolean finishing() { return currentInstance != null && currentInstance.terminating; }
    /** Server statistics are kept per account: the key is user@server. */
    public String getInstanceKey() { return getSetting("username", "") + "@" + hostOf(serverAddress); }
    public String getCallerNumber(boolean full) { return getSetting("username", ""); }
    public boolean isPresenceEnabled() { return presenceEnabled > 0 || enablePresence > 0 || getBool("presence", false); }
    public boolean isPresenceAllowed() { return isPresenceEnabled() && isConnected(); }
    /** No server was configured yet. */
    public boolean isDefaultConfig() { return getSetting("serveraddress", "").length() < 1; }
    public void markActivity(boolean user, int source) { lastActivityTime = now(); if (user) lastUserActionTime = lastActivityTime; }
    public void notifyApiUse(boolean user, int source) { markActivity(user, source); }
    public void updateState(boolean user, int source) { markActivity(user, source); }
    public void updateState() { markActivity(false, 0); }
    public void setCallStatus(boolean user, int source) { markActivity(user, source); }
    public void setProxyParameter(String name, String value) { saveSetting(name, value); }
    public void setReceivedAddress(String address) { if (isValidIp(address)) detectedPublicIp = address; }

    /** A player for a call leg's audio, or (ep null) for the ring buffer and voice records. */
    public AudioPlayer openPlayer(CallLine ep, int device, boolean ring) { return new AudioPlayer(this, ep, ring); }

    /**
     * SRV records of _sip._udp.host as "target:port" by priority, comma separated, asked over UDP
     * from the dnsserver setting or the system's first nameserver; "" when there are none.
     */
    public String dnsSrvLookup(String host, boolean all) {
        String server = getSetting("dnsserver", "");
        if (server.length() < 1)
            for (String l : readFile("/etc/resolv.conf").split("\n"))
                if (l.trim().startsWith("nameserver") && server.length() < 1) server = l.trim().substring(10).trim();
        if (server.length() < 1) return "";
        try (DatagramSocket s = new DatagramSocket()) {
            ByteArrayOutputStream q = new ByteArrayOutputStream();
            int id = random(1, 65000);
            q.write(new byte[] { (byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
            for (String label : ("_sip._udp." + hostOf(host)).split("\\.")) { q.write(label.length()); q.write(strToBytes(label)); }
            q.write(new byte[] { 0, 0, 33, 0, 1 });
            byte[] b = q.toByteArray();
            s.setSoTimeout(3000);
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName(hostOf(server)), extractPort(server, 53)));
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            s.receive(p);
            byte[] r = p.getData();
            int answers = ((r[6] & 0xff) << 8) | (r[7] & 0xff), pos = b.length;
            TreeMap<Integer, String> found = new TreeMap<Integer, String>();
            for (int i = 0; i < answers; i++) {
                pos = skipName(r, pos);
                int type = ((r[pos] & 0xff) << 8) | (r[pos + 1] & 0xff), len = ((r[pos + 8] & 0xff) << 8) | (r[pos + 9] & 0xff);
                if (type == 33) {
                    int prio = ((r[pos + 10] & 0xff) << 8) | (r[pos + 11] & 0xff), port = ((r[pos + 14] & 0xff) << 8) | (r[pos + 15] & 0xff);
                    found.put(prio * 1000 + i, readName(r, pos + 16) + ":" + port);
                }
                pos += 10 + len;
            }
            StringBuilder sb = new StringBuilder();
            for (String t : found.values()) { sb.append(sb.length() > 0 ? "," : "").append(t); if (!all) break; }
            return sb.toString();
        } catch (Exception e) {
            log(4, "WARNING,dns srv lookup failed for " + host + " " + e, false);
            return "";
        }
    }
    static int skipName(byte[] r, int pos) {
        while (r[pos] != 0) { if ((r[pos] & 0xc0) == 0xc0) return pos + 2; pos += (r[pos] & 0xff) + 1; }
        return pos + 1;
    }
    static String readName(byte[] r, int pos) {
        StringBuilder sb = new StringBuilder();
        int start = pos;       // each compression pointer leads to a name before the one it is in
        while (r[pos] != 0) {
            if ((r[pos] & 0xc0) == 0xc0) { int to = ((r[pos] & 0x3f) << 8) | (r[pos + 1] & 0xff); if (to >= start) throw new IllegalArgumentException("dns name loop"); start = pos = to; continue; }
            sb.append(sb.length() > 0 ? "." : "").append(new String(r, pos + 1, r[pos] & 0xff, java.nio.charset.StandardCharsets.US_ASCII));
            pos += (r[pos] & 0xff) + 1;
        }
        return sb.toString();
    }

    /** Makes the directories a file will be written in. */
    public void prepareFile(String path) { File p = new File(resolvePath(path)).getParentFile(); if (p != null) p.mkdirs(); }
    /** The URL that voice records and files are uploaded to (the voicerecupload setting); with one, chat offers file transfer. */
    public void setVoiceRecUpload(String url) { uploadUrl = url == null ? "" : url.trim(); fileTransferEnabled = uploadUrl.length() > 0; }
    /** The localip setting: the address the stack uses as its own. */
    public void bindLocalIp(String ip) { if (isValidIp(ip)) localAddress = ip.trim(); }
    /** Stops the call session's signalling. */
    public void disconnect(boolean quick, int source) { CallSession s = sipStack; if (s != null) s.stop(); }
    /** A reset (new registration) is needed before a call when the local address changed since the last check. */
    public boolean isResetNeeded(boolean beforeCall, boolean force) { return force || checkNetworkChange(false); }
    // ---- configuration and state fields (SettingsLoader writes them) and the remaining members
    public static String aboutTabUrl = "";
    public String acceptHeader = "";
    public int acceptHoldChange;
    public static int acceptSrvExpire;
    public String acceptText = "";
    public long acceptTime;
    public int accessLevel;
    public static int accessMode;
    public static String accessNumber = "";
    public static int accessNumberCallType;
    public static int accountFeatureLevel;
    public static String accountUri = "";
    public static int ackForAuthRequest;
    public int addContactToRoute;
    public static String addressSuffix = "";
    public static String advertisement = "";
    public int aec;
    public int aecCount;
    public int aecCountB;
    public int aecCountC;
    public int aecCountD;
    public int aecCountE;
    public int aecCountF;
    public int aecCountG;
    public int aecCountH;
    public int aecCountI;
    public int aecCountJ;
    public boolean aecDirty;
    public boolean aecEnabled;
    public int aecFast;
    public int aecFilterLength;
    public int aecGuardEnabled;
    public int aecGuardMode;
    public int aecLevel;
    public int aecMode;
    public int aecModeB;
    public int aecNative;
    public long aecOffUntil;
    public int aecRecBuffCount;
    public String aecString = "";
    public int aecVolume;
    public int aecWasCached;
    public static int agc;
    public int agcFast;
    public int agcFinal;
    public int agcMode;
    public int allCallCount;
    public static int allowCallRedirect;
    public int allowEcho;
    public String allowedServerList = "";
    public static String allowedServers = "";
    public String allowEventsHeader = "";
    public boolean allowHttpUserInteraction;
    public String allowList = "";
    public int allowMizuServices;
    public int allowRecordRouteComma;
    public int allowReplace;
    public int allowShortPackets;
    public static int allowSimpleUdpEncrypt;
    public int allowTransferNotConnected;
    public int allSuccCallCount;
    public static String alternateLocalPorts = "";
    public String altPassword = "";
    public String altUserDir = "";
    public String altWorkDir = "";
    public static int alwaysAllowLowCodec;
    public static int androidSpeaker;
    public boolean apiActive;
    public String apiConnectAddress = "";
    public int apiConnectionState;
    public static int apiConnectPort;
    public String apiKey = "";
    public int apiLevel;
    public int apiLogLevel;
    public static int apiPort;
    public static boolean apiStarted;
    public boolean apiUsed;
    public static boolean applyBrandDefaults;
    public static String appName = "";
    public static int appType;
    public String appVersion = "";
    public int aqTest;
    public String archive = "";
    public static int askForWhitelist;
    public int aSpeakerMode;
    public int asyncAudioOpen;
    public static int asyncRequestMode;
    public boolean attendedDefault;
    public String attendedTarget = "";
    public boolean audioActive;
    public static int audioBufferLength;
    public String audioDevice = "";
    public boolean audioDeviceChanged;
    public int audioDeviceHash;
    public int audioDeviceHash2;
    public String audioDeviceIn = "";
    public String audioDeviceOut = "";
    public String audioDeviceRing = "";
    public int audioFocusMode;
    public int audioInErrors;
    public int audioMode;
    public int audioOutErrors;
    public static int audioPlayer;
    public int audioPlayThread;
    public int audioPlayThread2;
    public static int audioRecorder;
    public int audioRecThread;
    public int audioRoute;
    public boolean audioSetOnCreate;
    public int audioSetting;
    public int authLevel;
    public static String authToken = "";
    public int authType;
    public String authUri = "";
    public boolean autoAccept;
    public static int autoAccountMode;
    public static int autoAnswerForward;
    public boolean autoCfgSave;
    public static int autoGenPassword;
    public static long autoHold;
    public int autoIgnore;
    public static long autoMute;
    public static int autoprovFromWebphone;
    public static int autoProvisioning;
    public int autoProvisionState;
    public int autoProvMode;
    public boolean autoRegister;
    public boolean autoRegisterFlag;
    public static int autoRestart;
    public static boolean autoRun;
    public boolean autoServerSelect;
    public int autostartOverride;
    public static boolean autoTransportDetect;
    public static int autoTransportHttp;
    public int autoTransportProxyConnect;
    public int autoTransportRemoteProxyConnect;
    public int autoTransportRemoteTunnel;
    public int autoTransportTcpDirect;
    public int autoTransportTcpDirect2;
    public int autoTransportTcpProxy;
    public int autoTransportTcpProxySocks;
    public int autoTransportTcpRemoteProxySocks;
    public int autoTransportTls;
    public int autoTransportUdp;
    public int autoTransportUdpPacketLoss1;
    public int autoTransportUdpPacketLoss2;
    public static long autoUnregister;
    public static int autoUseBluetooth;
    public int backendLineCount;
    public static int backgroundCalls;
    public android.os.PowerManager.WakeLock backgroundLock;
    public static String balanceUri = "";
    public String bargeInHeader = "";
    public static int base64Chat;
    public static int beepOnConnect;
    public boolean beepOnIncoming;
    public boolean beepType;
    public static int bindFailDelay;
    public String blacklist = "";
    public static int blfMode;
    public String blfUserList = "";
    public int blockCode;
    public String blockedPresenceUserList = "";
    public String blockMessage = "";
    public String blockReason = "";
    /** The brand's own domain (the code's "mizu" server is voip.provider.example); servers in it raise the licence level. */
    public String brandDomain = "provider.example";
    public static int brandId;
    public static String brandName = "";
    public static String buildTag = "";
    public UdpChannel bypassChannel;
    public android.media.AudioRecord cachedDeviceA;
    public android.media.AudioRecord cachedDeviceB;
    public android.media.AudioTrack cachedDeviceC;
    public android.media.AudioTrack cachedDeviceD;
    public Closeable cachedDeviceE;
    public Closeable cachedDeviceF;
    public boolean callAccepted;
    public boolean callActive;
    public boolean callAllowed;
    public static String callbackAccessNumber = "";
    public static int callbackMode;
    public static int callbackOnIncomingVideo;
    public static String callbackUri = "";
    public boolean callCancelled;
    public int callCount;
    public int callDuration;
    public boolean callEarly;
    public String calledExtension = "";
    public int callerIdDisplay;
    public int callFeatureLevel;
    public String callForwardAlways = "";
    public String callForwardAlways2 = "";
    public static String callForwardOnBusy = "";
    public String callForwardOnNoAnswer = "";
    public long callInitThreadId;
    public int callPhase;
    public int callRetryOnReject;
    public static int callRoutingLevel;
    public long callsDisabledUntil;
    public CallSession callSession;
    public long callStartTime;
    public int callState;
    public int callState2;
    public boolean callStateChanged;
    public int callStateLevel;
    public String callSubject = "";
    public boolean callSucceeded;
    public String callTag = "";
    public long callThreadId;
    public long callTimeout;
    public long callTimeoutEff;
    public int canCloseAudioLine;
    public int canLoadG729;
    public int canLoadGsm;
    public static boolean canOpenLogView;
    public int canTransportSwitch;
    public int canTryUdpDirectEp;
    public boolean certificatePending;
    public int cfgCpuSpeed;
    public int cfgFileVersion;
    public int cfgNetworkSpeed;
    public boolean changeAudioDevImmediate;
    public static int changeSpToRing;
    public static String charset = "";
    public static String charsetBytes = "";
    public int chatFeature;
    public static int chatReportLevel;
    public static int chatSms;
    public int checkedUWidebandOk;
    public int checkedWidebandOk;
    public boolean checkHeadset;
    public int checkIfSdpReceived;
    public int checkLastSdpConnect;
    public static int checkSrvRecords;
    public int checkSubscriptionState;
    public int checkSystemHttpProxy;
    public int checkViaAddress;
    public static int checkVolumeLevel;
    public static int checkVolumeSettings;
    public static boolean clearLogOnConnect;
    public int clientPortNum;
    public boolean closing;
    public static int codecFrameCount;
    public int codecG729;
    public int codecGsm;
    public int codecIlbc;
    public int codecOpus;
    public int codecOpusSwb;
    public int codecOpusUwb;
    public int codecOpusWb;
    public int codecPcma;
    public int codecPcmu;
    public int codecRetry;
    public int codecSpeex;
    public int codecSpeexUwb;
    public int codecSpeexWb;
    public String commandData = "";
    public int commandDataTime;
    public int commaRouteHeaders;
    public long commonCreatedTime;
    public boolean compactMode;
    public static String companyName = "";
    public boolean conferenceAllowed;
    public int conferenceFeature;
    public static int conferenceLicense;
    public int configCheckLevel;
    public String configFile = "";
    public String configFile2 = "";
    public String configFile3 = "";
    public String configFileName = "";
    public String configFileNameEx = "";
    public boolean configReload;
    public static int configVersion = 6;     // the configuration whose full settings list (and advanced settings) Settings holds
    public boolean connectionLost;
    public int connectionMode;
    public static int connectPortA;
    public static int connectPortB;
    public static int connectPortC;
    public int contactAddress;
    public String contactList = "";
    public boolean contactListReady;
    public String contactListSnapshot = "";
    public List<Contact> contacts;
    public long contactsChangedTime;
    public int contactsMode;
    public String continouscallto = "";
    public static boolean countryPrefixEnabled;
    public static int countrySelectorMode;
    public static boolean cpuAlwaysPartialLock;
    public String cpuDbg = "";
    public int cpuGuardMode;
    public int[] cpuHistory;
    public int cpuIndex;
    public float[] cpuLoadSamples;
    public android.os.PowerManager.WakeLock cpuLock;
    public int cpuPartialLock;
    public int cpuSampleIndex;
    public static int cpuSpeed;
    public static String crashLogFile = "";
    public boolean credentialsSet;
    public long credentialsSetTime;
    public String creditText = "";
    public long creditTime;
    public long creditTimeLogged;
    public String currentAccount = "";
    public String currentPeer = "";
    public String currentPeerName = "";
    public String currentPresence = "";
    public int currentTransport;
    public static boolean customBrand;
    public static boolean customBuild;
    public static String customSipHeader = "";
    public String customSipMessage = "";
    public static String customUrl = "";
    public static String customUrlLabel = "";
    public String dataDir = "";
    public int debugLevel;
    public static boolean debugLog;
    public static boolean debugMode;
    public static int decodedBytesReceived;
    public static String defaultCaller = "";
    public String defaultDestination = "";
    public String defaultHeaders = "";
    public String defaultPassword = "";
    public static String defaultProxy = "";
    public static String defaultServer = "";
    public static String defaultServerAddress = "";
    public String defaultServerUrl = "";
    public String defaultUploadUrl = "";
    public String defaultUrl = "";
    public static String defaultUsername = "";
    public static int defMute;
    public int defSetHolded;
    public int defSetMuted;
    public static int denoise;
    public int denoiseFinal;
    public int denoiseMode;
    public boolean destroying;
    public long detectDtmf;
    public String detectedPublicIp = "";
    public String deviceAddress = "";
    public static int deviceType;
    public static boolean devMode;
    public static int didChangeCode;
    public static int didChangeState;
    public long directCallExpiry;
    public int directCallMode;
    public static String directServerAddress = "";
    public static String directServerDomain = "";
    public int disableLocalhostQuery;
    public int disableNagle;
    public static int disableSameCall;
    public static int disableWbForPstn;
    public int disableWbOnMac;
    public int disableWriteToDesktop;
    public int discCode;
    public int discMode;
    public int disconIncomingRefer;
    public int discOnTransfer;
    public boolean displayDisplayName;
    public int displayNameMode;
    public boolean displaySipUsername;
    public static int distributionType;
    public String dnsAHost = "";
    public int dnsAPending;
    public String dnsAResult = "";
    public int dnsLookup;
    public int dnsRecordTimeout;
    public String dnsSrvHost = "";
    public int dnsSrvPending;
    public String dnsSrvResult = "";
    public int dnsThreadCount;
    public int doAecCalculated;
    public int doAecFastManual;
    public String domainName = "";
    public static String domainSuffix = "";
    public static int doubleSendRtp;
    public static boolean dtmfAlwaysAllowed;
    public static int dtmfInputMode;
    public static int dtmfMode;
    public int earlyMedia;
    public String email = "";
    public boolean enableAeconMac;
    public static boolean enableAudio;
    public int enableAudioStreams;
    public static int enableDirectCalls;
    public static int enableFcm;
    public boolean enableIpv6;
    public boolean enableNoMicVoiceWarning;
    public static int enablePresence;
    public int enablePresenceSip;
    public int encMode;
    public int encParam;
    public boolean encryptEnabled;
    public static String encryptHost = "";
    public int encryptHostMode;
    public boolean encryptionEnabled;
    public static int encryptionLevel;
    public static int encryptionMethod;
    public static int encryptionSeries;
    public byte[] encryptKey;
    public boolean encV2;
    public int endReasonCode;
    public int errorCode;
    public int errorLogCount;
    public static int eventLevel;
    public int eventLogLevel;
    public StringBuilder eventQueue;
    public int events;
    public boolean eventsDisabled;
    public String exContactList = "";
    public String existingContacts = "";
    public boolean exiting;
    public String exitMessage = "";
    public int exitMethod;
    public int exitMode;
    public boolean exitRequested;
    public static int exitStopCode;
    public String exitUrl = "";
    public String extraAccounts = "";
    public static String extraMenuText = "";
    public static String extraMenuTxt = "";
    public static String extraMenuUrl = "";
    public String extraRegisterAccounts = "";
    public int extraSendBlockTime;
    public int extraSendCount;
    public int failCount;
    public static String fallbackServer = "";
    public static String fallbackServerAddress = "";
    public boolean fastEncrypt;
    public static String fastEncryptKey = "";
    public int fastEncryptKeyHash;
    public static int fastExit;
    public boolean fastPoll;
    public int favorizeContactAddr;
    public String fawLocalIp = "";
    public static String fcmClientId = "";
    public static String fcmGateway = "";
    public static boolean fcmSent;
    public static String fcmToken = "";
    public static int featureLevel;
    public byte[] fileBuffer;
    public static int fileCounter;
    public int fileFlags;
    public int fileLength;
    public int fileLine;
    public String fileName = "";
    public String filePrefix = "";
    public static boolean fileTransferEnabled;
    public String filters = "";
    public int finalOpus;
    public int finalOpusSwb;
    public int finalOpusUwb;
    public int finalOpusWb;
    public int finalSpeex;
    public int finalSpeexUwb;
    public int finalSpeexWb;
    public static int fineTune;
    public long firstAcceptTime;
    public Thread firstWorker;
    public static String fixedCredentials = "";
    public static String fixedServer = "";
    public static int focusAudio;
    public static String footer = "";
    public static String forcedAuthName = "";
    public static String forcedServerAddress = "";
    public static String forcedServerHost = "";
    public static int forcedServerPort;
    public static String forcedUsername = "";
    public int forceGc;
    public static boolean forceLoginLayout;
    public boolean forcePushSetup;
    public static int forceReregister;
    public int forceSingleAudioStream;
    public static int forceUniqueNewUsername;
    public static int forceWifi;
    public static String forgotPasswordUrl = "";
    public Thread fourthWorker;
    public boolean freeSwitchServer;
    public int fromId;
    public String fromTag = "";
    public String ftpAddr = "";
    public String ftpAutoProv = "";
    public int ftpCapture;
    public int ftpCaptured;
    public String ftpContacts = "";
    public String ftpHost = "";
    public int ftpMode;
    public int ftpRetry;
    public int ftpTarget;
    public static int g729Default;
    public int g729Setting;
    public String gateway = "";
    public int getSockLocalIp;
    public int h263Payload;
    public int h263RecvPayload;
    public int h264Payload;
    public int h264RecvPayload;
    public int handleAppletStop;
    public int hangupRequest;
    public boolean hangupRequested;
    public static int hardwareMedia;
    public boolean hasAudio;
    public int hasCall;
    public static int hasChat;
    public boolean hasConnect;
    public static boolean hasGui;
    public boolean hasHold;
    public boolean hasLogo;
    public boolean hasMute;
    public boolean hasRedial;
    public int hasVolume;
    public static String header = "";
    public Heartbeat heartbeatTask;
    public static String helpUrl = "";
    public static boolean hideActionBarIcon;
    public static boolean hideActionbarIcon;
    public int hideAutoCalls;
    public static boolean hideMyIdentity;
    public static boolean hideServerInput;
    public boolean hideUsernamePwdInput;
    public static boolean hideVendorNames;
    public int highLoadLevel;
    public int holdOffCount;
    public int holdOnTransfer;
    public int holdType;
    public static int holdTypeOnHold;
    public String hostCached = "";
    public int hostCacheEnabled;
    public String httpAddr = "";
    public static String httpAuthUser = "";
    public static String httpBasicAuth = "";
    public static String httpBasicAuthUrl = "";
    public int httpContentLength;
    public int httpMode;
    public int httpRecStreaming;
    public static String httpServerAddress = "";
    public long httpSessionTimeout;
    public long idleTimeout;
    public int ignoredPort;
    public static int ims3gp;
    public static int ims3gpMinPhoneLen;
    public boolean inCall;
    public int incCodecFrameCount;
    public int incCodecFrameCountHttp;
    public static int incomingCallAlert;
    public boolean incomingCallPopup;
    public static int incomingCalls;
    public int increasePriority;
    public boolean inetCheckEnabled;
    public boolean inetCheckWake;
    public int infoLevel;
    public int initCount;
    public boolean initDone;
    public int initState;
    public int initTime;
    public boolean inLevelChecked;
    public int inLevelCount;
    public int inLevelMax;
    public int inLevelSum;
    public int inputVolume;
    public int inRtpPort;
    public static int instanceCount;
    public int instanceCounter;
    public long invisibleSince;
    public long invisibleTimer;
    public boolean invRecordRoute;
    public boolean isGateway;
    public static int jitterSize;
    public int jsAsyncSend;
    public static boolean jsObjDisabled;
    public static boolean jsObjFound;
    public static boolean jsObjOptional;
    public int jsObjRetries;
    public int jsObjState;
    public long keepAliveIval;
    public boolean keepAliveRequested;
    public int keepAliveType;
    public long keepAliveUntil;
    public static int keepDeviceAwakeInCall;
    public int keepRecFiles;
    public boolean keepServerAddress;
    public static int keyLevel;
    public boolean keyRequired;
    public static boolean killOnExit;
    public static String knownDomain = "";
    public static String knownIp = "";
    public boolean knownServer;
    public boolean lanCallsAllowed;
    public int languageId;
    public int lastActionCode;
    public long lastActivityTime;
    public String lastAlg = "";
    public int lastAltPortChangeDay;
    public int lastAltPortToUseCfg;
    public long lastApiActivity;
    public long lastApiCall;
    public long lastApiCallTime;
    public long lastApiTime;
    public String lastBlfNotifyList = "";
    public long lastBrowserActivity;
    public long lastBrowserPoll;
    public int lastCallActivity;
    public long lastCallAttemptTime;
    public long lastCallStartTime;
    public long lastCallTime;
    public int lastCodecUsed;
    public int lastCpuCheck;
    public String lastCredit = "";
    public static int lastHasFcm;
    public String lastHost = "";
    public String lastHostToIpAddr = "";
    public String lastHostToIpAddr2 = "";
    public String lastHostToIpAddr3 = "";
    public String lastHostToIpAddr4 = "";
    public String lastHostToIpHost = "";
    public String lastHostToIpHost2 = "";
    public String lastHostToIpHost3 = "";
    public String lastHostToIpHost4 = "";
    public long lastIoTime;
    public String lastMessage = "";
    public long lastNetOkTime;
    public int lastNetworkChangeTime;
    public String lastNotifyList = "";
    public String lastOpcode = "";
    public String lastPresence = "";
    public String lastProxyAuthLine = "";
    public String lastRating = "";
    public String lastReceivedInvite = "";
    public long lastReceiveTime;
    public String lastRecordFile = "";
    public String lastRef = "";
    public int lastRegisterTime;
    public int lastResetFailTime;
    public long lastResetTime;
    public String lastRouteInfo = "";
    public int lastRtpPortSaved;
    public String lastRtpPublicIp = "";
    public String lastRtpPublicIp2 = "";
    public int lastRtpPublicPort;
    public int lastRtpPublicPort2;
    public long lastSendErrorLogTime;
    public long lastSendErrorTime;
    public int lastServerRtpPort;
    public long lastServerTime;
    public long lastSignalingTime;
    public long lastStatsTime;
    public String lastStatus = "";
    public int lastStopTime;
    public String lastTarget = "";
    public int lastTransport;
    public String lastUploadedFile = "";
    public long lastUploadRetry;
    public long lastUserActionTime;
    public int lastVersion;
    public long lastWarnTime;
    public static int licCheckLevel;
    public String licCheckRequest = "";
    public static int licenseCheckMode;
    public int licenseCheckState;
    public long licenseCheckTime;
    public static String licenseId = "";
    public static int licenseInputState;
    public static String licenseKey = "";
    public static int licenseLevel;
    public String licenseMessage = "";
    public int licenseStatus;
    public String licenseTag = "";
    public static String licenseUrl = "";
    public static boolean limitedFeatures;
    public int lineCount;
    public CallSession lineManager;
    public int lineModeIn;
    public int lineModeOut;
    public int llcaF;
    public int llcaId;
    public static int llcaKey;
    public int llcaS;
    public int llcaT;
    public int loadContactsMode;
    public String localAddress = "";
    public String localAddressDetected = "";
    public String localAddresses = "";
    public String localAddressLast = "";
    public int localAddrFromSock;
    public static boolean localeAuto;
    public boolean localeDone;
    public static boolean localeLocked;
    public String localIp = "";
    public int localLevelCount;
    public int localLevelMax;
    public int localLevelSum;
    public boolean localSpeaking;
    public boolean localVad;
    public static String lockPhoneNumberUri = "";
    public StringBuilder logBuffer;
    public static String logFileSuffix = "";
    public static boolean loginScreenEnabled;
    public int loginState;
    public int loginTime;
    public int logLevel;
    public int logMode;
    public static String logo = "";
    public int logPolling;
    public static boolean logToConsole;
    public boolean logToFile;
    public String matchPattern1 = "";
    public String matchPattern2 = "";
    public String matchPattern3 = "";
    public boolean matchWholeMessage;
    public int maxJitterPackets;
    public int maxLines;
    public int maxLocalAddressChecks;
    public static int maxLogLevel;
    public int maxLogSize;
    public int maxSipMessageSize;
    public int maxVoiceRecDiff;
    public String md5 = "";
    public static int measuredCpuA;
    public static int measuredCpuB;
    public static int measuredCpuSpeed;
    public static int measuredCpuSpeedAlt;
    public String mediaEncExt = "";
    public int mediaEncryption;
    public int mediaEncryptionCopy;
    public String mediaIp = "";
    public long mediaTimeout;
    public long mediaTimeoutNotify;
    public static String messagePopup = "";
    public float micVolume;
    public int modeFlags;
    public java.util.concurrent.ExecutorService monitor;
    public int mpeg4Payload;
    public int mpeg4RecvPayload;
    public boolean mServerFound;
    public boolean multiLineGui;
    public int multiRtp;
    public boolean mustConnect;
    public int muteCode;
    public boolean muted;
    public int muteOnHold;
    public int mvideoLaunchType;
    public int mwiEnabled;
    public int mwiState;
    public long natCheckStartTime;
    public NatCheckThread natCheckThread;
    public static boolean nativeCallVisible;
    public int nativeLoaded;
    public int natKeepAlive;
    public int natMode;
    public static int natOpenPackets;
    public int natOpenPacketType;
    public int needUnregister;
    public int netChangeState;
    public static String networkSpeed = "";
    public String networkTypeName = "";
    public int newMessages;
    public static String newUserCountryListUri = "";
    public static String newUserDidUri = "";
    public static String newUserFormFieldsUri = "";
    public static String newUserRegUri = "";
    public static String newUserUri = "";
    public int noNetwork;
    public static String noReasonText = "";
    public int noRegister;
    public static int normalizeNumber;
    public boolean noSleep;
    public int noStopRing;
    public int notifyEvents;
    public long notPermittedTime;
    public String notReadyMessage = "";
    public int obfsKey1;
    public int obfsKey2;
    public int obfsKey3;
    public int obfsKey4;
    public int obfsMarker;
    public static boolean obfuscateUdp;
    public static int offlineChat;
    public static String offlineChatText = "";
    public int oldCfgFileVersion;
    public int oldSignalingPort;
    public static int operatingMode;
    public static int operationMode;
    public int optimizeCodecConConf;
    public int optionsAnswer;
    public int opusAutoBiw;
    public int opusCfgBitrate;
    public int opusCfgBw;
    public int opusCfgComplexity;
    public int opusCfgDtx;
    public int opusCfgFec;
    public int opusCfgLoss;
    public int opusCfgSampleRate;
    public int opusCfgVbr;
    public int opusChannels;
    public String opusExt = "";
    public boolean opusOnMac32bit;
    public int opusPayload;
    public int opusSwbPayload;
    public int opusUwbPayload;
    public int opusWasCached;
    public int opusWbPayload;
    public boolean outLevelChecked;
    public int outLevelCount;
    public int outLevelMax;
    public int outLevelSum;
    public int outputVolume;
    public static String overrideAddress = "";
    public static String overrideAuthName = "";
    public static String overrideCalledNumber = "";
    public static String overrideHost = "";
    public static int overridePort;
    public static String overrideServer = "";
    public static String overrideUsername = "";
    public String ownerContext = "";
    public long ownerThreadId;
    public String ownerView = "";
    public boolean p2pActive;
    public static int p2pEncryption;
    public static int p2pRtp;
    public static int p2pRtpEncrypt;
    public static int p2pSignaling;
    public static String p2pUri = "";
    public static String packageName = "";
    public static boolean paidOverride;
    public boolean paramsChanged;
    public static String passPhrase = "";
    public String password = "";
    public int passwordEncoding;
    public static int passwordVisibility;
    public int pastMaxCallCount;
    public static int pathDiscoveryState;
    public String pathSeparator = "";
    public boolean patternMatched;
    public int pcmaEncMode;
    public int pendingAction;
    public String pendingCallTarget = "";
    public int pendingCount;
    public int pendingId;
    public StringBuilder pendingNotifications;
    public PendingQueue pendingQueue;
    public int pendingRequestMode;
    public int pendingRequestTime;
    public int pendingSince;
    public boolean pendingUnregister;
    public String pendingUploads = "";
    public static int phoneFieldMode;
    public static String pictureEmail = "";
    public static String pictureEmailBody = "";
    public static boolean platformDesktop;
    public static boolean platformM;
    public static boolean platformSdk;
    public static boolean platformService;
    public static boolean platformWeb;
    public static int playRing = 2;
    public int playState;
    public static boolean plc;
    public boolean plcActive;
    public int plcOrig;
    public int plGoodCalls;
    public int pollerState;
    public int pollerType;
    public int polling;
    public int pollingCopy;
    public static int portMode;
    public boolean prack;
    public boolean preferUserSettings;
    public int presenceEnabled;
    public long presenceExpire;
    public int presenceFeature;
    public static int presenceMode;
    public String presenceState = "";
    public String presenceStatus = "";
    public static int presenceSupport;
    public String presenceUserList = "";
    public String presenceUsers = "";
    public static String presetServerAddress = "";
    public int prevAltPortUsed;
    public String previousPeer = "";
    public String previousStunServer = "";
    public String primaryAudioDevice = "";
    public static String productName = "";
    public static int productType;
    public String profileLevelId = "";
    public static String providerUri = "";
    public static boolean provisionDisabled;
    public String provisionedServer = "";
    public int provisionMode;
    public android.os.PowerManager.WakeLock proximityLock;
    public static int proximitySensor;
    public String proxyAddress = "";
    public int proxyAuthReqCount;
    public int proxyMode;
    public String proxyPassword = "";
    public String proxyUsername = "";
    public int ptime;
    public boolean publicAddressLocked;
    public int publicAddressMode;
    public String publicHost = "";
    public int publicPort;
    public boolean pushActive;
    public boolean pushApiCalled;
    public boolean pushCapable;
    public static int pushDefault;
    public boolean pushInitialized;
    public static int pushMode;
    public static int pushNotifications;
    public int pushNotifications3;
    public int pwdEncrypted;
    public int[] queueAvgTimes;
    public static boolean quietExit;
    public static Random random;
    public boolean randomInetCheck;
    public static int ratingMaxNumberLength;
    public static int ratingMinNumberLength;
    public static int ratingRequestMode;
    public String ratingText = "";
    public long ratingTime;
    public static String ratingUri = "";
    public int rawBytesReceived;
    public String rDeviceId = "";
    public static String realm = "";
    public int recAudioBuffers;
    public int recAudioMode;
    public static int receivedAsMediaIp;
    public int recentCalls;
    public static String rechargeUri = "";
    public int recordCallPhase;
    public String recordingHeader = "";
    public static int recordingSupport;
    public int recordMode;
    public boolean registered;
    public int registeredAt;
    public boolean registerEnabled;
    public boolean registering;
    public static long registerInterval;
    public long registerIval;
    public int registerMode;
    public int registerReplyTime;
    public boolean registerRequested;
    public int registerTime;
    public static boolean registrationEnabled;
    public boolean registrationSucceeded;
    public int regState;
    public int rejectAction;
    public int rejectCallTo;
    public static boolean rejectDotsInServer;
    public static int rejectOnPhoneBusy;
    public boolean rejectOnVoipBusy;
    public static int rejectPhoneOnVoipBusy;
    public boolean rejectRequested;
    public String rejectText = "";
    public boolean relaxedNetCheck;
    public int releaseAfterWbCheck;
    public boolean reloadAudioIn;
    public boolean reloadAudioOut;
    public String remoteFileUrl = "";
    public static int remoteHttpPort;
    public int remoteLevelCount;
    public int remoteLevelMax;
    public int remoteLevelSum;
    public int remoteMode;
    public String remoteProxyPassword = "";
    public String remoteProxyUsername = "";
    public String remoteSdp = "";
    public boolean remoteSpeaking;
    public int remoteTcpTunnelingRPort;
    public static int remoteTunnelTlsPort;
    public boolean remoteVad;
    public int reopenWithDiffSampleRate;
    public static boolean replaceBrandName;
    public String replacesCallId = "";
    public String replacesFromTag = "";
    public int replacesHandling;
    public static boolean replaceSipNames;
    public static boolean replaceSipWithAppName;
    public long replacesTime;
    public String replacesToTag = "";
    public String requestedPresence = "";
    public String requestMessage = "";
    public String requestMessageId1 = "";
    public String requestMessageId2 = "";
    public String requestMessageId3 = "";
    public String requestMessageId4 = "";
    public int resetCount;
    public static boolean resetCounter;
    public int resetOnVersion;
    public static boolean resetRequested;
    public String responseMessage = "";
    public String responseMessageId1 = "";
    public String responseMessageId2 = "";
    public String responseMessageId3 = "";
    public String responseMessageId4 = "";
    public boolean restartMode;
    public static boolean restrictApi;
    public static boolean restricted;
    public int ringBeepMode;
    public boolean ringBeepPlayed;
    public byte[] ringBuffer;
    public int ringCounter;
    public long ringDeadline;
    public static int ringInCall;
    public int ringingCount;
    public int ringLength;
    public int ringMode;
    public int ringRequest;
    public int ringStream;
    public int ringTime;
    public long ringTimeout;
    public String ringtone = "";
    public String ringtoneUri = "";
    public int ringVolume;
    public boolean rtcp;
    public static int rtLevel;
    public long rtpKeepAliveIval;
    public int rtpPlayed;
    public int rtpPlayedLast;
    public int rtpPort;
    public int rtpReceived;
    public int rtpReceivedLast;
    public int rtpRecorded;
    public int rtpRecordedLast;
    public int rtpSent;
    public int rtpSentLast;
    public static int rtpStun;
    public static int rtpStunMode;
    public static int runMode;
    public static boolean runModeFlag;
    public static int runService;
    public String savedContactAddress = "";
    public String savedContactHost = "";
    public int savedContactPort;
    public int saveDnsResults;
    public String savedOutboundAddress = "";
    public String savedOutboundHost = "";
    public int savedOutboundPort;
    public long savedParamsTime;
    public String savedPassword = "";
    public String savedProxyAddress = "";
    public String savedProxyHost = "";
    public int savedProxyPort;
    public String savedServer = "";
    public String savedServerAddress = "";
    public String savedServerHost = "";
    public int savedServerPort;
    public int savedVoiceRecordMode;
    public static int scheduledWakeup;
    public static int scheduledWakeupStarted;
    public static int screenMode;
    public boolean screenShare;
    public static int screenShareEnabled;
    public static String screenSharePeer = "";
    public String sdpBody = "";
    public int sdpCount;
    public boolean searchForLocalAddress;
    public String secondaryAudioDevice = "";
    public Thread secondWorker;
    public static String secretKey = "";
    public String selectedAudioDevice = "";
    public static boolean sendChatOnEnter;
    public int sendEarlyDtmf;
    public static int sendLogMode;
    public boolean sendMac;
    public int sendMediaFrom;
    public int sendMediaInTo;
    public int sendMediaOutTo;
    public String sendMediaToIp = "";
    public int sendMediaType;
    public boolean sendRegistrationEvent;
    public int sendReinviteOnNoAudio;
    public boolean sendRtpOnFailed;
    public static boolean sendRtpOnMuted;
    public static int sendSessionProgress;
    public String sendSipLine = "";
    public int sendVideoOnRec;
    public int separateAudioPlayerForEp;
    public static int separateChatDiag;
    public static String serverAddress = "";
    public boolean serverAddressLocked;
    public String serverApiKey = "";
    public String serverApiUrl = "";
    public static boolean serverFieldVisible = true;     // the login form's server field: the brand's server is not preconfigured (serverPreconfigured), so the user enters it
    public String serverHost = "";
    public static int serverIndex;
    public static String serverLabel = "";
    public int serverLoad;
    public int serverLoadMode;
    public static int serverMode;
    public static String serverOverride = "";
    public int serverPortBase;     // the local port the video stream is played from (RTSP SETUP's server_port)
    public static boolean serverPreconfigured;
    public int serverType;
    public static String serviceClassName = "";
    public static int setFinalCodec;
    public static int setQos;
    public String shortUserDir = "";
    public static boolean showCredentialStatus;
    public static int showCredit;
    public static boolean showDevSettings;
    public static boolean showReadyStatus;
    public static int showServerInput;
    public static boolean showSettingsDirect;
    public static boolean showTheme;
    public static boolean showWhenLocked;
    public static boolean shutdown;
    public boolean shutdownPending;
    public boolean shuttingDown;
    public boolean signalingDisabled;
    public int signalingPort;
    public boolean signalingReceived;
    public static int silenceSuppress;
    public int silenceSuppressFast;
    public int silenceSuppressForce;
    public static boolean silentWarnings;
    public boolean simulatePacketLoss;
    public int singleAudioStream;
    public boolean singleInstance;
    public String sipDomain = "";
    public String sipHeader = "";
    public static String sipNameOverride = "";
    public static String sipPassOverride = "";
    public static String sipProto = "";
    public CallSession sipStack;
    public boolean sipStarted;
    public String sipUsernameOverride = "";
    public static String sipUserOverride = "";
    public int skipAudioDevFail;
    public int skippedPackets;
    public static boolean smsEnabled;
    public static boolean smsSupported;
    public static String smsUri = "";
    public static String smsVerifyUri = "";
    public int socketTimeout;
    public int socksProxyMode;
    public float soundVolume;
    public int sourceCount;
    public int sourceMode;
    public static int speakerMode;
    public int speakerphoneOutput;
    public static int speakerphonePlayer;
    public float speakerVolume;
    public String spropParameterSets = "";
    public String spropParameterSets2 = "";
    public int srtpState;
    public int srvAllWeight;
    public int srvCanFailOver;
    public static int srvRecordsMode;
    public static String ssidCode = "";
    public static int ssidMatch;
    public static String ssidVal = "";
    public boolean stackReady;
    public int stackStatus;
    public boolean startRecordingFirst;
    public long startRequestTime;
    public int startSipStack;
    public String startTag = "";
    public long startTime;
    public int statA;
    public int statB;
    public int statC;
    public int statD;
    public boolean stateChanged;
    public long stateChangeTime;
    public int stateCheckDelay;
    public boolean stateCheckPending;
    public int statJitterAll;
    public int statJitterStart;
    public int stats;
    public int statsInterval;
    public int statsLevel;
    public boolean statsRequested;
    public int statusCode;
    public int statusLogLevel;
    public static String statusText = "";
    public boolean stereoMode;
    public int stopCode;
    public int stopDelay;
    public boolean stopped;
    public boolean stopPending;
    public boolean stopping;
    public boolean stopRequested;
    public boolean stopRing;
    public int stopRingBeforePlay;
    public int stopWaitTime;
    public String storageDir = "";
    public String storagePrefix = "";
    public String storedPassword = "";
    public String storedUsername = "";
    public static boolean storeLocalAddress;
    public int strictAudioCheck;
    public int strictIp;
    public int strictSrtp;
    public int stunEnabled;
    public String stunIp = "";
    public int stunIsNotOkCount;
    public int stunIsNotOkCount2;
    public int stunPort;
    public String stunPublicHost = "";
    public int stunPublicPort;
    public int stunReplyCount;
    public String stunResult = "";
    public static String stunServer = "";
    public static String stunServer2 = "";
    public int stunUsable;
    public int subsCount1;
    public int subsCount2;
    public int subsCount3;
    public int subsCount4;
    public int subsCount5;
    public int subscribeForTransfer;
    public int subsDirectAccessFail;
    public int subsDnsALookupDisable;
    public int subsFailCount;
    public int subsFailedUdpPort;
    public int subsHighCpuUsage2;
    public int subsHighRecorderCpuUsage;
    public int subsNoDirectAccessTry;
    public int subsNoPacketLoss;
    public int subsNoSuccCall;
    public int subsNoUdpTry;
    public int subsRetryA;
    public int subsSwitchToTcp;
    public static String supportEmail = "";
    public static int supportEmailSubject;
    public String supportList = "";
    public static String supportMail = "";
    public static String supportPageUri = "";
    public boolean suspended;
    public int syncVoiceRec;
    public int systemSockProxyWasSet;
    public static int tcpApiPort;
    public int tcpProxyFailed;
    public int tcpProxySocksFailed;
    public static String techPrefix = "";
    public boolean terminated;
    public boolean terminating;
    public static int theme;
    public Thread thirdWorker;
    public Timer timer;
    public long timer2;
    public long timerDelay;
    public long timerSec;
    public int tlsApiPort;
    public String tlsContext = "";
    public int tlsPolicy;
    public int tMode;
    public int traceLevel;
    public int TrafficClass;
    public int transferDelay;
    public String transferDestination = "";
    public static int transferEnabled;
    public int transferFeature;
    public int transferHold;
    public static int transferLevel;
    public static int transferLicense;
    public static int transferMode;   // static as the other defaults Settings reads through PhoneService.getSipStack() before any engine exists
    public boolean transferOption;
    public int transferResume;
    public int transferRing;
    public long transferStartTime;
    public int transferState;
    public boolean transferStrict;
    public static int transferWithReplace;
    public int transfWithReplace;
    public int translateMode;
    public static int transport;
    public int transportMode;
    public String trialMessage = "";
    public static String trustedFrom = "";
    public TunnelClient tunnel;
    public int tunnelCallCount;
    public static int tunnelingMode;
    public String tunnelLookup = "";
    public static int tunnelMode;
    public static boolean tunnelMultiMedia;
    public static String tunnelServer = "";
    public static String tunnelServerAddress = "";
    public String tunnelServerHostname = "";
    public int tunnelState;
    public boolean udpAccessDenied;
    public static int udpApiPort;
    public int udpConnect;
    public int udpReadTimeout;
    public int udpTos;
    public int uiMode;
    public static boolean unlockPhone;
    public int unregisterDeadline;
    public boolean unregisterRequested;
    public long unregisterTime;
    public int unregisterWaitMs;
    public int uploadConfig;
    public static int uploadCounter;
    public int uploadMode;
    public String uploadUrl = "";
    public String uploadUser = "";
    public static int upnpNat;
    public String upperServer = "";
    public String upperServerConfig = "";
    public static String upperServerDomain = "";
    public static boolean upperServerEnabled;
    public static String upperServerFallback = "";
    public static int upperServerLevel;
    public static String upperServerList = "";
    public static boolean upperServerMode;
    public boolean useAudioDevicePlayback;
    public boolean useAudioDeviceRecord = true;
    public static int useCommDevice;
    public static boolean useCountryPrefix;
    public static boolean useEncryption;
    public int useH261;
    public int useH263;
    public int useH264;
    public boolean useHeartbeat;
    public int useHttpProxy;
    public int useLastConnectionAddress;
    public int useLastRecvFrameCount;
    public int useMpeg1;
    public int useMpeg2;
    public int useMpeg4;
    public int useNativeAudio;
    public static String userAgent = "";
    public String userDir = "";
    public int userDirType;
    public static String userNumber = "";
    public static int useRoutingApi;
    public int userPort;
    public int userRejectDiscCode;
    public static int useStun;
    public int useTheora;
    public static int useTunneling;
    public int useV8;
    public boolean vadEnabled;
    public int vadMode;
    public int vadReportMode;
    public int vadReportTime;
    public int vadStat;
    public long vadStatIval;
    public int vadWarning;
    public String vcodec = "";
    public static boolean verbose;
    public int verbosity;
    public static String version = "2.6";      // the manifest's versionName
    public int viaRouting;
    public static int vibrate;
    public int vibrateMode;
    public static boolean videoActive;
    public String videoAddParam1 = "";
    public String videoAddParam2 = "";
    public String videoAddParam3 = "";
    public int videoAppletCommand;
    public boolean videoAppletRunning;
    public int videoAutoAccept;
    public int videoAutoSend;
    public int videoAutoSendOnRec;
    public boolean videoAutoStart;
    public int videoBandwidth;
    public int videoBitrate;
    public int videoCaching;
    public long videoCallTime;
    public String videoCodec = "";
    public String videoCodecParams = "";
    public int videoCodecUse;
    public static int videoConfig;
    public long videoConfigTime;
    public boolean videoDisabled;
    public int videoDownloadMode;
    public static boolean videoEnabled;
    public int videoExitMethod;
    public String videoExitUrl = "";
    public int videoFHeight;
    public int videoFps;
    public int videoFWidth;
    public static int videoHeight;
    public String videoHtmlPageMode = "";
    public String videoHtmlPageName = "";
    public String videoHtmlPageNameRec = "";
    public String videoIp = "";
    public long videoLastChange;
    public static int videoLevel;
    public int videoLiveCache;
    public int videoMaxHeight;
    public int videoMaxWidth;
    public int videoMinHeight;
    public int videoMinWidth;
    public String videoMlibDirPlay = "";
    public String videoMlibDirRec = "";
    public String videoMrl = "";
    public String videoMuxer = "";
    public int videoNeedLocalPlayback;
    public int videoNetworkCache;
    public static boolean videoOn;
    public String videoParam1 = "";
    public String videoParam2 = "";
    public String videoParam3 = "";
    public String videoParam4 = "";
    public String videoParam5 = "";
    public String videoParam6 = "";
    public String videoParam7 = "";
    public String videoParam8 = "";
    public String videoParam9 = "";
    public boolean videoPaused;
    public int videoPayloadRewrite;
    public int videoPayloadRewriteRtp;
    public String videoPlayerAddParam1 = "";
    public String videoPlayerAddParam2 = "";
    public String videoPlayerAddParam3 = "";
    public String videoPlayerIp = "";
    public int videoPlayerLaunchMode;
    public String videoPlayerMrl = "";
    public String videoPlayerParam1 = "";
    public String videoPlayerParam2 = "";
    public String videoPlayerParam3 = "";
    public String videoPlayerParam4 = "";
    public String videoPlayerParam5 = "";
    public String videoPlayerParam6 = "";
    public String videoPlayerParam7 = "";
    public String videoPlayerParam8 = "";
    public String videoPlayerParam9 = "";
    public int videoPlayerPort;
    public int videoPort;
    public static int videoProfile;
    public String videoRecAddParam1 = "";
    public String videoRecAddParam2 = "";
    public String videoRecAddParam3 = "";
    public int videoReceived;
    public int videoReceivedTotal;
    public String videoRecIp = "";
    public String videoRecMrl = "";
    public int videoRecorderLaunchMode;
    public String videoRecordParams = "";
    public String videoRecParam1 = "";
    public String videoRecParam2 = "";
    public String videoRecParam3 = "";
    public String videoRecParam4 = "";
    public String videoRecParam5 = "";
    public String videoRecParam6 = "";
    public String videoRecParam7 = "";
    public String videoRecParam8 = "";
    public String videoRecParam9 = "";
    public int videoRecPort;
    public static boolean videoRequested;
    public long videoRequestTime;
    public String videoScreenAddParam1 = "";
    public String videoScreenAddParam2 = "";
    public String videoScreenAddParam3 = "";
    public String videoScreenIp = "";
    public String videoScreenMrl = "";
    public String videoScreenParam1 = "";
    public String videoScreenParam2 = "";
    public String videoScreenParam3 = "";
    public String videoScreenParam4 = "";
    public String videoScreenParam5 = "";
    public String videoScreenParam6 = "";
    public String videoScreenParam7 = "";
    public String videoScreenParam8 = "";
    public String videoScreenParam9 = "";
    public int videoScreenPort;
    public String videoSdpFileName = "";
    public String videoSdpFilePath = "";
    public int videoSendSdp;
    public int videoSent;
    public int videoSentTotal;
    public int videoSeparateJvm;
    public int videoSeparateLocalPlayback;
    public int videoServerPort;
    public CallLine videoSession;
    public static int videoSetting;
    public boolean videoStarted;
    public boolean videoStartPending;
    public long videoStartTime;
    public int videoStopTime;
    public static int videoStreamId;
    public static boolean videoSupported;
    public int videoTestMode;
    public String videoVenc = "";
    public int videoVHeight;
    public int videoVWidth;
    public int videoWasCached;
    public String videoWebcamName = "";
    public static int videoWidth;
    public int voicemail;
    public static String voicemailAccount = "";
    public boolean voicemailCheckRequested;
    public int voicemailCount;
    public int voicemailMode;
    public static String voicemailNum = "";
    public static String voicemailNumber = "";
    public int voiceRecFileName;
    public String voiceRecFileNamePrefix = "";
    public int voiceRecFormat;
    public String voiceRecFtpAddr = "";
    public String voiceRecHttpAddr = "";
    public String voiceRecordFile = "";
    public String voiceRecordFtpUrl = "";
    public String voiceRecordHttpUrl = "";
    public int voiceRecording;
    public int voiceRecordingBuff;
    public int voiceRecordingUploadSec;
    public static int voiceRecordLicense;
    public int voiceRecordMode;
    public int volumeIcons;
    public float volumeIn = 1.0F;
    public float volumeOut = 1.0F;
    public int waitForClose;
    public int waitForMediaEnc;
    public int waitForStun;
    public long waitForUnregister;
    public boolean waitOnStop;
    public boolean wantsFallback;
    public int wasGoodHttpStreaming;
    public static String webPhoneAppUrl = "";
    public String webPhoneToJs = "";
    public int webPhoneToJsMode;
    public static String webRtcServerAddress = "";
    public static int whatsappMode;
    public android.net.wifi.WifiManager.WifiLock wifiLock;
    public static int wifiOnly;
    public boolean winAudioChecked;
    public int winAudioErrors;
    public String workDir = "";
    public static int wpApiConnectPort;
    public String wpApiConnectToAddress = "";
    public static int wpApiListenPort;
    public int wpApiListenPortTls;
    public static int wpApiUdpListenPort;
    public static String wpCrashLogFile = "";
    public String wpNotificationPrefix = "";
    public static int wsPtrtDefault;
    public static int wsPtrtLevel;
    public static int wsPtrtState;
    public static int xDidChange;
    public int xorMask1;
    public int xorMask2;
    public int xorMask3;
    public int xorMask4;
    public byte xorSeed;

    public static void applyAecDefaults() {  }
    public void applyMode1(String a0) {  }
    public void applyMode2(String a0) {  }
    public void applyMode3(String a0) {  }
    public void applyPresence() {  }
    public void applyServerLoad(int a0) {  }
    /**
     * The SDP that RTSP DESCRIBE hands the local player (RtspHandler: the call's leg, mode 2): one
     * video stream from loopback, its control streamid=0 as SETUP and PLAY name it, H.263 as the
     * playback address's default 3GP container carries (payload video_h263payload, else 34).
     */
    public void buildSdp(CallLine leg, int mode, String extra) {
        int pt = h263RecvPayload > 0 ? h263RecvPayload : 34;
        sdpBody = "v=0\r\no=- " + nextId() + " 1 IN IP4 127.0.0.1\r\ns=mizudroid" + intToStr(videoStreamId) + "\r\n"
                + "c=IN IP4 127.0.0.1\r\nt=0 0\r\na=control:*\r\n"
                + "m=video 0 RTP/AVP " + intToStr(pt) + "\r\na=rtpmap:" + intToStr(pt) + " H263/90000\r\na=control:streamid=0\r\n";
    }
    public void checkPing() {  }
    public void enableSsl() {  }
    public String getExt() { return ""; }
    public String getLib() { return ""; }
    public void prepareHttps() {  }
    public void prepareProvisioning(String a0, boolean a1, boolean a2) {  }
    public void provision(String a0, boolean a1, boolean a2, int a3) {  }
    public void refreshCodecs() {  }
    public void refreshStats() {  }
    public void sendCommand(String a0) {  }
    public void setAudioEnabled(boolean a0) {  }
    public void setMsl(int a0) {  }
    public void startVideoApplet() {  }

    // ---- AudioRecorder's members (names as the recorder reads them) ----
    /** Speex NB/WB/UWB, iLBC and telephone-event payload types; the default payload and a forced one (-1 none). */
    public int rk = 104, rl = 105, rm = 106, ri = 97, qL = 101, qO = 0, wT = -1;
    /** Opus usable; Speex encoder quality. */
    public static boolean kq = true;
    public static int rt = 8;
    /** Audio stream copy: destination host and port (0 off), mode (1 off, 2 wideband to 8 kHz, 3 narrowband to 16 kHz), local port. */
    public String ta = "";
    public int sY = 0, sV = 0, sZ = 0;
    /** Recorder instances (3 and above: one recorder for several legs), instance counter, ms between sends when held (0 off). */
    public int rB = 0, bY = 0;
    public long dm = 0L;
    /** Time of the last open error; stop opening; the fallback kept after a failed open (0: the failure is final). */
    public long gK = 0L;
    public boolean dO = false;
    public int aE = 0, as = 0;
    /** Wideband allowed (in); flags the recorder sets and clears on open and encode. */
    public boolean in = true, av = false, kn = false, wm = false, jd = false;
    /** Lock shared with the playback side for a leg's echo canceller. */
    public final Object iO = new Object();
    /** Headset probed once; AEC mode choice; the last audio device workaround code; AEC init failed (latched). */
    public boolean EC = false, jf = false;
    public int jX = 0, jB = 0, jn = 0, jz = 0, jA = 0, ju = 0, dF = 0;
    /** Own voice speaking now, and its change not yet reported; wideband VAD. */
    public boolean jJ = false, jI = false, l = false, aD = false;
    public int hN = 0, qC = 0, cG = 0, cF = 0, rz = 0, tv = 0;
    public long hu = 0L, iM = 0L;
    public String tx = "";
    /** The audio stream copy's channel; the recorders shared by several legs (rB 3 and above). */
    public UdpChannel GU = null;
    public AudioRecorder IK = null, IM = null;

    /** Codec id for an RTP payload type (send: for the recorder), the ids SettingsLoader keeps its encode loads under. */
    public int c(int payloadType, boolean send) {
        if (payloadType == 3) return -102;
        if (payloadType == 18) return -107;
        if (payloadType == ri) return -108;
        if (payloadType == rk || payloadType == 104) return -103;
        if (payloadType == rl || payloadType == 105) return -104;
        if (payloadType == rm || payloadType == 106) return -105;
        int opus = opusCodec(payloadType);
        return opus != 0 ? opus : -101;
    }

    /** The Opus codec id of a payload type (the negotiated one or the recorder's defaults 110-113); 0 for any other type. */
    public int opusCodec(int payloadType) {
        if (payloadType == opusPayload || payloadType == 110) return -109;
        if (payloadType == opusWbPayload || payloadType == 111) return -1011;
        if (payloadType == opusSwbPayload || payloadType == 113) return -1012;
        if (payloadType == opusUwbPayload || payloadType == 112) return -1013;
        return 0;
    }

    /** The codec's sample rate in kHz. */
    public static int rateKhz(int codec) {
        return codec == -104 || codec == -1011 ? 16 : codec == -105 ? 32 : codec == -1012 ? 24 : codec == -1013 ? 48 : 8;
    }

    /** PCM bytes of one frame of the codec, at its sample rate. */
    public int frameBytes(int codec) {
        return frameMs(codec) * rateKhz(codec) * 2;
    }

    /** Frames in one packet. */
    public int framesPerPacket(int codec) { return codec == -107 ? 2 : 1; }

    /** Frame length in ms for the RTP timestamp (8 samples a ms). */
    public int v(int codec) { return frameMs(codec); }

    /** ms of sound in one frame. */
    public int frameMs(int codec) { return codec == -107 ? 10 : codec == -108 ? 30 : 20; }

    /** Fewest PCM bytes a read must give before it is encoded (less is cached): a frame, any length for G.711. */
    public int minReadBytes(int codec) { return codec == -101 ? 80 : frameBytes(codec); }

    /** Fewest bytes an encoded packet has: less means the encoder is still buffering. */
    public static int minEncodedBytes(int codec) { return codec == -102 ? 33 : codec == -107 ? 10 : codec == -108 ? 50 : 1; }

    public String g(int codec, int flags) {
        switch (codec) {
            case -102: return "GSM";
            case -103: return "Speex";
            case -104: return "Speex WB";
            case -105: return "Speex UWB";
            case -107: return "G.729";
            case -108: return "iLBC";
            case -109: return "Opus";
            case -1011: return "Opus WB";
            case -1012: return "Opus SWB";
            case -1013: return "Opus UWB";
            default: return "G.711";
        }
    }

    /** PCM for the stream copy: wide halves 16 kHz to 8 kHz, else 8 kHz doubles to 16 kHz. Returns the bytes written. */
    public static int a(byte[] pcm, int len, byte[] out, boolean wide) {
        int n = 0;
        for (int i = 0; i + 1 < len && n + 3 < out.length; i += wide ? 4 : 2) {
            out[n++] = pcm[i];
            out[n++] = pcm[i + 1];
            if (!wide) {
                out[n++] = pcm[i];
                out[n++] = pcm[i + 1];
            }
        }
        return n;
    }

    /** True when two sample rates are close enough that the device is not reopened. */
    public static boolean a(float rate1, float rate2) { return Math.abs(rate1 - rate2) < 1000F; }

    /** Milliseconds of 8 kHz 16-bit sound in a read, the unit inband DTMF tones are timed in. */
    public static int o(int readBytes) { return readBytes / 16; }

    /** RFC 4733 event code of a DTMF digit. */
    public static byte t(String digit) {
        int i = "0123456789*#ABCD".indexOf(digit.toUpperCase(Locale.ROOT));
        return (byte) (i < 0 ? 0 : i);
    }

    public static byte[] ak(String text) { return strToBytes(text); }

    /** A gain such as volumeIn as text. */
    public static String intToStr(float v) { return floatToStr(v); }

    /** A sound file's bytes (the voice played into a call), null when it cannot be read. */
    public byte[] A(String file) {
        try {
            return java.nio.file.Files.readAllBytes(new File(resolvePath(file)).toPath());
        } catch (Throwable e) {
            log(3, "load sound " + file, e);
            return null;
        }
    }

    /** A free recorder instance slot. */
    public int e(int min, int max) { return random(min, max); }

    /** The recorder's audio mode toggle before an open, a Samsung workaround. */
    public boolean ah() { return "samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER); }

    /** 1 with a wired headset plugged in. */
    public int J() {
        android.media.AudioManager am = (android.media.AudioManager) service(Context.AUDIO_SERVICE);
        return am != null && am.isWiredHeadsetOn() ? 1 : 0;
    }

    /** Voice activity detection wanted. */
    public boolean bl() { return vadEnabled; }
}
