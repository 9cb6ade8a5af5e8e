package com.lanmelio.mizudroid.sipstack;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import java.util.List;

public final class SipApi 
{
  public int[] intValues;

  TransportHolder listener = null;
  
  boolean ready = false;
  public boolean enabled = false;
  
  String server = "";
  String username = "";
  String password2 = "";
  String accountName = "";
  String authUser = "";
  String authSecret = "";

  SipStackApi settings = null;
  
  public String callInfo= ""; 
  public String apiUrl= "";
  public String callerId= "";
  public String authRealm = "";
  
  public String callTarget = "";
  public String calleeId = "";
  public String realm = "";
  public String authName = "";
  public String callId2 = "";
  
  public long callTimeout = 0;   
  public PhoneCore engine =null;  
  int eventCount = 0;  
  public long startTime = 0;
  boolean busy = false;
  public long lastCheckTime=0;
  public int defaultLine = 1;
  String pendingHost = "";
  boolean autoRegisterPending = false;
  boolean pendingRingTimeout = false;
  boolean muted = false;
  boolean busy2 = false;
  boolean active = false;
  boolean fileLoaded = false;
  int callOpType = 1;
  String callDestination = "";
  int retryCount2 = 0;
  boolean callOpFlag = false;
  boolean callOpFlag2 = false;
  boolean acked = false;
  int activeLine = -1;
  String callOpText = "";
  boolean callOpFlag4 = false;
  boolean answered = false;
  String callId = "";
  boolean audioDevicePending = false;
  int apiResult = -1;
  int apiCode = -2;
  int lastErrorCode = -9;
  int pendingStateB = -9;
  int errorStatus = -9;
  String pendingCallNumber = "";
  String lastDestination = "";
  public boolean pendingMediaSetup = false;
  public long lastPingTime = 0;
  public int sessionCount = 0;
  long lastDurationLogTime = 0;
  boolean keepAlive = false;
  public String remoteAddress = "";
  public String localPort = "";
  public String contactHost2 = "";
  public String authOpaque = "";
  public boolean capabilityRequestPending = false;
  public boolean natKeepAlivePending = false;
  public boolean autoRegister = true;
  public boolean shuttingDown = false;
  public boolean autoCallPending = false;
  public CallSession callManager = null;
  int pollCount = 0;
  boolean autoRegisterOnStart = false;
  public String pendingLogText = "";
  boolean dirty = false;
  long lastActionTime = 0;
  boolean active2 = true;
  boolean inCall = false;
  long delayMillis = 0L;
  MediaPlayer mediaPlayer = null;
  int chatState = 0;
  long lastRtpStatsTime = 0L;
  long idleStartTime = 0L;
  long firstPacketTime = 0L;
  int idleState = 1;
  long idleTimeoutStamp = -1L;
  boolean firstTickDone = false;
  long jitterMillis = 0L;
  boolean closing=false;

