/*
 * Starts the phone service once the device finishes booting. It does so only when the account
 * settings file exists, the background service is enabled, and a SIP username and password are
 * both non-empty. Settings are loaded first, then read while holding a lock on the shared settings
 * object, and the credentials reach PhoneService as intent extras. The step counter tracks how far
 * the method got, so any caught error is logged with that stage.
 */
package com.obmemex.obmemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class StartOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Last stage reached. For example, a missing "sipusername" entry throws after step 4 and
		// is logged as "runservice onreceive (4)".
		int step=0;
		
		try {
			
			// Other actions are ignored. A null action throws and is logged with step 0.
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				
				CommonGui.getInstance().logMessage("EVENT, runservice signal received, starting phone service",3);
				
				step=1;
				
				// Without the active account settings file, nothing is loaded or started.
				if(CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())) {

					step=2;
					
					Settings.initializeSettings(context);
					
					CommonGui.getInstance().logMessage("EVENT, runservice read settings",3);
					
					step=3;
					
					if(CommonGui.settings!=null ) {
						
						// Holding the settings object's monitor keeps these reads from
						// interleaving with any other code that locks the same object.
						synchronized(CommonGui.settings) {
							
							if(CommonGui.getInstance().enableBackgroundService()) {
								CommonGui.getInstance().logMessage("EVENT, runservice enabled, so try to start it",3);
												
								step=4;
								
								// Only the first value stored under each key is used.
								String sipUsername = CommonGui.settings.get("sipusername").get(0);
								String sipPassword = CommonGui.settings.get("password").get(0);
								
								CommonGui.getInstance().logMessage("EVENT, runservice username: "+ sipUsername,3);
								
								step=5;
								
								if(sipUsername!=null && sipUsername.length()>0 && sipPassword!=null && sipPassword.length()>0) {
									
									CommonGui.getInstance().logMessage("EVENT, runservice SIP account found, starting service",3);
									
									step=6;
									
									// isStartRequested is set only when the SIP stack is not
									// already running.
									if(!PhoneService.isSipStackRunning) {
										PhoneService.isStartRequested=true;
									}
									
						            Intent sIntent = new Intent(context, PhoneService.class);
						            sIntent.putExtra("sipusername", sipUsername);
						            sIntent.putExtra("password", sipPassword);
						            
						            step=7;
						            
						            // From Android 8 on, a service started from the background
						            // must go through startForegroundService. Earlier versions use
						            // startService.
						            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  
						            	
						            	CommonGui.getInstance().logMessage("EVENT, startonboot startForegroundService, starting service",3);
						            	Log.v("MAXBOOT", "EVENT, startonboot startForegroundService, starting service");
						            	
						            	// Set before the start call, so the service sees it as
						            	// soon as it starts.
						            	PhoneService.isRestartForeground=true;
						            	
										// called by reflection so the code also builds against older SDKs
										Method startForegroundServiceIntent = context.getClass().getMethod("startForegroundService", Intent.class);
								    	startForegroundServiceIntent.invoke(context,sIntent);
								    	
				            			CommonGui.getInstance().logMessage("EVENT, startonboot startForegroundService, starting service SUCCEEDED",3);
				            			Log.v("MAXBOOT", "EVENT, startonboot startForegroundService, starting service SUCCEEDED");
								    	
							    	} else {
							    		
							    		CommonGui.getInstance().logMessage("EVENT, startonboot startService, starting service",3);
						            	Log.v("MAXBOOT", "EVENT, startonboot startService, starting service");
								    	
							    		context.startService(sIntent);
							    	}
						            
						            step=8;
								
								}
							}
						}
	
					}
				}
			}
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2,"runservice onreceive ("+Integer.toString(step)+")", err);
		}
	}


}
