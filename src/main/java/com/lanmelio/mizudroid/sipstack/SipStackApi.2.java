package com.lanmelio.mizudroid.sipstack;

// SIP stack API: the stop sequence and the line, contact, presence and
// blacklist calls. The members it uses from the rest of the class are:
//   private boolean playSound(int, String, int, boolean, boolean, boolean, int, String, boolean)
//   private void cleanCredentials()
//   private void updateRingtone(int, int)
//   public final boolean unregister()
//   public final void unloadAudioDevices()
//   public final void checkCallTimeout()
//   public final void updateCallState()
//   public final void log(int, String)
public final class SipStackApi {
    Listener listener = null;
    public boolean enabled = false;
    String server = "";
    String username = "";
    String authUser = "";
    public String callTarget = "";
    public String calleeId = "";
    public String realm = "";
    public String authName = "";
    public String callId2 = "";
    public String targetExt = "";
    public long startTime2 = 0;
    int retryCount = 0;
    public PhoneCore engine = null;
    public int defaultLine = 1;
    boolean busy2 = false;
    boolean active = false;
    boolean answered = false;
    String callId = "";
    public CallSession callManager = null;
    WpApiServer wpServer = null;
    boolean stackStarting = false;
    boolean dtmfEnabled = false;
    WebPhoneMainThread eventPublisher = null;
    boolean inCall = false;
    int destroyState = 0;
    int chatState = 0;
    public int packetLoss = 0;
    public long byteCount = 0;

