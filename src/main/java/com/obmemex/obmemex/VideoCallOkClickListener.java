/*
 * Dialog OK handler for a video call: logs the click, trims the entered number and passes it with
 * the activity to videoCallWebRtc on the stored commonGui. A blank or whitespace-only entry
 * instead shows a long, vertically centered toast. Logging goes through CommonGui.getInstance, not
 * the stored reference.
 */
package com.obmemex.obmemex;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

final class VideoCallOkClickListener implements DialogInterface.OnClickListener{
	VideoCallOkClickListener(CommonGui commonGui, EditText etbox, Activity activity){
		this.commonGui = commonGui;
		this.etbox = etbox;
		this.activity = activity;
	}

	public final void onClick(DialogInterface arg0, int arg1) {
		CommonGui.getInstance().log(5, "EVENT, VideoCall ok onclick");

		String number = etbox.getText().toString().trim();
		if(number != null && number.length() > 0){
			commonGui.videoCallWebRtc(activity, number);
		}else{
			Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.err_msg_15), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}
	final CommonGui commonGui;
	final EditText etbox;
	final Activity activity;
}
