package com.lanmelio.mizudroid.sipstack;
import java.util.Iterator;

/**
 * Facade over the PhoneCore engine and CallSession. Most calls return false or an empty string
 * when engine is null rather than throwing, and catch every Throwable so callers never see
 * exceptions.
 */
public final class SipApi {

	Listener listener = null;
	
	public int [] cpuLoadHistory;
	
	String server = ""; 
	String username = "";
	String password2 = "";
	String authUser = "";
	
	public String callerId = "";
	public String authUser2 = "";
	public String authRealm = "";
	public int proxyPort = 0;
	public String callTarget = "";
	public String callId2 = ""; 
	public String contactRoute = ""; 
	public String contactHost = "";
	public int authAlgorithm = 0;
	public long callTimeout = 0;
	
	public boolean autoReconnect = true;
	int retryCount = 0;

	public PhoneCore engine = null; 

	int eventCount = 0;

	public String lineId = ""; 
	public String boundName = ""; 
	public String extensionNumber = "";

 	public long startTime = 0;  
 	boolean busy = false;
	public long lastCheckTime = 0; 
	public long registerTime = 0; 
	public int defaultLine = 1;
	
	String pendingHost = "";
	
	boolean autoRegisterPending = false;
	boolean pendingRingTimeout = false;
	
	boolean muted = false;
	boolean busy2 = false;
	String callDestination = "";
	String fromTag = "";
	
	boolean audioDevicePending = false;
	int lastErrorCode = -9;
	
	public CallSession callManager = null; 
	boolean inCall = false;
	
	int chatState = 0;
	String lastChatStatus = "";
	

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


	public final boolean requestRefresh() { 
		
		try {
			if(callManager!=null) {
				callManager.sendCommand(18, null, -2, "", "");
				return true;
			}
		}catch (Throwable e) { }
		return false;
	}
	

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

	
	public final String getContactInfo(String target) {

		try {
			
			if(engine==null) return "";	
			
			Contact c = engine.findContact(target);
			if(c!=null) return c.toText();
			
		} catch (Throwable e) { engine.logException(3,"API_GetContact",e); }
		
		return "";
	}
	
	
	public final boolean unregister() { 
		
		// Held in an array so the flag can be set inside the nested try blocks and read after
		// them.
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
				// Keeps any stop code already set (positive) and only fills in 351 when none
				// exists.
				if(engine.stopCode<=0) engine.stopCode = 351; 
			} catch (Throwable e) { engine.logException(1,"API_Unregister2",e); }

			// stp records the step reached, so the exception log shows where the failure happened.
			int stp = 10;
			if(success[0]) {
				try {
					// Waits only when registered, a wait time is configured, the transport exists,
					// and there has been no call-manager activity for over 13 s. Each loop pass
					// sleeps about 50 ms, so unregisterWaitMs=1000 gives at most 20 passes. The
					// loop ends early once unregisterDone is set or chatState reaches 10.
					if(callManager!=null && engine.registered && engine.registeredAt!=0 && engine.unregisterWaitMs>0 && chatState<10 && callManager.transport!=null && (callManager.lastActivityTime==0 || (PhoneCore.now()-callManager.lastActivityTime>13000))) {
						log(5,"EVENT,wait for unreg");
						for (int i = 0; i < engine.unregisterWaitMs/50 && callManager!=null && !(callManager.unregisterDone) && chatState<10; i++) {
							engine.sleep(52);
						}
					}
				} catch (Throwable ee) { engine.logException(1,"API_Unregister3",ee); }
			}
			
			// Without a callerId, the cached routing and auth values are cleared so the next
			// registration starts fresh.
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