    /**
     * Stops the stack in a fixed order: stop flags, call teardown, API server, sounds and proxy,
     * workers, audio, lines, unregister, waits, session stop, then static references. A btnexit
     * below 2 also unregisters and waits for calls to end; 2 or more skips both and ends quickly.
     */
    public final void stop2(final int btnexit) {
        // st tells which step of the stop sequence failed
        int st = 1;
        try {
            // A chatState of 9 or more means a stop has already started, so a second call returns
            // here and nothing is torn down twice.
            if (chatState >= 9) {
                return;
            }
            if (engine != null) {
                engine.notifyStatus("STOP,api");
            }
            // chatState is raised to 9 before any teardown so that a call made while this one runs
            // returns at the check above.
            if (chatState < 9) {
                chatState = 9;
            }
            if (engine != null) {
                st = 2;
                // Both flags are set before disconnecting so that running threads see the shutdown
                // while the call and stack are being closed.
                engine.stopRequested = true;
                engine.destroying = true;
                try {
                    log(3, "EVENT,Applet stop " + PhoneCore.toStr(btnexit));
                    engine.disconnect(false, 84555);
                    PhoneCore.stopTimers();
                    engine.stopThreads();
                    engine.setAudioEnabled(false);
                    engine.closeMedia(false, false);
                    engine.shutdownStack(false, "stackdestroy0");
                    // In restart mode the instance counter goes down, otherwise it goes up.
                    if (engine.restartMode) {
                        engine.instanceCounter--;
                    } else {
                        engine.instanceCounter++;
                    }
                } catch (Throwable e) {
                    if (engine != null) {
                        engine.reportError(2, "phone.destroy0", e);
                    }
                }

            }
            // st records the last step reached and is only reported in the outer catch, so each
            // new step must set it before the code that can throw.
            st = 4;
            try {
                if (callManager != null) {
                    callManager.sendCommand(4, null, -2, "sipstackterminate", "");
                }
                if (callManager != null) {
                    callManager.terminated = false;
                    callManager.sendCommand(16, null, -2, "", "");
                }
            } catch (Throwable e2) {
                engine.reportError(2, "phone.destroy001", e2);
            }

            try {
                destroyState = 0;
                if (wpServer != null) {
                    // A local copy keeps the server reachable after wpServer is cleared below.
                    WpApiServer apiServer = wpServer;
                    try {
                        // closing is set before the listener and connections are closed.
                        apiServer.closing = true;
                        apiServer.stopListener();
                        apiServer.closeConnections();
                        if (apiServer.worker != null) {
                            try {
                                apiServer.worker.stop();
                            } catch (Throwable ex) {
                            }
                        }
                        if (apiServer.clientSocket != null) {
                            try {
                                apiServer.clientSocket.close();
                            } catch (Throwable ex) {
                            }
                        }
                        if (apiServer.serverSocket != null) {
                            apiServer.serverSocket.close();
                        }
                    } catch (Throwable ex) {
                    }
                    // These run even when a close above threw, because the inner catch swallows
                    // it, so the server is always marked stopped and dropped.
                    apiServer.stopped = true;
                    apiServer.closing = true;
                    apiServer.clientCount = 0;
                    wpServer = null;
                }
            } catch (Throwable e2) {
                if (engine != null) {
                    engine.reportError(2, "phone.destroy433", e2);
                }
            }

            updateRingtone(0, 17);

            try {
                playSound(0, "", 0, false, false, false, -1, "", false);

                // The SOCKS properties are reset only when a proxy mode was set. Each attempt has
                // its own catch so one failure does not skip the rest.
                if (engine.socksProxyMode > 0) {
                    try {
                        System.setProperty("socksProxyHost", "");
                    } catch (Throwable ex) {
                    }
                    try {
                        System.setProperty("socksProxyPort", "");
                    } catch (Throwable ex) {
                    }
                    try {
                        System.setProperty("socksProxyHost", null);
                    } catch (Throwable ex) {
                    }
                    try {
                        System.setProperty("socksProxyPort", null);
                    } catch (Throwable ex) {
                    }
                    st = 5;
                    engine.socksProxyMode = 0;
                }

                // Each worker is stopped in its own try and its reference is cleared even if stop
                // throws, so one failing worker does not keep the others running.
                st = 6;
                try {
                    if (engine.firstWorker != null) {
                        try {
                            engine.firstWorker.stop();
                        } catch (Throwable ex) {
                        }
                        engine.firstWorker = null;
                    }
                    if (engine.secondWorker != null) {
                        try {
                            engine.secondWorker.stop();
                        } catch (Throwable ex) {
                        }
                        engine.secondWorker = null;
                    }
                    if (engine.thirdWorker != null) {
                        try {
                            engine.thirdWorker.stop();
                        } catch (Throwable ex) {
                        }
                        engine.thirdWorker = null;
                    }
                    if (engine.fourthWorker != null) {
                        try {
                            engine.fourthWorker.stop();
                        } catch (Throwable ex) {
                        }
                        engine.fourthWorker = null;
                    }
                } catch (Throwable ex2) {
                }

                st = 7;
                unloadAudioDevices();
            } catch (Throwable e2) {
                engine.reportError(2, "phone.destroy", e2);
            }

            st = 8;
            if (callManager != null) {
                callManager.closeLines();
            }
            st = 9;
            checkCallTimeout();
            if (engine != null) {
                engine.updateState();
            }
            // Only a btnexit below 2 unregisters. A value of 2 or more leaves without
            // unregistering.
            if (btnexit < 2) {
                st = 10;
                unregister();
            }

            // Pending transactions get a pause that shrinks as btnexit grows: sleep(180) for 0 or
            // less, sleep(90) for 1, sleep(1) otherwise.
            if (callManager != null && callManager.pendingTransactions != null) {
                int trycnt = callManager.pendingTransactions.size();
                if (trycnt > 0) {
                    try {
                        if (btnexit <= 0) {
                            PhoneCore.sleep(180);
                        } else if (btnexit == 1) {
                            PhoneCore.sleep(90);
                        } else {
                            PhoneCore.sleep(1);
                        }
                    } catch (Throwable ex) {
                    }
                }
            }

            if (btnexit < 2) {
                try {
                    PhoneCore.sleep(1);
                    if (engine.callActive || (engine.callStartTime != 0 && engine.waitOnStop)) {
                        if (btnexit <= 0) {
                            PhoneCore.sleep(10);
                        } else {
                            PhoneCore.sleep(5);
                        }
                    }
                    // The long wait runs only when btnexit is 0 or less, a stop wait time is set,
                    // waitOnStop is on, a call has started, and the session has not yet
                    // terminated.
                    if (btnexit <= 0 && engine.stopWaitTime > 0 && engine.waitOnStop && engine.callStartTime != 0
                            && callManager != null && !callManager.terminated) {
                        if (btnexit <= 0) {
                            PhoneCore.sleep(10);
                        } else {
                            PhoneCore.sleep(5);
                        }
                        // wait until the call session reports that it has terminated
                        for (int i = 0; i < engine.stopWaitTime / 20; i++) {
                            if (btnexit <= 0) {
                                PhoneCore.sleep(10);
                            } else {
                                PhoneCore.sleep(2);
                            }
                            if (callManager == null || callManager.terminated) {
                                break;
                            }
                        }
                    }
                    if (engine.callActive || engine.callStartTime != 0) {
                        if (btnexit <= 0) {
                            PhoneCore.sleep(20);
                        } else {
                            PhoneCore.sleep(5);
                        }
                    }
                } catch (Throwable e2) {
                    st = 12;
                    if (engine != null) {
                        engine.reportError(2, "API_StopInner2", e2);
                    }
                }
                st = 12;
            } else {
                st = 11;
            }

            try {
                if (callManager != null) {
                    st = 13;
                    // A local reference is taken because callManager is cleared after this block.
                    CallSession session = callManager;
                    session.stopping = true;
                    session.phone.destroying = true;
                    session.phone.stopRequested = true;
                    // stop() is called only once. A session that is already stopped is left as it
                    // is.
                    if (!session.stopped) {
                        session.stop();
                    }
                    checkCallTimeout();
                    if (engine != null) {
                        engine.updateState();
                    }
                }
            } catch (Throwable e2) {
                if (engine != null) {
                    engine.reportError(2, "API_StopInner2", e2);
                }
            }

            // Credentials are cleaned and callManager is dropped after the session stop. Later
            // code must not use callManager.
            cleanCredentials();
            callManager = null;

            enabled = false;
            stackStarting = false;
            st = 14;
            // chatState 10 marks the stack as stopped. It is only raised here, never lowered.
            if (chatState < 10) {
                chatState = 10;
            }
            try {
                if (engine != null && engine.monitor != null) {
                    engine.monitor.shutdown();
                    engine.monitor = null;
                }
            } catch (Throwable ex) {
            }
            // The extra delay is a third of stopDelay for btnexit 0 or less and a sixth otherwise.
            // For example, a stopDelay of 600 gives 200 or 100.
            if (btnexit < 2 && engine.stopDelay > 0 && ((engine.callStartTime != 0 && engine.waitOnStop) || engine.callActive)) {
                st = 15;
                PhoneCore.sleep(btnexit <= 0 ? engine.stopDelay / 3 : engine.stopDelay / 6);
            }

            if (engine != null) {
                st = 16;
                log(5, "EVENT, common destroying");
                try {
                    if (engine.timer != null) {
                        engine.timer.cancel();
                        engine.timer = null;
                    }
                    // Each static instance reference is cleared only when it points at this
                    // engine, so another running instance keeps its own reference.
                    if (engine == null || PhoneCore.currentInstance == engine) {
                        PhoneCore.currentInstance = null;
                    }
                    if (engine == null || PhoneCore.lastInstance == engine) {
                        PhoneCore.lastInstance = null;
                    }
                    // The owner context and view are released only when this engine was the
                    // primary instance.
                    if (engine == null || PhoneCore.primaryInstance == engine) {
                        PhoneCore.primaryInstance = null;

                        engine.ownerContext = null;
                        engine.ownerView = null;
                    }
                } catch (Throwable ex) {
                }
            }

            if (btnexit < 2 && chatState < 11 && ((engine.callStartTime != 0 && engine.waitOnStop) || engine.callActive)) {
                try {
                    if (btnexit <= 0) PhoneCore.sleep(10);
                    PhoneCore.sleep(1);
                    if (btnexit <= 0)
                        PhoneCore.sleep(10);
                    else
                        PhoneCore.sleep(5);
                } catch (Throwable ex) {
                }

                st = 17;
            }

            if (eventPublisher != null) {
                st = 18;
                eventPublisher = null;
            }
            // The engine is cleared last. After this, the outer catch can no longer report an
            // error.
            engine = null;

        } catch (Throwable e) {
            try {
                if (engine != null) {
                    engine.reportError(2, "DoStop (" + PhoneCore.toStr(st) + ")", e);
                }
            } catch (Throwable ee) {
            }
        }
    }

