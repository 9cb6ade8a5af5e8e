package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.os.Build;

public final class SipApi {
    TransportHolder listener = null;
    boolean ready = false;

    public boolean enabled = false;
    String server = "";
    String username = "";
    String password2 = "";
    String accountName = "";
    String authUser = "";
    String authSecret = "";
    
    Context context = null;
    SipStackApi settings = null;
    public String targetUrl = "";
    public String extraText = "";
    public PhoneCore engine=null;

    public long startTime = 0;

    public int defaultLine = 1;

    String transferTarget = "";
    boolean active = false;
    String callDestination = "";

    int retryCount2 = 0;
    int activeLine = -1;
    boolean callOpFlag4 = false;

    boolean answered = false;
    String fromTag = "";

    public boolean capabilityRequestPending = false;
    public boolean natKeepAlivePending = false;
    public boolean autoRegister = true;
    public boolean autoCallPending = false;
    public boolean directCall = false;
    public boolean callWaiting = false;

    public CallSession callManager = null;

    boolean dirty = false;

    boolean inCall = false;
    int chatState = 0;

    public final void checkCallTimeout(){
        // Pending items are flushed once they have waited more than 35000 ms; settings are saved
        // on every call, whether or not anything was flushed.
        if(engine.pendingSince!=0 && engine.pendingCount>0){
            // The second test catches a clock that moved backwards: a start time in the future
            // also counts as expired, so pending items are flushed rather than held forever.
            if(PhoneCore.now()-engine.pendingSince > 35000 || engine.pendingSince - PhoneCore.now() > 0){
                engine.pendingSince=0;
                engine.flushPending("");
            }
        }
        saveSettings();
    }

    public final boolean setSecretKey(String v){
        try{
        	if(engine == null) return false;
        	PhoneCore.secretKey = engine.decode(v, v);
        	engine.apiUsed=true; engine.lastApiCallTime=PhoneCore.now();
        }catch(Throwable e){}
        return true;
    }

