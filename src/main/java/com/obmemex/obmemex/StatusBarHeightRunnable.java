/*
 * Measures the status bar height in pixels and saves it as the statusbarheight parameter. It first
 * takes the top of the window's visible display frame. If that is zero or less, it falls back to
 * the platform status_bar_height dimension. Any exception is logged at level 2, and a height of 0
 * is saved.
 */
package com.obmemex.obmemex;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Window;

final class StatusBarHeightRunnable implements Runnable {

    public final void run() {
        int height = 0;
        try
        {
            Rect rectgle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            int top = rectgle.top;

            if(top<=0)
            {
                int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0)
                {
                    top = activity.getResources().getDimensionPixelSize(resourceId);
                }
            }
            if(top>=0) height=top;
        }
        catch (Throwable e) {
            commonGui.logError(2,"commongui GetStatusBarHeight inner", e);
        }

        commonGui.saveParameter("statusbarheight",Integer.toString(height));
    }
    StatusBarHeightRunnable(CommonGui commonGui, Activity activity){
        this.commonGui = commonGui;
        this.activity = activity;
    }
    final CommonGui commonGui;
    final Activity activity;
}
