/*
 * Reconnects an Android camera only when CommonGui reports an API level above 7, logging any
 * failure at level 3 instead of passing it on.
 */
package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.hardware.Camera;

public final class CameraReconnector
{
    @SuppressLint("NewApi")
    static void reconnectCamera(Camera camera)
    {
        try
        {
            
            if(CommonGui.getApiLevel() > 7)
                camera.reconnect();
            return;
        }
        catch(Throwable throwable)
        {
            CommonGui.getInstance().logError(3, "VideoCameraNew2 constructor", throwable);
        }
    }
}