    /**
     * Makes the line found by findLine the default. It returns true only for a line number above
     * 0, and sends a LINE status only when the default actually changes.
     */
    public final boolean setLine(String dnslookup) {
        try {
            if (engine == null) {
                return false;
            }
            if (dnslookup != null && dnslookup.length() > 0) {
                if (engine != null) {
                    log(5, "EVENT,apicall API_SetLineEx " + dnslookup);
                }
                boolean ret = false;
                CallLine wmobj = callManager.findLine(dnslookup);
                if (wmobj != null && wmobj.lineNumber > 0) {
                    if (defaultLine != wmobj.lineNumber) {
                        engine.notifyStatus("LINE," + PhoneCore.toStr(wmobj.lineNumber));
                    }
                    defaultLine = wmobj.lineNumber;
                    ret = true;
                }
                // apiUsed is set and the call state refreshed even when no line matched.
                engine.apiUsed = true;
                updateCallState();
                return ret;
            } else {
                log(5, "WARNING,apicall API_SetLineEx no line parameter");
                return false;
            }
        } catch (Throwable e) {
            engine.reportError(1, "API_SetLineEx", e);
            return false;
        }
    }

    public final String getStatusText2() {
        if (engine != null) {
            return PhoneCore.statusText(engine.statusCode);
        }
        return "";
    }

