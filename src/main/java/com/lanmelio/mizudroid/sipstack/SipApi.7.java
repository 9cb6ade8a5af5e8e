package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

public final class SipApi {
  Listener listener=null;
  boolean ready=false;
  String server="",username="",password2="",accountName="";
  String authUser="";
  Context context=null;
  Settings2 settings=null;
  public String callInfo="";
  public int status=0,statusCode=0;
  public String statusText="";
  public int defaultLine=1;
  boolean autoRegisterPending=false,pendingRingTimeout=false,busy2=false;

  public boolean enabled=false;
  public PhoneCore engine=null;

  public boolean autoRegister=true;
  public LineTable callManager=null;


  boolean autoRegisterOnStart=false;


   boolean active=false,callOpFlag4=false,dirty=false;

  WebPhoneMainThread eventPublisher=null;

  long lastActionTime=0;

  boolean closing=false;
  String pendingMessage="";
  int audioDevChanges=0;
  String lastAudioDev="";
  long idleStartTime=0,firstPacketTime=0,lastPacketTime=0;
  int idleState=1;
  long idleTimeoutStamp=-1;


  public final int logEvent(int count)
  {
    if(count<=0) count=1;
    for(int i=0;i<count;i++) engine.writeLog(1,"EVENT,"+PhoneCore.intToStr(i)+"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", false);
    return 1;
  }

  public final int isMuted(int ep,boolean quiet)
  {
    try
    {
      if(this.engine!=null && !quiet) log(5,"EVENT,apicall API_IsMuted "+PhoneCore.intToStr(ep));
      if(callManager==null) return -1;
      // Line numbers 0 and below (except -2) fall back to the selected default line when one is
      // set; -2 is passed through to getLine unchanged.
      CallLine ca=callManager.getLine(defaultLine>0 && ep<=0 && ep!=-2 ? defaultLine : ep,false);
      if(ca==null)
      {
        if(!quiet) log(4,"WARNING,No such line "+ PhoneCore.intToStr(ep)+". checking the default");
        // When the requested line is missing, line -1 is tried before giving up with -1.
        ca=callManager.getLine(-1,false);
        if(ca==null) { if(!quiet) log(2,"WARNING,No such line "+ PhoneCore.intToStr(ep)); return -1; }
      }
      // Returns the line's muted value, or -1 when no line or no line table exists or an exception
      // is caught.
      return ca.muted;
    }catch (Throwable e) { engine.logError(1,"API_IsMuted",e); }
    return -1;
  }

  final String getAuthRealm() { return username; }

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

      // ep is rewritten to the default line only when it is 0 or below and not -2.
      if(ep<=0 && ep!=-2 && defaultLine>0) ep=defaultLine;
      state=3;

      if(callManager==null) return "Init";

      // Only the lookup's side effect is kept. With connectWait above 0, getLine is called with
      // its wait flag set. Every path that passes the checks ends by returning "Unknown".
      if(connectWait>0) callManager.getLine(ep,true); else callManager.getLine(ep,false);

