/*
 * NativeCallReceiver handles two telephony broadcasts. For PHONE_STATE, when the
 * rejectphoneonvoipbusy parameter is "1", it can put the VoIP call on hold (autohold 1 or 3) and,
 * while a VoIP call is in progress, ends a ringing native call through reflection in endCall. For
 * NEW_OUTGOING_CALL, it either lets the system place the call, re-dials natively with itself
 * disabled for 1500 ms, or cancels the call and opens NativeCall. That choice depends on
 * dialerintegration, connectivity, the allow and block prefix filters and the wifi-only setting.
 * setResultData(null) cancels the outgoing call the system was about to place.
 */
package com.obmemex.obmemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeCallReceiver extends BroadcastReceiver {

    /**
     * Reset to true for each outgoing call; the allow filter, block filter and wifi-only check can
     * only turn it false, except that an allow match turns it back true.
     */
    private boolean allowCall = true;
    /**
     * Rebuilt from SettingsCache on each broadcast and cleared at the end, so no filter state is
     * carried between calls.
     */
    private List<String> allowList = null;
    private List<String> denyList = null;
    private Handler timerHandler = null;
	/**
	 * Re-enables the receiver 1500 ms after this receiver has placed a native call itself.
	 */
	private Runnable enableTimer = new Runnable() {
		@Override
		public void run()
		{
		try {
			// enable call receiver after 1500 millisec
			CommonGui.getInstance().enableNativeCallReceiver();
                   } catch (Throwable e) {
                      CommonGui.getInstance().logError(2, "NativeCallReceiver 2 on timer run", e);
                   }
		}
	};
	

    /**
     * Ends the active native call by reflection: it gets the object returned by TelephonyManager's
     * hidden getITelephony and calls its endCall. It returns true only if both invocations
     * complete. It returns false after a log line when the manager or the interface is null, or
     * when anything throws. getDeclaredMethod throws NoSuchMethodException when a method is
     * absent, so that case also lands in the catch.
     */
    private static boolean endCall(Context ctx){
		try {
			 TelephonyManager telMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			 if (telMgr==null) {
				 CommonGui.getInstance().log(2, "ERROR, NativeCallReceiver EndCall telephonyManager is NULL");
				 return false;
			 }
			 Class c = Class.forName(telMgr.getClass().getName());
			 Method m = c.getDeclaredMethod("getITelephony");
			 if (m==null) {
				 CommonGui.getInstance().log(2, "ERROR, NativeCallReceiver EndCall methodGetITelephony is NULL");
				 return false;
			 }
			 // The method is not public, so access must be forced before invoke.
			 m.setAccessible(true);
			 Object telephonyService = m.invoke(telMgr);
			 if (telephonyService==null) {
				 CommonGui.getInstance().log(2, "ERROR, NativeCallReceiver EndCall telephonyInterface is NULL");
				 return false;
			 }
			 c = Class.forName(telephonyService.getClass().getName());
			 m = c.getDeclaredMethod("endCall");
			 m.invoke(telephonyService);
			 return true;
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "NativeCallReceiver EndCall", e);
		}
		return false;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
        CommonGui.getInstance().log(1, "EVENT, nativecall onReceive: " + intent.getAction());
        // Any action other than these two is ignored.
        if(!intent.getAction().equals("android.intent.action.PHONE_STATE")){
                    if(!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                        return;
                    }
        } else {
            CommonGui.getInstance().log(1, "EVENT, nativecall received state: " + TelephonyManager.EXTRA_STATE_IDLE);
            // The phone-state handling is off unless this parameter is exactly "1".
            String rejectQuery = PhoneCore.getInstance().getStringParameter("rejectphoneonvoipbusy", "");
            if (rejectQuery==null || !rejectQuery.equals("1")) {
                CommonGui.getInstance().log(1, "EVENT, nativecall received skip because rejectphoneonvoipbusy is: " + rejectQuery);
                return;
            }

            int autohold = PhoneCore.getInstance().getIntParameter("autohold",0);
            // Hold is attempted on every phone-state broadcast, idle included, and before the
            // in-call check below.
            if (autohold==1 || autohold==3) {
                if (PhoneService.instance == null) {
                    CommonGui.getInstance().log(2, "ERROR, nativecall received, cannot handle autohold because PhoneService instance is NULL");
                    return;
                }
                if (PhoneService.instance.sipStack == null) {
					CommonGui.getInstance().log(2, "ERROR, nativecall received, cannot handle autohold because PhoneService.sipStack instance is NULL");
					return;
				}
                boolean result =  PhoneService.instance.sipStack.setHold(true);
                CommonGui.getInstance().log(3, "EVENT, nativecall received, put on hold VoIP call, because auothold: " + Integer.toString(autohold) + "; succeded: "+Boolean.toString(result));
            }

            if (PhoneService.instance == null) {
				CommonGui.getInstance().log(2, "ERROR, nativecall received skip because PhoneService instance is NULL");
				return;
			}
            // Rejection applies only while a VoIP call is in progress.
            if (!PhoneService.instance.isInCall()) {
				CommonGui.getInstance().log(1, "EVENT, nativecall received skip because IsInCall is false");
				return;
			}

			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state==null || state.length()<=0) {
				CommonGui.getInstance().log(2, "ERROR, NativeCallReceiver onReceive PHONE_STATE, invalid state");
				return;
			}
			// Only RINGING acts; idle and off-hook states are accepted without action.
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) { //CALL_STATE_IDLE
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) { //CALL_STATE_OFFHOOK

            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) { //CALL_STATE_RINGING
                String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                CommonGui.getInstance().log(1, "EVENT, Reject native call on VoIP busy from: " + incomingNumber);

				boolean result = endCall(context);
				if (!result) CommonGui.getInstance().log(2, "ERROR, Reject native call on VoIP busy from FAILED");
            }
            setResultData(null);
            return;
        }

        allowCall = true;
        // The number the user dialed.
        String number = intent.getExtras().getString(
                        "android.intent.extra.PHONE_NUMBER");
        
        // Emergency numbers return without touching the result, so the system places them
        // unchanged.
        if (number.equals("911") || number.equals("112") || PhoneNumberUtils.isEmergencyNumber(number)) {
			CommonGui.getInstance().logMessage("EVENT, NativeCallReceiver exclude because emergency number: "+number, 3);
			return;
		}

        CommonGui.getInstance().logMessage("EVENT, NativeCallReceiver onReceive, number: " + number, 5);

        final String phonenumber;
        if (number != null && number.trim().length() > 0) {
        	String dialerOption = CommonGui.getInstance().getParameter("dialerintegration");
            // Falls back to a native call when integration is off ("0" or "false"), the device is
            // offline or VoIP is unavailable. The receiver is disabled so that its own ACTION_CALL
            // is not intercepted. The original broadcast is cancelled so the call is not placed
            // twice.
            if (dialerOption.equals("0") || dialerOption.equals("false") || !CommonGui.isOnline() || !PhoneCore.getInstance().isVoipAvailable()) {
            	// place the call natively while the receiver is disabled
            	CommonGui.getInstance().disableNativeCallReceiver();

            	String uri = "tel:" + number;
            	Intent callIntent = new Intent(Intent.ACTION_CALL);
            	callIntent.setData(Uri.parse(uri));
            	callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	MyApplication.getAppContext().startActivity(callIntent);

            	try {
            		if (timerHandler==null) timerHandler = new Handler();
            		timerHandler.removeCallbacks(enableTimer);
            		timerHandler.postDelayed(enableTimer, 1500);
            	} catch (Throwable te) {
            		CommonGui.getInstance().logError(3, "NativeCallReceiver StartEnableReceiverTimer", te);
            	}
            	setResultData(null);
            	return;
            } else {
            	// Trimmed and stripped of dashes: " 555-1234 " becomes "5551234".
            	phonenumber = number.trim().replace("-", "");
                // if the user want to allow/deny only outgoing call with a filter
                String c = phonenumber;
            		// The allow filter applies only when it is non-empty and contains no "*". A
            		// trailing comma is dropped before splitting, so "00,36," gives ["00","36"].
            		if (SettingsCache.nativeFilterAllow!=null && SettingsCache.nativeFilterAllow.length()>0 && SettingsCache.nativeFilterAllow.indexOf("*")<0) {
            			String[] allow = null;
            			if(SettingsCache.nativeFilterAllow.endsWith(",")) {
            				allow = SettingsCache.nativeFilterAllow.substring(0, SettingsCache.nativeFilterAllow.length() - 1).split(",");
            			} else {
            				allow = SettingsCache.nativeFilterAllow.split(",");
            			}

        		        allowList = new ArrayList<String>(Arrays.asList(allow));
        		        for (int i=0; i<allowList.size(); i++) {
        		        	if (allowList.get(i)==null || allowList.get(i).trim().length()<=0) allowList.remove(i);
        		        }
        		        
        		        // Finds the first character that CommonGui.isInteger accepts, scanning no
        		        // further than the second-to-last character. If none is found before that
        		        // point, the index falls back to 0.
        		        int index=0;
        		        while(index < c.length()-1 && !CommonGui.isInteger(c.substring(index, index+1))) {
        		        	index++;
        		        }
        		        if (index >= c.length()-1) index = 0;

        		        // With a non-empty allow list, the call is allowed only if some entry's
        		        // first occurrence starts at that index. Example: if c is "003612" and the
        		        // index is 0, entry "00" matches (indexOf 0) but "36" does not (indexOf
        		        // 2).
        		        if (allowList.size()>0) {
        		        	allowCall = false;
        		        	for (int i=0; i<allowList.size(); i++) {
        		        		if (c.indexOf(allowList.get(i).trim())==index) {
        		        			allowCall = true;
        		        		}
        		        	}
        		        }
        		    }
	            // The block filter uses the same parsing and index rule. It runs after the allow
	            // filter, so a block match wins over an allow match.
	            if(SettingsCache.nativeFilterBlock!=null && SettingsCache.nativeFilterBlock.length()>0 && SettingsCache.nativeFilterBlock.indexOf("*")<0) {
	            	String[] deny = null;
	            	if(SettingsCache.nativeFilterBlock.endsWith(",")) {
	            		deny = SettingsCache.nativeFilterBlock.substring(0, SettingsCache.nativeFilterBlock.length() - 1).split(",");
	        		} else {
	        			deny = SettingsCache.nativeFilterBlock.split(",");
	        		}
	        		denyList = new ArrayList<String>(Arrays.asList(deny));
	        		for (int i=0; i<denyList.size(); i++) {
	        			if (denyList.get(i)==null || denyList.get(i).trim().length()<=0) denyList.remove(i);
	        		}
	        		        
			        int index=0;
			        while(index < c.length()-1 && !CommonGui.isInteger(c.substring(index, index+1))) {
			        	index++;
			        }
			        if (index >= c.length()-1) index = 0;
	
			        if (denyList.size()>0) {
			        	for (int i=0; i<denyList.size(); i++) {
			        		if (c.indexOf(denyList.get(i).trim())==index) {
			        			allowCall = false;
			        		}
			        	}
			        }
	            }
	            // With wifi-only set and no Wi-Fi, the call is not taken over.
	            if (SettingsCache.integrateIfWifiOnly.equals("true") && !CommonGui.isWifiConnected(MyApplication.getAppContext())) {
                	allowCall = false;
                }
	            
	            // Returning without setResultData lets the system dialer place the call as dialed.
	            if(!allowCall) { 
                	return;
                } else {
                	// Takes the call over: it opens NativeCall with the cleaned number and then
                	// cancels the original outgoing call.
                	Intent intent1 = new Intent(MyApplication.getAppContext(), NativeCall.class);
					intent1.putExtra("callednumber", phonenumber.trim());
					intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent1.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					MyApplication.getAppContext().startActivity(intent1);

					setResultData(null);
                }
            }
        } else {
        	// A blank number is cancelled outright.
        	setResultData(null);
        	return;
        }
    	} catch (Throwable e) {
    		CommonGui.getInstance().logError(2, "NativeCallReceiver onReceive", e);    		
        }
    	// cleanup objects
    	try { if (allowList!=null) allowList.clear(); allowList=null; } catch (Throwable e) {}
    	try { if (denyList!=null) denyList.clear(); denyList=null; } catch (Throwable e) {}
    }

}
