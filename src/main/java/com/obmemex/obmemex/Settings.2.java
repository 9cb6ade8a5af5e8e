package com.obmemex.obmemex;

import android.app.ListActivity;
import android.content.Context;
import android.widget.Button;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.HashMap;
import java.util.List;

public class Settings extends ListActivity {

    /**
     * Guards the one-time re-entry into initializeSettings after a corrupt settings file is found.
     * It is cleared before the nested call and set back after it, so the nested call can never
     * recurse again.
     */
    static boolean firstRun = true;
    /**
     * Set to true once initializeSettings gets past reading the file. Nothing in this class sets
     * it back to false.
     */
    static boolean busy=false;
    public static Settings instance;
    public Button button = null;

    // stores a value in the temporary settings map; the password is stored encrypted
    public static boolean saveParameter(String key,String value){
        try {
            if (key != null && key.length() > 0) {
                if (CommonGui.settingsCache != null) {
					// Locks on the cache map itself, so other writers that lock the same object
					// cannot interleave with this read-modify-write.
					synchronized(CommonGui.settingsCache) {
						// For a known key only element 0, the value, is replaced. The other
						// entries built by buildParameterList stay as the defaults set them.
						if (CommonGui.settingsCache.containsKey(key)) {
							List<String> list_input_parameters;
							// The password is encrypted only on this branch, where the key already
							// exists. A "password" key that is new to the cache takes the plain
							// branch below and is stored as given.
							if(key.equals("password")) {
								list_input_parameters = CommonGui.settingsCache.get(key);
								value = CommonGui.getInstance().encryptStringPrivate(value,"34");
							} else list_input_parameters = CommonGui.settingsCache.get(key);
							// This mutates the list that is already in the map instead of putting
							// a new one, so anything holding that same list sees the new value.
							list_input_parameters.set(0, value);
						} else {
							// An unknown key gets a fresh entry with the second and third fields
							// set to "-1" and empty label and value lists, the same shape used for
							// the hidden entries in initializeSettings.
							CommonGui.settingsCache.put(key, Settings.buildParameterList(value, "-1", "-1", "", ""));
						}
						return true;
					}
                } else {
                    CommonGui.getInstance().logMessage("WARNING, Settings SaveParameter no settings", 2);
                    return false;
                }
            } else {
                CommonGui.getInstance().logMessage("WARNING, Settings SaveParameter no input param", 3);
                return false;
            }
        } catch (Throwable ex) {
            CommonGui.getInstance().logError(3, "Settings SaveParameter", ex);
            return false;
        }
    }


    // copies the temporary settings map into the real settings map
    public static void saveSettMapFromTemp(){
    	try {
			// size()>=0 always holds, so this check only rejects a null cache.
			if (CommonGui.settingsCache!=null && CommonGui.settingsCache.size()>=0){
				// A null map and an empty map are both replaced by a new HashMap. The lock below
				// is then taken on the new object, not on whatever map existed before.
				if (CommonGui.settings==null || CommonGui.settings.size()<=0){
					CommonGui.getInstance().log(2, "WARNING, SaveSettMapFromTemp real settings is NULL");
					CommonGui.settings = new HashMap<String, List<String>>();
				}
				synchronized(CommonGui.settings) {
					// The values are copied by reference, so both maps share the same List objects
					// afterwards.
					CommonGui.settings.putAll(CommonGui.settingsCache);
				}
			} else {
				CommonGui.getInstance().log(2, "ERROR, SaveSettMapFromTemp temporary settings is NULL");
			}

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings UpdateTempSettMap" , e);
		}
	}


