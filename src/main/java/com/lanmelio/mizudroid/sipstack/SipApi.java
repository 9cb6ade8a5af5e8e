/*
 * Exposes the phone API to the host app and passes each request on to the PhoneCore engine held in
 * engine and to the CallSession stack held in callManager. Most public methods check that the
 * engine exists and that the license level allows the call, then record API use. After that they
 * either act at once through callManager or only set a pending flag or field. processTick later
 * clears those flags on a single thread and does the queued work in a fixed order: initialize,
 * register, ring, hang up, play, apply credentials, dial, video. applyCallParams turns the stored
 * account inputs and the many static overrides into the server, proxy, outbound and contact
 * host/port fields that registration and calls use. Startup runs through startApi, afterStart,
 * initialize and startSipStack; shutdown runs through stop or stop2, and stop2 also drops the
 * engine and its static instance references.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import java.util.List;
import java.util.Locale;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import java.util.Iterator;
import android.os.Build;

public final class SipApi {
    /**
     * Static, so it is shared by every instance. playRingToneOut stops and releases whatever
     * generator is stored here before it creates a new one, so only one outgoing ring tone is kept
     * at a time.
     */
    static ToneGenerator toneGenerator;
    static String sharedText = "";
    public int[] codecs;
    boolean initialized = false;
    public boolean active = false;
    /**
     * Raw account inputs as the setters and API calls stored them. applyCallParams copies trimmed
     * values from them: realm from username, calleeId from authUser, authName from password2 and
     * callTarget from authSecret. connect, startCall and registerAsync refuse to act when the
     * server or username is empty, or when there is no password from any source.
     */
    String server = "";
    String username = "";
    String password2 = "";
    String accountName = "";
    String authUser = "";
    String authSecret = "";
    /**
     * Android context used for the audio and vibrator services and for media playback.
     * playRingToneOut can run without it, and then computes its volume from the defaults 50 of
     * 100.
     */
    Context context = null;
    SipStackApi settings = null;
    /**
     * The server address in host[:port] form that applyCallParams chose. apiUrl and domainPort are
     * its host and port; domainPort falls back to 5060 when there is no colon or the port does not
     * parse.
     */
    public String callInfo = "";
    public String apiUrl = "";
    public int domainPort = 0;
    public String callerId = "";
    /**
     * The route or proxy path. When applyCallParams finds it empty, it is filled with the server
     * address; authRealm and proxyPort are then split from it in the same way as apiUrl and
     * domainPort.
     */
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
    /**
     * Holds the outbound address, not a secret: applyCallParams sets it to callInfo, a forced
     * address, a direct route or an override address. domain and port hold the matching host and
     * port.
     */
    public String password = "";
    public String domain = "";
    public int port = 0;
    /**
     * Contact address. Its host is contactHost and its port is authAlgorithm. By default it copies
     * via, authRealm and proxyPort, unless forced, direct-route or override values replace them.
     */
    public String contactRoute = "";
    public String contactHost = "";
    /**
     * Holds the contact port, set together with contactHost by applyCallParams and cleared
     * together with the proxy fields by unregister, setCredentials and cleanCredentials.
     */
    public int authAlgorithm = 0;
    public long registerTime = 0L;
    int retryCount = 0;
    /**
     * The core engine. Many API methods create it lazily when it is null; stop2 sets it back to
     * null, so the next API call builds a fresh one with new state.
     */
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
    public CallSession callSession = null;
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
    /**
     * Playback objects. playRingToneIn stops and releases the previous ones before it starts
     * anything new, and playFile shares mediaPlayer with it, so starting one kind of playback
     * stops the other.
     */
    Ringtone ringtone = null;
    RingtoneManager ringtoneManager = null;
    Vibrator vibrator = null;
    MediaPlayer mediaPlayer = null;
    int ringCount = 0;
    int ringVolume = 0;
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

    /**
     * Starts an asynchronous verifyuser lookup for a comma-separated user list through AsyncWorker
     * request type 5. The result comes back through the worker, not through this return value.
     * true only means the request was started. false means there is no engine, the engine refuses
     * API use, the list is null or empty, or an exception was logged.
     */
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
            // The list goes into the query string as given, without encoding; the trailing empty
            // argument is the request's extra parameter text.
            new AsyncWorker(this.engine, 5, "apientry=verifyuser&userlist=" + number, "");
            return true;
        } catch (Throwable th2) {
            this.engine.logException(1, "API_NumExists", th2);
            return false;
        }
    }

    public static String blankString() {
        return "";
    }

    /**
     * Only stores the context and the settings holder; the engine is created later by the first
     * start, init or parameter call. Field initializers run before this body, so the null
     * initializer on the listener field further down does not undo the TransportHolder assignment
     * made here.
     */
    public SipApi(Context context, SipStackApi settings) {
        this.context = context;
        this.settings = settings;
        this.listener = new TransportHolder(this);
    }

    /**
     * Builds a log fragment from a system property. A value is trimmed and followed by a space: '
     * 11 ' becomes '11 '. A missing or blank property gives '- '. If reading the property throws,
     * for example because a security manager refuses it, the result is ' -' with the space in
     * front instead.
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

    /**
     * Derives every routing field from the stored account and the number being called. It fills
     * the server fields (callInfo, apiUrl, domainPort), the proxy fields (via, authRealm,
     * proxyPort), the outbound fields (password, domain, port), the contact fields (contactRoute,
     * contactHost, authAlgorithm) and the identity fields. Later steps win over earlier ones:
     * first defaults, then forced values, then a direct-call route, then override values, and
     * finally the allow-list check, which can replace every host with 'not allowed' and return
     * early. An empty phoneNumber is used for registration and OPTIONS.
     */
    private void applyCallParams(String phoneNumber) {
        try {
            // Marks that parameters have been applied at least once, so initialize skips its own
            // call to this method until stop2 resets things.
            this.busyFlag = true;
            String serverAddress = this.server;
            // serverMode 3 switches to the static fallback server, but only when one is
            // configured; otherwise the account's own server is kept.
            if (this.engine.serverMode == 3 && PhoneCore.fallbackServer.length() > 0) {
                serverAddress = PhoneCore.fallbackServer;
            }
            // keep only the part inside the parentheses
            if (serverAddress.indexOf("(") > 0) {
                // Keeps only the text inside the parentheses. Example: 'Office (host:5070)'
                // becomes 'host:5070)' after the first substring, and the second drops the last
                // character. indexOf must be above 0, so an address that starts with '(' is left
                // as it is.
                serverAddress = serverAddress.substring(serverAddress.indexOf("(") + 1).trim();
                serverAddress = serverAddress.substring(0, serverAddress.length() - 1).trim();
            }
            // The called number is trimmed here, but any scheme prefix is kept until the checks
            // below.
            String calleeNumber = phoneNumber.trim();
            // An extension stored in angle brackets from an earlier call loses them: '<123>'
            // becomes '123'. The value needs at least three characters, so '<>' is left unchanged.
            if (this.extensionNumber.length() > 2 && this.extensionNumber.charAt(0) == '<' && this.extensionNumber.charAt(this.extensionNumber.length() - 1) == '>') {
                this.extensionNumber = this.extensionNumber.substring(1, this.extensionNumber.length() - 1);
            }
            // Strips a leading URI scheme: 'sips:' is 5 characters, 'sip:' and 'tel:' are 4. So
            // 'sip:100@host' becomes '100@host' and 'tel:555' becomes '555'. A scheme anywhere but
            // at index 0 is kept.
            if (calleeNumber.indexOf("sips:") == 0) {
                calleeNumber = calleeNumber.substring(5);
            } else if (calleeNumber.indexOf("sip:") == 0 || calleeNumber.indexOf("tel:") == 0) {
                calleeNumber = calleeNumber.substring(4);
            }
            String routePath = "";
            // Plain extensions skip direct routing: directCallMode 3 always does, and so does a
            // number with no '.' or '@' after its first character when directCallMode is 1 or
            // less. Clearing directCallExpiry tells the engine that no direct route is active.
            if (this.engine.directCallMode == 3 || (calleeNumber.indexOf(".") <= 0 && calleeNumber.indexOf("@") <= 0 && this.engine.directCallMode <= 1)) {
                this.engine.directCallExpiry = 0L;
            } else {
                // The host part of the number is what the allow-list and LAN tests below look at;
                // when extractHost finds no host, the whole number is tested instead.
                String serverTest = PhoneCore.extractHost(calleeNumber, "");
                if (serverTest.length() <= 0) {
                    serverTest = calleeNumber;
                }
                // The direct route is refused when the routing level and directCallMode are low,
                // the host is outside allowedServers, and it is not a LAN address that
                // lanCallsAllowed or a 'lanip' entry permits. It is also refused whenever
                // isDirectUri rejects the number, since that alternative is joined with ||. Only
                // the else branch switches to the URI's own host.
                if (PhoneCore.callRoutingLevel <= 1 && this.engine.directCallMode <= 0 && serverTest.length() > 0
                        && (PhoneCore.allowedServers.length() <= 0 || calleeNumber.indexOf(PhoneCore.allowedServers) < 0 && PhoneCore.allowedServers.indexOf(serverTest) < 0)
                        && (!this.engine.lanCallsAllowed && PhoneCore.allowedServers.indexOf("lanip") < 0 || !this.engine.isLocalNetwork(this.engine.resolveHost(serverTest, 87554, true))) || !this.engine.isDirectUri(calleeNumber)) {
                    this.engine.directCallExpiry = 0L;
                    // A number that is a valid direct URI but is not allowed is logged as an
                    // error; anything else is logged only as an event at level 5.
                    if (this.engine.isDirectUri(calleeNumber)) {
                        log(1, "ERROR,direct call URI parsing is not enabled b " + calleeNumber);
                    } else {
                        log(5, "EVENT,direct call URI parsing is not enabled c " + calleeNumber);
                    }
                } else {
                    log(5, "EVENT, trying direct call uri");
                    // The caller identity placed in the direct URI is the first non-empty of
                    // lineId, calleeId and realm, or 'anonymous' when all three are empty.
                    String callerId2 = "anonymous";
                    if (this.lineId.length() > 0) {
                        callerId2 = this.lineId;
                    } else if (this.calleeId.length() > 0) {
                        callerId2 = this.calleeId;
                    } else if (this.realm.length() > 0) {
                        callerId2 = this.realm;
                    }
                    String dialUri = this.engine.buildDirectUri(calleeNumber, callerId2);
                    // routePath is the address part of the number. When it is empty nothing is
                    // switched, the direct-call log line above is the only effect, and the call
                    // keeps the server route.
                    routePath = PhoneCore.extractAddress(calleeNumber, "");
                    if (routePath.length() > 0) {
                        if (dialUri.length() > 0) {
                            // The rebuilt dial URI replaces the number only when buildDirectUri
                            // produced one.
                            calleeNumber = dialUri;
                        }
                        this.via = routePath;
                        // remember the previous routing before switching to the direct route
                        this.engine.directCallExpiry = PhoneCore.currentTime() + 10000L;
                        // Snapshots every server, proxy, outbound and contact field into the
                        // engine before later steps overwrite them. directCallExpiry (set 10000 ms
                        // ahead) and savedParamsTime date the snapshot.
                        this.engine.savedServer = this.server;
                        this.engine.savedServerAddress = this.callInfo;
                        this.engine.savedServerHost = this.apiUrl;
                        this.engine.savedServerPort = this.domainPort;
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
            // The chosen address is split at its first colon. 'host:5080' gives apiUrl 'host' and
            // domainPort 5080; 'host' alone, or a port that does not parse, gives 5060.
            this.callInfo = serverAddress;
            if (this.callInfo.indexOf(":") > 0) {
                this.apiUrl = this.callInfo.substring(0, this.callInfo.indexOf(":")).trim();
                this.domainPort = PhoneCore.parseInt(this.callInfo.substring(this.callInfo.indexOf(":") + 1).trim(), 5060);
            } else {
                this.apiUrl = this.callInfo;
                this.domainPort = 5060;
            }
            // An empty route reuses the server address, so by default the proxy is the server
            // itself.
            if (this.via.length() <= 0) {
                this.via = this.callInfo;
            }
            // The proxy host and port are recomputed unless proxyMode is on and a proxy host with
            // a port above 9 is already set. This keeps an explicitly configured proxy. Example:
            // via 'px:5062' gives authRealm 'px' and proxyPort 5062.
            if (this.engine.proxyMode <= 0 || this.authRealm.length() <= 0 || this.proxyPort <= 9) {
                if (this.via.length() <= 0 || this.via.indexOf(":") <= 0) {
                    this.authRealm = this.via.length() > 0 ? this.via : this.callInfo;
                    this.proxyPort = 5060;
                } else {
                    this.authRealm = this.via.substring(0, this.via.indexOf(":")).trim();
                    this.proxyPort = PhoneCore.parseInt(this.via.substring(this.via.indexOf(":") + 1).trim(), 5060);
                }
            }
            // The identity fields are rebuilt from the raw inputs on every call. If realm or
            // calleeId comes out empty, it borrows the other, so a username alone fills both.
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
            // The called party is the number, or accountName when no number was given. It is
            // trimmed and also becomes extensionNumber, which the engine receives below as
            // calledExtension.
            this.callId2 = calleeNumber.length() <= 0 ? this.accountName : calleeNumber;
            this.callId2 = this.callId2.trim();
            this.extensionNumber = this.callId2;
            if (this.extensionNumber.length() > 0) {
                log(5, "EVENT, set called ext i to " + this.extensionNumber);
            }
            if (this.engine.displayNameMode == 1) {
                // displayNameMode 1 makes the called party the display name; setDisplayName
                // ignores blank values.
                setDisplayName(this.callId2);
            }
            // Forced values replace the outbound and contact groups completely; a forced username
            // or auth name also replaces the identity. Without forced values, outbound copies the
            // server group, contact copies the proxy group, lineId takes realm and boundName takes
            // authName.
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
            // A direct route overrides all four address groups with the route's host and port. The
            // host defaults to the current domain and the port to the current contact port when
            // the route lacks them.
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
            // Override values are applied last and win over everything above. overrideAddress is
            // skipped only when keepServerAddress is on and an outbound address already exists.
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
            // An overridden called number also replaces the extension that the engine receives
            // below.
            if (PhoneCore.overrideCalledNumber.length() > 0) {
                this.extensionNumber = PhoneCore.overrideCalledNumber;
                if (this.extensionNumber.length() > 0) {
                    log(5, "EVENT, set called ext j to " + this.extensionNumber);
                }
            }
            // When an allow-list is configured, the value checked is the first non-empty of
            // contactHost, domain, apiUrl, password and contactRoute, or otherwise the server
            // address itself.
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
                    // A server that is not allowed makes every host field 'not allowed' and clears
                    // the identity, so a later register or call cannot reach it. The method
                    // returns before calledExtension and the peer fields are updated.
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
                    // If the check itself throws, the error is logged and the computed parameters
                    // stay in place.
                    this.engine.logException(3, "phone.checksipurl", th2);
                }
            }
            // The engine's called extension and peer history are updated only after all the checks
            // above have passed.
            this.engine.calledExtension = this.extensionNumber;
            this.engine.previousPeer = this.engine.currentPeer;
            this.engine.lastRouteInfo = "";
            log(2, "EVENT,first routepath set to " + serverAddress + " " + this.apiUrl + " " + PhoneCore.intToString(this.domainPort) + " as user " + this.realm);
        } catch (Throwable th3) {
            this.engine.logException(1, "phone.GetCallParams", th3);
        }
    }




    /**
     * The line used when an API call passes 0 or less, other than -2. setLine, setLine(String) and
     * callNow change it; line-based methods read it to fill in missing line numbers.
     */
    public int defaultLine = 1;
    /**
     * Requests a playback. processTick clears it and calls playSound with the arguments queued in
     * the callOp* fields.
     */
    boolean fileLoaded = false;

    /**
     * The running SIP stack. It stays null until startSipStack creates it and becomes null again
     * at the end of stop2. Most API methods test it before sending anything.
     */
    public CallSession callManager = null;

    boolean active2 = true;

    int voiceSendTimer = 0;
    /**
     * Set when a ring or a playback starts and cleared when one stops, by playSound, both ringtone
     * methods and updateRingtone.
     */
    boolean resetPending = false;


    /**
     * Up to four players used by playSound. Each local start or stop detaches and nulls all four
     * first, so afterwards at most primaryPlayer holds a live player.
     */
    public AudioPlayer primaryPlayer = null;
    public AudioPlayer audioCodec = null;
    public AudioPlayer tertiaryPlayer = null;
    public AudioPlayer quaternaryPlayer = null;


    /**
     * Starts (oop > 0) or stops (oop 0) audio playback and returns true when something was started
     * or stopped. With voiceSourceLocal and a start, a file is loaded into a byte buffer on the
     * matching line or on the engine, either from disk when usefile is set or downloaded from the
     * server path, and then armed with playState 2. A remote-only source returns false. Any other
     * start plays locally through an AudioPlayer: the last recording, or a ring file for a named
     * audio device. cpos records the step that was reached, for the error log.
     */
    private boolean playSound(int oop, String filename, int volume, boolean voiceSourceRemote, boolean usefile, boolean voiceSourceLocal, int codec, String audiodevice, boolean playRing) {
        CallLine c = null;
        int cpos = 0; // progress marker reported when an exception is logged
        try {
            // resetPending changes only when a volume is given: it is set for a start and cleared
            // for a stop.
            if (volume > 0) {
                if (oop > 0)
                    resetPending = true;
                else if (oop == 0)
                    resetPending = false;
            }

            // audioMode 0 or 2 disables playback, except for a local voice source, which may
            // always proceed.
            if ((engine.audioMode == 0) || (engine.audioMode == 2)) {
                if (!voiceSourceLocal) // always allowed for local voiceSource
                {
                    log(6, "EVENT, playsound ret because audio disabled");
                    return false;
                }
            }

            // An empty file name falls back to the ring file only when a ring is being played.
            if ((filename.length() <= 0) && playRing) {
                filename = "ring.wav";
            }

            fileLoaded = false;
            cpos = 6800;

            // codec 0 and -2 skip the line lookup. A codec of 0 or less uses the default line when
            // one is set; any other codec value is used as a line number.
            if ((codec != 0) && (codec != -2)) {
                if (callManager != null) {
                    if ((defaultLine > 0) && (codec <= 0))
                        c = callManager.getLine(defaultLine, false);
                    else
                        c = callManager.getLine(codec, false);
                } else
                    c = null;
            }
            if (c != null) {
                // A line whose codecId differs from the request is kept only in mode 7 to 16, and
                // for a start only below mode 15. Otherwise c becomes null and the engine-wide
                // buffer is used.
                if (c.codecId != codec) {

                    if ((c.mode >= 7) && (c.mode <= 16)) {
                        if (oop > 0) {
                            if (c.mode >= 15)
                                c = null;
                        }
                    } else
                        c = null;
                }
                // A positive codecId on the line replaces the requested codec, so the log and
                // buffers use the line's codec.
                if ((c != null) && (c.codecId > 0))
                    codec = c.codecId;
            }

            if (oop > 0) {
                log(5, "EVENT,playsound init " + PhoneCore.toText(oop) + " " + ((c != null) ? ("ep " + c.name) : "noep") + " " + PhoneCore.toText(codec) + " " + filename + "," + audiodevice + " " + PhoneCore.toText(volume) + " " + PhoneCore.toText(voiceSourceRemote) + " " + PhoneCore.toText(usefile) + " " + PhoneCore.toText(voiceSourceLocal) + " " + PhoneCore.toText(playRing));
            } else {
                log(5, "EVENT,playsound oop " + PhoneCore.toText(oop) + " " + ((c != null) ? ("ep " + c.name) : "noep") + " " + PhoneCore.toText(codec) + " " + filename + "," + audiodevice + " " + PhoneCore.toText(volume) + " " + PhoneCore.toText(voiceSourceRemote) + " " + PhoneCore.toText(usefile) + " " + PhoneCore.toText(voiceSourceLocal) + " " + PhoneCore.toText(playRing));
            }
            int n;

            // Local-source start: the target's buffer is reset, the file is loaded, and playback
            // is armed only when enough bytes arrived.
            if (voiceSourceLocal && (oop > 0)) // localplay
            {
                cpos = 368002;
                // With no line, the engine's buffer is the target; its fileLine records the codec
                // and its fileFlags are set to 44.
                if (c == null) {
                    engine.playState = 0;
                    engine.fileBuffer = null;
                    engine.fileName = "";
                    engine.fileLine = codec;
                    engine.fileFlags = 44;
                    engine.fileLength = 0;
                    engine.playState = 0;
                    engine.fileBuffer = null;
                } else {
                    c.playState = 0;
                    c.fileBuffer = null;
                    c.fileName = "";
                    c.fileFlags = 44;
                    c.fileLength = 0;
                    c.playState = 0;
                    c.fileBuffer = null;
                }

                if (usefile) {
                    cpos = 6803;
                    FileInputStream fis = new FileInputStream(filename);
                    cpos = 368003;
                    // available() is taken as the file size and the buffer is sized to it.
                    // fileLength records what read actually returned, which can be fewer bytes.
                    n = fis.available();
                    if (c == null) {
                        cpos = 368005;
                        engine.fileBuffer = new byte[n];
                        engine.fileLength = n = fis.read(engine.fileBuffer);
                    } else {
                        cpos = 368006;
                        // Moving playback onto a line ends sourceMode 3 once sourceCount has
                        // dropped to 0.
                        if ((engine.sourceMode == 3) && (engine.sourceCount <= 0)) {
                            engine.sourceMode = 0;
                        }
                        c.fileBuffer = new byte[n];
                        c.fileLength = n = fis.read(c.fileBuffer);
                    }
                    fis.close();
                } else {
                    cpos = 510;
                    // The download URL is the server path without its trailing '/', then '/', then
                    // the file name; a base of 'base/' and a name of 'a.wav' give 'base/a.wav'.
                    String path = engine.getServerPath(true);
                    if ((path.length() > 1) && (path.charAt(path.length() - 1) == '/')) // remove final  / char
                        path = path.substring(0, path.length() - 1);
                    String filename2 = path + '/' + filename;

                    cpos = 511;
                    URL url = engine.openUrl(filename2, 0);
                    // For https the engine's SSL setup is enabled before the connection opens.
                    if ((filename2.indexOf("https") == 0) || (filename2.indexOf("HTTPS") == 0)) {
                        engine.enableSsl();
                    }

                    URLConnection con = url.openConnection();
                    cpos = 512;

                    con.setAllowUserInteraction(false);
                    // A 5 s connect timeout and a 14 s read timeout bound how long the caller
                    // waits on an unreachable server.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(14000);
                    InputStream st = null;
                    try {
                        // If the stream cannot be opened, st stays null and the method takes the
                        // 'cannot download' branch, which returns false.
                        st = con.getInputStream();
                    } catch (Throwable e2) {
                        cpos = 514;
                        engine.logException(3, "loadplayfile2222 from " + filename2, e2);
                    }

                    cpos = 519;
                    if (st != null) {
                        log(5, "EVENT,fileplayback download2 from " + filename2);

                        cpos = 520;

                        DataInputStream dis = new DataInputStream(new BufferedInputStream(st));

                        byte[] buffer = new byte[1024];
                        cpos = 5;

                        if (c == null) {
                            cpos = 368009;
                            // Reads in 1024-byte chunks into a buffer of 600000 + 2000 bytes; the
                            // spare 2000 bytes absorb the last chunk. Once the total passes
                            // 600000, the data is moved into a larger buffer and reading stops, so
                            // longer files are cut off close to that size.
                            engine.fileBuffer = new byte[600000 + 2000];
                            int rn = 0;
                            while ((n = dis.read(buffer)) > 0) {
                                System.arraycopy(buffer, 0, engine.fileBuffer, rn, n);
                                rn += n;
                                if (rn > 600000) {
                                    byte[] tmp = new byte[600000 + 128];
                                    System.arraycopy(engine.fileBuffer, 0, tmp, 0, rn);
                                    engine.fileBuffer = new byte[1800000 + 2000];
                                    System.arraycopy(tmp, 0, engine.fileBuffer, 0, rn);
                                    break;
                                }
                            }
                            engine.fileLength = rn;
                            n = rn;
                        } else {
                            cpos = 368010;
                            if ((engine.sourceMode == 3) && (engine.sourceCount <= 0)) {
                                engine.sourceMode = 0;
                            }

                            // Same bounded read as above, but into the line's own buffer.
                            c.fileBuffer = new byte[600000 + 2000];
                            int rn = 0;
                            while ((n = dis.read(buffer)) > 0) {
                                System.arraycopy(buffer, 0, c.fileBuffer, rn, n);
                                rn += n;
                                if (rn > 600000) {
                                    byte[] tmp = new byte[600000 + 128];
                                    System.arraycopy(c.fileBuffer, 0, tmp, 0, rn);
                                    c.fileBuffer = new byte[1800000 + 2000];
                                    System.arraycopy(tmp, 0, c.fileBuffer, 0, rn);
                                    break;
                                }
                            }
                            c.fileLength = rn;
                            n = rn;
                        }
                        try {
                            dis.close();
                            st.close();
                        } catch (Throwable e2) {
                        }
                        cpos = 7;

                    } else {
                        log(3, "WARNING,fileplayback cannot download2 " + filename2);
                        return false;
                    }
                }

                // Fewer than 100 bytes counts as a failed load. The buffer is dropped so nothing
                // stale is played; with enough bytes, playState 2 arms playback toward the call.
                if (n >= 100) {
                    log(5, "EVENT, voice playback to remote starting " + PhoneCore.toText(n) + " " + ((c == null) ? "noep" : "toep"));
                    if (c == null) {
                        engine.playState = 2; // start playback
                    } else {
                        c.playState = 2; // start playback
                    }
                    return true;
                } else {
                    log(5, "WARNING,fileplayback load failed");
                    if (c == null)
                        engine.fileBuffer = null;
                    else
                        c.fileBuffer = null;
                    return false;
                }
            } else if (voiceSourceRemote && !voiceSourceLocal) {
                cpos = 6807;
                log(5, "EVENT, start voice playback async");
                return false;
            } else if (voiceSourceLocal && (oop == 0)) {
                cpos = 6808;
                if (c == null) {
                    engine.playState = 0; // stop playback
                    engine.fileBuffer = null;
                    engine.fileName = "";
                    return true;
                } else {
                    c.playState = 0; // stop playback
                    c.fileBuffer = null;
                    c.fileName = "";
                    return true;
                }
            } else if (voiceSourceLocal) {
                return true;
            } else if (oop > 0) {
                // Local playback through an AudioPlayer. It returns true even when nothing could
                // be played; failures show up only in the log.
                cpos = 6810;
                boolean played = false;
                // 'lastvoicerecord' replays the latest recording: all four players are released,
                // one new player is opened and looped when playRing is set, and play(1) starts it.
                if (filename.equalsIgnoreCase("lastvoicerecord")) {
                    try {
                        cpos = 6811;
                        if (primaryPlayer != null) {
                            primaryPlayer.detach(null);
                            primaryPlayer = null;
                        }

                        if (audioCodec != null) {
                            audioCodec.detach(null);
                            audioCodec = null;
                        }

                        if (tertiaryPlayer != null) {
                            tertiaryPlayer.detach(null);
                            tertiaryPlayer = null;
                        }

                        if (quaternaryPlayer != null) {
                            quaternaryPlayer.detach(null);
                            quaternaryPlayer = null;
                        }

                        log(1, "EVENT,play last recorded audio");
                        cpos = 6812;
                        primaryPlayer = engine.openPlayer(null, 0, false);
                        cpos = 6813;
                        if (playRing)
                            primaryPlayer.loop = playRing;
                        primaryPlayer.play(1);
                        played = true;
                    } catch (Throwable e2) {
                        engine.logError(3, "playlastvoicerecord", e2);
                    }
                } else if ((audiodevice.length() > 0) && !audiodevice.equalsIgnoreCase("Default")) {
                    try {
                        cpos = 8811;
                        if (primaryPlayer != null) {
                            primaryPlayer.detach(null);
                            primaryPlayer = null;
                        }

                        if (audioCodec != null) {
                            audioCodec.detach(null);
                            audioCodec = null;
                        }

                        if (tertiaryPlayer != null) {
                            tertiaryPlayer.detach(null);
                            tertiaryPlayer = null;
                        }

                        if (quaternaryPlayer != null) {
                            quaternaryPlayer.detach(null);
                            quaternaryPlayer = null;
                        }

                        log(4, "EVENT,play to audiodev " + audiodevice);

                        // The ring buffer is rebuilt from scratch, in order: a download when the
                        // server path is a web URL, then a resource bundled on the class path,
                        // then a download from a path that is not a web URL.
                        engine.ringBuffer = null;
                        engine.ringLength = 0;

                        cpos = 8812;
                        String path = engine.getServerPath(true);

                        if ((filename.length() > 0) && ((path.indexOf("http") == 0) || (path.indexOf("HTTP") == 0))) {
                            try {
                                if (path.length() <= 0)
                                    path = engine.defaultServerUrl;
                                String filename2 = path + '/' + filename;

                                if ((filename2.indexOf("https") == 0) || (filename2.indexOf("HTTPS") == 0)) {
                                    engine.enableSsl();
                                }

                                URLConnection con = new URL(filename2).openConnection();
                                cpos = 512;

                                con.setAllowUserInteraction(false);
                                con.setConnectTimeout(6000);
                                con.setReadTimeout(14000);

                                cpos = 514;
                                InputStream st = con.getInputStream();
                                DataInputStream dis = new DataInputStream(new BufferedInputStream(st));
                                engine.ringLength = 0;
                                engine.ringBuffer = new byte[600000];

                                byte[] buffer = new byte[1024];
                                cpos = 368015;
                                while ((n = dis.read(buffer)) > 0) {
                                    // Stops before the next chunk would pass 600000 bytes, so a
                                    // longer file is truncated instead of overflowing the buffer.
                                    if ((engine.ringLength + n) >= 600000) break;
                                    System.arraycopy(buffer, 0, engine.ringBuffer, engine.ringLength, n);
                                    engine.ringLength += n;
                                }
                                cpos = 6;

                                try {
                                    dis.close();
                                    st.close();
                                    cpos = 66;
                                } catch (Throwable e2) {
                                }

                                if (engine.ringLength >= 100)
                                    log(5, "EVENT, start ring voice playback3aa " + PhoneCore.toText(engine.ringLength));
                            } catch (Throwable e2) {
                                engine.logError(3, "downloadsoundfile1 " + filename + " (" + PhoneCore.toText(cpos) + ")", e2);
                            }
                        }
                        // Fewer than 100 downloaded bytes means no usable download, so the file is
                        // looked up as a class-path resource next to the code.
                        if ((engine.ringLength < 100)) {
                            cpos = 11000;
                            try {
                                log(5, "EVENT, start ring voice playback3");
                                ClassLoader cl = getClass().getClassLoader();
                                InputStream st;
                                cpos = 12001;
                                st = cl.getResourceAsStream("webphone/" + filename);
                                cpos = 11001;
                                n = st.available();
                                if (n >= 100) {
                                    cpos = 11004;
                                    engine.ringLength = 0;
                                    engine.ringBuffer = new byte[n];


                                    cpos = 11005;
                                    // Data is read from offset 44 onward, so the first 44 bytes of
                                    // the buffer stay zero. ringLength holds the count returned by
                                    // that single read, at most n - 44.
                                    engine.ringLength = st.read(engine.ringBuffer, 44, n - 44);
                                    try {
                                        st.close();
                                    } catch (Throwable e2) {
                                    }
                                    cpos = 11006;
                                    log(5, "EVENT,ring file bytes is: " + PhoneCore.toText(n));
                                } else {
                                    cpos = 11003;
                                    log(1, "EVENT,too few bytes readed from file " + PhoneCore.toText(n));
                                }
                            } catch (Throwable e2) {
                                engine.logError(3, "downloadsoundfile2 (" + PhoneCore.toText(cpos) + ")", e2);
                            }
                        }

                        // The third source is used only when the server path is not a web URL, so
                        // web paths are never downloaded twice.
                        if ((engine.ringLength < 100) && (filename.length() > 0) && (path.indexOf("http") != 0) && (path.indexOf("HTTP") != 0)) {
                            cpos = 368020;
                            try {
                                if (path.length() <= 0)
                                    path = engine.defaultServerUrl;
                                String filename2 = path + '/' + filename;
                                URL url = new URL(filename2);

                                if ((filename2.indexOf("https") == 0) || (filename2.indexOf("HTTPS") == 0)) {
                                    engine.enableSsl();
                                }

                                URLConnection con = url.openConnection();
                                cpos = 512;

                                con.setAllowUserInteraction(false);
                                con.setConnectTimeout(6000);
                                con.setReadTimeout(14000);

                                cpos = 514;
                                InputStream st = con.getInputStream();
                                DataInputStream dis = new DataInputStream(new BufferedInputStream(st));
                                engine.ringLength = 0;
                                engine.ringBuffer = new byte[600000];

                                byte[] buffer = new byte[1024];
                                while ((n = dis.read(buffer)) > 0) {
                                    if ((engine.ringLength + n) >= 600000) break;
                                    System.arraycopy(buffer, 0, engine.ringBuffer, engine.ringLength, n);
                                    engine.ringLength += n;
                                }
                                cpos = 6;

                                try {
                                    dis.close();
                                    st.close();
                                    cpos = 66;
                                } catch (Throwable e2) {
                                }
                                if (engine.ringLength >= 100)
                                    log(5, "EVENT, start ring voice playback3aaxrg " + PhoneCore.toText(engine.ringLength));
                            } catch (Throwable e2) {
                                engine.logError(3, "downloadsoundfile14441 " + filename + " (" + PhoneCore.toText(cpos) + ")", e2);
                            }
                        }

                        // Playback starts only with at least 100 bytes. The player gets the device
                        // name and loops when playRing is set; play(2) plays from the ring buffer.
                        if (engine.ringLength >= 100) {
                            cpos = 368021;
                            log(5, "EVENT, start voice playback with audioplayer1 " + PhoneCore.toText(engine.ringLength));
                            primaryPlayer = engine.openPlayer(null, 0, playRing);
                            cpos = 8813;
                            primaryPlayer.deviceName = audiodevice;

                            if (playRing)
                                primaryPlayer.loop = playRing;
                            primaryPlayer.play(2);
                            played = true;
                        }
                    } catch (Throwable e2) {
                        engine.logError(3, "playsoundfileinner", e2);
                    }
                }
                if (!played)
                    cpos = 6814;
                return true;
            } else {
                // Non-local stop: the engine's buffer and file name are cleared and every player
                // is released.
                cpos = 6816;
                log(3, "EVENT,stop file playback");
                engine.playState = 0; // stop playback
                engine.fileBuffer = null;
                boolean cleared = false;
                if (engine.fileName.length() > 0) {
                    engine.fileName = "";
                    cleared = true;
                }
                cpos = 6817011;
                if ((primaryPlayer != null) || (audioCodec != null) || (tertiaryPlayer != null) || (quaternaryPlayer != null)) {
                    cpos = 16817;
                    if (primaryPlayer != null) {
                        cpos = 6817;
                        primaryPlayer.detach(null);
                        primaryPlayer = null;
                    }
                    if (audioCodec != null) {
                        audioCodec.detach(null);
                        audioCodec = null;
                    }
                    if (tertiaryPlayer != null) {
                        tertiaryPlayer.detach(null);
                        tertiaryPlayer = null;
                    }
                    if (quaternaryPlayer != null) {
                        quaternaryPlayer.detach(null);
                        quaternaryPlayer = null;
                    }
                } else {
                    // With no player and no file name set there was nothing to stop, and that is
                    // reported as false; clearing a file name alone counts as success.
                    if (!cleared) {
                        log(3, "EVENT,no playback in progress");
                        return false;
                    }
                    return true;
                }
                // ringLength is reset only on the path that released players.
                engine.ringLength = 0;
                return true;
            }
        } catch (Throwable e) {
            engine.logError(1, "API_PlaySound (" + PhoneCore.toText(cpos) + ")", e);
        }
        return false;
    }


	
	TransportHolder transport= null;
	
	
	
 	
    /**
     * When non-zero, processTick runs checkCallTimeout once more than 6 s have passed since this
     * time, and then clears it.
     */
    public long callTimeout = 0;
    
    /**
     * Set by register, register3 and startApi. processTick clears it and calls registerAsync,
     * which then applies any pending credentials.
     */
    boolean autoRegisterPending=false;
    /**
     * Set by startStack and startApi. processTick clears it and calls initialize, so the stack is
     * started on the tick thread and not by the API caller.
     */
    boolean pendingRingTimeout=false;
    

    /**
     * Plays or stops the outgoing ring-back tone with ToneGenerator. Any previous generator is
     * first stopped and released, each in its own try so that a failed stop still releases it.
     * event > 0 starts a tone: event 1 uses the configured ring stream, larger events use the
     * in-call or normal stream. event 0 or less only stops. The volume is the chosen stream's
     * current level as a percentage of its maximum.
     */
    private void playRingToneOut(int event)
    {
    	try
    	{
    		// When ring playing is disabled nothing is touched, including a tone that is already
    		// running.
    		if(engine.playRing<=0)return;
        	
            if(event>0) resetPending=true; else resetPending=false;
    		
    		// From here resetPending follows the request: set for a start, cleared for a stop.
    		log(5 , "EVENT, play ringtone out 0");
    		if(toneGenerator!=null)
    		{
    			log(5 , "EVENT, try play ringtone out 1");
    			try 
    			{
    				toneGenerator.stopTone();
				} 
    			catch (Throwable err) 
    			{
				}
    			try 
    			{
    				toneGenerator.release();
				} 
    			catch (Throwable err) 
    			{
				}
    			toneGenerator=null;
    		}
    		    		
    		if(event>0)
    		{
                log(4 , "EVENT,play ringtone out" );
        		int ISTREAM_TYPE =1;
        		int oSTREAM_TYPE =-99;

        		if(event<=1)
        		{
		    		// ringStream values 0 to 5 map to the same stream numbers; any other value
		    		// uses 4.
		    		switch(engine.ringStream)
		    		{
	    	    		case 0:ISTREAM_TYPE =0; break;//VOICE_CALL
		    			case 1:ISTREAM_TYPE =1; break;//SYSTEM
		    			case 2:ISTREAM_TYPE =2; break;//RING
		    			case 3:ISTREAM_TYPE =3; break;//MUSIC
		    			case 4:ISTREAM_TYPE =4; break;//ALARM
		    			case 5:ISTREAM_TYPE =5; break;//NOTIFICATION
		    			default:ISTREAM_TYPE =4; break;//ALARM
		    		}
		    		oSTREAM_TYPE =ISTREAM_TYPE; 
        		} 
        		else
        		{
        			int stream=0;
        			// audioSetting 2 takes the in-call stream; otherwise the engine picks the
        			// stream for a normal call.
        			if(engine.audioSetting==2) stream= engine.getInCallStream();
        			else stream=engine.getStreamType(false);
        			
        			ISTREAM_TYPE=stream;
        			oSTREAM_TYPE=stream;
        		}
        		
        		if(oSTREAM_TYPE==-99)oSTREAM_TYPE=ISTREAM_TYPE;
    			
          		AudioManager audiomanager=null;
          		// Without a context or an AudioManager, the defaults 50 of 100 give a 50 percent
          		// tone.
          		if(context!=null) audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    			int streamMaxVolume=100;
    			int streamVolume=50;
    			if(audiomanager!=null)
    			{
    				streamVolume=audiomanager.getStreamVolume(oSTREAM_TYPE);
    				streamMaxVolume=audiomanager.getStreamMaxVolume(oSTREAM_TYPE);
    			}
    			// Example: volume 5 of a maximum of 7 gives 5*100/7 = 71 percent. A maximum of 0
    			// would throw, and the outer handler catches that.
    			int pct=streamVolume*100/streamMaxVolume;
    			
    			if(engine.logLevel>=4)log(4 , "EVENT, play ringtone4 "+PhoneCore.toStr(event)+" "+PhoneCore.toStr(streamVolume)+" "+PhoneCore.toStr(streamMaxVolume)+" "+PhoneCore.toStr(pct));
    			
    			// The generator is kept in the static field so that the next call, on this or
    			// another instance, can stop it.
    			toneGenerator = new ToneGenerator(ISTREAM_TYPE,pct);
    			toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    			if(engine.logLevel>=5)log(5 , "EVENT, play ringtone out started");
    		}
    		else
    		{
                if(engine.logLevel>=5)log(5 , toneGenerator!=null?"EVENT, stop ringtone out":"EVENT, stop ringtone out nothing to do" );
        		try 
        		{
        			if(toneGenerator!=null) toneGenerator.stopTone();
    			} 
        		catch (Throwable err) 
        		{
    			}
        		try 
        		{
        			if(toneGenerator!=null)toneGenerator.release();
    			} 
        		catch (Throwable err) 
        		{
    			}
        		toneGenerator=null;
                if(engine.logLevel>=5)log(5 , "EVENT, stop ringtone out finished");
    		}
    	}
    	catch(Throwable err)
        {
        	engine.onError(3,"PlayRingToneOut",err);
        }
    }    

    
    /**
     * Plays or stops the incoming ringtone. It first tears down whatever the previous start left
     * behind: the MediaPlayer, the Ringtone and the vibration. Then, only for event 1, it checks
     * for a native call, silent mode, the vibration settings and the ring stream volume. It tries
     * a looping MediaPlayer on the custom or default ringtone URI and falls back to a Ringtone
     * object. stage records how far it got, for the error logs.
     */
    private void playRingToneIn(int event)
    {
    	int stage=0;
    	try
    	{
    		if(engine.playRing<=0)return;
    		
    		log(5 , "EVENT, try play ringtone in 1");
            if(event>0) resetPending=true; else resetPending=false;
            stage=1;
            try	
            {
        		// The RingtoneManager is created once, on the first start, and is then reused to
        		// stop the previous ringtone.
        		if(ringtoneManager==null && event>0)
        		{
        			stage=2;
        			log(5 , "EVENT, try play ringtone in 2");
        			ringtoneManager =new RingtoneManager(context);
        			log(5 , "EVENT, try play ringtone in 21");
        		}
        	}
        	catch(Throwable err)
            {
            	engine.onError(3,"PlayRingToneIn1",err);
            }

        	stage=3;
    		// Stop and release run in separate tries, so a player that fails to stop is still
    		// released and then dropped.
    		if(mediaPlayer!=null)
    		{
    			log(5 , "EVENT, try play ringtone in 3");
    			try 
    			{
    				mediaPlayer.stop();
    			} 
    			catch (Throwable e2) 
    			{
    			}
    			try 
    			{
    				mediaPlayer.release();
    			} 
    			catch (Throwable e2) 
    			{
    			}
    			mediaPlayer=null;
    		}
        	stage=4;

    		try	
        	{
        		// Stopping the ringtone also asks the manager to stop its previous ringtone, in
        		// case another object is still playing.
        		if(ringtone!=null)
        		{
        			log(5 , "EVENT, try play ringtone in 4");
        			try	
        	    	{
        	    		ringtone.stop();
        	    	}
        	    	catch(Throwable err)
        	        {
        	    		stage=6;
        	    		engine.onError(3,"PlayRingToneIn2",err);
        	        }
        			stage=7;
        			ringtone=null;
        			if(ringtoneManager!=null)
        			{
        				stage=8;
        				ringtoneManager.stopPreviousRingtone();
        			}
        		}
        	}
        	catch(Throwable err)
            {
            	engine.logError(3,"PlayRingToneIn3 ("+PhoneCore.toStr(stage)+")",err);
            }    	

        	stage=10;
            try	
        	{
        		if(vibrator!=null)
        		{
        			log(5 , "EVENT, try play ringtone in 5");
        			stage=11;
        	        vibrator.cancel();
            		vibrator= null;
        		}
        	}
        	catch(Throwable err)
            {
            	engine.onError(3,"PlayRingToneIn4",err);
            }
            
            log(5 , "EVENT, try play ringtone in 44 ("+PhoneCore.toStr(event)+")");
            	
        	stage=12;
            // Any event other than 1 is a stop, and the method ends after the teardown above.
            if (event!=1) 
            {
            	log(5 , "EVENT, try play ringtone nothing to do");
            	return;
            }
            
            stage=13;
            log(4 , "EVENT,play ringtone inX " + engine.ringtoneUri);

            // No ringtone while a native phone call is active.
            if(engine.isNativeCallActive())
            {
                log(4 , "EVENT,ringtone skipped on phone native call");
                return;
            }

            AudioManager oAudioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            stage=14;
        	int mode=oAudioManager.getRingerMode();
        	stage=15;
        	int vibrate=oAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

        	stage=16;
            // Silent ringer mode suppresses both the sound and the vibration.
            if(mode==AudioManager.RINGER_MODE_SILENT)
            {
                log(4 , "EVENT,ringtone skipped on phone silent");
            	return;
            }
            
            // Vibrates when vibrateMode is 2, or when vibrateMode is not 1 and the phone is in
            // vibrate mode or in normal mode with ringer vibration on. The pattern waits 0 ms,
            // then vibrates 100 ms, pauses 250, vibrates 1000, pauses 250 and vibrates 500. Repeat
            // index 1 keeps looping from the first 100 ms pulse until cancel is called.
            if (engine.vibrateMode==2 || (engine.vibrateMode!=1 && (mode==AudioManager.RINGER_MODE_VIBRATE || (mode==AudioManager.RINGER_MODE_NORMAL && vibrate==AudioManager.VIBRATE_SETTING_ON))))
            {
                try	
            	{
	                log(4 , "EVENT,play ringtone with wibrate");
	            	vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	            	long[] pattern = { 0, 100, 250, 1000, 250, 500 };
	            	vibrator.vibrate( pattern, 1 );
            	}
            	catch(Throwable err)
            	{
            	   	stage=17;
            		engine.onError(3,"PlayRingToneIn7",err);
            	}
            }

            int ISTREAM_TYPE=AudioManager.STREAM_RING;
    		stage=18;
    		
            // Unknown ringStream values use STREAM_RING.
            switch(engine.ringStream)
    		{
    	    	case 0:ISTREAM_TYPE =AudioManager.STREAM_VOICE_CALL; break;
    			case 1:ISTREAM_TYPE =AudioManager.STREAM_SYSTEM; break;
    			case 2:ISTREAM_TYPE =AudioManager.STREAM_RING; break;
    			case 3:ISTREAM_TYPE =AudioManager.STREAM_MUSIC; break;
    			case 4:ISTREAM_TYPE =AudioManager.STREAM_ALARM; break;
    			case 5:ISTREAM_TYPE =AudioManager.STREAM_NOTIFICATION; break;
    			default:ISTREAM_TYPE =AudioManager.STREAM_RING; break;
    		}
            	
    		// A muted ring stream ends here, after any vibration has already started, so vibrate
    		// mode can still vibrate silently.
    		if(oAudioManager.getStreamVolume(ISTREAM_TYPE)<=0)
    		{
    			log(5 , "EVENT, ringtone stream volume is zero");
    			return;
    		}
    		stage=102;
            
            boolean used=false;
            try
            {
                Uri uri=null;
                // The custom URI is tried first; if it fails to parse, uri stays null and the
                // defaults below are used.
                if(engine.ringtoneUri.length() > 0)
                {
                	 try
                     {
    	                 uri = Uri.parse(engine.ringtoneUri);
                     }
                     catch(Throwable err)
                     {
                     	engine.onError(3,"Cannot get uri from ring string ("+engine.ringtoneUri+")", err);
                     }
                }
                else
                {
                	log(5 , "EVENT, no custom ringtone is set");
                }

                // Fallback chain: the default ringtone URI, then the alarm URI, then the
                // notification URI.
                if(uri==null)
                {
                	if(engine.ringtoneUri.length() > 0)log(5 , "WARNING,user ringtone not loaded " + engine.ringtoneUri);
                	uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                	stage=103;
                    if(uri==null)
                    {
                       stage=104;
                       uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                       if(uri==null)
                       {
                    	   stage=106;
                    	   uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                       }
                       else
                       {
                    	   stage=105;
                       }
                    } 
                } 
                
                if(uri==null)
                {
             	    log(5 , "WARNING,not playing ringtone " + engine.ringtoneUri);
                }
                else
                {
                    if(engine.ringtoneUri.length() > 0) log(5 , "EVENT,playing user ringtone " + engine.ringtoneUri);
                    
                    stage=107;
                    mediaPlayer = new MediaPlayer();

                    if(mediaPlayer==null)
                    {
                 	    log(5 , "WARNING,cannot start ringtone media player " + engine.ringtoneUri);
                    }
                    else
                    {
                        // If the chosen URI cannot be set, the default ringtone URI is tried once.
                        // A second failure jumps to the outer catch, and then to the Ringtone
                        // fallback.
                        try 
                        {
                        	mediaPlayer.setDataSource(context, uri);
                    	} 
                        catch (Throwable e) 
                        {
                    		stage=108;
                         	engine.logError(4,"PlayRingToneIn91 ("+PhoneCore.toStr(stage)+")",e);
                          	//if failed to set, try default
                   		  	stage=1081;
                       	    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                   		  	stage=1082;
                        	mediaPlayer.setDataSource(context, uri);
                    	}
                        
                		stage=109;
                    	mediaPlayer.setAudioStreamType(ISTREAM_TYPE);
                		stage=110;
                    	// Loops until the next call to this method stops it.
                    	mediaPlayer.setLooping(true);
                		stage=111;
                    	mediaPlayer.prepare();
                		stage=112;
                    	mediaPlayer.start();
                    	used=true;
                    }
                }
       		} 
            catch(Throwable err) 
	        {
            	engine.logError(3,"PlayRingToneIn9 ("+PhoneCore.toStr(stage)+")",err);
	        }
            
            // The Ringtone path runs only when the MediaPlayer did not reach start().
            if(used)return;
            
            stage=121;
            log(4 , "EVENT, failback to ringtone mode"); 
            if(ringtone==null)
            {
            	stage=123;
                try
                {
                	// An existing Ringtone is reused; otherwise the system default ringtone is
                	// tried first.
                	ringtone = RingtoneManager.getRingtone(context,Settings.System.DEFAULT_RINGTONE_URI);
                }
                catch(Throwable err1)
                {
                	engine.onError(3,"PlayRingToneIn8", err1);
                }
            }
            
            if(ringtone==null)
            {
       		    stage=124;
                // This fallback order differs from the MediaPlayer path: alarm, then notification,
                // then ringtone URI.
                Uri alterUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if(alterUri==null)
                {
              	   stage=126;
              	   alterUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
              	   if(alterUri==null)
              	   {
                	   stage=127;
              	       alterUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
              	   }
                }
                stage=128;   
                if(alterUri==null)
                {
                	log(4 , "WARNING, failback to ringtone mode failed on no alteruri");
                } 
                else
                {
                  	 ringtone = RingtoneManager.getRingtone(context,alterUri);
                }
            }
            
            if(ringtone!=null)
            {
            	stage=201;
                // The Ringtone plays on the same stream the MediaPlayer would have used.
                ringtone.setStreamType(ISTREAM_TYPE);
            	stage=130;
            	ringtone.play();
       		    stage=131;
           	    log(5 , "EVENT, play ringtone in started" );
            }
            else
            {
                   log(4,"WARNING, failback to ringtone mode failed on no oRingtone");
            }
            
    	}
    	catch(Throwable err)
        {
        	engine.onError(3,"PlayRingToneIn ("+PhoneCore.toStr(stage)+")",err);
        }
    	
    }
    
    /**
     * Adds presencecontactlist to the front of the engine's comma-delimited presence list,
     * removing an earlier copy, and saves it. It then sends request 27 when the stack can send. An
     * empty argument reuses the stored list. Returns true only when the request was sent. The
     * gates return false: presence not allowed, no list, presenceMode below 2 during a call, or a
     * gateway server type. Otherwise the list stays updated for a later send and the result is
     * false.
     */
    public final boolean checkPresence(String presencecontactlist)
    {
        if (engine==null) return false;

        boolean ret=false;
        
        try
        {
        	engine.apiUsed=true;
        	engine.lastApiCall=PhoneCore.getTickCount();

        	if (!engine.isPresenceAllowed())
        	{
        		log(3,"EVENT,presence not allowed on checkpresence "+PhoneCore.toStr(PhoneCore.presenceSupport)+" "+PhoneCore.toStr(PhoneCore.presenceMode)+" "+PhoneCore.toStr(engine.presenceEnabled));
        		return false;
        	}

        	if(presencecontactlist.length() <= 0) presencecontactlist=engine.presenceUserList;

        	if(presencecontactlist.length() <= 0)
        	{
        	    log(3,"WARNING,missing userlist");
        		return false; //nemeni sa, nic nerobi  						
        	}

            // An unchanged list is neither rewritten nor saved.
            if (presencecontactlist.equals(engine.presenceUserList))
            {
            	log(5,"EVENT,apicall API_CheckPresence same: "+presencecontactlist);
        	}
        	else 
        	{
            	log(5,"EVENT,apicall API_CheckPresence new: "+presencecontactlist);
        		
        		//vymazat, ak tam uz je elementem
                if ((engine.presenceUserList.length() > 0) && (engine.presenceUserList.indexOf(","+presencecontactlist+",")>=0)) engine.presenceUserList=engine.replace(engine.presenceUserList,","+presencecontactlist+",",",");
                
                // Entries are kept between commas so that ','+entry+',' matches whole entries.
                // Example: the list ',a,b,' and the new entry 'c' give ',c,a,b,'. A list without a
                // leading comma, 'a,b', gives ',c,a,b'.
                if((engine.presenceUserList.length()>0) && (engine.presenceUserList.charAt(0)==','))
                {
                	engine.presenceUserList=","+presencecontactlist+engine.presenceUserList; 
                }
                else
                {
                	engine.presenceUserList=","+presencecontactlist+","+engine.presenceUserList; 
                }
                if(engine.presenceUserList.length()>0 && engine.presenceUserList.indexOf(",")>0) engine.saveSetting("presenceuserlist", engine.presenceUserList);
        	}

        	if (!engine.isPresenceAllowed())
            {
        		log(3,"WARNING,presence was disabled "+PhoneCore.toStr(PhoneCore.presenceSupport)+" "+PhoneCore.toStr(PhoneCore.presenceMode)+" "+PhoneCore.toStr(engine.presenceEnabled));
            	return false;
            }

            // presenceMode below 2 suspends presence while a call is in progress.
            if (PhoneCore.presenceMode<2 && engine.inCall)
            {
            	log(3,"EVENT,skip presence because in call");
            	return false;
            }

            if(engine.serverType == 1 && engine.isGateway && engine.gateway!=null)
            {
                log(3,"EVENT,skip presence  for gateways");
                return false;
            }
            
        	// The subscribe request goes out only with a running stack, a non-empty list and the
        	// engine able to send.
        	if ((callManager != null) && (engine.presenceUserList.length() > 0) && engine.canSendRequests())
        	{
                log(5,"EVENT,apicall API_CheckPresence check: "+engine.presenceUserList);
                callManager.sendRequest(27,null,-1,"","");
                return true; 
        	}
            log(5,"EVENT,apicall API_CheckPresence will be handled later: "+engine.presenceUserList);
        }
        catch (Throwable err)
        {
        	engine.onError(1,"API_CheckPresence",err);
        }
        
    	return ret;
    }
    

	/**
	 * Idle means no call target is pending and the engine reports no active calls. A missing
	 * engine counts as idle; a pending target counts as busy even during shutdown.
	 */
	public final boolean isIdle()
	{
		if(engine==null)return true;
		
		if(engine.pendingCallTarget.length() >0) return false;
		if(PhoneCore.shutdown)return true;
        return !engine.hasActiveCalls();
	}

    
	/**
	 * Same list handling as checkPresence but for the BLF list, sending request 35. The only gate
	 * is blfMode; there are no in-call or gateway checks.
	 */
	public final boolean checkBLF(String blfcontactlist)
	{
		if(engine==null)return false;

		boolean ret=false;
		 
		try 
		{
			engine.apiUsed=true;
	    	engine.lastApiCall=PhoneCore.getTickCount();
	    	    	
			if(PhoneCore.blfMode<=0)
			{
		    	log(3,"WARNING,blf not allowed");
		    	return false;
			}
			
			if(blfcontactlist.length() <=0) blfcontactlist=engine.blfUserList;
	    	if(blfcontactlist.length() <=0)
	    	{
		    	log(3,"WARNING,missing userlist");
	        	return false; //nemeni sa, nic nerobi  						
	    	}
	    	
			//test na zmenu
	        log(5,"EVENT,apicall API_CheckBLF: "+blfcontactlist);
	        	
	        // Only a changed list is rewritten, with the same whole-entry removal and prepend as
	        // the presence list.
	        if((!blfcontactlist.equals(engine.blfUserList)))
	        {
	           //vymazat, ak tam uz je elementem
	           if((engine.blfUserList.length() > 0) && (engine.blfUserList.indexOf(","+blfcontactlist+",")>=0)) engine.blfUserList=engine.replace(engine.blfUserList,","+blfcontactlist+",",",");
	           
	           if((engine.blfUserList.length() > 0) && (engine.blfUserList.charAt(0)==','))         	
	           {
	           		engine.blfUserList=","+blfcontactlist+engine.blfUserList; 
	           }
	           else
	           {
	           		engine.blfUserList=","+blfcontactlist+","+engine.blfUserList; 
	           }
	           
	           if((engine.blfUserList.length() > 0) && (engine.blfUserList.indexOf(",")>0)) engine.saveSetting("blfuserlist", engine.blfUserList);
	        }

	        // Returns true only after the request is sent; otherwise ret stays false.
	        if((callManager != null) && (engine.blfUserList.length()>0) && engine.canSendRequests())
	        { 
	            callManager.sendRequest(35,null,-1,"","");         		 
	            return true; 
	        }  
	      
		} 
		catch (Throwable err) 
		{
        	engine.onError(1,"API_CheckBLF",err);
		}
		 return ret;
	}
	
	//------------------------common------------------------------------------------------------------------------------------------
	

    public static String emptyValue() 
    {
        return ""; // the bin directory: none on this platform
    } 
	
    /**
     * Returns 0 when the stack is not running or the count query throws.
     */
    public final int getCurrentConnectedCallCount() 
    {
    	try
        {
        
	    	if(callManager==null)return 0;
	    	return callManager.getConnectedCallCount();
    	} 
    	catch (Throwable err) 
		{
        	PhoneCore.reportError("ERROR: API_GetCurrentConnectedCallCount",err);
        	return 0;
		}
    }
    
	/**
	 * Creates the engine if needed, clears the suspended, terminated and stop flags, and sets
	 * pendingRingTimeout so that the next processTick calls initialize. The stack is not started
	 * here. A license level of 30 or less together with restrictApi refuses the call.
	 */
	public final boolean startStack() 
	{
		try
		{
	    	log(5 ,"EVENT,apicall API_StartStack");
	    	
	    	try
	    	{
		        if (engine==null) 
		        {
		        	engine=new PhoneCore(context,settings);
		        	engine.setApi(this);
		        	log(4 , "EVENT,common initialized1");
		        }
	    	}
	        catch (Throwable err)
	        {
	       		// If creating the engine fails, engine stays null; the next line then throws into
	       		// the outer catch, which returns false.
	       		PhoneCore.reportError("err7478",err);
	        }
	        
	        engine.shutdownPending=false;
	    	
	        if (engine.licenseLevel <=30 && PhoneCore.restrictApi)
	    	{
	            log(1,"ERROR,api not allowed");
	    		return false;
	    	}
	        
	        engine.suspended=false;
	        engine.terminated=false;
	    	engine.apiUsed=true;

	        engine.stopPending=false;
	    	engine.startRequestTime=PhoneCore.getTickCount();
	    	engine.lastApiCall=PhoneCore.getTickCount();

	    	pendingRingTimeout=true;
	        
		} 
		catch (Throwable err) 
		{
			PhoneCore.reportError("ERROR: err545435",err);
			return false;
		}
        
		return true;
	}

	/**
	 * Decides whether the SIP stack should be reset before a call. There is no reset without a
	 * global request or an engine report, none within 20 s of the last reset or 10 s of a failed
	 * reset, none during a call or with pending calls, and none once the counter has passed 25. A
	 * true result blocks calls for 7 s, counts the reset and marks the stack not ready.
	 */
	public final boolean shouldResetBeforeCall()
	{
        try
    	{
        	if(engine==null)return false;

        	if(!PhoneCore.resetRequested)
        	{
        		if(!engine.isResetNeeded(true,false))return false;  
        	}
    		
        	// The counter starts again once an hour has passed since the last reset, so a quiet
        	// hour re-enables resets.
        	if(engine.lastResetTime!=0 && PhoneCore.getTickCount() - engine.lastResetTime > 60*60*1000)
          	{
          		engine.resetCount=0;
          	}

        	//stop after 25 resets per hour
          	if(engine.resetCount > 25)
          	{
          		return false;
          	}
          	
        	if(engine.lastResetTime!=0 && PhoneCore.getTickCount() - engine.lastResetTime < 20*1000)
        	{
        		return false;
        	}
        	
          	if(engine.lastResetFailTime!=0 && PhoneCore.getTickCount() - engine.lastResetFailTime < 10*1000)
          	{
          		return false;//no resets on resetfailed
          	}

          	if(engine.inCall)return false ; //no resets during call
         
          	if(engine.hasPendingCalls())return false ; //no resets when calls pending

          	log(2 , "EVENT, need sipstack reset before call");

          	engine.callsDisabledUntil=PhoneCore.getTickCount() + 7000;//disable calls 7 second by now
          	
    		PhoneCore.resetRequested=false;
    		engine.resetCount++;
    		engine.lastResetTime=PhoneCore.getTickCount();
    		engine.stackReady=false;

    		return true;
    	}
    	catch (Throwable err) 
		{
        	PhoneCore.reportError("ERROR: API_ShouldResetBeforeCall",err);
        	return false;
		}
 	
	}
	
	//------------------------contacts------------------------------------------------------------------------------------------
	
    
    public final String getContactName(String id) 
    {
        try 
        {
            if(engine==null) return "";
            // Returns the contact's name, or '' when there is no engine, no such contact, or the
            // lookup throws.
            Contact cc=engine.findContact(id);
            if(cc!=null) return (cc.name); 
        } 
        catch (Throwable err) 
        {
        	engine.onError(3,"API_GetContactName",err);
        }
        return "";    	
    }

    public final String getContactPhone(String id) 
    {
        try 
        {
            if(engine==null) return "";
            Contact cc=engine.findContact(id);
            if(cc!=null) return (cc.phone); 
        } 
        catch (Throwable err) 
        {
        	engine.onError(3,"API_GetContactPhone",err);
        } 
        return "";    	
    }

    public final String getContactSpeedDial(String id) 
    {
        try 
        {
            if(engine==null) return "";
            Contact cc=engine.findContact(id);
            if(cc!=null) return (cc.speedDial); 
        } 
        catch (Throwable err) 
        {
        	engine.onError(3,"API_GetContactSpeedDial",err);
        } 
        return "";    	
    }
    
    public final String getContactSip(String id) 
    {
        try 
        {
            if(engine==null) return "";
            // Same lookup as the other getters, returning the SIP URI field.
            Contact cc=engine.findContact(id);
            if(cc!=null) return (cc.sipUri); 
        } 
        catch (Throwable err) 
        {
        	engine.onError(3,"API_GetContactSIP",err);
        } 
        return "";    	
    }

    //------------------------sw reg api------------------------------------------------------------------------------------------
    

	public final boolean register()
	{
		// Only sets flags: configReload asks for the configuration to be reread, and
		// autoRegisterPending makes processTick call registerAsync. A license level of 20 or less
		// refuses.
		try 
		{
	    	log( 5,"EVENT,apicall API_Register");

	        if (engine==null) return false;
	        
	    	if (engine.licenseLevel<=20)
	    	{
	            log(1,"ERROR,api not allowed");
	    		return false;
	    	}

	        engine.stopPending=false;
	        engine.configReload=true;//config needs reload
	    	engine.startRequestTime=PhoneCore.getTickCount();

	    	engine.apiUsed=true;
	    	engine.lastApiCall=PhoneCore.getTickCount();

	    	autoRegisterPending=true;
		} 
    	catch (Throwable err) 
		{
    		PhoneCore.reportError( "ERROR: err5445115",err);
    		return false;
		}
		return true;
	}

	//------------------------stack identity------------------------------------------------------------------------------------------
    
	public final String getLocalAddress() 
	{
		try
		{
	        // The engine is created on demand, so the address can be read before any start call.
	        if (engine==null)
	        {
	        	engine=new PhoneCore(context,settings);
	        	engine.setApi(this);
	        	log(4 , "EVENT,common initialized1");
	        }
		} 
		catch (Throwable err) 
		{
    		PhoneCore.reportError("yu45ft34b",err);
		}
        
        if(engine==null) return "";
        
    	engine.lastApiCall=PhoneCore.getTickCount();
    	engine.apiUsed=true;
    	
    	// A configured suffix is appended after a space.
    	if (PhoneCore.addressSuffix.length()>0)
    	{
    		return engine.localAddress + " " + PhoneCore.addressSuffix;
    	}
    	else return engine.localAddress;
    }

	public final int getLineCount() 
	{
    	if(engine!=null)  return engine.lineCount;
    	else return 0;
     }



	
	public int [] cpuLoadHistory;
	
	
	public String authUser2 = "";
	
	public boolean autoReconnect = true;


	int eventCount = 0;


 	public long startTime = 0;  
 	boolean busy = false;
	public long lastCheckTime = 0; 
	
	String pendingHost = "";
	
	
	boolean busy2 = false;
	String callDestination = "";
	String fromTag = "";
	
	boolean audioDevicePending = false;
	int lastErrorCode = -9;
	
	
	int chatState = 0;
	String lastChatStatus = "";
	

	/**
	 * Parses one contact line; only a successful parse adds the contact and bumps
	 * contactsChangedTime, so an invalid line changes nothing.
	 */
	public final boolean addContact(String line) {

		try {
			
			if(engine==null) return false;	
			if(engine.contacts == null) return false;	

			Contact m = new Contact(engine);
			if(m.parse(line)) {
				engine.contacts.add(m); 
				engine.contactsChangedTime = PhoneCore.now();
				return true;
			}
			
		} catch (Throwable ee) { engine.logException(3,"API_AddContact", ee); }
		
		return false;
	}


	/**
	 * Sends command 18 to the stack. Without a stack, or when the send throws, the result is
	 * false.
	 */
	public final boolean requestRefresh() { 
		
		try {
			if(callManager!=null) {
				callManager.sendCommand(18, null, -2, "", "");
				return true;
			}
		}catch (Throwable e) { }
		return false;
	}
	

	/**
	 * Removes the first contact whose address exactly equals sipaddr. The iterator's remove is
	 * used so the list can be changed while it is walked; contacts with the same address further
	 * on are kept.
	 */
	public final boolean removeContact(String sipaddr) { 

		try {
			
			if(engine==null) return false;	
			if(engine.contacts == null) return false;	
			
			for (Iterator<Contact> iterator = engine.contacts.iterator(); iterator.hasNext();) {
	            Contact contact = iterator.next();
				if(contact!=null && contact.address.equals(sipaddr)) { 
					iterator.remove();
					engine.contactsChangedTime = PhoneCore.now(); 
					return true;
				}
			}
			
		} catch (Throwable ee) { engine.logException(3,"API_DelContact", ee); }
		
		return false;
	}

	
	/**
	 * Returns the contact's text form, or '' when it is not found.
	 */
	public final String getContactInfo(String target) {

		try {
			
			if(engine==null) return "";	
			
			Contact c = engine.findContact(target);
			if(c!=null) return c.toText();
			
		} catch (Throwable e) { engine.logException(3,"API_GetContact",e); }
		
		return "";
	}
	
	
	/**
	 * Unregisters the default line with command 16. When the registration is established and the
	 * stack has been quiet, it waits up to unregisterWaitMs for the stack to confirm. It returns
	 * true at once when not registered, or when an unregister deadline set within the last 10
	 * minutes is still ahead. Afterwards it drops the cached proxy and contact route when no
	 * callerId is set, and sends command 18 when a wait time is configured.
	 */
	public final boolean unregister() { 
		
		final boolean[] success = { false };
		
		try {
			
			if(engine==null) return false;	
			log(5,"EVENT,apicall API_Unregister");
			
			try {	
				if(engine!=null) {
					if(!engine.registered) return true;
					// an unregister deadline set within the last 10 minutes is still pending
					if(engine.unregisterDeadline!=0 && PhoneCore.now()<engine.unregisterDeadline && PhoneCore.now()>engine.unregisterDeadline-600000) return true;
					
					engine.unregisterRequested = true;
					log(3,"EVENT,Applet unregister");
				}
	
				// Pending items are flushed and settings saved before the unregister goes out.
				checkCallTimeout();
	
				if(engine!=null) engine.cancelTimers();
				
				if(callManager!=null) {
					callManager.unregisterDone=false; 
					engine.unregisterTime = PhoneCore.now();
					callManager.sendCommand(16, null, defaultLine, "", "");
					success[0] = true;
				}
								
			} catch (Throwable e) { engine.logException(1,"API_Unregister1",e); }
			
			try {
				engine.pendingUnregister = true;
				// 351 is recorded only when no stop code is set yet, so an earlier reason wins.
				if(engine.stopCode<=0) engine.stopCode = 351; 
			} catch (Throwable e) { engine.logException(1,"API_Unregister2",e); }

			int stp = 10;
			if(success[0]) {
				try {
					// Waits only when the stack has had no activity for over 13 s and chatState is
					// below 10; with recent traffic the unregister is left to finish by itself.
					if(callManager!=null && engine.registered && engine.registeredAt!=0 && engine.unregisterWaitMs>0 && chatState<10 && callManager.transport!=null && (callManager.lastActivityTime==0 || (PhoneCore.now()-callManager.lastActivityTime>13000))) {
						log(5,"EVENT,wait for unreg");
						// The number of steps is unregisterWaitMs/50 with 52 ms sleeps; 2000 ms
						// gives 40 steps, about 2.1 s at most. It stops early on confirmation or
						// when chatState reaches 10.
						for (int i = 0; i < engine.unregisterWaitMs/50 && callManager!=null && !(callManager.unregisterDone) && chatState<10; i++) {
							engine.sleep(52);
						}
					}
				} catch (Throwable ee) { engine.logException(1,"API_Unregister3",ee); }
			}
			
			// Without a fixed callerId, the cached proxy and contact route are dropped so that the
			// next registration recomputes them.
			if(callerId.length()<=0) {
				contactRoute = "";
				contactHost = "";
				authAlgorithm = 0;
				authUser2 = "";
				authRealm = "";
				proxyPort = 0;
			}
			
			try { if(callManager!=null && engine.unregisterWaitMs>0) {
				stp=11; callManager.sendCommand(18, null, defaultLine, "", ""); 
			}
			} catch (Throwable ee) { engine.logException(1,"API_Unregister ("+PhoneCore.toStr(stp)+")",ee); }

			log(5,"EVENT,unregister event finished");
			return true;
			
		} catch(Throwable e) { return false; }
	} //API_Unregister


	/**
	 * Returns 'Unknown' when the contact is not found, while getContactPresenceText returns ''.
	 */
	public final String getContactPresence(String target) {
		
		try {

			if(engine==null) return "";	
			
			Contact c = engine.findContact(target);
			if(c!=null) return c.presence; 

		} catch (Throwable e) { engine.logException(3,"API_GetContactPresence",e); }
		
		return "Unknown";
	}	
	
	
	/**
	 * Marks the engine as exiting and picks an exit mode when none is set: 5 under autoRun, else
	 * 2. Mode 0 or less returns before stopping. Otherwise it calls stop; modes below 3 return
	 * right after, modes 3 and 4 return a little later, and mode 5 or above ends the process with
	 * System.exit.
	 */
	public final void exitApp()
	{
		
		try {
			
			if(engine!=null) {
				engine.exiting = true;
				engine.exitRequested = true;
				log(5,"EVENT,apicall API_Exit "+PhoneCore.toStr(engine.exitMode));
				log(3,"EVENT,Applet exit");
			}
			
			if(engine!=null && engine.exitMode<0) {
				if(PhoneCore.autoRun) engine.exitMode = 5;
				else engine.exitMode = 2;
			}
			
			if(engine!=null && engine.exitMode<=0) return;
			
			int exitCode = 2;
			String exitMsg = "";
			if(engine!=null) {
				exitCode = engine.exitMode;
				exitMsg = engine.exitMessage;
			}
			
			if(exitCode<0 && PhoneCore.autoRun) exitCode = 5;
			
			try {
				stop(PhoneCore.exitStopCode);

				// If stop throws, the exception is swallowed and the mode checks below still run.
				if(exitCode<3) return;
				
			} catch (Throwable eee) { }
			
	        if(exitCode>2 && exitCode!=5) { 
	        	if(PhoneCore.quietExit) {
	        	} else {
	        	}
	        }
	        
			if(exitCode<5) return;
	        else {
	        	System.exit(0);
	        }
			
		} catch (Throwable e) { }
		
	} //API_Exit
	
	
	public final String getContactPresenceText(String target) {

		try {
			
			if(engine==null) return "";	
			
			Contact c = engine.findContact(target);
			if(c!=null) return c.presence; 

		} catch (Throwable e) { engine.logException(3,"API_GetContactPresenceStr",e); }
		
		return "";
	}


	/**
	 * Runs exitApp and then ends the process in every case, including modes where exitApp returned
	 * without exiting.
	 */
	public final void exitNow()
	{
		
		try {
			if(engine!=null) log(5,"EVENT,apicall API_ExitEx");
		} catch (Throwable e) { }
		
		exitApp();

		try {
	        System.exit(0);
		} catch (Throwable e) { }
		
	} //API_ExitEx


	/**
	 * Returns defaultLine when it is positive, else -1; nothing is looked up in the stack.
	 */
	public final int getLine() {

		try {
			if(engine!=null) { log(5,"EVENT,apicall API_GetLine"); }

			if(defaultLine>0) return defaultLine;
			
		} catch (Throwable e) { engine.logException(1,"API_GetLine",e); }
		
		return -1;
	}


	/**
	 * Parses one contact per CR- or LF-separated line. The existing list is cleared only when the
	 * first valid line is parsed, so input without a valid line keeps the old contacts. The
	 * appended CRLF makes sure the last line is processed too. Contact mode must be on.
	 */
	public final boolean saveContacts(String contacts) {

		try {
			
			if(engine==null) return false;	
			if(engine.contacts == null) return false;	
			if(engine.contactsMode<=0) return false;	
			
			contacts += ("\r\n");
			
			int count = 0;
			StringBuilder current = new StringBuilder();
			Contact m;
			for (int i = 0; i < contacts.length(); i++) {
				if(contacts.charAt(i)=='\r' || contacts.charAt(i)=='\n') {
					m = new Contact(engine);
					if(m.parse(current.toString())) {
						if(count==0) engine.contacts.clear(); 
						engine.contacts.add(m);
						count++;
					}
					current.setLength(0);
				}
				else current.append(contacts.charAt(i));
			}
			
			if(count>0) {
			engine.contactsChangedTime = PhoneCore.now();
			return true;
			}
			
		} catch (Throwable e) { engine.logException(3,"SaveContacts",e); }
		
		return false;
	}


	/**
	 * On first use, creates a local TCP server of type 4 that listens on videoServerPort, or 63100
	 * when none is set; listen's result becomes the port. Returns a loopback rtsp URL with that
	 * port, the static stream id and an extension taken from the call's container: mp4 for 'MPEG',
	 * 3gp otherwise. A port of 0 or less gives ''.
	 */
	public final String getVideoPlaybackAddress() { 

		if(engine.videoServer==null) {
			try {
				log(5,"EVENT, create new rtsp video server from get addr");
				engine.videoServer = new SimpleTcpServer(engine,null);
				engine.videoServer.serverType = 4;
				if(engine.videoServerPort<=0) engine.videoServerPort = 63100;
				engine.videoServerPort = engine.videoServer.listen(engine.videoServerPort);
			}
			catch (Throwable ex) { engine.logException(4,"API_GetVideoRTPAddrForPlayback1",ex); return ""; }
		}
		
		if(engine.videoServerPort<=0) return "";

		String r = "rtsp://127.0.0.1:"+PhoneCore.toStr(engine.videoServerPort)+"/mizudroid"+PhoneCore.toStr(PhoneCore.videoStreamId)+"."+(getVideoContainer().equals("3GP")?"3gp":"mp4");
		log(5,"EVENT,apicall API_GetVideoRTPAddrForPlayback ret "+r);
		return r;
	}


	/**
	 * Sends the text through conference(-2, t, true), so t is treated as an account to add.
	 */
	public final boolean postMessage(String t) {

		return conference(-2, t, true);
	}


	/**
	 * If no data is there yet but commandDataTime was stamped less than 1.5 s ago, it polls every
	 * 10 ms, at most 150 times and 1.5 s in total, until data arrives or the stamp is cleared.
	 * Then it returns whatever commandData holds, possibly ''.
	 */
	public final String pollCommandData() {
		if(engine==null) return "";
		
		if(!(engine.commandData.length()>0) && engine.commandDataTime != 0 && PhoneCore.now()-engine.commandDataTime<1500 && PhoneCore.now()-engine.commandDataTime>=0) {
			long a = PhoneCore.now();
			for (int i = 0; i < 150; i++) {
				if(!(PhoneCore.now()-a<=1500)) break;
				if(engine.commandData.length()>0 || engine.commandDataTime == 0) break;
				PhoneCore.pause(10);
			}
		}
		
		return engine.commandData;
	} //pollCommandData


	/**
	 * Checks server, username, password, block and license key in that order and logs the first
	 * failure. If all pass, it sets the status 'Chat' before and after initialize. Returns true
	 * whenever the engine exists, even if a check failed; msg is only logged.
	 */
	public final boolean startChat(String peer) {

		try {
			
			if(engine!=null) {
				log(5,"EVENT,apicall API_ChatX "+peer);
				engine.updateState(false,271);
				
				try {
					String msg = "";
					
					if(server.length()<2 && PhoneCore.fixedServer.length()<=0) { msg = ("ERROR,no server selected (5)"); log(1,msg); }
					else if(username.trim().length()<=0 && authUser.trim().length()<=0 && PhoneCore.authToken.length()<=0) { msg = ("ERROR,invalid username"); log(1,msg); }
					else if(password2.trim().length()<=0 && PhoneCore.authToken.length()<=0 && engine.storedPassword.length()<=0) { msg = ("ERROR,invalid password"); log(1,msg); }
					else if(engine.isBlocked()) { msg = (engine.blockMessage+" ("+PhoneCore.toStr(engine.blockCode)+")"); log(1,msg); }
					else if(!engine.keyRequired || engine.licenseKey.length()>=2) { 

						setChatStatus("Chat");

						initialize();

						setChatStatus("Chat");
					}
					else { msg = ("ERROR, enter your key first"); log(1,msg); }

				} catch (Throwable e) { engine.logException(1,"phone.chat",e); }
				engine.lastApiCallTime = PhoneCore.now();
				engine.apiActive = true; 
				return true;
			}
			
		} catch (Throwable e) { engine.logException(1,"API_Chat",e); }
		
		return false;
	} //API_Chat


	/**
	 * Sends 'STATUS,-1,<text>' only when the text changed, translated when uiMode is below 2.
	 * lastChatStatus keeps the untranslated text, so repeats are suppressed whatever the language.
	 */
	public final void setChatStatus(String m) 
	{
		
		try { 
			if(m.length()>0 && !lastChatStatus.equals(m)) {
				lastChatStatus = m; 
				if(engine.uiMode<2) m = engine.translate(m);
				engine.sendEvent("STATUS,-1,"+m); 
			}
		} catch (Throwable e) { }
	}

	/**
	 * Reads the remote SDP. A video media line with port 0 means video was declined; any other
	 * video line means video is active. indexOf must be above 0, so only a line that follows a
	 * newline is found.
	 */
	public final boolean hasVideo() {

		if(engine!=null) {
			if(callManager==null) return false;	
			
			if(!callManager.hasActiveCall(-2)) return false;
			if(engine.remoteSdp.length()<20) return false;
			if(engine.remoteSdp.indexOf("\nm=video 0 ") > 0 ) return false;
			if(engine.remoteSdp.indexOf("\nm=video ") > 0 ) return true;
		}

		return false;
	}

	public final String getStatusText() {
		if(engine==null) return "";
		return engine.statusText;
	}

	/**
	 * True when the engine's current account equals this API's username, either bare or as
	 * username@server, ignoring case.
	 */
	public final boolean checkRegistrationState() {
		if(engine==null) return false;
		
		return isSameAccount(engine.currentAccount);
	}

	
	/**
	 * Sends command 38 when the stack exists; without a stack it returns false.
	 */
	public final boolean unsubscribe() { 

		final boolean[] success = { false };
		
		try {
			if(engine==null) return false;	
			engine.apiActive = true;
			engine.lastApiCallTime = PhoneCore.now();
			if(callManager!=null) {
				log(5,"EVENT,apicall API_Unsubscribe");
				callManager.sendCommand(38, null, -1, "", "" );
				success[0] = true;
			}
		} catch (Throwable e) { engine.logException(1,"API_Unsubscribe",e); }
		
		return success[0];
	} 	//API_Unsubscribe
	

	/**
	 * Concatenates each contact's text form. It returns null, not '', when contacts are off or the
	 * list is missing, and '' without an engine.
	 */
	public final String getContacts() {

		try {
			
			if(engine==null) return "";	
			if(engine.contacts == null || engine.contactsMode<=0) return null;	
			
			StringBuilder r = new StringBuilder();
			Contact m;
			for (Iterator<Contact> iterator = engine.contacts.iterator(); iterator.hasNext();) {
	            m = iterator.next();
				if(m!=null) r.append(m.toText());
			}
			
			return r.toString();
			
		} catch (Throwable e) { engine.logException(3,"API_GetContacts", e); }

		return "";
	}
	

	/**
	 * Only sets audioDevicePending; processTick later clears it and logs the request.
	 */
	public final boolean setAudioDevice() { 

		try {
			
			if(engine==null) return false;	
			log(5,"EVENT,apicall API_AudioDevice");
			engine.lastApiCallTime = PhoneCore.now();
			audioDevicePending = true;
			return true;
			
		} catch (Throwable e) { engine.logException(1,"API_AudioDevice",e); }
	
		return false;
	} //API_AudioDevice


	public final boolean showLog() {

		try {
			
			if(engine!=null) { log(5,"EVENT,apicall API_ShowLog"); }

			return true;
			
		} catch (Throwable e) { engine.logException(1,"API_ShowLog", e); }
		
		return false;
	}


	/**
	 * Returns the queued events and clears the queue in one step under the queue's lock, so events
	 * added at the same time go to the next poll. Block and license-key problems are returned as
	 * text in place of events.
	 */
	public final String poll() {

		try {
			
			if(engine==null) return "";	
			
			if(engine.isBlocked())
			{
				log(1,engine.blockMessage+" ("+PhoneCore.toStr(engine.blockCode)+")");
				return engine.blockMessage+" ("+PhoneCore.toStr(engine.blockCode)+")";
			}
			if(engine.keyRequired && engine.licenseKey.length()<2)
			{
				log(1,"ERROR, enter your key first");
				return "ERROR, enter your key first";
			}
				
			engine.lastApiCallTime = PhoneCore.now();
			// A negative pollerType sets pollerState to 3 on every poll.
			if(engine.pollerType<0) engine.pollerState = 3; 
			
			if(engine.eventQueue!=null && engine.eventQueue.length()>0) 
			{
				String ret;
				synchronized(engine.eventQueue) {
		        	ret = engine.eventQueue.toString();
		        	engine.eventQueue.setLength(0);
				}
				if(engine.traceLevel >= 9) log(9,"EVENT,"+"API_Poll ret: "+ret);
	        	return ret;
			}

			return "";
			
		} catch (Throwable e) { engine.logException(1,"API_Poll ",e); }
		
		return "ERROR, error on poll";
	} //API_Poll


	/**
	 * Raises chatState to at least 7, then waits up to 30 times 100 ms for it to pass 10. An
	 * exception counts as ready.
	 */
	public final boolean waitForReady() {
		
		try {
			if(this.chatState<7) this.chatState = 7;
			  
			for (int i = 0; i < 30; i++) {
				if(this.chatState>10) return true;
				
				PhoneCore.pause(100);
			}

			return this.chatState>10;

		} catch (Throwable e) { }

		return true;
	}


	/**
	 * Moves keepAliveUntil 7 s ahead of now.
	 */
	public final void extendTimeout() {
		if(engine==null) return;
		engine.keepAliveUntil = PhoneCore.now() + 7000;
	}


	/**
	 * Releases cached devices A to D when audioMode is 2 or above 3, and closes E and F when
	 * audioMode is 3 or above. Each group has its own try, so a failure in the first group does
	 * not stop the second, although it does skip the rest of its own group.
	 */
	public final void unloadAudioDevices() {
		try {
			       if((engine.audioMode==2 || engine.audioMode>3) && engine.cachedDeviceA!=null) {
		    	   	log(5,"EVENT,unload cached audio device a");
		        	   engine.cachedDeviceA.release(); engine.cachedDeviceA = null;
		           }

		           if((engine.audioMode==2 || engine.audioMode>3) && engine.cachedDeviceB!=null) {
		    	   	log(5,"EVENT,unload cached audio device b");
		        	   engine.cachedDeviceB.release(); engine.cachedDeviceB = null;
		           }
		           
		           if((engine.audioMode==2 || engine.audioMode>3) && engine.cachedDeviceC!=null) {
		    	   	log(5,"EVENT,unload cached audio device c");
		        	   engine.cachedDeviceC.release(); engine.cachedDeviceC = null;
		           }

		           if((engine.audioMode==2 || engine.audioMode>3) && engine.cachedDeviceD!=null) {
		    	   	log(5,"EVENT,unload cached audio device d");
		        	   engine.cachedDeviceD.release(); engine.cachedDeviceD = null;
		           }
		      } catch (Throwable eee) { }
		try {
		               if((engine.audioMode==3 || engine.audioMode>3) && engine.cachedDeviceE!=null) {
		            	   log(5,"EVENT,unload cached audio device e");
		               	   engine.cachedDeviceE.close(); engine.cachedDeviceE = null;
		                  }

		               if((engine.audioMode==3 || engine.audioMode>3) && engine.cachedDeviceF!=null) {
		            	   log(5,"EVENT,unload cached audio device f");
		               	   engine.cachedDeviceF.close(); engine.cachedDeviceF = null;
		                  }
		      } catch (Throwable eee) { }
	}


	final String getServer() {
		return server; 
	} 


	/**
	 * Returns a stored SIP request (msgtype 0 or less) or response (msgtype above 0). id 1 to 4
	 * picks one of the numbered copies and any other id the latest one. The line's copy is used
	 * first; the engine's shared copy is used when the line has none or no line applies. A text
	 * error is returned when nothing is found.
	 */
	public final String getSipMessage(int line, int msgtype, int id) {
		
		String r = "";
		
		try {
			
			if(engine==null) return r;
			
			CallLine ep = null;
			if(line>0 && callManager!=null) {
				ep = callManager.getEndpoint(line, false);
				// A lookup that returns a different line number is discarded, so another line's
				// message is never reported as this line's.
				if(ep.line!=line) {
					ep=null;
			  log(5,"EVENT,ep line doesnt match");
				}
			}
			
			log(5,"EVENT,apicall API_GetSIPMessage "+PhoneCore.toStr(line)+"/"+PhoneCore.toStr(msgtype)+"/"+PhoneCore.toStr(id)+" "+(ep==null?"common":("ep_"+engine.formatCallId(ep.callId))));
			
			r = "";
			
			if(ep != null) {
				if(msgtype<=0) {
					switch(id) {
					case 1: r = ep.requestMessageId1; break;
					case 2: r = ep.requestMessageId2; break;
					case 3: r = ep.requestMessageId3; break;
					case 4: r = ep.requestMessageId4; break;
					default: r = ep.requestMessage; break;
					}
				} else {
					switch(id) {
					case 1: r = ep.responseMessageId1; break;
					case 2: r = ep.responseMessageId2; break;
					case 3: r = ep.responseMessageId3; break;
					case 4: r = ep.responseMessageId4; break;
					default: r = ep.responseMessage; break;
					}
				}
			}
			
			if(r.length()<=0) {
				if(msgtype<=0) {
					switch(id) {
					case 1: r = engine.requestMessageId1; break;
					case 2: r = engine.requestMessageId2; break;
					case 3: r = engine.requestMessageId3; break;
					case 4: r = engine.requestMessageId4; break;
					default: r = engine.requestMessage; break;
					}
				} else {
					switch(id) {
					case 1: r = engine.responseMessageId1; break;
					case 2: r = engine.responseMessageId2; break;
					case 3: r = engine.responseMessageId3; break;
					case 4: r = engine.responseMessageId4; break;
					default: r = engine.responseMessage; break;
					}
				}
			}

			if(r.length()<=0) r = "ERROR: SIP message not found";
			
		}
		catch (Throwable e) { engine.logException(1,"API_GetSIPMessage",e); r = "ERROR: software error"; }
		
		return r;
	}


	public final String localize(String key, String val) {
		
		if(engine!=null) return engine.lookupString(key, val);
		return val;
	} 



	/**
	 * Picks the first non-empty of overrideServer, defaultServer, server, contactHost and, unless
	 * permanenthost is set, config value 8117. Tunnel transport (mode 3) with a tunnelServer of 3
	 * or more characters overrides all of these. A name in parentheses and any port are stripped:
	 * 'Name (host:5060)' becomes 'host'.
	 */
	public final String getServerHost(boolean permanenthost)
	{
		String ret = "";
		try {
			if(ret.length()<=0) ret = PhoneCore.overrideServer; 
			if(ret.length()<=0) ret = PhoneCore.defaultServer; 
			if(ret.length()<=0) ret = server;
			if(ret.length()<=0) ret = contactHost;
			if(permanenthost==false && ret.length()<=0) ret = engine.getConfigValue(8117, false);
			if(engine.transportMode==3 && PhoneCore.tunnelServer.length()>2) ret = PhoneCore.tunnelServer;
			if(ret.indexOf("(")>0) { ret = ret.substring(ret.indexOf("(")+1).trim(); ret = ret.substring(0,ret.length()-1).trim(); }
			if(ret.indexOf(":")>0) ret = ret.substring(0,ret.indexOf(":")).trim();
		} catch(Throwable e) { engine.logException(3,"phone.GetServerAddress",e); }
		return ret;
	}


	/**
	 * Levels 0 and 1 always pass. Higher levels are dropped when they exceed the engine's
	 * logLevel. Level 2 and up, or any level once logLevel is above 5, gets the ' [wpmain]' tag.
	 * Nothing is logged before the engine exists.
	 */
	public final void log(int level, String msg) {

		if(engine!=null) {
			if(level>1 && level>engine.logLevel) return;
			if(level>=2 || engine.logLevel>5)
				msg += " [wpmain]";
			engine.writeLog(level, msg, false);
		}

	}


	/**
	 * Null or blank input is ignored, so callers can pass optional values without erasing the
	 * current server.
	 */
	final void setServerAddress(String address) {
		if(address==null) return;
		if(address.trim().length()<=0) return;
		server = address;
	} 


	/**
	 * type 0 passes false as the second argument to setLoudspeaker and any other type passes true.
	 * The method returns true even without an engine.
	 */
	public final boolean setSpeaker(int type) {
		try {
			
			if(engine==null) return false;

			if(type==0) engine.setLoudspeaker(true, false); 
			else engine.setLoudspeaker(true, true); 
			
			engine.apiActive = true;
			engine.lastApiCallTime = PhoneCore.now();
		} catch (Throwable e) { }

		return true;

	}


	/**
	 * Negative types are made positive: 0 sets the microphone, 2 the sound volume, any other value
	 * the speaker. Each value goes through PhoneCore.toVolume.
	 */
	public final boolean setVolume(int type, int volume) {
		
		try {
			if(engine!=null) {
				log(5,"EVENT,apicall API_SetVolume");
				
				if(type<0) type*=-1;
				
				if(type<=0) engine.micVolume = PhoneCore.toVolume(volume);
				else if(type==2) engine.soundVolume = PhoneCore.toVolume(volume);
				else engine.speakerVolume = PhoneCore.toVolume(volume);
				return true;
			}
		} catch (Throwable e) { engine.logException(1, "API_SetVolume",e); }

		return false;

	} //API_SetVolume


@SuppressWarnings("WeakerAccess")

	public boolean enabled=false;
	/**
	 * Set by updateCallState each time it runs, even when there is no stack.
	 */
	public long	lastUpdateTime=0;
	/**
	 * Pending credentials stored by register3 under unrelated names: fromTag holds the server,
	 * pendingUsername the username, branchId the password, cseqNumber the auth name and
	 * contactHeader the display name; callId is read as the 'from' value. setCredentials and
	 * registerAsync read them and clear all but callId.
	 */
	String callId="", pendingUsername="", branchId="", cseqNumber="", contactHeader="";
	/**
	 * Queued call data for processTick: apiCode is the line and apiResult the video profile. -1
	 * means nothing is queued; addVideoNow also takes apiResult as its profile.
	 */
	int 		apiResult=-1,apiCode=-2;
	/**
	 * A non-empty value is a call waiting for processTick, which clears it before dialing. callEx
	 * and apiCall wait on it when another thread's call is still queued.
	 */
	String		pendingCallNumber="";
	/**
	 * Limits the call-duration log in updateCallState to one entry per 10 s.
	 */
	long		lastDurationLogTime=0;
	
	/**
	 * setCredentialsMD5 stores the given password here and compares it with boundName to notice an
	 * account change.
	 */
	String		bindingName="";
        	
	/**
	 * Configures voice recording. dest 'null' turns it off, 'localfile' selects mode 1, and an ftp
	 * or http URL selects mode 2, with the URL split into a folder URL and a file name. mode 0 on
	 * a line above 1 only reports whether a call is active, turning recording off when none is.
	 * mode 4 or above restores the saved mode, 3 when none was saved; other modes are stored as
	 * given. Needs license level 30 or more and a voice-record license.
	 */
	public final boolean voiceRecord(int mode, int lineNum, String dest)
    {
    	try
    	{
        	if (engine==null) return false;
            log(5,"EVENT,apicall API_VoiceRecord "+ PhoneCore.intToStr(mode) +" "+ PhoneCore.intToStr(lineNum)+" "+dest);
    				
    		if (engine.licenseLevel>=30 && PhoneCore.voiceRecordLicense>0) {  //API_VoiceRecord
        		engine.lastApiTime=PhoneCore.now();
        		dest = engine.resolveParam(dest, dest);
        		if (dest.equalsIgnoreCase("null")) engine.voiceRecordMode=0;
        		else if (dest.equals("localfile")) engine.voiceRecordMode=1;
        		else if (dest.length()>5 && (dest.indexOf("ftp")==0 || dest.indexOf("http")==0)) {
        			// split the remote url into its folder and the file name
        			if (dest.indexOf("ftp")==0) {
        				engine.voiceRecordFtpUrl=dest; log(5,"EVENT,voicerec ftp url a0: "+engine.voiceRecordFtpUrl);
        				// Splits at the last '/' or '\' from index 5 onward, so the scheme's own
        				// slashes are not taken as the split. Everything before the separator
        				// becomes the folder URL and everything after it the file name.
        				for(int k=dest.length()-1;k>=5;k--) {
        					if (dest.charAt(k)=='\\' || dest.charAt(k)=='/') {
	   			    			engine.voiceRecordFtpUrl=dest.substring(0,k);
	   			    			dest=dest.substring(k+1); 
	   			    			log(5,"EVENT,ftp url a: "+engine.voiceRecordFtpUrl+", file: "+dest); 
	   			    			break;
        					}
        				}
        			} else if (dest.indexOf("http")==0) {
        				engine.voiceRecordHttpUrl=dest;
        				for(int k=dest.length()-1;k>=6;k--) {
        					if (dest.charAt(k)=='\\' || dest.charAt(k)=='/') {
	   			    			engine.voiceRecordHttpUrl=dest.substring(0,k);
	   			    			dest=dest.substring(k+1); 
	   			    			log(5,"EVENT,http url a: "+engine.voiceRecordHttpUrl+", file: "+dest); 
	   			    			break;
        					}
        				}
        			}
        			// A URL with a file name raises the mode to at least 2 without lowering a
        			// higher mode.
        			if (dest.length()>0 && engine.voiceRecordMode<2) engine.voiceRecordMode=2;            			
        		}
        		if (dest.length()>0) engine.voiceRecordFile=dest;
        		
        		inCall=false;
        		if (mode==0 && lineNum>1) {
	    			if (callManager==null) return false;
	    			else if (callManager.lines==null) return false;
	        		else { 
	        			if (lineNum>0 && !callManager.hasActiveCall()) { 
			            	log(4,"EVENT,api_voicerec on no call in progress");
			            	engine.voiceRecordMode=0;
		   	        		inCall=false; 
	        			} else inCall=true;
	        			log(4,"EVENT,api_voicerec stopped "+ PhoneCore.intToStr(mode)+" "+ PhoneCore.intToStr(engine.voiceRecordMode)+" "+engine.voiceRecordFile);
	        			return inCall;
	        		}
        		} else {
        			if (mode>=4) {
        				// The first call with mode 4 or more remembers the current mode, or 3, and
        				// later calls restore it.
        				if (engine.savedVoiceRecordMode<=0) engine.savedVoiceRecordMode=engine.voiceRecordMode;
        				if (engine.savedVoiceRecordMode<=0) engine.savedVoiceRecordMode=3;
        				engine.voiceRecordMode=engine.savedVoiceRecordMode;
        			} else engine.voiceRecordMode=mode;
        			log(4,"EVENT,api_voicerec succeed "+ PhoneCore.intToStr(mode)+" "+ PhoneCore.intToStr(engine.voiceRecordMode)+" "+engine.voiceRecordFile);
        		} 
    		} else {
	            log(1,"ERROR,voice record not available with this license");
	            return false;
    		}
        	return true;
	         
        } catch (Throwable ex) { engine.logException(1, "API_VoiceRecord",ex); }
    	return false;
    }
		
	/**
	 * Queues a call for processTick. The destination, or accountName when it is empty, is
	 * resolved. If another thread's call is still queued, it waits up to 300 times 10 ms for
	 * processTick to take it. Video calls need license level 40. Returns true once the call is
	 * queued, not when it connects.
	 */
	public final boolean callEx(int lineNumber, String toExtension, int videoCall)
    {
    	try
    	{
    		if (engine!=null) log(5,"EVENT,apicall API_CallEx "+ PhoneCore.intToStr(lineNumber) + ","+toExtension+ ","+ PhoneCore.intToStr(videoCall));
        	if (engine==null) return false;
            if (engine.licenseLevel>20) {  //API_CallEx
            	if (videoCall>0 && engine.licenseLevel<40) {
                	log(1,"ERROR,video call not allowed with this license");
                	return false;
            	}
            	engine.apiActive=true;
            	engine.callCancelled = false;
        		engine.lastCallTime=PhoneCore.now();
        		engine.lastActivityTime=PhoneCore.now();
        		
                String tmp;
                if (toExtension.length()>0) tmp=toExtension; else tmp=accountName;
                tmp = engine.resolveParam(tmp, tmp);
                
                // wait a little for a call started from another thread to be picked up
            	if (pendingCallNumber.length()>0 && engine.callThreadId!=Thread.currentThread().getId()) {
                    log(1,"EVENT,waiting for previous call to init");
            		for(int j=0;j<300; j++) {
            			Thread.sleep(10);
            			if (pendingCallNumber.length()<=0) break;
            		}
            	}
            	// processTick passes apiCode as the line and apiResult as the profile to callNow.
            	apiResult=videoCall; apiCode=lineNumber;
	            pendingCallNumber = tmp;
            } else {
            	log(1,"ERROR,api not allowed");
            	return false;
            }
        	return true;
	
		} catch (Throwable ex) { engine.logException(1, "API_CallEx",ex); }
    	return false;
    }
    			
	/**
	 * Posts command 1 carrying the account and message on the chosen line. Line -2 is kept and
	 * other non-positive lines use defaultLine. A CHATREPORT event with the unresolved account is
	 * sent first, and a chatReportLevel above 3 is reset to 1 before it.
	 */
	public final boolean sendChat(int line, String account, String message)
    {
    	try
    	{
    		int linen=line;
    		if (engine!=null) log(5,"EVENT,apicall API_SendChat "+ PhoneCore.intToStr(linen) );
        	if (linen<=0) {
                if (linen==-2) { }
                else if (defaultLine>0) linen=defaultLine;
        	}
            initialize();
        	engine.apiActive=true;
            engine.notifyState(false, 27);
            if(PhoneCore.chatReportLevel>3) PhoneCore.chatReportLevel=1;
            engine.sendReport("CHATREPORT,"+PhoneCore.intToStr(linen)+","+account+",0,");
        	account = engine.resolveParam(account, account);
        	message = engine.resolveParam(message, message);
            if (callManager!=null) {
                callManager.postCommand(1,null,linen,account,message);
                log(1,"EVENT,Chat");
                return true;
            } else {
            	log(1,"ERROR,sip stack not started yet");
            	return false;
            }

        } catch (Throwable ex) { engine.logException(1, "API_SendChat",ex); }
    	return false;
    }
	
	/**
	 * flag true adds account to a conference, false removes it. With no calls, a non-empty account
	 * simply starts a call. With calls, a create dials the account first and then posts command 19
	 * on the line. A destroy finds the account's line and posts command 33 there. An empty account
	 * needs at least two calls and acts on the chosen line.
	 */
	public final boolean conference(int line, String account, boolean flag)
    {
    	try
    	{
            if (engine==null) return false;
    		if (engine!=null) {
                if (flag) log(5,"EVENT,apicall API_Conf create "+account);
                else log(5,"EVENT,apicall API_Conf destroy "+account);
    		}
            if (! engine.conferenceAllowed) {
            	log(1,"EVENT,Conference not allowed");
    			return false;
    		}
            if (PhoneCore.conferenceLicense <= 0) {
            	log(1,"EVENT,No license for conference");
            	return false;
            } 
    		if (flag) initialize();
    		if (this.callManager==null) {
        		log(1,"ERROR,sip stack not started yet");
        		return false;
    		}
    		
    		int linen=line;
    		if (linen<=0) {
    			if (linen==-2) {
    				
    			} else if (defaultLine>0) linen=defaultLine;
    		}
    		
    		if (account==null) account="";
    		account = account.trim();
    		account = engine.resolveParam(account, account);
    	
    		int callcount=callManager.getCallCount();
    		if (callcount<=0 && account.length()>0) {
    			log(2,"WARNING,No call in progress on conf request. Init as first call"); 
    			// No call yet: the account becomes the first call instead of a conference.
    			return callNow(-1,account,-1);
    		} else if (callcount<=0) { log(1,"WARNING,No calls in progress"); return false;}
    		else if (callcount<2 && account.length()<=0) { log(1,"WARNING,Only one call in progress"); return false;}
    		else {
        		log(3,"EVENT,init conference on line "+ PhoneCore.intToStr(linen) + " to " + account);
                engine.notifyState(false, 23);
                boolean ret1=false;
                if (account.length()>0) {
                    if (flag) {
                    	engine.lastTarget=account;
                        ret1 = callNow(-1,account,-1);
                    } else {
                    	// For a destroy, the line that carries the account replaces the chosen
                    	// line when one is found.
                    	CallLine cl = callManager.findLine(account);
                    	if (cl!=null && cl.lineNumber>0) linen=cl.lineNumber;
                    	ret1 = true;
                    }
                } else ret1=true;
    			if (ret1) {
    				if (flag) callManager.postCommand(19, null, linen, "", "");
    				else callManager.postCommand(33, null, linen, "", "");
    			}
    		}
    		updateCallState();
    		return true;
    		
    	} catch (Throwable ex) { engine.logException(1, "API_Conf",ex); }
    	return false;
    }
   
	/**
	 * Posts a mute change as command 7 on one line, or command 13 for line -2. '-1' fills the slot
	 * where muteEx passes the media type. Only muting updates engine.muted and muteCode; unmuting
	 * leaves them as they are.
	 */
	public final boolean mute(int line, boolean isMute)
    {
    	try {
    		if (engine!=null) log(5,"EVENT,apicall API_Mute "+ PhoneCore.intToStr(line));
    		
    		if (this.callManager==null) {
        		log(2,"ERROR,Not initialized");
        		return false;
    		}
    		
    		if (!callManager.hasActiveCall()) {
            	log(1,"ERROR,No call in progress");
            	return false;
        	}
    		
    		int linen=line;
    		if (linen<=0) {
    			if (linen==-2) {
    				
    			} else if (defaultLine>0) linen=defaultLine;
    		}
    		
    		String s2 = isMute ? "1":"0";
    		if (linen==-2) {  
    			if (this.callManager!=null) callManager.postCommandEx(13, null, linen, "-1", s2,isMute);
    		} else {
    			if (this.callManager!=null) callManager.postCommandEx(7, null, linen, "-1", s2,isMute);
    		}
    		
    		if (isMute) { 
    			engine.muted=true;
    			if (engine.muteCode<=0) engine.muteCode=359;
    		}
    		log(1,"EVENT,Mute");
    		return true;

		} catch (Throwable ex) { engine.logException(1, "API_Mute",ex); }
    	return false;
    }
	
	/**
	 * Same as mute, but passes isvideo as text in the media-type slot and records 360 as the mute
	 * code.
	 */
	public final boolean muteEx(int line, boolean isMute, int isvideo)
    {
		try
		{
			if (engine!=null) log(5,"EVENT,apicall API_Mute Ex "+ PhoneCore.intToStr(line) +" "+ PhoneCore.intToStr(isvideo)+" "+(isMute?"yes":"no"));
    		
			if (this.callManager==null) {
        		log(2,"ERROR,Not initialized");
        		return false;
    		}
			
    		if (!callManager.hasActiveCall()) {
            	log(1,"ERROR,No call in progress");
            	return false;
        	}
    		
    		int linen=line;
    		if (linen<=0) {
    			if (linen==-2) {
    				
    			} else if (defaultLine>0) linen=defaultLine;
    		}
    		
    		String s2= isMute ? "1":"0",s=PhoneCore.intToStr(isvideo);
    		if (linen==-2) {  
    			callManager.postCommandEx(13, null,linen, s, s2,isMute);
    		} else {
    			callManager.postCommandEx(7, null,linen, s, s2,isMute); 
    		}
    		if (isMute) {
    			engine.muted=true;
    			if (engine.muteCode<=0) engine.muteCode=360;
    		}
    		log(1,"EVENT,Mute");
    		return true;

		} catch (Throwable ex) { engine.logException(1, "API_MuteEx",ex); }
    	return false;
    }

	/**
	 * Replaces the server, username, password and proxy. When the server, username or stored
	 * binding differs from before, the stack's endpoints are removed first so that no old account
	 * stays active. Only non-empty arguments overwrite; the password goes to the engine and
	 * password2 is cleared. Needs license level above 20.
	 */
	public final boolean setCredentialsMD5(String sipExtension, String authId, String authPassword, String proxy) {
		try
        {
			log(5,"EVENT,apicall API_SetCredentialsMD5 "+sipExtension+","+authId+",****,"+proxy);
            if (engine.licenseLevel>20) { //API_SetCredentialsMD5
            	engine.lastApiTime=PhoneCore.now();
            	engine.apiActive=true;
            	afterStart();
            	
        		sipExtension = engine.resolveParam(sipExtension, sipExtension);
    			
                try
                {
                    String old = server;
                    log(4,"EVENT,Remove old endpoints");
                    // the account changed: drop the endpoints of the previous one
                    if ((old.length()>0 && ! old.equalsIgnoreCase(sipExtension)) || (username.length()>0 && ! username.equalsIgnoreCase(authId)) || (bindingName.length()>0 && ! bindingName.equalsIgnoreCase(boundName)))
                    {
                    	if (callManager!=null) callManager.removeEndpoints(false);
                    }
                }
                catch (Throwable ex1) { }
                // Without a fixed callerId, the cached proxy and contact route are cleared so the
                // new server is resolved from scratch.
                if (callerId.length()<=0) { contactRoute=""; contactHost=""; authAlgorithm=0; authUser2=""; authRealm=""; proxyPort=0; }

                if (sipExtension.length()>0) setServerAddress(sipExtension);
                if (authId.length()>0) username = engine.resolveParam(authId, authId);
                if (authPassword.length()>0) {
                    engine.password = engine.resolveParam(authPassword, authPassword);
                    password2 = "";
                }
                bindingName = authPassword;
                if (proxy.length()>0) engine.proxyAddress = engine.resolveParam(proxy, proxy);
            } else {
            	log(1,"ERROR,api not allowed");
            	return false;
            }
        	return true;
	
        } catch(Throwable ex) { engine.logException(1, "API_SetCredentialsMD5",ex); }
    	return false;
    }

	/**
	 * Stores the non-empty arguments in the pending credential fields and flags registration;
	 * processTick then calls registerAsync, which applies them. registered is cleared at once, so
	 * status checks stop reporting the old registration.
	 */
	public final boolean register3(String server, String username, String password, String authName, String displayName) {
		try {
			log(5,"EVENT,apicall API_Register3 "+server +","+username+","+ authName);
			if (engine==null) return false;
			else if (engine.licenseLevel>20) { //API_Register3
				engine.apiActive=true;
				engine.registered=false;
				engine.lastActivityTime=PhoneCore.now();
				engine.lastApiTime=PhoneCore.now();
				callId="";
				if (server.length()>0) fromTag=server;
				if (username.length()>0) pendingUsername=username;
				if (password.length()>0) branchId=password;
				if (authName.length()>0) cseqNumber=authName;
				if (displayName.length()>0) contactHeader=displayName;
				engine.registerRequested=true; autoRegisterPending=true;
			} else {
				log(1,"ERROR,api not allowed");
        		return false;
        	}
        	return true;
	
        } catch(Throwable ex) { PhoneCore.logError("ERROR: errgfdd4a1",ex); }
		return false;
    }
	
	/**
	 * Plays a file or URI once on the music stream with a fresh MediaPlayer, releasing the
	 * previous one first; play false only stops it. step records progress for the error log.
	 */
	public final boolean playFile(String filePath, boolean play)
    {
    	int step=1;
        try
        {
        	if (play) {
        		if (filePath==null || filePath.length()<=0) {
        			log(3,"WARNING,play file null file name");
        			return false;
        		}
        		log(5,"EVENT,play file "+filePath);
        		if (mediaPlayer!=null) {try {mediaPlayer.stop();} catch(Throwable xx) {} try { mediaPlayer.release();} catch(Throwable xx) {} mediaPlayer =null;}
        		step = 3;
        		Uri uri=Uri.parse(filePath);
        		if (uri==null) {
        			step = 4;
        			log(3,"WARNING,play file cannot create file uri for "+filePath);
        			return false;
        		}
        		step = 5;
        		mediaPlayer = MediaPlayer.create(context, uri);
        		// MediaPlayer.create returns null when the source cannot be prepared, and that is
        		// reported as false.
        		if (mediaPlayer==null) return false;
        		step = 6;
        		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        		step = 7;
        		mediaPlayer.setLooping(false);
        		step = 8;
        		mediaPlayer.start();
        	} else {
        		log(5,"EVENT,stop file playback "+filePath);
        		if (mediaPlayer!=null) {try { mediaPlayer.stop(); } catch(Throwable xx){} try {mediaPlayer.release(); } catch(Throwable xx){} mediaPlayer=null;}
        	}
            return true;
        } catch (Throwable ex ) { engine.logException(3, "API_PlayFile ("+PhoneCore.intToStr(step)+")",ex);}
        return false;
    }
	
	/**
	 * Sends the stack's status text as a STATUS event; setChatStatus drops it when unchanged. When
	 * a call has finished and has a duration, the duration is logged at most once per 10 s.
	 */
	public final void updateCallState()
    {
		try {
    		lastUpdateTime = PhoneCore.now();
    		if (callManager==null) return;
    		String s = callManager.getStatusText(0);
    		setChatStatus(s);
    		// log the call duration at most once per 10 seconds
    		if (engine.callDuration>0 && (lastDurationLogTime==0 || PhoneCore.now()-lastDurationLogTime>10000) && s.equals("Call Finished")) {
    			lastDurationLogTime=PhoneCore.now();
    			log(1,"EVENT,Call duration: "+ PhoneCore.formatDuration(engine.callDuration));
    		}
        } catch(Throwable ex) { }
	}

	/**
	 * Transfers the default line's call to the stored transferTarget through transferCall(-1,
	 * ...). Transfer mode 0 or a missing transfer license refuses, and an empty target aborts.
	 */
	public final boolean transfer()
    {
    	try
        {
			engine.lastActivityTime=PhoneCore.now();
			if (callManager==null) return false;

			// 0 - may not be transfered
			if (engine.transferMode==0) {
				log(1,"Transfer not allowed");
				return false;
			}

    		if (PhoneCore.transferLicense>0) {
            	engine.transferState=0;
    			CallLine c1 = callManager.getLine(defaultLine,! engine.transferOption);

    			if (c1==null)
    			{
    	        	log(1,"No call in progress");
    	        	return false;
    	        }
            	if (transferTarget==null || transferTarget.trim().length()<=0) {
    	        	log(1,"Transfer aborted");
    	        	return false;
    	        }
            	transferTarget=transferTarget.trim();
            	engine.lastTarget=transferTarget;
            	return transferCall(-1, transferTarget);
            	
    		} else {
    			log(1,"EVENT,Transfer not allowed");
    			return false;
    		}
        
        } catch (Throwable ex) { engine.logException(1, "phone.transf",ex); }
    	return false;
    }


  public int[] intValues;

  TransportHolder listener = null;
  
  boolean ready = false;
  

  
  
  
  /**
   * Arguments for the playback that processTick runs when fileLoaded is set: callOpType is oop,
   * callDestination the file name, retryCount2 the volume, callOpFlag, callOpFlag2 and acked the
   * three source flags, activeLine the codec, callOpText the device and callOpFlag4 playRing.
   */
  int callOpType = 1;
  int retryCount2 = 0;
  boolean callOpFlag = false;
  boolean callOpFlag2 = false;
  boolean acked = false;
  int activeLine = -1;
  String callOpText = "";
  boolean callOpFlag4 = false;
  /**
   * Line numbers for queued video requests: pendingStateB for stopVideoNow and errorStatus for
   * switchVideoNow, like lastErrorCode for addVideoNow. -9 means none; a value above -5 is
   * pending.
   */
  int pendingStateB = -9;
  int errorStatus = -9;
  String lastDestination = "";
  /**
   * Set to have processTick wipe the stored credentials through cleanCredentials.
   */
  public boolean pendingMediaSetup = false;
  /**
   * When set, and more than 3 s old or in the future, processTick runs the timeout and ping checks
   * once on a pass that did nothing else.
   */
  public long lastPingTime = 0;
  /**
   * 1 asks processTick to run the deferred init once; the value moves to 2 while it runs and to 4
   * afterwards.
   */
  public int sessionCount = 0;
  /**
   * Becomes true once the first voicemail check after start has run, so processTick does not
   * repeat it.
   */
  boolean keepAlive = false;
  public String remoteAddress = "";
  public String localPort = "";
  public String contactHost2 = "";
  public boolean capabilityRequestPending = false;
  public boolean natKeepAlivePending = false;
  public boolean autoRegister = true;
  public boolean shuttingDown = false;
  /**
   * An automatic call requested for after start; processTick places it once no call is active.
   */
  public boolean autoCallPending = false;
  int pollCount = 0;
  /**
   * Becomes true at the end of the post-start sequence in processTick. The delayed registration
   * and the voicemail checks wait for it, and startApi then queues registration directly.
   */
  boolean autoRegisterOnStart = false;
  public String pendingLogText = "";
  boolean dirty = false;
  long lastActionTime = 0;
  /**
   * Time of the last automatic call start; a second one within 1 s is refused.
   */
  long delayMillis = 0L;
  /**
   * VAD tracking for getVadStats. idleStartTime is when the call was first seen unmuted and off
   * hold, firstPacketTime counts reports, idleState is 1 while waiting, 2 once the input changed,
   * 0 when it looks silent and -1 after a warning, and idleTimeoutStamp holds the first average
   * level.
   */
  long lastRtpStatsTime = 0L;
  long idleStartTime = 0L;
  long firstPacketTime = 0L;
  int idleState = 1;
  long idleTimeoutStamp = -1L;
  boolean firstTickDone = false;
  /**
   * Time of the last voicemail notice; processTick shows it again at most once an hour.
   */
  long jitterMillis = 0L;
  boolean closing=false;

    /**
     * Runs one pass of the work queued by API calls and flags, in a fixed order: initialize, the
     * post-start sequence, ring start or stop, hangups, delayed registration and voicemail,
     * statistics, NAT keep-alive, registration, playback, credentials, the queued call, video
     * requests, the voicemail notice and timeouts. Each item clears its flag before it acts, so it
     * runs once. setState records the step number and time. Returns true when any work was done;
     * the ping, pending-request and call-timeout checks run only on passes that did nothing else.
     */
    public final boolean processTick() {

        boolean result = false;
        try
        {
            setState(101);

            if(this == null || engine==null)
            {
                return false;
            }

            // An inactive engine leaves every flag in place for a later pass.
            if(!engine.isActive())
            {
                onStackStopped();
                return false;
            }

            if(!firstTickDone)
            {
                firstTickDone = true;
                log(5, "EVENT, first tick "+(autoRegisterPending? "yes" :"no"));
            }

            // pendingRingTimeout, or registerInterval seconds having passed since initTime,
            // triggers initialize. startSipStack itself prevents a second stack.
            if(pendingRingTimeout)
            {
                pendingRingTimeout=false;
                setState(109);
                initialize();
                result = true;
            }
            else if(engine.registerInterval>2)
            {
                if(PhoneCore.currentTime() - engine.initTime >= engine.registerInterval*1000)
                {
                    pendingRingTimeout=false;
                    setState(113);
                    initialize();
                    result = true;
                }
            }

            // When muted is set, the post-start sequence below runs once and muted is cleared.
            if(muted)
            {
                muted=false;
                setState(1091);
                result = true;


                try
                {
                    // leaving this block skips the remaining startup steps
                    stackStarted:
                    {
                        log(5, "EVENT,on sip stack started");

                        // chatState is raised to at least 4 to mark that the stack has started.
                        if(chatState <4)
                        {
                            chatState=4;
                        }

                        // Automatic registration runs only once, because autoRegister is cleared,
                        // and only with signaling enabled, a positive registerInterval and no
                        // hold-off.
                        if(autoRegister && !engine.signalingDisabled && engine.registerInterval>0 && engine.holdOffCount<=0)
                        {
                            autoRegister=false;
                            log(5, "EVENT,afterstart register");
                            connect();

                            // chatState 6 or more is reached while stopping (stop raises it to 7),
                            // so the rest of the start sequence is skipped.
                            if(chatState >=6)
                            {
                                break stackStarted;
                            }

                            // Waits 1 s after registering when an automatic call is about to
                            // start, otherwise 1 ms.
                            if(autoCallPending)
                            {
                                engine.delay(1000);
                            }
                            else if( (engine.voicemailMode < 2) && (autoCallPending || ((engine.voicemailMode > 3) && !keepAlive)))
                            {
                                engine.delay(50);
                            }
                            else
                            {
                                PhoneCore.sleep(1);
                            }
                        }
                        else if(PhoneCore.eventLevel>0 && !engine.eventsDisabled && engine.isDefaultConfig() && callManager!=null)
                        {
                            callManager.sendEvent(31, null, defaultLine, "", "");
                        }

                        if(natKeepAlivePending && (callManager != null) && !engine.signalingDisabled)
                        {
                            natKeepAlivePending = false;

                            log(5, "EVENT,afterstart natkeepalive b");
                            natKeepAlive("");

                            if(chatState >=6)
                            {
                                break stackStarted;
                            }

                            // After the keep-alive, waits 1 ms when nothing else follows and 250
                            // ms otherwise.
                            if(!autoRegister && !autoCallPending && !capabilityRequestPending && (engine.voicemailMode <= 1))
                            {
                                PhoneCore.sleep(1);
                            }
                            else
                            {
                                engine.delay(250);
                            }
                        }

                        if(capabilityRequestPending && (callManager != null) && !engine.signalingDisabled)
                        {
                            capabilityRequestPending=false;

                            log(5, "EVENT,afterstart capabilityrequest");
                            requestCapabilities("", "");

                            if(chatState >=6)
                            {
                                break stackStarted;
                            }

                            PhoneCore.sleep(10);
                        }

                        // The voicemail check after start runs once; keepAlive records that it
                        // ran.
                        if((callManager != null) && (engine.voicemailMode > 3) && !keepAlive && !engine.signalingDisabled && (engine.holdOffCount <= 0))
                        {
                            keepAlive=true;
                            log(5, "EVENT,afterstart voicemailcheck");
                            checkVoicemail(-1);

                            if(chatState >=6)
                            {
                                break stackStarted;
                            }

                            PhoneCore.sleep(10);
                        }

                        if(callManager != null && autoCallPending && engine.holdOffCount<=0 && (callManager == null || !callManager.hasActiveCall()))
                        {
                            autoCallPending=false;
                            log(5, "EVENT,afterstart autocall");

                            log(3, "EVENT,start auto call");
                            try
                            {
                                // A second automatic start within 1 s of the last one is refused.
                                if(delayMillis !=0 &&  PhoneCore.currentTime()- delayMillis < 1000 &&  PhoneCore.currentTime()- delayMillis >=0)
                                {
                                    log(3,"WARNING,Operation already in progress");
                                }
                                else
                                {
                                    engine.callStartTime =  PhoneCore.currentTime();

                                    delayMillis =  PhoneCore.currentTime();

                                    engine.stopRing=true;

                                    // The ring time is set only when none is pending.
                                    if(engine.ringTime<=0)
                                    {
                                        engine.ringTime = 362;
                                    }

                                    startCall();

                                    updateCallState();

                                    delayMillis =  PhoneCore.currentTime();
                                }
                            }
                            catch(Throwable e)
                            {
                                engine.logError(1,"phone.callorhangup",e);
                            }

                        }

                        autoRegisterOnStart=true;

                        // Final status: 'Proxy Initialized' in proxy mode; 'Ready' when
                        // showReadyStatus is on, apiLevel is above 30 and no stack exists yet;
                        // otherwise 'Initialized'.
                        if(engine.proxyMode >1)
                        {
                            setChatStatus("Proxy Initialized");
                        }
                        else if(PhoneCore.showReadyStatus && engine.apiLevel >30)
                        {
                            if(callManager == null && (server.length()<=0 || username.length()<=0 || (password2.length() <= 0 && engine.altPassword.length()<=0)))
                            {
                                setChatStatus("Ready");
                            }
                            else if(callManager == null)
                            {
                                setChatStatus("Ready");
                            }
                        }
                        else
                        {
                            setChatStatus("Initialized");
                        }
                        log(5, "EVENT,sip stack started event finished");
                    }
                }
                catch(Throwable e)
                {
                    engine.logError(1,"phone.SIPStackStarted",e);
                }
            }

            if(engine.certificatePending)
            {
                log(1, "ERROR,accept the applet certificate first!");
                engine.certificatePending = false;
            }

            if(audioDevicePending)
            {
                setState(116);
                log(5, "EVENT,opening audio device form");
                audioDevicePending = false;
            }

            if(pendingMediaSetup)
            {
                setState(121);

                pendingMediaSetup = false;
                cleanCredentials();
                result = true;
            }

            // While a call is in the speaking state, a ring request is not played as a ringtone.
            // With ringBeepMode 1 and ringRequest 1 a single 150 ms tone is played instead; either
            // way the request is dropped.
            if(engine.ringRequest != 0 && engine.ringBeepMode<2 && engine.isSpeaking())
            {
                log(5, "EVENT,play beep or nothing for ring while call in speaking state");
                if((engine.ringBeepMode == 1) && (engine.ringRequest == 1))
                {
                    engine.ringBeepPlayed = true;
                    new ToneGenerator(3, 100).startTone(44, 150);
                }
                engine.ringRequest =0;
            }

            if(engine.ringRequest != 0)
            {
                setState(102);
                int ring = engine.ringRequest;
                engine.ringRequest = 0;

                // A ring plays unless stopRing is set or a ringDeadline falls within the next 20
                // s. A deadline in the past, or more than 20 s ahead, does not block it.
                if(!engine.stopRing && (engine.ringDeadline == 0 || PhoneCore.currentTime()>engine.ringDeadline || PhoneCore.currentTime()<engine.ringDeadline-20000) )
                {
                    int ringtime = engine.ringTime;
                    engine.ringTime =0;

                    setState(103);
                    // The ring time plus 2000 ms is passed on; updateRingtone only logs it.
                    updateRingtone(ring, ringtime + 2000);
                    engine.ringDeadline = 0;
                    result = true;
                }
                else
                {
                    if(engine.stopRing)
                    {
                        log(5, "EVENT,ignoring start ring because stopring already true "+ PhoneCore.asString(engine.ringTime));
                    }

                    engine.ringTime =0;
                }
            }
            else if(engine.stopRing)
            {
                setState(104);
                engine.stopRing=false;
                resetState(engine.ringTime+1000);
                engine.ringRequest = 0;
                engine.ringTime =0;
                result = true;
            }

            // inCall asks this pass to terminate every line in state 7 to 16 and to clear the
            // hangup request.
            if(inCall)
            {
                setState(105);
                inCall = false;

                if(callManager!=null && callManager.lines!=null)
                {
                    setState(106);
                    for(CallLine line:(List<CallLine>) callManager.lines)
                    {
                        if(line!=null && line.state>=7 && line.state<17)
                        {
                            line.terminate(true, false);
                            result = true;
                        }
                    }
                }
                engine.hangupRequest = 0;
            }


            // Registers once, after the start sequence has finished, when the stack's state is not
            // 2 and signaling is enabled.
            if(autoRegister && autoRegisterOnStart && (callManager!=null) && (callManager.state!=2) && !engine.signalingDisabled)
            {
                autoRegister=false;

                log(5, "EVENT,afterstart delayed register");
                connect();
            }

            // The first voicemail check after start runs once through keepAlive; later ones run
            // only on request through voicemailCheckRequested.
            if(!keepAlive && autoRegisterOnStart && (callManager!=null) && (engine.voicemailMode > 3) && !engine.signalingDisabled)
            {
                keepAlive=true;

                engine.voicemailCheckRequested = false;
                log(5, "EVENT,voicemailcheck C");
                checkVoicemail(-1);
            }
            else if(engine.voicemailCheckRequested && autoRegisterOnStart && (callManager!=null) && (engine.voicemailMode > 0) && !engine.signalingDisabled)
            {
                keepAlive=true;

                engine.voicemailCheckRequested = false;
                log(5, "EVENT,voicemailcheck D");
                checkVoicemail(-1);
            }

            // VAD statistics are collected every statsInterval ms while speaking, or on request at
            // statsLevel above 3. When speaking has ended, the idle tracking is reset for the next
            // call.
            if(engine.statsInterval> 0 && engine.statsLevel >0 && (lastRtpStatsTime==0 || ( PhoneCore.currentTime()-lastRtpStatsTime > engine.statsInterval)|| (engine.statsLevel>3 && engine.statsRequested)) && engine.isSpeaking())
            {
                engine.statsRequested = false;
                lastRtpStatsTime= PhoneCore.currentTime();

                setState(1071);
                getVadStats(false);
            }
            else if(engine.statsLevel >0 && idleStartTime != 0 && !engine.isSpeaking())
            {
                idleStartTime = 0;
                firstPacketTime = 0;
                idleState = 1;
                idleTimeoutStamp = -1;
            }

            boolean checked = false;

            setState(107);

            // At log level 5 or more, the RTP counters are logged as deltas about every 10 s while
            // there is activity. The *Last fields then move forward, so each report covers only
            // its own interval.
            if(engine.logLevel>4 && (callManager!=null) && ((engine.lastStatsTime == 0) ||  PhoneCore.currentTime() -engine.lastStatsTime > 10000) && callManager.hasActivity(false))
            {
                setState(108);
                // every 10 seconds
                engine.lastStatsTime =  PhoneCore.currentTime();

                String trand = ", transport: "+PhoneCore.asString(engine.getTransport())+", idle: "+PhoneCore.asString(engine.isIdle())+", speaking: "+PhoneCore.asString(engine.isSpeaking());
                String vcount = "";

                if(PhoneCore.videoEnabled && PhoneCore.videoActive )
                {
                    vcount= ", video sent: "+PhoneCore.asString(engine.videoSent)+"/"+PhoneCore.asString(engine.videoSentTotal)+", video rec: "+PhoneCore.asString(engine.videoReceived)+"/"+ PhoneCore.asString(engine.videoReceivedTotal);
                }

                log(5, "EVENT,rtp recorded: "+PhoneCore.asString(engine.rtpRecorded-engine.rtpRecordedLast)
                    +", sent: "+PhoneCore.asString(engine.rtpSent-engine.rtpSentLast)+", received: "+PhoneCore.asString(engine.rtpReceived-engine.rtpReceivedLast)
                    +", playback: "+PhoneCore.asString(engine.rtpPlayed-engine.rtpPlayedLast) +vcount +trand
                    +" (last ~10 second statistics)");

                engine.videoSent = 0;
                engine.videoReceived = 0;
                engine.videoSentTotal = 0;
                engine.videoReceivedTotal = 0;

                engine.rtpPlayedLast = engine.rtpPlayed;
                engine.rtpSentLast = engine.rtpSent;
                engine.rtpReceivedLast = engine.rtpReceived;
                engine.rtpRecordedLast = engine.rtpRecorded;
                
                checked=true;
            }
            else if(!closing && (engine.logLevel>4 && (callManager!=null) && ((engine.lastStatsTime == 0) ||  PhoneCore.currentTime() -engine.lastStatsTime > 120000))) //every 120 seconds
            {
                engine.lastStatsTime =  PhoneCore.currentTime();
                checked=true;
            }

            // Builds one log line with the idle, device-idle, interactive, network, registration,
            // lock, airplane and power-save states, plus memory and CPU use.
            if(checked && !closing)
            {
                engine.refreshStats();

                setState(16);

                String logtext = "";

                if(engine.isIdle())
                {
                    logtext += "in idle: yes,";
                }
                else
                {
                    logtext += "in idle: no,";
                }

                int devIdle = engine.getDeviceIdleState();
                if(devIdle==1)
                {
                    logtext += " devidle: yes, ";
                }
                else if(devIdle==0)
                {
                    logtext += " devidle: no, ";
                }
                else
                {
                    logtext += " devidle: unk, ";
                }

                int interactive = engine.getInteractiveState();
                if(interactive==1)
                {
                    logtext += " interactive: yes, ";
                }
                else if(interactive==0)
                {
                    logtext += " interactive: no, ";
                }
                else
                {
                    logtext += " interactive: unk, ";
                }

                if(engine.isOnline())
                {
                    logtext += " isonline: yes, ";
                }
                else
                {
                    logtext += " isonline: no, ";
                }

                if(engine.isRegistered())
                {
                    logtext += " registered: yes ";
                }
                else
                {
                    logtext += " registered: no ";
                }

                logtext += PhoneCore.asString(engine.getRegistrationState())+", ";

                if(engine.isSpeaking())
                {
                    logtext += " speaking: yes, ";
                }
                else
                {
                    logtext += " speaking: no, ";
                }

                if(engine.isWifiEnabled())
                {
                    logtext += " wifienabled: yes, ";
                }
                else
                {
                    logtext += " wifienabled: no, ";
                }

                if(engine.wifiLock!=null && engine.wifiLock.isHeld())
                {
                    logtext += " wifilock: yes, ";
                }
                else
                {
                    logtext += " wifilock: no, ";
                }

                if(engine.backgroundLock!=null && engine.backgroundLock.isHeld())
                {
                    logtext += " backgroundlock: yes, ";
                }
                else
                {
                    logtext += " backgroundlock: no, ";
                }

                if(engine.cpuLock!=null && engine.cpuLock.isHeld())
                {
                    logtext += " cpulock: yes, ";
                }
                else
                {
                    logtext += " cpulock: no, ";
                }


                if(engine.proximityLock!=null && engine.proximityLock.isHeld())
                {
                    logtext += " proximitylock: yes, ";
                }
                else
                {
                    logtext += " proximitylock: no, ";
                }

                if(engine.isAirplaneMode())
                {
                    logtext += " AIRPLANEMODE!, ";
                }

                if(engine.getPowerSaveState()==1)
                {
                    logtext += " POWERSAVING!, ";
                }

                Runtime rt = Runtime.getRuntime();

                logtext += " mem: "+PhoneCore.asString(PhoneCore.toMegabytes(rt.totalMemory() - rt.freeMemory()))+"-"+engine.getMaxMemory()+"MB";


                logtext += ", cpu: "+PhoneCore.asString(engine.cpuHistory[engine.cpuIndex])+"%, avg: "+PhoneCore.asString(engine.getAverageCpu())+"% ";

                log(5, "EVENT, "+logtext);
            }

            // A keep-alive target queued by another call is sent from this thread, after
            // afterStart.
            if(pendingHost.length()>0)
            {
                setState(110);

                afterStart();

                String host = pendingHost;
                pendingHost = "";
                log(3, "EVENT,async API_NATKeepAlive");
                natKeepAlive(host);


                result = true;
            }

            // registerAsync reads and clears the pending credentials set by register3.
            if(autoRegisterPending)
            {
                setState(111);
                autoRegisterPending = false;
                registerAsync();
                result = true;
            }

            if(fileLoaded)
            {
                setState(112);
                fileLoaded = false;
                result = true;
                playSound(callOpType, callDestination, retryCount2, callOpFlag, callOpFlag2, acked, activeLine, callOpText, callOpFlag4);
            }

            // busy2 requests the credential update; setCredentials clears it again itself.
            if(busy2)
            {
                setState(114);
                busy2 = false;
                setCredentials();
                result = true;
            }

            // The queued call is taken and cleared before callNow, so a thread waiting in callEx
            // or apiCall sees it as picked up.
            if(pendingCallNumber.length()>0)
            {
                setState(115);
                String number = pendingCallNumber;
                int history = apiCode;
                int type = apiResult;
                apiResult = -1;
                apiCode = -1;
                pendingCallNumber ="";
                callNow(history, number, type);
                result = true;
            }

            // Queued add-video request: the line comes from lastErrorCode and the profile from
            // apiResult, which is then reset.
            if(lastErrorCode >-5)
            {
                setState(117);
                int hangup = lastErrorCode;
                lastErrorCode =-9;
                addVideoNow(hangup, apiResult);
                apiResult =-1;
                result = true;
            }

            if(pendingStateB >-5)
            {
                setState(118);
                int lineNum = pendingStateB;
                pendingStateB =-9;
                stopVideoNow(lineNum);
                result = true;
            }

            if(errorStatus >-5)
            {
                setState(119);
                int mode = errorStatus;
                errorStatus =-9;
                switchVideoNow(mode);
                result = true;
            }

            // videoAppletCommand 1 starts the video applet and 2 only marks it stopped.
            if(engine.videoAppletCommand>0)
            {
                setState(120);
                int method = engine.videoAppletCommand;
                engine.videoAppletCommand =0;

                if(method == 1)
                {
                    engine.startVideoApplet();
                    result = true;
                }
                else if(method == 2)
                {
                    try
                    {
                        if(engine.videoAppletRunning)
                        {
                            engine.log(5,"EVENT, stop common mvideo applet",false);
                            engine.videoAppletRunning = false;
                        }
                    }
                    catch(Throwable e)
                    {
                        engine.logError(4,"StopVideoApplet",e);
                    }
                    result = true;
                }
            }

            if(engine.voicemailMode>0)
            {

                setState(122);
                // With no voicemail number and the default configuration, '5001' is assumed.
                if(PhoneCore.voicemailNumber.length()<=0)
                {
                    if(engine.isDefaultConfig())
                        PhoneCore.voicemailNumber ="5001";
                }

                if(engine.voicemailCount!=0 && PhoneCore.voicemailNumber.length()>0)
                {
                    String str = "";

                    // A count of -1 produces the message without a number; any other non-zero
                    // count is shown.
                    if(engine.voicemailCount==-1)
                    {
                        str = "You have new voicemail messages";
                    }
                    else
                    {
                        str = "You have "+PhoneCore.asString(engine.voicemailCount)+" new voicemail messages";
                    }

                    // The notice repeats at most once an hour.
                    if(jitterMillis==0 || PhoneCore.currentTime()-jitterMillis>60000*60)
                    {
                        jitterMillis = PhoneCore.currentTime();
                        engine.showMessage(str, 0);
                        engine.postEvent("EVENT,"+str);
                    }
                }
            }

            // On an otherwise idle pass, a ping time over 3 s old, or in the future, runs the
            // timeout check and the engine's ping check once.
            if(!result && lastPingTime !=0 && (PhoneCore.currentTime() - lastPingTime >3000 || PhoneCore.currentTime() - lastPingTime <0))
            {
                setState(123);
                lastPingTime = 0;
                checkCallTimeout();
                lastPingTime = 0;
                if(engine!=null)
                    engine.checkPing();
                lastPingTime = 0;
            }

            // A pending request older than 20 s, or dated in the future, is sent on an idle pass.
            if(!result && engine.pendingRequestTime !=0 && engine.pendingRequestMode >0 && (PhoneCore.currentTime() - engine.pendingRequestTime >20000 || PhoneCore.currentTime() - engine.pendingRequestTime <0))
            {
                engine.pendingRequestTime =0;
                engine.sendPending("");
            }

            // The deferred init runs once; sessionCount 4 afterwards keeps it from running again.
            if(sessionCount==1)
            {
                sessionCount=2;
                PhoneCore.runDeferredInit();

                sessionCount=4;
            }

            // A callTimeout set more than 6 s ago runs checkCallTimeout once on an idle pass.
            if(!result && callTimeout!=0 && PhoneCore.currentTime() - callTimeout>6000)
            {
                setState(124);
                callTimeout=0;
                checkCallTimeout();
                result=true;
            }
        }
        catch (Throwable e)
        {
            engine.logError(1,"timerb 1",e);
        }

        try
        {
            // The rest runs only when pendingLogText is set: it clears the text, resets busy and
            // stamps startTime.
            if(pendingLogText.length() <=0)
            {
                return result;
            }

            setState(125);
            pendingLogText = "";
        }
        catch (Throwable e)
        {
            engine.logError(1,"timerb 3",e);
            return result;
        }

        try
        {
            busy = false;
            startTime =  PhoneCore.currentTime();
        }
        catch (Throwable e)
        {
        }
        return result;
    }




  public int status=0;
  public static String statusText="";







  /**
   * Created and started by startApi; stop and stop2 drop the reference.
   */
  WebPhoneMainThread eventPublisher=null;


  String pendingMessage="";
  /**
   * Counts setAudioDevice calls; a repeat of the same device is ignored only after the third call.
   */
  int audioDevChanges=0;
  String lastAudioDev="";
  /**
   * Time of the last no-input warning; getVadStats waits 60 s before it can warn again.
   */
  long lastPacketTime=0;


  /**
   * Writes count numbered filler lines at level 1, at least one, and always returns 1.
   */
  public final int logEvent(int count)
  {
    if(count<=0) count=1;
    for(int i=0;i<count;i++) engine.writeLog(1,"EVENT,"+PhoneCore.intToStr(i)+"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", false);
    return 1;
  }

  /**
   * Returns the line's muted value, or -1 when there is no stack or line. ep 0 or less, other than
   * -2, means the default line; a missing line falls back to the lookup for -1.
   */
  public final int isMuted(int ep,boolean quiet)
  {
    try
    {
      if(this.engine!=null && !quiet) log(5,"EVENT,apicall API_IsMuted "+PhoneCore.intToStr(ep));
      if(callManager==null) return -1;
      CallLine ca=callManager.getLine(defaultLine>0 && ep<=0 && ep!=-2 ? defaultLine : ep,false);
      if(ca==null)
      {
        if(!quiet) log(4,"WARNING,No such line "+ PhoneCore.intToStr(ep)+". checking the default");
        ca=callManager.getLine(-1,false);
        if(ca==null) { if(!quiet) log(2,"WARNING,No such line "+ PhoneCore.intToStr(ep)); return -1; }
      }
      return ca.muted;
    }catch (Throwable e) { engine.logError(1,"API_IsMuted",e); }
    return -1;
  }

  final String getAuthRealm() { return username; }

  /**
   * Returns error text for access, block or license-key problems, and 'Init' before the stack
   * exists; connectWait decides whether the line lookup waits.
   */
  public final String getStatusX(int ep,int connectWait)
  {
    int state=0;
    try
    {
      if(this.engine==null) return "";
      if(this.engine!=null) log(5,"EVENT,apicall API_GetStatusX");
      if(this.engine.accessLevel<=20) { log(1,"ERROR,api not allowed"); return "ERROR,api not allowed"; }
      if(this.engine.isBlocked()) { log(1,this.engine.blockReason+" ("+PhoneCore.intToStr(this.engine.blockCode)+")"); return this.engine.blockReason+" ("+PhoneCore.intToStr(this.engine.blockCode)+")"; }

      if(this.engine.keyRequired && this.engine.licenseKey.length()<2) { log(1,"ERROR, enter your key first"); return "ERROR, enter your key first"; }

      state=1;

      if(ep<=0 && ep!=-2 && defaultLine>0) ep=defaultLine;
      state=3;

      if(callManager==null) return "Init";

      if(connectWait>0) callManager.getLine(ep,true); else callManager.getLine(ep,false);

      state=4;

    }catch (Throwable e) { engine.logError(1,"API_GetStatus "+PhoneCore.intToStr(state),e); }
    return "Unknown";
  }

  /**
   * Finds a header in the line's last response, else its last request, else the engine's last
   * message, and returns its trimmed value up to the next CR. When the header is missing,
   * User-Agent and Server are swapped, as are Warning and Reason, and the search runs again.
   */
  public final String getSipHeader(int ep,String header)
  {
    try
    {
      log(5,"EVENT,apicall API_GetSIPHeader "+header+" for line "+PhoneCore.intToStr(ep));
      if(this.engine==null) return "";

      header=this.engine.decodeValue(header,header);

      CallLine ca=null;
      if(ep!=-2 && callManager!=null)
      {
        if(defaultLine>0 && ep<=0) ep=defaultLine;
        ca=callManager.getLine(ep,false);
      }

      String msg="";
      if(ca!=null)
      {
        msg=ca.lastResponse.text;
        if(msg.length()<=0) msg=ca.lastRequest.text;
      }
      if(msg.length()<=0) msg=this.engine.lastMessage;
      if(msg.length()<=0) { log(5,"EVENT,no message received yet for API_GetSIPHeader "+header); return "ERROR: no message received yet"; }

      // A name without a colon gets one when 'name:' occurs in the message, so the search matches
      // the header name and not a longer word.
      if(header.charAt(header.length()-1)!=':' && msg.indexOf(header+":")>=0)
        header+=":";

      if(msg.indexOf(header)<0) //handling incompatibility
      {
        if(header.equalsIgnoreCase("User-Agent:") || header.equalsIgnoreCase("User-Agent") ) header="Server:";
        else if(header.equalsIgnoreCase("Server:") || header.equalsIgnoreCase("Server")  ) header="User-Agent:";
        else if(header.equalsIgnoreCase("Warning:") || header.equalsIgnoreCase("Warning") ) header="Reason:";
        else if(header.equalsIgnoreCase("Reason:") || header.equalsIgnoreCase("Reason")  ) header="Warning:";
      }

      if(msg.indexOf(header)<0) { log(5,"EVENT,header not found for API_GetSIPHeader "+header); return "ERROR: header not found"; }

      return this.engine.extractValue(msg,header,"\r",false).trim();

    }catch (Throwable e) { engine.logError(1,"API_GetSIPHeader",e); }

    return "ERROR: software error";
  }

  /**
   * Reports the average and peak local and remote levels since the last call, then resets the
   * accumulators, so each call covers one interval. It also drives the no-input warning: after 6 s
   * unmuted and off hold, more than 3 reports, and a local average that has not changed while
   * local VAD was on, a microphone warning is shown at most once a minute. The text is returned
   * only when reset is true.
   */
  public final String getVadStats(boolean reset)
  {
    try
    {
      if(this.engine==null) return "ERROR: not available";
      if(this.engine.accessLevel<=20) return "ERROR: not available";
      if(!this.engine.vadEnabled) return "ERROR: not available";
      if(!this.engine.isSpeaking()) return "ERROR: not speaking";
      if(this.engine.localLevelCount<1 && this.engine.remoteLevelCount<1) return "ERROR: not data";

      if(reset)
      {
        this.engine.vadReportMode=2;
        this.engine.vadReportTime=0;
      }

      firstPacketTime++;
      // The idle clock starts at the first report where the call is neither muted nor held.
      if(idleStartTime==0 && isMuted(-2,true)<=0 && isOnHold(-2,true)<2)
      {
        idleStartTime= PhoneCore.now();
      }

      // A zero count becomes 1, so the average computed from a zero sum is 0 and nothing divides
      // by zero.
      if(this.engine.localLevelCount==0) this.engine.localLevelCount=1;
      if(this.engine.remoteLevelCount==0) this.engine.remoteLevelCount=1;

      long avgStart=this.engine.localLevelSum/this.engine.localLevelCount;
      String result;

      result= "VAD,local_vad: "+(this.engine.localVad?"ON":"OFF")+" local_avg: "+PhoneCore.longToStr(avgStart)+
          " local_max: "+PhoneCore.longToStr(this.engine.localLevelMax)+
          " local_speaking: "+(this.engine.localSpeaking?"yes":"no")+
          " remote_vad: "+(this.engine.remoteVad?"ON":"OFF")+
          " remote_avg: "+PhoneCore.longToStr(this.engine.remoteLevelSum/this.engine.remoteLevelCount)+
          " remote_max: "+PhoneCore.longToStr(this.engine.remoteLevelMax)+
          " remote_speaking: "+(this.engine.remoteSpeaking?"yes":"no");

      if(this.engine.vadReportMode>2) this.engine.sendEvent(result);
      else if(this.engine.logLevel>5) log(6, "EVENT,"+result);

      // The first report stores the local average. A later, different average means input is
      // present (state 2); the same average with local VAD on marks possible silence (state 0).
      if( idleState<2 && idleState>=0 )
      {
        if( idleTimeoutStamp==-1 ) idleTimeoutStamp=avgStart;
        else if(idleTimeoutStamp!=avgStart)
        {
          idleState=2;
        }
        else if(this.engine.localVad) //if local_vad true
        {
          idleState=0;
        }
      }

      if( idleState==0 && idleStartTime!=0 && PhoneCore.now()-idleStartTime>6000 &&
          firstPacketTime>3 && (lastPacketTime==0 || PhoneCore.now()-lastPacketTime>60000) &&  // has sent 3+ from 6+ secs
          isMuted(-2,true) <= 0 && isOnHold(-2,true) < 2 )
      {
        lastPacketTime= PhoneCore.now();
        idleState=-1; //done
        // The message depends on the input volume: 0 or less reports muted audio, otherwise
        // missing input.
        if(this.engine.vadWarning>0)
         this.engine.showMessage(getVolume(0)<=0 ? "Muted audio. Check your microphone!" : "No audio input. Check your device or microphone",2);
      }

      this.engine.localLevelSum=0;
      this.engine.localLevelCount=0;
      this.engine.localLevelMax=0;
      this.engine.remoteLevelSum=0;
      this.engine.remoteLevelCount=0;
      this.engine.remoteLevelMax=0;
      this.engine.localVad=false;
      this.engine.remoteVad=false;

      if(!reset) result="";

      return result;

    }catch (Throwable e) { this.engine.logException(5,"phone.API_VAD",e); return "ERROR: vad stat error"; }
  }

  /**
   * Blank names are ignored, so the previous display name stays.
   */
  final void setDisplayName(String displayName)
  {
    if(displayName==null) return;
    if(displayName.trim().length()<=0) return;
    this.accountName=displayName;
  }

  

  /**
   * Sets the input (0), output (1) or ring (2) device by name and saves it. Negative ad and
   * audioRouting are made positive; ad above 2 is refused. After more than three calls, the same
   * device, ad and routing as last time are ignored. During an active call the change is only
   * flagged for the audio code; otherwise the cached devices are unloaded. audioRouting 1 or 2
   * overrides whether devices reload on creation.
   */
  public final boolean setAudioDevice(int ad,String device,int audioRouting)
  {
    int state=1;
    try{

      if(this.engine==null) return false;
      log(5,"EVENT,apicall API_SetAudioDevice "+PhoneCore.intToStr(ad)+": "+device);
      this.engine.lastApiCall= PhoneCore.now();

      if(device.length()<=0) return false;
      if(ad>2) return false;
      if(audioRouting<0) audioRouting*=-1;

      
      if(ad<0) ad*=-1;

      state=2;

      audioDevChanges++;
      String s2=device+"_"+PhoneCore.intToStr(ad)+"_"+PhoneCore.intToStr(audioRouting);

      if(audioDevChanges>3 && s2.equals(lastAudioDev)) { log(5,"EVENT,ignore set audio dev because same as previous "+lastAudioDev); return true; }
      lastAudioDev=s2;

      log(3,"EVENT, set audio device for "+PhoneCore.intToStr(ad)+" with "+PhoneCore.intToStr(audioRouting)+" as "+device);

      // A single '0' means the default device.
      if(device.length()==1 && PhoneCore.strToInt(device,-1)==0) device="Default";

      state=7;

      if(device.length()<=0) return false;

      switch(ad)
      {
          case 0: this.engine.audioDeviceIn=device; this.engine.saveSetting("audiodevicein",device); break;
          case 1: this.engine.audioDeviceOut=device; this.engine.saveSetting("audiodeviceout",device); break;
          case 2: this.engine.audioDeviceRing=device; this.engine.saveSetting("audiodevicering",device); break;
      }

      state=8;

      boolean set_on_create=this.engine.audioSetOnCreate;
      if(audioRouting==1) set_on_create=false;
      else if(audioRouting==2) set_on_create=true;

      state=9;

      if(callManager!=null && callManager.hasActiveCall())
        this.engine.audioDeviceChanged=true;
      else unloadAudioDevices();

      if(set_on_create)
      {
        state=10;
        this.engine.reloadAudioIn=true;
        this.engine.reloadAudioOut=true;
      }

      return true;

    }catch (Throwable e) { this.engine.logError(1,"API_SetAudioDevice ("+PhoneCore.intToStr(state)+")",e); return false;}

  }




  /**
   * Creates the engine if needed, decodes the name and value, stores the raw parameter and applies
   * it. Returns true even when applyParameter reports the name unknown, which is only logged.
   * dirty lets the next startApi register even right after a recent registration.
   */
  public final boolean setParameter(String param,String val)
  {
    try
    {
      if(this.engine==null) { this.engine= new PhoneCore(context,settings); this.engine.setApi(this); log(4,"EVENT,common initialized1"); }
    } catch (Throwable e1) {
      try { PhoneCore.logStatic("err7478",e1); }
      catch (Throwable e) {
        if(this.engine!=null) this.engine.logError(1,"API_SetParameter",e);
        else PhoneCore.logStatic("ERROR: err53434",e);
        return false;
      }
    }

    try
    {
      if(this.engine.accessLevel<=20) { log(1,"ERROR,api not allowed"); return false; }

      this.engine.lastApiCall= PhoneCore.now();
      this.engine.paramsChanged=true;
      dirty=true;

      log(5,"EVENT,apicall API_SetParameter "+param+","+val);

      param=this.engine.decodeValue(param,param);
      val=this.engine.decodeValue(val,val);

      this.engine.storeParameter(param,val);

      boolean updated=this.engine.applyParameter(param,val,true,6);

      log(5,updated ? "EVENT,param "+param+" set to "+val : "ERROR,param "+param+" not found or failed to set");

      return true;

    }catch (Throwable e) {
      if(this.engine!=null) this.engine.logError(1,"API_SetParameter",e);
      else PhoneCore.logStatic("ERROR: err53434",e);
      return false;
    }
  }

  /**
   * For ep -2 it scans all lines in state 12 to 14: a hold state of 4 or more returns 4 at once,
   * otherwise the highest state above 1 is returned. Otherwise it returns the given or default
   * line's holdState, falling back to the lookup for -1, and -1 when nothing is found.
   */
  public final int isOnHold(int ep,boolean quiet)
  {
    try
    {
      if(callManager==null) return -1;
      CallLine ca;
      int lastP=0;
      if(ep==-2)
        for(Object callerArgs2: callManager.lines)
        if(  (ca=(CallLine)callerArgs2)!=null && ca.state>=12 && ca.state<15 && ca.holdState>1)
        {
          if(ca.holdState>=4)
            return 4;
          else if(lastP<ca.holdState)
            lastP=ca.holdState;
        }

      if(lastP>1)
      {
        if(!quiet) log(5,"EVENT,apicall API_IsOnHold "+PhoneCore.intToStr(ep)+" retA "+PhoneCore.intToStr(lastP));
        return lastP;
      }

      ca=callManager.getLine(defaultLine>0 && ep<=0 && ep!=-2 ? defaultLine : ep,false);

      if(ca==null)
      {
        if(!quiet) log(4,"WARNING,No such line for API_IsOnHold "+PhoneCore.intToStr(ep)+". checking the default");
        ca=callManager.getLine(-1,false);
        if(ca==null) { if(!quiet) log(2,"WARNING,No such line for API_IsOnHold "+PhoneCore.intToStr(ep)); return -1; }
      }
      if(!quiet) log(5,"EVENT,apicall API_IsOnHold "+PhoneCore.intToStr(ep)+" retB "+PhoneCore.intToStr(ca.holdState));
      return ca.holdState;

    }catch (Throwable e) { engine.logError(1,"API_IsOnHold",e); }
    return -1;
  }

  final String getAuthPassword() { return password2; }

  /**
   * Waits for the line only when a positive line is given; '' when no line is found.
   */
  public final String getCallId(int line)
  {
    try
    {
      if(this.engine==null || callManager==null) return "";
      boolean waitForLine= line>0;
      CallLine ca=callManager.getLine(line,waitForLine);
      if(ca==null) return "";
      return ca.callId;

    } catch (Throwable e) { this.engine.logError(1,"LineToCallID",e); }
    return "";
  }

  final void setAuthRealm(String username) { this.username=username; }

  /**
   * Adds a header to a specific line that has a call in state 12 to 14, or to the default headers
   * used for other calls. ep 0 or less goes straight to the defaults, and so does a line without
   * such a call.
   */
  public final boolean setSipHeader(int ep,String val)
  {
    try
    {
      if(this.engine==null) return false;
      log(5,"EVENT,apicall API_SetSIPHeader "+val+" for line "+PhoneCore.intToStr(ep));
      afterStart();
      val=this.engine.decodeValue(val,val);
      if(this.engine.isBlocked()) { log(1,this.engine.blockReason+" ("+PhoneCore.intToStr(this.engine.blockCode)+")"); return false; }
      String lastP;
      if(ep>0 && callManager!=null)
      {
        if (defaultLine>0 && ep<=0) ep=defaultLine;
        CallLine ca=callManager.getLine(ep,false);
        if(ca!=null && (ca.state<12 || ca.state>=15)) ca=null;
        if(ca==null)
        {
          log(2,"WARNING,No such line with call "+PhoneCore.intToStr(ep)+". will use as default");
          this.engine.defaultHeaders= this.engine.addHeader(this.engine.defaultHeaders,val);
          lastP="EVENT,header was set a to "+this.engine.defaultHeaders;
        }
        else
        {
          ca.extraHeaders= this.engine.addHeader(ca.extraHeaders,val);
          lastP="EVENT,header was set b to "+ca.extraHeaders+" (ep: "+ca.callId+" def: "+this.engine.defaultHeaders+")";
        }
      }
      else { this.engine.defaultHeaders= this.engine.addHeader(this.engine.defaultHeaders,val); lastP="EVENT,header was set c to "+this.engine.defaultHeaders; }
      log(5,lastP);
      return true;

    }catch (Throwable e) { this.engine.logError(1,"API_SetSIPHeader",e); }
    return false;
  }

  /**
   * Compares val with the stored 'didchange'+key setting. A match sets the static didChange state
   * to 2 and code 6 and saves the code. Always returns true.
   */
  public final boolean notifyDidChange(String key,String val)
  {
    try
    {
      if(this.engine==null) return false;
      String lastP;
      String settingKey="didchange"+key;
      String val2=this.engine.readSetting(settingKey);
      if (val2.equalsIgnoreCase(val))
      {
        PhoneCore.didChangeState=2;
        PhoneCore.didChangeCode=6;
        this.engine.writeSetting("xdidchange", PhoneCore.didChangeCode);
        lastP="EVENT,didchange 1 ("+PhoneCore.intToStr(this.engine.blockCode)+")";
      }
      else
      {
        lastP="EVENT,didchange 2 "+key+" "+val+" "+val2+" ("+PhoneCore.intToStr(this.engine.blockCode)+")";
      }
      log(5,lastP);
      this.engine.paramsChanged=true;
      this.engine.lastApiCall= PhoneCore.now();

    } catch(Throwable e) {  }
    return true;
  }

  /**
   * Starts or restarts the API. A restart stops ringing, waits 1 s and builds a new engine. It
   * clears the stop flags, starts the event publisher once and sets pendingRingTimeout so that
   * processTick initializes the stack. The registration reason is positive to register and
   * negative to skip: -1 registered with no reinit, -2 parameter 'register' is false or 0, -3
   * missing credentials, -4 recent calls, -5 a registration sent within 4 s with no reply in the
   * last 4 s.
   */
  public final boolean startApi(boolean restart)
  {
    boolean reinit=false;
    int autoRegisterReason=2;

    try
    {
      if (restart)
      {
        if(this.engine!=null)
        {
          log(5,"EVENT,apicall API_ReStart");

          resetState(2);

          PhoneCore.sleep(1000);
        }
        // A restart always builds a new engine, and reinit keeps the 'already registered' shortcut
        // from applying.
        this.engine= new PhoneCore(context,settings); this.engine.setApi(this); log(4,"EVENT,common initialized00"); reinit=true;
      }
      if(this.engine==null) { this.engine= new PhoneCore(context,settings); this.engine.setApi(this); log(4,"EVENT,common initialized1"); reinit=true; }
    } catch (Throwable e1) { reinit=true; PhoneCore.logStatic("err744",e1); }

    try
    {
      if(this.engine.accessLevel<=20) { log(1,"ERROR,api not allowed"); return false; }

      log(5,"EVENT,apicall API_Start ("+PhoneCore.longToStr(lastActionTime)+" "+PhoneCore.longToStr((PhoneCore.now()-lastActionTime))+" rst: "+(restart?"yes":"no")+")");
      lastActionTime= PhoneCore.now();

      this.engine.stopRequested=false;
      this.engine.paramsChanged=true;
      PhoneCore.apiStarted=true;
      this.engine.stopping=false;

      this.engine.stopped=false;

      this.engine.lastApiCall = PhoneCore.now();

      if (this.engine.initState==1) this.engine.initState=2;

      this.engine.startTime= PhoneCore.now();
      this.engine.loginTime=0;
      this.engine.lastApiCall= PhoneCore.now();

      if(eventPublisher==null) {
        eventPublisher= new WebPhoneMainThread(this);
        eventPublisher.start();
        reinit=true;
      }

      pendingRingTimeout=true;

      if(this.engine.registered && !reinit) autoRegisterReason=-1;
      else if(this.engine.recentCalls>0) { autoRegisterReason=-4; }
      else if(!this.engine.registering && this.engine.registerTime == 0)
      {
        String hh= this.engine.getParameter("register","");
        autoRegisterReason=hh.equalsIgnoreCase("false") || hh.equalsIgnoreCase("0") ? -2 : 1;
      }

      if( autoRegisterReason>0 && (server.length() <= 0 || username.length() <= 0 || password2.length() <= 0)) autoRegisterReason=-3;
      if( autoRegisterReason>0 && !dirty && this.engine.registerTime!=0 && PhoneCore.now() - this.engine.registerTime < 4000 &&
          (this.engine.registerReplyTime==0 || PhoneCore.now() - this.engine.registerReplyTime > 4000) ) autoRegisterReason=-5;

      if(autoRegisterReason>0)
      {
        // If the start sequence has already run, registerAsync is queued directly; otherwise
        // autoRegister lets the start sequence in processTick register.
        if(autoRegisterOnStart)
        {
          if(this.engine.logLevel>=5)
          {
            log(5,"EVENT,auto register on api_start because "+PhoneCore.intToStr(autoRegisterReason));
            log(5,"EVENT,regdetails: "+PhoneCore.boolToStr(isStackReady())+" "+PhoneCore.longToStr(this.engine.registerTime)+" "+PhoneCore.longToStr((PhoneCore.now()-this.engine.registerTime))+" "+PhoneCore.longToStr(this.engine.registerReplyTime)+" "+PhoneCore.longToStr((PhoneCore.now()-this.engine.registerReplyTime)));
          }
          autoRegister=false;
          dirty=false;
          autoRegisterPending=true;
          return true;
        }

        if(this.engine.logLevel>=5)
        {
          log(5,"EVENT,will auto register on api_start because "+PhoneCore.intToStr(autoRegisterReason));
          log(5,"EVENT,regdetails: "+PhoneCore.boolToStr(isStackReady())+" "+PhoneCore.longToStr(this.engine.registerTime)+" "+PhoneCore.longToStr((PhoneCore.now()-this.engine.registerTime))+" "+PhoneCore.longToStr(this.engine.registerReplyTime)+" "+PhoneCore.longToStr((PhoneCore.now()-this.engine.registerReplyTime)));
        }

        autoRegister=true;

        return true;
      }


      log(5,"EVENT,no auto register on api_start because "+PhoneCore.intToStr(autoRegisterReason));
      return true;

    }catch (Throwable e) { PhoneCore.logStatic("ERROR: errgfdd4",e); return false;}
  }

  final String getProxyHost() { return authUser; }
  final void setAuthPassword(String password) { this.password2=password; }


  public final boolean setLine(int ep)
  {
    // Accepts -2 to 100 and refuses anything else before touching the stack.
    if(ep<-2 || ep>100) { log(5, "WARNING,apicall API_SetLine "+PhoneCore.intToStr(ep)+" invalid"); return false;}
    try
    {

      if(this.engine!=null) log(5,"EVENT,apicall API_SetLine "+PhoneCore.intToStr(ep));

      if( ep <= 0 )
      {
        CallLine ca= callManager.getLine(defaultLine,true);
        if(ca==null || defaultLine<=0 || ca.lineNumber!=defaultLine || ca.state<7 || ca.state>=16)
        {
          ca= callManager.getLine(1,true);
          if(ca==null || ca.lineNumber!=1 || ca.state<7 || ca.state>=16)
          {
            ca= callManager.findLine(0, false, 0L, false);
            if(ca==null || ca.lineNumber<=0 || ca.state<7 || ca.state>=16)
            {
              if( ( ca= callManager.getLine(defaultLine,true) )!=null && ca.lineNumber==defaultLine && ca.state>=7 && ca.state<16 ) { log(5, "WARNING,apicall API_SetLine "+PhoneCore.intToStr(1)+" no active line"); return false;}
              log(5,"WARNING,apicall API_SetLine "+PhoneCore.intToStr(1)+" will select instead line def 1");
              ep=1;
            }
            else
            {
              log(5,"WARNING,apicall API_SetLine "+PhoneCore.intToStr(1)+"  will select instead line "+PhoneCore.intToStr(ca.lineNumber));
              ep=ca.lineNumber;
            }
          }
          else ep=1;
        } else {
          log(5,"EVENT,apicall API_SetLine "+PhoneCore.intToStr(ep)+" keep old line "+PhoneCore.intToStr(defaultLine));
          ep=defaultLine;
        }
        if(ep<=0) ep=1;
      }

      if(defaultLine!=ep) this.engine.sendEvent("LINE,"+PhoneCore.intToStr(ep));

      defaultLine=ep;
      this.engine.paramsChanged=true;

      if(this.engine.lineModeIn>3 || this.engine.lineModeOut>3) callManager.selectLine(defaultLine);

      updateCallState();
      return true;

    }catch (Throwable e) { this.engine.logError(1,"API_SetLine",e); }
    return false;
  }



// user cust data



    public boolean callPending = false;


    boolean prevInCall = false;


//<editor-fold defaultstate="collapsed" desc="public boolean apiCall(int apiCallCode, String destination)">
    public final boolean apiCall(int apiCallCode, String destination) {
        // Queues a call for processTick like callEx, with profile -1, so it is a voice call. Needs
        // access level above 20.
        try {
            if (engine != null)
                log(5, "EVENT,apicall API_Call " + PhoneCore.intToString(apiCallCode) + "," + destination);

            if (engine == null) return false;

            if (engine.accessLevel <= 20) {
                log(1, "ERROR,api not allowed");
                return false;
            }

            engine.apiUsed = true;
            engine.notifyApiUse(false, 21);
            engine.callStartTime = PhoneCore.currentTime();
            engine.lastCallAttemptTime = PhoneCore.currentTime();

            // An empty destination falls back to accountName, and normalizeNumber may rewrite the
            // number.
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
            // processTick reads apiCode as the line and apiResult as the profile when it places
            // the call.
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

            if (line <= 0 && line != -2 && defaultLine > 0) line = defaultLine;

            if (callManager != null) {
                // holdState '1' or '0' is stored on the session and passed with command 17.
                callManager.holdState = (action ? "1" : "0");
                callManager.handleHoldCommand(17, null, line, "", callManager.holdState, action);
            }
            // A hold with callStateLevel below 2 schedules a state check, using 361 when no delay
            // is set.
            if (action) {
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

//<editor-fold defaultstate="collapsed" desc="public boolean uploadRecordings(String filename, String newUploadUser)">
    public final boolean uploadRecordings(String filename, String newUploadUser) {
        try {
            if (engine == null) return false;

            if (filename.length() <= 0) {
                log(5, "EVENT,apicall uploadex failed a: " + filename);
                return false;
            }

            String files;

            // CR and LF become commas and a trailing comma is added, so the loop below also
            // flushes the last name. 'a.wav\r\nb.wav' becomes 'a.wav,,b.wav,'; the empty entry
            // between the commas is skipped.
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
                        // workDir, altWorkDir and the recording folder. If none exists, the bare name is
                        // passed on unchanged.
                        if (engine.isFullPath(tmp)) {
                            // already usable as given
                        } else if (engine.fileExists(engine.resolvePath(tmp))) tmp = engine.resolvePath(tmp);
                        else if (engine.fileExists(engine.workDir + tmp))
                            tmp = engine.workDir + tmp;
                        else if (engine.fileExists(engine.altWorkDir + tmp))
                            tmp = engine.altWorkDir + tmp;
                        else if (engine.fileExists(engine.getRecordingDir() + tmp))
                            tmp = engine.getRecordingDir() + tmp;

                        // uploadUser is set only before the first file, so all files in this batch
                        // share one user. An empty newUploadUser leaves the current value alone.
                        if (succ <= 0 && newUploadUser.length() > 0) engine.uploadUser = newUploadUser;

                        log(3, "EVEN, ftp uploadex " + currentFile + " (" + tmp + ")");
                        // Each file gets its own upload thread. The result counts started uploads,
                        // not finished ones.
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

            // 0 or less selects the default line when one is set. Without a stack the lookup
            // throws and the catch returns -1.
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
        // Persists the engine's transport, NAT, presence, push and audio-health state. The
        // signaling port is saved only after a successful registration or call. The audio error
        // counter is settled once per run: with both error counts below -3, a positive counter
        // resets to 0, or the counter drops by 5 while above -30. In-errors above 50 or out-errors
        // above 10 raise it by 15 while below 100.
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

            if (!engine.winAudioChecked) {
                if (engine.audioInErrors <= 50 && engine.audioOutErrors <= 10) {
                    if (engine.audioInErrors < -3 && engine.audioOutErrors < -3) {
                        engine.winAudioChecked = true;
                        if (engine.winAudioErrors > 0)
                            engine.winAudioErrors = 0;
                        else if (engine.winAudioErrors > -30)
                            engine.winAudioErrors -= 5;

                        engine.saveInt("winaudioerrors" + PhoneCore.intToString(engine.cfgFileVersion), engine.winAudioErrors);
                        engine.saveString("note_winaudiosucc", PhoneCore.dateString());
                    }
                } else {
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
        // Hangs up the chosen line, or all lines with -2, with a reason text. The peer and call
        // start fields are cleared first, and a state check is scheduled even when no call exists.
        try {
            if (engine != null)
                log(5, "EVENT,apicall API_Hangup " + PhoneCore.intToString(line));

            if (callManager == null) return false;

            if (engine == null) return false;

            engine.stateCheckPending = true;
            if (engine.stateCheckDelay <= 0) engine.stateCheckDelay = 10;

            if (!callManager.hasCallInProgress()) {
                if (PhoneCore.silentWarnings)
                    log(5, "EVENT,No call in progress");
                else
                    log(2, "WARNING,No call in progress");
                return false;
            }

            if (reason.length() <= 0) reason = "user hungup (exC)";

            setChatStatus("Hangup");
            engine.currentPeer = "";
            engine.currentPeerName = "";
            engine.callStartTime = 0;

            // connectionMode above 3 with backend lines always hangs up with -2.
            if (engine.connectionMode > 3 && engine.backendLineCount > 0)
                line = -2;

            if (line <= 0 && line != -2 && defaultLine > 0) line = defaultLine;

            callPending = false;
            // -2 sends command 12; a single line gets command 4.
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

            if (filename.length() <= 0) filename = "wpextern.dat";

            // A name that contains workDir or starts with the path separator is used as given.
            // Other names are placed under workDir, so 'x.dat' becomes workDir + 'x.dat'.
            if (engine.workDir.length() > 0 && filename.indexOf(engine.workDir) < 0 && !(engine.pathSeparator.length() > 0 && filename.charAt(0) == engine.pathSeparator.charAt(0))) {
                filename = engine.workDir + filename;
            }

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

            // Same line selection as getLineStatus, returning the status as text; '' when the line
            // is missing.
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
        // Restores what saveSettings wrote. Each value keeps its current default when the stored
        // one is missing or does not parse. It also resets the configuration and schedules cleanup
        // of old files when the configuration version changed.
        try {
            PhoneCore.prepareSettings();

            engine.audioDeviceIn = engine.loadString("audiodevicein", engine.audioDeviceIn);
            engine.audioDeviceOut = engine.loadString("audiodeviceout", engine.audioDeviceOut);
            engine.audioDeviceRing = engine.loadString("audiodevicering", engine.audioDeviceRing);

            engine.volumeIn = PhoneCore.toVolume(PhoneCore.parseInt(engine.loadString("volumein", ""), 50));
            engine.volumeOut = PhoneCore.toVolume(PhoneCore.parseInt(engine.loadString("volumeout", ""), 50));

            engine.lastTransport = PhoneCore.parseInt(engine.loadString("lasttransport", ""), engine.lastTransport);

            int lastrecst = PhoneCore.parseInt(engine.loadString("lasthttprecstreaming", ""), engine.httpRecStreaming);
            // A stored streaming mode from 1 to 9 replaces the current one only when the current
            // one is also in that range.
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

            // The wideband checks are restored only when no 'oldaudiocfg' value is stored,
            // detected through the parse default 999.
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

            // If an earlier run set a system SOCKS proxy, it is cleared. setProperty with a null
            // value throws NullPointerException, which is caught, so only the empty-string calls
            // take effect.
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
                // Host cache entries are stored as 'name#addr' and split at the first '#';
                // anything of 3 characters or fewer, or without a '#' after position 0, is
                // ignored.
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

            int prevcfgver = PhoneCore.parseInt(engine.loadString("lastcfgfileversion", ""), 0);

            // A changed configuration version in the 10 to 100 range resets the configuration when
            // configCheckLevel is above 1. The new version is saved either way.
            if (engine.configCheckLevel > 1 && prevcfgver != engine.cfgFileVersion && prevcfgver >= 10 && prevcfgver <= 100) {
                engine.saveInt("lastcfgfileversion", engine.cfgFileVersion);
                engine.resetConfig(false, false);
            } else
                engine.saveInt("lastcfgfileversion", engine.cfgFileVersion);

            // A stored version below 10, including none, schedules deletion of older config and
            // library files in 6 s. This happens only for the first instance and when the version
            // differs from oldCfgFileVersion. The old names are built by replacing the current
            // version number with the old one.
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

            // Lists are loaded only when the current value is shorter than 2 characters, so values
            // already set by parameters are kept.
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
            if (engine.forcePushSetup || !engine.pushInitialized) {
                engine.setPushMode(engine.loadInt("pushnotifications", PhoneCore.pushNotifications), 6);
            }

            engine.winAudioErrors = engine.loadInt("winaudioerrors" + PhoneCore.intToString(engine.cfgFileVersion), engine.winAudioErrors);
            // Each load lowers the audio error counter by 1 while it is above -15, so old errors
            // fade across runs.
            if (engine.winAudioErrors > -15) engine.winAudioErrors--;

            engine.currentPresence = engine.presenceState;
            // Presence defaults to 'Available' when nothing was stored.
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

            if (line <= 0 && line != -2 && defaultLine > 0) line = defaultLine;

            if (callManager == null) return false;
            // Forwarding needs an incoming call. The destination is normalized and sent as command
            // 20 on the chosen line.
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



    
    public String targetUrl = "";
    public String extraText = "";






    /**
     * Set by afterStart when a STUN NAT check is needed, and cleared again when the check thread
     * starts.
     */
    public boolean directCall = false;
    public boolean callWaiting = false;




    /**
     * Sends the pending items once the oldest is more than 35 s old or dated in the future, then
     * always saves settings, so every caller also persists state.
     */
    public final void checkCallTimeout(){
        if(engine.pendingSince!=0 && engine.pendingCount>0){
            if(PhoneCore.now()-engine.pendingSince > 35000 || engine.pendingSince - PhoneCore.now() > 0){
                engine.pendingSince=0;
                engine.flushPending("");
            }
        }
        saveSettings();
    }

    /**
     * Decodes the key into the static secretKey. Returns false only without an engine; decoding
     * errors are swallowed and still give true.
     */
    public final boolean setSecretKey(String v){
        try{
        	if(engine == null) return false;
        	PhoneCore.secretKey = engine.decode(v, v);
        	engine.apiUsed=true; engine.lastApiCallTime=PhoneCore.now();
        }catch(Throwable e){}
        return true;
    }

    /**
     * Applies a block of 'key=value' or 'key: value' lines separated by CRLF, or by the literal
     * text 'CRLF' when the block has no real CRLF. Lines under 3 characters, empty keys or values,
     * and keys starting with '#', '/' or '-' are skipped; one pair of surrounding quotes is
     * removed from keys and values. At most 2000 lines are read. Returns true when any parameter
     * was applied.
     */
    public final boolean setParameters(String settingsStr){
    	try{
    		if(engine==null){
    			engine = new PhoneCore(this.context, this.settings);
    			engine.setApi(this);
    			log(4,"EVENT,common initialized1");
    			}
    		}catch (Throwable ex){
    			try{
    				PhoneCore.logError("err7478", ex);
    			}catch (Throwable ex2){
    				engine.reportException(5, "phone.API_SetParameters", ex2);
    				return false;
    			}
    		}
        try{
            if(engine.licenseLevel<=20){
                log(1,"ERROR,api not allowed");
                return false;
            }
            
            engine.lastApiCallTime=PhoneCore.now(); engine.apiUsed=true;
            log(5,"EVENT,apicall API_SetParameters");
            int counter =0;
            // A block starting with 'encrypted__' is decoded first.
            if(settingsStr.indexOf("encrypted__")==0) settingsStr = engine.decode(settingsStr,settingsStr);
            if(settingsStr.length()<=0 ) return false;
            dirty = true;
            String ln = "\r\n";
            if(settingsStr.indexOf("\r\n")<0){
                if(settingsStr.indexOf("CRLF")>=0) ln = "CRLF";
            }
            // The trailing separator makes sure the last line is taken.
            settingsStr = settingsStr + ln;
            boolean result = false;
            while(counter<2000 && settingsStr.length()>0){
                counter = counter + 1 ;
                String nextline = engine.substringBefore(settingsStr,ln,false);
                settingsStr = engine.substringAfter(settingsStr,ln,false);
                if(nextline.length()<3) continue;
                String key ="";
                String value ="";
                // A line with '=' after its first character is split there, otherwise at ':';
                // lines with neither keep empty keys and are skipped.
                if(nextline.indexOf("=")>0){
                    key=engine.substringBefore(nextline,"=",false);
                    value=engine.substringAfter(nextline,"=",false);
                }else if(nextline.indexOf(":")>0){
                    key=engine.substringBefore(nextline,":",false);
                    value=engine.substringAfter(nextline,":",false);
                }
                value = value.trim();
                key = key.trim();
                if(key.length()<=0 || value.length()<=0) continue;
                if(key.charAt(0)=='#' || key.charAt(0)=='/' || key.charAt(0)=='-') continue;
                if(value.length()>1 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"') value = value.substring(1,value.length()-1).trim();
                if(key.length()>1 && key.charAt(0)=='"' && key.charAt(key.length()-1)=='"') key = key.substring(1,key.length()-1).trim();
                value=engine.decode(value,value);
                engine.applyParameter(key,value);
                engine.setParameter(key,value,true,5);
                result = true;
            }
            return result;
        }catch (Throwable ex){
            engine.reportException(5, "phone.API_SetParameters", ex);
            return false;
        }
    }

	/**
	 * Saves the contents locally under 'remote_' + name, prefixed with filePrefix unless the name
	 * already contains it or starts with the storage prefix. Only when the local save fails is an
	 * upload started, over HTTP when uploadUrl is set and otherwise over FTP. The upload's outcome
	 * is not awaited.
	 */
	public final boolean saveRemoteFile(String filename,String contents){
		try{
			if(engine==null) return false;
			if(filename.length()<=0) filename="rwpextern.dat";
			String remoteName = "remote_"+filename;
			if(engine.filePrefix.length()>0 && remoteName.indexOf(engine.filePrefix)<0 ){
				if(engine.storagePrefix.length()<=0 || remoteName.charAt(0)!=engine.storagePrefix.charAt(0)) remoteName = engine.filePrefix+remoteName;
			}
			if(engine.saveFile(contents,remoteName,false)>0) return true;
			if(engine.uploadUrl.length()>0){
				new HttpFileUploader("",remoteName,filename,engine).start();
			}else{
				new FtpUploadThread("",remoteName,filename,engine).start();
			}
			return true;
		}catch(Throwable e){
			engine.logException(1,"API_SaveFileRemote",e);
		}
		return false;
	}

	public final boolean logMessage(int level, String msg){
		log(level,msg);
		engine.apiUsed=true; engine.lastApiCallTime=PhoneCore.now();
		return true;
	}

	/**
	 * Rejects a call: -2 sends command 11, other lines command 3 with the reason. lastActionCode
	 * 12 is recorded before the call check and 357 after it, each only when no code is set yet.
	 */
	public final boolean rejectCall(int lineNo,String reason){
		try{
			if(engine!=null) log(5,"EVENT,apicall API_RejectEx "+PhoneCore.toStr(lineNo)+" "+reason);
			if(lineNo<=0 && lineNo != -2 && this.defaultLine>0) lineNo = this.defaultLine;
			if(this.callManager==null) return false;
			engine.apiUsed=true;
			engine.callStateChanged=true;
			if(engine.lastActionCode<=0) engine.lastActionCode=12;
			if(!this.callManager.hasCall()){
				log(1,"WARNING,No call in progress");
				return false;
			}

			if(lineNo==-2){
				if(this.callManager!=null) this.callManager.command(11,null,lineNo,reason,"");
			}else {
				if(this.callManager!=null) this.callManager.command(3,null,lineNo,reason,"");
			}

			engine.callStateChanged=true;
			if(engine.lastActionCode<=0) engine.lastActionCode=357;
			log(1,"EVENT,Rejected");

			return true;
		}catch(Throwable e){
			engine.logException(1,"API_RejectEx",e);
		}
		return false;
	}

	/**
	 * -2 sends command 24 and other lines command 25. lineNo is used as given, without
	 * default-line substitution.
	 */
	public final boolean ignoreCall(int lineNo){
		try{
			if(this.callManager==null){
				log(2,"ERROR,Not initialized");
				return false;
			}

			if(!this.callManager.hasActiveCall()){
				log(1,"ERROR,No call in progress 6");
				return false;
			}

			if(lineNo==-2){
				if(this.callManager!=null) this.callManager.commandEx(24,null,lineNo,"","",true);
			}else {
				if(this.callManager!=null) this.callManager.commandEx(25,null,lineNo,"","",true);
			}

			engine.callStateChanged=true;
			if(engine.lastActionCode<=0) engine.lastActionCode=355;
			log(1,"EVENT,Ignore");

			return true;
		}catch(Throwable e){
			engine.logException(1,"API_Ignore",e);
		}

		return false;
	}

	/**
	 * Accepts an incoming call after the license, block and key checks. With video level 7 or more
	 * it also fetches the call's video session; when there is none the method returns false before
	 * accepting. -2 sends command 10 and other lines command 2.
	 */
	public final boolean acceptCall(int lineNo){
		try{
			if(engine==null) return false;
			if(engine!=null) log(5,"EVENT,apicall API_Accept "+PhoneCore.toStr(lineNo));
			if(engine.licenseLevel<=20){
				log(1,"ERROR,api not allowed");
				return false;
			}

			if(engine.isBlocked()){
				log(1,engine.blockMessage+" ("+PhoneCore.toStr(engine.blockCode)+")");
				return false;
			}

			if(engine.keyRequired && engine.licenseKey.length()<2){
				log(1,"ERROR, enter your key first");
				return false;
			}

			if(this.callManager==null) return false;
			if(!this.callManager.hasIncomingCall(true)){
				log(1,"ERROR,No incoming call in progress");
				return false;
			}

			engine.apiUsed=true;

			engine.setCallStatus(false, 22);
			if(engine.firstAcceptTime==0) engine.firstAcceptTime = PhoneCore.now();
			engine.callAccepted=true;

			engine.callStateChanged=true;
			if(engine.lastActionCode<=0) engine.lastActionCode=11;

			if(PhoneCore.videoLevel>=7 && PhoneCore.videoEnabled && PhoneCore.videoSupported){
				try{
					if(engine.videoSession==null) {
						engine.videoSession = this.callManager.getVideoSession();
						if(engine.videoSession==null) return false;
					}

					if(engine.videoSession!=null && engine.videoSession.hasVideo()){
						engine.videoPaused=false;
						engine.videoStartTime = PhoneCore.now();
						engine.videoStopTime=0;
						engine.videoRequested=true;
					}
				}catch(Throwable e){
					engine.logException(4,"API_AcceptCheckVideo",e);
				}
			}

			if(lineNo<=0 && lineNo != -2 && this.defaultLine>0) lineNo = this.defaultLine;

			engine.videoPaused=false;
			engine.acceptTime = PhoneCore.now();

			if(lineNo==-2){
				if(this.callManager!=null) this.callManager.command(10,null,lineNo,"","");
			}else {
				if(this.callManager!=null) this.callManager.command(2,null,lineNo,"","");
			}

			engine.callStateChanged=true;
			if(engine.lastActionCode<=0) engine.lastActionCode=352;
			log(1,"EVENT,Accepted");

			return true;
		}catch(Throwable e){
			engine.logException(1,"API_Accept",e);
		}
		return false;
	}

	/**
	 * Creates the engine on demand; false without one or at license level 20 or below.
	 */
	public final boolean checkApiReady(){
		if(engine==null){
			try{
				engine = new PhoneCore(this.context, this.settings);
				engine.setApi(this);
				log(4,"EVENT,common initialized1");
				}catch (Throwable ex){
					PhoneCore.logError("yu45ft34", ex);
				}
			}

		if(engine==null) return false;

		if(engine.licenseLevel<=20){
			log(1,"ERROR,api not allowed");
			return false;
		}

		engine.lastApiCallTime=PhoneCore.now(); engine.apiUsed=true;

		return true;
	}

	/**
	 * Hands the URL to AsyncWorker type 4; true only means it was queued.
	 */
	public final boolean httpRequestAsync(String url,String rp){
		try{
			if(engine==null) return false;
			if(rp==null) rp="";
			log(5,"EVENT,apicall API_HTTPReqAsync "+url+" ("+rp+")"); 
			new AsyncWorker(engine,4, url,rp);
			return true;
		}catch(Throwable e){
			engine.logException(1,"API_HTTPReqAsync",e);
		}
		return false;
	}

	/**
	 * Returns the display text of the incoming leg on the chosen line, and '' for any failed gate
	 * or lookup.
	 */
	public final String getIncomingDisplay(int lineNo){
		try{
			if(engine==null) return "";
			log(5,"EVENT,apicall API_GetIncomingDisplay "+PhoneCore.toStr(lineNo));

			if(engine.licenseLevel<=20){
				log(1,"ERROR,api not allowed");
				return "";
			}
			if(engine.isBlocked()){
                log(1,engine.blockMessage+" ("+PhoneCore.toStr(engine.blockCode)+")");  
                return ""; 
            }

			if(engine.keyRequired && engine.licenseKey.length()<2){
				log(1,"ERROR, enter your key first");
				return "";
			}
			if(this.callManager==null) return "";
			if(!this.callManager.hasIncomingCall(false)){
				log(4,"WARNING ,No incoming call in progress on getincomingdipslay");
				return "";
			}
			engine.apiUsed=true;
			if(lineNo<=0 && lineNo != -2 && this.defaultLine>0) lineNo = this.defaultLine;
			CallLine leg =this.callManager.getIncomingLeg(lineNo);
			if(leg==null){
				log(4,"WARNING,Cannot find incoming call endpoint  on getincomingdipslay");
				return "";
			}

			return leg.getDisplay();
		}catch(Throwable e){
			engine.logException(2,"API_GetIncomingDisplay",e);
		}
		return "";
	}

	public final boolean httpPost(String url,String post){
		try{
			if(engine==null) return false;
			return engine.httpPost(url,post);
		}catch(Throwable e){
			engine.logException(1,"API_HTTPPost",e);
			return false;
		}
	}

	public final String httpRequest(String url,String extraParams){
		try{
			if(engine==null) return "";
			return engine.httpRequest(url,extraParams);
		}catch(Throwable e){
			engine.logException(1,"API_HTTPReq",e);
		}
		return "";
	}

	/**
	 * Echoes the input prefixed with 'ECHOANSWER: ', or returns an error text at license level 20
	 * or below.
	 */
	public final String testEcho(String str){
		try{
			if(engine==null){
				engine = new PhoneCore(this.context, this.settings);
				engine.setApi(this);
				log(4,"EVENT,common initialized1");
				}
			}catch (Throwable ex){
				PhoneCore.logError("err7478:", ex);
			}
		if(engine.licenseLevel<=20){
			log(1,"ERROR,api not allowed");
			return "ECHOANSWER: ERROR: the API is not enabled in the Basic lice. You need at least the Standard.";
        }

		log(5,"EVENT,apicall API_Test echo "+str);

		engine.lastApiCallTime=PhoneCore.now(); engine.apiUsed=true;
		return "ECHOANSWER: "+str;
	}

	/**
	 * One-time setup after start, guarded by enabled. It creates the engine, logs device and
	 * network details, decides whether a STUN NAT check is needed and notifies the JS side. It
	 * then starts the NAT check thread, runs queued keep-alive and capability requests, checks the
	 * credentials for automatic registration, and autostarts the stack when startSipStack is 2, or
	 * 1 with a server and credentials. chatState 6 or more cuts the rest short.
	 */
	public final void afterStart(){
		try{
		if(this.enabled) return;
		this.enabled=true;

		try{
			if(engine==null){
				engine = new PhoneCore(this.context, this.settings);
				engine.setApi(this);
				engine.commonCreatedTime = PhoneCore.now();
				log(4,"EVENT,common initialized2");
			}
			log(3,"EVENT,afterstart event");
		}catch (Throwable ex){}

		try{
			log(3,"EVENT,app version: "+engine.appVersion); 
			log(3,"EVENT, CPU speed: "+PhoneCore.toStr(engine.getCpuSpeed())+" (meassured: "+PhoneCore.toStr(PhoneCore.measuredCpuSpeed)+" "+PhoneCore.toStr(PhoneCore.measuredCpuSpeedAlt)+")");
			log(3,"EVENT, apilevel: "+PhoneCore.toStr(engine.apiLevel)); 
			log(3,"EVENT, device: "+Build.DEVICE);
			log(3,"EVENT, model: "+Build.MODEL);
			log(3,"EVENT, product: "+Build.PRODUCT);
			engine.networkSpeed = "slow";
			if(engine.isFastNetwork()) engine.networkSpeed = "fast";
			log(3,"EVENT, network type: "+engine.networkSpeed+" "+PhoneCore.toStr(engine.getNetworkType())+" ("+engine.networkTypeName+")");
			}catch (Throwable ex1){}

		try{
			log(4,"EVENT,app version: "+engine.appVersion +" "+PhoneCore.buildTag); 

			log(4,"EVENT,app type: "+PhoneCore.toStr(PhoneCore.appType)); 

			// No NAT check with encryption, natMode below 2, proxy mode, or run mode 21 with its
			// flag set. Otherwise useStun above 2, or a private local IP, calls for one; with
			// useStun 1, a server on the LAN or the same subnet cancels it and sets useStun to 0.
			if(engine.encryptionEnabled || engine.natMode<2 || engine.proxyMode>1 || (PhoneCore.runMode==21 && PhoneCore.runModeFlag) ) {
				engine.writeLog(5,"EVENT, no need for stun natcheck because encv",false);
				directCall = false;
			}else if((PhoneCore.useStun > 0)) {
				if ((PhoneCore.useStun > 2 || engine.isPrivateIp(engine.getLocalIp(true)) )) {
					boolean check=true;
					if(PhoneCore.useStun==1){
						String ip = engine.resolveHost(getServerHost(false),1,true);
						if( ip.length()>0 && (engine.isPrivateIp(ip) || engine.isSameSubnet(ip, engine.getNetmask()))){
							check=false;
							PhoneCore.useStun=0;
							engine.writeLog(5,"EVENT, no need for stun natcheck because server is on lan or same subnet",false);
						}else if(ip.length()>0) engine.writeLog(5,"EVENT, need for stun natcheck because server ip "+getServerHost(false)+" "+ip,false);
						else engine.writeLog(5,"EVENT, need for stun natcheck because unknown server ip "+getServerHost(false),false);
					}else{
						engine.writeLog(5,"EVENT, need for stun natcheck usestun is "+PhoneCore.toStr(PhoneCore.useStun),false);
					}
					if(check) directCall = true;
				}else{
					engine.writeLog(5,"EVENT, no need for stun natcheck because disabled or detected local ip is not private "+PhoneCore.toStr(PhoneCore.useStun)+" "+engine.getLocalIp(true),false);
					directCall = false;
				}
			}else{
				engine.writeLog(5,"EVENT, no need for stun natcheck because disabled or detected local ip is not private "+PhoneCore.toStr(PhoneCore.useStun)+" "+engine.getLocalIp(true),false);
				directCall = false;
			}
			}catch (Throwable ex){
				engine.logException(1,"phone.appletstart1",ex);
			}
		
		try {

				if(engine.jsObjState>=3 && !PhoneCore.jsObjFound && !PhoneCore.jsObjDisabled && !(PhoneCore.jsObjOptional && engine.jsObjRetries<=1 && !engine.apiUsed)){
					log(4,"EVENT,retry jsobj load");
				}

			}catch (Throwable ex){
				engine.logException(2,"phone.checkjsobj",ex);
			}
		
			// notify the JS side that the api has started
			try{
				engine.sendJsEvent("START,api");
			}catch (Throwable ex){
				engine.logException(2,"phone.sendjsstart",ex);
			}

			try{
				// The check thread starts only when it is needed, no call was accepted, NAT is on,
				// encryption is off and no automatic call with an account is pending on an active
				// instance. natCheckStartTime 2 marks it as skipped.
				if(directCall && engine.callAccepted==false && engine.natMode>0 && !engine.encryptionEnabled && (PhoneCore.runMode!=21 || !PhoneCore.runModeFlag)
							&& (this.autoCallPending==false || this.active==false || accountName.length()<=0)){

						if(engine.logLevel>=5) log(5,"EVENT,afterstart natcheck "+PhoneCore.toStr(PhoneCore.useStun)+" "+engine.getLocalIp(true)+" "+getServerHost(false)+" "+engine.resolveHost(getServerHost(false),1111,true));
						directCall = false;
						engine.natCheckStartTime = PhoneCore.now();
						engine.natCheckThread = new NatCheckThread(engine);
						engine.natCheckThread.start();
					}
				else{
					engine.natCheckStartTime = 2; 
				}

				if(natKeepAlivePending && callManager!=null && (engine.callAccepted==false)){
					natKeepAlivePending = false;
					log(5,"EVENT,afterstart natkeepalive a");
					natKeepAlive("");

					if(chatState>=6) return;
					if(autoRegister || autoCallPending || capabilityRequestPending || engine.callPhase>1){
						engine.waitMs(250);
					}else PhoneCore.sleep(1);
				}

				if(capabilityRequestPending && callManager!=null  && (engine.callAccepted==false)){
					capabilityRequestPending = false;
					log(5,"EVENT,afterstart capabilityrequest");
					requestCapabilities("", "");

					if(chatState>=6) return;
					if(autoRegister || autoCallPending){
						engine.waitMs(300);
					}else if(engine.startSipStack==1 || engine.startSipStack==2){
						engine.waitMs(100);
					}else PhoneCore.sleep(1);
				}

				// A missing server or username turns automatic registration off; a missing
				// password only produces a warning.
				if(autoRegister && engine.noRegister<=0){
					if(server.length()<=0){
						if(engine.getParam(98241,false).length()<=0) log(1,"WARNING,server address not set. only direct calls to SIP URI's are possible");
						autoRegister = false;
						engine.autoRegister = autoRegister;
					}else if(authUser.length()<=0 && username.length() <=0  ){
						log(1,"WARNING,username is not set");
						autoRegister = false;
						engine.autoRegister = autoRegister;
					}else if(password2.length() <=0 && engine.savedPassword.length() <=0 ){
						log(1,"WARNING,password is not set");
					}
				}

				// startSipStack 2 always autostarts. 1 needs a server and either run mode 21 with
				// autostartOverride, or a password and a username. The flag is cleared so the
				// autostart happens once.
				if(engine.startSipStack==2 || (engine.startSipStack==1 && server.length()>0 &&
							( (PhoneCore.runMode==21 && PhoneCore.runModeFlag && engine.autostartOverride==1) 
							|| ((password2.length() >0 || engine.savedPassword.length() >0 ) && (username.length() >0 || authUser.length() >0)) ) 
						) ) {
					engine.startSipStack=0;
					log(5,"EVENT,afterstart autostart");
					initialize();
					log(8,"EVENT,afterstart autostart done");
					if(chatState>=6) return;
				}else{
					log(5,engine.startSipStack>0?
						(engine.startSipStack==1&& server.length()<=0?"EVENT,not autostarting because: no sip server was set":
						"EVENT,not autostarting because no params: "+password2 +" / "+ engine.savedPassword +" / "+ username +" /"+ authUser):
						"EVENT,not autostarting because: startsipstack is "+PhoneCore.toStr(engine.startSipStack));
				}

				
					log(3,"EVENT,afterstart event finished");
					// Without a stack, the status is 'Proxy Initialized' in proxy mode. With
					// credential status shown and license above 30 it is 'Enter credentials' or
					// 'Ready', otherwise 'Initialized'.
					if(this.callManager==null){	
						if(chatState<4) chatState = 4;
						if(engine.proxyMode>1) setChatStatus("Proxy Initialized");  
						else if(PhoneCore.showCredentialStatus && engine.licenseLevel > 30){ 
							if(server.length()<=0 || username.length()<=0 || (password2.length()<=0 && engine.savedPassword.length()<=0 ) ) setChatStatus("Enter credentials"); 
							else setChatStatus("Ready");
						}else setChatStatus("Initialized"); 
					}
				
			}catch (Throwable ex){
				engine.logException(1,"phone.AfterStart2",ex);
			}
			}catch (Throwable ex){}

    }

	/**
	 * Transfers the call on lineNo to target. transferMode below 0 becomes 1 with attendedDefault,
	 * otherwise 6; mode 7 turns ring and hold off. When hold applies, all lines are put on hold
	 * and then resumed after about 552 ms of sleeps. Mode 1 or above 5 is a quick transfer stored
	 * on the leg; other modes start an attended call to the target. An empty target with session
	 * state 2 sends command 26 instead.
	 */
	public final boolean transferCall(int lineNo,String target){
		try{
			if(engine!=null) log(5,"EVENT,apicall API_Transfer "+PhoneCore.toStr(lineNo)+","+target);
			if(this.callManager==null) return false;
			if(PhoneCore.transferLevel<=0){
				log(1,"EVENT,Transfer not allowed");
				return false;
			}
			if(engine.transferMode==0){ 
				log(1,"EVENT,Transfer not allowed");
				return false;
			}
			target = engine.decode(target,target);
			if(lineNo<=0 && lineNo != -2 && this.defaultLine>0) lineNo = this.defaultLine;
			engine.transferState=0;
			CallLine leg = this.callManager.getLeg(lineNo,engine.transferStrict==false );

			if(leg==null){
				log(1,"ERROR,No call in progress");
				return false;
			}

			engine.setCallStatus(false, 24);

			this.transferTarget = target.trim();
			engine.transferDestination = this.transferTarget;
			engine.callStateChanged=true;
			if(engine.lastActionCode<=0) engine.lastActionCode=358;

			if(this.transferTarget!=null && this. transferTarget.length()>0){
				leg.transferring = true;
				if(engine.transferMode < 0){
					if(engine.attendedDefault) engine.transferMode = 1;
					else engine.transferMode=6;
				}
				if(engine.transferMode==7){
					engine.transferRing=0;
					engine.transferHold=0;
				}
				if(engine.transferHold>0 || (engine.transferHold<0 && engine.transferMode>=5)){
					log(4,"EVENT, put old party on hold on transfer"); 
					if(this.callManager!=null) this.callManager.commandEx(17,null,-2,"","",true);	
					PhoneCore.sleep(1);
					PhoneCore.sleep(330+220);	
					PhoneCore.sleep(1);	 
					// Resumption with command 7 happens only when transferResume is -1 or more.
					if(engine.transferResume>=-1) if(this.callManager!=null) this.callManager.commandEx(7,null,-2,"","",true);	
				}

				if(engine.transferMode==1 || engine.transferMode>5){
					engine.transferState=1;
					leg.transferTarget = this.transferTarget;
					log(1,"EVENT,Quick transfer initiated");
					this.callWaiting=true;
				}else {
					log(3,"EVENT,Attended will transfer");
					engine.transferState = 2; engine.attendedTarget = this.transferTarget; engine.transferStartTime=PhoneCore.now();
						this.setDisplayName(this.transferTarget);
						startCall();
				}

				this.updateCallState();
				return true;
			}else{
				if(this.callManager.getState() == 2){
					this.callManager.command(26,null,-2,"","");
					this.callWaiting=true;
					this.updateCallState();
					return true;
				}
				log(1,"WARNING,Transfer aborted");
				return false;
			}
		}catch(Throwable e){
			engine.logException(1,"API_Transfer",e);
		}
		return false;
	}


// API entry points that forward to the phone core.



	public String proxy = "";
	public int expires = 0;
	public String displayName = "";


	public long lastRegisterTime = 0L;



	boolean isTransfer = false;



	boolean registered = false;
	boolean autoRestart = false;

	//Stack initialization state
	int destroyState = 0;


	/**
	 * Creates the engine on demand and returns 42 when the API is usable, 0 when there is no
	 * engine or the license level is 20 or below.
	 */
	public final int init()
	{
		try
		{
			if (engine == null)
			{
				engine = new PhoneCore(context, settings);
				engine.attachApi(this);
				log(4, "EVENT,common initialized1");
			}
		}catch(Throwable e)
		{
			PhoneCore.logError("yu45ft34", e);
		}

		if (engine == null) return 0;

		if (engine.licenseLevel <= 20)
		{
			log(1, "ERROR,api not allowed");
			return 0;
		}

		engine.lastApiCallTime=PhoneCore.currentTime();
		engine.apiUsed=true;

		return 42;
	}

	/**
	 * Like the other rejectCall overload, but records rejectRequested and endReasonCode and sends
	 * through sendAction: 11 for -2, 3 for one line.
	 */
	public final boolean rejectCall(int lineId)
	{
		try
		{
			if (engine != null )
				log(5, "EVENT,apicall API_Reject "+PhoneCore.toStr(lineId));

			int line = lineId;

			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line = defaultLine;

			if (callManager == null) return false;

			engine.apiUsed=true;
			engine.rejectRequested=true;
			if (engine.endReasonCode <=0) engine.endReasonCode = 12;

			if(callManager.hasAnyCall() == false)
			{
				log(1,"WARNING,No call in progress");
				return false;
			}
			if (lineId==-2)
			{
				if (callManager!=null) callManager.sendAction(11, null, line, "", "");
			}
			else
				if (callManager!=null) callManager.sendAction(3, null, line,"","");


			engine.rejectRequested=true;
			if (engine.endReasonCode <=0) engine.endReasonCode = 357;

			log(1,"EVENT,Rejected");

			return true;
		}catch(Throwable e)
		{
			engine.logException(1, "API_Reject", e);
		}
		return false;
	}


	/**
	 * Unless dtmfAlwaysAllowed is set, DTMF needs a connected call; with only an active,
	 * unconnected call the digits are still sent after a warning. The digits go out as action 6.
	 */
	public final boolean sendDtmf(int lineId, String digits)
	{
		try
		{
			if (engine != null )
				log(5, "EVENT,apicall API_Dtmf "+PhoneCore.toStr(lineId)+","+digits);

			int line = lineId;

			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line = defaultLine;

			if (callManager == null) return false;

			if (!PhoneCore.dtmfAlwaysAllowed && !callManager.hasConnectedCall())
			{
				if (!callManager.hasActiveCall())
				{
					log(1, "ERROR, no active call on dtmf");
					return false;
				} else
					log(2, "WARNING, no active connexted call on dtmf but will try");
			}

			engine.markActivity(false, 26);

			digits = engine.normalizeParam(digits, digits);

			if (callManager!=null) callManager.sendAction(6, null ,line, digits,"");

			return true;
		}catch(Throwable e)
		{
			engine.logException(1, "API_Dtmf", e);
		}
		return false;
	}

	//enter licence key
	public final boolean enterLicenseKey(String lickey)
	{
		// The key is checked asynchronously by AsyncWorker type 6, after licenseCheckMode is
		// capped at 2; a null key is checked as ''. Without an engine the first access throws and
		// the result is false.
		try
		{
			log(5, "EVENT,apicall API_EnterLicKey "+lickey);

			engine.apiUsed=true;
			engine.lastApiCallTime=PhoneCore.currentTime();

			PhoneCore phone=engine;
			try
			{
				if (lickey == null)
				{
					phone.logMessage(5, "EVENT, "+phone.licenseTag+" no check 1", false);
					lickey = "";
				}
				if (PhoneCore.licenseCheckMode > 2) PhoneCore.licenseCheckMode=2;

				phone.logMessage(5, "EVENT, "+phone.licenseTag+" check 1", false);
				new AsyncWorker(phone, 6, lickey);
				return true;

			}catch(Throwable e)
			{
				phone.logMessage(1, "ERROR,failed to init lic check", false);
			}

			return true;
		}catch(Throwable e)
		{
		}
		return false;
	}

	/**
	 * Same as httpRequestAsync, but first sets the static asyncRequestMode to 50, which stays set
	 * for later requests.
	 */
	public final boolean httpRequestAsync2(String url, String params)
	{
		try
		{
			if (engine==null) return false;

			PhoneCore.asyncRequestMode=50;

			log(5, "EVENT,apicall API_HTTPReqAsyncFavafone "+url+" ("+params+")" );

			new AsyncWorker(engine, 4, url, params);

			return true;
		}catch(Throwable e)
		{
			engine.logException(1, "API_HTTPReqAsyncFavafone", e);
		}
		return false;
	}

	/**
	 * Names that contain dataDir or start with the separator are read as given; others are read
	 * from dataDir. The default name is 'wpextern.dat'.
	 */
	public final String loadFile(String filename)
	{
		try
		{
			if (engine == null) return "";


			if (filename.length() <= 0) filename = "wpextern.dat";

			String path = filename;
			if (engine.dataDir.length() <= 0 || (filename.indexOf(engine.dataDir) >= 0) || (engine.pathSeparator.length() > 0 && filename.charAt(0) == engine.pathSeparator.charAt(0))  )
				path = filename;
			else
				path = engine.dataDir + filename;

			return engine.readFile(path);
		}catch(Throwable ex)
		{
			engine.logException(1, "API_LoadFile", ex);
		}
		return "";
	}


	/**
	 * Only flags the request for the engine, and returns true once the engine exists, even if
	 * something throws.
	 */
	public final boolean keepAlive()
	{
		try
		{
			if (engine == null) return false;
			log(5, "EVENT,apicall API_HTTPKeepAlive");
			engine.apiUsed=true;
			engine.keepAliveRequested = true;
			engine.lastApiCallTime=PhoneCore.currentTime();
			return true;
		}catch(Throwable e)
		{
			return true;
		}
	}

	/**
	 * Toggles hold on the chosen line with action 9; a call must be active.
	 */
	public final boolean holdCall(int lineId)
	{
		try
		{
			if (engine != null )
				log(5, "EVENT,apicall API_HoldChange "+PhoneCore.toStr(lineId));

			if (callManager == null) {
				log(2,"ERROR,Not initialized");
				return false;
			}
			if(callManager.hasActiveCall() == false) {
				log(1,"ERROR,No call in progress");
				return false;
			}

			int line = lineId;

			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line=defaultLine;

			log(1, "EVENT,Hold/Reload");
			if (callManager!=null) callManager.sendAction(9, null, line,"","");

			return true;
		}catch(Throwable e)
		{
			engine.logException(1, "API_HoldChange", e);
		}
		return false;
	}


	/**
	 * Sends the composing notice as action 32 with the normalized peer; false without a stack.
	 */
	public final boolean sendChatComposing(int lineId, String peer)
	{
		try
		{
			if (engine == null) return false;


			if (engine != null )
				log(5, "EVENT,apicall API_SendChatIsComposing "+PhoneCore.toStr(lineId));

			int line = lineId;
			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line=defaultLine;

			engine.apiUsed=true;

			peer = engine.normalizeParam(peer, peer);

			if (callManager!=null) callManager.sendAction(32, null, line,peer,"");
			else return false;

			return true;
		}catch(Throwable ex)
		{
			engine.logException(1, "API_SendChatIsComposing", ex);
		}
		return false;
	}

	//OPTIONS
	public final boolean requestCapabilities(String serverAddress,  String newUsername)
	{
		// Sends an OPTIONS request (action 14) after optional server and username changes;
		// 'unknown' becomes the username when none is set. applyCallParams refreshes the routing
		// before initialize starts the stack. A license block found after the routing step still
		// returns true.
		try
		{
			log(5, "EVENT,apicall API_CapabilityRequest");

			afterStart();
			if (engine.isLicenseBlocked())
			{
				log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
				return false;
			}

			log(1, "EVENT,CapabilityRequest");

			serverAddress = engine.normalizeParam(serverAddress, serverAddress);
			newUsername = engine.normalizeParam(newUsername, newUsername);

			if (serverAddress.length() > 0)
				setServerAddress(engine.normalizeParam(serverAddress, serverAddress));
			if (newUsername.length() > 0) username = engine.normalizeParam(newUsername, newUsername);


			if (server.length() < 2 && PhoneCore.defaultServer.length() <= 0)
			{
				log(1,"ERROR,no server selected (4)");
				return false;
			}
			if (username.trim().length() <= 0 && authUser.trim().length() <= 0 && PhoneCore.defaultUsername.length() <= 0) username = "unknown";

			applyCallParams("");

			try
			{
				if (engine.isLicenseBlocked())
				{
					log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
					return true;
				}

				initialize();
				log(3, "EVENT,will send options");
				if (callManager!=null) callManager.sendAction(14, null, defaultLine, "","");


			}catch(Throwable ex2)
			{
				engine.logException(2, "phone.sendoptions", ex2);
			}

			return true;
		}catch(Throwable e)
		{
			engine.logException(1, "API_CapabilityRequest", e);
			return false;
		}
	}


	public final String getVersion()
	{
		try
		{
			if (engine != null) {
				engine.apiUsed=true;
				engine.lastApiCallTime=PhoneCore.currentTime();
			}
			return PhoneCore.version;

		}catch(Throwable e)
		{
			return "";
		}
	}


	/**
	 * Sends action 21 on the chosen line; needs license level 30 and a running stack.
	 */
	public final boolean checkVoicemail(int lineId)
	{
		try
		{
			if (engine == null) return false;

			if (engine != null )
				log(5, "EVENT,apicall API_CheckVoicemail "+PhoneCore.toStr(lineId));

			if (engine.licenseLevel < 30)
			{
				log(1,"ERROR,voicemail not available with this license");
				return false;
			}

			int line = lineId;

			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line=defaultLine;
			if (callManager!=null)
			{
				callManager.sendAction(21, null, line,"","");
				log(2, "EVENT,Check Voicemail");
				return true;
			}
		}catch(Throwable e)
		{
			engine.logException(1, "API_CheckVoicemail", e);
		}

		return false;
	}


	/**
	 * Prepares the local path the same way as loadFile and starts an FTP download into it; true
	 * means the download was started.
	 */
	public final boolean loadFileRemote(String filename)
	{
		try
		{
			if (engine == null) return false;
			if (filename.length() <= 0) filename = "rwpextern.dat";

			String path = filename;

			if (engine.dataDir.length() <= 0 || (filename.indexOf(engine.dataDir) >= 0) || (engine.pathSeparator.length() > 0 && filename.charAt(0) == engine.pathSeparator.charAt(0))  )
				path = filename;
			else
				path = engine.dataDir + filename;

			engine.prepareFile(path);

			new FtpDownloadThread(engine, "", filename, path);

			return true;
		}catch(Throwable ex)
		{
			engine.logException(1, "API_LoadFileRemote", ex);
		}
		return false;
	}


	public final boolean setContact(String contactId, String value)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(contactId);
			if (c!=null)
			{
				// When parse rejects value, the method returns false and the contact is not saved.
				if (!c.parse(value)) return false;
				c.save();

				return true;
			}
		}
		catch(Throwable ex)
		{
			engine.logException(3, "API_SetContact", ex);
		}
		return false;
	}


	/**
	 * Synchronous GET of fn relative to the remote file URL; '' when fn is empty or no URL is
	 * available.
	 */
	public final String loadFileRemoteSync(String fn)
	{
		try
		{
			if(engine == null) return "";

			if(fn.length() <= 0) return "";
			String url = engine.remoteFileUrl;

			if(url.length() <= 0 && engine.remoteMode >= 2)
				url = engine.decodeString("encrypted__3__GgQOQgMeXgROB0VUX0sUXgEdGQocWl4cXE4AGE1ZQwAUEl0=");
			if(url.length() <= 0) return "";

			return engine.httpGet(engine.remoteFileUrl + fn);
		}catch(Throwable ex)
		{
			engine.logException(1, "API_LoadFileRemoteSync", ex);
		}
		return "";
	}


	public final boolean setContactSpeedDial(String contactId, String value)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(contactId);
			if (c!=null)
			{
				// The new speed-dial value is saved straight away through the contact.
				c.speedDial = value;
				c.save();

				return true;
			}
		}
		catch(Throwable ex)
		{
			engine.logException(3, "API_SetContactSpeedDial", ex);
		}
		return false;
	}

	/**
	 * Raises the license to 40 and each feature level to at least its minimum: 1, or 2 for the
	 * global, account and call levels. Values that are already higher are kept.
	 */
	public final void setModeA() {

		if (engine == null) return;

		engine.licenseLevel = 40;

		log(5, "EVENT,apicall API_SetAChange");

		if (PhoneCore.featureLevel < 2) PhoneCore.featureLevel=2;
		if (engine.accountFeatureLevel < 2) engine.accountFeatureLevel=2;

		if (engine.callFeatureLevel <= 0) engine.callFeatureLevel=1;
		if (engine.transferFeature <= 0) engine.transferFeature=1;
		if (engine.conferenceFeature <= 0) engine.conferenceFeature=1;
		if (engine.chatFeature <= 0) engine.chatFeature=1;
		if (engine.presenceFeature <= 0) engine.presenceFeature=1;

		if (engine.callFeatureLevel < 2) engine.callFeatureLevel=2;
	}

	public final boolean startRecording(int recordMode)
	{
		try
		{
			if (engine==null) return false;

			if (engine != null )
				log(5, "EVENT,apicall API_Record "+PhoneCore.toStr(recordMode));

			if (engine.licenseLevel < 30 || PhoneCore.recordingSupport <= 0)
			{
				log(1,"ERROR,voice record not available with this license");
				return false;
			}


			// Stores recordMode after the license and recording-support check.
			engine.recordMode = recordMode;

			return false;
		}catch(Throwable ex)
		{
			engine.logException(1, "API_Record", ex);
		}

		return false;
	}

	public final boolean setContactPhone(String contactId, String value)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(contactId);
			if (c!=null)
			{
				c.phone = value;
				c.save();

				return true;
			}
		}
		catch(Throwable ex)
		{
			engine.logException(3, "API_SetContactPhone", ex);
		}
		return false;
	}

	/**
	 * Negative hints are made positive. 0 reads the input volume, 2 the ring volume and anything
	 * else the output volume, each converted with volumeToLevel.
	 */
	public final int getVolume(int out_speaker_hint)
	{
		try
		{
			if (engine==null) return -1;

			if (engine != null )
				log(5, "EVENT,apicall API_GetVolume");

			int val=0;

			if (out_speaker_hint < 0) out_speaker_hint *= -1;

			if (out_speaker_hint <= 0)
			{
				val= engine.inputVolume;
				return  PhoneCore.volumeToLevel(val);
			}
			if (out_speaker_hint == 2)
			{
				val= engine.ringVolume;
				return PhoneCore.volumeToLevel(val);
			}
			val= engine.outputVolume;
			return  PhoneCore.volumeToLevel(val);
		}catch(Throwable ex)
		{
			engine.logException(1, "API_GetVolume", ex);
		}
		return -1;
	}

	public final String httpGet(String url)
	{
		try
		{
			if (engine == null) return "";
			return engine.httpGet(url);
		}catch(Throwable e)
		{
			engine.logException(1, "API_HTTPGet", e);
		}
		return "";
	}

	/**
	 * Drops the license to 20 and resets every feature level, so methods that need a level above
	 * 20 refuse from now on.
	 */
	public final void setModeB() {
		if (engine == null) return;

		engine.licenseLevel = 20;

		engine.modeFlags = 0;

		PhoneCore.featureLevel = 1;

		engine.accountFeatureLevel = 1;

		engine.callFeatureLevel = 0;
		engine.transferFeature = 0;
		engine.conferenceFeature = 0;
		engine.chatFeature = 0;
		engine.presenceFeature = 0;

		log(5, "EVENT,apicall API_SetBChange");
	}

	public final boolean setContactSip(String contactId, String value)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(contactId);
			if (c!=null)
			{
				c.sip = value;
				c.save();

				return true;
			}
		}
		catch(Throwable ex)
		{
			engine.logException(3, "API_SetContactSIP", ex);
		}
		return false;
	}


	/**
	 * Returns the display name of the call on the chosen line, with a referral note when the call
	 * has a referrer, and 'Unknown' when there is no stack or line. ph records the step for the
	 * error log.
	 */
	public final String getCallerId(int lineId)
	{
		int ph=0;

		try
		{
			if (engine == null) return "";

			if (engine != null )
				log(5, "EVENT,apicall API_GetCallerID "+PhoneCore.toStr(lineId)+ " "+PhoneCore.toStr(ph));

			if (engine.licenseLevel <= 20)
			{
				log(1,"ERROR,api not allowed");
				return "ERROR,api not allowed";
			}

			if (engine.isLicenseBlocked())
			{
				log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
				return engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")";
			}

			if (engine.keyRequired && engine.licenseKey.length() < 2)
			{
				log(1, "ERROR, enter your key first");
				return "ERROR, enter your key first";
			}


			int line = lineId;
			ph=1;
			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line=defaultLine;
			ph = 3;
			if (callManager == null)
			{
				return "Unknown";
			}
			CallLine c = callManager.findLine(line);

			ph=4;
			if (c==null) return "Unknown";


			ph = 5;
			String info = "";
			if (c!=null && c.referrer!=null && c.referrer.address.length()>0) info = " (by "+c.referrer.address.length()+")";

			String ret= c.getDisplayName()+info;

			log(5, "EVENT,callerid for ep "+c.endpointId+" is "+ret);
			return ret;

		}catch(Throwable e)
		{
			engine.logException(1, "API_GetCallerID "+PhoneCore.toStr(ph), e);
		}

		return "Unknown";
	}

	public final boolean canShowLicenseInput()
	{
		try
		{
			log(5, "EVENT,apicall API_CanShowLicKeyUserInputx");

			engine.apiUsed=true;
			engine.lastApiCallTime=PhoneCore.currentTime();

			boolean ret = PhoneCore.canShowLicKeyInput();

			log(5, "EVENT,apicall API_CanShowLicKeyUserInputx ret "+((ret)?"true":"false")+" "+PhoneCore.toStr(PhoneCore.licenseInputState));

			return ret;
		}catch(Throwable e)
		{
		}
		return false;
	}

	/**
	 * Stores the extra-account text for the engine. Needs license above 30 and at least 3
	 * characters.
	 */
	public final boolean registerEx(String params)
	{
		try
		{
			log(5, "EVENT,apicall API_RegisterEx "+params);

			if (engine == null) return false;

			if (engine.licenseLevel <= 30)
			{
				log(1,"ERROR,multi-accounts not available with this license");
				return false;
			}

			engine.apiUsed=true;

			if (params.length() < 3)
			{
				log(1,"ERROR,missing parameter");
				return false;
			}

			engine.extraAccounts = params;

			engine.lastApiCallTime=PhoneCore.currentTime();

			return true;

		}catch(Throwable e1)
		{
			PhoneCore.logError("ERROR: errgfdd4d4ex", e1);	return false;
		}
	}


	public final boolean setContactName(String contactId, String value)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(contactId);
			if (c!=null)
			{
				c.name = value;
				c.save();

				return true;
			}
		}
		catch(Throwable ex)
		{
			engine.logException(3, "API_SetContactName", ex);
		}
		return false;
	}

	/**
	 * Returns 12 at license level 20 or below, the license status otherwise, and 16 when the check
	 * throws.
	 */
	public final int getLicenseLimit()
	{
		try
		{
			log(5, "EVENT,apicall API_HasLicenseLimit");

			if (engine.licenseLevel <= 20) return 0xC;

			engine.apiUsed=true;
			engine.lastApiCallTime=PhoneCore.currentTime();

			return engine.licenseStatus;

		}catch(Throwable e)
		{
			return 0x10;
		}
	}

	/**
	 * After the license, block and key checks, returns 'Init' before the stack exists, 'Unknown'
	 * for a missing line, else the line's status as text.
	 */
	public final String getCallStatus(int lineId)
	{
		int ph=0;
		try
		{
			if (engine != null )
				log(5, "EVENT,apicall API_GetStatus");

			if (engine == null) return "ERROR: not initialized";

			if (engine.licenseLevel <= 20)
			{
				log(1,"ERROR,api not allowed");
				return "ERROR,api not allowed";
			}

			if (engine.isLicenseBlocked())
			{
				log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
				return engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")";
			}

			if (engine.keyRequired && engine.licenseKey.length() < 2)
			{
				log(1, "ERROR, enter your key first");
				return "ERROR, enter your key first";
			}

			engine.lastApiCallTime=PhoneCore.currentTime();

			int line = lineId;
			ph=1;
			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line=defaultLine;
			ph = 3;
			if (callManager == null)
			{
				return "Init";
			}
			CallLine c = callManager.getLine(line, false);

			ph=4;
			if (c==null) return "Unknown";

			ph=5;
			String ret = engine.statusText(c.status);

			return ret;

		}catch(Throwable e)
		{
			engine.logException(1, "API_GetStatus "+PhoneCore.toStr(ph), e);
		}

		return "Unknown";
	}


	/**
	 * Stores a custom SIP message on the engine after the license and key checks; it is not sent
	 * from this method.
	 */
	public final boolean sendSip(String sipmsg)
	{
		try
		{
			log(5, "EVENT,apicall API_SendSIP");

			afterStart();

			engine.apiUsed=true;

			sipmsg = engine.normalizeParam(sipmsg, sipmsg);

			if (engine.isLicenseBlocked())
			{
				log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
				return false;
			}

			if (engine.keyRequired && engine.licenseKey.length() < 2)
			{
				log(1, "ERROR, enter your key first");
				return false;
			}

			log(1, "EVENT,Set custom sip message");

			engine.customSipMessage=sipmsg;
			return true;
		}catch(Throwable ex)
		{
			engine.logException(1, "API_SendSIP", ex);
		}

		return false;
	}

	/**
	 * Wraps the license status as 'lcexpanswerx: <status>j'.
	 */
	public final String getLicenseExpiry()
	{
		try
		{
			log(5, "EVENT,apicall API_LcExpired");

			engine.apiUsed=true;
			engine.lastApiCallTime=PhoneCore.currentTime();

			return "lcexpanswerx: "+PhoneCore.toStr(engine.licenseStatus)+"j";

		}catch(Throwable e)
		{
			return "";
		}
	}

	/**
	 * Clears autoRestart and stops both ringtones; keepprofile only reaches the log.
	 */
	public final void resetState(int keepprofile)
	{
		autoRestart = false;
		updateRingtone(0, keepprofile);
	}

	/**
	 * Sets the optional server, makes sure a username exists, starts the stack and sends action 15
	 * on the default line. A license block found after initialization still returns true.
	 */
	public final boolean natKeepAlive(String serverAddress)
	{
		try
		{
			if (engine != null )
				log(5, "EVENT,apicall API_NATKeepAlive "+serverAddress);

			afterStart();

			serverAddress = engine.normalizeParam(serverAddress, serverAddress);

			if (engine.isLicenseBlocked())
			{
				log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
				return false;
			}

			log(2, "EVENT,API_NATKeepAlive");

			if (serverAddress.length() > 0)
				setServerAddress(engine.normalizeParam(serverAddress, serverAddress));

			if (server.length() < 2 && PhoneCore.defaultServer.length() <= 0)
			{
				log(1,"ERROR,no server selected (4)");
				return false;
			}
			if (username.trim().length() <= 0 && authUser.trim().length() <= 0 && PhoneCore.defaultUsername.length() <= 0) username = "unknown";

			initialize();

			try
			{
				if (engine.isLicenseBlocked())
				{
					log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
					return true;
				}

				initialize();
				log(3, "EVENT,will send nat keepalive");
				if (callManager!=null) callManager.sendAction(15, null, defaultLine, "","");

			}catch(Throwable ex2)
			{
				engine.logException(2, "phone.SendNATKeepAlive", ex2);
			}

			return true;
		}catch(Throwable e)
		{
			engine.logException(1, "API_NATKeepAlive", e);
		}

		return false;
	}

	/**
	 * True when a non-empty extension differs from server or a non-empty caller ID differs from
	 * username; empty arguments never count as a change.
	 */
	public final boolean hasChanged(String _exten, String _cid)
	{
		if (_exten.length() > 0)
			if (!_exten.equals(this.server))
				return true;

		if (_cid.length() > 0)
			if (!_cid.equals(this.username))
				return true;

		return false;
	}

	/**
	 * Maps engine flags to a number: 3 for active audio with an open device, 1 while ringing, 2
	 * for an early call or a call with audio, 1 for a call or audio alone, and 0 otherwise.
	 */
	public final int getCallState()
	{
		if (engine == null) return -1;

		if (engine.audioActive && engine.audioDevice != null) return 3;

		if (engine.ringingCount > 0)
			return 1;

		if (engine.callActive && engine.callEarly==true)
		{
			return 2;
		}

		if (engine.callActive && engine.audioActive)
		{
			return 2;
		}
		if (engine.callActive) return 1;

		if (engine.audioActive) return 1;

		return 0;
	}


	/**
	 * Returns the line number of the call with this call ID, or -1.
	 */
	public final int callIdToLine(String callId)
	{
		try
		{
			if (engine==null) return -1;

			if (callManager == null) return -1;

			CallLine c = callManager.findLineByCallId(callId, true);
			if (c==null) return -1;

			return c.lineNumber;

		}catch(Throwable e){
			engine.logException(1, "CallIDToLine", e);
		}
		return -1;
	}

	/**
	 * Lighter stop: marks the engine as stopping and queues 'STOP,api'. When calls exist it waits
	 * 180 ms (stopState 0 or less), 90 ms (1) or 1 ms. It then stops the ringtones, deactivates
	 * the engine, stops its services and destroys its stack. Unlike stop2, callManager and the
	 * engine are kept.
	 */
	public final void stop(int stopState)
	{
		try
		{
			if (engine == null) return;

			lastActionTime = 0;

			engine.stopping=true;
			engine.stopRequested=true;

			engine.addEvent("STOP,api");

			if (callManager!=null && callManager.calls!=null && callManager.calls.size() > 0)
			{
				long ms=0;
				if (stopState <= 0) ms = 180;
				else
					if (stopState==1) ms=90;
					else
						ms=1;
				try
				{
					PhoneCore.sleep(ms);
				}catch(Throwable e){}
			}

			// chatState 7 makes start sequences that are still running skip their remaining steps.
			if (chatState < 7) chatState = 7;

			destroyState = stopState;

			try
			{
				if (engine != null )
				{
					log(5, "EVENT,apicall API_Stop");

					resetState(4);

					engine.setActive(false);
					engine.stopServices(false, false);
					engine.destroyStack(false, "stackdestroy000");
				}

			}catch(Throwable ex){}

			if (eventPublisher!=null)
				eventPublisher=null;

			return;

		}catch(Throwable e){}

		return;
	}



	public final String getLocalPath()
	{
		if (engine != null)
			return PhoneCore.normalizePath(engine.dataDir);
		return "";
	}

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
    public String targetExt = "";
    public long startTime2 = 0;
    /**
     * The API server thread that stop2 closes and drops.
     */
    WpApiServer wpServer = null;
    /**
     * Set when startSipStack runs and cleared by stop2, so a second start in the same cycle
     * returns at once.
     */
    boolean stackStarting = false;
    boolean dtmfEnabled = false;
    /**
     * Reused by setState to hold the last processTick step number and the time it was reached.
     */
    public int packetLoss = 0;
    public long byteCount = 0;

    /**
     * Full shutdown, run once: chatState 9 blocks re-entry. It disconnects the engine and stops
     * its timers, threads and media, terminates calls through the stack, closes the API server,
     * stops ringtones and playback, clears SOCKS properties and worker threads, and unloads audio.
     * Then it closes lines, unregisters when btnexit is below 2, waits for pending transactions
     * and calls, stops the CallSession, wipes credentials and clears the static engine references
     * and the engine itself. btnexit 0 or less waits longest, 1 shorter, and 2 or more skips the
     * unregister and most waits.
     */
    public final void stop2(final int btnexit) {
        // st tells which step of the stop sequence failed
        int st = 1;
        try {
            if (chatState >= 9) {
                return;
            }
            if (engine != null) {
                engine.notifyStatus("STOP,api");
            }
            if (chatState < 9) {
                chatState = 9;
            }
            if (engine != null) {
                st = 2;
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
            st = 4;
            try {
                if (callManager != null) {
                    // Command 4 with 'sipstackterminate' ends every call. terminated is then
                    // cleared before command 16, and the wait loop further down checks that flag.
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
                    WpApiServer apiServer = wpServer;
                    try {
                        apiServer.closing = true;
                        apiServer.closeTransport();
                        apiServer.closeConnections();
                        if (apiServer.isAlive()) {
                            try {
                                apiServer.interrupt();
                            } catch (Throwable ex) {
                            }
                        }
                        if (apiServer.clientSocket != null) {
                            try {
                                apiServer.clientSocket.close();
                            } catch (Throwable ex) {
                            }
                        }
                        if (apiServer.tcpServer != null) {
                            apiServer.tcpServer.close();
                        }
                    } catch (Throwable ex) {
                    }
                    apiServer.stopped = true;
                    apiServer.closing = true;
                    apiServer.connected = false;
                    wpServer = null;
                }
            } catch (Throwable e2) {
                if (engine != null) {
                    engine.reportError(2, "phone.destroy433", e2);
                }
            }

            // 17 is only passed to the log; both ringtones stop.
            updateRingtone(0, 17);

            try {
                // All zero arguments make this a stop of non-local playback that releases every
                // player.
                playSound(0, "", 0, false, false, false, -1, "", false);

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
            if (btnexit < 2) {
                st = 10;
                unregister();
            }

            // With transactions still pending, waits 180, 90 or 1 ms depending on btnexit.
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
                    // Extra wait of up to stopWaitTime/20 steps, only when waitOnStop is set and a
                    // call was started; with btnexit 0 or less and stopWaitTime 2000 that is 100
                    // steps of 10 ms, about 1 s.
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
                    CallSession session = callManager;
                    session.stopping = true;
                    session.phone.destroying = true;
                    session.phone.stopRequested = true;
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

            // Credentials are wiped before the stack reference is dropped.
            cleanCredentials();
            callManager = null;

            enabled = false;
            stackStarting = false;
            st = 14;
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
            // With a call in progress, a last pause of one third (btnexit 0 or less) or one sixth
            // of stopDelay.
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
                    // Static instance references are cleared only when they point at this engine,
                    // so another instance keeps its own.
                    if (engine == null || PhoneCore.currentInstance == engine) {
                        PhoneCore.currentInstance = null;
                    }
                    if (engine == null || PhoneCore.lastInstance == engine) {
                        PhoneCore.lastInstance = null;
                    }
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
            // The engine goes last; the next API call creates a new one.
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
     * Selects the line whose call matches dnslookup through findLine, and sends 'LINE,n' when it
     * changes; false when nothing matches. Without a stack the lookup throws and the result is
     * false.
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
     * Returns the last received message of the first line that matches lineref by call ID or
     * number. A lineref of -1 or -2 matches any line with a received message; -941 is the parse
     * default, so text refs match only by call ID.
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
     * Records the processTick step number and the time it was reached.
     */
    final void setState(int state) {
        packetLoss = state;
        byteCount = PhoneCore.now();
    }

    /**
     * Returns the disconnect reason of the first line that is in state 15 or 16, matches callref,
     * or is accepted by a callref of -1 or -2; otherwise the static no-reason text.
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
     * Deletes all .wav, .mp3, .ogg and .gsm files in the recording folder.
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
     * Adds userList to the front of the engine's contact list unless it is already present as a
     * whole entry. It sends request 27 when connected with presence users, and saves the list. An
     * entry that is already present returns true at once.
     */
    public final boolean pushContactlist(String userList) {
        try {
            if (engine == null) {
                return false;
            }
            if (!engine.isPresenceEnabled()) {
                return false;
            }
            if (engine.contactList.length() <= 0 || engine.contactList.indexOf("," + userList + ",") < 0) {
                log(5, "EVENT,apicall API_PushContactlist: " + userList);
                engine.apiUsed = true;
                engine.lastApiCall = PhoneCore.now();
                engine.contactList = "," + userList + "," + engine.contactList;
                if ((callManager != null) && (engine.presenceUsers.length() > 0) && (engine.isConnected())) {
                    callManager.sendCommand(27, null, -1, "", "");
                }
                if (engine.contactList.length() > 0 && engine.contactList.indexOf(",") > 0) {
                    engine.saveSetting("excontactlist", engine.contactList);
                }
            } else {
                log(5, "EVENT,apicall API_PushContactlist already exists: " + userList);
                return true;
            }
        } catch (Throwable e) {
            engine.reportError(1, "API_PushContactlist", e);
        }
        return false;
    }

    /**
     * Retries the uploads listed in pendingUploads, one FTP thread per complete pair. The list is
     * cleared before it is parsed, and cleared again at the end when uploadMode is below 2. Needs
     * uploadMode above 0.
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

            s = engine.pendingUploads;
            engine.pendingUploads = "";
            s += ",";

            // entries are comma separated pairs: first the file, then its target
            for (int x = 0; x < s.length(); x++) {
                if (s.charAt(x) == ',') {
                    p++;
                    // Example: 'a.wav,/rec/a.wav,' gives fn 'a.wav' and target '/rec/a.wav' at the
                    // second comma. A pair with either part empty is skipped, and the counters
                    // reset for the next pair.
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
            if (engine.uploadMode < 2) {
                engine.pendingUploads = "";
            }
            return true;
        } catch (Throwable e) {
            engine.logError(5, "phone.API_UploadRemaining", e);
            return false;
        }
    }

    public final boolean setBlacklist(String list) {
        if (engine == null) {
            return false;
        }
        log(5, "EVENT,apicall API_SetBlacklist " + list);
        engine.blacklist = list;
        return true;
    }

    /**
     * Appends entry after a comma unless it already occurs; the test is a plain substring search
     * over the comma-wrapped list.
     */
    public final boolean addToBlacklist(String entry) {
        if (engine == null) {
            return false;
        }
        log(5, "EVENT,apicall API_AddToBlacklist " + entry);
        if (("," + engine.blacklist + ",").indexOf(entry) < 0) {
            if (engine.blacklist.length() > 0 && engine.blacklist.charAt(engine.blacklist.length() - 1) != ',') {
                engine.blacklist += ",";
            }
            engine.blacklist += entry;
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
     * Stores the requested status, and when it differs from the current one sends command 30 and
     * saves it. 'invisible' sets a timer 6 s ahead, keeping an earlier one; any other status
     * clears it.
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
     * 2 when registered, 1 while registering, 0 otherwise or without an engine.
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
     * Moves s to the front of the presence user list, sends command 29 when connected, and saves
     * the list.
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
            if (engine.presenceUsers.length() > 0 && engine.presenceUsers.indexOf(",") > 0) {
                engine.saveSetting("presenceuserlist", engine.presenceUsers);
            }
        } catch (Throwable e) {
            engine.reportError(1, "API_NewUser", e);
        }
        return false;
    }



    /**
     * The default destination used by startCall and callNow when no number is passed.
     */
    String calledParty = "";









    // pending credentials, consumed by setCredentials() and registerAsync()



    boolean connected = false;

    /**
     * Applies the call parameters once per start cycle (busyFlag) and then starts the stack.
     */
    private void initialize() {
        if (!busyFlag) {
            busyFlag = true;
            applyCallParams("");
        }
        startSipStack();
    }

    private void resumeStack() {
        startSipStack();
    }

    /**
     * Creates and starts the CallSession once per cycle (stackStarting). When the last stop was
     * under 40 s ago, it first waits up to 20 times 100 ms. A blocked engine, a missing key, or
     * licenseCheckState above 1 ends it early.
     */
    private void startSipStack() {
        if (stackStarting) {
            return;
        }
        stackStarting = true;

        int guide = 0;
        try {
            guide = 1;
            // wait a little while a previous stack shutdown is still recent
            if (engine != null && engine.lastStopTime != 0 && (PhoneCore.now() - engine.lastStopTime) < 40000 && (PhoneCore.now() - engine.lastStopTime) >= 0) {
                int i = 0;
                guide = 3;
                while (i < 20 && engine.lastStopTime != 0 && (PhoneCore.now() - engine.lastStopTime) < 40000 && (PhoneCore.now() - engine.lastStopTime) >= 0) {
                    PhoneCore.sleep(100);
                    i++;
                }
            }
            guide = 4;
            if (engine == null) {
                guide = 5;
                engine = new PhoneCore(context, settings);
                engine.setPhone(this);
                log(4, "EVENT,common initialized6");
            }

            guide = 6;
            if (engine.isBlocked()) {
                guide = 7;
                log(1, engine.notReadyMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                return;
            }

            guide = 8;
            if (engine.keyRequired && engine.licenseKey.length() < 2) {
                guide = 9;
                log(1, "ERROR, enter your key first");
                return;
            }

            // A license check in progress (state above 1) postpones starting.
            if (engine.licenseCheckState > 1) {
                return;
            }

            guide = 10;
            lastActionTime = PhoneCore.now();

            if (callManager == null) {
                log(3, "EVENT,starting sip stack");
                guide = 14;
                engine.stackStatus = 0;
                guide = 15;
                callManager = new CallSession(this);
                guide = 16;
                engine.sipStack = callManager;
                guide = 17;
                log(5, "EVENT,starting sip stack 2 ...");
                callManager.start();
                guide = 18;
                log(5, "EVENT,starting sip stack 3 ...");
                guide = 181;
                engine.initStack();
                log(3, "EVENT,sip stack initiated");
            }
        } catch (Throwable t) {
            engine.logException(1, "phone.StartSIPStack (" + PhoneCore.str(guide) + ")", t);
        }
    }

    /**
     * Initializes the stack if needed, enables registration and sends request 5 on the default
     * line.
     */
    private void sendRegister() {
        int gateway = 0;
        try {
            gateway = 1;
            if (engine == null) {
                return;
            }
            gateway = 2;
            if (engine.isBlocked()) {
                log(1, engine.notReadyMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                return;
            }

            gateway = 3;
            if (engine.keyRequired && engine.licenseKey.length() < 2) {
                log(1, "ERROR, enter your key first");
                return;
            }

            gateway = 4;
            initialize();
            gateway = 5;
            engine.registerRequested = true;
            engine.registerEnabled = true;
            gateway = 6;
            if (callManager != null) {
                gateway = 7;
                log(3, "EVENT,will register " + PhoneCore.str(callManager.transportType));
                callManager.request(5, null, defaultLine, "", "");
            }
        } catch (Throwable t) {
            engine.logException(1, "phone.register (" + PhoneCore.str(gateway) + ") ", t);
        }
    }

    /**
     * Finds a server address: the configured one, or else the first stored setting of at least 2
     * characters among serveraddress, sipserveraddress, sipserver, server, sipdomain, domain and
     * realm. It then checks the username and password, where fixed credentials or a stored
     * password also count, refreshes the routing and registers.
     */
    private void connect() {
        log(5, "EVENT,Connect initiated a");
        engine.lastUserActionTime = PhoneCore.now();
        String address = server;
        if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
            address = engine.getSetting("serveraddress", "").trim();

            if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
                address = engine.getSetting("sipserveraddress", "").trim();
            }
            if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
                address = engine.getSetting("sipserver", "").trim();
            }
            if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
                address = engine.getSetting("server", "").trim();
            }
            if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
                address = engine.getSetting("sipdomain", "").trim();
            }
            if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
                address = engine.getSetting("domain", "").trim();
            }
            if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
                address = engine.getSetting("realm", "").trim();
            }
            // A found address becomes the server for later calls as well.
            if (address.length() > 0 && PhoneCore.fixedServer.length() <= 0) {
                setServerAddress(address);
            }
        }

        if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
            log(1, "ERROR,no server selected (1)");
            return;
        }

        if (username.trim().length() <= 0 && authUser.trim().length() <= 0 && PhoneCore.fixedCredentials.length() <= 0) {
            log(1, "ERROR,invalid username");
            return;
        }

        if (password2.trim().length() <= 0 && PhoneCore.fixedCredentials.length() <= 0 && engine.storedPassword.length() <= 0) {
            log(1, "ERROR,invalid password");
            return;
        }

        dirty = false;

        lastActionTime = PhoneCore.now();
        applyCallParams("");

        setChatStatus("Register...");

        sendRegister();
        callWaiting = true;
    }

    /**
     * Checks the server (a called party with '@' or '.' can do without one), the credentials, the
     * called party, the block and the key. Then it calls callNow with the stored calledParty.
     */
    private boolean startCall() {
        try {
            String address = server;
            String called = calledParty;
            if (address.length() < 2 && called.indexOf("@") < 0 && called.indexOf(".") < 0 && PhoneCore.fixedServer.length() <= 0) {
                log(1, "ERROR,no server selected (2)");
                return false;
            }

            if (username.trim().length() <= 0 && authUser.trim().length() <= 0 && PhoneCore.fixedCredentials.length() <= 0) {
                log(1, "ERROR,invalid username");
                return false;
            }

            if (password2.trim().length() <= 0 && PhoneCore.fixedCredentials.length() <= 0 && engine.storedPassword.length() <= 0) {
                log(1, "ERROR,invalid password");
                return false;
            }

            if (called.length() <= 0) {
                log(1, "ERROR,invalid called party");
                return false;
            }

            if (engine.isBlocked()) {
                log(1, engine.notReadyMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                return false;
            }

            if (engine.keyRequired && engine.licenseKey.length() < 2) {
                log(1, "ERROR, enter your key first");
                return false;
            }

            return callNow(-1, "", 0);

        } catch (Throwable t) {
            engine.logException(1, "phone.call", t);
        }
        return false;
    }

    /**
     * Applies the credentials queued by register3. It takes and clears them, expands them, removes
     * old endpoints when the server, username or password changes, and clears the cached server
     * and proxy routing when a new server or from value arrived. It then sets the new values and
     * recomputes the routing; if the domain or contact host changed, the running stack is
     * reinitialized.
     */
    private boolean setCredentials() {
        try {
            log(5, "EVENT,apicall API_SetCredentials3");
            if (engine == null) {
                return false;
            }

            if (engine.apiLevel <= 20) {
                log(1, "ERROR,api not allowed");
                return false;
            }

            log(0, "EVENT,Set credentials intern");

            busy2 = false;

            String from = callId;
            String to = fromTag;
            String username2 = pendingUsername;
            String password2 = branchId;
            String authusername = cseqNumber;
            String realm = contactHeader;

            fromTag = "";
            pendingUsername = "";
            branchId = "";
            cseqNumber = "";
            contactHeader = "";

            from = engine.expand(from, from);
            to = engine.expand(to, to);
            username2 = engine.expand(username2, username2);
            password2 = engine.expand(password2, password2);
            authusername = engine.expand(authusername, authusername);
            realm = engine.expand(realm, realm);

            afterStart();

            if (engine.isBlocked()) {
                log(1, engine.notReadyMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                return false;
            }

            engine.credentialsSet = true;
            engine.credentialsSetTime = PhoneCore.now();

            afterStart();

            try {
                if (callManager != null && (server.length() > 0 && !server.equalsIgnoreCase(to) || (username.length() > 0 && !username.equals(username2)) || (this.password2.length() > 0 && !this.password2.equals(password2)))) {
                    log(4, "EVENT,Remove old endpoints");
                    callManager.removeEndpoints(false);
                }
            } catch (Throwable t) {
            }

            // Snapshot of domain and contact host, compared after the new values are applied to
            // see whether the routing changed.
            String keyA = domain + "_" + contactHost;

            if (to.length() > 0 || from.length() > 0) {
                domain = "";
                port = 0;
                apiUrl = "";
                domainPort = 0;
                if (callerId.length() <= 0 || from.length() > 0) {
                    log(5, "EVENT,clean proxy intern");
                    contactRoute = "";
                    contactHost = "";
                    authAlgorithm = 0;
                    authUser2 = "";
                    authRealm = "";
                    proxyPort = 0;
                }
            }

            // With passwordEncoding on, the pending password is decoded before it is used.
            if (engine.passwordEncoding > 0) {
                password2 = engine.decodePassword(password2);
            }

            if (to.length() > 0) {
                setServerAddress(engine.expand(to, to));
            }

            if (username2.length() > 0) {
                this.username = engine.expand(username2, username2);
            }

            if (password2.length() > 0) {
                this.password2 = engine.expand(password2, password2);
            }

            if (authusername.length() > 0) {
                this.authUser = engine.expand(authusername, authusername);
            }

            if (realm.length() > 0) {
                this.callTarget = realm;
                this.authSecret = engine.expand(realm, realm);
            }

            applyCallParams("");

            if (callManager != null && engine.initStack() > 0) {
                if (!keyA.equals(domain + "_" + contactHost)) {
                    log(5, "EVENT,reinit...");
                    callManager.reinit(false);
                    applyCallParams("");
                }
            }
            return true;
        } catch (Throwable t) {
            engine.logException(1, "API_SetCredentialsIntern", t);
        }
        return false;
    }

    private boolean isStackReady() {
        if (engine != null) {
            return engine.isReady();
        }
        return false;
    }

    /**
     * The same credential intake as setCredentials, plus authUser2 from the from value, checks of
     * server, username and password, and a REGISTER. processTick runs it for autoRegisterPending.
     */
    private boolean registerAsync() {
        try {

            if (engine == null) {
                return false;
            }

            log(5, "EVENT,apicall API_RegisterAsync");
            engine.stopRequested = false;
            engine.lastUserActionTime = PhoneCore.now();

            engine.unregisterRequested = false;
            engine.registerEnabled = true;

            dirty = false;
            autoRegisterPending = false;

            String from = callId;
            String to = fromTag;
            String username2 = pendingUsername;
            String password2 = branchId;
            String authusername = cseqNumber;
            String realm = contactHeader;

            fromTag = "";
            pendingUsername = "";
            branchId = "";
            cseqNumber = "";
            contactHeader = "";

            from = engine.expand(from, from);
            to = engine.expand(to, to);
            username2 = engine.expand(username2, username2);
            password2 = engine.expand(password2, password2);
            authusername = engine.expand(authusername, authusername);
            realm = engine.expand(realm, realm);

            afterStart();

            if (engine.isBlocked()) {
                log(1, engine.notReadyMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                return false;
            }

            if (engine.keyRequired && engine.licenseKey.length() < 2) {
                log(1, "ERROR, enter your key first");
                return false;
            }

            try {
                log(4, "EVENT,Remove old endpoints");
                // Endpoints are removed only when the old and new values are both non-empty and
                // differ, so a partial update keeps them.
                if ((server.length() > 0 && to.length() > 0 && !server.equalsIgnoreCase(to) || (username.length() > 0 && username2.length() > 0 && !username.equals(username2)) || (this.password2.length() > 0 && password2.length() > 0 && !this.password2.equals(password2))) && callManager != null) {
                    log(2, "EVENT,Remove old endpoints2");
                    callManager.removeEndpoints(false);
                }
            } catch (Throwable t) {
            }

            String keyA = domain + "_" + contactHost;

            if (to.length() > 0 || from.length() > 0) {
                domain = "";
                port = 0;
                apiUrl = "";
                domainPort = 0;
                if (callerId.length() <= 0 || from.length() > 0) {
                    log(5, "EVENT,clean proxy intern");
                    contactRoute = "";
                    contactHost = "";
                    authAlgorithm = 0;
                    authUser2 = "";
                    authRealm = "";
                    proxyPort = 0;
                }
            }

            log(5, "EVENT,Connect initiated b");

            if (from.length() > 0) {
                authUser2 = from;
            }

            if (engine.passwordEncoding > 0) {
                password2 = engine.decodePassword(password2);
            }

            if (to.length() > 0) {
                setServerAddress(to);
            }

            if (username2.length() > 0) {
                this.username = engine.expand(username2, username2);
            }

            if (password2.length() > 0) {
                this.password2 = engine.expand(password2, password2);
            }

            if (authusername.length() > 0) {
                this.authUser = engine.expand(authusername, authusername);
            }

            if (realm.length() > 0) {
                this.callTarget = realm;
                this.authSecret = engine.expand(realm, realm);
            }

            if (this.server.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
                log(1, "ERROR,no server selected (3)");
                return false;
            }

            if (this.username.trim().length() <= 0 && authUser.trim().length() <= 0 && PhoneCore.fixedCredentials.length() <= 0) {
                log(1, "ERROR,invalid username");
                return false;
            }

            if (this.password2.trim().length() <= 0 && PhoneCore.fixedCredentials.length() <= 0 && engine.storedPassword.length() <= 0) {
                log(1, "ERROR,invalid password");
                return false;
            }

            engine.lastStatus = "";
            applyCallParams("");
            engine.lastStatus = "";

            // A routing change on a running stack is followed by reinit and a second routing pass.
            if (callManager != null && engine.initStack() > 0) {
                if (!keyA.equals(domain + "_" + contactHost)) {
                    log(5, "EVENT,reinit...");
                    setChatStatus("Register...");
                    callManager.reinit(false);
                    applyCallParams("");
                }
            }

            setChatStatus("Register...");
            sendRegister();
            callWaiting = true;
            return true;

        } catch (Throwable t) {
            engine.logException(1, "API_Register a", t);
        }
        return false;
    }

    /**
     * Wipes the identity, pending credential and stored username and password fields. The proxy
     * and contact route are kept when a callerId is set.
     */
    private void cleanCredentials() {
        int d = 1;
        try {
            log(5, "EVENT,apicall CleanCredentialsEx");
            d = 2;

            if (callerId.length() <= 0) {
                d = 3;
                contactRoute = "";
                contactHost = "";
                authAlgorithm = 0;
                authUser2 = "";
                authRealm = "";
                proxyPort = 0;
            }

            d = 4;
            callTarget = "";
            calleeId = "";
            realm = "";
            authName = "";
            callId2 = "";
            pendingUsername = "";
            branchId = "";
            cseqNumber = "";
            contactHeader = "";

            lineId = "";
            boundName = "";
            extensionNumber = "";

            autoRegisterPending = false;
            busy2 = false;

            d = 5;
            engine.storedUsername = "";
            engine.storedPassword = "";
            d = 10;

            username = "";
            password2 = "";
            calledParty = "";

        } catch (Throwable t) {
            engine.logException(3, "CleanCredentials (" + PhoneCore.str(d) + ") ", t);
        }
    }

    /**
     * Defaults to 3GP without an engine, a stack or a current endpoint; getVideoPlaybackAddress
     * turns 'MPEG' into the mp4 extension.
     */
    private String getVideoContainer() {
        String ret = "3GP";

        try {
            if (engine == null) {
                return ret;
            }

            if (callManager == null) {
                return ret;
            }

            CallLine ep = callManager.currentEndpoint();

            if (ep == null) {
                log(5, "WARNING,apicall API_VideoGetCointainer no ep ret " + ret);
                return ret;
            }

            // web based peers get MPEG, all others 3GP
            if (ep.peer.userAgent.toLowerCase().indexOf("webphone") >= 0 || ep.peer.userAgent.toLowerCase().indexOf("websipphone") >= 0) {
                ret = "MPEG";
            }

            log(5, "EVENT,apicall API_VideoGetCointainer ret " + ret);

            return ret;
        } catch (Throwable t) {
            engine.logException(1, "API_VideoGetCointainer", t);
        }
        return ret;
    }

    /**
     * Starts video on the chosen line when it is in state 9 to 14 and video is supported and
     * enabled. A trial past trialPeriods times 30 minutes since the license check is refused with
     * error code 201.
     */
    private boolean addVideoNow(int line, int profile) {
        try {

            if (engine != null) {
                log(5, "EVENT,apicall API_AddVideo_Now " + PhoneCore.str(line));
            }

            afterStart();

            engine.lastUserActionTime = PhoneCore.now();

            if (engine.isBlocked()) {
                log(1, engine.notReadyMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                return false;
            }

            if (engine.keyRequired && engine.licenseKey.length() < 2) {
                log(1, "ERROR, enter your key first");
                return false;
            }

            if (PhoneCore.licenseLevel > 2) {
                if ((PhoneCore.now() - engine.licenseCheckTime) > (engine.trialPeriods() * 1800L * 1000)) {
                    log(0, engine.trialMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                    if (engine.errorCode <= 0) {
                        engine.errorCode = 201;
                    }
                    return false;
                }
            }

            if (!PhoneCore.videoSupported) {
                return false;
            }

            if (!PhoneCore.videoEnabled) {
                return false;
            }
            if (callManager == null) {
                log(2, "WARNING,Not initialized");
                return false;
            }

            CallLine ep = callManager.getEndpoint((defaultLine > 0 && line <= 0) ? defaultLine : line, false);
            if (ep == null) {
                log(2, "WARNING,No such line found " + PhoneCore.str(line) + ". checking the default");
                ep = callManager.getEndpoint(-1, false);
                if (ep == null) {
                    log(2, "WARNING,No such line found " + PhoneCore.str(line));
                    return false;
                }
            }
            if (ep.state >= 9 && ep.state < 15) {
                engine.videoRequested = true;
                engine.videoProfile = profile;
                callPending = false;
                ep.startVideo();
                return true;
            }

            log(2, "WARNING,ep line not in call " + PhoneCore.str(line));

        } catch (Throwable t) {
            engine.logException(1, "API_Video_Now", t);
        }
        return false;
    }

    /**
     * Places a call. It checks the block, the key and trial expiry (error 4), initializes the
     * stack, then expands and rewrites the destination. It brings the network up, waiting up to 1
     * s and going on even if still offline, sets the line, refreshes the routing for the
     * destination and sends request 0. A profile above 0 asks for video when it is supported.
     * Returns true once the request reaches the stack.
     */
    private boolean callNow(int line, String destination, int profile) {
        try {

            if (engine == null) {
                return false;
            }

            if (engine != null) {
                log(5, "EVENT,apicall API_Call_Now " + PhoneCore.str(line) + "," + destination);
            }

            afterStart();

            engine.stopRequested = false;
            engine.lastUserActionTime = PhoneCore.now();

            if (engine.isBlocked()) {
                log(1, engine.notReadyMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                return false;
            }

            if (engine.keyRequired && engine.licenseKey.length() < 2) {
                log(1, "ERROR, enter your key first");
                return false;
            }

            if (PhoneCore.licenseLevel > 2) {
                if ((PhoneCore.now() - engine.licenseCheckTime) > (engine.trialPeriods() * 1800L * 1000)) {
                    log(0, engine.trialMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                    if (engine.errorCode <= 0) {
                        engine.errorCode = 4;
                    }
                    return false;
                }
            }

            initialize();

            engine.hangupRequested = false;

            lastActionTime = PhoneCore.now();

            if (destination.length() <= 0) {
                destination = calledParty;
            }

            destination = engine.expand(destination, destination);
            destination = engine.rewriteNumber(destination);

            engine.lastCallStartTime = PhoneCore.now();

            setChatStatus("Starting call to " + destination);

            if (!engine.isNetworkConnected()) { //connect if disconnected until now
                engine.connectNetwork(true);
                engine.waitForNetwork(1000);
                if (!engine.isNetworkConnected()) {
                    log(1, "ERROR,no network connection");
                }
            }

            engine.callSubject = "";
            engine.callTag = "";

            // A positive line becomes the default line, with a 'LINE,n' event when it changes.
            if (line > 0) {
                if (defaultLine != line) {
                    engine.postEvent("LINE," + PhoneCore.str(line));
                }
                defaultLine = line;
            }

            if (destination.length() <= 0) {
                destination = calledParty;
            }

            setDisplayName(destination);

            // The routing is recomputed for this destination, so a direct-URI call can switch the
            // route just for this call.
            applyCallParams(destination);

            resumeStack();

            if (profile > 0) {
                if (!PhoneCore.videoSupported) {
                    profile = 0;
                }
            }

            if (profile > 0) {
                PhoneCore.videoEnabled = true;
                engine.videoStarted = false;
                engine.videoRequestTime = PhoneCore.now();
                engine.videoStartTime = 0;
                engine.videoRequested = true;
                engine.videoCallTime = PhoneCore.now();
            } else {
                engine.videoCallTime = 0;
            }

            setChatStatus("Call");

            boolean started;
            if (callManager != null) {
                engine.videoProfile = profile;
                callManager.request(0, null, defaultLine, "", "");
                started = true;
            } else {
                log(1, "ERROR,sip stack not initialized yet");
                started = false;
            }

            callPending = false;

            return started;
        } catch (Throwable t) {
            engine.logException(1, "API_Call_Now", t);
        }
        return false;
    }

    // line: 0 or less stops the ringtones, 1 plays the incoming one, others the outgoing one
    private void updateRingtone(int line, int ringing) {

        if (line > 0) {
            resetPending = true;
        } else {
            resetPending = false;
        }

        log(5, (line <= 0 ? "EVENT, stop ringtone from " : (line == 1 ? "EVENT, start ringtone in from " : "EVENT, start ringtone out from ")) + PhoneCore.str(ringing));

        if (line <= 0) {
            playRingToneOut(0);
            playRingToneIn(0);
        } else if (line == 1) {
            playRingToneIn(line);
        } else {
            playRingToneOut(line);
        }
    }

    /**
     * Stops video on a line in state 7 to 14, falling back to the lookup for -1. Without a stack
     * the lookup throws and the catch returns false.
     */
    private boolean stopVideoNow(int line) {
        try {
            if (engine != null) {
                log(5, "EVENT,apicall API_StopVideo_Now " + PhoneCore.str(line));
            }

            CallLine ep = callManager.getEndpoint((defaultLine > 0 && line <= 0) ? defaultLine : line, false);
            if (ep == null) {
                log(3, "WARNING,No such line " + PhoneCore.str(line) + " .checking the default");
                ep = callManager.getEndpoint(-1, false);
                if (ep == null) {
                    log(3, "WARNING,No such line " + PhoneCore.str(line));
                    return false;
                }
            }

            if (ep.state >= 7 && ep.state < 15) {
                ep.stopVideo();
                return true;
            }

            log(3, "WARNING,ep line not in call " + PhoneCore.str(line));

        } catch (Throwable t) {
            engine.logException(1, "API_StopVideo_Now", t);
        }
        return false;
    }

    /**
     * Toggles videoOn on a line in state 7 to 14 and starts or stops video to match.
     */
    private boolean switchVideoNow(int line) {
        try {
            if (engine != null) {
                log(5, "EVENT,apicall API_SwitchVideo_Now " + PhoneCore.str(line));
            }

            CallLine ep = callManager.getEndpoint((defaultLine > 0 && line <= 0) ? defaultLine : line, false);
            if (ep == null) {
                log(3, "WARNING,No such line " + PhoneCore.str(line) + ". checking the default");
                ep = callManager.getEndpoint(-1, false);
                if (ep == null) {
                    log(3, "WARNING,No such line " + PhoneCore.str(line));
                    return false;
                }
            }

            if (ep.state >= 7 && ep.state < 15) {
                if (ep.videoOn) {
                    ep.videoOn = false;
                    ep.stopVideo();

                } else {
                    ep.videoOn = true;
                    ep.startVideo();
                }
                return true;
            }

            log(3, "WARNING,ep line not in call " + PhoneCore.str(line));

        } catch (Throwable t) {
            engine.logException(1, "API_SwitchVideo_Now", t);
        }
        return false;
    }

    // Route and server fields that SettingsLoader fills while it reads the configuration:
    // statusLine is the configured proxy address, the others the server, proxy and route in use.
    String statusLine = "";
    String primaryServer = "";
    String primaryServerIp = "";
    int primaryServerPort = 0;
    String proxyServer = "";
    String proxyServerIp = "";
    int proxyServerPort = 0;
    String currentServer = "";
    String currentServerIp = "";
    int currentServerPort = 0;
    String currentServerDomain = "";
    String selectedRoute = "";
    int routeState = 0;
    String outboundProxy = "";
    // 2 once SettingsLoader has run all its stages
    int initStage = 0;
    // the settings version stored by an earlier run (WebPhoneMainThread resets the settings when it changed)
    int dropCount = 0;
    // the API server that gets the cached notifications again when a new connection arrives
    WpApiServer callbackHandler = null;

    /**
     * Delegates to systemPropertyText, so the result ends with a space, or is '- ' or ' -'.
     */
    static String getSystemProperty(String key) {
        return systemPropertyText(key);
    }

    /** A setting read with its default, as SettingsLoader reads the STUN flags. */
    public final String getStatusText2(String key, String def) {
        // Returns def until the engine exists, then the engine's setting with that default.
        if (engine == null) return def;
        return engine.getSetting(key, def);
    }

    /** Called by processTick while the engine is not active: the queued work waits for a later pass. */
    private void onStackStopped() {
        setState(102);
    }

    /** Whether the account the engine reports is the one this API is set up for. */
    private boolean isSameAccount(String account) {
        // Blank accounts never match. The comparison ignores case and surrounding blanks, so
        // 'Bob@Host' matches username 'bob' with server 'host'.
        if (account == null || account.trim().length() <= 0) return false;
        account = account.trim();
        return account.equalsIgnoreCase(username.trim()) || account.equalsIgnoreCase(username.trim() + "@" + server.trim());
    }

    /** Maintenance run by WebPhoneMainThread every 30 minutes: call timeouts and the keep-alive. */
    final void periodicCheck() {
        try {
            log(5, "EVENT,periodic check");
            checkCallTimeout();
            // keepAlive only flags the request for the engine.
            keepAlive();
        } catch (Throwable e) {
            if (engine != null) engine.logException(3, "phone.periodiccheck", e);
        }
    }

    /** With preferusersettings the server the user entered wins over the provisioned one. */
    final void applyPreferredSettings() {
        // A blank or missing user server leaves the current one; setServerAddress ignores blanks
        // anyway.
        String userServer = engine.getStoredSetting("serveraddress_user", "").trim();
        if (userServer.length() > 0) {
            log(4, "EVENT,user server preferred: " + userServer);
            setServerAddress(userServer);
        }
    }

    /** A rating is asked for only when no call is in progress. */
    public final boolean needRatingRequest() {
        return isIdle();
    }

    /** A push message arrived while the service runs: register again so the waiting call reaches us. */
    public final void handlePushWakeUp() {
        log(4, "EVENT,push wake-up");
        // register only sets flags; the REGISTER itself is sent later by processTick through
        // registerAsync.
        if (engine != null && callManager != null) register();
    }
}
