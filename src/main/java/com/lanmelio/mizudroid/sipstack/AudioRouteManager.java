/*
 * Picks one audio-route implementation per process by platform API level and shares it as a
 * singleton. From level 14 it uses Api14Compat, from level 8 BluetoothScoManager, and otherwise
 * LegacyRouteManager. The first create call fixes both the instance and its Context. Later calls
 * return the same object and ignore the Context they pass in.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

public abstract class AudioRouteManager 
{
	private static AudioRouteManager instance;
	protected Context context;
	protected AudioRouteListener listener;
	
	protected AudioRouteManager(){}
	public static AudioRouteManager create(Context context) 
    {
        if (instance == null) 
        {
        	// For example, sdkVersion 10 fails the first test and passes the second, which gives
        	// BluetoothScoManager.
        	instance = PhoneCore.sdkVersion() >= 14 ? new Api14Compat() : PhoneCore.sdkVersion() >= 8 ?  new BluetoothScoManager() : new LegacyRouteManager();
            if(instance!=null)
            	instance.setContext(context);
        }
        return instance;
    }

	protected void setContext(Context context)
    {
        this.context = context;
	}
	
	public abstract void setBluetoothSco(boolean on);
	public abstract boolean isBluetoothAvailable();

	public abstract void registerReceiver();
	public abstract void unregisterReceiver();

	/**
	 * This only drops the listener reference; it does not touch any registered broadcast receiver.
	 */
	public final void clearListener()
	{
	    listener = null;
	}
	
    /**
     * A listener of audio route updates
     */
    public interface AudioRouteListener 
    {
    }
   
}