	public final String getContactPresence(String target) {
		
		try {

			if(engine==null) return "";	
			
			Contact c = engine.findContact(target);
			if(c!=null) return c.presence; 

		} catch (Throwable e) { engine.logException(3,"API_GetContactPresence",e); }
		
		return "Unknown";
	}	
	
	
	public final void exitApp()
	{
		
		try {
			
			if(engine!=null) {
				engine.exiting = true;
				engine.exitRequested = true;
				log(5,"EVENT,apicall API_Exit "+PhoneCore.toStr(engine.exitMode));
				log(3,"EVENT,Applet exit");
			}
			
			// A negative exitMode means "not decided". It is resolved to 5 when autoRun is set,
			// otherwise 2. Zero or below after this means no exit is performed.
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

				// Codes below 3 only stop the engine. Only code 5 and above reach System.exit.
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


	public final void exitNow()
	{
		
		try {
			if(engine!=null) log(5,"EVENT,apicall API_ExitEx");
		} catch (Throwable e) { }
		
		// exitApp may return without exiting the process, so the process is forced to exit here
		// regardless of exitMode.
		exitApp();

		try {
	        System.exit(0);
		} catch (Throwable e) { }
		
	} //API_ExitEx


	public final int getLine() {

		try {
			if(engine!=null) { log(5,"EVENT,apicall API_GetLine"); }

			// A defaultLine of zero or below is reported as -1.
			if(defaultLine>0) return defaultLine;
			
		} catch (Throwable e) { engine.logException(1,"API_GetLine",e); }
		
		return -1;
	}


	public final boolean saveContacts(String contacts) {

		try {
			
			if(engine==null) return false;	
			if(engine.contacts == null) return false;	
			if(engine.contactsMode<=0) return false;	
			
			// The trailing line break makes sure the last line is parsed too, since a contact is
			// only emitted when a CR or LF is seen.
			contacts += ("\r\n");
			
			int count = 0;
			StringBuilder current = new StringBuilder();
			Contact m;
			for (int i = 0; i < contacts.length(); i++) {
				// Blank lines from CRLF pairs yield empty text, which is only added if
				// Contact.parse accepts it.
				if(contacts.charAt(i)=='\r' || contacts.charAt(i)=='\n') {
					m = new Contact(engine);
					if(m.parse(current.toString())) {
						// The existing list is cleared only when the first valid contact arrives.
						// Input with no parseable line leaves the old contacts untouched and
						// returns false.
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


	public final String getVideoPlaybackAddress() { 

		if(engine.videoServer==null) {
			try {
				log(5,"EVENT, create new rtsp video server from get addr");
				engine.videoServer = new SimpleTcpServer(engine,null);
				engine.videoServer.serverType = 4;
				// A port of zero or below falls back to 63100. The stored port is replaced by the
				// one listen returns. A result of zero or below makes this method return "".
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


	public final boolean postMessage(String t) {

		return conference(-2, t, true);
	}


	public final String pollCommandData() {
		if(engine==null) return "";
		
		// If the command data is still empty but a command was issued less than 1.5 s ago, this
		// polls every 10 ms for up to 1500 ms. It stops early when data arrives or commandDataTime
		// is reset to 0. A clock that went backwards skips the wait.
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


	public final boolean startChat(String parameters) {

		try {
			
			if(engine!=null) {
				log(5,"EVENT,apicall API_ChatX "+parameters);
				engine.updateState(false,271);
				
				try {
					String msg = "";
					
					// Checks run in order and only the first failure is logged. Even on failure
					// the method still marks the API active and returns true.
					if(server.length()<2 && PhoneCore.fixedServer.length()<=0) { msg = ("ERROR,no server selected (5)"); log(1,msg); }
					else if(username.trim().length()<=0 && authUser.trim().length()<=0 && PhoneCore.authToken.length()<=0) { msg = ("ERROR,invalid username"); log(1,msg); }
					else if(password2.trim().length()<=0 && PhoneCore.authToken.length()<=0 && engine.storedPassword.length()<=0) { msg = ("ERROR,invalid password"); log(1,msg); }
					else if(engine.isBlocked()) { msg = (engine.blockMessage+" ("+PhoneCore.toStr(engine.blockCode)+")"); log(1,msg); }
					else if(!engine.keyRequired || engine.licenseKey.length()>=2) { 

						// The status is set before and after initialize. setChatStatus ignores a
						// repeat of the last status, so the second call only shows up if
						// initialize changed it.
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


	public final void setChatStatus(String m) 
	{
		
		try { 
			// Empty text and repeats of the last status are dropped, so each change is sent only
			// once.
			if(m.length()>0 && !lastChatStatus.equals(m)) {
				lastChatStatus = m; 
				if(engine.uiMode<2) m = engine.translate(m);
				engine.sendEvent("STATUS,-1,"+m); 
			}
		} catch (Throwable e) { }
	}

	public final boolean hasVideo() {

		if(engine!=null) {
			if(callManager==null) return false;	
			
			if(!callManager.hasActiveCall(-2)) return false;
			if(engine.remoteSdp.length()<20) return false;
			// A video media line with port 0 is declined in SDP, so it counts as no video. It is
			// checked before the general match, which would also match it. Because of the leading
			// newline, an m=video line at the very start of the SDP is not detected.
			if(engine.remoteSdp.indexOf("\nm=video 0 ") > 0 ) return false;
			if(engine.remoteSdp.indexOf("\nm=video ") > 0 ) return true;
		}

		return false;
	}

	public final String getStatusText() {
		if(engine==null) return "";
		return engine.statusText;
	}

	public final boolean checkRegistrationState() {
		if(engine==null) return false;
		
		return isSameAccount(engine.currentAccount);
	}

	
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
	

	public final String getContacts() {

		try {
			
			if(engine==null) return "";	
			// Returns null, not "", when contacts are disabled or absent. Callers must handle
			// both.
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
			if(engine.pollerType<0) engine.pollerState = 3; 
			
			if(engine.eventQueue!=null && engine.eventQueue.length()>0) 
			{
				String ret;
				// Copying and clearing under the same lock keeps events added in between from
				// being lost or returned twice.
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


	public final boolean waitForReady() {
		
		try {
			// Raises chatState to at least 7, then waits up to 30 × 100 ms (about 3 s) for another
			// thread to push it above 10. An exception counts as ready.
			if(this.chatState<7) this.chatState = 7;
			  
			for (int i = 0; i < 30; i++) {
				if(this.chatState>10) return true;
				
				PhoneCore.pause(100);
			}

			return this.chatState>10;

		} catch (Throwable e) { }

		return true;
	}


	public final void extendTimeout() {
		if(engine==null) return;
		// Each call pushes the keep-alive deadline 7 s past the current time. It does not add to
		// any earlier deadline.
		engine.keepAliveUntil = PhoneCore.now() + 7000;
	}


	public final void unloadAudioDevices() {
		try {
			       // Audio mode 2 or above 3 owns devices a to d, which are released. Mode 3 or
			       // above 3 owns e and f, which are closed. A shared try around each group means
			       // a failure stops the rest of that group only.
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


	public final String getSipMessage(int line, int msgtype, int id) {
		
		String r = "";
		
		try {
			
			if(engine==null) return r;
			
			ConfLine ep = null;
			if(line>0 && callManager!=null) {
				ep = callManager.getEndpoint(line, false);
				// getEndpoint may return an endpoint for a different line. That is treated as no
				// match, and the engine-wide messages are used instead.
				if(ep.line!=line) {
					ep=null;
			  log(5,"EVENT,ep line doesnt match");
				}
			}
			
			log(5,"EVENT,apicall API_GetSIPMessage "+PhoneCore.toStr(line)+"/"+PhoneCore.toStr(msgtype)+"/"+PhoneCore.toStr(id)+" "+(ep==null?"common":("ep_"+engine.formatCallId(ep.callId))));
			
			r = "";
			
			// id 1 to 4 selects a numbered message, and any other id the latest one. msgtype 0 or
			// below means request, otherwise response. Per-endpoint text takes precedence, falling
			// back to the engine copy when empty.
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



	public final String getServerHost(boolean permanenthost)
	{
		String ret = "";
		try {
			// Priority order: override server, default server, configured server, contact host,
			// then (unless permanenthost) config 8117. An active tunnel in transport mode 3
			// overrides them all.
			if(ret.length()<=0) ret = PhoneCore.overrideServer; 
			if(ret.length()<=0) ret = PhoneCore.defaultServer; 
			if(ret.length()<=0) ret = server;
			if(ret.length()<=0) ret = contactHost;
			if(permanenthost==false && ret.length()<=0) ret = engine.getConfigValue(8117, false);
			if(engine.transportMode==3 && PhoneCore.tunnelServer.length()>2) ret = PhoneCore.tunnelServer;
			// Keeps only the text inside parentheses, e.g. "name (host:5060)" becomes "host:5060".
			// The port is then stripped, leaving "host".
			if(ret.indexOf("(")>0) { ret = ret.substring(ret.indexOf("(")+1).trim(); ret = ret.substring(0,ret.length()-1).trim(); }
			if(ret.indexOf(":")>0) ret = ret.substring(0,ret.indexOf(":")).trim();
		} catch(Throwable e) { engine.logException(3,"phone.GetServerAddress",e); }
		return ret;
	}


	public final void log(int level, String msg) {

		if(engine!=null) {
			// Level 1 is always written. Higher levels are written only up to engine.logLevel.
			if(level>1 && level>engine.logLevel) return;
			if(level>=2 || engine.logLevel>5)
				msg += " [wpmain]";
			engine.writeLog(level, msg, false);
		}

	}


	final void setServerAddress(String address) {
		if(address==null) return;
		// Null or blank addresses are ignored, so the previous server stays.
		if(address.trim().length()<=0) return;
		server = address;
	} 


	public final boolean setSpeaker(int type) {
		try {
			
			if(engine==null) return false;

			// type 0 selects one loudspeaker setting, and any other value the other. The method
			// reports true even if this fails.
			if(type==0) engine.setLoudspeaker(true, false); 
			else engine.setLoudspeaker(true, true); 
			
			engine.apiActive = true;
			engine.lastApiCallTime = PhoneCore.now();
		} catch (Throwable e) { }

		return true;

	}


	public final boolean setVolume(int type, int volume) {
		
		try {
			if(engine!=null) {
				log(5,"EVENT,apicall API_SetVolume");
				
				// The sign of type is ignored. 0 sets mic volume, 2 sets sound volume, and any
				// other value sets speaker volume.
				if(type<0) type*=-1;
				
				if(type<=0) engine.micVolume = PhoneCore.toVolume(volume);
				else if(type==2) engine.soundVolume = PhoneCore.toVolume(volume);
				else engine.speakerVolume = PhoneCore.toVolume(volume);
				return true;
			}
		} catch (Throwable e) { engine.logException(1, "API_SetVolume",e); }

		return false;

	} //API_SetVolume

}