    /**
     * This creates the engine on first use. It is refused while licenseLevel is 20 or below, and
     * parameters are read one per line as key=value or key:value.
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
            // A value starting with "encrypted__" is decoded as a whole before it is split into
            // lines, so the separator check below sees the decoded text.
            if(settingsStr.indexOf("encrypted__")==0) settingsStr = engine.decode(settingsStr,settingsStr);
            if(settingsStr.length()<=0 ) return false;
            dirty = true;
            String ln = "\r\n";
            // Lines are split on CRLF when present; otherwise the literal text "CRLF" is used as
            // the separator if it appears, and the whole input is treated as one line if neither
            // is found.
            if(settingsStr.indexOf("\r\n")<0){
                if(settingsStr.indexOf("CRLF")>=0) ln = "CRLF";
            }
            // A trailing separator is appended so the last line is consumed by the same substring
            // logic as the others.
            settingsStr = settingsStr + ln;
            boolean result = false;
            // Parsing stops after 2000 lines even if text remains, which bounds the loop on very
            // large input.
            while(counter<2000 && settingsStr.length()>0){
                counter = counter + 1 ;
                String nextline = engine.substringBefore(settingsStr,ln,false);
                settingsStr = engine.substringAfter(settingsStr,ln,false);
                // Lines shorter than 3 characters cannot hold a key, a separator and a value, so
                // they are skipped.
                if(nextline.length()<3) continue;
                String key ="";
                String value ="";
                // "=" takes priority over ":", so "a:b=c" gives key "a:b". A separator at position
                // 0 leaves the key empty and the line is dropped.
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
                // Keys starting with '#', '/' or '-' are treated as comment lines.
                if(key.charAt(0)=='#' || key.charAt(0)=='/' || key.charAt(0)=='-') continue;
                // Surrounding double quotes are stripped only when both ends carry one and the
                // text is longer than one character.
                if(value.length()>1 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"') value = value.substring(1,value.length()-1).trim();
                if(key.length()>1 && key.charAt(0)=='"' && key.charAt(key.length()-1)=='"') key = key.substring(1,key.length()-1).trim();
                // Each value goes through decode individually after unquoting. It is applied to
                // the engine and then stored with flag true and level 5.
                value=engine.decode(value,value);
                engine.applyParameter(key,value);
                engine.setParameter(key,value,true,5);
                result = true;
            }
            // This is true if at least one key/value pair was applied, and false for input that
            // held only comments or blank lines.
            return result;
        }catch (Throwable ex){
            engine.reportException(5, "phone.API_SetParameters", ex);
            return false;
        }
    }

	public final boolean saveRemoteFile(String filename,String contents){
		try{
			if(engine==null) return false;
			// An empty name falls back to a fixed default file name.
			if(filename.length()<=0) filename="rwpextern.dat";
			String remoteName = "remote_"+filename;
			// The file prefix is added only when the name does not already contain it, and not
			// when the name starts with the first character of the storage prefix.
			if(engine.filePrefix.length()>0 && remoteName.indexOf(engine.filePrefix)<0 ){
				if(engine.storagePrefix.length()<=0 || remoteName.charAt(0)!=engine.storagePrefix.charAt(0)) remoteName = engine.filePrefix+remoteName;
			}
			// A positive result from the local save ends the call. Otherwise an upload thread is
			// started, over HTTP when an upload URL is set and over FTP when it is not.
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

	public final boolean rejectCall(int lineNo,String reason){
		try{
			if(engine!=null) log(5,"EVENT,apicall API_RejectEx "+PhoneCore.toStr(lineNo)+" "+reason);
			// A line of zero or below selects the default line, except -2, which is passed through
			// unchanged. The same rule is used in the other call methods.
			if(lineNo<=0 && lineNo != -2 && this.defaultLine>0) lineNo = this.defaultLine;
			if(this.callManager==null) return false;
			engine.apiUsed=true;
			engine.callStateChanged=true;
			// lastActionCode is written only when it is still unset, so the first action recorded
			// wins over later ones.
			if(engine.lastActionCode<=0) engine.lastActionCode=12;
			if(!this.callManager.hasCall()){
				log(1,"WARNING,No call in progress");
				return false;
			}

			// Line -2 uses command 11; any other line uses command 3.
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

			// Line -2 uses commandEx 24; any other line uses 25.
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
			// hasIncomingCall(true) is used here, while the display lookup below passes false.
			if(!this.callManager.hasIncomingCall(true)){
				log(1,"ERROR,No incoming call in progress");
				return false;
			}

			engine.apiUsed=true;

			// The status and accept flags are set before the video check, so the call counts as
			// accepted even if the method returns early because no video session could be
			// obtained.
			engine.setCallStatus(false, 22);
			if(engine.firstAcceptTime==0) engine.firstAcceptTime = PhoneCore.now();
			engine.callAccepted=true;

			engine.callStateChanged=true;
			if(engine.lastActionCode<=0) engine.lastActionCode=11;

			if(PhoneCore.videoLevel>=7 && PhoneCore.videoEnabled && PhoneCore.videoSupported){
				try{
					if(engine.videoSession==null) {
						engine.videoSession = this.callManager.getVideoSession();
						// If video is enabled but no session is available, the method returns
						// false without sending the accept command.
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

			// Line -2 uses command 10; any other line uses command 2.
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
	 * This creates the engine lazily if needed. It returns false when creation fails or the
	 * licence level is 20 or below, and on success it stamps the API usage time.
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

	public final boolean httpRequestAsync(String url,String rp){
		try{
			if(engine==null) return false;
			if(rp==null) rp="";
			log(5,"EVENT,apicall API_HTTPReqAsync "+url+" ("+rp+")"); 
			// The worker is only constructed here; it is not started by this method.
			new AsyncWorker(engine,4, url,rp);
			return true;
		}catch(Throwable e){
			engine.logException(1,"API_HTTPReqAsync",e);
		}
		return false;
	}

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
			CallLeg leg =this.callManager.getIncomingLeg(lineNo);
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
		// If engine construction threw, engine may still be null here, and this line would throw
		// outside the try block.
		if(engine.licenseLevel<=20){
			log(1,"ERROR,api not allowed");
			return "ECHOANSWER: ERROR: the API is not enabled in the Basic lice. You need at least the Standard.";
        }

		log(5,"EVENT,apicall API_Test echo "+str);

		engine.lastApiCallTime=PhoneCore.now(); engine.apiUsed=true;
		return "ECHOANSWER: "+str;
	}

	/**
	 * This runs once. The enabled flag is set first, so a second call returns at once even if the
	 * first one failed partway.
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

			// A STUN NAT check is skipped when encryption is on, natMode is below 2, proxyMode is
			// above 1, or run mode 21 is flagged.
			if(engine.encryptionEnabled || engine.natMode<2 || engine.proxyMode>1 || (PhoneCore.runMode==21 && PhoneCore.runModeFlag) ) {
				engine.writeLog(5,"EVENT, no need for stun natcheck because encv",false);
				directCall = false;
			}else if((PhoneCore.useStun > 0)) {
				// useStun above 2 forces the check. Otherwise the check runs only when the local
				// IP is private.
				if ((PhoneCore.useStun > 2 || engine.isPrivateIp(engine.getLocalIp(true)) )) {
					boolean check=true;
					// With useStun 1, a server that resolves to a private IP or to the local
					// subnet turns STUN off globally (useStun is set to 0).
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
					// directCall is only a request flag here; it is cleared again when the check
					// thread is started below.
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
				if(directCall && engine.callAccepted==false && engine.natMode>0 && !engine.encryptionEnabled && (PhoneCore.runMode!=21 || !PhoneCore.runModeFlag)
							&& (this.autoCallPending==false || this.active==false || accountName.length()<=0)){

						if(engine.logLevel>=5) log(5,"EVENT,afterstart natcheck "+PhoneCore.toStr(PhoneCore.useStun)+" "+engine.getLocalIp(true)+" "+getServerHost(false)+" "+engine.resolveHost(getServerHost(false),1111,true));
						directCall = false;
						engine.natCheckStartTime = PhoneCore.now();
						engine.natCheckThread = new NatCheckThread(engine);
						engine.natCheckThread.start();
					}
				else{
					// Setting 2 here, instead of a real timestamp, marks the NAT check as not
					// started.
					engine.natCheckStartTime = 2; 
				}

				if(natKeepAlivePending && callManager!=null && (engine.callAccepted==false)){
					natKeepAlivePending = false;
					log(5,"EVENT,afterstart natkeepalive a");
					natKeepAlive("");

					// chatState 6 or above stops the startup sequence after each network step.
					if(chatState>=6) return;
					// These short waits space out keep-alive, capability and register traffic when
					// more requests follow.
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

				// A missing server or username turns auto-register off in both this object and the
				// engine. A missing password only logs a warning.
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

				// startSipStack 2 always starts the stack. Mode 1 starts it only when a server is
				// set and either the run-mode override applies or both a password and a user are
				// known.
				if(engine.startSipStack==2 || (engine.startSipStack==1 && server.length()>0 &&
							( (PhoneCore.runMode==21 && PhoneCore.runModeFlag && engine.autostartOverride==1) 
							|| ((password2.length() >0 || engine.savedPassword.length() >0 ) && (username.length() >0 || authUser.length() >0)) ) 
						) ) {
					// The flag is reset before initialize runs, so autostart cannot happen twice.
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

	public final boolean transferCall(int lineNo,String target){
		try{
			if(engine!=null) log(5,"EVENT,apicall API_Transfer "+PhoneCore.toStr(lineNo)+","+target);
			if(this.callManager==null) return false;
			// A transfer needs both a global transfer level and an engine transfer mode that is
			// not 0.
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
			// Leg lookup is lenient unless transferStrict is set.
			CallLeg leg = this.callManager.getLeg(lineNo,engine.transferStrict==false );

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
				// A negative transfer mode picks a default here: 1 when attendedDefault is set,
				// otherwise 6.
				if(engine.transferMode < 0){
					if(engine.attendedDefault) engine.transferMode = 1;
					else engine.transferMode=6;
				}
				// Mode 7 turns off both ringing and hold during the transfer.
				if(engine.transferMode==7){
					engine.transferRing=0;
					engine.transferHold=0;
				}
				// When the hold setting is negative, hold is used for modes 5 and above. The
				// sleeps add up to about 552 ms between hold and resume.
				if(engine.transferHold>0 || (engine.transferHold<0 && engine.transferMode>=5)){
					log(4,"EVENT, put old party on hold on transfer"); 
					if(this.callManager!=null) this.callManager.commandEx(17,null,-2,"","",true);	
					PhoneCore.sleep(1);
					PhoneCore.sleep(330+220);	
					PhoneCore.sleep(1);	 
					if(engine.transferResume>=-1) if(this.callManager!=null) this.callManager.commandEx(7,null,-2,"","",true);	
				}

				// Modes 1 and above 5 do a quick (blind) transfer. Modes 2 to 5 place a new call
				// to the target and finish the transfer later.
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
				// An empty target completes a pending transfer only when the call manager state is
				// 2.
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

}
