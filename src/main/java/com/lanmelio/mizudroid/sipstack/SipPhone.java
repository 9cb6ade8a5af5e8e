package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

public final class SipPhone {

    PhoneListener listener = null;
    boolean ready = false;
    public boolean enabled = false;
    String server = "";
    String username = "";
    String password2 = "";
    String calledParty = "";
    String authUser = "";
    String authSecret = "";
    Context context = null;
    PhoneSettings settings = null;

    public String apiUrl = "";
    public int domainPort = 0;
    public String callerId = "";

    public String authUser2 = "";
    public String authRealm = "";
    public int proxyPort = 0;
    public String callTarget = "";
    public String calleeId = "";
    public String realm = "";
    public String authName = "";
    public String callId2 = "";
    public String domain = "";
    public int port = 0;

    public String contactRoute = "";
    public String contactHost = "";
    public int authAlgorithm = 0;

    public PhoneCore engine = null;

    public String lineId = "";
    public String boundName = "";
    public String extensionNumber = "";

    public long startTime = 0;
    public long lastCheckTime = 0;
    public int defaultLine = 1;

    boolean autoRegisterPending = false;
    boolean busy2 = false;
    String callDestination = "";

    int retryCount2 = 0;
    boolean callOpFlag = false;
    boolean callOpFlag2 = false;
    boolean acked = false;
    int activeLine = -1;
    String callOpText = "";
    boolean callOpFlag4 = false;
    boolean answered = false;

    // pending credentials, consumed by setCredentials() and registerAsync()
    String callId = "";
    String fromTag = "";
    String pendingUsername = "";
    String branchId = "";
    String cseqNumber = "";
    String contactHeader = "";

    public boolean callPending = false;

    public boolean callWaiting = false;

    public CallManager callManager = null;
    boolean busyFlag = false;
    boolean stackStarting = false;
    boolean dirty = false;
    long lastActionTime = 0;
    boolean connected = false;
    boolean resetPending = false;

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

    private void startSipStack() {
        // Re-entry guard: while stackStarting is set, every later call returns here without
        // touching the engine or the stack.
        if (stackStarting) {
            return;
        }
        stackStarting = true;

        // The guide value is a step marker: the catch block logs it so a failure can be traced to
        // the last step reached.
        int guide = 0;
        try {
            guide = 1;
            // wait a little while a previous stack shutdown is still recent
            if (engine != null && engine.lastStopTime != 0 && (PhoneCore.now() - engine.lastStopTime) < 40000 && (PhoneCore.now() - engine.lastStopTime) >= 0) {
                int i = 0;
                guide = 3;
                // Polls at most 20 times at 100 ms, so the wait is about 2 s at most, and ends
                // early once lastStopTime is cleared or 40 s have passed.
                while (i < 20 && engine.lastStopTime != 0 && (PhoneCore.now() - engine.lastStopTime) < 40000 && (PhoneCore.now() - engine.lastStopTime) >= 0) {
                    PhoneCore.sleep(100);
                    i++;
                }
            }
            guide = 4;
            // The engine is created once and given this phone before any check below reads its
            // state.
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

            // A license check still in progress (state above 1) leaves the stack unstarted, with
            // no log line.
            if (engine.licenseCheckState > 1) {
                return;
            }

            guide = 10;
            lastActionTime = PhoneCore.now();

            // The CallManager is built only once; it is published to engine.sipStack before
            // start() and initStack() so the engine can reach it from then on.
            if (callManager == null) {
                log(3, "EVENT,starting sip stack");
                guide = 14;
                engine.stackStatus = 0;
                guide = 15;
                callManager = new CallManager(this);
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

    private void sendRegister() {
        // The gateway value is a step marker reported by the catch block.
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
            // initialize() applies the call parameters once and makes sure the stack exists before
            // the register flags are raised.
            initialize();
            gateway = 5;
            engine.registerRequested = true;
            engine.registerEnabled = true;
            gateway = 6;
            // If the stack could not be started, the register flags stay set but no request is
            // sent.
            if (callManager != null) {
                gateway = 7;
                log(3, "EVENT,will register " + PhoneCore.str(callManager.transportType));
                callManager.request(5, null, defaultLine, "", "");
            }
        } catch (Throwable t) {
            engine.logException(1, "phone.register (" + PhoneCore.str(gateway) + ") ", t);
        }
    }

    private void connect() {
        log(5, "EVENT,Connect initiated a");
        engine.lastUserActionTime = PhoneCore.now();
        String address = server;
        // Each setting key is tried in turn, and the first value of at least 2 characters wins. A
        // fixed server skips the whole chain, since it replaces any configured address.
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
            // A 1-character value is still stored here, but the check below then rejects it as no
            // server.
            if (address.length() > 0 && PhoneCore.fixedServer.length() <= 0) {
                setServerAddress(address);
            }
        }

        if (address.length() < 2 && PhoneCore.fixedServer.length() <= 0) {
            log(1, "ERROR,no server selected (1)");
            return;
        }

        // A username check passes with either the username or the auth user, or with fixed
        // credentials.
        if (username.trim().length() <= 0 && authUser.trim().length() <= 0 && PhoneCore.fixedCredentials.length() <= 0) {
            log(1, "ERROR,invalid username");
            return;
        }

        // A stored engine password also counts as a password when the field is blank.
        if (password2.trim().length() <= 0 && PhoneCore.fixedCredentials.length() <= 0 && engine.storedPassword.length() <= 0) {
            log(1, "ERROR,invalid password");
            return;
        }

        // Cleared before registering, so that later checks see the settings as applied.
        dirty = false;

        lastActionTime = PhoneCore.now();
        applyCallParams("");

        setChatStatus("Register...");

        sendRegister();
        callWaiting = true;
    }

    private boolean startCall() {
        try {
            String address = server;
            String called = calledParty;
            // The server may be empty when the called party carries its own domain, for example
            // "1234@host" or "host.example".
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

            // -1 selects the default line, and "" falls back to calledParty inside callNow.
            return callNow(-1, "", 0);

        } catch (Throwable t) {
            engine.logException(1, "phone.call", t);
        }
        return false;
    }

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

            // The pending credential fields are copied into locals and then blanked, so each value
            // is used by one call only.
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

            // Each value is expanded before the comparisons below, so an old endpoint is dropped
            // only when the expanded value differs.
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
                // Old endpoints are removed when the server (compared case-insensitively), the
                // username or the password differs from the stored value. Here an empty new value
                // also counts as a difference; registerAsync instead requires the new value to be
                // non-empty.
                if (callManager != null && (server.length() > 0 && !server.equalsIgnoreCase(to) || (username.length() > 0 && !username.equals(username2)) || (this.password2.length() > 0 && !this.password2.equals(password2)))) {
                    log(4, "EVENT,Remove old endpoints");
                    callManager.removeEndpoints(false);
                }
            } catch (Throwable t) {
            }

