/*
 * Each tap on the video view shows the hang-up button and posts a task that hides it again 4000 ms
 * later. The task runs on a Handler tied to the thread that handled the click, and any error while
 * hiding the button is logged rather than thrown.
 */
package com.obmemex.obmemex;

import android.os.Handler;
import android.view.View;

final class VideoTapClickListener implements View.OnClickListener {
    final com.obmemex.obmemex.Call call;

    VideoTapClickListener(com.obmemex.obmemex.Call call) {
        this.call = call;
    }

    @Override
    public final void onClick(View v) {
        CommonGui.getInstance().log(5, "EVENT, call VideoOnCreate onclick");
        this.call.hangupVideoButton.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                try {
                    call.hangupVideoButton.setVisibility(View.GONE);
                } catch (Throwable e) {
                    CommonGui.getInstance().logError(2, "videocamera onCreate inner run", e);
                }
            }
        }, 4000);
    }
}