    /**
     * A lineref matches a line by callId, or by line number when it is numeric. The numeric values
     * -1 and -2 match any line. A non-numeric ref falls back to -941, so it matches by callId
     * only. The first matching line with a non-empty last message wins.
     */
    public final String getLastRecSipMessage(String lineref) {
        log(5, "EVENT,apicall API_GetLastRecSIPMessage " + lineref);
        if (callManager == null) {
            return "ERROR: not initialized";
        }
        for (CallLine callLine : this.callManager.lines) {
            CallLine callLine2 = callLine;
            if (callLine2 != null) {
                if ((callLine2.callId.equals(lineref)) || (callLine2.lineNumber == PhoneCore.parseInt(lineref, -941)) || (PhoneCore.parseInt(lineref, -941) == -1) || (PhoneCore.parseInt(lineref, -941) == -2)) {
                    if (callLine2.lastReceived.text.length() > 0) {
                        if (callLine2.lastReceived.text.length() > 50) {
                            log(5, "EVENT,apicall ret " + callLine2.lastReceived.text.substring(1, 50));
                        } else {
                            log(5, "EVENT,apicall ret " + callLine2.lastReceived.text);
                        }
                        return callLine2.lastReceived.text;
                    }
                }
            }
        }
        return "ERROR: line not found " + lineref;
    }

    /**
     * Stores the given value together with the current time from PhoneCore.now().
     */
    final void setState(int state) {
        packetLoss = state;
        byteCount = PhoneCore.now();
    }

    /**
     * Lines in state 15 or 16 match whatever callref is. A non-numeric callref falls back to -1 in
     * the last two checks, so it also matches any line. The first match gives the reason. With no
     * match, the shared no-reason text is returned.
     */
    public final String getDiscReasonText(String callref) {
        log(5, "EVENT,apicall API_GetDiscReasonText " + callref);
        if (callManager == null) {
            return "ERROR: not initialized";
        }
        for (CallLine callLine : this.callManager.lines) {
            CallLine callLine2 = callLine;
            if (callLine2 != null) {
                if ((callLine2.state == 15) || (callLine2.state == 16) || (callLine2.callId.equals(callref)) || (callLine2.lineNumber == PhoneCore.parseInt(callref, -978)) || (PhoneCore.parseInt(callref, -1) == -1) || (PhoneCore.parseInt(callref, -1) == -2)) {
                    return callLine2.getDiscReason();
                }
            }
        }
        return PhoneCore.noReasonText;
    }

