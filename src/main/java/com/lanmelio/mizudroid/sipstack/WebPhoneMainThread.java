/*
 * Runs one phone api through startup and then a polling loop on its own thread, and stops it when
 * the loop ends. Startup creates the engine if it is missing and reads settings through a
 * SettingsLoader. It picks log levels, platform ports, locale and language, then runs the loader's
 * configuration steps, each guarded on its own. The loop waits briefly or for up to seven seconds
 * depending on activity, calls processTick, and every so often refreshes device status, logs a
 * status line, throttles echo cancellation under CPU load and calls periodic maintenance.
 * phone.chatState and the static PhoneCore flags are shared with the rest of the program; the loop
 * runs until chatState reaches 7, and setState records each stage reached.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.Build;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * All work happens in run; stage codes 1 to 21 passed to phone.setState rise in step with startup,
 * loop and shutdown, so the last code written shows where the thread got to.
 */
public final class WebPhoneMainThread extends Thread {
    /**
     * The phone API instance driven by this thread.
     */
    SipApi phone = null;

    public WebPhoneMainThread(SipApi api){
        phone = api;
    }

    @Override
    public final void run() {
        setName("webphonemain");

        // 0 means no idle wait yet, 1 means the loop has done a quiet wait (marked wp1), and 2
        // means the engine left idle afterwards (tag wp2); shutdown tags wp3 only while it is
        // still 1.
        int step=0;
        try
        {
	        // A value of 5 or more is left over from an earlier run; without the reset the loop
	        // condition chatState<7 could end the loop at once, and the "raise to at least" steps
	        // below would not move the value forward.
	        if (phone.chatState>=5) phone.chatState = 0;

	        phone.setState(1);
	        CrashHandler.install();

        	try {
		        if (phone.engine==null){
		            phone.setState(2);
			        phone.engine = new PhoneCore(phone.context, phone.settings); 
			        phone.engine.setTag("wp999");
			        phone.engine.setApi(phone);
			        phone.setState(3);
			        phone.log(4, "EVENT,common initialized 999");
		        }
	        } catch (Throwable e) {
	        	PhoneCore.logError("ERROR: errdsfede",e);
	        }

	        phone.engine.setName("webphonemain");
	        phone.setState(4);
	        phone.closing=true;
	        phone.engine.fastPoll=false;
	        phone.engine.noSleep=false;

	        try {
	            SettingsLoader settingsLoader = new SettingsLoader(phone, phone.engine);
	        	try
	        	{
		            if(settingsLoader.settings!=null)
		            	settingsLoader.settings.initDone=false;
	        	} catch (Throwable e2) {
	        		settingsLoader.settings.logThrowable(5,"phone.OnInitInnn000",e2);
	        	}
	        	try
	        	{
	        	    // This block runs only when the account's chatState is 0 or less or 10 or
	        	    // more; setting it to 1 makes a later pass skip the block.
	        	    if (settingsLoader.sipAccount.chatState<=0 || settingsLoader.sipAccount.chatState>=10){
			            settingsLoader.sipAccount.chatState=1;
	
				        try {
				            // Fallback when the loader has no engine: it creates one, stores it on
				            // the account, and links the account back to it.
				            if(settingsLoader.settings==null) {
				                settingsLoader.settings = new PhoneCore(settingsLoader.sipAccount.context, settingsLoader.sipAccount.settings);
				                settingsLoader.sipAccount.engine=settingsLoader.settings;
				                settingsLoader.settings.setApi(settingsLoader.sipAccount);
				                settingsLoader.sipAccount.log(4,"EVENT,common initialized1");
				            }
				        } catch (Throwable e) {
				            PhoneCore.logError("ERROR: err424",e);
				        }
	
				        try {CrashHandler.install();} catch (Throwable e){}

			            settingsLoader.sipAccount.log(5,"EVENT,on init");

			            try {
			            	if (settingsLoader.sipAccount.locale==null)
			            		settingsLoader.sipAccount.locale = Locale.getDefault();
			            	// English is forced unless the locale is locked, the platform is M, or
			            	// locale selection is automatic.
			            	if (!PhoneCore.localeLocked && !PhoneCore.platformM && !PhoneCore.localeAuto)
			                    Locale.setDefault(Locale.ENGLISH);
		            	} catch (Throwable e2) {
		            		settingsLoader.settings.logThrowable(5,"phone.setlocaledef",e2);
		            	}
		                
		            	try {
			                settingsLoader.sipAccount.cpuLoadHistory = new int[6];
		                	for (int i=1;i<=4;i++)
			                	settingsLoader.sipAccount.cpuLoadHistory[i]=0;
			            } catch(Throwable e2) {
		                }
	        		
	                	settingsLoader.settings.localeDone=true;
	        	    }
	            } catch (Throwable e2) {
	        		settingsLoader.settings.logThrowable(5,"phone.OnInitInnn1",e2);
	        	}
	        	try
	        	{
		        	//load settings
		        	settingsLoader.settings.singleInstance = PhoneCore.parseBool(settingsLoader.settings.getSetting("singleinstance","").toLowerCase().trim(),settingsLoader.settings.singleInstance);
	
	                // Settings are read with getSetting(key, default), and parseInt or parseBool
	                // take the current value as the fallback, so a missing key leaves the field
	                // unchanged.
	                String configName = settingsLoader.settings.getSetting("configfilename","");
                    // An empty name leaves both config names unchanged; otherwise the extended
                    // name defaults to the name with its extension stripped.
                    if (configName.length()>0){
	                    settingsLoader.settings.configFileName=configName;
                        settingsLoader.settings.configFileNameEx =settingsLoader.settings.getSetting("configfilenameex",PhoneCore.stripExtension(configName));
                    }
                    
                    settingsLoader.settings.autoCfgSave = PhoneCore.parseBool(settingsLoader.settings.getSetting("autocfgsave","").toLowerCase().trim(),settingsLoader.settings.autoCfgSave);

                    // passPhrase is static, so this value applies to every PhoneCore in the
                    // process.
                    PhoneCore.passPhrase = settingsLoader.settings.getSetting("passPhrase",PhoneCore.passPhrase);

                    String userDirName = settingsLoader.settings.getSetting("userdirectory",settingsLoader.settings.userDir);
			        // An empty user directory leaves userDir and altUserDir as they were; a
			        // non-empty one replaces both.
			        if (userDirName.length()>0)
                    {
                        settingsLoader.settings.userDir = userDirName;
			            settingsLoader.settings.altUserDir=userDirName;
                    }
                    settingsLoader.settings.shortUserDir = settingsLoader.settings.getSetting("shortuserdirectory",settingsLoader.settings.shortUserDir);

                    settingsLoader.settings.storageDir = settingsLoader.settings.getSetting("storagedir",settingsLoader.settings.storageDir);
			                
		        	settingsLoader.settings.ftpAutoProv = settingsLoader.settings.getSetting("ftp_autoprovisioning","").trim();
		        	settingsLoader.settings.ftpAddr = settingsLoader.settings.getSetting("ftp_addr",settingsLoader.settings.ftpAddr).trim();
		        	settingsLoader.settings.httpAddr = settingsLoader.settings.getSetting("http_addr",settingsLoader.settings.httpAddr).trim();
		        	settingsLoader.settings.ftpContacts = settingsLoader.settings.getSetting("ftp_contacts",settingsLoader.settings.ftpContacts).trim();
		        	
		        	settingsLoader.settings.autoProvMode = PhoneCore.parseInt(settingsLoader.settings.getSetting("fautoprovisioning","").toLowerCase().trim(),settingsLoader.settings.autoProvMode);
		        	settingsLoader.settings.loadContactsMode = PhoneCore.parseInt(settingsLoader.settings.getSetting("loadcontacts","").toLowerCase().trim(),settingsLoader.settings.loadContactsMode);

		        	// The raw mode is collapsed to 0 or 3: it becomes 3 when above 3, above 1 with
		        	// an ftp address, or above 0 with an autoprovisioning entry. For example, 2
		        	// with ftpAddr "" but ftpAutoProv set gives 3, while 2 with both empty gives
		        	// 0.
		        	if (settingsLoader.settings.autoProvMode>3 || (settingsLoader.settings.autoProvMode>1 && settingsLoader.settings.ftpAddr.length()>0) || (settingsLoader.settings.autoProvMode>0 && settingsLoader.settings.ftpAutoProv.length()>0))
		        		settingsLoader.settings.autoProvMode = 3;
		        	else
		        		settingsLoader.settings.autoProvMode = 0;

		        	// Modes above 4, above 2 with an ftp address, or above 1 with an ftp contacts
		        	// entry become 4; any other value above 1 becomes 1; 1 and below are kept. For
		        	// example, 3 with no ftp entries gives 1.
		        	if (settingsLoader.settings.loadContactsMode>4 || (settingsLoader.settings.loadContactsMode>2 && settingsLoader.settings.ftpAddr.length()>0) || (settingsLoader.settings.loadContactsMode>1 && settingsLoader.settings.ftpContacts.length()>0))
		        		settingsLoader.settings.loadContactsMode = 4;
		        	else if (settingsLoader.settings.loadContactsMode>1)
		        		settingsLoader.settings.loadContactsMode = 1;

			        try
			        {
		                //wp commons properties

		                PhoneCore.canOpenLogView = PhoneCore.parseBool(settingsLoader.settings.getSetting("canopenlogview",""),PhoneCore.canOpenLogView);

		                // maxLogLevel is static and shared by all instances.
		                PhoneCore.maxLogLevel = PhoneCore.parseInt(settingsLoader.settings.getSetting("maxloglevel","").toLowerCase().trim(),PhoneCore.maxLogLevel);

		                settingsLoader.settings.logLevel = PhoneCore.parseInt(settingsLoader.settings.getSetting("loglevel","").toLowerCase().trim(),settingsLoader.settings.logLevel);
		                settingsLoader.settings.logPolling = PhoneCore.parseInt(settingsLoader.settings.getSetting("logpolling","").toLowerCase().trim(),settingsLoader.settings.logPolling);

		                settingsLoader.settings.applySettings();

		    			// "web" selects web; the desktop family selects desktop; winservice and
		    			// winsdk also set service, and winsdk also sets sdk. An unknown value
		    			// changes no flag, and no flag is ever cleared here.
		    			String ss = settingsLoader.settings.getSetting("platform","").toLowerCase().trim(); 
		            	if (ss.length()>0)
		            	{
		                	if (ss.equals("web"))
		                	{
		                		PhoneCore.platformWeb=true;
		                		PhoneCore.platformDesktop=false;
		                	}
		                	else if (ss.equals("desktop") || ss.equals("windesktop") || ss.equals("winservice") || ss.equals("winsdk"))
		                	{
		                		PhoneCore.platformWeb=false;
		                		PhoneCore.platformDesktop=true;
		                	}
	                		if (ss.equals("winservice")) PhoneCore.platformService = true;
	                		if (ss.equals("winsdk")){PhoneCore.platformService = true; PhoneCore.platformSdk=true;}
			        	}

		                // The first matching branch sets the three connect ports, checked in the
		                // order M, sdk, service, desktop, web. For example, "winservice" sets both
		                // desktop and service, and the service branch wins with 18522/18522/18521.
		                if (PhoneCore.platformM)
                		{
		                    PhoneCore.connectPortA = 0; PhoneCore.connectPortB = 19422; PhoneCore.connectPortC = 19421;
		                    settingsLoader.sipAccount.log(5,"EVENT, wpapiconnectport set to m "+PhoneCore.format(PhoneCore.connectPortC));
                		}
		                else if (PhoneCore.platformSdk)
		                {
		                    PhoneCore.connectPortA = 18622; PhoneCore.connectPortB = 18622; PhoneCore.connectPortC = 18621;
		                    settingsLoader.sipAccount.log(5,"EVENT, wpapiconnectport set to na "+PhoneCore.format(PhoneCore.connectPortC));
		                    // For sdk and service, port modes of 3 or more are folded down to 1.
		                    if (PhoneCore.portMode>=3) PhoneCore.portMode=1;
		                    settingsLoader.settings.callAllowed = false;
		                }
		                else if (PhoneCore.platformService)
		                {
		                    PhoneCore.connectPortA = 18522; PhoneCore.connectPortB = 18522; PhoneCore.connectPortC = 18521;
		                    settingsLoader.sipAccount.log(5,"EVENT, wpapiconnectport set to nb "+PhoneCore.format(PhoneCore.connectPortC));
		                    if (PhoneCore.portMode>=3) PhoneCore.portMode=1;
		                }
		                else if (PhoneCore.platformDesktop && (PhoneCore.connectPortA==19422 || PhoneCore.connectPortB==0 || PhoneCore.connectPortB==19422))
		                {
		                    PhoneCore.connectPortA = 18422; PhoneCore.connectPortB = 18422; PhoneCore.connectPortC = 18421;
		                    settingsLoader.sipAccount.log(5,"EVENT, wpapiconnectport set to o "+PhoneCore.format(PhoneCore.connectPortC));
		                }
	                	else if (PhoneCore.platformWeb && PhoneCore.connectPortA==18422)
	                	{
		                    PhoneCore.connectPortA = 19422; PhoneCore.connectPortB = 0; PhoneCore.connectPortC = 19421;
		                    settingsLoader.sipAccount.log(5,"EVENT, wpapiconnectport set to p "+PhoneCore.format(PhoneCore.connectPortC));
	                	}

                    	settingsLoader.settings.proxyMode = PhoneCore.parseInt(settingsLoader.settings.getSetting("encv2_proxymode","").toLowerCase().trim(),settingsLoader.settings.proxyMode);
                    	settingsLoader.settings.tMode = PhoneCore.parseInt(settingsLoader.settings.getSetting("encv2_tmode","").toLowerCase().trim(),settingsLoader.settings.tMode);
				        
				        // Thresholds: above 9 turns on JSSE and HttpURLConnection debug output,
				        // above 7 sets debugLog, below 2 turns file logging off, and above 4 turns
				        // it on; levels 2 to 4 keep the current choice.
				        if (settingsLoader.settings.logLevel>9)
				        {
				        	PhoneCore.setSystemProperty ("javax.net.debug", "all");
				            PhoneCore.setSystemProperty ("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
				        }
				        if (settingsLoader.settings.logLevel>7)
				        	PhoneCore.debugLog = true;
		                
				        //start logging
                        if (settingsLoader.settings.logLevel<2) settingsLoader.settings.logToFile = false;
                        else if (settingsLoader.settings.logLevel>4) settingsLoader.settings.logToFile=true;
	                	
			        	// The count comes from "generatedhkeys" and falls back to 0 when the key
			        	// is missing or not a number.
			        	settingsLoader.sipAccount.retryCount = PhoneCore.parseInt(settingsLoader.settings.getSetting("generatedhkeys",""),0);
			        	// canlogtofile runs after the level rules above, so an explicit value
			        	// overrides whatever the log level decided.
			        	settingsLoader.settings.logToFile = PhoneCore.parseBool(settingsLoader.settings.getSetting("canlogtofile",""),settingsLoader.settings.logToFile);
				        
				        // An environment dump for the log only; any failure in it is swallowed so
				        // that logging cannot stop startup.
				        try 
				        {
				            settingsLoader.sipAccount.log(3,"EVENT,device: "+Build.PRODUCT);

				            //system environment
		                    settingsLoader.sipAccount.log(3,"EVENT,sysenv OS name: "+SipApi.systemPropertyText("os.name")+", arch: "+SipApi.systemPropertyText("os.arch")+", vers: "+SipApi.systemPropertyText("os.version")+", patch: "+SipApi.systemPropertyText("sun.os.patch.level")+", type: x"+SipApi.systemPropertyText("sun.arch.data.model"));
		                    // cpuDbg is taken from the setting only while it is still empty.
		                    if (settingsLoader.sipAccount.engine.cpuDbg.length()<=0)
		                    	settingsLoader.sipAccount.engine.cpuDbg = settingsLoader.sipAccount.engine.getSetting("cpuspeeddbgtxt","");
		                    settingsLoader.sipAccount.log(3,"EVENT,sysenv CPU: "+SipApi.systemPropertyText("sun.cpu.endian")+SipApi.systemPropertyText("sun.cpu.isalist")+
		                    	" cpuspeed: "+PhoneCore.format(settingsLoader.sipAccount.engine.cpuSpeed())+" (meassured: "+PhoneCore.format(PhoneCore.measuredCpuA)+" "+PhoneCore.format(PhoneCore.measuredCpuB)+") cores: "+PhoneCore.format(settingsLoader.sipAccount.engine.cpuCores())+
		                    	" dbg: "+settingsLoader.sipAccount.engine.cpuDbg
		                    	);
		                    settingsLoader.sipAccount.log(3,"EVENT,sysenv brand: "+Build.BRAND+" device: "+Build.PRODUCT+" model: "+Build.MODEL+" api: "+Build.VERSION.SDK_INT+" platform: "+Build.VERSION.RELEASE);
		                    settingsLoader.sipAccount.log(3,"EVENT,sysenv JVM: "+SipApi.systemPropertyText("java.vendor")+SipApi.systemPropertyText("java.runtime.name")+SipApi.systemPropertyText("java.version"));
		                    String s="";
		                    try { s+=System.getenv("COMPUTERNAME"); } catch (Throwable e){}
		                    try { s+=" "+InetAddress.getLocalHost().getHostName(); } catch (Throwable e){}
		                    settingsLoader.sipAccount.log(3,"EVENT,sysenv USR: "+SipApi.systemPropertyText("user.country")+SipApi.systemPropertyText("user.language")+SipApi.systemPropertyText("user.timezone")+SipApi.systemPropertyText("user.name")+" "+(s==null?"":s)+" "+SipApi.systemPropertyText("user.dir"));
		                    settingsLoader.sipAccount.log(3,"EVENT, sysenv path: "+PhoneCore.toDisplayPath(settingsLoader.sipAccount.engine.shortUserDir)+", datapath: "+PhoneCore.toDisplayPath(settingsLoader.sipAccount.engine.userDir)+", configfile: "+settingsLoader.sipAccount.engine.configFileName+", logfile: "+settingsLoader.sipAccount.engine.userDir+PhoneCore.logFileSuffix+", ext: "+settingsLoader.sipAccount.engine.getExt() + ", alt: "+settingsLoader.sipAccount.engine.altUserDir+", from: "+PhoneCore.format(settingsLoader.sipAccount.engine.fromId) + " " + settingsLoader.sipAccount.engine.fromTag);
		                    settingsLoader.sipAccount.log(3,"EVENT,domain: "+settingsLoader.sipAccount.engine.getDomain("",false)+", host: "+settingsLoader.sipAccount.engine.getHost()+", url: "+settingsLoader.sipAccount.engine.getUrl(false)+", lib: "+settingsLoader.sipAccount.engine.getLib());
		                    settingsLoader.sipAccount.log(3,"EVENT,sysenv charsrt: "+Charset.defaultCharset());
		                    settingsLoader.sipAccount.log(3,"EVENT,deviceid: "+settingsLoader.sipAccount.engine.getDeviceId());
						} 
				        catch (Throwable e){}
			        } catch (Throwable e3) {
			        	settingsLoader.settings.logFailure(1,"phone.wp.logframe",e3);
			        }

			        try
			        {
		        		String loc=settingsLoader.settings.getSetting("locale","").toLowerCase().trim();
		        		if (loc.length()<=0)
		        		{
				            if (!PhoneCore.localeLocked && !PhoneCore.platformM && !PhoneCore.localeAuto)
		        		        Locale.setDefault(Locale.ENGLISH);
		        		}
		        		else if (!loc.equalsIgnoreCase("def"))
		        		{
		        			if (!loc.equals("x"))
			   	        	        Locale.setDefault(new Locale(loc));
			   	        } else
	   	            		Locale.setDefault(settingsLoader.sipAccount.locale);
	        		} catch (Throwable e2) {
	        			settingsLoader.settings.logThrowable(4,"phone.setlocale",e2);
	        		}
			        
		        	try
		            {
		        		// English aliases and unknown values leave languageId unchanged; the
		        		// listed aliases map to ids 1 to 10.
		        		String loc=settingsLoader.settings.getSetting("language","").toLowerCase().trim();
			        	if (loc.length()>0)
			        	{
			            if (loc.equalsIgnoreCase("en") || loc.equalsIgnoreCase("eng") || loc.equalsIgnoreCase("english"))
			                { /* English: the language is left unchanged */ }
			        	else if (loc.equalsIgnoreCase("ru") || loc.equalsIgnoreCase("rus") || loc.equalsIgnoreCase("russian"))
			                settingsLoader.settings.languageId=1;
			            else if (loc.equalsIgnoreCase("hu") || loc.equalsIgnoreCase("hun") || loc.equalsIgnoreCase("hungarian"))
			                settingsLoader.settings.languageId=2;
			            else if (loc.equalsIgnoreCase("ro") || loc.equalsIgnoreCase("rom") || loc.equalsIgnoreCase("romanian"))
			                settingsLoader.settings.languageId=3;
			        	else if (loc.equalsIgnoreCase("ge") || loc.equalsIgnoreCase("de") || loc.equalsIgnoreCase("deutch") || loc.equalsIgnoreCase("german"))
			                settingsLoader.settings.languageId=4;
			            else if (loc.equalsIgnoreCase("it") || loc.equalsIgnoreCase("itl") || loc.equalsIgnoreCase("italian"))
			                settingsLoader.settings.languageId=5;
			            else if (loc.equalsIgnoreCase("es") || loc.equalsIgnoreCase("spa") || loc.equalsIgnoreCase("spanish"))
			                settingsLoader.settings.languageId=6;
			            else if (loc.equalsIgnoreCase("tr") || loc.equalsIgnoreCase("tur") || loc.equalsIgnoreCase("turkish"))
			                settingsLoader.settings.languageId=7;
			            else if (loc.equalsIgnoreCase("pt") || loc.equalsIgnoreCase("pr") || loc.equalsIgnoreCase("por") || loc.equalsIgnoreCase("portuguese"))
			                settingsLoader.settings.languageId=8;
			            else if (loc.equalsIgnoreCase("jp") || loc.equalsIgnoreCase("jap") || loc.equalsIgnoreCase("japanese"))
			                settingsLoader.settings.languageId=9;
			            else if (loc.equalsIgnoreCase("fr") || loc.equalsIgnoreCase("french") || loc.equalsIgnoreCase("france"))
			                settingsLoader.settings.languageId=10;
			            }
	            	} catch (Throwable e2) {
	            		settingsLoader.settings.logFailure(2,"phone.lang",e2);
	            	}
				        
	            	try
	            	{
	                    // A non-null publisher is only logged; startup goes on.
	                    if(settingsLoader.sipAccount.eventPublisher!=null)
	                        settingsLoader.sipAccount.log(3,"ERROR,maint thread is not null on init");
	            	} catch (Throwable e2) {
	            	}

			        // Read again just before applySettings and the account's loadSettings run, so
			        // that both see the final value.
			        settingsLoader.settings.autoCfgSave = PhoneCore.parseBool(settingsLoader.settings.getSetting("autocfgsave","").toLowerCase().trim(),settingsLoader.settings.autoCfgSave);
			        settingsLoader.sipAccount.log(3,"EVENT,"+PhoneCore.productName+" init"+" (loglevel is "+PhoneCore.format(settingsLoader.settings.logLevel)+")");
			        settingsLoader.settings.applySettings();
	                settingsLoader.sipAccount.loadSettings();

                    settingsLoader.settings.resetOnVersion = PhoneCore.parseInt(settingsLoader.settings.getSetting("resetsettingsonversionchange","").toLowerCase().trim(),settingsLoader.settings.resetOnVersion);
                    // A reset happens only when the mode is above 1 and dropCount differs from
                    // lastVersion while lying within 10 to 100; for example, dropCount 42 and
                    // lastVersion 41 resets.
                    if (settingsLoader.settings.resetOnVersion>1)
                    {
                        if (settingsLoader.sipAccount.dropCount!=settingsLoader.settings.lastVersion && settingsLoader.sipAccount.dropCount>=10 && settingsLoader.sipAccount.dropCount<=100)
                            settingsLoader.settings.resetSettings(false,false);
                    }

	        		// A non-empty static serverOverride replaces the stored server address.
	        		settingsLoader.sipAccount.server = settingsLoader.settings.getSetting("lastserveraddress","");
	        		if (PhoneCore.serverOverride.length()>0) settingsLoader.sipAccount.server=PhoneCore.serverOverride;
	        		// Each account field is filled from its stored setting and defaults to empty.
	        		settingsLoader.sipAccount.username = settingsLoader.settings.getSetting("lastusername","");
					settingsLoader.sipAccount.password2 = settingsLoader.settings.getSetting("lastpassword","");
					settingsLoader.sipAccount.accountName = settingsLoader.settings.getSetting("lastcallto","");
					settingsLoader.sipAccount.authUser = settingsLoader.settings.getSetting("lastauthusername","");
					settingsLoader.sipAccount.authSecret = settingsLoader.settings.getSetting("lastdisplayname","");

	        		try
	        		{
			            // initCount rises on every startup. With resetCounter set, the
			            // subscription and registration counters are reset when the count is a
			            // multiple of 101 (101, 202, …) or when more than 30 subscription failures
			            // have built up.
			            settingsLoader.settings.initCount++;
			            if (PhoneCore.resetCounter && (settingsLoader.settings.initCount%101==0 || settingsLoader.settings.subsFailCount>30))
			            {
			            	if (settingsLoader.settings.subsFailCount>30)
			            		settingsLoader.sipAccount.log(3,"EVENT,reset counter because subs fails");
			            	else
			            		settingsLoader.sipAccount.log(3,"EVENT,reset counter because subs runs");
				            
				            settingsLoader.settings.regState=6;
				            settingsLoader.settings.pendingId=-1;
				            settingsLoader.settings.subsRetryA=0;
				            settingsLoader.settings.natKeepAlive=0;
				            settingsLoader.settings.lastHost="";
				            settingsLoader.settings.lastRef="";
				            settingsLoader.settings.lastAlg="";
				            settingsLoader.settings.subsCount1=0; settingsLoader.settings.subsCount2=0; settingsLoader.settings.statA=0; settingsLoader.settings.statB=0; settingsLoader.settings.statC=0; settingsLoader.settings.statD=0; settingsLoader.settings.subsCount3=0; settingsLoader.settings.subsCount4=0; settingsLoader.settings.subsCount5=0;
				            settingsLoader.settings.subsFailCount=0;
				            // The heartbeat is reset only when it is both enabled and present.
				            if (settingsLoader.settings.useHeartbeat && settingsLoader.settings.heartbeatTask != null)
				            	settingsLoader.settings.heartbeatTask.reset();
				            settingsLoader.sipAccount.lastPingTime = PhoneCore.now();
			            }
	        		} catch (Throwable e2) {
	        			settingsLoader.settings.logFailure(1,"jbinit",e2);
	        		}
	        	} catch (Throwable e2) {
	        		settingsLoader.settings.logThrowable(5,"phone.OnInitInnn2",e2);
	        	}
	        		
        		// The five loader steps run in this fixed order, each in its own try, so a failure
        		// in one is logged and the later steps still run.
        		try
        		{
			        settingsLoader.initConfig();
        		} catch (Throwable e2) {
        			settingsLoader.settings.logThrowable(5,"phone.OnInitInnn3",e2);
        		}
        		try
        		{
			        settingsLoader.resolveServerAddress();
        		} catch (Throwable e2) {
        			settingsLoader.settings.logThrowable(5,"phone.OnInitInnn4",e2);
        		}
        		try
        		{
			        settingsLoader.configureTunneling();
        		} catch (Throwable e2) {
        			settingsLoader.settings.logThrowable(5,"phone.OnInitInnn5",e2);
        		}
        		try
        		{
                    settingsLoader.configureCodecs();
        		} catch (Throwable e2) {
        			settingsLoader.settings.logThrowable(5,"phone.OnInitInnn6",e2);
        		}
        		try
        		{
                    settingsLoader.applyCallAndAuth();
        		} catch (Throwable e2) {
        			settingsLoader.settings.logThrowable(5,"phone.OnInitInnn7",e2);
        		}
				try
				{
                    // initDone becomes true even if some steps above failed, because their errors
                    // were caught.
                    SipApi.statusText="";
                    settingsLoader.settings.initDone=true;
                    // The loader's initialized flag ensures it is counted only once. A static
                    // count above 1 is logged at level 2, and otherwise at level 5.
                    if (!settingsLoader.initialized)
                    {
						settingsLoader.initialized=true;
                        if (++PhoneCore.instanceCount>1) settingsLoader.settings.logMessage(2,"EVENT, conncurrent instances in the same classloader: "+PhoneCore.format(PhoneCore.instanceCount),false);
                        else settingsLoader.settings.logMessage(5,"EVENT, conncurrent instances in the same classloader: "+PhoneCore.format(PhoneCore.instanceCount),false);
                    }
				} catch (Throwable e2) {
        			settingsLoader.settings.logThrowable(5,"phone.OnInitInnn888",e2);
        		}
            } catch(Throwable e){
        		phone.engine.logThrowable(5,"phone.OnInitEEx",e);
            }
	        
	        phone.log(4, "EVENT,main thread started");
	        phone.setState(5);
	        phone.engine.startServices();
	        phone.engine.setReady(false);
	        phone.setState(6);

	        try 
	        {
	            // chatState is only raised, never lowered, so a value already at 3 or more is
	            // kept.
	            if (phone.chatState<3) phone.chatState=3;
	        	if(phone.engine!=null)
	        		phone.log(3,"EVENT," + PhoneCore.productName + " start " + phone.engine.startTag);
	        	phone.afterStart();
                // A JVM shutdown hook holding the api is registered; a failure to register it is
                // swallowed.
                Runtime.getRuntime().addShutdownHook(new ShutdownHook(phone));
	        }
	        catch (Throwable e){}
	
           	phone.afterStart();
           	phone.setState(7);
	        // Two timers: lastMaintenance drives the 30-minute periodicCheck, and lastCheck drives
	        // the device status and CPU checks.
	        long lastMaintenance = PhoneCore.now();
	        long lastCheck = PhoneCore.now();
            phone.engine.setMainLoop(true);
            phone.engine.initMedia(true, false);
            // At 5 the loop is running; it ends only when something else sets chatState to 7 or
            // more.
            if (phone.chatState<5) phone.chatState=5;
            phone.setState(8);
	            
    		// busy starts true, so the first pass waits only 10 ms and ticks at once.
    		boolean busy=true;
	        step=0;
        	while (phone.chatState<7) 
        	{
        		try
        		{
	        		phone.setState(9);
	        		// Waiting rules: 10 ms when busy, 100 ms when not busy but the engine is
	        		// active, and otherwise up to 70 × 100 ms = 7 s. The long wait ends early once
	        		// an action is pending, a call is waiting, a number is queued, a stop is
	        		// requested or the engine leaves idle.
	        		if (busy || !phone.engine.isIdle()) 
	        		{
	        			if (!busy) phone.engine.waitMs(100); else phone.engine.waitMs(10); 
	        		} else 
	        		{ 
	        			phone.setState(10);
    					// wp1 is marked only on the first quiet wait of a run.
    					if (step!=1) {step=1; phone.engine.markPoint("wp1");}
    					// wait up to 7 seconds while nothing is pending
    					for (int i=0;i<70;i++)
    					{
    						phone.engine.waitMs(100);
    						if (!(phone.engine.pendingAction<0 && !phone.callWaiting && phone.pendingCallNumber.length()<=0 &&
    							phone.chatState<7 && phone.engine.isIdle()))
    							break;
    					}
	        		}
	        		// Checked right after the wait, so a stop requested during the 7-second wait
	        		// exits without another tick.
	        		if (phone.chatState>=7) break;
	        		if (step==1 && !phone.engine.isIdle()) {step=2; phone.engine.setTag("wp2");}
	        		phone.setState(11);
	        		// The tick's result decides the length of the next wait and whether the
	        		// periodic checks below run.
	        		busy=phone.processTick();
	        		phone.setState(12);
        		} 
        		catch (Throwable e) {phone.engine.logFailure(1,"timerb 1",e);}

            	try 
            	{
            		phone.setState(13);
            		if (!busy)
            		{
            			phone.setState(14);
            			// The interval is 5 s within 40 s of call activity and 20 s otherwise. A
            			// check runs after 30 intervals (150 s or 600 s), after 3 intervals (15 s
            			// or 60 s) while the engine is active, or after one interval while
            			// speaking within 32 s of activity.
            			int interval = PhoneCore.now()-phone.engine.lastCallActivity < 40000L ? 5000 : 20000;
            			if (PhoneCore.now()-lastCheck > interval*30
            					|| (!phone.engine.isIdle() && PhoneCore.now()-lastCheck > interval*3)
            					|| (PhoneCore.now()-phone.engine.lastCallActivity < 32000L && phone.engine.isSpeaking() && PhoneCore.now()-lastCheck > interval))
            			{
            				phone.setState(15);
            				// updated before the checks so that a failure below still counts as a check
            				lastCheck = PhoneCore.now();
            				phone.engine.refreshDeviceStatus();

            				// periodic device status report
            				if (phone.engine.statusLogLevel>3)
            				{
            					phone.setState(16);
            					String info = phone.engine.isIdle() ? "in idle: yes," : "in idle: no,";
            					// Both device states are three-way: 1 is yes, 0 is no, and any
            					// other value is logged as unk.
            					int devIdle = phone.engine.getDeviceIdleState();
            					if (devIdle==1) info = info + " devidle: yes, ";
            					else if (devIdle==0) info = info + " devidle: no, ";
            					else info = info + " devidle: unk, ";
            					int interactive = phone.engine.getInteractiveState();
            					if (interactive==1) info = info + " interactive: yes, ";
            					else if (interactive==0) info = info + " interactive: no, ";
            					else info = info + " interactive: unk, ";
            					info = info + (phone.engine.isOnline() ? " isonline: yes, " : " isonline: no, ");
            					info = info + (phone.engine.isRegistered() ? " registered: yes " : " registered: no ");
            					info = info + PhoneCore.format(phone.engine.getRegistrationState()) + ", ";
            					info = info + (phone.engine.isSpeaking() ? " speaking: yes, " : " speaking: no, ");
            					info = info + " forcewifi: " + PhoneCore.format(phone.engine.forceWifi) + ", ";
            					info = info + (phone.engine.isWifiEnabled() ? " wifienabled: yes, " : " wifienabled: no, ");
            					info = info + (phone.engine.wifiLock!=null && phone.engine.wifiLock.isHeld() ? " wifilock: yes, " : " wifilock: no, ");
            					info = info + (phone.engine.backgroundLock!=null && phone.engine.backgroundLock.isHeld() ? " backgroundlock: yes, " : " backgroundlock: no, ");
            					info = info + (phone.engine.cpuLock!=null && phone.engine.cpuLock.isHeld() ? " cpulock: yes, " : " cpulock: no, ");
            					info = info + (phone.engine.proximityLock!=null && phone.engine.proximityLock.isHeld() ? " proximitylock: yes, " : " proximitylock: no, ");
            					if (phone.engine.isAirplaneMode()) info = info + " AIRPLANEMODE, ";
            					if (phone.engine.getPowerSavingState()==1) info = info + " POWERSAVING, ";
            					Runtime runtime = Runtime.getRuntime();
            					long totalMemory = runtime.totalMemory();
            					long freeMemory = runtime.freeMemory();
            					// Used memory is total minus free, converted to megabytes; CPU
            					// shows the current sample at cpuSampleIndex and the average.
            					phone.log(5, "EVENT, " + info + " mem: " + PhoneCore.format(PhoneCore.toMegabytes(totalMemory-freeMemory)) + "-" + phone.engine.getMemoryLimitMb()
            							+ " MB, cpu: " + PhoneCore.format(phone.engine.cpuLoadSamples[phone.engine.cpuSampleIndex]) + "%, avg: "
            							+ PhoneCore.format(phone.engine.getAvgCpu()) + "%, threads: " + PhoneCore.format(Thread.activeCount()));
            				}

            				// high cpu load during a call: turn off aec and media enhancements
            				if (phone.engine.cpuGuardMode==1 || phone.engine.aecGuardMode==1 || phone.engine.aecGuardEnabled==0 || phone.engine.aecMode==1)
            				{
            					// This acts only while speaking, with the last CPU check between
            					// 15 s and 180 s ago, and either an average above 84% or a load
            					// above 77% with a current sample above 87%.
            					if (PhoneCore.now()-phone.engine.lastCpuCheck>15000L && PhoneCore.now()-phone.engine.lastCpuCheck<180000L && phone.engine.isSpeaking()
            							&& (phone.engine.getAvgCpu()>84.0F || (phone.engine.getCpuLoad()>77.0F && phone.engine.cpuLoadSamples[phone.engine.cpuSampleIndex]>87.0F)))
            					{
            						// Severe load (above 92%, or above 82% with a sample above
            						// 93%) switches off for 3,900,000 ms (65 minutes) at high-load
            						// level 2; milder load takes the 240,000 ms (4-minute) branch
            						// below.
            						if (phone.engine.getCpuLoad()>92.0F || (phone.engine.getCpuLoad()>82.0F && phone.engine.cpuLoadSamples[phone.engine.cpuSampleIndex]>93.0F))
            						{
            							phone.setState(17);
            							phone.engine.highLoadLevel=2;
            							// Level changes happen only when no off period is active,
            							// either never set or already expired.
            							if (phone.engine.aecOffUntil==0L || phone.engine.aecOffUntil<PhoneCore.now())
            							{
            								phone.engine.aecDirty=true;
            								// With a level of 0 or less and a positive count, the
            								// level becomes 1 and is stored as doaeccalculated;
            								// otherwise level 2 on a CPU slower than 3000 becomes
            								// 0, and the count is cleared.
            								if (phone.engine.aecLevel<=0 && phone.engine.aecCount>0)
            								{
            									phone.log(4,"WARNING, turn off aec for this process a");
            									phone.engine.aecLevel=1; phone.engine.setValue("doaeccalculated", phone.engine.aecLevel); phone.engine.logNote(1,"high cpu load during call: turn off media enhancements and aec"); phone.engine.putNote("note_highload1",PhoneCore.timestamp());
            								}
            								else
            								{
            									if (phone.engine.aecLevel==2 && phone.engine.cpuSpeed()<3000)
            									{
            										phone.log(4,"WARNING, turn off aec for this process b");
            										phone.engine.aecLevel=0; phone.engine.setValue("doaeccalculated",phone.engine.aecLevel); phone.engine.putNote("note_highload2",PhoneCore.timestamp());
            									}
            									else
            										phone.log(4,"WARNING, turn off aec for this process c");
            									phone.engine.aecCount=0; phone.engine.logNote(1,"high cpu load during call: turn off media enhancements");
            								}
            							}
            							// If any of counts A to D is non-zero, only A to C are
            							// cleared; otherwise AEC is disabled and counts G to J are
            							// cleared.
            							if (phone.engine.aecCount>0 || phone.engine.aecCountB>0 || phone.engine.aecCountC>0 || phone.engine.aecCountD>0) 
            							{
            								phone.engine.aecCount=0; phone.engine.aecCountB=0; phone.engine.aecCountC=0; 
            							}
            							else 
            							{
            								phone.engine.aecEnabled=false;
            								phone.engine.aecCountG=0; phone.engine.aecCountH=0; phone.engine.aecCountI=0; phone.engine.aecCountJ=0; 
            							}
            							// Counts D, E and F are cleared unless aecModeB is 1.
            							if (phone.engine.aecModeB!=1) { phone.engine.aecCountD=0; phone.engine.aecCountE=0; phone.engine.aecCountF=0;}
            							phone.engine.aecOffUntil = PhoneCore.now()+3900000L;
            						}
            						else if (phone.engine.aecOffUntil==0L || phone.engine.aecOffUntil<PhoneCore.now()+240000L)
            						{
            							phone.log(3,"WARNING, turn off aec temporarily");
            							phone.engine.putNote("note_highloadtmp1",PhoneCore.timestamp());
            							// The high-load level is raised to at least 1 without
            							// lowering an existing 2.
            							if (phone.engine.highLoadLevel<=0) phone.engine.highLoadLevel=1;
            							phone.engine.aecOffUntil = PhoneCore.now()+240000L;
            						}
            					}
            				}
            			}
            			// After 1,800,000 ms (30 minutes) maintenance runs, and busy is set so the
            			// next wait is short.
            			if (PhoneCore.now()-lastMaintenance > 1800000L)
            			{
            				phone.setState(18);
            				lastMaintenance = PhoneCore.now();
            				phone.periodicCheck();
            				busy=true;
            			}
            		}
            		// Call state is refreshed when a call is waiting, or when not busy with no
            		// activity for 5 minutes while idle, or for 8 seconds while the engine is
            		// active.
            		if (phone.callWaiting || (!busy && PhoneCore.now()-phone.lastActivityTime>300000L && phone.engine.isIdle()) || (!busy && PhoneCore.now()-phone.lastActivityTime>8000L && !phone.engine.isIdle()))
            		{
            			phone.setState(19);
            			phone.callWaiting=false;
            			phone.updateCallState();
            			busy=true;
            		}
            		phone.setState(20);
            	} 
            	catch (Throwable e) {phone.engine.logFailure(1,"timerb 2",e);}
        	}
        }
        catch(Throwable e){if (phone.engine!=null) phone.engine.logFailure(1,"main end",e); else PhoneCore.logError("ERROR: main end",e);}

        // Reached after the loop exits or after any throwable escapes startup or the loop;
        // failures here are swallowed.
        try 
        {
        	phone.setState(21);
       		if (phone.engine!=null) phone.engine.sendCommand("STOP,api");
        	// The idle timeout and status are cleared only when the timeout is set and contacts
        	// loading is enabled.
        	if (phone.engine!=null && phone.engine.idleTimeout!=0L && phone.engine.loadContactsMode>0) 
        	{
        		phone.engine.idleTimeout=0L; 
        		phone.engine.setStatus("");
        	}
   			// wp3 marks a stop that came while the last quiet wait was never followed by engine
   			// activity.
   			if (step==1 && phone.engine!=null) phone.engine.setTag("wp3");
   			// chatState is raised to at least 8 before stop2, and it is set to 11 once stop2
   			// returns.
   			if (phone.chatState<8) phone.chatState=8;
            phone.stop2(0);
            phone.chatState=11;
       	} catch (Throwable e) {}
    }
}
