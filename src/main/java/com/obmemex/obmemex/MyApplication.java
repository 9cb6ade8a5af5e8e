package com.obmemex.obmemex;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication
{
    /**
     * Set in onCreate. It stays null if read before the application is created.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // the log thread serves the log viewer's, the e-mail's and the upload's requests
        new LogDispatchThread(CommonGui.getInstance()).start();
    }
}