    /**
     * Deletes recordings of the four listed extensions from the recording directory. It returns
     * false if any deletion throws, and files removed before that stay removed.
     */
    public final boolean delRecFiles() {
        try {
            engine.deleteFiles(engine.getRecordingDir(), ".wav", 0);
            engine.deleteFiles(engine.getRecordingDir(), ".mp3", 0);
            engine.deleteFiles(engine.getRecordingDir(), ".ogg", 0);
            engine.deleteFiles(engine.getRecordingDir(), ".gsm", 0);
            return true;
        } catch (Throwable e) {
            engine.logError(5, "phone.API_DelRecFiles", e);
            return false;
        }
    }

    public final boolean clearRemaining() {
        try {
            engine.pendingUploads = "";
            return true;
        } catch (Throwable e) {
            engine.logError(5, "phone.API_ClearRemaining", e);
            return false;
        }
    }

    /**
     * Entries are kept as ",name," so an entry is matched whole, never as part of a longer name. A
     * new entry goes to the front. The method returns true only when the entry was already
     * present, and false after adding it.
     */
    public final boolean pushContactlist(String ng) {
        try {
            if (engine == null) {
                return false;
            }
            if (!engine.isPresenceEnabled()) {
                return false;
            }
            if (engine.contactList.length() <= 0 || engine.contactList.indexOf("," + ng + ",") < 0) {
                log(5, "EVENT,apicall API_PushContactlist: " + ng);
                engine.apiUsed = true;
                engine.lastApiCall = PhoneCore.now();
                engine.contactList = "," + ng + "," + engine.contactList;
                if ((callManager != null) && (engine.presenceUsers.length() > 0) && (engine.isConnected())) {
                    callManager.sendCommand(27, null, -1, "", "");
                }
                // The list is saved only when it holds a comma past its first character.
                if (engine.contactList.length() > 0 && engine.contactList.indexOf(",") > 0) {
                    engine.saveSetting("excontactlist", engine.contactList);
                }
            } else {
                log(5, "EVENT,apicall API_PushContactlist already exists: " + ng);
                return true;
            }
        } catch (Throwable e) {
            engine.reportError(1, "API_PushContactlist", e);
        }
        return false;
    }

    /**
     * pendingUploads holds comma-separated pairs of file then target. For example,
     * "a.wav,t1,b.wav,t2" starts two upload threads. A pair with an empty file or target is
     * dropped.
     */
    public final boolean uploadRemaining() {
        try {
            String s, fn = "", target = "";
            int p = 0;
            if (engine == null) {
                return false;
            }
            if (engine.uploadMode <= 0) {
                return false;
            }
            if (engine.pendingUploads.length() <= 0) {
                return false;
            }
            engine.lastUploadRetry = PhoneCore.now();

            // The list is taken and emptied before parsing. Entries are not put back, so each pair
            // is retried only once per call.
            s = engine.pendingUploads;
            engine.pendingUploads = "";
            // The trailing comma closes the last pair so that it is handled inside the loop.
            s += ",";

            // entries are comma separated pairs: first the file, then its target
            for (int x = 0; x < s.length(); x++) {
                if (s.charAt(x) == ',') {
                    p++;
                    if (p >= 2) {
                        if (target.length() > 0 && fn.length() > 0) {
                            log(1, "EVEN, ftp retry " + fn + " (" + target + ")");
                            FtpUploadThread u = new FtpUploadThread(target, fn, engine, engine.uploadConfig, (byte) 0);
                            u.start();
                        }
                        fn = "";
                        target = "";
                        p = 0;
                    }
                } else {
                    if (p == 0) {
                        fn += s.charAt(x);
                    } else {
                        target += s.charAt(x);
                    }
                }
            }
            // With uploadMode below 2 the list is emptied again, which also drops entries added
            // while parsing.
            if (engine.uploadMode < 2) {
                engine.pendingUploads = "";
            }
            return true;
        } catch (Throwable e) {
            engine.logError(5, "phone.API_UploadRemaining", e);
            return false;
        }
    }

    /**
     * Replaces the whole blacklist with the given string, with no parsing.
     */
    public final boolean setBlacklist(String dnslookup) {
        if (engine == null) {
            return false;
        }
        log(5, "EVENT,apicall API_SetBlacklist " + dnslookup);
        engine.blacklist = dnslookup;
        return true;
    }

