package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import java.util.List;
import java.util.Locale;

public final class SipApi {
    static ToneGenerator toneGenerator;
    static String sharedText = "";
    public int[] codecs;
    Listener listener = null;
    boolean initialized = false;
    public boolean active = false;
    String server = "";
    String username = "";
    String password2 = "";
    String accountName = "";
    String authUser = "";
    String authSecret = "";
    Context context = null;
    SipStackApi settings = null;
    public String callInfo = "";
    public String apiUrl = "";
    public int domainPort = 0;
    public String callerId = "";
    public String via = "";
    public String authRealm = "";
    public int proxyPort = 0;
    public String localTag = "";
    public String callTarget = "";
    public String calleeId = "";
    public String realm = "";
    public String authName = "";
    public String callId2 = "";
    public String contactUri = "";
    public long callStartTime = 0L;
    public String password = "";
    public String domain = "";
    public int port = 0;
    public String contactRoute = "";
    public String contactHost = "";
    public int authAlgorithm = 0;
    public long registerTime = 0L;
    public boolean enabled = true;
    int retryCount = 0;
    public PhoneCore engine = null;
    int errorCount = 0;
    public String lineId = "";
    public String boundName = "";
    public String extensionNumber = "";
    public long lastActivityTime = 0L;
    boolean pending = false;
    public long connectTime = 0L;
    public long disconnectTime = 0L;
    public int lineCount = 1;
    String remoteTag = "";
    String lastReason = "";
    boolean muted = false;
    boolean onHold = false;
    boolean speakerOn = false;
    boolean recording = false;
    boolean autoAnswer = false;
    boolean dndEnabled = false;
    int channel = 1;
    String lastStatus = "";
    int statusCode = 0;
    boolean ringing = false;
    boolean answered = false;
    boolean rejected = false;
    int selectedLine = -1;
    String transferTarget = "";
    boolean transferPending = false;
    boolean conferenceActive = false;
    String statusText = "";
    String presenceText = "";
    String chatText = "";
    String lastSender = "";
    String lastRecipient = "";
    String voicemailNumber = "";
    boolean presenceEnabled = false;
    int audioMode = -1;
    int audioStream = -2;
    int volumeLevel = -9;
    int micLevel = -9;
    int speakerLevel = -9;
    String audioDevice = "";
    String videoDevice = "";
    int codecIndex = -1;
    public boolean inCall = false;
    public long callDuration = 0L;
    public int callState = 0;
    long stateTime = 0L;
    boolean stateChanged = false;
    public String configServer = "";
    public String configProxy = "";
    public String configUsername = "";
    public String configPassword = "";
    public String configDisplayName = "";
    public String configDomain = "";
    public String configTransport = "";
    public String configCodecs = "";
    public String configOptions = "";
    public boolean videoEnabled = false;
    public boolean echoCancel = false;
    public boolean noiseSuppression = true;
    public boolean useTls = false;
    public boolean useSrtp = false;
    public boolean useStun = false;
    public boolean useIce = false;
    public boolean useIpv6 = false;
    public List callHistory = null;
    public SipTransaction incomingTransaction = null;
    public SipTransaction outgoingTransaction = null;
    public SipTransaction registerTransaction = null;
    public SipTransaction subscribeTransaction = null;
    public CallSession callSession = null;
    MediaHandler mediaHandler = null;
    int sentPackets = 0;
    int receivedPackets = 0;
    Locale locale = null;
    boolean localeSet = false;
    public String userAgent = "";
    boolean busyFlag = false;
    boolean stopping = false;
    boolean stopped = false;
    String stopReason = "";
    boolean restartPending = false;
    RingHandler ringHandler = null;
    long ringStartTime = 0L;
    boolean playRingtone = true;
    boolean playRingback = true;
    boolean vibrate = false;
    long vibrateTime = 0L;
    String ringtonePath = "";
    long toneTime = 0L;
    String toneName = "";
    int toneType = 0;
    String lastDtmf = "";
    long dtmfTime = 0L;
    boolean dtmfPending = false;
    boolean toneActive = false;
    boolean ringActive = false;
    Ringtone ringtone = null;
    RingtoneManager ringtoneManager = null;
    Vibrator vibrator = null;
    MediaPlayer mediaPlayer = null;
    int ringCount = 0;
    int ringVolume = 0;
    public SipDialog currentDialog = null;
    public SipDialog holdDialog = null;
    public SipDialog transferDialog = null;
    public SipDialog conferenceDialog = null;
    String authNonce = "";
    String authOpaque = "";
    long registerStart = 0L;
    long registerExpiry = 0L;
    long keepAliveTime = 0L;
    long presenceTime = 0L;
    int registerState = 1;
    long lastResponseTime = -1L;
    boolean responseReceived = false;
    long networkCheckTime = 0L;
    public int networkType = 0;
    public long networkChangeTime = 0L;
    boolean networkChanged = false;

