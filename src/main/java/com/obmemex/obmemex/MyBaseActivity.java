/*
 * Base activity that wraps onCreate and onSaveInstanceState in try blocks, so a Throwable from the
 * framework call is written to the Android log instead of propagating. onCreate also installs a
 * process-wide default handler for uncaught exceptions.
 */
package com.obmemex.obmemex;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class MyBaseActivity extends Activity
    {

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        try
            {
            super.onCreate(savedInstanceState);
            // Every subclass creation installs a fresh handler for all threads; it only logs the
            // message and stack trace, and the previous default handler is neither kept nor
            // called.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("Alert", "Global Exception Found " + ex.getMessage() + " " + PhoneCore.getStackTraceString(ex));
                    }
                });
            }
        catch(Throwable t){ Log.e("EXCEPTION", "ACTIVITY onCreate", t); }
        }

    @Override
    protected void onSaveInstanceState(Bundle outState)
        {
        try
            {
            super.onSaveInstanceState(outState);
            }
        catch(Throwable t){ Log.e("EXCEPTION", "ACTIVITY onSaveInstanceState", t); }
        }

    }
