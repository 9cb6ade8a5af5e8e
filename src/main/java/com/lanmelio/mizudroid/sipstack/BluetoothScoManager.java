/*
 * Controls the Bluetooth SCO audio link through AudioManager. setContext is invoked by the base
 * factory on creation and fetches the AudioManager and the default adapter. setBluetoothSco
 * records the requested state in targetScoOn and starts or stops the link. Once registerReceiver
 * has been called, the broadcast receiver applies targetScoOn as the routing flag and records the
 * confirmed link state in scoOn. isBluetoothAvailable reports whether a bonded, audio-capable
 * device exists and SCO is usable off-call.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Set;

@TargetApi(8)
public class BluetoothScoManager extends AudioRouteManager
{	
    
	/**
	 * Confirmed link state; only the receiver changes it, on CONNECTED or DISCONNECTED, and other
	 * states leave it as it was.
	 */
	boolean scoOn = false;
	AudioManager audioManager;
	protected BluetoothAdapter adapter;
    
	@Override
	public final void setContext(Context context)
	{
	    super.setContext( context);
	    // This relies on super.setContext having stored the context first.
	    audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // If no adapter can be obtained, adapter stays null and isBluetoothAvailable returns
        // false.
        if (adapter == null)
            try
            {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            catch(Exception e)
            {
        	PhoneCore.getInstance().log(5, "EVENT,bluetooth Cant get default bluetooth adapter ", e);
            }
	 }
	
	/**
	 * Last requested state; the receiver reads it so that a state broadcast applies the newest
	 * request.
	 */
	boolean targetScoOn = false;
	@Override
	public final void setBluetoothSco(boolean on)
	{
	    boolean previousTarget = targetScoOn;
	    targetScoOn = on;
 	    // Starting or stopping the link only happens when the request differs from the confirmed
 	    // state or from the previous request; otherwise only the routing flag is aligned.
 	    if(on!=scoOn || on!=previousTarget)
	    {
		if(on)
		{
		    PhoneCore.getInstance().log(5, "EVENT,bluetooth BT SCO on >>>", false);
		    // Starting is asynchronous: scoOn keeps its old value until the receiver sees
		    // CONNECTED, and the routing flag is set there.
		    audioManager.startBluetoothSco();
		}
		else
		{
		    PhoneCore.getInstance().log(5, "EVENT,bluetooth BT SCO off >>>", false);
		    // The routing flag is cleared before the link is stopped; scoOn changes only when the
		    // receiver later sees DISCONNECTED.
		    audioManager.setBluetoothScoOn(false);
		    audioManager.stopBluetoothSco();
		}
	    }
	    else if(on != audioManager.isBluetoothScoOn())
		audioManager.setBluetoothScoOn(on);
	}

	@Override
	public final boolean isBluetoothAvailable() 
	{
 		if(this.adapter==null)
 		    return false;

 		boolean availdevice = false;

		// Bonded devices are checked only when the adapter is enabled, so a disabled adapter
		// leaves availdevice false.
		boolean enabled = adapter.isEnabled();
// if bluetooth enabled, i can search for bluetooth devices
		if (enabled)
		{
		    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

		    for(BluetoothDevice bt : pairedDevices) 
		    {	
			BluetoothClass btclass = bt.getBluetoothClass();
			if (btclass!=null)
			{
			    int bluedeviceclass = btclass.getDeviceClass();
	// accept any rendering device, a wearable headset, a hands-free device or car audio
			    if (btclass.hasService(BluetoothClass.Service.RENDER) || bluedeviceclass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || bluedeviceclass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || bluedeviceclass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
			    {
		    		availdevice = true;
		    		break;
	    		    }
			}
		    } // end of set loop
		} // else: Seems bluetooth is off

		// Even with a matching device, the platform must also support SCO off-call for the result
		// to be true.
		boolean available = availdevice && audioManager.isBluetoothScoAvailableOffCall();
		PhoneCore.getInstance().log(5, "EVENT,bluetooth Can I do BT ? " + available, false);

		return available;
	}

	private BroadcastReceiver scoReceiver = new BroadcastReceiver() 
    {
    	@Override
		public final void onReceive(Context context, Intent intent) 
        {
	    	String action = intent.getAction();
PhoneCore.getInstance().log(5, "EVENT,bluetooth BT SCO state changed !!! ", false);
			// Check if the notification refers to the state of SCO audio link
	    	if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) 
            {
				// A missing extra reads as SCO_AUDIO_STATE_ERROR, which leaves scoOn unchanged.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
				
PhoneCore.getInstance().log(5, "EVENT,bluetooth BT SCO state changed : " + state + " target is " + targetScoOn, false);
				// The routing flag is re-applied on every SCO state broadcast, whatever the state.
				audioManager.setBluetoothScoOn(targetScoOn);
				
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) 
                {
					scoOn = true;
				}
				else if(state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) 
                {
					scoOn = false;
                }
			}
		}
	};
	
	/**
	 * Registers BroadcastReceiver to track SCO audio state changes
	 */
	@Override
	public final void registerReceiver()
    {
        PhoneCore.getInstance().log(5, "EVENT,bluetooth Register BT media receiver", false);
        // Must follow setContext; scoOn is only tracked while this receiver is registered.
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
	}

	
	/**
	 * Unregisters the SCO audio state receiver
	 */
	@Override
	public final void unregisterReceiver()
    {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; here it
        // is only logged, so a second call has no further effect.
        try {
    	    PhoneCore.getInstance().log(5, "EVENT,bluetooth Unregister BT media receiver", false);
			context.unregisterReceiver(scoReceiver);
		}
		catch (Exception e) 
        {
			PhoneCore.getInstance().log(5, "EVENT,bluetooth Failed to unregister media state receiver", e);
		}
	}
}
