package com.lanmelio.mizudroid.sipstack;

/**
 * API facade over PhoneCore and LineTable. Every public entry point catches Throwable and reports
 * failure through its return value (false, -1 or "") instead of throwing.
 */
public final class SipApi {

// user cust data
    TransportHolder listener = null;
    boolean ready = false;
    String server = "", username = "", password2 = "", accountName = "", authUser = "", authSecret = "";
    public String callId2 = "";

    public PhoneCore engine = null;
    public long startTime = 0;
    public int defaultLine = 1;

    boolean active = false, answered = false;

    int apiResult = -1;
    int apiCode = -2;
    String pendingCallNumber = "";
    public boolean callPending = false;

    public LineTable callManager = null;

    boolean prevInCall = false;


//<editor-fold defaultstate="collapsed" desc="public boolean apiCall(int apiCallCode, String destination)">
    public final boolean apiCall(int apiCallCode, String destination) {
        try {
            if (engine != null)
                log(5, "EVENT,apicall API_Call " + PhoneCore.intToString(apiCallCode) + "," + destination);

            if (engine == null) return false;

            // Access levels of 20 or lower are refused before any engine state is touched, so a
            // refused call leaves the timestamps unchanged.
            if (engine.apiAccessLevel <= 20) {
                log(1, "ERROR,api not allowed");
                return false;
            }

            engine.apiUsed = true;
            engine.notifyApiUse(false, 21);
            engine.callStartTime = PhoneCore.currentTime();
            engine.lastCallAttemptTime = PhoneCore.currentTime();

            // An empty destination falls back to accountName. A null destination throws, is caught
            // below, and yields false.
            if (destination.length() <= 0) destination = accountName;
            String destination1 = engine.normalizeNumber(destination, destination);

            // give a call started from another thread up to 3 seconds to finish its init
            if (pendingCallNumber.length() > 0 && engine.callInitThreadId != Thread.currentThread().getId()) {
                log(1, "EVENT,waiting for previous call to init");
                for (int i = 0; i < 300; i++) {
                    Thread.sleep(10);
                    if (pendingCallNumber.length() <= 0) break;
                }
            }
            // This method only queues the request. A true result means the number was recorded,
            // not that a call was placed. apiResult goes back to -1 and apiCode is stored before
            // pendingCallNumber, so a consumer that polls pendingCallNumber sees a matching code.
            apiResult = -1;
            apiCode = apiCallCode;
            pendingCallNumber = destination1;
            return true;
        } catch (Throwable e) {
            engine.logException(1, "API_Call", e);
            return false;
        }

    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="public boolean apiHold(int line, boolean action)">
    public final boolean apiHold(int line, boolean action) {
        try {
            if (engine != null)
                log(5, "EVENT,apicall API_Hold " + PhoneCore.intToString(line) + " hold: " + (action ? "true" : "false"));

            if (callManager == null) {
                log(2, "ERROR,Not initialized");
                return false;
            }
            if (!callManager.hasActiveCall()) {
                log(1, "ERROR,No call in progress");
                return false;
            }

            engine.notifyApiUse(false, 25);

            // A line of 0 or below means "use defaultLine". The only exception is -2, which is
            // passed through unchanged.
            if (line <= 0 && line != -2 && defaultLine > 0) line = defaultLine;

            if (callManager != null) {
                // holdState is set before the command so that handleHoldCommand and later readers
                // see the new state. true maps to "1" and false to "0".
                callManager.holdState = (action ? "1" : "0");
                callManager.handleHoldCommand(17, null, line, "", callManager.holdState, action);
            }
            if (action) {
                // A state check is scheduled only when putting a call on hold and callStateLevel
                // is below 2. An already pending delay is kept, not replaced.
                if (engine.callStateLevel < 2) {
                    engine.stateCheckPending = true;
                    if (engine.stateCheckDelay <= 0) engine.stateCheckDelay = 361;
                }
            }

            log(1, (action ? "EVENT,Hold" : "EVENT,Reload"));
            return true;
        } catch (Throwable e) {
            engine.logException(1, "API_Hold", e);
            return false;
        }
    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="public boolean uploadRecordings(String filename, String kwuser)">
    public final boolean uploadRecordings(String filename, String kwuser) {
        try {
            if (engine == null) return false;

            if (filename.length() <= 0) {
                log(5, "EVENT,apicall uploadex failed a: " + filename);
                return false;
            }

            String files;

            // CR and LF separators are turned into commas, and a trailing comma is appended so the
            // loop below flushes the last name. Example: "a.wav\r\nb.wav" becomes "a.wav,,b.wav,".
            // The empty piece between the two commas is skipped by the length check.
            if (filename.indexOf("\r") >= 0 || filename.indexOf("\n") >= 0) {
                files = engine.replaceText(filename, "\r", ",");
                files = engine.replaceText(files, "\n", ",");
                files += ",";
            } else
                files = filename + ",";

            String currentFile = "";
            int len = files.length();
            int succ = 0;
            for (int i = 0; i < len; ++i) {
                char ch = files.charAt(i);
                if (ch == ',') {
                    if (currentFile.length() > 0) {
                        String tmp = currentFile;
                        // Lookup order: a full path is used as given, then resolvePath, then
                        // workDir, altWorkDir and recordingDir. If none exists, the bare name is
                        // passed on unchanged.
                        if (engine.isFullPath(tmp)) {
                            // already usable as given
                        } else if (engine.fileExists(engine.resolvePath(tmp))) tmp = engine.resolvePath(tmp);
                        else if (engine.fileExists(engine.workDir + tmp))
                            tmp = engine.workDir + tmp;
                        else if (engine.fileExists(engine.altWorkDir + tmp))
                            tmp = engine.altWorkDir + tmp;
                        else if (engine.fileExists(engine.recordingDir + tmp))
                            tmp = engine.recordingDir + tmp;

                        // uploadUser is set only before the first file, so all files in this batch
                        // share one user. An empty kwuser leaves the current value alone.
                        if (succ <= 0 && kwuser.length() > 0) engine.uploadUser = kwuser;

                        log(3, "EVEN, ftp uploadex " + currentFile + " (" + tmp + ")");
                        // One thread is started per file. succ counts threads started, not
                        // finished uploads, so a true result does not mean any upload completed.
                        new FtpUploadThread(tmp, PhoneCore.getFileName(currentFile), engine, engine.ftpTarget, (byte) 0).start();
                        ++succ;
                    }
                    currentFile = "";
                } else currentFile += ch;
            }
            if (succ > 0) {
                log(5, "EVENT,apicall uploadex succeeed for  " + PhoneCore.intToString(succ) + " files: " + filename);
                return true;
            }
            log(5, "EVENT,apicall uploadex failed b: " + filename);
            return false;
        } catch (Throwable e) {
            engine.logException(3, "phone.API_RecFiles_UploadEx", e);
            return false;
        }
    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="public int getLineStatus(int line)">
    public final int getLineStatus(int line) {
        try {
            if (engine != null)
                log(5, "EVENT,apicall API_GetLineStatus");

            // A line of 0 or below maps to defaultLine when one is set. A null callManager throws
            // and ends up as -1 through the catch block.
            CallLine finfo = callManager.getLine(defaultLine > 0 && line <= 0 ? defaultLine : line, false);
            if (finfo == null) {
                log(2, "WARNING,No such line " + PhoneCore.intToString(line));
                return -1;
            }
            return finfo.status;
        } catch (Throwable e) {
            engine.logException(1, "API_GetLineStatus", e);
            return -1;
        }
    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="void saveSettings()">
    void saveSettings() {
        try {
            log(4, "EVENT,save settings wpb");

            engine.saveInt("lasttransport", engine.currentTransport);

            engine.saveInt("lasthttprecstreaming", engine.httpRecStreaming);
            engine.saveInt("proxyauthreqcount", engine.proxyAuthReqCount);

            engine.saveInt("plgoodcalls", engine.plGoodCalls);
            engine.saveInt("subsswitchtotcp", engine.subsSwitchToTcp);
            engine.saveInt("subsnoudptry", engine.subsNoUdpTry);
            engine.saveInt("lastaltporttousecfg", engine.lastAltPortToUseCfg);
            engine.saveInt("subsfailedudpport", engine.subsFailedUdpPort);
            engine.saveInt("lastaltportchangeday", engine.lastAltPortChangeDay);
            engine.saveInt("prevaltportused", engine.prevAltPortUsed);

            engine.saveInt("subsdirectaccessfail", engine.subsDirectAccessFail);
            engine.saveInt("subsnodirectaccesstry", engine.subsNoDirectAccessTry);
            engine.saveInt("subsnopacketloss", engine.subsNoPacketLoss);
            engine.saveInt("subsnosucccall", engine.subsNoSuccCall);
            // The signaling port is remembered only if it is above 10 and registration or a call
            // succeeded at least once. A port that never worked is not stored over a good one.
            if (engine.signalingPort > 10) {
                if (engine.registrationSucceeded || engine.callSucceeded) {
                    engine.oldSignalingPort = engine.signalingPort;
                    engine.saveInt("oldsignalingport", engine.signalingPort);
                }
            }
            engine.saveInt("wasgoodhttpstreaming", engine.wasGoodHttpStreaming);

            engine.saveInt("autotransport_tcpproxyfailed", engine.tcpProxyFailed);
            engine.saveInt("autotransport_tcpproxysocksfailed", engine.tcpProxySocksFailed);
            engine.saveInt("systemsockproxywasset", engine.systemSockProxyWasSet);

            engine.saveInt("aecwascached", engine.aecWasCached);

            engine.saveInt("lastrtpportsaved", engine.lastRtpPortSaved);

            engine.saveInt("lastserverrtpport", engine.lastServerRtpPort);
            engine.saveString("lastrtppublicip", engine.lastRtpPublicIp);
            engine.saveInt("lastrtppublicport", engine.lastRtpPublicPort);
            engine.saveString("lastrtppublicip2", engine.lastRtpPublicIp2);
            engine.saveInt("lastrtppublicport2", engine.lastRtpPublicPort2);

            engine.storeInt("sendvideoonrec", engine.sendVideoOnRec);

            engine.saveInt("subsdnsalookupdisable", engine.subsDnsALookupDisable);

            engine.saveInt("pastmaxcallcount", engine.pastMaxCallCount);

            engine.saveString("presenceuserlist", engine.presenceUserList);
            engine.saveString("blfuserlist", engine.blfUserList);
            engine.saveString("excontactlist", engine.exContactList);
            engine.saveString("blockedpresenceuserlist", engine.blockedPresenceUserList);
            engine.saveString("lastnotifylist", engine.lastNotifyList);
            engine.saveString("lastblfnotifylist", engine.lastBlfNotifyList);
            engine.saveString("presencestate", engine.presenceState);
            engine.saveInt("serverload", engine.serverLoad);

            engine.saveInt("pushnotifications3", engine.pushNotifications3);
            engine.saveString("packagename", engine.getPackageName(true));
            engine.saveString("fcmclientid", PhoneCore.fcmClientId);
            engine.saveString("fcmgateway", PhoneCore.fcmGateway);

            engine.saveInt("pushnotifications", PhoneCore.pushNotifications);
            engine.saveInt("runservice", PhoneCore.runService);
            engine.saveInt("askforwhitelist", PhoneCore.askForWhitelist);
            engine.saveInt("scheduledwakeup", PhoneCore.scheduledWakeup);
            if (PhoneCore.operationMode >= 0)
                engine.saveInt("operation_mode", PhoneCore.operationMode);
            if (PhoneCore.fineTune >= 0)
                engine.saveInt("fine_tune", PhoneCore.fineTune);
            if (PhoneCore.serviceClassName.length() > 0)
                engine.saveString("serviceclassname", PhoneCore.serviceClassName);

            engine.saveInt("lastcfgfileversion", engine.cfgFileVersion);

            // The audio health check runs at most once per run (winAudioChecked). If the input
            // errors fall between -3 and 50 and the output errors between -3 and 10 without
            // meeting either branch, nothing is decided and the check is retried on the next save.
            if (!engine.winAudioChecked) {
                if (engine.audioInErrors <= 50 && engine.audioOutErrors <= 10) {
                    // Success needs both counters below -3. A positive score is reset to 0.
                    // Otherwise the score drops by 5 per run while above -30, so it bottoms out
                    // between -30 and -34.
                    if (engine.audioInErrors < -3 && engine.audioOutErrors < -3) {
                        engine.winAudioChecked = true;
                        if (engine.winAudioErrors > 0)
                            engine.winAudioErrors = 0;
                        else if (engine.winAudioErrors > -30)
                            engine.winAudioErrors -= 5;

                        // The key includes cfgFileVersion, so each config version keeps its own
                        // score.
                        engine.saveInt("winaudioerrors" + PhoneCore.intToString(engine.cfgFileVersion), engine.winAudioErrors);
                        engine.saveString("note_winaudiosucc", PhoneCore.dateString());
                    }
                } else {
                    // Failure adds 15 while the score is below 100, so the highest possible value
                    // is 99 + 15 = 114.
                    engine.winAudioChecked = true;
                    if (engine.winAudioErrors < 100)
                        engine.winAudioErrors += 15;

                    engine.saveInt("winaudioerrors" + PhoneCore.intToString(engine.cfgFileVersion), engine.winAudioErrors);
                    engine.saveString("note_winaudioerr", PhoneCore.intToString(engine.winAudioErrors) + " " + PhoneCore.dateString());

                    log(3, "WARNING, set winaudio err to " + PhoneCore.intToString(engine.winAudioErrors));
                }
            }
        } catch (Throwable e) {
            engine.reportException(5, "phone.savesettingsB", e);
        }

    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="void setCallerId(String authId)">
    void setCallerId(String authId) {
        authUser = authId;
    }
//</editor-fold>

//------------------------------------------------------------------------------	

//<editor-fold defaultstate="collapsed" desc="public boolean apiHangup(int line, String reason)">
    public final boolean apiHangup(int line, String reason) {
        try {
            if (engine != null)
                log(5, "EVENT,apicall API_Hangup " + PhoneCore.intToString(line));

            if (callManager == null) return false;

            if (engine == null) return false;

            // A state check is scheduled even when there is no call to hang up. An existing delay
            // is kept.
            engine.stateCheckPending = true;
            if (engine.stateCheckDelay <= 0) engine.stateCheckDelay = 10;

            if (!callManager.hasCallInProgress()) {
                if (PhoneCore.silentWarnings)
                    log(5, "EVENT,No call in progress");
                else
                    log(2, "WARNING,No call in progress");
                return false;
            }

            // An empty reason gets a default text. A null reason throws and yields false.
            if (reason.length() <= 0) reason = "user hungup (exC)";

            setChatStatus("Hangup");
            engine.currentPeer = "";
            engine.currentPeerName = "";
            engine.callStartTime = 0;

            // In this connection mode with backend lines, the line is forced to -2, which selects
            // command 12 below.
            if (engine.connectionMode > 3 && engine.backendLineCount > 0)
                line = -2;

            if (line <= 0 && line != -2 && defaultLine > 0) line = defaultLine;

            // callPending is cleared before the command is sent, so it is reset even if
            // handleCommand throws.
            callPending = false;
            if (line == -2) {
                if (callManager == null) return true;
                callManager.handleCommand(12, null, line, reason, "");
            } else {
                if (callManager == null) return true;
                callManager.handleCommand(4, null, line, reason, "");
            }
            return true;
        } catch (Throwable e) {
            engine.logException(1, "API_Hangup", e);
            return false;
        }
    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="public boolean saveFile(String filename, String text)">
    public final boolean saveFile(String filename, String text) {
        try {
            if (engine == null) return false;

            // A default name is used for an empty filename, which also keeps charAt(0) below in
            // range.
            if (filename.length() <= 0) filename = "wpextern.dat";

            // workDir is prepended unless the name already contains it or starts with the path
            // separator.
            if (engine.workDir.length() > 0 && filename.indexOf(engine.workDir) < 0 && !(engine.pathSeparator.length() > 0 && filename.charAt(0) == engine.pathSeparator.charAt(0))) {
                filename = engine.workDir + filename;
            }

            // Only a positive writeFile result counts as success.
            int res = engine.writeFile(text, filename, false);
            if (res > 0) return true;
        } catch (Throwable e) {
            engine.logException(1, "API_SaveFile", e);
        }
        return false;
    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="public String getLineStatusText(int line)">
    public final String getLineStatusText(int line) {
        try {
            if (engine != null)
                log(5, "EVENT,apicall API_GetLineStatusText");

            // Uses the same line mapping as getLineStatus. A missing line returns an empty string
            // rather than a status text.
            CallLine finfo = callManager.getLine(defaultLine > 0 && line <= 0 ? defaultLine : line, false);
            if (finfo == null) {
                log(2, "WARNING,No such line " + PhoneCore.intToString(line));
                return "";
            }

            return engine.statusText(finfo.status);
        } catch (Throwable e) {
            engine.logException(1, "API_GetLineStatusText", e);
            return "";
        }
    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="void loadSettings()">
    void loadSettings() {
        try {
            // prepareSettings runs first so the load calls below read from a prepared store.
            PhoneCore.prepareSettings();

            engine.audioDeviceIn = engine.loadString("audiodevicein", engine.audioDeviceIn);
            engine.audioDeviceOut = engine.loadString("audiodeviceout", engine.audioDeviceOut);
            engine.audioDeviceRing = engine.loadString("audiodevicering", engine.audioDeviceRing);

            engine.volumeIn = PhoneCore.toVolume(PhoneCore.parseInt(engine.loadString("volumein", ""), 50));
            engine.volumeOut = PhoneCore.toVolume(PhoneCore.parseInt(engine.loadString("volumeout", ""), 50));

            engine.lastTransport = PhoneCore.parseInt(engine.loadString("lasttransport", ""), engine.lastTransport);

            int lastrecst = PhoneCore.parseInt(engine.loadString("lasthttprecstreaming", ""), engine.httpRecStreaming);
            // The stored streaming mode is applied only if both the stored and the current value
            // lie in 1..9. A current value outside that range is never overridden.
            if (lastrecst > 0 && lastrecst < 10) {
                if (engine.httpRecStreaming > 0 && engine.httpRecStreaming < 10)
                    engine.httpRecStreaming = lastrecst;
            }

            engine.proxyAuthReqCount = PhoneCore.parseInt(engine.loadString("proxyauthreqcount", ""), engine.proxyAuthReqCount);
            engine.proxyUsername = engine.loadString("proxyusername", engine.proxyUsername);
            engine.proxyPassword = engine.loadString("proxypassword", engine.proxyPassword);
            engine.lastProxyAuthLine = engine.loadString("lastproxyauthline", engine.lastProxyAuthLine);

            engine.plGoodCalls = PhoneCore.parseInt(engine.loadString("plgoodcalls", ""), engine.plGoodCalls);
            engine.subsSwitchToTcp = PhoneCore.parseInt(engine.loadString("subsswitchtotcp", ""), engine.subsSwitchToTcp);
            engine.subsNoUdpTry = PhoneCore.parseInt(engine.loadString("subsnoudptry", ""), engine.subsNoUdpTry);
            engine.lastAltPortToUseCfg = PhoneCore.parseInt(engine.loadString("lastaltporttousecfg", ""), engine.lastAltPortToUseCfg);
            engine.subsFailedUdpPort = PhoneCore.parseInt(engine.loadString("subsfailedudpport", ""), engine.subsFailedUdpPort);
            engine.lastAltPortChangeDay = PhoneCore.parseInt(engine.loadString("lastaltportchangeday", ""), engine.lastAltPortChangeDay);
            engine.prevAltPortUsed = PhoneCore.parseInt(engine.loadString("prevaltportused", ""), engine.prevAltPortUsed);

            engine.subsDirectAccessFail = PhoneCore.parseInt(engine.loadString("subsdirectaccessfail", ""), engine.subsDirectAccessFail);
            engine.subsNoDirectAccessTry = PhoneCore.parseInt(engine.loadString("subsnodirectaccesstry", ""), engine.subsNoDirectAccessTry);
            engine.subsNoPacketLoss = PhoneCore.parseInt(engine.loadString("subsnopacketloss", ""), engine.subsNoPacketLoss);
            engine.subsNoSuccCall = PhoneCore.parseInt(engine.loadString("subsnosucccall", ""), engine.subsNoSuccCall);
            engine.mServerFound = engine.loadBool("mserverfound", false);

            engine.subsDnsALookupDisable = PhoneCore.parseInt(engine.loadString("subsdnsalookupdisable", ""), engine.subsDnsALookupDisable);

            // 999 is the default when no stored value parses. The wideband flags are loaded only
            // in that case.
            int prevver = PhoneCore.parseInt(engine.loadString("oldaudiocfg", ""), 999);
            if (prevver == 999) {
                engine.checkedWidebandOk = PhoneCore.parseInt(engine.loadString("checkedwidebandok", ""), engine.checkedWidebandOk);
            }
            if (prevver == 999) {
                engine.checkedUWidebandOk = PhoneCore.parseInt(engine.loadString("checkeduwidebandok", ""), engine.checkedUWidebandOk);
            }

            engine.oldSignalingPort = PhoneCore.parseInt(engine.loadString("oldsignalingport", ""), engine.oldSignalingPort);

            engine.wasGoodHttpStreaming = PhoneCore.parseInt(engine.loadString("wasgoodhttpstreaming", ""), engine.wasGoodHttpStreaming);

            engine.tcpProxyFailed = PhoneCore.parseInt(engine.loadString("autotransport_tcpproxyfailed", ""), engine.tcpProxyFailed);
            engine.tcpProxySocksFailed = PhoneCore.parseInt(engine.loadString("autotransport_tcpproxysocksfailed", ""), engine.tcpProxySocksFailed);
            engine.systemSockProxyWasSet = PhoneCore.parseInt(engine.loadString("systemsockproxywasset", ""), engine.systemSockProxyWasSet);

            // Each property is cleared in its own try block so that one failure does not skip the
            // others. System.setProperty with a null value throws NullPointerException, so the
            // empty-string clears are done first. The flag is then reset in memory only;
            // saveSettings persists it.
            if (engine.systemSockProxyWasSet > 0) {
                try {
                    System.setProperty("socksProxyHost", "");
                } catch (Throwable e) {
                }
                try {
                    System.setProperty("socksProxyPort", "");
                } catch (Throwable e) {
                }
                try {
                    System.setProperty("socksProxyHost", null);
                } catch (Throwable e) {
                }
                try {
                    System.setProperty("socksProxyPort", null);
                } catch (Throwable e) {
                }
                engine.systemSockProxyWasSet = 0;
            }

            engine.aecWasCached = PhoneCore.parseInt(engine.loadString("aecwascached", ""), engine.aecWasCached);

            if (engine.hostCacheEnabled > 0) {
                String tmp = engine.loadString("lasthosttoiopreq", "");
                // Entries are stored as "host#addr". The '#' must not be at index 0 and the whole
                // entry must be longer than 3 characters. Everything after the first '#' becomes
                // the address.
                if (tmp.length() > 3 && tmp.indexOf("#") > 0) {
                    engine.lastHostToIpHost = tmp.substring(0, tmp.indexOf("#"));
                    engine.lastHostToIpAddr = tmp.substring(tmp.indexOf("#") + 1);
                }
                tmp = engine.loadString("lasthosttoiopreq2", "");
                if (tmp.length() > 3 && tmp.indexOf("#") > 0) {
                    engine.lastHostToIpHost2 = tmp.substring(0, tmp.indexOf("#"));
                    engine.lastHostToIpAddr2 = tmp.substring(tmp.indexOf("#") + 1);
                }
                tmp = engine.loadString("lasthosttoiopreq3", "");
                if (tmp.length() > 3 && tmp.indexOf("#") > 0) {
                    engine.lastHostToIpHost3 = tmp.substring(0, tmp.indexOf("#"));
                    engine.lastHostToIpAddr3 = tmp.substring(tmp.indexOf("#") + 1);
                }
                tmp = engine.loadString("lasthosttoiopreq4", "");
                if (tmp.length() > 3 && tmp.indexOf("#") > 0) {
                    engine.lastHostToIpHost4 = tmp.substring(0, tmp.indexOf("#"));
                    engine.lastHostToIpAddr4 = tmp.substring(tmp.indexOf("#") + 1);
                }
            }

            engine.opusWasCached = PhoneCore.parseInt(engine.loadString("opuswascached", ""), engine.opusWasCached);
            engine.videoWasCached = PhoneCore.parseInt(engine.loadString("videowascached", ""), engine.videoWasCached);
            engine.videoAutoAccept = PhoneCore.parseInt(engine.loadString("video_autoaccept", ""), engine.videoAutoAccept);

            engine.lastRtpPortSaved = PhoneCore.parseInt(engine.loadString("lastrtpportsaved", ""), engine.lastRtpPortSaved);

            engine.lastServerRtpPort = PhoneCore.parseInt(engine.loadString("lastserverrtpport", ""), engine.lastServerRtpPort);
            engine.lastRtpPublicPort = PhoneCore.parseInt(engine.loadString("lastrtppublicport", ""), engine.lastRtpPublicPort);

            // A missing stored version parses as 0, which takes the < 10 branch below.
            int prevcfgver = PhoneCore.parseInt(engine.loadString("lastcfgfileversion", ""), 0);

            // The config is reset only when the stored version differs and lies in 10..100. The
            // new version is saved before resetConfig in both branches, so a reset is not repeated
            // on the next load.
            if (engine.configCheckLevel > 1 && prevcfgver != engine.cfgFileVersion && prevcfgver >= 10 && prevcfgver <= 100) {
                engine.saveInt("lastcfgfileversion", engine.cfgFileVersion);
                engine.resetConfig(false, false);
            } else
                engine.saveInt("lastcfgfileversion", engine.cfgFileVersion);

            // Old files are removed only when the stored version is below 10 and this is the only
            // instance. Each deletion is delayed by 6 × 1000 ms.
            if (prevcfgver < 10) {
                try {
                    if (engine.instanceCount <= 1 && engine.cfgFileVersion != engine.oldCfgFileVersion) {
                        engine.writeLog(3, "EVENT,delete old config files", false);

                        if (engine.configFile.length() > 0 && engine.configFile.indexOf(PhoneCore.intToString(engine.cfgFileVersion)) >= 0)
                            engine.deleteFileLater(engine.replaceText(engine.configFile, PhoneCore.intToString(engine.cfgFileVersion), PhoneCore.intToString(engine.oldCfgFileVersion)), 6 * 1000);
                        if (engine.configFile2.length() > 0 && engine.configFile2.indexOf(PhoneCore.intToString(engine.cfgFileVersion)) >= 0)
                            engine.deleteFileLater(engine.replaceText(engine.configFile2, PhoneCore.intToString(engine.cfgFileVersion), PhoneCore.intToString(engine.oldCfgFileVersion)), 6 * 1000);
                        if (engine.configFile3.length() > 0 && engine.configFile3.indexOf(PhoneCore.intToString(engine.cfgFileVersion)) >= 0)
                            engine.deleteFileLater(engine.replaceText(engine.configFile3, PhoneCore.intToString(engine.cfgFileVersion), PhoneCore.intToString(engine.oldCfgFileVersion)), 6 * 1000);
                        // 10 indexes × 4 name and directory combinations give 40 delayed
                        // deletions.
                        for (int i = 0; i < 10; ++i) {
                            engine.deleteFileLater(engine.workDir + "mediaench" + PhoneCore.intToString(engine.oldCfgFileVersion) + PhoneCore.intToString(i) + "." + engine.libExtension(), 6 * 1000);
                            engine.deleteFileLater(engine.workDir + "mediaenchx32" + PhoneCore.intToString(engine.oldCfgFileVersion) + PhoneCore.intToString(i) + "." + engine.libExtension(), 6 * 1000);
                            engine.deleteFileLater(engine.altWorkDir + "mediaench" + PhoneCore.intToString(engine.oldCfgFileVersion) + PhoneCore.intToString(i) + "." + engine.libExtension(), 6 * 1000);
                            engine.deleteFileLater(engine.altWorkDir + "mediaenchx32" + PhoneCore.intToString(engine.oldCfgFileVersion) + PhoneCore.intToString(i) + "." + engine.libExtension(), 6 * 1000);
                        }
                    }
                } catch (Throwable e) {
                    engine.logException(3, "DelOldConfigFiles", e);
                }
            }

            engine.lastRtpPublicIp = engine.loadString("lastrtppublicip", engine.lastRtpPublicIp);
            engine.lastRtpPublicPort2 = PhoneCore.parseInt(engine.loadString("lastrtppublicport2", ""), engine.lastRtpPublicPort2);
            engine.lastRtpPublicIp2 = engine.loadString("lastrtppublicip2", engine.lastRtpPublicIp2);

            engine.sendVideoOnRec = PhoneCore.parseInt(engine.loadString("sendvideoonrec", ""), engine.sendVideoOnRec);

            // A stored list is loaded only if the current one is shorter than 2 characters, so a
            // value that is already set takes priority over the saved one.
            if (engine.presenceUserList.length() < 2) engine.presenceUserList = engine.loadString("presenceuserlist", engine.presenceUserList);
            if (engine.blfUserList.length() < 2) engine.blfUserList = engine.loadString("blfuserlist", engine.blfUserList);
            if (engine.exContactList.length() < 2) engine.exContactList = engine.loadString("excontactlist", engine.exContactList);
            if (engine.lastNotifyList.length() < 2) engine.lastNotifyList = engine.loadString("lastnotifylist", engine.lastNotifyList);
            if (engine.lastBlfNotifyList.length() < 2) engine.lastBlfNotifyList = engine.loadString("lastblfnotifylist", engine.lastBlfNotifyList);
            if (engine.blockedPresenceUserList.length() < 2) engine.blockedPresenceUserList = engine.loadString("blockedpresenceuserlist", engine.blockedPresenceUserList);
            if (engine.presenceState.length() < 2) engine.presenceState = engine.loadString("presencestate", engine.presenceState);
            if (engine.serverLoadMode == 1)
                engine.applyServerLoad(engine.loadInt("serverload", engine.serverLoadMode));

            engine.pushNotifications3 = engine.loadInt("pushnotifications3", engine.pushNotifications3);
            PhoneCore.packageName = engine.loadString("packagename", engine.getPackageName(true));

            PhoneCore.fcmClientId = engine.loadString("fcmclientid", PhoneCore.fcmClientId);
            PhoneCore.fcmGateway = engine.loadString("fcmgateway", PhoneCore.fcmGateway);
            // The push mode is reapplied from storage only when forced or not yet initialized.
            if (engine.forcePushSetup || !engine.pushInitialized) {
                engine.setPushMode(engine.loadInt("pushnotifications", PhoneCore.pushNotifications), 6);
            }

            engine.winAudioErrors = engine.loadInt("winaudioerrors" + PhoneCore.intToString(engine.cfgFileVersion), engine.winAudioErrors);
            // The score drifts down by 1 per load while above -15, so past failures fade over many
            // runs.
            if (engine.winAudioErrors > -15) engine.winAudioErrors--;

            engine.currentPresence = engine.presenceState;
            // A presence shorter than 2 characters falls back to "Available".
            if (engine.currentPresence.length() < 2) engine.currentPresence = "Available";
        } catch (Throwable e) {
            engine.reportException(5, "phone.loadsettingsandroid", e);
        }
    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="void setDestination(String dest)">
    void setDestination(String dest) {
        authSecret = dest;
    }
//</editor-fold>

//------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="public boolean forward(int line, String destination)">
    public final boolean forward(int line, String destination) {
        try {
            if (engine != null)
                log(5, "EVENT,apicall API_Forward " + PhoneCore.intToString(line) + "," + destination);

            // The line is normalized before the call checks. -2 is left as is.
            if (line <= 0 && line != -2 && defaultLine > 0) line = defaultLine;

            if (callManager == null) return false;
            // A forward needs an incoming call. An outgoing or connected call is rejected with
            // false.
            if (!callManager.hasIncomingCall(-1)) {
                log(1, "WARNING,No incoming call for forward");
                return false;
            }

            if (callManager != null) {
                destination = engine.normalizeNumber(destination, destination);
                callManager.handleCommand(20, null, line, destination, "");
            }

            engine.stateCheckPending = true;
            if (engine.stateCheckDelay <= 0) engine.stateCheckDelay = 356;

            log(1, "EVENT,Forward initiated");
            return true;
        } catch (Throwable e) {
            engine.logException(1, "API_Forward", e);
            return false;
        }
    }
//</editor-fold>

}