      state=4;

    }catch (Throwable e) { engine.logError(1,"API_GetStatus "+PhoneCore.intToStr(state),e); }
    // state records how far the checks got (1, 3 or 4) so the error log shows where the exception
    // was thrown.
    return "Unknown";
  }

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
        // The last response text is preferred. The last request is used only if the response is
        // empty, and the engine's last message only if both are empty.
        if(msg.length()<=0) msg=ca.lastRequest;
      }
      if(msg.length()<=0) msg=this.engine.lastMessage;
      if(msg.length()<=0) { log(5,"EVENT,no message received yet for API_GetSIPHeader "+header); return "ERROR: no message received yet"; }

      // Adds the colon only if the bare name appears followed by ":" in the message. A header that
      // already ends in ':' is left as it is. An empty header would throw here and return "ERROR:
      // software error".
      if(header.charAt(header.length()-1)!=':' && msg.indexOf(header+":")>=0)
        header+=":";

      // User-Agent/Server and Warning/Reason are swapped when the asked-for name is absent, so
      // either request can still find a value. The swap happens once, so the other name is not
      // swapped back.
      if(msg.indexOf(header)<0) //handling incompatibility
      {
        if(header.equalsIgnoreCase("User-Agent:") || header.equalsIgnoreCase("User-Agent") ) header="Server:";
        else if(header.equalsIgnoreCase("Server:") || header.equalsIgnoreCase("Server")  ) header="User-Agent:";
        else if(header.equalsIgnoreCase("Warning:") || header.equalsIgnoreCase("Warning") ) header="Reason:";
        else if(header.equalsIgnoreCase("Reason:") || header.equalsIgnoreCase("Reason")  ) header="Warning:";
      }

      if(msg.indexOf(header)<0) { log(5,"EVENT,header not found for API_GetSIPHeader "+header); return "ERROR: header not found"; }

      // The value runs from the header to the next carriage return and is trimmed of surrounding
      // whitespace.
      return this.engine.extractValue(msg,header,"\r",false).trim();

    }catch (Throwable e) { engine.logError(1,"API_GetSIPHeader",e); }

    return "ERROR: software error";
  }

  public final String getVadStats(boolean reset)
  {
    try
    {
      if(this.engine==null) return "ERROR: not available";
      if(this.engine.accessLevel<=20) return "ERROR: not available";
      if(!this.engine.vadEnabled) return "ERROR: not available";
      if(!this.engine.isSpeaking()) return "ERROR: not speaking";
      // Returns early when neither side has level samples, so the averages below never use counts
      // that are all zero.
      if(this.engine.localLevelCount<1 && this.engine.remoteLevelCount<1) return "ERROR: not data";

      if(reset)
      {
        this.engine.vadReportMode=2;
        this.engine.vadReportTime=0;
      }

      // firstPacketTime counts the calls that get past the checks above. The idle check below
      // requires more than 3 such calls.
      firstPacketTime++;
      if(idleStartTime==0 && isMuted(-2,true)<=0 && isOnHold(-2,true)<2)
      {
        idleStartTime= PhoneCore.now();
      }

      // A side with no samples is set to a count of 1 so its average is sum/1 instead of a
      // division by zero. For example, remote sum 0 with count 0 reports an average of 0.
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

      // Idle detection runs only while idleState is 0 or 1. The first call stores the local
      // average. A later, different average marks the input as live (2). An unchanged average with
      // local VAD on marks it as suspect (0).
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

      // Warns at most once for each detection cycle (idleState becomes -1). The warning needs all
      // of these: idle for over 6 s since idleStartTime, more than 3 stat calls, no warning in the
      // last 60 s, and the line neither muted nor held at level 2 or above.
      if( idleState==0 && idleStartTime!=0 && PhoneCore.now()-idleStartTime>6000 &&
          firstPacketTime>3 && (lastPacketTime==0 || PhoneCore.now()-lastPacketTime>60000) &&  // has sent 3+ from 6+ secs
          isMuted(-2,true) <= 0 && isOnHold(-2,true) < 2 )
      {
        lastPacketTime= PhoneCore.now();
        idleState=-1; //done
        if(this.engine.vadWarning>0)
         this.engine.showMessage(getVolume(0)<=0 ? "Muted audio. Check your microphone!" : "No audio input. Check your device or microphone",2);
      }

      // All level accumulators are cleared after every report, so each call covers only the
      // samples gathered since the previous call.
      this.engine.localLevelSum=0;
      this.engine.localLevelCount=0;
      this.engine.localLevelMax=0;
      this.engine.remoteLevelSum=0;
      this.engine.remoteLevelCount=0;
      this.engine.remoteLevelMax=0;
      this.engine.localVad=false;
      this.engine.remoteVad=false;

      // Without reset, the caller gets an empty string even though the stats were computed, logged
      // or sent above.
      if(!reset) result="";

      return result;

    }catch (Throwable e) { this.engine.logException(5,"phone.API_VAD",e); return "ERROR: vad stat error"; }
  }

  final void setDisplayName(String displayName)
  {
    if(displayName==null) return;
    if(displayName.trim().length()<=0) return;
    this.accountName=displayName;
  }

  

  public final boolean setAudioDevice(int ad,String device,int audioRouting)
  {
    int state=1;
    try{

      if(this.engine==null) return false;
      log(5,"EVENT,apicall API_SetAudioDevice "+PhoneCore.intToStr(ad)+": "+device);
      this.engine.lastApiCall= PhoneCore.now();

      if(device.length()<=0) return false;
      if(ad>2) return false;
      // Negative device indexes and routing values are taken as their absolute values. Only
      // indexes 0 to 2 reach the switch.
      if(audioRouting<0) audioRouting*=-1;

      
      if(ad<0) ad*=-1;

      state=2;

      audioDevChanges++;
      String s2=device+"_"+PhoneCore.intToStr(ad)+"_"+PhoneCore.intToStr(audioRouting);

      // Repeated identical requests are ignored only after more than 3 changes in total. The first
      // few calls are always applied, even if they repeat.
      if(audioDevChanges>3 && s2.equals(lastAudioDev)) { log(5,"EVENT,ignore set audio dev because same as previous "+lastAudioDev); return true; }
      lastAudioDev=s2;

      log(3,"EVENT, set audio device for "+PhoneCore.intToStr(ad)+" with "+PhoneCore.intToStr(audioRouting)+" as "+device);

      // A single "0" is treated as the "Default" device name.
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

      // Routing 1 forces the create-time reload off and routing 2 forces it on. Any other value
      // keeps the engine setting.
      boolean set_on_create=this.engine.audioSetOnCreate;
      if(audioRouting==1) set_on_create=false;
      else if(audioRouting==2) set_on_create=true;

      state=9;

      // During an active call the engine is only flagged to switch devices. Without a call, the
      // devices are unloaded right away.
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




  public final boolean setParameter(String param,String val)
  {
    try
    {
      // The engine is created on first use, so parameters can be set before startApi. An exception
      // here is only logged, and the next try block then uses whatever engine exists.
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

      // Returns true even when applyParameter reports failure. The outcome only shows in the log.
      boolean updated=this.engine.applyParameter(param,val,true,6);

      log(5,updated ? "EVENT,param "+param+" set to "+val : "ERROR,param "+param+" not found or failed to set");

      return true;

    }catch (Throwable e) {
      if(this.engine!=null) this.engine.logError(1,"API_SetParameter",e);
      else PhoneCore.logStatic("ERROR: err53434",e);
      return false;
    }
  }

  public final int isOnHold(int ep,boolean quiet)
  {
    try
    {
      if(callManager==null) return -1;
      CallLine ca;
      int lastP=0;
      // For -2, every line in states 12 to 14 is scanned. Hold state 4 or above returns at once;
      // otherwise the highest hold state above 1 is kept.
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

  public final String lineToCallId(int line)
  {
    try
    {
      if(this.engine==null || callManager==null) return "";
      // The wait flag is passed to getLine only for positive line numbers.
      boolean waitForLine= line>0;
      CallLine ca=callManager.getLine(line,waitForLine);
      if(ca==null) return "";
      return ca.callId;

    } catch (Throwable e) { this.engine.logError(1,"LineToCallID",e); }
    return "";
  }

  final void setAuthRealm(String username) { this.username=username; }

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
        // This check never fires, because this branch runs only when ep is above 0.
        if (defaultLine>0 && ep<=0) ep=defaultLine;
        CallLine ca=callManager.getLine(ep,false);
        // Lines outside states 12 to 14 count as having no call. The header then goes into the
        // defaults used for later calls.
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

  public final boolean notifyDidChange(String key,String val)
  {
    try
    {
      if(this.engine==null) return false;
      String lastP;
      String settingKey="didchange"+key;
      String val2=this.engine.readSetting(settingKey);
      // A stored value matching case-insensitively sets the static state 2 and code 6 and saves
      // the code. The method returns true on every path, including exceptions.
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

          // On restart the old engine's state is reset and given a second to settle before a new
          // engine replaces it.
          resetState(2);

          PhoneCore.sleep(1000);
        }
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

      // The event thread is started only once. A new thread also counts as reinit, which keeps the
      // "already registered" shortcut from applying.
      if(eventPublisher==null) {
        eventPublisher= new WebPhoneMainThread(this);
        eventPublisher.start();
        reinit=true;
      }

      pendingRingTimeout=true;

      // Positive autoRegisterReason means register. Negative values give the reason for skipping:
      // -1 already registered, -2 disabled by the "register" parameter, -3 credentials missing, -4
      // recent calls, -5 a register sent under 4 s ago with no reply in that window. It stays 2
      // when registration is already in progress or was done before.
      if(this.engine.registered && !reinit) autoRegisterReason=-1;
      else if(this.engine.recentCalls>0) { autoRegisterReason=-4; }
      else if(!this.engine.registering && this.engine.registerTime == 0)
      {
        String hh= this.engine.getParameter("register","");
        autoRegisterReason=hh.equalsIgnoreCase("false") || hh.equalsIgnoreCase("0") ? -2 : 1;
      }

      if( autoRegisterReason>0 && (server.length() <= 0 || username.length() <= 0 || password2.length() <= 0)) autoRegisterReason=-3;
      // Skips a repeat register if one was sent under 4 s ago and no reply has arrived in the last
      // 4 s, unless parameters changed (dirty).
      if( autoRegisterReason>0 && !dirty && this.engine.registerTime!=0 && PhoneCore.now() - this.engine.registerTime < 4000 &&
          (this.engine.registerReplyTime==0 || PhoneCore.now() - this.engine.registerReplyTime > 4000) ) autoRegisterReason=-5;

      if(autoRegisterReason>0)
      {
        // With autoRegisterOnStart, registration is deferred through autoRegisterPending and the
        // normal autoRegister flag is cleared.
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
    // Accepts -2 to 100. The range is checked before the try block, so logging here runs even with
    // no engine.
    if(ep<-2 || ep>100) { log(5, "WARNING,apicall API_SetLine "+PhoneCore.intToStr(ep)+" invalid"); return false;}
    try
    {

      if(this.engine!=null) log(5,"EVENT,apicall API_SetLine "+PhoneCore.intToStr(ep));

      // For 0 and below, the first usable line is chosen: the default line, then line 1, then any
      // line found by findLine. A line is usable in states 7 to 15. Otherwise line 1 is used.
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
              // Fails if the default line turns out to be usable on this second lookup.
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

      // The LINE event is sent only when the selection actually changes.
      if(defaultLine!=ep) this.engine.sendEvent("LINE,"+PhoneCore.intToStr(ep));

      defaultLine=ep;
      this.engine.paramsChanged=true;

      // Line selection is pushed to the line table only when either line mode is above 3.
      if(this.engine.lineModeIn>3 || this.engine.lineModeOut>3) callManager.selectLine(defaultLine);

      updateCallState();
      return true;

    }catch (Throwable e) { this.engine.logError(1,"API_SetLine",e); }
    return false;
  }

}