            // Snapshot of the proxy key taken before the fields are cleared; if it differs after
            // applyCallParams, the stack is reinitialized.
            String keyA = domain + "_" + contactHost;

            // A new server or from value invalidates the cached domain and port. The proxy
            // settings survive only when callerId is set and from is empty.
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

            // The password is decoded before the non-empty check and the final expand, so
            // this.password2 always holds the decoded form.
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
                // callTarget keeps the unexpanded realm, while authSecret gets the expanded one.
                this.callTarget = realm;
                this.authSecret = engine.expand(realm, realm);
            }

            applyCallParams("");

            // Reinit runs only when the stack exists, initStack reports a positive result, and the
            // domain or contact host actually changed.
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

    private boolean registerAsync() {
        // Same consumption of the pending credentials as setCredentials, followed by validation
        // and a REGISTER request.
        try {

            if (engine == null) {
                return false;
            }

            log(5, "EVENT,apicall API_RegisterAsync");
            // Clearing the stop and unregister flags first keeps an earlier stop request from
            // cancelling this register.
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
                // Only a non-empty new value that differs from a non-empty stored one drops the
                // old endpoints, so a partial update keeps the live registration.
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

            // A non-empty from value becomes the auth user used by the proxy settings, after the
            // proxy block above may have cleared it.
            if (from.length() > 0) {
                authUser2 = from;
            }

            if (engine.passwordEncoding > 0) {
                password2 = engine.decodePassword(password2);
            }

            // Unlike setCredentials, the server value is set without a second expand.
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

            // Validation comes after the new values are stored, so a failed check still leaves the
            // fields updated.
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

            // lastStatus is blanked on both sides of applyCallParams, so nothing applyCallParams
            // writes there is kept.
            engine.lastStatus = "";
            applyCallParams("");
            engine.lastStatus = "";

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
            // Marks that a register result is awaited.
            callWaiting = true;
            return true;

        } catch (Throwable t) {
            engine.logException(1, "API_Register a", t);
        }
        return false;
    }

    private void cleanCredentials() {
        // The d value is a step marker reported by the catch block.
        int d = 1;
        try {
            log(5, "EVENT,apicall CleanCredentialsEx");
            d = 2;

            // The proxy settings survive when a callerId is configured; everything else that
            // identifies the account is always cleared.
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
            // The engine copies are cleared too, because the username and password checks
            // elsewhere accept engine.storedPassword as a fallback.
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

    private String getVideoContainer() {
        // 3GP is the default, returned whenever no stack or current endpoint exists.
        String ret = "3GP";

        try {
            if (engine == null) {
                return ret;
            }

            if (callManager == null) {
                return ret;
            }

            Endpoint ep = callManager.currentEndpoint();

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

            // Trial builds allow 30 minutes per trial period after the license check; for example,
            // 2 periods give 2 × 1800 × 1000 = 3,600,000 ms, which is one hour.
            if (PhoneCore.licenseLevel > 2) {
                if ((PhoneCore.now() - engine.licenseCheckTime) > (engine.trialPeriods() * 1800L * 1000)) {
                    log(0, engine.trialMessage + " (" + PhoneCore.str(engine.errorCode) + ")");
                    if (engine.errorCode <= 0) {
                        // A trial timeout sets error code 201 here (4 in callNow), but only when
                        // no error is recorded yet.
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

            // A line of 0 or less means the default line; if that line is not found, -1 asks the
            // stack for its fallback endpoint.
            Endpoint ep = callManager.getEndpoint((defaultLine > 0 && line <= 0) ? defaultLine : line, false);
            if (ep == null) {
                log(2, "WARNING,No such line found " + PhoneCore.str(line) + ". checking the default");
                ep = callManager.getEndpoint(-1, false);
                if (ep == null) {
                    log(2, "WARNING,No such line found " + PhoneCore.str(line));
                    return false;
                }
            }
            // Video can be added only in endpoint states 9 to 14; stopping and switching accept 7
            // to 14.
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

    private boolean callNow(int line, String destination, int profile) {
        try {

            if (engine == null) {
                return false;
            }

            if (engine != null) {
                log(5, "EVENT,apicall API_Call_Now " + PhoneCore.str(line) + "," + destination);
            }

            // afterStart() runs before the block and license checks, as in the other API entry
            // points.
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

            // Ensures the stack exists; resumeStack() below is then an extra start attempt, which
            // does nothing while stackStarting is set.
            initialize();

            engine.hangupRequested = false;

            lastActionTime = PhoneCore.now();

            if (destination.length() <= 0) {
                destination = calledParty;
            }

            destination = engine.expand(destination, destination);

            engine.lastCallStartTime = PhoneCore.now();

            setChatStatus("Starting call to " + destination);

            // This waits up to 1 s for the network. If it is still down, the error is logged but
            // the call is still attempted.
            if (!engine.isNetworkConnected()) { //connect if disconnected until now
                engine.connectNetwork(true);
                engine.waitForNetwork(1000);
                if (!engine.isNetworkConnected()) {
                    log(1, "ERROR,no network connection");
                }
            }

            engine.callSubject = "";
            engine.callTag = "";

            // A positive line becomes the new default line, and a LINE event is posted only when
            // the default changes.
            if (line > 0) {
                if (defaultLine != line) {
                    engine.postEvent("LINE," + PhoneCore.str(line));
                }
                defaultLine = line;
            }

            // The destination is checked a second time after expand, so an expansion that yields
            // an empty string falls back to calledParty.
            if (destination.length() <= 0) {
                destination = calledParty;
            }

            setDisplayName(destination);

            applyCallParams(destination);

            resumeStack();

            // Without video support the profile drops to 0, so the call goes out as audio only and
            // videoCallTime is reset.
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
                // The profile is stored on the engine before the call request is queued, so the
                // request can read it.
                engine.videoProfile = profile;
                callManager.request(0, null, defaultLine, "", "");
                started = true;
            } else {
                log(1, "ERROR,sip stack not initialized yet");
                started = false;
            }

            // callPending is cleared whether or not the request was sent.
            callPending = false;

            return started;
        } catch (Throwable t) {
            engine.logException(1, "API_Call_Now", t);
        }
        return false;
    }

    // line: 0 or less stops the ringtones, 1 plays the incoming one, others the outgoing one
    private void updateRingtone(int line, int ringing) {

        // resetPending follows the ringing state: it is set while any ringtone plays and cleared
        // when they stop.
        if (line > 0) {
            resetPending = true;
        } else {
            resetPending = false;
        }

        log(5, (line <= 0 ? "EVENT, stop ringtone from " : (line == 1 ? "EVENT, start ringtone in from " : "EVENT, start ringtone out from ")) + PhoneCore.str(ringing));

        // Line 0 or less stops both tones; line 1 plays the incoming tone and any other line the
        // outgoing tone, with the line number passed on.
        if (line <= 0) {
            playRingToneOut(0);
            playRingToneIn(0);
        } else if (line == 1) {
            playRingToneIn(line);
        } else {
            playRingToneOut(line);
        }
    }

    private boolean stopVideoNow(int line) {
        try {
            if (engine != null) {
                log(5, "EVENT,apicall API_StopVideo_Now " + PhoneCore.str(line));
            }

            // This method reads callManager without a null check, unlike addVideoNow.
            Endpoint ep = callManager.getEndpoint((defaultLine > 0 && line <= 0) ? defaultLine : line, false);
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

    private boolean switchVideoNow(int line) {
        try {
            if (engine != null) {
                log(5, "EVENT,apicall API_SwitchVideo_Now " + PhoneCore.str(line));
            }

            Endpoint ep = callManager.getEndpoint((defaultLine > 0 && line <= 0) ? defaultLine : line, false);
            if (ep == null) {
                log(3, "WARNING,No such line " + PhoneCore.str(line) + ". checking the default");
                ep = callManager.getEndpoint(-1, false);
                if (ep == null) {
                    log(3, "WARNING,No such line " + PhoneCore.str(line));
                    return false;
                }
            }

            if (ep.state >= 7 && ep.state < 15) {
                // videoOn is flipped before the start or stop call, so it shows the requested
                // state.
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
}
