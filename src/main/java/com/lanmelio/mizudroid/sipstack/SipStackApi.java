/*
 * Facade through which the app drives the SIP engine: it builds and starts a SipApi plus PhoneCore
 * pair, then forwards call, chat, push and status requests to them. While an embedded
 * GvideoFragment is registered, hangup, hold, transfer, DTMF, ignore and conference go to that
 * page as JavaScript calls on webphone_api instead of to the engine. One static instance is
 * shared: each constructor installs itself, and getInstance creates a bare one lazily. startStack
 * must run before engine calls do anything; until then most methods return false, 0, -1 or an
 * empty string. Many methods catch failures and report them through logEvent rather than throwing.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.Locale;

import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.PhoneService;

public final class SipStackApi {
    /**
     * Created lazily by startStack and not cleared by stopStack, so a restart reuses it.
     */
    public SipApi core = null;
    public Context context = null;
    private PhoneService phoneService = null;
    public PhoneCore sipStack = null;
    /**
     * Set together with videoFragmentId and videoActivity, and stopVideo removes the fragment only
     * when all three are set; while videoCall is non-null, call-control methods route to the page.
     */
    public GvideoFragment videoCall = null;
    int videoFragmentId = 0;
    FragmentActivity videoActivity = null;
    StringBuilder buffer = null;
    private GUtility helper = null;
    /**
     * Shared slot read by getInstance; both constructors overwrite it, and only stopStack on the
     * same object releases it.
     */
    private static SipStackApi instance = null;

    public SipStackApi()
    {
        // Replaces whatever getInstance was returning; this constructor leaves context and
        // phoneService null.
        instance = this;

        PhoneCore.verbose = false;
    }

    public SipStackApi(Context context, PhoneService service)
    {
        this.context = context;
        phoneService = service;
        instance = this; // the running stack is the one the video page joins (stopStack lets it go)
    }

    /**
     * Writes to the GUI log and to Android's log under a fixed tag; if the GUI logger throws, the
     * message still reaches Android's log.
     */
    public static void logEvent(int level, String msg)
    {
        try
        {
           CommonGui.getInstance().log(level, msg);
           Log.v("AJVoIP", msg);
        }
        catch(Throwable t)
        {
           Log.v("AJVoIP", msg);
        }
    }

    static void notifyApp(String msg, int state)
    {
        CommonGui.getInstance().logMessage(msg, state);
    }

    /**
     * When no instance exists, creates one with the no-argument constructor, which has no Context
     * or PhoneService.
     */
    public static SipStackApi getInstance()
    {
       if(instance!=null) return instance;

        instance =  new SipStackApi();

       return instance;
    }

    /**
     * Caps the shared buffer by clearing it entirely once it exceeds 20000 entries, so it holds at
     * most 20001; other writers must lock the same list for the cap to hold.
     */
    public static void addToLogQueue(String msg)
    {
        synchronized (CommonGui.logBuffer)
        {
            if(CommonGui.logBuffer.size() > 20000) CommonGui.logBuffer.clear();
            CommonGui.logBuffer.add(msg);
        }
    }

    /**
     * Returns true only when a fully registered video fragment was removed; every path, including
     * an exception, clears the three video fields.
     */
    private boolean stopVideo(){
        boolean ret;
        try
        {
            if(videoCall!=null && videoFragmentId>0 && videoActivity!=null)
            {
                // Hangup and stop are tried on the page first; if they fail, the error is logged
                // and the fragment is still removed.
                try
                {
                    this.callVideoApi("hangup", "");
                    this.callVideoApi("stop", "");
                }
                catch(Throwable t )
                {
                    PhoneCore.getInstance().logError(2, "StopVideoInner", t);
                }
                videoActivity.getSupportFragmentManager().beginTransaction().remove(videoActivity.getSupportFragmentManager().findFragmentById(videoFragmentId)).commit();

                videoCall = null;
                videoFragmentId = 0;
                videoActivity = null;
                ret = true;

            }else
            {
                videoCall = null;
                videoFragmentId = 0;
                videoActivity = null;
                ret = false;
            }

        }catch(Throwable t )
        {
            PhoneCore.getInstance().logError(2, "StopVideo", t);
            videoCall = null;
            videoFragmentId = 0;
            videoActivity = null;
            ret = false;
        }
        return ret;
    }

    /**
     * Clears only when the caller is the registered fragment, so a stale fragment cannot drop a
     * newer one's registration.
     */
    public final void clearVideoCall(GvideoFragment videoObj)
    {
        if(videoObj==videoCall)
        {
            videoCall = null;
            videoFragmentId = 0;
            videoActivity = null;
        }
    }

    /**
     * Video is torn down before the engine; force selects stop mode 2 instead of 0.
     */
    public final void stopStack(boolean force)
    {
        try
        {
            stopVideo();


            // Without a core there is no engine to stop, and the shared instance is left in place.
            if(core==null) return;
            SipApi tmp = core;
            if(force)
                tmp.stop( 2 );
            else
                tmp.stop( 0 );
            // core stays set, so the next startStack reuses this SipApi.
            sipStack = null;
            // Only the instance being stopped releases the shared slot; a newer instance keeps it.
            if(SipStackApi.instance==this)
                SipStackApi.instance = null;
        }
        catch(Throwable t )
        {
            SipStackApi.logEvent(2, "SIPStack Stop");
        }
    }

    /**
     * Builds what is missing in order, SipApi first and then a PhoneCore attached to it, so a
     * repeated call reuses both.
     */
    public final boolean startStack()
    {
        try
        {
            if(this.core == null)
                this.core = new SipApi(this.context, this);
            if(this.core.engine == null)
            {
                this.core.engine = new PhoneCore(this.context, this);
                this.core.engine.attach(this.core);
            }
            // Records the calling thread as the engine's owner on every start.
            this.core.engine.ownerThreadId = Thread.currentThread().getId();

            this.sipStack = this.core.engine;

            this.core.startApi(false);
            return true;
        }
        catch( Throwable t  )
        {
            // Any exception in the steps above is logged and becomes false.
            SipStackApi.logEvent(1, "SIPStack Start");
            return false;
        }
    }

    /**
     * Mode 1 is refused and logged; other modes go to callEx on the given line.
     */
    public final boolean dial(int line, String number, int mode)
    {
        if(this.core == null)
            return false;
        if(mode == 1)
        {
            PhoneCore.getInstance().logMessage(2, "ERROR, use the API VideoCall!", false);
            return false;
        }
        else
        {
            return this.core.callEx(line, number, mode);
        }
    }

    /**
     * Applies a push mode together with the gateway key, client id and package name, then may
     * start registration when push has just become available.
     */
    public final boolean setPushNotifications(int pushmode, String codeSent, String packageName, String keySent)
    {
        try
        {
            int old;
            if(this.core != null && this.core.engine != null)
            {
                old = PhoneCore.pushMode;
                int oldstate = this.core.engine.getPushState();

                // Out-of-range requests, -1 included, fall back to the current mode, so the
                // warning branch below runs only when the stored mode is itself below -1 or above
                // 3; for example, a request of 7 with stored mode 1 becomes 1.
                if(pushmode < 0 || pushmode > 3) pushmode = old;
                if(pushmode < -1 || pushmode > 3) {
                    if(this.core.engine.logLevel >= 5) this.core.engine.logMessage(5, "WARNING,invalid push state " + PhoneCore.format(pushmode), false);
                }else
                {
                    // Marks that the app has called the push API, whatever mode results.
                    this.sipStack.pushApiCalled = true;

                    // switch mode 1 to mode 3 when all push details are known and neither call state is 12 or 23
                    if(pushmode == 1 && keySent.length()>0 && (codeSent.length() > 0 || PhoneCore.fcmClientId.length()>0) && (packageName.length() > 0 || this.core.engine.getCallerNumber(false).length() > 0) )
                        if(PhoneCore.pushMode!=2 && this.core.engine.callState!=12 && this.core.engine.callState!=23 && this.core.engine.callState2!=12 && this.core.engine.callState2!=23)
                            pushmode = 3;


                    // The gateway key is stored only for modes 1 and 3, and only when it differs
                    // from the stored value, which avoids a redundant setParameter.
                    if(keySent.length()>0 && pushmode>0 && pushmode!=2)
                        if(!keySent.equals(PhoneCore.fcmGateway))
                        {
                            PhoneCore.fcmGateway = keySent;
                            this.core.setParameter("fcmgateway", keySent);
                        }

                    // Client id and package name are stored for any mode whenever they are
                    // non-empty and changed; empty values never clear them.
                    if(codeSent.length()>0 && !codeSent.equals(PhoneCore.fcmClientId))
                    {
                        PhoneCore.fcmClientId= codeSent;
                        this.core.setParameter("fcmclientid", codeSent);
                    }

                    if(packageName.length()>0 && !packageName.equals(PhoneCore.packageName))
                    {
                        PhoneCore.packageName= packageName;
                        this.core.setParameter("packagename", packageName);
                    }

                    // A note records the transition only when the mode actually changes.
                    if(PhoneCore.pushMode!=pushmode)
                        sipStack.addNote("note_lastpushapiset", "from "+PhoneCore.format(PhoneCore.pushMode)+" to "+PhoneCore.format(pushmode) + "  " + PhoneCore.pushDebugInfo());

                    // Applied even when the mode is unchanged; the state read before this call is
                    // compared with the new one below.
                    this.core.engine.setPushState(pushmode, 5);

                    if(this.core.engine.logLevel >= 5) this.core.engine.logMessage(5, "EVENT,push notification fcm state set to " + PhoneCore.pushStateText(pushmode) + " " + PhoneCore.pushStateText(this.core.engine.getPushStateEx(false)), false);


                    // Startup is attempted only if the engine has registered before, a call
                    // manager exists and callState is below 10, and only when push was off before
                    // (oldstate 0).
                    if(pushmode > 0)
                    {
                        if(this.core.engine.lastRegisterTime != 0)
                        {
                            if(this.core.callManager != null)
                            {
                                if(this.core.engine.callState < 10)
                                {
                                    // Gateway path: mode 1 or 3 ending in push state 2, with the
                                    // engine ready and the manager's gatewayFlag not yet set,
                                    // sends call action 34; otherwise mode 1 or 2 ending in state
                                    // 1 re-registers directly.
                                    if((pushmode == 1 || pushmode == 3) && oldstate == 0 && this.core.engine.getPushState() == 2 && this.core.engine.isPushReady() && !this.core.callManager.gatewayFlag)
                                    {
                                        if(this.core.engine.logLevel >= 5) this.core.engine.logDebug("runtime init via gateway");
                                        this.core.callManager.sendCallAction(34, null, -1, "", "");
                                    } else
                                    if((pushmode == 1 || pushmode == 2) && oldstate == 0 && this.core.engine.getPushState() == 1)
                                    {
                                        if(this.core.engine.logLevel >= 5) this.core.engine.logDebug("runtime init via direct");
                                        this.core.register();
                                    }
                                }
                            }
                        }

                    }
                    // Push was requested but the engine ended with state 0 or below, so the method
                    // reports failure even though every setting was applied.
                    if(pushmode > 0 && this.core.engine.getPushState() <= 0)
                    {
                        if(this.core.engine.logLevel >= 5) this.core.engine.logMessage(5, "WARNING,unable to set push", false);
                        return false;
                    }
                    return true;
                }
            }
            // With no core or engine, nothing is applied.
            return false;
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack API_SetPushNotifications");
        }
        return false;
    }



    public final boolean startVoiceRecording(String source)
    {
        if(this.core == null)
            return false;
        else
            return this.core.voiceRecord(1, 1, source);
    }

    /**
     * Builds text such as webphone_api.hangup() and runs it in the page; params are inserted
     * verbatim, so callers quote string arguments with jsString.
     */
    public final boolean callVideoApi(String type, String params)
    {
        try
        {
            if(videoCall==null)
            {
                return false;
            }

            return videoCall.callJavascript("webphone_api." + type + "(" + params + ")");
        }
        catch(Throwable t )
        {
            PhoneCore.getInstance().logError(2, "VideoAPI", t);
        }

        return false;
    }

    /** s as a quoted JavaScript (and JSON) string literal, every character that could end or break it escaped. */
    static String jsString(String s)
    {
        // null becomes the bare literal null, not a quoted string.
        if(s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c < 0x20 || c > 0x7e || c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>')
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            else
                sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }


    /**
     * A registered video page takes the hangup and reason goes unused; otherwise the engine hangs
     * up line -1 with the reason.
     */
    public final boolean hangup(String reason)
    {
        try
        {
            if(videoCall!=null)
                return this.callVideoApi("hangup", "");
            else
            {
                if(this.core == null)
                    return false;
                else
                {
                    return this.core.apiHangup(-1, reason);
                }
            }

        }catch(Throwable t )
        {
            SipStackApi.logEvent(2, "SIPStack Hangup");
        }

        return false;
    }


    /**
     * Always goes to the engine with first argument 1, even while a video page is registered.
     */
    public final boolean sendChat(String number, String message)
    {
        if(this.core == null)
            return false;

        return this.core.sendChat(1, number, message);
    }

    /**
     * on reaches the page as PhoneCore.boolText's output, unquoted.
     */
    public final boolean setHold(boolean on)
    {
        if(videoCall!=null)
            return this.callVideoApi("hold", PhoneCore.boolText(on));
        if(this.core == null)
            return false;
        else
            return this.core.apiHold(-1, on);
    }

    public final void waitFor()
    {
        try
        {
            if(this.core == null)
                return;
            this.core.waitForReady();
            return;
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack WaitFor");
        }
    }

    /**
     * The target is quoted with jsString for the page; the engine path passes 2 as the first
     * argument.
     */
    public final boolean transfer(String to)
    {
        if(videoCall!=null)
            return this.callVideoApi("transfer", jsString(to));
        if(this.core == null)
            return false;
        else
            return this.core.transferCall(2, to);
    }

    /**
     * A registered page gets the pair but its result is ignored; the return value comes only from
     * saving through CommonGui, which happens even without a core.
     */
    public final boolean setParameter(String param, String value)
    {
        if(videoCall!=null)
        {
            this.callVideoApi("setparameter", jsString(param)+","+jsString(value));
        }
        return CommonGui.getInstance().saveParameter(param, value);
    }

    /**
     * The second argument, 10, is passed through unchanged to the engine's setIdle.
     */
    public final boolean setIdle(boolean idle)
    {
        try
        {
            if(this.core == null)
                return false;

            if(this.core.engine == null)
                return false;
            else
                return this.core.engine.setIdle(idle, 10 );
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack SetIdle");
            return false;
        }
    }

    public final void setSpeakerMode(boolean speakerMode)
    {
        try
        {
            if(this.core == null)
                return;
            if(this.core.engine == null)
            {
                return;
            } else
            {
                this.core.engine.logMessage(5, "EVENT,apicall SetSpeakerMode " + (speakerMode ? "true" : "false"), false);
                // Stores 2 for speaker on and 1 for off before applying the choice with
                // setLoudspeaker.
                if(speakerMode == true)
                    this.core.engine.speakerMode = 2;
                else
                    this.core.engine.speakerMode = 1;
                this.core.engine.setLoudspeaker(speakerMode, true);
            }
            return;
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack SetSpeakerMode");
        }
    }

    public final boolean ignoreCall()
    {
        if(videoCall!=null)
            return this.callVideoApi("ignore", "");
        if(this.core == null)
            return false;
        else
            return this.core.ignoreCall(-1);
    }

    /**
     * The page receives the message plus true; the engine path hands the message to postMessage.
     */
    public final boolean conference(String message)
    {
        if(videoCall!=null)
            return this.callVideoApi("conference", jsString(message)+",true");
        if(this.core == null)
            return false;
        else
            return this.core.postMessage(message);
    }

    public final boolean hasCallInProgress()
    {
        try
        {
            if(this.core == null)
                return false;
            if(this.core.callManager == null)
                return false;
            else
                return this.core.callManager.hasActive();
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack HasCallInProgress");
            return false;
        }
    }

    public final boolean sendDtmf(String value)
    {
        if(videoCall!=null)
            return this.callVideoApi("dtmf", jsString(value));
        if(this.core == null)
            return false;
        else
            return this.core.sendDtmf(-1, value);
    }

    /**
     * Returns 0 whenever core or callManager is missing or the query throws, as
     * getConnectedCallCount does below.
     */
    public final int getCallState()
    {
        try
        {
            if(this.core == null)
                return 0;
            if(this.core.callManager == null)
                return 0;
            else
                return this.core.callManager.getCallStatus();
        }
        catch( Throwable t2  )
        {
            SipStackApi.logEvent(2, "SIPStack IsInCall");
            return 0;
        }
    }

    public final int getConnectedCallCount()
    {
        try
        {
            if(this.core == null)
                return 0;
            if(this.core.callManager == null)
                return 0;
            else
                return this.core.callManager.getConnectedCount();
        }
        catch( Throwable t2  )
        {
            SipStackApi.logEvent(2, "SIPStack GetCurrentConnectedCallCount");
            return 0;
        }
    }

    /**
     * Returns an empty string until the engine exists, then reads from CommonGui's stored
     * parameters, not from the engine.
     */
    public final String getParameter(String param)
    {
        if((this.core == null) || (this.core.engine == null))
            return "";
        else
            return CommonGui.getInstance().getParameter(param);
    }

    public final boolean isIdle()
    {
        try
        {
            if(this.core == null)
                return false;
            if(this.core.engine == null)
                return false;
            else
                return this.core.engine.isIdle();
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack IsIdle");
            return false;
        }
    }

    /**
     * False without a core or engine; an exception is logged and the method then falls through to
     * true.
     */
    public final boolean isOnline()
    {
        try
        {
            if(this.core == null || this.core.engine == null)
                return false;
            else
                return this.core.isReady();
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack IsOnline");
        }
        return true;
    }

    /**
     * True without a core or after an exception; otherwise it mirrors core.isIdle().
     */
    public final boolean needRatingRequest()
    {
        try
        {
            if(this.core == null)
                return true;
            else
                return this.core.isIdle();
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack NeedRatingRequest");
        }
        return true;
    }

     /**
      * Returns the core's line count, or 0 without a core or on error.
      */
     public final int shouldReset()
     {
        try
        {
            if(this.core == null)
                return 0;
            else
                return this.core.getLineCount();
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack ShouldReset");
        }
        return 0;
     }

    /**
     * True without a core, false after an exception, otherwise the core's answer.
     */
    public final boolean shouldResetBeforeCall()
     {
        try
        {
            if(this.core == null)
                return true;
            else
                return this.core.shouldResetBeforeCall();
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack ShouldResetBeforeCall");
        }
        return false;
     }

    public final String getIncomingDisplay()
    {
        {
            try
            {
                if(this.core == null)
                    return "";
                else
                    return this.core.getIncomingDisplay(-1);
            }
            catch( Throwable t  )
            {
                SipStackApi.logEvent(2, "SIPStack GetIncomingDisplay");
            }
            return "";
        }
    }

    /**
     * Returns -1 without a core or engine or on error; otherwise it returns the extended push
     * state, which is logged at level 5.
     */
    public final int getPushNotificationsEx()
     {
        try
        {
            if(this.core == null)
                return -1;
            if(this.core.engine == null)
                return -1;
            else
            {
                int curstate = this.core.engine.getPushStateEx(false);
                if(this.core.engine.logLevel >= 5) this.core.engine.logDebug("apireq1 " + PhoneCore.boolText(false) + " " + PhoneCore.pushStateText(curstate));
                return curstate;
            }
        }
        catch( Throwable t  )
        {
            SipStackApi.logEvent(2, "SIPStack API_GetPushNotificationsEx");
            return -1;
        }
    }

    /**
     * Built once from the core present at the first call and then cached; a core created later is
     * not picked up.
     */
    public final GUtility getAccessor()
    {
        if(this.helper != null)
            return this.helper;
        else
            return this.helper = new GUtility(this.core);
    }

}