    /**
     * Runs one pass of deferred work flagged by other threads or API calls, and returns true when
     * at least one step did real work; some checks further down only run when nothing else did.
     */
    public final boolean processTick() {

        boolean result = false;
        try
        {
            // Each setState code marks which step the pass reached, so a later log or error shows
            // where a slow or failed pass stopped.
            setState(101);

            if(this == null || engine==null)
            {
                return false;
            }

            // When the engine has stopped, no queued work is handled in this pass; every flag
            // stays set until a later pass finds the engine active.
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

            if(pendingRingTimeout)
            {
                pendingRingTimeout=false;
                setState(109);
                initialize();
                result = true;
            }
            else if(engine.registerInterval>2)
            {
                // registerInterval is in seconds and initTime in milliseconds; with an interval of
                // 5, this fires once 5000 ms have passed since initTime. Intervals of 2 or less
                // never take this path.
                if(PhoneCore.currentTime() - engine.initTime >= engine.registerInterval*1000)
                {
                    pendingRingTimeout=false;
                    setState(113);
                    initialize();
                    result = true;
                }
            }

            // The startup sequence runs once per set of the muted flag. Each following step clears
            // its own pending flag before acting, so a step that throws is not retried on the next
            // tick.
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

                        if(chatState <4)
                        {
                            chatState=4;
                        }

                        if(autoRegister && !engine.signalingDisabled && engine.registerInterval>0 && engine.holdOffCount<=0)
                        {
                            autoRegister=false;
                            log(5, "EVENT,afterstart register");
                            connect();

                            // A chatState of 6 or more after connect() ends the startup sequence
                            // at once; natkeepalive, capability request, voicemail check and auto
                            // call are skipped. Their pending flags stay set, but the voicemail
                            // step further down can still run it because it depends on
                            // autoRegisterOnStart, which stays false.
                            if(chatState >=6)
                            {
                                break stackStarted;
                            }

                            // The pause after register varies with what comes next. An auto call
                            // waits 1000 ms, and a voicemail check in modes above 3 waits 50 ms,
                            // but only while voicemailMode is below 2, so with the current
                            // conditions that branch never runs.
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
                                // A new auto call is refused if the previous one started less than
                                // one second ago. The non-negative check means a clock that moved
                                // backwards does not block the call.
                                if(delayMillis !=0 &&  PhoneCore.currentTime()- delayMillis < 1000 &&  PhoneCore.currentTime()- delayMillis >=0)
                                {
                                    log(3,"WARNING,Operation already in progress");
                                }
                                else
                                {
                                    engine.callStartTime =  PhoneCore.currentTime();

                                    delayMillis =  PhoneCore.currentTime();

                                    engine.stopRing=true;

                                    if(engine.ringTime<=0)
                                    {
                                        // startCall needs a ring time, so a value of zero or below
                                        // gets replaced by 362.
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

                        // This marks startup as done. From here the delayed register and voicemail
                        // steps further down may run on any tick.
                        autoRegisterOnStart=true;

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

            // While a call is in the speaking state, a ring request only produces a short beep, in
            // mode 1 with request 1, or nothing. The request is cleared so the ring block below
            // does not play a full ringtone over the call.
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

                // The ring is skipped when stopRing is set. It is also skipped while the deadline
                // is still ahead of now but less than 20 s away. A deadline more than 20 s in the
                // future counts as stale and gets ignored.
                if(!engine.stopRing && (engine.ringDeadline == 0 || PhoneCore.currentTime()>engine.ringDeadline || PhoneCore.currentTime()<engine.ringDeadline-20000) )
                {
                    int ringtime = engine.ringTime;
                    engine.ringTime =0;

                    setState(103);
                    // The ringtone runs for ringTime plus 2000 ms; with ringTime 3000 it plays for
                    // 5000 ms.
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
                // Stopping the ring clears the request and the ring time together, so a request
                // queued in the same pass cannot start the ring again.
                resetState(engine.ringTime+1000);
                engine.ringRequest = 0;
                engine.ringTime =0;
                result = true;
            }

            if(inCall)
            {
                setState(105);
                inCall = false;

                if(callManager!=null && callManager.lines!=null)
                {
                    setState(106);
                    for(CallLeg line:(List<CallLeg>) callManager.lines)
                    {
                        // Only lines whose state is from 7 up to but not including 17 are ended on
                        // a hangup request.
                        if(line!=null && line.state>=7 && line.state<17)
                        {
                            line.terminate(true, false);
                            result = true;
                        }
                    }
                }
                engine.hangupRequest = 0;
            }


            if(autoRegister && autoRegisterOnStart && (callManager!=null) && (callManager.state!=2) && !engine.signalingDisabled)
            {
                autoRegister=false;

                log(5, "EVENT,afterstart delayed register");
                connect();
            }

            // Once startup has finished, the first voicemail check happens only once, through
            // keepAlive. After that, only an explicit voicemailCheckRequested can cause another
            // check.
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

            // RTP statistics are taken during speech once statsInterval has passed, or right away
            // when statsLevel is above 3 and a request is pending. When speech ends, the idle
            // tracking fields go back to their starting values.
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

            // With verbose logging on, the full status line is written every 10 s while calls are
            // active and every 120 s otherwise. The counters logged here cover the time since the
            // last such line.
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

                // The current totals become the new baselines, so the next line shows the change
                // over the next interval.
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


                // cpuHistory is read at cpuIndex, so cpuIndex has to point inside that array.
                logtext += ", cpu: "+PhoneCore.asString(engine.cpuHistory[engine.cpuIndex])+"%, avg: "+PhoneCore.asString(engine.getAverageCpu())+"% ";

                log(5, "EVENT, "+logtext);
            }

            if(pendingHost.length()>0)
            {
                setState(110);

                afterStart();

                // The host is copied and the field cleared before natKeepAlive runs. A new request
                // set during the call is then kept for the next pass.
                String host = pendingHost;
                pendingHost = "";
                log(3, "EVENT,async API_NATKeepAlive");
                natKeepAlive(host);


                result = true;
            }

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

            if(busy2)
            {
                setState(114);
                busy2 = false;
                setCredentials();
                result = true;
            }

            if(pendingCallNumber.length()>0)
            {
                setState(115);
                String number = pendingCallNumber;
                // The queued history and type are read before the fields get reset to -1, and the
                // call number is cleared so the call is placed once.
                int history = apiCode;
                int type = apiResult;
                apiResult = -1;
                apiCode = -1;
                pendingCallNumber ="";
                callNow(history, number, type);
                result = true;
            }

            // For each of these video requests, a value of -9 means none is queued. Any value
            // above -5 counts as a request, and the field goes back to -9 before the handler runs.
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
                // An empty voicemail number is filled with "5001" only for the default
                // configuration.
                if(PhoneCore.voicemailNumber.length()<=0)
                {
                    if(engine.isDefaultConfig())
                        PhoneCore.voicemailNumber ="5001";
                }

                if(engine.voicemailCount!=0 && PhoneCore.voicemailNumber.length()>0)
                {
                    String str = "";

                    if(engine.voicemailCount==-1)
                    {
                        str = "You have new voicemail messages";
                    }
                    else
                    {
                        str = "You have "+PhoneCore.asString(engine.voicemailCount)+" new voicemail messages";
                    }

                    // The voicemail notice appears no more than once per hour, 60000 * 60 ms.
                    if(jitterMillis==0 || PhoneCore.currentTime()-jitterMillis>60000*60)
                    {
                        jitterMillis = PhoneCore.currentTime();
                        engine.showMessage(str, 0);
                        engine.postEvent("EVENT,"+str);
                    }
                }
            }

            // The ping and call timeout check runs only when nothing else happened in this pass.
            // It also runs when the clock has gone backwards, where the time difference is
            // negative.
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

            if(!result && engine.pendingRequestTime !=0 && engine.pendingRequestMode >0 && (PhoneCore.currentTime() - engine.pendingRequestTime >20000 || PhoneCore.currentTime() - engine.pendingRequestTime <0))
            {
                engine.pendingRequestTime =0;
                engine.sendPending("");
            }

            // Deferred init runs once. sessionCount goes from 1 to 2 while it runs and to 4 when
            // it is done, so a later pass does not start it again.
            if(sessionCount==1)
            {
                sessionCount=2;
                PhoneCore.runDeferredInit();

                sessionCount=4;
            }

            // A call timeout fires more than 6 s after callTimeout was stamped, and only on a pass
            // where nothing else happened.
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
            // Only a pass that has pending log text goes on to reset busy and restamp startTime.
            // Every other pass returns here.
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



}
