/*
 * Counterpart of the plain base activity for support-library FragmentActivity screens: onCreate
 * and onSaveInstanceState catch and log any Throwable from the super call, and onCreate installs a
 * process-wide default uncaught-exception handler.
 */
package com.obmemex.obmemex;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class MyBaseFragmentActivity extends FragmentActivity
    {

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        try
            {
            super.onCreate(savedInstanceState);
            // Replaces the default handler for every thread each time a subclass is created; it
            // logs the message and stack trace under its own prefix and does not call the handler
            // it replaces.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("Alert", "MyBaseFragmentActivity Global Exception Found " + ex.getMessage()+" "+PhoneCore.getStackTraceString(ex));
                    }
                });
            }
        catch(Throwable t){ Log.e("EXCEPTION", "FRAGMENTACTIVITY onCreate", t); }
        }

    @Override
    protected void onSaveInstanceState(Bundle outState)
        {
        try
            {
            super.onSaveInstanceState(outState);
            }
        catch(Throwable t){ Log.e("EXCEPTION", "FRAGMENTACTIVITY onSaveInstanceState", t); }
        }

    }
