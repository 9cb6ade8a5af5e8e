/*
 * NativeCall is a dialog-sized activity that NativeCallReceiver opens with a callednumber extra
 * when it takes over a dialed number. The user can place the call through the app
 * (handleCallbackMode, which leads to the Call activity or a callback dialog) or hand it back to
 * the system dialer (startNativeCall). The dialerintegration parameter "2" or "3" makes that
 * choice automatically in onCreate. Around a native call the receiver is disabled, and finishTimer
 * re-enables it 1500 ms later, so the re-dialed number is not intercepted again. The lifecycle
 * methods keep PhoneCore.nativeCallVisible true only while the screen is created, restarted or
 * resumed.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class NativeCall extends MyBaseActivity
{
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this activity, so a
     * newer instance is not wiped by an older one's destroy.
     */
    public static NativeCall instance = null;

    /**
     * Context used by startCallActivity; it is assigned in onCreate after setContentView.
     */
    NativeCall activity = null;
    /**
     * Cleared to "" after each use, so a second tap passes an empty number instead of dialing
     * again.
     */
    private String calledNumber = "";
    private Handler timerHandler = null;
    /**
     * True once the choice dialog is shown; the click handlers and onCreate check it so the
     * activity is not finished underneath the dialog, which then finishes the activity itself.
     */
    private boolean choicePending = false;

    /**
     * Runs 1500 ms after a native call starts: it first re-enables NativeCallReceiver and then
     * closes this screen.
     */
    private Runnable finishTimer = new Runnable() {
		@Override
		public void run()
		{
			try {
				// enable call receiver after 1500 millisec
				CommonGui.getInstance().enableNativeCallReceiver();
				// finish the native view
				finish();
		    } catch (Throwable e) {
		       CommonGui.getInstance().logError(2, "nativecall 2 on timer run", e);
		    }
		}
	};

    /**
     * Disabling the receiver before ACTION_CALL stops NativeCallReceiver from catching this same
     * outgoing call. removeCallbacks keeps at most one pending timer, so repeated calls restart
     * the 1500 ms delay rather than stacking finishes. A failure to start the call is logged and
     * skips the timer.
     */
    public final void startNativeCall(String number) {
        try {
			CommonGui.getInstance().disableNativeCallReceiver();

			String uri = "tel:" + number;
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
			
			try {
				if (timerHandler==null) timerHandler = new Handler();
				timerHandler.removeCallbacks(finishTimer);
				timerHandler.postDelayed(finishTimer, 1500);
			} catch (Throwable te) {
				CommonGui.getInstance().logError(3, "nativecall StartEnableReceiverTimer", te);
			}
        } catch (Throwable e) {
        	CommonGui.getInstance().logError(2, "nativecall InitiateNativeCall", e);
        }
    }

    /**
     * Chooses between a direct VoIP call and a callback from SettingsCache.callbackMode: "0" calls
     * directly; "1" calls directly on Wi-Fi, shows the callback dialog when offline and otherwise
     * asks the user; "2" uses callback only when offline; "3" calls directly only on Wi-Fi; "4"
     * always uses callback; any other value calls directly. The callback dialog appears only if
     * PhoneFragment.instance exists; otherwise that branch does nothing.
     */
    public final void handleCallbackMode(String number) {
        try {
        	CommonGui.getInstance().log(5, "EVENT, nativecall HadleCallback onclick number: "+number);

        	// If neither a callback URI of four or more characters nor an access number of two or
        	// more is configured, the call is made directly whatever the mode. Example:
        	// callbackUri "" and access number "1" leads to startCallActivity.
        	if (SettingsCache.callbackUri == null || SettingsCache.callbackUri.length()<4) {
        		if (SettingsCache.callbackAccessNumber == null || SettingsCache.callbackAccessNumber.length()<2) {
    	    	    startCallActivity(number);
    	    	    return;
        		}
        	}

        	if (SettingsCache.callbackMode.equals("0")) {
        		startCallActivity(number);
        	} else if (SettingsCache.callbackMode.equals("1")) {
    	    	if (CommonGui.isWifiConnected(this)) {
        	        startCallActivity(number);
    	    	} else {
    	    		if (!CommonGui.isOnline()) {
    	    			if (PhoneFragment.instance != null)	PhoneFragment.instance.showCallbackDialog(number, PhoneFragment.tabAct);
    	    		} else {
    	    			// Final copy of the number for the dialog's click listener to capture.
    	    			final String number2 = number;

    	    	        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
    	    	        alertDialogBuilder2.setTitle(getResources().getString(R.string.callback_msg2));
    	    	        alertDialogBuilder2.setItems(new CharSequence[]{getResources().getString(R.string.call_method_1), getResources().getString(R.string.call_method_2)}, new DialogInterface.OnClickListener() {
    	    	           @Override
						public void onClick(DialogInterface dialog, int which) {
    	    	        	   CommonGui.getInstance().log(5, "EVENT, contactdetails HadleCallback choicelist onclick");
    	    	        	   // Item 0 is the direct VoIP call and item 1 the callback; either
    	    	        	   // choice then closes this activity.
    	    	        	   if (which == 0) {
    	    	        		   startCallActivity(number2);
    	    	        	   } else if (which == 1) {
    	    	        		   if (PhoneFragment.instance != null)	PhoneFragment.instance.showCallbackDialog(number2, PhoneFragment.tabAct);
    	    	        	   }
    	    	        	   finish();
    	    	           }
    	    	        });
    	    	        // Dismissing the list without choosing also closes the activity, so it is
    	    	        // never left open with no pending choice.
    	    	        alertDialogBuilder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	    	           @Override
						public void onCancel(DialogInterface dialog) {
    	    	        	   finish();
    	    	           }
    	    	        });
    	    	        AlertDialog alertDialog2 = alertDialogBuilder2.create();
    	    	        // Set before show() because the caller checks choicePending right after
    	    	        // this method returns to decide whether to finish.
    	    	        choicePending = true;
    	    	        alertDialog2.show();
    	    	    }
    	    	}
        	} else if (SettingsCache.callbackMode.equals("2")) {
        		// Mode "2" uses callback only when offline. When online, it calls directly.
        		if (!CommonGui.isOnline()) {
        			if (PhoneFragment.instance != null)	PhoneFragment.instance.showCallbackDialog(number, PhoneFragment.tabAct);
    			} else {
    				startCallActivity(number);
    			}
        	} else if (SettingsCache.callbackMode.equals("3")) {
	    	    if (CommonGui.isWifiConnected(this)) {
    	    		startCallActivity(number);
	    	    } else {
    	    		if (PhoneFragment.instance != null)	PhoneFragment.instance.showCallbackDialog(number, PhoneFragment.tabAct);
	    	    }
        	} else if (SettingsCache.callbackMode.equals("4")) {
        		if (PhoneFragment.instance != null)	PhoneFragment.instance.showCallbackDialog(number, PhoneFragment.tabAct);
        	} else {
	    	    startCallActivity(number);
        	} 
        } catch (Throwable e) {
        	CommonGui.getInstance().logError(2, "nativecall HandleCallabckMode", e);
        }
    }

    /**
     * Opens the in-app Call activity as an outgoing call for the number; handleCallbackMode and
     * the choice dialog reach the VoIP path through here.
     */
    public final void startCallActivity(String number) {
        try {
        	CommonGui.getInstance().log(4, "EVENT, nativecall StartCallActivity number: "+number);
	        Intent callIntent = new Intent(activity, Call.class);
	    	callIntent.putExtra("number", number);
	    	callIntent.putExtra("type", "outgoing");
	    	startActivity(callIntent);
        } catch (Throwable e) {
        	CommonGui.getInstance().logError(2, "nativecall StartCallActivity", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "nativecall onConfigurationChanged", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);

            // Published before the layout is built, so other code can reach this activity even if
            // a later step throws.
            instance = this;

            // requestWindowFeature must come before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            CommonGui.getInstance().setCurrentTheme(this, "");
            setContentView(R.layout.native_call);
            CommonGui.setActivityScreenOrientation(this);
            // Spans the full width but only the height of its content, so the screen looks like a
            // dialog.
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            activity = this;

            CommonGui.getInstance().logMessage("EVENT, nativecall created", 5);

            PhoneCore.nativeCallVisible = true;

            LinearLayout optionBar1 = (LinearLayout)findViewById(R.id.layout_call_android);
            CommonGui.getInstance().setLinearLayoutSelector(this, optionBar1, 0);

            LinearLayout optionBar2 = (LinearLayout)findViewById(R.id.layout_call_native);
            CommonGui.getInstance().setLinearLayoutSelector(this, optionBar2, 0);

            final TextView caller1 = (TextView)findViewById(R.id.android_caller);
            final TextView number1 = (TextView)findViewById(R.id.android_number);
            final TextView caller2 = (TextView)findViewById(R.id.native_caller);
            final TextView number2 = (TextView)findViewById(R.id.native_number);
            final CheckBox wifiOnly = (CheckBox)findViewById(R.id.wifi_only);

                Bundle extras = getIntent().getExtras();
                if(extras != null){
                    calledNumber = extras.getString("callednumber");
                }
                // Without a number there is nothing to offer: the activity finishes and returns
                // before any click listener is attached.
                if(calledNumber != null && calledNumber.length() > 0){
                    caller1.setText(getResources().getString(R.string.nativecall_text1)+" "+SettingsCache.appName);
                    number1.setText(getResources().getString(R.string.nativecall_text2)+" "+calledNumber);
                    caller2.setText(getResources().getString(R.string.nativecall_text3));
                    number2.setText(getResources().getString(R.string.nativecall_text2)+" "+calledNumber);
                    // Presets the checkbox from the stored wifi-only setting; only the exact
                    // string "true" checks it.
                    if(SettingsCache.integrateIfWifiOnly.equals("true")){
                    	wifiOnly.setChecked(true);
                    }
                } else {
                    finish();
                    CommonGui.getInstance().logMessage("ERROR, nativecall no calledNumber", 3);
                    return;
                }

            // VoIP option. The number is handed off first and then cleared, and the checkbox state
            // is stored as integrateifwifionly on every tap.
            optionBar1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, nativecall onCreate android onclick");
                    // Stamps the last user action time 100 units ahead of the current PhoneCore
                    // time.
                    PhoneService.lastUserActionTime = PhoneCore.getCurrentTime() + 100;
                    handleCallbackMode(calledNumber);
                    calledNumber = "";
                    if(wifiOnly.isChecked()){
                    	CommonGui.getInstance().saveParameter("integrateifwifionly", "true");
                    } else {
                    	CommonGui.getInstance().saveParameter("integrateifwifionly", "false");
                    }
                    // If handleCallbackMode opened the choice dialog, the dialog's handlers finish
                    // the activity instead.
                    if (!choicePending) finish();
                }
            });

            // Native option: no finish() here, because startNativeCall's timer closes the activity
            // after 1500 ms.
            optionBar2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, nativecall onCreate native onclick");
                    startNativeCall(calledNumber);
                    if(wifiOnly.isChecked()){
                    	CommonGui.getInstance().saveParameter("integrateifwifionly", "true");
                    } else {
                    	CommonGui.getInstance().saveParameter("integrateifwifionly", "false");
                    }
                    calledNumber = "";
                }
            });

            // Value "2" takes the VoIP path and "3" the native path without showing the choices;
            // any other value leaves the screen up for the user.
            String dialerOption = CommonGui.getInstance().getParameter("dialerintegration");
            if (dialerOption.equals("2")){
                handleCallbackMode(calledNumber);
                calledNumber = "";
                if (!choicePending) finish();
            } else if (dialerOption.equals("3")){
            	startNativeCall(calledNumber);
            	calledNumber = "";
                finish();
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "create nativecall", e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Cleared only if no newer NativeCall has replaced the static reference.
            if(instance == this)instance = null;

            CommonGui.getInstance().logMessage("EVENT, nativecall destroyed", 5);
            // Pause, stop and destroy set the flag false; create, restart and resume set it true.
            PhoneCore.nativeCallVisible = false;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "nativecall destroy", e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            PhoneCore.nativeCallVisible = false;

            CommonGui.getInstance().logMessage("EVENT, nativecall paused", 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "nativecall pause", e);
        }
    }

    @Override
    protected void onRestart() {
        try {
            super.onRestart();
            PhoneCore.nativeCallVisible = true;

            CommonGui.getInstance().logMessage("EVENT, nativecall restarted", 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "nativecall restart", e);
        }
    }

    @Override
    protected void onResume()
    {
        try {
            super.onResume();
            PhoneCore.nativeCallVisible = true;

            CommonGui.getInstance().logMessage("EVENT, nativecall resumed", 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "nativecall resume", e);
        }
    }

    @Override
    protected void onStop()
    {
        try {
            super.onStop();
            PhoneCore.nativeCallVisible = false;

            CommonGui.getInstance().logMessage("EVENT, nativecall stopped", 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "nativecall stop", e);
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Forwards memory pressure to the running service, tagged with this screen's name.
        if (PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level, "nativecall");
    }

    @Override
    public void onUserInteraction(){ //occurs only when ACTIVITY has foreground
        try {
            PhoneService.lastScreenOnTime = PhoneCore.getCurrentTime();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "nativecall onUserInteraction", e);
        }
    }

}
