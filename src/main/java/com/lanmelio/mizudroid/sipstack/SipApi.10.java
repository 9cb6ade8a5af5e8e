package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

// API entry points that forward to the phone core.
public final class SipApi
{

	ApiCallback callback = null;
	String server = "";
	String username = "";
	String password = "";
	String authUser = "";

	Context context = null;
	EngineHost engineHost = null;

	public String callInfo="";
	public String accountName="";
	public int port = 0;
	public String apiUrl = "";
	public String proxy = "";
	public String realm = "";
	public int expires = 0;
	public String transport = "";
	public String displayName = "";
	public long startTime = 0L;

	public PhoneCore engine = null;

	public long lastRegisterTime = 0L;

	public int defaultLine = 1;

	String callDestination = "";

	boolean inCall = false;
	boolean isTransfer = false;

	public CallSession callManager = null;
	EventPublisher eventPublisher = null;

	long lastActionTime = 0L;

	boolean registered = false;
	boolean autoRestart = false;

	//Stack initialization state
	int destroyState = 0;

	int chatState = 0;

	public final int initEngine()
	{
		try
		{
			if (engine == null)
			{
				engine = new PhoneCore(context, engineHost);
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

	public final boolean rejectCall(int lineId)
	{
		try
		{
			if (engine != null )
				log(5, "EVENT,apicall API_Reject "+PhoneCore.toStr(lineId));

			int line = lineId;

			// Values of zero or below, except -2, are mapped to defaultLine. -2 is passed through
			// unchanged so that reject can use a different action for it.
			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line = defaultLine;

			if (callManager == null) return false;

			engine.apiUsed=true;
			engine.rejectRequested=true;
			// endReasonCode is set only when it is zero or below, so an end reason that is already
			// recorded is never overwritten. At line 114 the same guard stops 357 from replacing
			// the 12 that was just set.
			if (engine.endReasonCode <=0) engine.endReasonCode = 12;

			// engine.apiUsed, engine.rejectRequested and engine.endReasonCode are written before
			// this check, so they stay set even when the method returns false because no call
			// exists.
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
			// If engine is null, logging here throws NullPointerException out of the catch block,
			// and the caller gets that exception instead of false.
			engine.logException(1, "API_Reject", e);
		}
		return false;
	}


	public final boolean sendDtmf(int lineId, String digits)
	{
		try
		{
			if (engine != null )
				log(5, "EVENT,apicall API_Dtmf "+PhoneCore.toStr(lineId)+","+digits);

			int line = lineId;

			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line = defaultLine;

			if (callManager == null) return false;

			// When dtmfAlwaysAllowed is off, DTMF needs a connected call. A call that is active
			// but not connected still gets the digits sent, with a warning logged. Having no
			// active call at all rejects the request.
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
				// licenseCheckMode is capped at 2 before the asynchronous check starts. Values of
				// 2 or below are left as they are.
				if (PhoneCore.licenseCheckMode > 2) PhoneCore.licenseCheckMode=2;

				phone.logMessage(5, "EVENT, "+phone.licenseTag+" check 1", false);
				// The check runs in the background, so true only means the check was started, not
				// that the key was accepted. A null key is sent as "".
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

	public final boolean httpRequestAsync2(String url, String params)
	{
		try
		{
			if (engine==null) return false;

			// Changes a static field, so the new asyncRequestMode applies to every PhoneCore in
			// the process, not only this one.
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

	public final String loadFile(String filename)
	{
		try
		{
			if (engine == null) return "";


			// An empty name falls back to the default file. A null name throws and "" is returned.
			if (filename.length() <= 0) filename = "wpextern.dat";

			String path = filename;
			// A name is used as given when no data directory is set, when the name already
			// contains dataDir, or when it starts with the path separator. In every other case
			// dataDir is prefixed, so "a.txt" with dataDir "/d/" becomes "/d/a.txt".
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
			// This method returns true even when an exception occurs.
			return true;
		}
	}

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
			// Hold fails when there is no active call. Calling it again on a held line sends the
			// same action 9, so the same call toggles the hold.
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


	public final boolean sendChatComposing(int lineId, String msgcontent)
	{
		try
		{
			if (engine == null) return false;


			if (engine != null )
				log(5, "EVENT,apicall API_SendChatIsComposing "+PhoneCore.toStr(lineId));

			int line = lineId;
			if (lineId <= 0 && lineId != -2 && defaultLine > 0) line=defaultLine;

			engine.apiUsed=true;

			msgcontent = engine.normalizeParam(msgcontent, msgcontent);

			if (callManager!=null) callManager.sendAction(32, null, line,msgcontent,"");
			else return false;

			return true;
		}catch(Throwable ex)
		{
			engine.logException(1, "API_SendChatIsComposing", ex);
		}
		return false;
	}

	//OPTIONS
	public final boolean requestCapabilities(String exten,  String cid)
	{
		try
		{
			log(5, "EVENT,apicall API_CapabilityRequest");

			// afterStart and initialize run before the request is sent. A username of "unknown"
			// fills in only when no user, auth user or default user is available.
			afterStart();
			if (engine.isLicenseBlocked())
			{
				log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
				return false;
			}

			log(1, "EVENT,CapabilityRequest");

			exten = engine.normalizeParam(exten, exten);
			cid = engine.normalizeParam(cid, cid);

			// A non-empty argument replaces the stored server or username, and that change stays
			// in place for later calls.
			if (exten.length() > 0)
				setServerAddress(engine.normalizeParam(exten, exten));
			if (cid.length() > 0) username = engine.normalizeParam(cid, cid);


			if (server.length() < 2 && PhoneCore.defaultServer.length() <= 0)
			{
				log(1,"ERROR,no server selected (4)");
				return false;
			}
			if (username.trim().length() <= 0 && authUser.trim().length() <= 0 && PhoneCore.defaultUsername.length() <= 0) username = "unknown";

			applyCallParams("");

			try
			{
				// The license is checked a second time here. A block found at this point returns
				// true, while the earlier check at line 328 returns false.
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


	public final boolean loadFileRemote(String filename)
	{
		try
		{
			if (engine == null) return false;
			// A fallback name is used when the name is empty. The path is resolved by the same
			// rule as in loadFile before the download thread starts.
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


	public final boolean setContact(String gaddr, String cid)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(gaddr);
			if (c!=null)
			{
				// When parse rejects cid, the method returns false and the contact is not saved.
				if (!c.parse(cid)) return false;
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


	public final String loadFileRemoteSync(String fn)
	{
		try
		{
			if(engine == null) return "";

			if(fn.length() <= 0) return "";
			String url = engine.remoteFileUrl;

			// The URL may be replaced here, but the request at line 493 still uses
			// engine.remoteFileUrl. A URL chosen only on this fallback path is therefore never
			// requested.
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


	public final boolean setContactSpeedDial(String gaddr, String cid)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(gaddr);
			if (c!=null)
			{
				c.speedDial = cid;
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

	public final void setModeA() {

		if (engine == null) return;

		// Raises licenseLevel to 40 and raises the feature levels to at least their minimums.
		// Levels that are already higher are not lowered.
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

			// Recording needs licenseLevel 30 or higher and recordingSupport above 0. Even when it
			// is allowed, only recordMode is stored, and the method returns false.
			if (engine.licenseLevel < 30 || PhoneCore.recordingSupport <= 0)
			{
				log(1,"ERROR,voice record not available with this license");
				return false;
			}


			engine.recordMode = recordMode;

			return false;
		}catch(Throwable ex)
		{
			engine.logException(1, "API_Record", ex);
		}

		return false;
	}

	public final boolean setContactPhone(String gaddr, String cid)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(gaddr);
			if (c!=null)
			{
				c.phone = cid;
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

	public final int getVolume(int out_speaker_hint)
	{
		try
		{
			if (engine==null) return -1;

			if (engine != null )
				log(5, "EVENT,apicall API_GetVolume");

			int val=0;

			// The sign of the hint is ignored. 0 selects input volume, 2 selects ring volume, and
			// any other value, such as 1 or -3, selects output volume.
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

	public final void setModeB() {
		if (engine == null) return;

		// Lowers licenseLevel to 20, which blocks calls that are gated at 20 or below, such as
		// initEngine and getCallStatus. It also resets every feature level unconditionally.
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

	public final boolean setContactSip(String gaddr, String cid)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(gaddr);
			if (c!=null)
			{
				c.sip = cid;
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


	public final String getCallerId(int lineId)
	{
		// ph records how far the method got, so the exception log shows which step failed.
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
			// The referrer part adds the length of the address, not the address itself. For
			// example, an address of 8 characters gives " (by 8)".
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

	public final boolean registerEx(String params)
	{
		try
		{
			log(5, "EVENT,apicall API_RegisterEx "+params);

			if (engine == null) return false;

			// Multiple accounts need licenseLevel above 30. Params shorter than 3 characters are
			// rejected, and accepted params are only stored for the engine to use.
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


	public final boolean setContactName(String gaddr, String cid)
	{
		try
		{
			if (engine==null) return false;

			Contact c = engine.findContact(gaddr);
			if (c!=null)
			{
				c.name = cid;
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

	public final int getLicenseLimit()
	{
		try
		{
			log(5, "EVENT,apicall API_HasLicenseLimit");

			// 0xC is returned when the license level is 20 or below, and 0x10 when an exception
			// occurs. In every other case the value is engine.licenseStatus.
			if (engine.licenseLevel <= 20) return 0xC;

			engine.apiUsed=true;
			engine.lastApiCallTime=PhoneCore.currentTime();

			return engine.licenseStatus;

		}catch(Throwable e)
		{
			return 0x10;
		}
	}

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
			// Calls getLine with false, where getCallerId uses findLine. A missing line makes this
			// method return "Unknown".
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

	public final void resetState(int keepprofile)
	{
		autoRestart = false;
		updateRingtone(0, keepprofile);
	}

	public final boolean natKeepAlive(String exten)
	{
		try
		{
			if (engine != null )
				log(5, "EVENT,apicall API_NATKeepAlive "+exten);

			afterStart();

			exten = engine.normalizeParam(exten, exten);

			if (engine.isLicenseBlocked())
			{
				log(1, engine.licenseMessage+" ("+PhoneCore.toStr(engine.licenseStatus)+")");
				return false;
			}

			log(2, "EVENT,API_NATKeepAlive");

			if (exten.length() > 0)
				setServerAddress(engine.normalizeParam(exten, exten));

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

	public final boolean hasChanged(String _exten, String _cid)
	{
		// An empty argument counts as unchanged, which matches the rule that only non-empty values
		// overwrite server and username.
		if (_exten.length() > 0)
			if (!_exten.equals(this.server))
				return true;

		if (_cid.length() > 0)
			if (!_cid.equals(this.username))
				return true;

		return false;
	}

	public final int getCallState()
	{
		if (engine == null) return -1;

		// Checks run in priority order: audio with a device gives 3, ringing gives 1, an early or
		// audio-backed call gives 2, and any other call or audio activity gives 1.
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
				// Waits for calls that are still open before tearing down: 180 ms when stopState
				// is 0 or below, 90 ms when it is 1, and 1 ms otherwise.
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

			// chatState is raised to at least 7 and never lowered.
			if (chatState < 7) chatState = 7;

			destroyState = stopState;

			try
			{
				if (engine != null )
				{
					log(5, "EVENT,apicall API_Stop");

					// The profile is reset before the engine is deactivated and the stack
					// destroyed. Errors in this order are swallowed, so stop always returns
					// normally.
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
}