    private boolean apiNumExists(String number) {
        try {
            if (this.engine == null) {
                return false;
            }
            if (!this.engine.canUseApi()) {
                return false;
            }
            if (number == null || number.length() <= 0) {
                log(5, "WARNING, no userlist on API_NumExists");
                return false;
            }
            log(5, "EVENT,apicall API_NumExists " + number);
            // A non-empty list starts an asynchronous verifyuser request and returns true at once.
            // The result is delivered elsewhere, not through this return value.
            new AsyncWorker(this.engine, 5, "apientry=verifyuser&userlist=" + number, "");
            return true;
        } catch (Throwable th2) {
            // If engine is null the method returns before the try body can fail, so engine is
            // non-null here.
            this.engine.logException(1, "API_NumExists", th2);
            return false;
        }
    }

    public static String blankString() {
        return "";
    }

    public SipApi(Context context, SipStackApi settings) {
        this.context = context;
        this.settings = settings;
        this.listener = new Listener(this);
    }

    /**
     * The result always ends with a trailing space. A missing or empty property gives "- ", and an
     * exception gives " -" instead.
     */
    static String systemPropertyText(String key) {
        String result;
        try {
            result = System.getProperty(key);
            if (result != null && result.length() > 0) {
                result = result.trim();
            }
            if (result == null || result.length() <= 0) {
                result = "-";
            }
            return result + " ";
        } catch (Throwable th2) {
            return " -";
        }
    }

