package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

@SuppressWarnings("WeakerAccess")
public final class SipApi {

	Listener listener = null;
	public boolean enabled=false;
	String  server="", username="", password2="",accountName="", authSecret="";
	Context context=null;
	public String apiUrl="";
	public String callerId="", authUser2="", authRealm="", callId2="";
	public int  proxyPort=0;
	public String contactRoute="", contactHost="";
	public int	authAlgorithm=0;
	public PhoneCore engine=null;
	public String boundName="";
	public long	startTime=0;
	public long	lastUpdateTime=0;
	public int 		defaultLine=1;
	String		transferTarget="";
	boolean		autoRegisterPending=false, active=false, fileLoaded=false;
	String		callDestination="";
	boolean		answered=false;
	String		callId="", fromTag="", pendingUsername="", branchId="", cseqNumber="", contactHeader="";
	int 		apiResult=-1,apiCode=-2;
	String		pendingCallNumber="";
	long		lastDurationLogTime=0;
	
	public LineTable callManager=null;
	String		bindingName="";
	boolean		inCall=false;
	MediaPlayer	mediaPlayer=null;
        	
	public final boolean voiceRecord(int mode, int lineNum, String dest)
    {
    	try
    	{
        	if (engine==null) return false;
            log(5,"EVENT,apicall API_VoiceRecord "+ PhoneCore.intToStr(mode) +" "+ PhoneCore.intToStr(lineNum)+" "+dest);
    				
    		// Recording needs both a license level of 30 or more and a voice record license.
    		if (engine.licenseLevel>=30 && PhoneCore.voiceRecordLicense>0) {  //API_VoiceRecord
        		engine.lastApiTime=PhoneCore.now();
        		dest = engine.resolveParam(dest, dest);
        		if (dest.equalsIgnoreCase("null")) engine.voiceRecordMode=0;
        		else if (dest.equals("localfile")) engine.voiceRecordMode=1;
        		else if (dest.length()>5 && (dest.indexOf("ftp")==0 || dest.indexOf("http")==0)) {
        			// split the remote url into its folder and the file name
        			if (dest.indexOf("ftp")==0) {
        				engine.voiceRecordFtpUrl=dest; log(5,"EVENT,voicerec ftp url a0: "+engine.voiceRecordFtpUrl);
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
        				// The http branch stops at index 6 rather than 5. If no separator is
        				// found, the whole URL stays as the folder and dest is left unchanged.
        				for(int k=dest.length()-1;k>=6;k--) {
        					if (dest.charAt(k)=='\\' || dest.charAt(k)=='/') {
	   			    			engine.voiceRecordHttpUrl=dest.substring(0,k);
	   			    			dest=dest.substring(k+1); 
	   			    			log(5,"EVENT,http url a: "+engine.voiceRecordHttpUrl+", file: "+dest); 
	   			    			break;
        					}
        				}
        			}
        			// Only raises the mode to 2. A higher mode set earlier is kept.
        			if (dest.length()>0 && engine.voiceRecordMode<2) engine.voiceRecordMode=2;            			
        		}
        		// When dest is empty, the file name recorded earlier is kept.
        		if (dest.length()>0) engine.voiceRecordFile=dest;
        		
        		inCall=false;
        		// Stop request (mode 0) on a line above 1. It reports whether a call was in
        		// progress rather than whether recording started.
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
        				// For mode 4 and up, the mode saved earlier is restored. If nothing was
        				// saved, the current mode is used, then 3 as the last fallback.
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
		
	public final boolean callEx(int lineNumber, String toExtension, int videoCall)
    {
    	try
    	{
    		if (engine!=null) log(5,"EVENT,apicall API_CallEx "+ PhoneCore.intToStr(lineNumber) + ","+toExtension+ ","+ PhoneCore.intToStr(videoCall));
        	if (engine==null) return false;
            // Level 21 to 39 allows voice calls only. Video needs 40 or more.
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
                // With an empty target, accountName is dialed.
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
            	// A number is handed off by setting the pending fields rather than by dialing
            	// directly. apiResult and apiCode carry the video flag and line with it.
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
    			
	public final boolean sendChat(int line, String account, String message)
    {
    	try
    	{
    		int linen=line;
    		if (engine!=null) log(5,"EVENT,apicall API_SendChat "+ PhoneCore.intToStr(linen) );
        	// Non-positive lines fall back to defaultLine, except -2, which is passed through
        	// unchanged.
        	if (linen<=0) {
                if (linen==-2) { }
                else if (defaultLine>0) linen=defaultLine;
        	}
            // initialize() runs before engine is dereferenced. If engine is null here, the call
            // throws, and the catch block throws again.
            initialize();
        	engine.apiActive=true;
            engine.notifyState(false, 27);
            // Report levels above 3 are reset to 1 before the chat report is sent.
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
    		// With no call in progress but a target given, this places a normal call instead of
    		// building a conference.
    		if (callcount<=0 && account.length()>0) {
    			log(2,"WARNING,No call in progress on conf request. Init as first call"); 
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
                    	// On destroy, the line is taken from the named party when it can be found.
                    	// Otherwise linen stays as passed.
                    	CallLine cl = callManager.findLine(account);
                    	if (cl!=null && cl.lineNumber>0) linen=cl.lineNumber;
                    	ret1 = true;
                    }
                } else ret1=true;
    			// The conference command is posted only after the new leg was placed successfully.
    			// Command 19 creates the conference and 33 removes it.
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
    		// Line -2 uses command 13 and every other line uses command 7. The "-1" media argument
    		// leaves the media kind unspecified.
    		if (linen==-2) {  
    			if (this.callManager!=null) callManager.postCommandEx(13, null, linen, "-1", s2,isMute);
    		} else {
    			if (this.callManager!=null) callManager.postCommandEx(7, null, linen, "-1", s2,isMute);
    		}
    		
    		// Unmuting does not clear engine.muted or muteCode here. muteCode keeps the first
    		// nonzero value it was given.
    		if (isMute) { 
    			engine.muted=true;
    			if (engine.muteCode<=0) engine.muteCode=359;
    		}
    		log(1,"EVENT,Mute");
    		return true;

		} catch (Throwable ex) { engine.logException(1, "API_Mute",ex); }
    	return false;
    }
	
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
    		
    		// Same as mute, but the media kind (isvideo) is passed as text in place of "-1".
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

	public final boolean setCredentialsMD5(String sipExtension, String authId, String authPassword, String proxy) {
		try
        {
			log(5,"EVENT,apicall API_SetCredentialsMD5 "+sipExtension+","+authId+",****,"+proxy);
            // engine is not null-checked. A null engine throws and then throws again in the catch
            // block.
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
                // Without a callerId, all per-account routing and auth overrides are reset.
                if (callerId.length()<=0) { contactRoute=""; contactHost=""; authAlgorithm=0; authUser2=""; authRealm=""; proxyPort=0; }

                // Empty arguments leave the current values in place. bindingName is the exception:
                // it is overwritten even when empty.
                if (sipExtension.length()>0) setServerAddress(sipExtension);
                if (authId.length()>0) username = engine.resolveParam(authId, authId);
                if (authPassword.length()>0) {
                    engine.password = engine.resolveParam(authPassword, authPassword);
                    // A new password clears password2, so the two cannot disagree.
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

	public final boolean register3(String downloadInSeparateThread, String registrationCode, String updateCallback, String saveXml, String proxyDbPtr) {
		try {
			log(5,"EVENT,apicall API_Register3 "+downloadInSeparateThread +","+registrationCode+","+ saveXml);
			if (engine==null) return false;
			else if (engine.licenseLevel>20) { //API_Register3
				engine.apiActive=true;
				engine.registered=false;
				engine.lastActivityTime=PhoneCore.now();
				engine.lastApiTime=PhoneCore.now();
				callId="";
				// Each field is overwritten only by a nonempty argument. callId is always cleared.
				if (downloadInSeparateThread.length()>0) fromTag=downloadInSeparateThread;
				if (registrationCode.length()>0) pendingUsername=registrationCode;
				if (updateCallback.length()>0) branchId=updateCallback;
				if (saveXml.length()>0) cseqNumber=saveXml;
				if (proxyDbPtr.length()>0) contactHeader=proxyDbPtr;
				// These only mark the account for registration. autoRegisterPending leaves the
				// actual registration to a later step.
				engine.registerRequested=true; autoRegisterPending=true;
			} else {
				log(1,"ERROR,api not allowed");
        		return false;
        	}
        	return true;
	
        } catch(Throwable ex) { PhoneCore.logError("ERROR: errgfdd4a1",ex); }
		return false;
    }
	
	public final boolean playFile(String filePath, boolean play)
    {
    	// step records how far playback got, and the exception log shows it.
    	int step=1;
        try
        {
        	if (play) {
        		if (filePath==null || filePath.length()<=0) {
        			log(3,"WARNING,play file null file name");
        			return false;
        		}
        		log(5,"EVENT,play file "+filePath);
        		// Any earlier player is stopped and released first, so only one player exists at a
        		// time. Each call is guarded separately so that a failed stop still lets release
        		// run.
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
        		// MediaPlayer.create returns null when the URI cannot be prepared.
        		if (mediaPlayer==null) return false;
        		step = 6;
        		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        		step = 7;
        		mediaPlayer.setLooping(false);
        		step = 8;
        		mediaPlayer.start();
        	} else {
        		log(5,"EVENT,stop file playback "+filePath);
        		// Stopping when nothing is playing still returns true.
        		if (mediaPlayer!=null) {try { mediaPlayer.stop(); } catch(Throwable xx){} try {mediaPlayer.release(); } catch(Throwable xx){} mediaPlayer=null;}
        	}
            return true;
        } catch (Throwable ex ) { engine.logException(3, "API_PlayFile ("+PhoneCore.intToStr(step)+")",ex);}
        return false;
    }
	
	public final void updateCallState()
    {
		try {
    		// The timestamp is updated even when there is no call manager.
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
    			// The line is picked by defaultLine. The second argument is the inverse of
    			// transferOption.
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
            	// The trimmed target is kept and also recorded as the last target.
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

}