    /**
     * The new entry is appended after a comma unless the list is empty or already ends with one.
     */
    public final boolean addToBlacklist(String dnslookup) {
        if (engine == null) {
            return false;
        }
        log(5, "EVENT,apicall API_AddToBlacklist " + dnslookup);
        if (("," + engine.blacklist + ",").indexOf(dnslookup) < 0) {
            if (engine.blacklist.length() > 0 && engine.blacklist.charAt(engine.blacklist.length() - 1) != ',') {
                engine.blacklist += ",";
            }
            engine.blacklist += dnslookup;
        }
        return true;
    }

    public final boolean isReady() {
        if (engine != null) {
            return engine.isReady();
        }
        return false;
    }

    /**
     * requestedPresence is stored even when the status is unchanged. Only a new status is sent,
     * saved and applied to the invisible timer.
     */
    public final boolean setPresenceStatus(String s) {
        try {
            if (engine == null) {
                return false;
            }
            if (!engine.isPresenceEnabled()) {
                return false;
            }
            if (s == null || s.length() <= 0) {
                return false;
            }
            engine.requestedPresence = s;
            engine.apiUsed = true;
            engine.lastApiCall = PhoneCore.now();
            if (s.equals(engine.presenceStatus)) {
                log(5, "EVENT,apicall API_SetPresenceStatus: " + s + " (ignore. same as previous)");
                return false;
            }
            log(5, "EVENT,apicall API_SetPresenceStatus: " + s);
            engine.presenceStatus = s;
            // Going invisible sets the timer to 6 seconds from now, but it only moves the timer
            // earlier and never later. Any other status clears it.
            if (engine.presenceStatus.equalsIgnoreCase("invisible")) {
                if (engine.invisibleTimer == 0 || engine.invisibleTimer > PhoneCore.now() + 6 * 1000) {
                    engine.invisibleTimer = PhoneCore.now() + 6 * 1000;
                }
            } else {
                engine.invisibleTimer = 0;
            }
            if ((callManager != null) && (engine.presenceUsers.length() > 0) && (engine.isConnected())) {
                callManager.sendCommand(30, null, -1, s, "");
            }
            engine.saveSetting("lastpresence", engine.presenceStatus);
        } catch (Throwable e) {
            engine.reportError(1, "API_SetPresenceStatus", e);
        }
        return false;
    }

    /**
     * Returns 2 when registered, 1 while registering, and 0 otherwise, including when there is no
     * engine.
     */
    public final int getRegState() {
        if (engine != null) {
            if (engine.isRegistered()) {
                return 2;
            }
            if (engine.registering) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Moves the user to the front of the list. For example, ",b,a," with "a" becomes ",b," and
     * then ",a,b,". The list keeps a single leading comma and holds no duplicates of the name.
     */
    public final boolean newUser(String s) {
        try {
            if (engine == null) {
                return false;
            }
            if (!engine.isPresenceEnabled()) {
                return false;
            }
            log(5, "EVENT,apicall API_NewUser: " + s);
            engine.apiUsed = true;
            engine.lastApiCall = PhoneCore.now();
            if (engine.presenceUsers.length() > 0 && engine.presenceUsers.indexOf("," + s + ",") >= 0) {
                engine.presenceUsers = engine.replaceText(engine.presenceUsers, "," + s + ",", ",");
            }
            if (engine.presenceUsers.length() > 0 && engine.presenceUsers.charAt(0) == ',') {
                engine.presenceUsers = "," + s + engine.presenceUsers;
            } else {
                engine.presenceUsers = "," + s + "," + engine.presenceUsers;
            }

            if ((callManager != null) && (engine.presenceUsers.length() > 0) && (engine.isConnected())) {
                callManager.sendCommand(29, null, -1, s, "");
            }
            // The list is saved only when it holds a comma past its first character.
            if (engine.presenceUsers.length() > 0 && engine.presenceUsers.indexOf(",") > 0) {
                engine.saveSetting("presenceuserlist", engine.presenceUsers);
            }
        } catch (Throwable e) {
            engine.reportError(1, "API_NewUser", e);
        }
        return false;
    }

}
