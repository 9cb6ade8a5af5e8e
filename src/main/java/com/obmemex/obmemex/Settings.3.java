package com.obmemex.obmemex;

import android.app.ListActivity;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Settings extends ListActivity
{
    public static Settings instance;
    
	public Button primaryButton = null;
	public EditText valueEditText = null;	
	public Button secondaryButton = null;
	
    @SuppressWarnings("unchecked")
	public static void upgradeSettings(Context context)
    {
    	// step records the last stage reached, and the catch puts it into the error log. It should
    	// be kept increasing when new stages are added.
    	int step=0;
    	try
    	{    		
			// This method locks the map object that CommonGui.settings points to on entry. The <
			// 1100 branch can assign a new map to CommonGui.settings, and later puts then go to an
			// object the lock does not cover.
			synchronized (CommonGui.settings)
			{		
				// A null instance is read as meaning the upgrade has already run. The method logs
				// that and returns without touching settings or resetting the cache.
				if (instance==null)
				{
					CommonGui.getInstance().log(2,"EVENT, skip UpgradeSettings because Settings instance is NULL, upgrade probably already executed");
					return;
				}
				// The stored version is read from this class first. When that gives 0 or less, it
				// falls back to the copy CommonGui keeps, so a version saved in either place still
				// counts.
				int code_version=getParameterInt("code_version", 0);
				if (code_version<=0) code_version=CommonGui.getInstance().getParameterInt("code_version", 0);
				CommonGui.getInstance();
				int new_code_version=CommonGui.getVersionCode();			

				step=1; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() savedCodeVersion: "+Integer.toString(code_version)+"; appCodeVersion: "+Integer.toString(new_code_version),2);

				// A stored version below 1000, which includes a fresh install that reads 0, gets a
				// full set of defaults first. The version is saved right away. The local variable
				// code_version keeps its old value, so every upgrade block below still runs
				// against the new defaults.
				if (code_version<1000)
				{  //init all settings 		
				   step=10; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() 2",5);
				   step=11; initializeSettings(context);
				   step=12; saveParameter("code_version", Integer.toString(new_code_version));
				   CommonGui.getInstance().saveParameter("code_version", Integer.toString(new_code_version));
				}

				// The upgrade blocks are cumulative and run in ascending order. A stored version
				// of 1350 skips the <1100, <1200 and <1300 blocks and runs every block from <1400
				// onward. A later block may overwrite an entry set by an earlier one, as
				// "transport", "forcewifi" and "dialerintegration" show, so the order matters.
				if (code_version<new_code_version)
				{  //version upgrade
				   step=20; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() 3",5);
				   // Each branded value from PhoneCore wins when it is non-null and non-empty.
				   // Otherwise the packaged string resource is used. Both are trimmed before
				   // saving.
				   saveParameter("app_name",(PhoneCore.appName!=null && PhoneCore.appName.length()>0)?PhoneCore.appName.trim():context.getResources().getString(R.string.app_name).trim());
				   saveParameter("new_user_reg_uri",(PhoneCore.newUserRegUri!=null && PhoneCore.newUserRegUri.length()>0)?PhoneCore.newUserRegUri.trim():context.getResources().getString(R.string.new_user_reg_uri).trim());
				   saveParameter("provider_uri",(PhoneCore.providerUri!=null && PhoneCore.providerUri.length()>0)?PhoneCore.providerUri.trim():context.getResources().getString(R.string.provider_uri).trim());				   
				   saveParameter("account_uri",(PhoneCore.accountUri!=null && PhoneCore.accountUri.length()>0)?PhoneCore.accountUri.trim():context.getResources().getString(R.string.account_uri).trim());				   
				   step=30; saveParameter("recharge_uri",(PhoneCore.rechargeUri!=null && PhoneCore.rechargeUri.length()>0)?PhoneCore.rechargeUri.trim():context.getResources().getString(R.string.recharge_uri).trim());				   				   
				   saveParameter("p2p_uri",(PhoneCore.p2pUri!=null && PhoneCore.p2pUri.length()>0)?PhoneCore.p2pUri.trim():context.getResources().getString(R.string.p2p_uri).trim());
				   saveParameter("callback_uri",(PhoneCore.callbackUri!=null && PhoneCore.callbackUri.length()>0)?PhoneCore.callbackUri.trim():context.getResources().getString(R.string.callback_uri).trim());				   				   
				   saveParameter("sms_uri",(PhoneCore.smsUri!=null && PhoneCore.smsUri.length()>0)?PhoneCore.smsUri.trim():context.getResources().getString(R.string.sms_uri).trim());				   				   				   				   			   		
				   // This key has no PhoneCore override and always takes the packaged resource
				   // value.
				   saveParameter("sms_uri_recieve",context.getResources().getString(R.string.sms_uri_recieve).trim());
				   saveParameter("balance_uri",(PhoneCore.balanceUri!=null && PhoneCore.balanceUri.length()>0)?PhoneCore.balanceUri.trim():context.getResources().getString(R.string.balance_uri).trim());				   				   				   				   		
				   saveParameter("rating_uri",(PhoneCore.ratingUri!=null && PhoneCore.ratingUri.length()>0)?PhoneCore.ratingUri.trim():context.getResources().getString(R.string.rating_uri).trim());				   				   				   				   		

				   String companyurl = (PhoneCore.companyName!=null && PhoneCore.companyName.length()>0)?PhoneCore.companyName.trim():"";				   
				   // The company name entry uses type and group "-1", which here marks an internal
				   // value with no option list.
				   CommonGui.settings.put("companyname",buildParameterList(companyurl,"-1","-1","",""));

				   if (code_version<1100)
				   {
						step=50; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() 4",5);
						// The user name is copied to "sipusername" before the legacy file can
						// replace the map. The same copy runs again at step 150 in case the map
						// was swapped out.
						step=51; saveParameter("sipusername",getParameter("username"));
						// The legacy settings file is read and then deleted. Deleting it means
						// this migration path cannot run a second time even if the stored version
						// does not advance.
						if (CommonGui.fileExists("mizudroidsettings.dat"))
						{
							// The whole settings map is replaced here by the map read from the
							// file. Any entries written above in this call exist only if that file
							// also holds them, and every put after this line lands on the new map.
							step=52; CommonGui.settings=CommonGui.readHashMapFromFile("mizudroidsettings.dat");
							step=53; CommonGui.deleteFile2("mizudroidsettings.dat");
				   
							List<List<String>> al=CommonGui.accounts;				                          
					        if (al!=null)
					        {
					            step=54; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() Add one accounts",5);
					            String username=getParameter("sipusername");
					            // This call's return value is discarded. Only the user name and
					            // server are passed to addAccount.
					            getParameter("password");
					            String server=getParameter("serveraddress_user");
			               	  	step=58; CommonGui.addAccount(username,"softphonesettings","softphonecalllog",server,"","");
					        }
						}
				        // Call history from the legacy file moves into PhoneService.callLog, and
				        // the file is then deleted.
				        if (CommonGui.fileExists("mizudroidcalllog.dat")) { step=60; PhoneService.callLog=CommonGui.readListFromFile("mizudroidcalllog.dat"); step=61; CommonGui.deleteFile2("mizudroidcalllog.dat"); }
				        step=63;
				        // Each settings entry is a five-string list in a fixed order: the value, a
				        // type code, a group code, a comma-separated list of labels, and the
				        // matching comma-separated list of stored values. For example, "ringtone"
				        // stores "" with type "2", group "3", labels
				        // "Ringtone1,Ringtone2,Ringtone3" and values "0,1,2". The label list and
				        // the value list must hold the same number of items.
				        CommonGui.settings.put("accounts",new ArrayList<String>(Arrays.asList("","5","5","","")));
				        CommonGui.settings.put("reset_settings",new ArrayList<String>(Arrays.asList("","8","5","","")));
				        CommonGui.settings.put("ringtone",new ArrayList<String>(Arrays.asList("","2","3","Ringtone1,Ringtone2,Ringtone3","0,1,2")));
				    	CommonGui.settings.put("transport",new ArrayList<String>(Arrays.asList("0","2","7","UDP,TCP,TLS (beta),HTTP tunneling (both signaling and media),HTTP proxy connect,Auto (automatic failowering from UDP to HTTP if needed)","0,1,2,3,4,5")));
				    	// Both entries carry the same five-element list, so automute and autohold
				    	// are two independent settings that share one option table.
				    	CommonGui.settings.put("automute",new ArrayList<String>(Arrays.asList("0","2","7","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4")));
				    	CommonGui.settings.put("autohold",new ArrayList<String>(Arrays.asList("0","2","7","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4")));
				    	CommonGui.settings.put("customsipheader",new ArrayList<String>(Arrays.asList("","1","7","","")));
				    	CommonGui.settings.put("capabilityrequest",new ArrayList<String>(Arrays.asList("false","0","7","","")));
				    	CommonGui.settings.put("dialerintegration",new ArrayList<String>(Arrays.asList("false","0","5","","")));
				    	CommonGui.settings.put("devtest",new ArrayList<String>(Arrays.asList("0,0,0,0,0,0,0,0,0","8","7","","")));
				        		              
				        step=70;
				    	// Entries built from getParameter keep the user's current value and
				    	// refresh only the type, group and option lists.
				    	CommonGui.settings.put("log",new ArrayList<String>(Arrays.asList(getParameter("log"),"0","4","","")));
				    	CommonGui.settings.put("displayname",new ArrayList<String>(Arrays.asList(getParameter("displayname"),"1","7","","")));
				    	CommonGui.settings.put("proxyaddress",new ArrayList<String>(Arrays.asList(getParameter("proxyaddress"),"1","7","","")));
				    	CommonGui.settings.put("use_stun",new ArrayList<String>(Arrays.asList(getParameter("use_stun"),"2","7","No,On symmetric NAT,Always,Use even on public IP","0,1,2,3")));
				    	CommonGui.settings.put("prack",new ArrayList<String>(Arrays.asList(getParameter("prack"),"0","7","","")));
				    	CommonGui.settings.put("signalingport",new ArrayList<String>(Arrays.asList(getParameter("signalingport"),"1","7","","")));
				    	// The stored values "1,6,5" do not follow the order of the label
				    	// positions. The default "6" selects the second label.
				    	CommonGui.settings.put("transfertype",buildParameterList("6","2","3","Unattended drop,Unattended with hold,Attanded (call first)","1,6,5"));			    	
				   }

				   if (code_version<1200)
				   {
				        step=90;
				        // The < 1200 block first writes defaults and then, from step 150 on,
				        // writes many of the same keys again using getParameter. The later puts
				        // keep any value the user already had, and the earlier ones supply the
				        // default when there was none.
				        CommonGui.settings.put("accounts",buildParameterList("","5","5","",""));
				        CommonGui.settings.put("reset_settings",buildParameterList("","8","5","",""));
				        CommonGui.settings.put("androidvoicerecording",buildParameterList("false","0","5","",""));
				        CommonGui.settings.put("ringtone",buildParameterList("","8","3","Ringtone1,Ringtone2,Ringtone3","0,1,2"));
				        CommonGui.settings.put("changesptoring",buildParameterList("2","2","1","Do nothing,Display ringing status,Start media,Start media and display ringing","0,1,2,3"));
						CommonGui.settings.put("transport",buildParameterList("0","2","7","UDP,TCP,TLS (beta),HTTP tunneling (both signaling and media),HTTP proxy connect,Auto (automatic failowering from UDP to HTTP if needed)","0,1,2,3,4,5"));		    	
				    	CommonGui.settings.put("automute",buildParameterList("0","2","7","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4")); 
				    	CommonGui.settings.put("autohold",buildParameterList("0","2","7","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4"));
				    	CommonGui.settings.put("customsipheader",buildParameterList("","1","7","","")); 
				    	CommonGui.settings.put("capabilityrequest",buildParameterList("false","0","7","","")); 
				    	CommonGui.settings.put("dialerintegration",buildParameterList("false","0","5","","")); 
				    	CommonGui.settings.put("devtest",buildParameterList("0,0,0,0,0,0,0,0,0","8","7","","")); 
				    	
						CommonGui.settings.put("enableaudio",buildParameterList("true","0","7","","")); 
						CommonGui.settings.put("settobasefunctionality",buildParameterList("true","8","0","",""));
						CommonGui.settings.put("screenrotation",buildParameterList("0","2","5","Auto,No,Yes","0,1,2"));
						// this build defaults screen rotation to "No"
						if (PhoneCore.brandId==27) CommonGui.settings.put("screenrotation",buildParameterList("1","2","5","Auto,No,Yes","0,1,2"));
						CommonGui.settings.put("loglevel",buildParameterList("1","2","5","Minimal,Basic,Medium,More,Max log level","1,2,3,4,5"));
		        		CommonGui.settings.put("log",buildParameterList(getParameter("log"),"0","4","",""));
		        		// When logging is on, the log level is raised to at least 5, and a higher
		        		// level the user already set is kept. If the stored level cannot be
		        		// parsed, 5 is passed as the default to parseIntFlag.
		        		if (getParameter("log").equals("true")) 
		        		{ //when logging is on, raise the log level to at least 5
		        		  step=100; int loglevel=CommonGui.parseIntFlag(getParameter("loglevel"), 5); 
		        		  if (loglevel<5) loglevel=5;
		        		  step=105; saveParameter("loglevel", Integer.toString(loglevel));
		        		}		   
		        		
		        		step=106; CommonGui.settings.put("displayname",buildParameterList(getParameter("displayname"),"1","1","",""));		   		
				    	CommonGui.settings.put("proxyaddress",buildParameterList(getParameter("proxyaddress"),"1","7","",""));
				    	CommonGui.settings.put("use_stun",buildParameterList(getParameter("use_stun"),"2","7","No,On symmetric NAT,Always,Use even on public IP","0,1,2,3"));
				    	CommonGui.settings.put("prack",buildParameterList(getParameter("prack"),"0","7","",""));
				    	CommonGui.settings.put("signalingport",buildParameterList(getParameter("signalingport"),"1","7","",""));		    				    	
				    	
				        CommonGui.settings.put("audiobufferlength",buildParameterList("-1","1","2","","")); 
		        		CommonGui.settings.put("autoanswer_forward",buildParameterList("0","2","3","No,Answer,Forward,Transfer,Ignore,Reject","0,1,2,5,3,4"));
		        		CommonGui.settings.put("keepalive",buildParameterList("55","1","1","","")); 		        		

		        		step=110; CommonGui.settings.put("aec_orig",buildParameterList("-1","8","2","Auto,None,Software,Native,Fast,Decrease volume","-1,0,1,2,3,4"));		   		
		        		CommonGui.settings.put("techprefix",buildParameterList("","1","8","","")); 
		        		CommonGui.settings.put("displaynotification",buildParameterList("2","2","5","Never,On event,Always","0,1,2"));
		        		CommonGui.settings.put("cpualwayspartiallock",buildParameterList("false","0","5","",""));		   		
				    	CommonGui.settings.put("disablewbforpstn",buildParameterList("1","2","2","No,Yes (check on first call),Yes (check always)","0,1,2"));
		        		CommonGui.settings.put("transfertype",buildParameterList("6","2","3","Unattended drop,Unattended with hold,Attanded (call first)","1,6,5"));
		        		CommonGui.settings.put("callback_mode",buildParameterList("0","2","4","No,Ask,On no internet,On no WIFI,Always","0,1,2,3,4"));		   		
		        		CommonGui.settings.put("callback_accessnumber",buildParameterList(getParameter("callback_accessnumber"),"1","8","",""));		   		
						CommonGui.settings.put("storecallhistory",buildParameterList("1","2","5","Local + Native,Local,Native,No history","0,1,2,3"));
						CommonGui.settings.put("keepdeviceawakeincall",buildParameterList("2","2","4","No,Basic only,Auto,Full then partial,Always full","0,1,2,3,4")); 
		        		
						step=120; CommonGui.settings.put("settlevelbasic",buildParameterList("true","-1","-1","","")); 
						CommonGui.settings.put("speakerphoneoutput",buildParameterList(getParameter("speakerphoneoutput"),"2","2","Auto guess,Speaker,Speaker Forced,VoIP,Bluetooth,Normal,Mode only,No changes","0,1,2,3,4,5,6,7"));
						CommonGui.settings.put("speakermode",buildParameterList("0","2","2","Auto,Never,Always","0,1,2"));
						CommonGui.settings.put("focusaudio",buildParameterList("0","2","2","Auto guess,No,Yes","0,1,2"));
						CommonGui.settings.put("useroutingapi",buildParameterList("0","2","2","Auto,No,Yes","0,1,2"));
						CommonGui.settings.put("forcewifi",buildParameterList("1","2","4","No,Lock,Always","0,1,2"));
						CommonGui.settings.put("hardwaremedia",buildParameterList("0","2","2","Auto,No,Yes","0,1,2"));
						CommonGui.settings.put("autousebluetooth",buildParameterList("0","2","2","Guess,No,Yes","0,1,2"));
						CommonGui.settings.put("integrateifwifionly",buildParameterList("false","0","5","",""));
						CommonGui.settings.put("nativefilterallow",buildParameterList("","1","5","",""));
						CommonGui.settings.put("nativefilterblock",buildParameterList("","1","5","",""));										
						step=130; String s = (PhoneCore.supportPageUri!=null && PhoneCore.supportPageUri.length()>0)?PhoneCore.supportPageUri.trim():"";		    	
				        CommonGui.settings.put("supportpageuri",buildParameterList(s,"-1","-1","","")); 
				        
				        CommonGui.settings.put("proversioncallcount",buildParameterList("0","-1","-1","","")); 
				        CommonGui.settings.put("magicnumber",buildParameterList("99","-1","-1","","")); 
				        CommonGui.settings.put("upgradesettfromdatabase",buildParameterList(getParameter("upgradesettfromdatabase"),"-1","-1","","")); 
				        // serveraddress_user is seeded from serveraddress_orig here. Step 150 then
				        // rewrites it from its own value.
				        CommonGui.settings.put("serveraddress_user",buildParameterList(getParameter("serveraddress_orig"),"8","0","","")); 
				        CommonGui.settings.put("serveraddress_orig",buildParameterList(getParameter("serveraddress_orig"),"-1","-1","",""));
				        CommonGui.settings.put("lastautoprov",buildParameterList("0","-1","-1","",""));
				        CommonGui.settings.put("registerinterval",buildParameterList("180","1","1","",""));
				        step=140; CommonGui.settings.put("loglastusage",buildParameterList("0","-1","-1","",""));
				        
				        // These keys are dropped entirely rather than kept as empty entries.
				        CommonGui.settings.remove("submenu_voicequality"); 
				        CommonGui.settings.remove("submenu_sounddevicevolume");
				        CommonGui.settings.remove("submenu_advanced");
				        CommonGui.settings.remove("submenu_calldivert_advanced");
				        CommonGui.settings.remove("autoaccept"); 
				        CommonGui.settings.remove("sipkeepalive"); 
				        CommonGui.settings.remove("autoignore");
				        CommonGui.settings.remove("autoprov_filename"); 
				        CommonGui.settings.remove("autoprov_callcount");
				        CommonGui.settings.remove("registerival");
				        
				        step=150; saveParameter("sipusername",getParameter("username"));				      				        				        				       				        	

				        CommonGui.settings.put("serveraddress_user",buildParameterList(getParameter("serveraddress_user"),"8","0","","")); 		        	
				        CommonGui.settings.put("serveraddress_orig",buildParameterList(getParameter("serveraddress_orig"),"-1","-1","",""));		        
				        CommonGui.settings.put("sipusername",buildParameterList(getParameter("sipusername"),"1","0","",""));			    	
				        CommonGui.settings.put("password",buildParameterList(getParameter("password"),"1","0","",""));		    	
		        		CommonGui.settings.put("settlevelbasic",buildParameterList(getParameter("settlevelbasic"),"-1","-1","",""));
		        		CommonGui.settings.put("submenu_sipsettings",buildParameterList(getParameter("submenu_sipsettings"),"6","0","",""));
				        CommonGui.settings.put("submenu_media",buildParameterList(getParameter("submenu_media"),"6","0","",""));			    
				        CommonGui.settings.put("submenu_calldivert",buildParameterList(getParameter("submenu_calldivert"),"6","0","",""));			    				    	
				        CommonGui.settings.put("submenu_general",buildParameterList(getParameter("submenu_general"),"6","0","",""));
				    	CommonGui.settings.put("submenu_integrate",buildParameterList(getParameter("submenu_integrate"),"6","4","",""));
				        CommonGui.settings.put("usetunneling",buildParameterList(getParameter("usetunneling"),"2","1","Never,Automatic,Always","0,1,2"));			    			    				    				       

				        step=160; CommonGui.settings.put("registerinterval",buildParameterList(getParameter("registerinterval"),"1","1","",""));			    				    				    		       
				    	CommonGui.settings.put("cfgcpuspeed",buildParameterList(getParameter("cfgcpuspeed"),"2","2","Auto guess,Very slow (<600 MHz ARMv6),Slow (<900 MHz),Medium (900-1100 MHz),High (2-4 core with >1100 MHz),Very High (4 or more core >1400 Mhz)","0,1,2,3,4,5"));
				    	CommonGui.settings.put("cfgnetworkspeed",buildParameterList(getParameter("cfgnetworkspeed"),"2","2","Auto guess,Slow (< 20 KBits on GPRS or 3G),Normal (20 - 60 kbits),Fast (> 60 KBits)","0,1,2,3"));			    	
				    	CommonGui.settings.put("audiorecorder",buildParameterList(getParameter("audiorecorder"),"2","2","Default,Auto guess, Mic,Voice call,Voice downlink,Voice uplink,Voice communication","0,1,2,3,4,5,6"));
				    	// The value -2147483648 is Integer.MIN_VALUE and is paired with the
				    	// "Default (Automatic)" label.
				    	CommonGui.settings.put("audioplayer",buildParameterList(getParameter("audioplayer"),"2","2","Default (Automatic),Alarm stream,Music playback,Notifications stream,Ring stream,System sounds,Voice call","-2147483648,4,3,5,2,1,0"));		   		
				    	CommonGui.settings.put("speakerphoneplayer",buildParameterList(getParameter("speakerphoneplayer"),"2","2","Default (Automatic),Alarm stream,Music playback,Notifications stream,Ring stream,System sounds,Voice call,No change","-2147483648,4,3,5,2,1,0,6"));		   		
				    	CommonGui.settings.put("speakerphoneoutput",buildParameterList(getParameter("speakerphoneoutput"),"2","2","Auto guess,Speaker,Speaker and mode,VoIP,Bluetooth,Normal,Mode only,No changes","0,1,2,3,4,5,6,7"));
				    	CommonGui.settings.put("incomingcallalert",buildParameterList(getParameter("incomingcallalert"),"2","2","Alarm stream,Music stream,Notifications stream,Ring stream,System sounds,Voice call stream","4,3,5,2,1,0"));
				    	CommonGui.settings.put("autousebluetooth",buildParameterList(getParameter("autousebluetooth"),"2","2","Guess,No,Yes","0,1,2"));				    	
				    	CommonGui.settings.put("playring",buildParameterList(getParameter("playring"),"2","2","No,For incomming calls,For incomming and outgoing calls","0,1,2"));
				    	CommonGui.settings.put("volumein",buildParameterList(getParameter("volumein"),"4","2","",""));
				    	CommonGui.settings.put("volumeout",buildParameterList(getParameter("volumeout"),"4","2","",""));		   		
				    	CommonGui.settings.put("agc_orig",buildParameterList(getParameter("agc_orig"),"2","2","No,Auto,For recording,Both for recording and playback","0,1,2,3"));				    	
				    	CommonGui.settings.put("aec_orig",buildParameterList(getParameter("aec_orig"),"8","2","Auto,None,Software,Native,Fast,Decrease volume","-1,0,1,2,3,4"));
				    	CommonGui.settings.put("denoise_orig",buildParameterList(getParameter("denoise_orig"),"2","2","No,Auto,For recording,Both for recording and playback","0,1,2,3"));
				    	CommonGui.settings.put("plc_orig",buildParameterList(getParameter("plc_orig"),"2","2","No,Automatic,Yes","0,1,2"));
				    	CommonGui.settings.put("silencesupress",buildParameterList(getParameter("silencesupress"),"0","2","",""));
				    	CommonGui.settings.put("hardwaremedia",buildParameterList(getParameter("hardwaremedia"),"2","2","Auto,No,Yes","0,1,2"));
				    	
		    			step=170; CommonGui.settings.put("setqos",buildParameterList(getParameter("setqos"),"2","2","Auto,No,Yes","0,1,2"));			    			    			    			    	
		    			CommonGui.settings.put("codecframecount",buildParameterList(getParameter("codecframecount"),"2","2","Auto,1,2,3,4,5,6","0,1,2,3,4,5,6"));
		    			CommonGui.settings.put("ringtimeout",buildParameterList(getParameter("ringtimeout"),"1","1","",""));
		    			CommonGui.settings.put("calltimeout",buildParameterList(getParameter("calltimeout"),"1","1","",""));		    			    	
		    			CommonGui.settings.put("forcewifi",buildParameterList(getParameter("forcewifi"),"2","4","No,Lock in call,Always check,Always lock,Always lock all,Extra","0,1,2,3,4,5"));
		    			CommonGui.settings.put("unlockphone",buildParameterList(getParameter("unlockphone"),"0","4","",""));		    	
			    		CommonGui.settings.put("displaynotification",buildParameterList(getParameter("displaynotification"),"2","4","Never,On event,Always","0,1,2"));
			    		CommonGui.settings.put("use_stun",buildParameterList(getParameter("use_stun"),"2","1","Force private IP,No,With stable NAT only,On all symmetric NAT,Always,Use even on public IP","-1,0,1,2,3,4"));
			    		CommonGui.settings.put("prack",buildParameterList(getParameter("prack"),"0","1","",""));
			    		CommonGui.settings.put("signalingport",buildParameterList(getParameter("signalingport"),"1","1","",""));		    				    	
		    			CommonGui.settings.put("jittersize",buildParameterList(getParameter("jittersize"),"2","2","No jitter,Extra small,Small,Normal,Big,Extra big,Max","0,1,2,3,4,5,6"));	    			
				    	CommonGui.settings.put("proxyaddress",buildParameterList(getParameter("proxyaddress"),"1","1","",""));	    	
				    	CommonGui.settings.put("username",buildParameterList(getParameter("username"),"1","1","",""));		    			    				    	
				    	CommonGui.settings.put("displayname",buildParameterList(getParameter("displayname"),"1","1","",""));		   		
				    	CommonGui.settings.put("email",buildParameterList(getParameter("email"),"1","4","",""));
				    	CommonGui.settings.put("chatsms",buildParameterList(getParameter("chatsms"),"2","1","Auto guess or Ask,SMS only,Chat only","0,1,2"));		    	
				    	CommonGui.settings.put("savetocontacts",buildParameterList(getParameter("savetocontacts"),"2","4","No,Ask,Yes (will not ask for a contact name)","0,1,2"));		    	
			    	
		    			step=180; CommonGui.settings.put("call_access",buildParameterList(getParameter("call_access"),"7","4","","")); 
			    		CommonGui.settings.put("autoanswer_forward",buildParameterList(getParameter("autoanswer_forward"),"2","3","No,Answer,Forward,Transfer,Ignore,Reject","0,1,2,5,3,4"));
						CommonGui.settings.put("transfertype",buildParameterList(getParameter("transfertype"),"2","3","Unattended drop,Unattended with hold,Attanded (call first)","1,6,5"));
			    		CommonGui.settings.put("callforwardonbusy",buildParameterList(getParameter("callforwardonbusy"),"1","3","",""));
			    		CommonGui.settings.put("rejectonphonebusy",buildParameterList(getParameter("rejectonphonebusy"),"2","3","Reject calls,Allow calls,Forward calls","0,1,2"));
			    		CommonGui.settings.put("voicemail",buildParameterList(getParameter("voicemail"),"1","3","",""));
			    		CommonGui.settings.put("techprefix",buildParameterList(getParameter("techprefix"),"1","3","",""));
			    		CommonGui.settings.put("filters",buildParameterList(getParameter("filters"),"5","3","","")); 		    		 		    	
			    		CommonGui.settings.put("loglevel",buildParameterList(getParameter("loglevel"),"1","4","","")); 
			    		CommonGui.settings.put("log",buildParameterList(getParameter("log"),"0","4","","")); 		    		
			    		CommonGui.settings.put("auliansw",buildParameterList(getParameter("auliansw"),"-1","-1","",""));
			    		CommonGui.settings.put("auliansw2",buildParameterList(getParameter("auliansw2"),"-1","-1","",""));
		    			// "code_version" is also stored as an internal "-1" entry. Step 430
		    			// overwrites its value at the end.
		    			CommonGui.settings.put("code_version",buildParameterList(getParameter("code_version"),"-1","-1","",""));		    			    	
		    			CommonGui.settings.put("app_name",buildParameterList(getParameter("app_name"),"-1","-1","",""));        
		    			CommonGui.settings.put("new_user_reg_uri",buildParameterList(getParameter("new_user_reg_uri"),"-1","-1","",""));		        
		    			CommonGui.settings.put("provider_uri",buildParameterList(getParameter("provider_uri"),"-1","-1","",""));
		    			CommonGui.settings.put("account_uri",buildParameterList(getParameter("account_uri"),"-1","-1","",""));		    		
		    			CommonGui.settings.put("recharge_uri",buildParameterList(getParameter("recharge_uri"),"-1","-1","",""));
		    			
		    			step=190; CommonGui.settings.put("p2p_uri",buildParameterList(getParameter("p2p_uri"),"1","3","",""));		    		
		    			CommonGui.settings.put("callback_uri",buildParameterList(getParameter("callback_uri"),"1","3","",""));
		    			CommonGui.settings.put("sms_uri",buildParameterList(getParameter("sms_uri"),"1","3","",""));
		    			CommonGui.settings.put("sms_uri_recieve",buildParameterList(getParameter("sms_uri_recieve"),"-1","-1","",""));
		    			CommonGui.settings.put("balance_uri",buildParameterList(getParameter("balance_uri"),"1","3","",""));
		    			CommonGui.settings.put("rating_uri",buildParameterList(getParameter("rating_uri"),"1","3","",""));		        
		    			CommonGui.settings.put("last_callback_nr",buildParameterList(getParameter("last_callback_nr"),"-1","-1","",""));
		        		CommonGui.settings.put("callback_mode",buildParameterList(getParameter("callback_mode"),"2","3","No,Ask,On no internet,On no WIFI,Always","0,1,2,3,4"));		   		
			    		
			    		CommonGui.settings.put("accounts",buildParameterList(getParameter("accounts"),"5","4","","")); 
			    		CommonGui.settings.put("reset_settings",buildParameterList(getParameter("reset_settings"),"8","4","",""));
			    		CommonGui.settings.put("androidvoicerecording",buildParameterList(getParameter("androidvoicerecording"),"0","4","","")); 		    	
			    		CommonGui.settings.put("ringtone",buildParameterList(getParameter("ringtone"),"8","4","Ringtone1,Ringtone2,Ringtone3","0,1,2"));
			        	CommonGui.settings.put("changesptoring",buildParameterList(getParameter("changesptoring"),"2","1","do nothing,change status to ring,start media receive and playback,change status to ringing and start media receive and playback","0,1,2,3"));
						CommonGui.settings.put("transport",buildParameterList(getParameter("transport"),"2","1","UDP,TCP,TLS (beta),HTTP tunneling (both signaling and media),HTTP proxy connect,Auto (automatic failowering from UDP to HTTP if needed)","0,1,2,3,4,5"));		    	
				    	CommonGui.settings.put("automute",buildParameterList(getParameter("automute"),"2","3","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4"));
				    	CommonGui.settings.put("autohold",buildParameterList(getParameter("autohold"),"2","3","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4"));		    
				    	CommonGui.settings.put("customsipheader",buildParameterList(getParameter("customsipheader"),"1","1","",""));
				    	CommonGui.settings.put("capabilityrequest",buildParameterList(getParameter("capabilityrequest"),"0","1","","")); 
				    	CommonGui.settings.put("devtest",buildParameterList(getParameter("devtest"),"8","1","","")); 
				    	CommonGui.settings.put("enableaudio",buildParameterList(getParameter("enableaudio"),"0","3","",""));
				    	CommonGui.settings.put("settobasefunctionality",buildParameterList(getParameter("settobasefunctionality"),"8","0","",""));
				    	CommonGui.settings.put("dialerintegration",buildParameterList(getParameter("dialerintegration"),"0","5","","")); 
		    			
				    	step=200; CommonGui.settings.put("screenrotation",buildParameterList(getParameter("screenrotation"),"2","4","Auto,No,Yes","0,1,2"));			    				    				    	
			    		CommonGui.settings.put("audiobufferlength",buildParameterList(getParameter("audiobufferlength"),"1","2","","")); 
			    		CommonGui.settings.put("keepalive",buildParameterList(getParameter("keepalive"),"1","1","",""));
			    		CommonGui.settings.put("cpualwayspartiallock",buildParameterList(getParameter("cpualwayspartiallock"),"0","4","",""));		   		
		    			CommonGui.settings.put("disablewbforpstn",buildParameterList(getParameter("disablewbforpstn"),"2","2","No,Yes (check on first call),Yes (check always)","0,1,2"));			    		
			    		CommonGui.settings.put("callback_accessnumber",buildParameterList(getParameter("callback_accessnumber"),"1","3","",""));		   		
			    		CommonGui.settings.put("storecallhistory",buildParameterList(getParameter("storecallhistory"),"2","4","Local + Native,Local,Native,No history","0,1,2,3"));
						CommonGui.settings.put("keepdeviceawakeincall",buildParameterList(getParameter("keepdeviceawakeincall"),"2","4","No,Basic only,Auto,Full then partial,Always full","0,1,2,3,4"));		    		
					    CommonGui.settings.put("speakermode",buildParameterList(getParameter("speakermode"),"2","2","Auto,Never,Always","0,1,2"));
						CommonGui.settings.put("focusaudio",buildParameterList(getParameter("focusaudio"),"2","2","Auto guess,No,Yes","0,1,2"));
						CommonGui.settings.put("useroutingapi",buildParameterList(getParameter("useroutingapi"),"2","2","Auto,No,Yes","0,1,2"));
						CommonGui.settings.put("integrateifwifionly",buildParameterList(getParameter("integrateifwifionly"),"0","5","",""));		    				    	
						CommonGui.settings.put("nativefilterallow",buildParameterList(getParameter("nativefilterallow"),"1","5","",""));
						CommonGui.settings.put("nativefilterblock",buildParameterList(getParameter("nativefilterblock"),"1","5","",""));	
			    		CommonGui.settings.put("companyname",buildParameterList(getParameter("companyname"),"-1","-1","","")); 		    		
				    	
			    		step=210; CommonGui.settings.put("supportpageuri",buildParameterList(getParameter("supportpageuri"),"-1","-1","","")); 
			    		CommonGui.settings.put("proversioncallcount",buildParameterList(getParameter("proversioncallcount"),"-1","-1","","")); 
			    		CommonGui.settings.put("magicnumber",buildParameterList(getParameter("magicnumber"),"-1","-1","","")); 
			    		CommonGui.settings.put("upgradesettfromdatabase",buildParameterList(getParameter("upgradesettfromdatabase"),"-1","-1","","")); 
			    		CommonGui.settings.put("lastautoprov",buildParameterList(getParameter("lastautoprov"),"-1","-1","",""));
			    		CommonGui.settings.put("loglastusage",buildParameterList(getParameter("loglastusage"),"-1","-1","",""));
					}	
				   
				    if (code_version<1300)
				    {
			       		// The value of this entry is its own key name, not a default option.
			       		step=222; CommonGui.settings.put("submenu_video",buildParameterList("submenu_video","6","2","","")); 		    		
			    		CommonGui.settings.put("cfgvideo",buildParameterList("4","2","8","Never,On Request,Ask,Autoaccept,Always","2,4,6,8,10")); 		    		 		    	
			    		CommonGui.settings.put("video_profile",buildParameterList("0","2","8","Auto,Low,Medium,High,Ultra,Extra","0,4,6,8,10,15")); 		    		
			    		// This block resets the "disablewbforpstn" value back to its default "1",
			    		// replacing what the user had.
			    		CommonGui.settings.put("disablewbforpstn",buildParameterList("1","2","2","No,Yes (check on first call),Yes (check always)","0,1,2")); 
			    		CommonGui.settings.put("redial",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("register",buildParameterList("1","2","1","No,Auto Guess,Yes","0,1,2")); 		    		 		    	
			    		CommonGui.settings.put("vibrate",buildParameterList("0","2","4","Auto,Never,Always","0,1,2")); 		    		
			    		CommonGui.settings.put("video_fps",buildParameterList("0","1","8","","")); 		    		
			    		CommonGui.settings.put("setfinalcodec",buildParameterList("1","2","2","Never,Auto,On multiple codec,Always","0,1,2,3")); 		    		 			
			    		CommonGui.settings.put("use_rport",buildParameterList("1","2","1","No,On simmetric nat,Always,Even on public ip,Request but don't use","0,1,2,3,9")); 
			    		CommonGui.settings.put("natopenpackets",buildParameterList("1","1","1","","")); 
			    		CommonGui.settings.put("changesptoring",buildParameterList(getParameter("changesptoring"),"2","1","Do nothing,Display ringing status,Start media,Start media and display ringing","0,1,2,3"));
			    		CommonGui.settings.put("video_accept_checkbox",buildParameterList("false","-1","-1","","")); 		    		
			    		
			    		step=230; CommonGui.settings.remove("videoquality"); 
			    		CommonGui.settings.remove("alwaysallowlowcodec");
			    		CommonGui.settings.remove("multiplecalls");			    			
				    }
				    
				    if (code_version<1400)
				    {
			    		step=242;  
			    		CommonGui.settings.put("doublesendrtp",buildParameterList("0","2","2","No,Yes","0,1"));		    	
			    		CommonGui.settings.put("wasrated",buildParameterList("false","-1","-1","",""));
			    		CommonGui.settings.put("lastratedate",buildParameterList("0","-1","-1","","")); 
			    		CommonGui.settings.put("last_transfer_number",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("last_conference_number",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("last_forward_number",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("validprovisioning",buildParameterList("false","-1","-1","",""));
			    		CommonGui.settings.put("language",buildParameterList("en","-1","-1","",""));
				    }
				    
				    if (code_version<1450)
				    {
			    		step=252;  

			    		// From this point the option labels come from localized string resources
			    		// instead of fixed English text. The stored values must still line up with
			    		// the labels one to one. This entry has seven labels but only six values.
			    		CommonGui.settings.put("forcewifi",buildParameterList(getParameter("forcewifi"),"2","4",
				    			context.getResources().getString(R.string.forcewifi__No)+","+
				    			context.getResources().getString(R.string.forcewifi__Auto)+","+   				
				    			context.getResources().getString(R.string.forcewifi__Lock_in_call)+","+
				    			context.getResources().getString(R.string.forcewifi__Network_lock)+","+
				    			context.getResources().getString(R.string.forcewifi__Wifi_lock)+","+						            			
				    			context.getResources().getString(R.string.forcewifi__Extra_lock)+","+
				    			context.getResources().getString(R.string.forcewifi__Ultra_lock)
				    		,"0,1,2,3,4,5"));		    			    			    		   		    		    		
				    }				    

				    if (code_version<1500)
				    {
			    		step=260;  			    		
	    				// The group code for the account fields changes here to "20". Their values
	    				// are left as they are.
	    				CommonGui.settings.put("serveraddress_user",buildParameterList(getParameter("serveraddress_user"),"8","20","","")); 		        	
				        CommonGui.settings.put("sipusername",buildParameterList(getParameter("sipusername"),"1","20","",""));			    	
				        CommonGui.settings.put("password",buildParameterList(getParameter("password"),"1","20","","")); 		        	
				    }				    
				    
				    if (code_version<1600)
				    {
			    		step=270;  			    		
				        String s = (PhoneCore.messagePopup!=null && PhoneCore.messagePopup.length()>0)?PhoneCore.messagePopup.trim():"";
			    		CommonGui.settings.put("messagepopup",buildParameterList(s,"-1","-1","",""));		    			    					
				        
				        s = (PhoneCore.supportMail!=null && PhoneCore.supportMail.length()>0)?PhoneCore.supportMail.trim():"";
			    		CommonGui.settings.put("supportmail",buildParameterList(s,"-1","-1","",""));

				        s = (PhoneCore.helpUrl!=null && PhoneCore.helpUrl.length()>0)?PhoneCore.helpUrl.trim():"";
			    		CommonGui.settings.put("helpurl",buildParameterList(s,"-1","-1","",""));
			    		
				        s = (PhoneCore.licenseUrl!=null && PhoneCore.licenseUrl.length()>0)?PhoneCore.licenseUrl.trim():"";
			    		CommonGui.settings.put("licenseurl",buildParameterList(s,"-1","-1","",""));
			    		
				        s = (PhoneCore.extraMenuUrl!=null && PhoneCore.extraMenuUrl.length()>0)?PhoneCore.extraMenuUrl.trim():"";
			    		CommonGui.settings.put("extramenuurl",buildParameterList(s,"-1","-1","",""));		    		
				    			
			    		step=280;  			    		
				        s = (PhoneCore.extraMenuText!=null && PhoneCore.extraMenuText.length()>0)?PhoneCore.extraMenuText.trim():"";
			    		CommonGui.settings.put("extramenutxt",buildParameterList(s,"-1","-1","","")); 
				        
				        s = (PhoneCore.logo!=null && PhoneCore.logo.length()>0)?PhoneCore.logo.trim():"";
			    		CommonGui.settings.put("logo",buildParameterList(s,"1","3","",""));	
				        
				        s = (PhoneCore.header!=null && PhoneCore.header.length()>0)?PhoneCore.header.trim():"";
			    		CommonGui.settings.put("header",buildParameterList(s,"1","3","",""));
				        
				        s = (PhoneCore.footer!=null && PhoneCore.footer.length()>0)?PhoneCore.footer.trim():"";
			    		CommonGui.settings.put("footer",buildParameterList(s,"1","3","",""));			    		
				        
			    		step=290;  			    		
				        s = (PhoneCore.advertisement!=null && PhoneCore.advertisement.length()>0)?PhoneCore.advertisement.trim():"";
			    		CommonGui.settings.put("advertisement",buildParameterList(s,"1","3","",""));			    		

				        s = (PhoneCore.serverLabel!=null && PhoneCore.serverLabel.length()>0)?PhoneCore.serverLabel.trim():"";
			    		CommonGui.settings.put("server_label",buildParameterList(s,"1","3","",""));

			    		CommonGui.settings.put("servercontacts",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("presencestatus",buildParameterList("Offline","-1","-1","",""));			    					    		
				    }					    
				    
				    if (code_version<1700)
				    {
			    		step=302;  			    		
			    		CommonGui.settings.put("use_fast_ice",buildParameterList("1","2","1",
				    			context.getResources().getString(R.string.use_fast_ice__No)+","+
				    			context.getResources().getString(R.string.use_fast_ice__Auto)+","+
				    			context.getResources().getString(R.string.use_fast_ice__Yes)+","+
				    			context.getResources().getString(R.string.use_fast_ice__Always)
				    		,"0,1,2,3")); 		    		    		   		    		    	
			    		// A display notification value of "2" is migrated to "1". Other values are
			    		// left unchanged.
			    		if (getParameter("displaynotification").equals("2"))
			    		{
			    			saveParameter("displaynotification","1");
			    		}
			    		
			    		step=310;  	
			    		CommonGui.settings.put("keepcallhistory",buildParameterList("90","1","4","","")); 		    		    		   		    		    	
			    		CommonGui.settings.put("mediaencryption",buildParameterList("0","2","2",
			    				context.getResources().getString(R.string.mediaencryption__No)+","+
			    				context.getResources().getString(R.string.mediaencryption__Auto)+","+
			    				context.getResources().getString(R.string.mediaencryption__SRTP),
			    		"0,1,2")); 		    		
			    		CommonGui.settings.put("isfirststart",buildParameterList("false","-1","-1","",""));
				    }
				    
				    if (code_version<1800)
				    {
			    		step=320;
			    		CommonGui.settings.put("showaddshortcut",buildParameterList("true","-1","-1","","")); 
			    		CommonGui.settings.put("extraoption",buildParameterList("","1","4","","")); 			
			    		// The default comes from the running SIP stack's current mode, so
			    		// PhoneService.getSipStack() must be available at this point.
			    		CommonGui.settings.put("checksrvrecords",buildParameterList(Integer.toString(PhoneService.getSipStack().srvRecordsMode),"2","1",
			    				context.getResources().getString(R.string.checksrvrecords__Auto)+","+
			    				context.getResources().getString(R.string.checksrvrecords__Dont)+","+
			    				context.getResources().getString(R.string.checksrvrecords__lookup_arecord)+","+
			    				context.getResources().getString(R.string.checksrvrecords__lookup_srv_voip)+","+
			    				context.getResources().getString(R.string.checksrvrecords__lookup_srv_2)+","+
			    				context.getResources().getString(R.string.checksrvrecords__check_also),
			    		"-1,0,1,2,3,4"));
				    }
				    
					if (code_version<2300)
					{
						step=341;
					    CommonGui.settings.put("sipuri_cache",buildParameterList("","-1","-1","","")); 
					    CommonGui.settings.put("sipuri_cache_called",buildParameterList("false","-1","-1","",""));
					}
					
					if (code_version<2400)
					{
						step=344;
						
						// The old boolean "true" maps to "1", and any other value maps to "0", in
						// the new four-option integer form.
						String dialerintegration =  getParameter("dialerintegration").equals("true")?"1":"0";
			    		CommonGui.settings.put("dialerintegration",buildParameterList(dialerintegration,"2","5",
			    				context.getResources().getString(R.string.dialerintegration__Disabled)+","+
			    				context.getResources().getString(R.string.dialerintegration__Ask)+","+
			    				context.getResources().getString(R.string.dialerintegration__Always_voip)+","+
			    				context.getResources().getString(R.string.dialerintegration__Always_native), 
			    		"0,1,2,3"));
						String keypadfeedback =  getParameter("keypadfeedback");
			    		CommonGui.settings.put("keypadfeedback",buildParameterList(keypadfeedback,"2","4",
			    				context.getResources().getString(R.string.keypadfeedback__None)+","+
			    				context.getResources().getString(R.string.keypadfeedback__Vibrate)+","+
			    				context.getResources().getString(R.string.keypadfeedback__Sound)+","+
			    				context.getResources().getString(R.string.keypadfeedback__Both), 
			    		"0,1,2,3"));
			    		
						String transport =  getParameter("transport");
			    		CommonGui.settings.put("transport",buildParameterList(transport,"2","1",
			    				context.getResources().getString(R.string.transport__UDP)+","+
			    				context.getResources().getString(R.string.transport__TCP)+","+
			    				context.getResources().getString(R.string.transport__TLS)+","+
			    				context.getResources().getString(R.string.transport__HTTP_tunneling)+","+
			    				context.getResources().getString(R.string.transport__HTTP_proxy_connect)+","+
			    				context.getResources().getString(R.string.transport__Auto),
			    		"0,1,2,3,4,5"));
						
						step=350;						
			    		CommonGui.settings.put("normalizenumber",buildParameterList(getParameter("normalizenumber"),"2","3",
			    				context.getResources().getString(R.string.normalizenumber__No)+","+
			    				context.getResources().getString(R.string.normalizenumber__Yes)+","+
			    				context.getResources().getString(R.string.normalizenumber__Extra),
			    		"0,1,2"));					    		
			    		CommonGui.settings.put("transfwithreplace",buildParameterList(Integer.toString(PhoneService.getSipStack().transferWithReplace),"2","3",
			    				context.getResources().getString(R.string.transfwithreplace__Auto)+","+
			    				context.getResources().getString(R.string.transfwithreplace__No)+","+
			    				context.getResources().getString(R.string.transfwithreplace__Yes),
			    		"-1,0,1"));
					}
					
					if (code_version<2600)
					{
						step=360;						
						// The old accounts file is deleted whether or not an account was rebuilt.
						// When nothing was rebuilt, its accounts are not carried forward.
						if (CommonGui.fileExists("softphoneaccounts"))  
						{  //old style accounts file
							boolean accountAdded=false;
							step=362;
							// Credentials are taken from CommonGui first and fall back to this
							// class's values. The account list is cleared and replaced only when
							// the user name, password and settings file name are all non-empty.
							if (CommonGui.accounts!=null && CommonGui.accounts.size()>0) 
							{
								step=363;
								String username = CommonGui.getInstance().getParameter("sipusername");
								if (username==null || username.length()<=0) username=getParameter("sipusername");
								String password = CommonGui.getInstance().getParameter("password");
								if (password==null || password.length()<=0) password=getParameter("password");
								String server = CommonGui.getInstance().getParameter("serveraddress_user");
								if (server==null || server.length()<=0) server=getParameter("serveraddress_user");
								step=367;
								String settingsfile = CommonGui.getInstance().getActiveAccSettingsFileName();
								String calllogfile = CommonGui.getInstance().getActiveAccCallLogFileName();								
							    
							    step=370;
								if (username!=null && username.length()>0 && password!=null && password.length()>0 && settingsfile!=null && settingsfile.length()>0)
								{
									step=380; CommonGui.getInstance().log(2,"EVENT, UpgradeSettings 2600 old accounts create new account");
									step=381; CommonGui.accounts.clear();
			               	  		step=382; CommonGui.addAccount(username,settingsfile,calllogfile,server,"","");
			               	  		accountAdded=true;
								}
							}																				
							
							step=385; CommonGui.deleteTextFile("softphoneaccounts","UpgradeSetitngs");
							CommonGui.getInstance().log(2,"WARNING, UpgradeSettings 2600 old accounts file deleted");
							if (accountAdded)
							{
								step=391; CommonGui.getInstance().log(2,"EVENT, UpgradeSettings 2600 old accounts save new acccount file");
								step=392; CommonGui.saveAccounts();
							}							
						}

						step=394;
						// An empty stored value falls back to the PhoneCore build default, which
						// keeps a value the user chose earlier.
						String enableFCM = getParameter("enablefcm");
						if (enableFCM==null || enableFCM.length()<=0) 
						{
							enableFCM=Integer.toString(PhoneCore.enableFcm);
						}
						CommonGui.settings.put("enablefcm",buildParameterList(enableFCM,"2","4",
			    				context.getResources().getString(R.string.enablefcm__Auto)+","+
			    				context.getResources().getString(R.string.enablefcm__No)+","+
			    				context.getResources().getString(R.string.enablefcm__YesAuto)+","+
			    				context.getResources().getString(R.string.enablefcm__YesDirect)+","+
			    				context.getResources().getString(R.string.enablefcm__YesGateway),
			    		"-1,0,1,2,3"));

						String runService = getParameter("runservice");
						if (runService==null || runService.length()<=0) 
						{
							runService=Integer.toString(PhoneCore.runService);
						}
						CommonGui.settings.put("runservice",buildParameterList(runService,"2","4",
			    				context.getResources().getString(R.string.runservice__Auto)+","+
			    				context.getResources().getString(R.string.runservice__No)+","+
			    				context.getResources().getString(R.string.runservice__Yes)+","+
			    				context.getResources().getString(R.string.runservice__Yes_Foreground),
			    		"-1,0,1,2"));

						step=400;
						CommonGui.settings.put("killonexit",buildParameterList(getParameter("killonexit"),"0","4","","")); 		    					
						
						CommonGui.settings.put("dtmfmode",buildParameterList(Integer.toString(PhoneService.getSipStack().dtmfMode),"2","1",
			    				context.getResources().getString(R.string.dtmfmode__Disabled)+","+
			    				context.getResources().getString(R.string.dtmfmode__Sip_INFO_method)+","+
			    				context.getResources().getString(R.string.dtmfmode__Auto)+","+
			    				context.getResources().getString(R.string.dtmfmode__Info_NTE)+","+
			    				context.getResources().getString(R.string.dtmfmode__NTE)+","+
			    				context.getResources().getString(R.string.dtmfmode__Inband)+","+
			    				context.getResources().getString(R.string.dtmfmode__Info_Inband),
			    		"0,1,2,3,4,5,6"));

						// The stored value "2" appears twice in this list, for the first and the
						// last label. A saved "2" therefore matches more than one option.
						CommonGui.settings.put("defmute",buildParameterList(getParameter("defmute"),"2","2",
			    				context.getResources().getString(R.string.defmute__Default)+","+
			    				context.getResources().getString(R.string.defmute__Both)+","+
			    				context.getResources().getString(R.string.defmute__Speakers_only)+","+
			    				context.getResources().getString(R.string.defmute__Mic_only), 
			    		"2,3,1,2"));
						
						step=410;				
						CommonGui.settings.put("sendrtponmuted",buildParameterList(getParameter("sendrtponmuted"),"0","2","",""));
						CommonGui.settings.put("sendearlymedia",buildParameterList(getParameter("sendearlymedia"),"0","2","",""));
						CommonGui.settings.put("rtpport",buildParameterList(getParameter("rtpport"),"1","2","",""));							
						CommonGui.settings.put("use_vp8",buildParameterList("true","0","8","",""));													
						CommonGui.settings.put("use_vp9",buildParameterList("true","0","8","",""));													
					}										    				    
			        
	        		// The new version is saved to both stores, and only after every block has
	        		// finished. If an exception is thrown earlier, the version stays old and the
	        		// blocks run again on the next call.
	        		step=430; saveParameter("code_version", Integer.toString(new_code_version));   
	        		step=431; CommonGui.getInstance().saveParameter("code_version", Integer.toString(new_code_version));
				}
			}
			// The cache is reset even when no upgrade block ran. It is skipped on the early return
			// and whenever an exception is thrown.
			step=440;
			resetSettingsCache();
    	}
    	catch(Throwable e){ CommonGui.getInstance().logError(2, "settings UpgradeSettings ("+Integer.toString(step)+")", e); }															
    }	    	

}