    private void applyCallParams(String phoneNumber) {
        try {
            // busyFlag is set here and never cleared in this method, including on the early return
            // and on exceptions.
            this.busyFlag = true;
            String serverAddress = this.server;
            // serverMode 3 swaps in PhoneCore.fallbackServer as the target host, but only when it
            // is non-empty; otherwise the configured server stays.
            if (this.engine.serverMode == 3 && PhoneCore.fallbackServer.length() > 0) {
                serverAddress = PhoneCore.fallbackServer;
            }
            // keep only the part inside the parentheses
            if (serverAddress.indexOf("(") > 0) {
                serverAddress = serverAddress.substring(serverAddress.indexOf("(") + 1).trim();
                serverAddress = serverAddress.substring(0, serverAddress.length() - 1).trim();
            }
            String calleeNumber = phoneNumber.trim();
            // One level of angle brackets is stripped from a stored extension, so "<123>" becomes
            // "123". Values of length 2 or less, like "<>", are left as they are.
            if (this.extensionNumber.length() > 2 && this.extensionNumber.charAt(0) == '<' && this.extensionNumber.charAt(this.extensionNumber.length() - 1) == '>') {
                this.extensionNumber = this.extensionNumber.substring(1, this.extensionNumber.length() - 1);
            }
            // "sips:" is tested first because it is five characters long; "sip:" and "tel:" each
            // drop four.
            if (calleeNumber.indexOf("sips:") == 0) {
                calleeNumber = calleeNumber.substring(5);
            } else if (calleeNumber.indexOf("sip:") == 0 || calleeNumber.indexOf("tel:") == 0) {
                calleeNumber = calleeNumber.substring(4);
            }
            String routePath = "";
            // A bare number with no "." or "@" after its first character never takes the
            // direct-call path unless directCallMode is 2. directCallMode 3 always skips it. Both
            // cases clear directCallExpiry.
            if (this.engine.directCallMode == 3 || (calleeNumber.indexOf(".") <= 0 && calleeNumber.indexOf("@") <= 0 && this.engine.directCallMode <= 1)) {
                this.engine.directCallExpiry = 0L;
            } else {
                String serverTest = PhoneCore.extractHost(calleeNumber, "");
                if (serverTest.length() <= 0) {
                    serverTest = calleeNumber;
                }
                // This condition picks the server-routed path. It applies when direct calls are
                // not permitted, because the host is not in allowedServers and is not an allowed
                // LAN address, or when the URI is not direct at all. isDirectUri failing alone is
                // enough to reach this branch.
                if (PhoneCore.callRoutingLevel <= 1 && this.engine.directCallMode <= 0 && serverTest.length() > 0
                        && (PhoneCore.allowedServers.length() <= 0 || calleeNumber.indexOf(PhoneCore.allowedServers) < 0 && PhoneCore.allowedServers.indexOf(serverTest) < 0)
                        && (!this.engine.lanCallsAllowed && PhoneCore.allowedServers.indexOf("lanip") < 0 || !this.engine.isLocalNetwork(this.engine.resolveHost(serverTest, 87554, true))) || !this.engine.isDirectUri(calleeNumber)) {
                    this.engine.directCallExpiry = 0L;
                    if (this.engine.isDirectUri(calleeNumber)) {
                        log(1, "ERROR,direct call URI parsing is not enabled b " + calleeNumber);
                    } else {
                        log(5, "EVENT,direct call URI parsing is not enabled c " + calleeNumber);
                    }
                } else {
                    log(5, "EVENT, trying direct call uri");
                    // Caller identity for the direct URI comes from lineId, then calleeId, then
                    // realm, and falls back to "anonymous" when all are empty.
                    String callerId2 = "anonymous";
                    if (this.lineId.length() > 0) {
                        callerId2 = this.lineId;
                    } else if (this.calleeId.length() > 0) {
                        callerId2 = this.calleeId;
                    } else if (this.realm.length() > 0) {
                        callerId2 = this.realm;
                    }
                    String dialUri = this.engine.buildDirectUri(calleeNumber, callerId2);
                    routePath = PhoneCore.extractAddress(calleeNumber, "");
                    // The direct route is used only when an address can be pulled from the callee.
                    // Otherwise calleeNumber and serverAddress stay unchanged, even though the
                    // branch was entered.
                    if (routePath.length() > 0) {
                        if (dialUri.length() > 0) {
                            calleeNumber = dialUri;
                        }
                        this.via = routePath;
                        // remember the previous routing before switching to the direct route
                        this.engine.directCallExpiry = PhoneCore.currentTime() + 10000L;
                        this.engine.savedServer = this.server;
                        this.engine.savedServerAddress = this.callInfo;
                        this.engine.savedServerHost = this.apiUrl;
                        this.engine.savedServerPort = this.domainPort;
                        // via has already been set to routePath just above, so savedProxyAddress
                        // gets the new route, not the previous one.
                        this.engine.savedProxyAddress = this.via;
                        this.engine.savedProxyHost = this.authRealm;
                        this.engine.savedProxyPort = this.proxyPort;
                        this.engine.savedOutboundAddress = this.password;
                        this.engine.savedOutboundHost = this.domain;
                        this.engine.savedOutboundPort = this.port;
                        this.engine.savedContactAddress = this.contactRoute;
                        this.engine.savedContactHost = this.contactHost;
                        this.engine.savedContactPort = this.authAlgorithm;
                        this.engine.savedParamsTime = PhoneCore.currentTime();
                        serverAddress = routePath;
                    }
                }
            }
            // The host and port are split at the first ":". For "example.org:5080" this gives
            // apiUrl "example.org" and domainPort 5080. With no colon, or an unparsable port, the
            // port falls back to 5060. An IPv6 literal would be cut at its first colon.
            this.callInfo = serverAddress;
            if (this.callInfo.indexOf(":") > 0) {
                this.apiUrl = this.callInfo.substring(0, this.callInfo.indexOf(":")).trim();
                this.domainPort = PhoneCore.parseInt(this.callInfo.substring(this.callInfo.indexOf(":") + 1).trim(), 5060);
            } else {
                this.apiUrl = this.callInfo;
                this.domainPort = 5060;
            }
            if (this.via.length() <= 0) {
                this.via = this.callInfo;
            }
            // The proxy host and port are recomputed unless proxyMode is set and a proxy host with
            // a port of 10 or higher is already known. A port of 9 or below is treated as unset.
            if (this.engine.proxyMode <= 0 || this.authRealm.length() <= 0 || this.proxyPort <= 9) {
                if (this.via.length() <= 0 || this.via.indexOf(":") <= 0) {
                    this.authRealm = this.via.length() > 0 ? this.via : this.callInfo;
                    this.proxyPort = 5060;
                } else {
                    this.authRealm = this.via.substring(0, this.via.indexOf(":")).trim();
                    this.proxyPort = PhoneCore.parseInt(this.via.substring(this.via.indexOf(":") + 1).trim(), 5060);
                }
            }
            // Credentials are copied from the account fields. calleeId and realm each fill in for
            // the other when one is empty, so both end up empty only if both sources are empty.
            this.callTarget = this.authSecret.trim();
            this.realm = this.username.trim();
            this.calleeId = this.authUser.trim();
            this.authName = this.password2.trim();
            if (this.calleeId.length() <= 0) {
                this.calleeId = this.realm;
            }
            if (this.realm.length() <= 0) {
                this.realm = this.calleeId;
            }
            // An empty callee number falls back to accountName, and the result becomes both
            // callId2 and the called extension.
            this.callId2 = calleeNumber.length() <= 0 ? this.accountName : calleeNumber;
            this.callId2 = this.callId2.trim();
            this.extensionNumber = this.callId2;
            if (this.extensionNumber.length() > 0) {
                log(5, "EVENT, set called ext i to " + this.extensionNumber);
            }
            if (this.engine.displayNameMode == 1) {
                setDisplayName(this.callId2);
            }
            // A forced server replaces every outbound and contact field, and can also replace the
            // username and auth name. Without it, those fields mirror the server and proxy values
            // that were just derived.
            if (PhoneCore.forcedServerAddress.length() > 0) {
                this.password = PhoneCore.forcedServerAddress;
                this.domain = PhoneCore.forcedServerHost;
                this.port = PhoneCore.forcedServerPort;
                this.contactRoute = PhoneCore.forcedServerAddress;
                this.contactHost = PhoneCore.forcedServerHost;
                this.authAlgorithm = PhoneCore.forcedServerPort;
                if (PhoneCore.forcedUsername.length() > 0) {
                    this.lineId = PhoneCore.forcedUsername;
                    this.calleeId = PhoneCore.forcedUsername;
                }
                if (PhoneCore.forcedAuthName.length() > 0) {
                    this.boundName = PhoneCore.forcedAuthName;
                }
            } else {
                this.password = this.callInfo;
                this.domain = this.apiUrl;
                this.port = this.domainPort;
                this.contactRoute = this.via;
                this.contactHost = this.authRealm;
                this.authAlgorithm = this.proxyPort;
                this.lineId = this.realm;
                this.boundName = this.authName;
            }
            // A direct route overrides all host and port pairs. The port is taken from routePath,
            // with the contact port (authAlgorithm) as the default.
            if (routePath.length() > 0) {
                String domain = PhoneCore.extractHost(routePath, this.domain);
                int routePort = PhoneCore.extractPort(routePath, this.authAlgorithm);
                this.callInfo = routePath;
                this.password = routePath;
                this.domain = domain;
                this.apiUrl = domain;
                this.port = routePort;
                this.domainPort = routePort;
                this.contactRoute = routePath;
                this.via = routePath;
                this.contactHost = domain;
                this.authRealm = domain;
                this.authAlgorithm = routePort;
                this.proxyPort = routePort;
            }
            // The override order matters because later assignments win. Direct route first, then
            // the override address, host, port, username, auth name and called number. The
            // override address is skipped when keepServerAddress is set and an address already
            // exists.
            if (PhoneCore.overrideAddress.length() > 0 && (!this.engine.keepServerAddress || this.password.length() <= 0)) {
                this.password = PhoneCore.overrideAddress;
                this.contactRoute = PhoneCore.overrideAddress;
            }
            if (PhoneCore.overrideHost.length() > 0) {
                this.domain = PhoneCore.overrideHost;
                this.contactHost = PhoneCore.overrideHost;
            }
            if (PhoneCore.overridePort > 0) {
                this.port = PhoneCore.overridePort;
                this.authAlgorithm = PhoneCore.overridePort;
            }
            if (PhoneCore.overrideUsername.length() > 0) {
                this.lineId = PhoneCore.overrideUsername;
                this.calleeId = PhoneCore.overrideUsername;
            }
            if (PhoneCore.overrideAuthName.length() > 0) {
                this.boundName = PhoneCore.overrideAuthName;
            }
            if (PhoneCore.overrideCalledNumber.length() > 0) {
                this.extensionNumber = PhoneCore.overrideCalledNumber;
                if (this.extensionNumber.length() > 0) {
                    log(5, "EVENT, set called ext j to " + this.extensionNumber);
                }
            }
            // The allow-list check runs only when either list has more than one character. The
            // host checked is the first non-empty value of contactHost, domain, apiUrl, password,
            // contactRoute, and finally serverAddress.
            if (PhoneCore.allowedServers.length() > 1 || this.engine.allowedServerList.length() > 1) {
                try {
                    String checkUrl = "";
                    if (this.contactHost.length() > 0) {
                        checkUrl = this.contactHost;
                    } else if (this.domain.length() > 0) {
                        checkUrl = this.domain;
                    } else if (this.apiUrl.length() > 0) {
                        checkUrl = this.apiUrl;
                    } else if (this.password.length() > 0) {
                        checkUrl = this.password;
                    } else if (this.contactRoute.length() > 0) {
                        checkUrl = this.contactRoute;
                    } else {
                        checkUrl = serverAddress;
                    }
                    // A rejected server leaves "not allowed" in the host fields and clears the
                    // user fields. It then returns before calledExtension and the peer state are
                    // updated. An exception during the check is logged, and the code carries on as
                    // if the server were allowed.
                    if (!this.engine.isServerAllowed(checkUrl, true)) {
                        this.contactHost = "not allowed";
                        this.domain = "not allowed";
                        this.password = "not allowed";
                        this.apiUrl = "not allowed";
                        serverAddress = "not allowed";
                        this.realm = "";
                        this.callTarget = "";
                        this.calleeId = "";
                        log(0, "ERROR,server " + checkUrl + " not allowed");
                        return;
                    }
                } catch (Throwable th2) {
                    this.engine.logException(3, "phone.checksipurl", th2);
                }
            }
            this.engine.calledExtension = this.extensionNumber;
            this.engine.previousPeer = this.engine.currentPeer;
            this.engine.lastRouteInfo = "";
            log(2, "EVENT,first routepath set to " + serverAddress + " " + this.apiUrl + " " + PhoneCore.intToString(this.domainPort) + " as user " + this.realm);
        } catch (Throwable th3) {
            this.engine.logException(1, "phone.GetCallParams", th3);
        }
    }
}
