/*
 * Stores the application context when the process starts so any class can fetch it statically; the
 * getter returns null before onCreate runs.
 */
package com.obmemex.obmemex;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication
{
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