	/**
	 * Loads settings from the account file when one exists. When no file exists, it fills in
	 * defaults. The numbers assigned to logix only mark progress, so the catch block can report
	 * how far the method got.
	 */
	public static void initializeSettings(Context context){
		int logix=0;

		try {
			logix=100001;
			// The cache is cleared before the lock is taken and again inside it, after the account
			// file name is resolved.
			CommonGui.getInstance().clearCache();
			logix=100002;
			CommonGui.getInstance();

			logix=100003;
			// If CommonGui.settings is null here, synchronized throws. The Throwable catch at the
			// end handles it and logs the current logix value, 100003.
			synchronized(CommonGui.settings) {
				logix=100010;
				String filename = CommonGui.getInstance().getActiveAccSettingsFileName();
				CommonGui.getInstance().clearCache();

				logix=100011;
				// The file is read only when the main file or its "_backup" copy exists and the
				// map holds fewer than 5 entries. A map with 5 or more entries counts as already
				// loaded and is not reread.
				if ((CommonGui.fileExists(filename) || CommonGui.fileExists(filename + "_backup")) && (CommonGui.settings == null || CommonGui.settings.size() < 5)) {
					logix = 2;
					CommonGui.getInstance().logMessage("EVENT, settings InitializeSettings() - read from file", 3);

					CommonGui.readHashMapFromFile(filename);

					logix = 3;
					// A corrupt file is deleted before the alert is shown. After that, the
					// file-absent check below is true, so the same call falls through to the
					// default-filling block.
					if (CommonGui.isSettingsCorrupted()) {
						logix = 100031;
						CommonGui.deleteFile2(filename);	// delete corrupted settings

						logix = 11;
						CommonGui.getInstance().showAlertWindow(context, context.getResources().getString(R.string.stalert_title), context.getResources().getString(R.string.stalert_msg), true);

						CommonGui.getInstance().logMessage("ERROR, Settings file corrupt, all settings are reset to default values", 2);

						if (PhoneService.instance != null)
							PhoneService.instance.sendLog("Settingsfile corrupted");

						// reinitialize once with the defaults
						if(firstRun == true) {
							firstRun = false;
							initializeSettings(context);
							firstRun = true;
						}
					}

					logix=100032;

					// resetSettingsCache is only called when an activity instance exists, so a
					// call made without one, for example from a service, leaves the cache as it
					// is.
					if(instance != null) {
						resetSettingsCache();
					}
				}

				logix=100004;
				busy=true;

				logix=100021;
				// no settings file: fill in the default values
				if ( CommonGui.fileExists( CommonGui.getInstance().getActiveAccSettingsFileName()) == false &&
					(CommonGui.settings==null || CommonGui.settings.size()<5) ) {
					logix=100005;
					CommonGui.getInstance().logMessage("EVENT, settings InitializeSettings() - inititialize", 3);


					// Each entry is a List from buildParameterList: the value first, then two
					// numeric string codes, then a comma-separated label list and a
					// comma-separated value list. The labels and values pair up by position.
					CommonGui.settings.put("serveraddress_user", Settings.buildParameterList("", "8", "20","",""));
					CommonGui.settings.put("upperserver", Settings.buildParameterList("", "-1", "-1","",""));
	                CommonGui.settings.put("serveraddress_orig", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("sipusername", Settings.buildParameterList("", "1","20","",""));
					CommonGui.settings.put("password", Settings.buildParameterList("", "1","20","",""));
		    		CommonGui.settings.put("settlevelbasic", Settings.buildParameterList("true", "-1", "-1","",""));

					// The submenu_ entries hold an empty value and share the code "6" in the
					// second field.
					CommonGui.settings.put("submenu_sipsettings", Settings.buildParameterList("", "6", "0","",""));
					CommonGui.settings.put("submenu_media", Settings.buildParameterList("", "6", "0","",""));
					CommonGui.settings.put("submenu_video", Settings.buildParameterList("", "6","2","",""));
					CommonGui.settings.put("submenu_calldivert", Settings.buildParameterList("", "6", "0","",""));
					CommonGui.settings.put("submenu_general", Settings.buildParameterList("", "6", "0","",""));
					CommonGui.settings.put("submenu_integrate", Settings.buildParameterList("", "6", "4","",""));

					// Takes the PhoneCore value only when it lies in 0..3. Any other value falls
					// back to "1". The offered choices are the labels for 0, 1 and 2.
					if(PhoneCore.useTunneling >=0 && PhoneCore.useTunneling <= 3)	CommonGui.settings.put("usetunneling", Settings.buildParameterList("" + Integer.toString(PhoneCore.useTunneling), "2","1",context.getResources().getString(R.string.usetunneling__Never)+","+context.getResources().getString(R.string.usetunneling__Automatic)+","+context.getResources().getString(R.string.usetunneling__Always),"0,1,2"));
					else CommonGui.settings.put("usetunneling", Settings.buildParameterList("" + "1", "2","1",context.getResources().getString(R.string.usetunneling__Never)+","+context.getResources().getString(R.string.usetunneling__Automatic)+","+context.getResources().getString(R.string.usetunneling__Always),"0,1,2"));
					CommonGui.settings.put("register", Settings.buildParameterList("1", "2","1",context.getResources().getString(R.string.register__No)+","+context.getResources().getString(R.string.register__Auto_Guess)+","+context.getResources().getString(R.string.register__Yes),"0,1,2"));
					CommonGui.settings.put("registerinterval", Settings.buildParameterList(Long.toString(PhoneService.getSipStack().registerInterval), "1","1","",""));

					CommonGui.settings.put("cfgcpuspeed", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().cpuSpeed), "2","2",context.getResources().getString(R.string.cfgcpuspeed__Auto_guess)+","+context.getResources().getString(R.string.cfgcpuspeed__Very_slow)+","+context.getResources().getString(R.string.cfgcpuspeed__Slow)+","+context.getResources().getString(R.string.cfgcpuspeed__Medium)+","+context.getResources().getString(R.string.cfgcpuspeed__High)+","+context.getResources().getString(R.string.cfgcpuspeed__Very_High),"0,1,2,3,4,5"));
					CommonGui.settings.put("cfgnetworkspeed", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().networkSpeed), "2","2",context.getResources().getString(R.string.cfgnetworkspeed__Auto_guess)+","+context.getResources().getString(R.string.cfgnetworkspeed__Slow)+","+context.getResources().getString(R.string.cfgnetworkspeed__Normal)+","+context.getResources().getString(R.string.cfgnetworkspeed__Fast),"0,1,2,3"));
					// The codec values are not contiguous: -1 pairs with the first label, then 1
					// through 6, then 8, 10, 11 and 13. A label and its value must be added or
					// removed together so their positions stay matched.
					CommonGui.settings.put("codec", Settings.buildParameterList("-1", "3",  "2",context.getResources().getString(R.string.codec__Optimal)+","+context.getResources().getString(R.string.codec__PCMU)+","+context.getResources().getString(R.string.codec__PCMA)+","+context.getResources().getString(R.string.codec__GSM)+","+context.getResources().getString(R.string.codec__iLBC)+","+context.getResources().getString(R.string.codec__SPEEX)+","+context.getResources().getString(R.string.codec__SPEEX_WB)+","+context.getResources().getString(R.string.codec__G729)+","+context.getResources().getString(R.string.codec__OPUS)+","+context.getResources().getString(R.string.codec__OPUS_WB)+","+context.getResources().getString(R.string.codec__OPUS_UWB),"-1,1,2,3,4,5,6,8,10,11,13"));
					CommonGui.settings.put("dtmfmode", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().dtmfMode), "2","1",context.getResources().getString(R.string.dtmfmode__Disabled)+","+context.getResources().getString(R.string.dtmfmode__Sip_INFO_method)+","+context.getResources().getString(R.string.dtmfmode__Auto)+","+context.getResources().getString(R.string.dtmfmode__Info_NTE)+","+context.getResources().getString(R.string.dtmfmode__NTE)+","+context.getResources().getString(R.string.dtmfmode__Inband)+","+context.getResources().getString(R.string.dtmfmode__Info_Inband),"0,1,2,3,4,5,6"));
					CommonGui.settings.put("audiorecorder", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().audioRecorder), "2","2",context.getResources().getString(R.string.audiorecorder__Default)+","+context.getResources().getString(R.string.audiorecorder__Auto_guess)+","+context.getResources().getString(R.string.audiorecorder__Mic)+","+context.getResources().getString(R.string.audiorecorder__Voice_call)+","+context.getResources().getString(R.string.audiorecorder__Voice_downlink)+","+context.getResources().getString(R.string.audiorecorder__Voice_uplink)+","+context.getResources().getString(R.string.audiorecorder__Voice_communication),"0,1,2,3,4,5,6"));
					// The first value is Integer.MIN_VALUE, -2147483648, and it pairs with the
					// Default label. The others follow the label order, for example Alarm stream
					// pairs with 4 and Voice call with 0.
					CommonGui.settings.put("audioplayer", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().audioPlayer), "2","2",context.getResources().getString(R.string.audioplayer__Default)+","+context.getResources().getString(R.string.audioplayer__Alarm_stream)+","+context.getResources().getString(R.string.audioplayer__Music_playback)+","+context.getResources().getString(R.string.audioplayer__Notifications_stream)+","+context.getResources().getString(R.string.audioplayer__Ring_stream)+","+context.getResources().getString(R.string.audioplayer__System_sounds)+","+context.getResources().getString(R.string.audioplayer__Voice_call),"-2147483648,4,3,5,2,1,0"));
					// Same value list as audioplayer plus a trailing 6 for the extra last label,
					// giving 8 labels and 8 values.
					CommonGui.settings.put("speakerphoneplayer", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().speakerphonePlayer), "2","2",context.getResources().getString(R.string.speakerphoneplayer__Default)+","+context.getResources().getString(R.string.speakerphoneplayer__Alarm_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__Music_playback)+","+context.getResources().getString(R.string.speakerphoneplayer__Notifications_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__Ring_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__System_sounds)+","+context.getResources().getString(R.string.speakerphoneplayer__Voice_call)+","+context.getResources().getString(R.string.speakerphoneplayer__No_change),"-2147483648,4,3,5,2,1,0,6"));
					CommonGui.settings.put("speakerphoneoutput", Settings.buildParameterList("0", "2","2",context.getResources().getString(R.string.speakerphoneoutput__Auto_guess)+","+context.getResources().getString(R.string.speakerphoneoutput__Speaker)+","+context.getResources().getString(R.string.speakerphoneoutput__Speaker_and_mode)+","+context.getResources().getString(R.string.speakerphoneoutput__VoIP)+","+context.getResources().getString(R.string.speakerphoneoutput__Bluetooth)+","+context.getResources().getString(R.string.speakerphoneoutput__Normal)+","+context.getResources().getString(R.string.speakerphoneoutput__Mode_only)+","+context.getResources().getString(R.string.speakerphoneoutput__No_changes),"0,1,2,3,4,5,6,7"));
					// Unlike the player lists there is no Default entry here, so the first label
					// pairs with 4.
					CommonGui.settings.put("incomingcallalert", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().incomingCallAlert), "2","2",context.getResources().getString(R.string.incomingcallalert__Alarm_stream)+","+context.getResources().getString(R.string.incomingcallalert__Music_stream)+","+context.getResources().getString(R.string.incomingcallalert__Notifications_stream)+","+context.getResources().getString(R.string.incomingcallalert__Ring_stream)+","+context.getResources().getString(R.string.incomingcallalert__System_sounds)+","+context.getResources().getString(R.string.incomingcallalert__Voice_call_stream),"4,3,5,2,1,0"));
					CommonGui.settings.put("autousebluetooth", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().autoUseBluetooth), "2","2",context.getResources().getString(R.string.autousebluetooth__Guess)+","+context.getResources().getString(R.string.autousebluetooth__No)+","+context.getResources().getString(R.string.autousebluetooth__Yes),"0,1,2"));
					CommonGui.settings.put("playring", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().playRing), "2","2",context.getResources().getString(R.string.playring__No)+","+context.getResources().getString(R.string.playring__For_incomming_calls)+","+context.getResources().getString(R.string.playring__For_incomming_and_outgoing_calls),"0,1,2"));

					// The volume defaults are plain numbers with no label list. Brand 58 later
					// changes both to "60".
					CommonGui.settings.put("volumein", Settings.buildParameterList("50", "4","2","",""));
					CommonGui.settings.put("volumeout", Settings.buildParameterList("50", "4","2","",""));
					CommonGui.settings.put("agc_orig", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().agc), "2","2",context.getResources().getString(R.string.agc_orig__No)+","+context.getResources().getString(R.string.agc_orig__Auto)+","+context.getResources().getString(R.string.agc_orig__For_recording)+","+context.getResources().getString(R.string.agc_orig__Both_for_recording_and_playback),"0,1,2,3"));
					CommonGui.settings.put("aec_orig", Settings.buildParameterList("-1", "8","2",context.getResources().getString(R.string.aec_orig__Auto)+","+context.getResources().getString(R.string.aec_orig__None)+","+context.getResources().getString(R.string.aec_orig__Software)+","+context.getResources().getString(R.string.aec_orig__Native)+","+context.getResources().getString(R.string.aec_orig__Fast)+","+context.getResources().getString(R.string.aec_orig__Decrease_volume),"-1,0,1,2,3,4"));
					CommonGui.settings.put("denoise_orig", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().denoise), "2","2",context.getResources().getString(R.string.denoise_orig__No)+","+context.getResources().getString(R.string.denoise_orig__Auto)+","+context.getResources().getString(R.string.denoise_orig__For_recording)+","+context.getResources().getString(R.string.denoise_orig__Both_for_recording_and_playback),"0,1,2,3"));
					CommonGui.settings.put("plc_orig", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().plc), "2","2",context.getResources().getString(R.string.plc_orig__No)+","+context.getResources().getString(R.string.plc_orig__Automatic)+","+context.getResources().getString(R.string.plc_orig__Yes),"0,1,2"));
					CommonGui.settings.put("silencesupress", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().silenceSuppress), "2","2",context.getResources().getString(R.string.silencesupress__Auto)+","+context.getResources().getString(R.string.silencesupress__No)+","+context.getResources().getString(R.string.silencesupress__Yes),"-1,0,1"));
					CommonGui.settings.put("hardwaremedia", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().hardwareMedia), "2","2",context.getResources().getString(R.string.hardwaremedia__Auto)+","+context.getResources().getString(R.string.hardwaremedia__No)+","+context.getResources().getString(R.string.hardwaremedia__Yes),"0,1,2"));
					CommonGui.settings.put("setqos", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().setQos), "2","2",context.getResources().getString(R.string.setqos__Auto)+","+context.getResources().getString(R.string.setqos__No)+","+context.getResources().getString(R.string.setqos__Yes),"0,1,2"));
					CommonGui.settings.put("codecframecount", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().codecFrameCount), "2","2",context.getResources().getString(R.string.codecframecount__Auto)+","+context.getResources().getString(R.string.codecframecount__1)+","+context.getResources().getString(R.string.codecframecount__2)+","+context.getResources().getString(R.string.codecframecount__3)+","+context.getResources().getString(R.string.codecframecount__4)+","+context.getResources().getString(R.string.codecframecount__5)+","+context.getResources().getString(R.string.codecframecount__6),"0,1,2,3,4,5,6"));
					CommonGui.settings.put("doublesendrtp", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().doubleSendRtp), "2","2",context.getResources().getString(R.string.doublesendrtp__No)+","+context.getResources().getString(R.string.doublesendrtp__Yes),"0,1"));
					// The timeouts are stored as strings of numbers: 90000 and 10800000.
					CommonGui.settings.put("ringtimeout", Settings.buildParameterList("90000", "1","1","",""));
					CommonGui.settings.put("calltimeout", Settings.buildParameterList("10800000", "1","1","",""));
					CommonGui.settings.put("forcewifi", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().forceWifi), "2","4",context.getResources().getString(R.string.forcewifi__No)+","+context.getResources().getString(R.string.forcewifi__Auto)+","+context.getResources().getString(R.string.forcewifi__Lock_in_call)+","+context.getResources().getString(R.string.forcewifi__Network_lock)+","+context.getResources().getString(R.string.forcewifi__Wifi_lock)+","+context.getResources().getString(R.string.forcewifi__Extra_lock)+","+context.getResources().getString(R.string.forcewifi__Ultra_lock),"0,1,2,3,4,5,6"));
					// Booleans are stored as the strings "true" and "false" and use "0" in the
					// second field. Lists of choices use "2", and free-text or number entries use
					// "1".
					CommonGui.settings.put("unlockphone", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().unlockPhone), "0", "4","",""));

					CommonGui.settings.put("displaynotification", Settings.buildParameterList("1", "2","4",context.getResources().getString(R.string.displaynotification__Never)+","+context.getResources().getString(R.string.displaynotification__On_event)+","+context.getResources().getString(R.string.displaynotification__Always),"0,1,2"));
					CommonGui.settings.put("proximitysensor", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().proximitySensor), "2","4",context.getResources().getString(R.string.proximitysensor__No)+","+context.getResources().getString(R.string.proximitysensor__Software)+","+context.getResources().getString(R.string.proximitysensor__Hardware),"0,1,2"));
					CommonGui.settings.put("use_stun", Settings.buildParameterList("1", "2","1",context.getResources().getString(R.string.use_stun__Force_private_IP)+","+context.getResources().getString(R.string.use_stun__No)+","+context.getResources().getString(R.string.use_stun__With_stable_NAT_only)+","+context.getResources().getString(R.string.use_stun__On_all_symmetric_NAT)+","+context.getResources().getString(R.string.use_stun__Always)+","+context.getResources().getString(R.string.use_stun__Use_even_on_public_IP),"-1,0,1,2,3,4"));

					CommonGui.settings.put("prack", Settings.buildParameterList("false", "0","1","",""));
					CommonGui.settings.put("signalingport", Settings.buildParameterList("", "1","1","",""));
					CommonGui.settings.put("rtpport", Settings.buildParameterList("", "1","2","",""));
					CommonGui.settings.put("sendearlymedia", Settings.buildParameterList("false", "0","2","",""));
					CommonGui.settings.put("jittersize", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().jitterSize), "2","2",context.getResources().getString(R.string.jittersize__No_jitter)+","+context.getResources().getString(R.string.jittersize__Extra_small)+","+context.getResources().getString(R.string.jittersize__Small)+","+context.getResources().getString(R.string.jittersize__Normal)+","+context.getResources().getString(R.string.jittersize__Big)+","+context.getResources().getString(R.string.jittersize__Extra_big)+","+context.getResources().getString(R.string.jittersize__Max),"0,1,2,3,4,5,6"));

					CommonGui.settings.put("proxyaddress", Settings.buildParameterList("", "1","1","",""));
					CommonGui.settings.put("username", Settings.buildParameterList("", "1","1","",""));
					CommonGui.settings.put("displayname", Settings.buildParameterList("", "1","1","",""));
					// The theme labels are fixed literals, not string resources, so they are not
					// localised. The 20 labels match the values 0 to 19 one for one.
					CommonGui.settings.put("theme", Settings.buildParameterList(Integer.toString(PhoneCore.theme), "2", "4","Default,Light,Green,Green Light,Red,Red Light,Yellow,Yellow Light,Magenta,Magenta Light,Extra 1,Extra 2,Extra 3,Extra 4,Extra 5,Extra 6,Extra 7,Extra 8,Extra 9,Extra 10","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19"));
					CommonGui.settings.put("showtheme", Settings.buildParameterList(Boolean.toString(PhoneCore.showTheme), "-1", "-1","",""));
					CommonGui.settings.put("email", Settings.buildParameterList("", "1","4","",""));
					CommonGui.settings.put("chatsms", Settings.buildParameterList(Integer.toString(PhoneCore.chatSms), "2","1",context.getResources().getString(R.string.chatsms__Auto_guess_or_Ask)+","+context.getResources().getString(R.string.chatsms__SMS_only)+","+context.getResources().getString(R.string.chatsms__Chat_only),"0,1,2"));
					CommonGui.settings.put("savetocontacts", Settings.buildParameterList("1", "2","4",context.getResources().getString(R.string.savetocontacts__No)+","+context.getResources().getString(R.string.savetocontacts__Ask)+","+context.getResources().getString(R.string.savetocontacts__Yes),"0,1,2"));
					CommonGui.settings.put("call_access", Settings.buildParameterList("", "7","4","",""));
					// The value order is 0,1,2,5,3,4, so Transfer pairs with 5, Ignore with 3 and
					// Reject with 4. The values are not the label indexes.
					CommonGui.settings.put("autoanswer_forward", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().autoAnswerForward), "2","3",context.getResources().getString(R.string.autoanswer_forward__No)+","+context.getResources().getString(R.string.autoanswer_forward__Answer)+","+context.getResources().getString(R.string.autoanswer_forward__Forward)+","+context.getResources().getString(R.string.autoanswer_forward__Transfer)+","+context.getResources().getString(R.string.autoanswer_forward__Ignore)+","+context.getResources().getString(R.string.autoanswer_forward__Reject),"0,1,2,5,3,4"));
					// Only four pairs here: -1, 1, 6 and 5.
					CommonGui.settings.put("transfertype", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().transferType), "2","3",context.getResources().getString(R.string.transfertype__Default)+","+context.getResources().getString(R.string.transfertype__Unattended_drop)+","+context.getResources().getString(R.string.transfertype__Unattended_with_hold)+","+context.getResources().getString(R.string.transfertype__Attanded),"-1,1,6,5"));
					CommonGui.settings.put("transfwithreplace", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().transferWithReplace), "2","3",context.getResources().getString(R.string.transfwithreplace__Auto)+","+context.getResources().getString(R.string.transfwithreplace__No)+","+context.getResources().getString(R.string.transfwithreplace__Yes),"-1,0,1"));
					// This stores the string value from the stack as it is, without
					// Integer.toString. The same applies to voicemail, techprefix, accessnumber,
					// customsipheader, callback_accessnumber and realm.
					CommonGui.settings.put("callforwardonbusy", Settings.buildParameterList(PhoneService.getSipStack().callForwardOnBusy, "1", "3","",""));
					// The default "3" pairs with the first label, Auto, because the value list
					// starts with 3.
					CommonGui.settings.put("rejectonvoipbusy", Settings.buildParameterList("3", "2","3",context.getResources().getString(R.string.rejectonvoipbusy__Auto)+","+context.getResources().getString(R.string.rejectonvoipbusy__Reject_calls)+","+context.getResources().getString(R.string.rejectonvoipbusy__Allow_calls)+","+context.getResources().getString(R.string.rejectonvoipbusy__Forward_calls),"3,0,1,2"));
					CommonGui.settings.put("rejectonphonebusy", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().rejectOnPhoneBusy), "2","3",context.getResources().getString(R.string.rejectonphonebusy__Reject_calls)+","+context.getResources().getString(R.string.rejectonphonebusy__Allow_calls)+","+context.getResources().getString(R.string.rejectonphonebusy__Forward_calls),"0,1,2"));
					CommonGui.settings.put("rejectphoneonvoipbusy", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().rejectPhoneOnVoipBusy), "2","3",context.getResources().getString(R.string.rejectphoneonvoipbusy__Allow_calls)+","+context.getResources().getString(R.string.rejectphoneonvoipbusy__Reject_calls),"0,1"));
					CommonGui.settings.put("voicemail", Settings.buildParameterList(PhoneCore.voicemail, "1","3","",""));
					CommonGui.settings.put("techprefix", Settings.buildParameterList(PhoneService.getSipStack().techPrefix, "1","3","",""));
					CommonGui.settings.put("filters", Settings.buildParameterList("", "5","3","",""));
					CommonGui.settings.put("loglevel", Settings.buildParameterList("1", "1","4","",""));
					CommonGui.settings.put("log", Settings.buildParameterList("false", "0", "4","",""));


				// These two entries are written with different indentation from the block around
				// them, but they are still inside the defaults condition.
				CommonGui.settings.put("auliansw", Settings.buildParameterList("", "-1", "-1","",""));
				CommonGui.settings.put("auliansw2", Settings.buildParameterList("0", "-1", "-1","",""));

					// Records the version code at the time the defaults were written.
					CommonGui.settings.put("code_version", Settings.buildParameterList(Integer.toString(CommonGui.getInstance().getVersionCode()), "-1", "-1","",""));

					// built-in values from the sip stack override the resource strings
					String s = context.getResources().getString(R.string.app_name).trim();
					if (PhoneCore.appName!=null && PhoneCore.appName.length()>0 ) s = PhoneCore.appName.trim();
					CommonGui.settings.put("app_name", Settings.buildParameterList(s, "-1", "-1","",""));
		    		s = context.getResources().getString(R.string.new_user_reg_uri).trim();
		    		if (PhoneCore.newUserRegUri!=null && PhoneCore.newUserRegUri.length()>0) s = PhoneCore.newUserRegUri.trim();
			    	CommonGui.settings.put("new_user_reg_uri", Settings.buildParameterList(s, "-1", "-1","",""));
			    	s = context.getResources().getString(R.string.provider_uri).trim();
			    	if (PhoneCore.providerUri!=null && PhoneCore.providerUri.length()>0) s = PhoneCore.providerUri.trim();
			    	CommonGui.settings.put("provider_uri", Settings.buildParameterList(s, "-1", "-1","",""));
		        	s = context.getResources().getString(R.string.account_uri).trim();
		        	if (PhoneCore.accountUri!=null && PhoneCore.accountUri.length()>0) s = PhoneCore.accountUri.trim();
			    	CommonGui.settings.put("account_uri", Settings.buildParameterList(s, "-1", "-1","",""));
					s = context.getResources().getString(R.string.recharge_uri).trim();
					if (PhoneCore.rechargeUri!=null && PhoneCore.rechargeUri.length()>0) s = PhoneCore.rechargeUri.trim();
			    	CommonGui.settings.put("recharge_uri", Settings.buildParameterList(s, "-1", "-1","",""));
					s = context.getResources().getString(R.string.p2p_uri).trim();
					if (PhoneCore.p2pUri!=null && PhoneCore.p2pUri.length()>0) s = PhoneCore.p2pUri.trim();
			    	// The URI entries that use codes "1","3" appear to be editable entries, while
			    	// those with "-1","-1" are hidden values. This only follows the pattern of the
			    	// codes used across this method.
			    	CommonGui.settings.put("p2p_uri", Settings.buildParameterList(s, "1", "3","",""));
					s = context.getResources().getString(R.string.callback_uri).trim();
					if (PhoneCore.callbackUri!=null && PhoneCore.callbackUri.length()>0) s = PhoneCore.callbackUri.trim();
			    	CommonGui.settings.put("callback_uri", Settings.buildParameterList(s, "1", "3","",""));
					s = context.getResources().getString(R.string.sms_uri).trim();
					if (PhoneCore.smsUri!=null && PhoneCore.smsUri.length()>0) s = PhoneCore.smsUri.trim();
			    	CommonGui.settings.put("sms_uri", Settings.buildParameterList(s, "1", "3","",""));
					// sms_uri_recieve has no PhoneCore override and always takes the resource
					// string.
					s = context.getResources().getString(R.string.sms_uri_recieve).trim();
			    	CommonGui.settings.put("sms_uri_recieve", Settings.buildParameterList(s, "-1", "-1","",""));
					s = context.getResources().getString(R.string.balance_uri).trim();
					if (PhoneCore.balanceUri!=null && PhoneCore.balanceUri.length()>0) s = PhoneCore.balanceUri.trim();
			    	CommonGui.settings.put("balance_uri", Settings.buildParameterList(s, "1", "3","",""));
					s = context.getResources().getString(R.string.rating_uri).trim();
					if (PhoneCore.ratingUri!=null && PhoneCore.ratingUri.length()>0) s = PhoneCore.ratingUri.trim();
			    	CommonGui.settings.put("rating_uri", Settings.buildParameterList(s, "1", "3","",""));
					// companyname and the support, help, license and extra-menu entries below have
					// no resource fallback. They stay "" unless PhoneCore has a non-empty value.
					s = "";
					if (PhoneCore.companyName!=null && PhoneCore.companyName.length()>0) s = PhoneCore.companyName.trim();
			    	CommonGui.settings.put("companyname", Settings.buildParameterList(s, "-1", "-1","",""));

					CommonGui.settings.put("last_callback_nr", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("callback_mode", Settings.buildParameterList(Integer.toString(PhoneCore.callbackMode), "2", "3",context.getResources().getString(R.string.callback_mode__No)+","+context.getResources().getString(R.string.callback_mode__Ask) +","+context.getResources().getString(R.string.callback_mode__On_no_internet) +","+context.getResources().getString(R.string.callback_mode__On_no_WIFI) +","+context.getResources().getString(R.string.callback_mode__Always),"0,1,2,3,4"));
					CommonGui.settings.put("accessnumber", Settings.buildParameterList(PhoneCore.accessNumber, "1","3","",""));
					CommonGui.settings.put("accessnumbercalltype", Settings.buildParameterList(Integer.toString(PhoneCore.accessNumberCallType), "2", "3",context.getResources().getString(R.string.accessnumbercalltype__Default) +","+context.getResources().getString(R.string.accessnumbercalltype__AlwaysAsk) +","+context.getResources().getString(R.string.accessnumbercalltype__VoIP_only) +","+context.getResources().getString(R.string.accessnumbercalltype__Native_only),"0,1,2,3"));
					CommonGui.settings.put("accounts", Settings.buildParameterList("", "5","4","",""));
					CommonGui.settings.put("reset_settings", Settings.buildParameterList("", "8","4","",""));
					CommonGui.settings.put("androidvoicerecording", Settings.buildParameterList("false", "0","4","",""));
					CommonGui.settings.put("ringtone", Settings.buildParameterList("", "8", "4",context.getResources().getString(R.string.ringtone__Ringtone1)+","+context.getResources().getString(R.string.ringtone__Ringtone2)+","+context.getResources().getString(R.string.ringtone__Ringtone3),"0,1,2"));
					CommonGui.settings.put("changesptoring", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().changeSpToRing), "2","1",context.getResources().getString(R.string.changesptoring__Do_nothing)+","+context.getResources().getString(R.string.changesptoring__Change_to_ring)+","+context.getResources().getString(R.string.changesptoring__Start_to_ring)+","+context.getResources().getString(R.string.changesptoring__Start_media_and_playnack)+","+context.getResources().getString(R.string.changesptoring__Change_to_ring_start_media),"0,1,2,3,4"));
					CommonGui.settings.put("transport", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().transport), "2", "1",context.getResources().getString(R.string.transport__UDP)+","+context.getResources().getString(R.string.transport__TCP)+","+context.getResources().getString(R.string.transport__TLS)+","+context.getResources().getString(R.string.transport__HTTP_tunneling)+","+context.getResources().getString(R.string.transport__HTTP_proxy_connect)+","+context.getResources().getString(R.string.transport__Auto),"0,1,2,3,4,5"));
					// The value list 2,3,1,2 repeats 2, so both Default and Mic only map to 2.
					CommonGui.settings.put("defmute", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().defMute), "2","2",context.getResources().getString(R.string.defmute__Default)+","+context.getResources().getString(R.string.defmute__Both)+","+context.getResources().getString(R.string.defmute__Speakers_only)+","+context.getResources().getString(R.string.defmute__Mic_only),"2,3,1,2"));
					CommonGui.settings.put("automute", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().autoMute), "2", "3",context.getResources().getString(R.string.automute__No)+","+context.getResources().getString(R.string.automute__On_incoming_call)+","+context.getResources().getString(R.string.automute__On_outgoing_call)+","+context.getResources().getString(R.string.automute__On_incoming_and_outgoing_calls)+","+context.getResources().getString(R.string.automute__On_other_line_button_click),"0,1,2,3,4"));
					CommonGui.settings.put("autohold", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().autoHold), "2", "3",context.getResources().getString(R.string.autohold__No)+","+context.getResources().getString(R.string.autohold__On_incoming_call)+","+context.getResources().getString(R.string.autohold__On_outgoing_call)+","+context.getResources().getString(R.string.autohold__On_incoming_and_outgoing_calls)+","+context.getResources().getString(R.string.autohold__On_other_line_button_click),"0,1,2,3,4"));
					// The last argument is a single space, not "" as in every other call.
					CommonGui.settings.put("customsipheader", Settings.buildParameterList(PhoneService.getSipStack().customSipHeader, "1","1",""," "));
					CommonGui.settings.put("checksrvrecords", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().checkSrvRecords), "2","1",context.getResources().getString(R.string.checksrvrecords__Auto)+","+context.getResources().getString(R.string.checksrvrecords__Dont)+","+context.getResources().getString(R.string.checksrvrecords__lookup_arecord)+","+context.getResources().getString(R.string.checksrvrecords__lookup_srv_voip)+","+context.getResources().getString(R.string.checksrvrecords__lookup_srv_2)+","+context.getResources().getString(R.string.checksrvrecords__check_also),"-1,0,1,2,3,4"));
					CommonGui.settings.put("sendrtponmuted", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().sendRtpOnMuted), "0", "2","",""));
					CommonGui.settings.put("capabilityrequest", Settings.buildParameterList("false", "0","1","",""));
					// Nine comma-separated zeros.
					CommonGui.settings.put("devtest", Settings.buildParameterList("0,0,0,0,0,0,0,0,0", "8","1","",""));
					CommonGui.settings.put("enableaudio", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().enableAudio), "0", "3","",""));

					CommonGui.settings.put("settobasefunctionality", Settings.buildParameterList("true", "8","0","",""));
		    		CommonGui.settings.put("dialerintegration", Settings.buildParameterList("0", "2","5",context.getResources().getString(R.string.dialerintegration__Disabled)+","+context.getResources().getString(R.string.dialerintegration__Ask)+","+context.getResources().getString(R.string.dialerintegration__Always_voip)+","+context.getResources().getString(R.string.dialerintegration__Always_native),"0,1,2,3"));
		    		CommonGui.settings.put("screenrotation", Settings.buildParameterList("0", "2","4",context.getResources().getString(R.string.screenrotation__Auto)+","+context.getResources().getString(R.string.screenrotation__No)+","+context.getResources().getString(R.string.screenrotation__Yes),"0,1,2"));

	        		CommonGui.settings.put("audiobufferlength", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().audioBufferLength), "1","2","",""));
	        		CommonGui.settings.put("keepalive", Settings.buildParameterList("55", "1","1","",""));
	        		CommonGui.settings.put("cpualwayspartiallock", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().cpuAlwaysPartialLock), "0", "4","",""));
	        		CommonGui.settings.put("disablewbforpstn", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().disableWbForPstn), "2","2",context.getResources().getString(R.string.disablewbforpstn__No)+","+context.getResources().getString(R.string.disablewbforpstn__Yes)+","+context.getResources().getString(R.string.disablewbforpstn__Yes_always),"0,1,2"));

					CommonGui.settings.put("callback_accessnumber", Settings.buildParameterList(PhoneCore.callbackAccessNumber, "1","3","",""));

					CommonGui.settings.put("storecallhistory", Settings.buildParameterList("1", "2","4",context.getResources().getString(R.string.storecallhistory__Local_Native)+","+context.getResources().getString(R.string.storecallhistory__Local)+","+context.getResources().getString(R.string.storecallhistory__Native)+","+context.getResources().getString(R.string.storecallhistory__No_history),"0,1,2,3"));
					CommonGui.settings.put("keepdeviceawakeincall", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().keepDeviceAwakeInCall), "2", "4",context.getResources().getString(R.string.keepdeviceawakeincall__No)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Basic_only)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Auto)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Full_then_partial)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Always_full),"0,1,2,3,4"));
					CommonGui.settings.put("speakermode", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().speakerMode), "2", "2",context.getResources().getString(R.string.speakermode__Auto)+","+context.getResources().getString(R.string.speakermode__Never)+","+context.getResources().getString(R.string.speakermode__Always),"0,1,2"));
					CommonGui.settings.put("focusaudio", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().focusAudio), "2", "2",context.getResources().getString(R.string.focusaudio__Auto_guess)+","+context.getResources().getString(R.string.focusaudio__No)+","+context.getResources().getString(R.string.focusaudio__Yes),"0,1,2"));
					CommonGui.settings.put("useroutingapi", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().useRoutingApi), "2", "2",context.getResources().getString(R.string.useroutingapi__Auto)+","+context.getResources().getString(R.string.useroutingapi__No)+","+context.getResources().getString(R.string.useroutingapi__Yes),"0,1,2"));

					CommonGui.settings.put("integrateifwifionly", Settings.buildParameterList("false", "0", "5","",""));
					CommonGui.settings.put("nativefilterallow", Settings.buildParameterList("", "1", "5","",""));
					CommonGui.settings.put("nativefilterblock", Settings.buildParameterList("", "1", "5","",""));


	                s = "";
	                if(PhoneCore.supportPageUri!=null && PhoneCore.supportPageUri.length()>0) s = PhoneCore.supportPageUri.trim();
	                CommonGui.settings.put("supportpageuri", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.supportMail!=null && PhoneCore.supportMail.length()>0) s=PhoneCore.supportMail.trim();
		    		CommonGui.settings.put("supportmail", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.helpUrl!=null && PhoneCore.helpUrl.length()>0) s = PhoneCore.helpUrl.trim();
	                CommonGui.settings.put("helpurl", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.licenseUrl!=null && PhoneCore.licenseUrl.length()>0) s = PhoneCore.licenseUrl.trim();
	                CommonGui.settings.put("licenseurl", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.extraMenuUrl!=null && PhoneCore.extraMenuUrl.length()>0) s = PhoneCore.extraMenuUrl.trim();
	                CommonGui.settings.put("extramenuurl", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.extraMenuTxt!=null && PhoneCore.extraMenuTxt.length()>0) s = PhoneCore.extraMenuTxt.trim();
	                CommonGui.settings.put("extramenutxt", Settings.buildParameterList(s, "-1", "-1","",""));


					CommonGui.settings.put("proversioncallcount", Settings.buildParameterList("0", "-1","-1","",""));
					CommonGui.settings.put("magicnumber", Settings.buildParameterList("99", "-1","-1","",""));
					CommonGui.settings.put("upgradesettfromdatabase", Settings.buildParameterList("true", "-1","-1","",""));

					// The video choices use even values 2 to 10, and the default "4" pairs with On
					// Request.
					CommonGui.settings.put("cfgvideo", Settings.buildParameterList("4", "2", "8",context.getResources().getString(R.string.cfgvideo__Never)+","+context.getResources().getString(R.string.cfgvideo__On_Request)+","+context.getResources().getString(R.string.cfgvideo__Ask)+","+context.getResources().getString(R.string.cfgvideo__Autoaccept)+","+context.getResources().getString(R.string.cfgvideo__Always),"2,4,6,8,10"));
					// The values 0,4,6,8,10,15 pair with Auto through Extra.
					CommonGui.settings.put("video_profile", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().videoProfile), "2", "8",context.getResources().getString(R.string.video_profile__Auto)+","+context.getResources().getString(R.string.video_profile__Low)+","+context.getResources().getString(R.string.video_profile__Medium)+","+context.getResources().getString(R.string.video_profile__High)+","+context.getResources().getString(R.string.video_profile__Ultra)+","+context.getResources().getString(R.string.video_profile__Extra),"0,4,6,8,10,15"));
					CommonGui.settings.put("use_h263", Settings.buildParameterList("true", "0", "8","",""));
					CommonGui.settings.put("use_h264", Settings.buildParameterList("true", "0", "8","",""));
					CommonGui.settings.put("use_vp8", Settings.buildParameterList("true", "0", "8","",""));
					CommonGui.settings.put("use_vp9", Settings.buildParameterList("true", "0", "8","",""));

					CommonGui.settings.put("lastautoprov", Settings.buildParameterList("0", "-1", "-1","",""));
					CommonGui.settings.put("loglastusage", Settings.buildParameterList("0", "-1", "-1","",""));

					// Builds the order string from the stack version. For version 1400 or above
					// the result is "0,5,9,8,10,12,1,3,-2", otherwise "-2,5,9,8,10,12,1,3,-2".
					String FunctionsUsage = ",5,9,8,10,12,1,3,-2";
					// The null check covers only this line. The other getSipStack() calls in this
					// block have no such check, and an exception there is caught by the outer
					// catch.
					if(PhoneService.getSipStack()!=null && PhoneService.getSipStack().getVersion()>=1400)
						FunctionsUsage = "0" + FunctionsUsage;
					else
						FunctionsUsage = "-2" + FunctionsUsage;
					CommonGui.settings.put("callfunctionsbtnusage", Settings.buildParameterList(FunctionsUsage, "-1", "-1","",""));
					CommonGui.settings.put("callfunctions_lastclicked", Settings.buildParameterList("", "-1", "-1","",""));

					CommonGui.settings.put("redial", Settings.buildParameterList("", "-1", "-1","",""));

					CommonGui.settings.put("vibrate", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().vibrate), "2", "4",context.getResources().getString(R.string.vibrate__Auto)+","+context.getResources().getString(R.string.vibrate__Never)+","+context.getResources().getString(R.string.vibrate__Always),"0,1,2"));

					CommonGui.settings.put("video_fps", Settings.buildParameterList("0", "1",  "8","",""));

					CommonGui.settings.put("setfinalcodec", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().setFinalCodec), "2","2",context.getResources().getString(R.string.setfinalcodec__Never)+","+context.getResources().getString(R.string.setfinalcodec__Auto)+","+context.getResources().getString(R.string.setfinalcodec__On_multiple_codec)+","+context.getResources().getString(R.string.setfinalcodec__Always),"0,1,2,3"));
					// The last value is 9, not 4, so the fifth label pairs with 9.
					CommonGui.settings.put("use_rport", Settings.buildParameterList("1", "2","1",context.getResources().getString(R.string.use_rport__No)+","+context.getResources().getString(R.string.use_rport__On_simmetric_nat)+","+context.getResources().getString(R.string.use_rport__Always)+","+context.getResources().getString(R.string.use_rport__Even_on_public_ip)+","+context.getResources().getString(R.string.use_rport__Request_but_dont_use),"0,1,2,3,9"));
					CommonGui.settings.put("natopenpackets", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().natOpenPackets), "1", "1","",""));
					CommonGui.settings.put("video_accept_checkbox", Settings.buildParameterList("false", "-1", "-1","",""));

					CommonGui.settings.put("successfulcalls", Settings.buildParameterList("0", "-1", "-1","",""));
					CommonGui.settings.put("wasrated", Settings.buildParameterList("false", "-1", "-1","",""));
					CommonGui.settings.put("lastratedate", Settings.buildParameterList("0", "-1", "-1","",""));

					CommonGui.settings.put("hidemyidentity", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().hideMyIdentity), "0", "1","",""));

					CommonGui.settings.put("last_transfer_number", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("last_conference_number", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("last_forward_number", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("validprovisioning", Settings.buildParameterList("false", "-1", "-1","",""));
					CommonGui.settings.put("language", Settings.buildParameterList("en", "-1", "-1","",""));
					CommonGui.settings.put("statusbarheight", Settings.buildParameterList("0", "-1", "-1","",""));

					// countryprefix is added only when PhoneCore.useCountryPrefix is set. Brand 39
					// is left out of the automatic lookup, and its entry is written further down
					// regardless of this flag.
					if (PhoneCore.useCountryPrefix) {
						CommonGui.settings.put("countryprefix", Settings.buildParameterList("1", "1", "0", "", ""));
						// Automatic detection runs only when SettingsCache.countryPrefix is null
						// or empty, so a prefix that was already known is kept.
						if (PhoneCore.useCountryPrefix && PhoneCore.brandId!=39 && (SettingsCache.countryPrefix==null || SettingsCache.countryPrefix.length()<=0)) {
							CommonGui.autoSetCountryPrefix();
						}
					}

					s = "";
					if(PhoneCore.messagePopup!=null && PhoneCore.messagePopup.length()>0) s = PhoneCore.messagePopup.trim();
					CommonGui.settings.put("messagepopup", Settings.buildParameterList(s, "-1", "-1","",""));

					s = "";
					if(PhoneCore.logo!=null && PhoneCore.logo.length()>0) s = PhoneCore.logo.trim();
					CommonGui.settings.put("logo", Settings.buildParameterList(s, "1", "3","",""));

					s = "";
					if(PhoneCore.header!=null && PhoneCore.header.length()>0) s = PhoneCore.header.trim();
					CommonGui.settings.put("header", Settings.buildParameterList(s, "1", "3","",""));

					s = "";
					if(PhoneCore.footer!=null && PhoneCore.footer.length()>0) s = PhoneCore.footer.trim();
					CommonGui.settings.put("footer", Settings.buildParameterList(s, "1", "3","",""));

					s = "";
					if(PhoneCore.advertisement!=null && PhoneCore.advertisement.length()>0) s = PhoneCore.advertisement.trim();
					CommonGui.settings.put("advertisement", Settings.buildParameterList(s, "1", "3","",""));

					s = "";
					if(PhoneCore.serverLabel!=null && PhoneCore.serverLabel.length()>0) s = PhoneCore.serverLabel.trim();
					CommonGui.settings.put("server_label", Settings.buildParameterList(s, "1", "3","",""));

					CommonGui.settings.put("numexistscalled", Settings.buildParameterList("false", "-1", "-1","",""));
					CommonGui.settings.put("lastnumexists", Settings.buildParameterList("0", "-1", "-1","",""));
					CommonGui.settings.put("servercontacts", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("presencestatus", Settings.buildParameterList("Online", "-1", "-1","",""));
					CommonGui.settings.put("lastverifyuser", Settings.buildParameterList("0", "-1", "-1","",""));


					CommonGui.settings.put("srvcontacts", Settings.buildParameterList("", "-1", "-1","",""));

					CommonGui.settings.put("use_fast_ice", Settings.buildParameterList("1", "2","1",context.getResources().getString(R.string.use_fast_ice__No)+","+context.getResources().getString(R.string.use_fast_ice__Auto)+","+context.getResources().getString(R.string.use_fast_ice__Yes)+","+context.getResources().getString(R.string.use_fast_ice__Always),"0,1,2,3"));

					CommonGui.settings.put("keepcallhistory", Settings.buildParameterList("90", "1","4","",""));

					CommonGui.settings.put("mediaencryption", Settings.buildParameterList("0", "2","2",context.getResources().getString(R.string.mediaencryption__No)+","+context.getResources().getString(R.string.mediaencryption__Auto)+","+context.getResources().getString(R.string.mediaencryption__SRTP),"0,1,2"));

					CommonGui.settings.put("isfirststart", Settings.buildParameterList("false", "-1", "-1","",""));
					CommonGui.settings.put("showaddshortcut", Settings.buildParameterList("true", "-1", "-1","",""));

					CommonGui.settings.put("extraoption", Settings.buildParameterList("", "1","4","",""));

					CommonGui.settings.put("blocked_contacts", Settings.buildParameterList("", "-1", "-1","",""));

					CommonGui.settings.put("login_phone", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("webphoneautoprov", Settings.buildParameterList("0", "-1", "-1","",""));

					CommonGui.settings.put("chatnamecache", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("sipuri_cache", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("sipuri_cache_called", Settings.buildParameterList("false", "-1", "-1","",""));

					CommonGui.settings.put("keypadfeedback", Settings.buildParameterList("3", "2","4",context.getResources().getString(R.string.keypadfeedback__None)+","+context.getResources().getString(R.string.keypadfeedback__Vibrate)+","+context.getResources().getString(R.string.keypadfeedback__Sound)+","+context.getResources().getString(R.string.keypadfeedback__Both),"0,1,2,3"));

					// The basic-auth user and password entries exist only when
					// PhoneCore.httpBasicAuth is longer than 3 characters. Readers of these keys
					// must allow for them being absent.
					if (PhoneCore.httpBasicAuth!=null && PhoneCore.httpBasicAuth.length()>3) {
						CommonGui.settings.put("httpbasicauth_usr", Settings.buildParameterList("", "-1", "-1", "", ""));
						CommonGui.settings.put("httpbasicauth_pwd", Settings.buildParameterList("", "-1", "-1", "", ""));
					}

					CommonGui.settings.put("wifionly", Settings.buildParameterList(Integer.toString(PhoneCore.wifiOnly), "2","4",context.getResources().getString(R.string.wifionly__No)+","+context.getResources().getString(R.string.wifionly__Warn)+","+context.getResources().getString(R.string.wifionly__Block),"0,1,2"));
					// The value list starts at -1 for Auto, so Yes Foreground pairs with 2.
					CommonGui.settings.put("runservice", Settings.buildParameterList(Integer.toString(PhoneCore.runService), "2","4",context.getResources().getString(R.string.runservice__Auto)+","+context.getResources().getString(R.string.runservice__No)+","+context.getResources().getString(R.string.runservice__Yes)+","+context.getResources().getString(R.string.runservice__Yes_Foreground),"-1,0,1,2"));
					CommonGui.settings.put("killonexit", Settings.buildParameterList(Boolean.toString(PhoneCore.killOnExit), "0", "4","",""));
					CommonGui.settings.put("enabledirectcalls", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().enableDirectCalls), "2","3",context.getResources().getString(R.string.enabledirectcalls__No)+","+context.getResources().getString(R.string.enabledirectcalls__Check)+","+context.getResources().getString(R.string.enabledirectcalls__Always)+","+context.getResources().getString(R.string.enabledirectcalls__Crossdomain),"0,1,2,3"));

	                // The install time is the time the defaults were written. This happens again
	                // whenever the file is missing, for example after a corrupt file is deleted.
	                CommonGui.settings.put("appinstalltime", Settings.buildParameterList(Long.toString(PhoneCore.currentTime()), "-1", "-1","",""));
					CommonGui.settings.put("lastincalltime", Settings.buildParameterList("0", "-1", "-1","","")) ;
					CommonGui.settings.put("exitnotify", Settings.buildParameterList("true", "-1", "-1","","")) ;

					CommonGui.settings.put("realm", Settings.buildParameterList(PhoneService.getSipStack().realm, "1", "1","","")) ;

	                // The values -1,0,1,2 pair with Default, Adapt, Saver and Running. fine_tune
	                // below uses the same scheme with 7 pairs.
	                CommonGui.settings.put("operation_mode", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().operationMode), "2","4",context.getResources().getString(R.string.operation_mode__Default)+","+context.getResources().getString(R.string.operation_mode__Adapt)+","+context.getResources().getString(R.string.operation_mode__Saver)+","+context.getResources().getString(R.string.operation_mode__Running),"-1,0,1,2"));

	                CommonGui.settings.put("fine_tune", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().fineTune), "2","4",context.getResources().getString(R.string.fine_tune__Default)+","+context.getResources().getString(R.string.fine_tune__Adapt)+","+context.getResources().getString(R.string.fine_tune__Bandwidth)+","+context.getResources().getString(R.string.fine_tune__HighBandwidth)+","+context.getResources().getString(R.string.fine_tune__Cpu)+","+context.getResources().getString(R.string.fine_tune__All)+","+context.getResources().getString(R.string.fine_tune__High),"-1,0,1,2,3,4,5"));

	                CommonGui.settings.put("scheduledwakeup", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().scheduledWakeup), "2","4",context.getResources().getString(R.string.scheduledwakeup__No)+","+context.getResources().getString(R.string.scheduledwakeup__Auto)+","+context.getResources().getString(R.string.scheduledwakeup__Force),"0,1,2"));

					CommonGui.settings.put("offlinechat", Settings.buildParameterList(Integer.toString(PhoneCore.offlineChat), "2","1",context.getResources().getString(R.string.offlinechat__Dsiabled)+","+context.getResources().getString(R.string.offlinechat__Enabled),"0,1"));

	                CommonGui.settings.put("acceptsrvexpire", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().acceptSrvExpire), "2","1",context.getResources().getString(R.string.acceptsrvexpire__No)+","+context.getResources().getString(R.string.acceptsrvexpire__YesContact)+","+context.getResources().getString(R.string.acceptsrvexpire__YesGlobal),"0,1,2"));

					CommonGui.settings.put("ringincall", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().ringInCall), "2","4",context.getResources().getString(R.string.ringincall__No)+","+context.getResources().getString(R.string.ringincall__Only)+","+context.getResources().getString(R.string.ringincall__Yes),"0,1,2"));

					CommonGui.settings.put("beeponconnect", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().beepOnConnect), "2","4",context.getResources().getString(R.string.beeponconnect__Disabled)+","+context.getResources().getString(R.string.beeponconnect__Auto)+","+context.getResources().getString(R.string.beeponconnect__In)+","+context.getResources().getString(R.string.beeponconnect__Out)+","+context.getResources().getString(R.string.beeponconnect__All),"0,1,2,3,4"));

					CommonGui.settings.put("ackforauthrequest", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().ackForAuthRequest), "2","1",context.getResources().getString(R.string.ackforauthrequest__No)+","+context.getResources().getString(R.string.ackforauthrequest__Yes),"0,1"));

					CommonGui.settings.put("canreach_wpvideo", Settings.buildParameterList("-1","-1","-1","",""));

					// keep an already stored value
	                String s1 = Integer.toString(PhoneCore.enableFcm);
	                if(CommonGui.settingsCache!=null && CommonGui.settingsCache.size()>0 && instance != null) {
	                    s1 = getParameter("enablefcm");
	                    if(s1!=null) {
	                        // An empty or null cached value falls back to PhoneCore.enableFcm, so
	                        // enablefcm is never written as "".
	                        if(s1.length() <= 0) s1 = Integer.toString(PhoneCore.enableFcm);
	                    } else s1 = Integer.toString(PhoneCore.enableFcm);
	                }
					CommonGui.settings.put("enablefcm", Settings.buildParameterList(s1, "2","4",context.getResources().getString(R.string.enablefcm__Auto)+","+context.getResources().getString(R.string.enablefcm__No)+","+context.getResources().getString(R.string.enablefcm__YesAuto)+","+context.getResources().getString(R.string.enablefcm__YesDirect)+","+context.getResources().getString(R.string.enablefcm__YesGateway),"-1,0,1,2,3"));

					CommonGui.settings.put("callbackonincomingvideo", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().callbackOnIncomingVideo), "2","8",context.getResources().getString(R.string.callbackonincomingvideo__Auto)+","+context.getResources().getString(R.string.callbackonincomingvideo__No)+","+context.getResources().getString(R.string.callbackonincomingvideo__Yes),"-1,0,1"));

					// The values run 2,1,0, the reverse of the label order.
					CommonGui.settings.put("incomingcalls", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().incomingCalls), "2","4",context.getResources().getString(R.string.incomingcalls__Always)+","+context.getResources().getString(R.string.incomingcalls__Enable)+","+context.getResources().getString(R.string.incomingcalls__Disable),"2,1,0"));

					// The values -1 and -2 pair with the auto and never labels.
					CommonGui.settings.put("holdtypeonhold", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().holdTypeOnHold), "2", "3",context.getResources().getString(R.string.holdtypeonhold__auto)+","+context.getResources().getString(R.string.holdtypeonhold__never)+","+context.getResources().getString(R.string.holdtypeonhold__hold)+","+context.getResources().getString(R.string.holdtypeonhold__otherparty)+","+context.getResources().getString(R.string.holdtypeonhold__both),"-1,-2,2,3,4"));

	                CommonGui.settings.put("video_bandwidth", Settings.buildParameterList("0", "1",  "8","",""));

					CommonGui.settings.put("forcereregister", Settings.buildParameterList(Integer.toString(PhoneCore.Settings().forceReregister), "-1", "-1","",""));

					CommonGui.settings.put("sendchatonenter", Settings.buildParameterList(Boolean.toString(PhoneCore.Settings().sendChatOnEnter), "0", "4","",""));

					CommonGui.settings.put("androidspeaker", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().androidSpeaker), "2", "8",context.getResources().getString(R.string.androidspeaker__yes)+","+context.getResources().getString(R.string.androidspeaker__no),"0,1"));

					// The video sizes come from PhoneCore.Settings(), not from the sip stack
					// instance.
					CommonGui.settings.put("video_width", Settings.buildParameterList(Integer.toString(PhoneCore.Settings().videoWidth), "1", "8","",""));
					CommonGui.settings.put("video_height", Settings.buildParameterList(Integer.toString(PhoneCore.Settings().videoHeight), "1", "8","",""));

					CommonGui.settings.put("enablepresence", Settings.buildParameterList(Integer.toString(PhoneCore.enablePresence), "2", "1",context.getResources().getString(R.string.enablepresence__no)+","+context.getResources().getString(R.string.enablepresence__auto)+","+context.getResources().getString(R.string.enablepresence__always)+","+context.getResources().getString(R.string.enablepresence__must),"0,1,2,3"));

					CommonGui.settings.put("enableblf", Settings.buildParameterList(Integer.toString(PhoneCore.enableBlf), "2", "1",context.getResources().getString(R.string.enableblf__no)+","+context.getResources().getString(R.string.enableblf__auto)+","+context.getResources().getString(R.string.enableblf__always)+","+context.getResources().getString(R.string.enableblf__must),"0,1,2,3"));

					CommonGui.settings.put("blf_list", Settings.buildParameterList("","-1","-1","",""));

					CommonGui.settings.put("autorestart", Settings.buildParameterList(Integer.toString(PhoneCore.autoRestart), "2", "4",context.getResources().getString(R.string.autorestart__No)+","+context.getResources().getString(R.string.autorestart__Yes),"0,1"));

					CommonGui.settings.put("askforwhitelist", Settings.buildParameterList(Integer.toString(PhoneCore.askForWhitelist), "2", "4",context.getResources().getString(R.string.askforwhitelist__No)+","+context.getResources().getString(R.string.askforwhitelist__Yes)+","+context.getResources().getString(R.string.askforwhitelist__Force),"0,1,2"));

					CommonGui.settings.put("isfcmworking", Settings.buildParameterList("true", "-1", "-1","",""));

	                CommonGui.settings.put("lastcallsucceded", Settings.buildParameterList("false", "-1", "-1","",""));
	                CommonGui.settings.put("hasmissedcallnot", Settings.buildParameterList("false", "-1", "-1","",""));
	                CommonGui.settings.put("hasmissedchatnot", Settings.buildParameterList("false", "-1", "-1","",""));

					CommonGui.settings.put("startpage_disp_count", Settings.buildParameterList("0", "-1", "-1","",""));


	                // customizations
					if (PhoneCore.brandId == 39) {
	                    CommonGui.settings.put("countryprefix", Settings.buildParameterList("1", "1", "0", "", ""));
	                }

					// The brand overrides go through saveParameter, so they land in settingsCache,
					// not in CommonGui.settings. They run only when an activity instance exists.
					// Brand 34 does not check applyBrandDefaults, but the other brands do.
					if (PhoneCore.brandId == 34 && instance != null)
					{
						// saveParameter replaces only the value of keys already in the cache. A
						// key missing from the cache is added with "-1","-1" fields instead of the
						// field values from the defaults.
						saveParameter("registerinterval", "60");
						saveParameter("cfgcpuspeed", "3");
						// codec takes a comma-separated list here, not one of the single values
						// offered in its label list.
						saveParameter("codec", "4,1,3,8,5");
						saveParameter("aec_orig", "0");
						saveParameter("denoise_orig", "0");
						saveParameter("plc_orig", "2");
						saveParameter("hardwaremedia", "1");
						saveParameter("codecframecount", "1");
						saveParameter("focusaudio", "1");
						saveParameter("cpualwayspartiallock", "true");
						saveParameter("forcewifi", "3");
					}

					if (PhoneCore.applyBrandDefaults && PhoneCore.brandId == 29 && instance != null)
					{
						saveParameter("aec_orig", "-1");
						saveParameter("codec", "1,2,3,4,8");
					}

					if (PhoneCore.applyBrandDefaults && PhoneCore.brandId == 58 && instance != null)
					{
						saveParameter("dtmfmode", "1");
						saveParameter("aec_orig", "0");
						saveParameter("agc_orig", "0");
						saveParameter("silencesupress", "0");
	                    saveParameter("volumein", "60");
	                    saveParameter("volumeout", "60");
					}

	                if (PhoneCore.applyBrandDefaults && PhoneCore.brandId == 60 && instance != null)
	                {
	                    saveParameter("aec_orig", "0");
	                    saveParameter("denoise_orig", "0");
	                    saveParameter("agc_orig", "0");
	                    saveParameter("silencesupress", "0");
	                    saveParameter("hardwaremedia", "1");
	                }

					if (PhoneCore.applyBrandDefaults && PhoneCore.brandId == 72 && instance != null)
					{
						saveParameter("rejectonvoipbusy", "0");
					}

					// When the display name is empty or equals the SIP username, it is replaced
					// with getEmptyString(), but only if that string is longer than 2 characters.
					// resetSettingsCache is then called after all the overrides above.
					if(instance != null) {
	                    String displayName = getParameter("displayname");
	                    if (displayName==null || displayName.length()<=0 || displayName.equals(getParameter("sipusername"))) {
	                        if (CommonGui.getInstance().getEmptyString().length() > 2) {
	                            saveParameter("displayname", CommonGui.getInstance().getEmptyString());
	                        }
	                    }
						resetSettingsCache();
					}
					logix=100005;

				} else {
					logix=100021;
				}
			}
			// This runs on every call, whether the settings came from the file or from the
			// defaults.
			logix=100022;
			// logging enabled: raise the log level to at least 5
			if (instance!=null && getParameter("log").equals("true")) {
				logix=100023;
				// An unparsable loglevel is read as 5.
				int ll=CommonGui.parseIntFlag(getParameter("loglevel"),5);
				if (ll<5) ll=5;
				saveParameter("loglevel",Integer.toString(ll));
				CommonGui.logLevel=ll;
				// Records when logging was last found on, in PhoneCore.currentTime() units.
				saveParameter("loglastusage", Long.toString(PhoneCore.currentTime()));
			}
			logix=100024;
        	// Reached only when nothing above threw. An exception skips it, and the catch block
        	// only logs.
        	CommonGui.debugEnabled=true;


         } catch (Throwable e) {
             // Every Throwable ends here, with the last logix value in the log message to show
             // where it stopped.
             CommonGui.getInstance().logError(2, "settings InitializeSettings ("+Integer.toString(logix)+")",e);
         }
	}

}
