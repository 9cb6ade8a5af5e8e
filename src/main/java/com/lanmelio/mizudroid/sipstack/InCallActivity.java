package com.lanmelio.mizudroid.sipstack;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.MyBaseActivity;

/**
 * Keeps the screen on and visible over the lock screen during a call, and blanks the content view
 * while the proximity sensor reports something near.
 */
public class InCallActivity extends MyBaseActivity implements SensorEventListener
{
    private SensorManager sensorManager;
    private Sensor sensor;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            // If the device has no proximity sensor, getDefaultSensor returns null, so
            // registration does not deliver events and the content stays visible.
            sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            // The window flags are added after the sensor registration, so an exception thrown
            // there skips them and the activity is not shown over the lock screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception ex)
        {
            CommonGui.getInstance().logError(2,"InCallActivity onCreate",ex);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        try
        {
            // If super.onDestroy throws, the listener is never unregistered, because both calls
            // share one try block.
            super.onDestroy();

            sensorManager.unregisterListener(this);
        }
        catch (Exception ex)
        {
            CommonGui.getInstance().logError(2,"InCallActivity onDestroy",ex);
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        try
        {
            Window w = getWindow();
            // These are the same params object that setAttributes applies below, so changes to its
            // flags take effect only through that call.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The first child of the content frame is the layout set by the activity; it is null
            // if no layout was set, and the catch below then logs the exception.
            View view = ((ViewGroup)w.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            // Readings above 4 count as far. Many sensors report only 0 or their maximum range, so
            // for example a value of 5 shows the view and 0 hides it.
            if ( event.values[0] > 4 )
            {
            	CommonGui.getInstance().log(5, "EVENT,proximity on");
            	params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            	view.setVisibility(View.VISIBLE);
        	}
            else
            {
            	CommonGui.getInstance().log(5, "EVENT,proximity off");
            	// When something is near, the status bar is hidden and the content is made
            	// invisible, so a cheek touch lands on a blank screen.
            	params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            	view.setVisibility(View.INVISIBLE);
        	}
            w.setAttributes(params);
        }
        catch (Exception ex)
        {
            CommonGui.getInstance().logError(2,"InCallActivity onSensorChanged",ex);
        }
    }
}
