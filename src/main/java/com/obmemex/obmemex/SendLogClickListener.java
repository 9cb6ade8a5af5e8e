/*
 * Send-log button handler that first saves a valid-looking e-mail when its field is visible. If
 * the message box is not blank, it appends the crash log file's text, logs an uploading event and
 * hands the result to PhoneService.sendLog before dismissing the dialog. A blank message instead
 * shows a long, vertically centered toast and keeps the dialog open. As a View click listener, it
 * decides itself whether the dialog closes.
 */
package com.obmemex.obmemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class SendLogClickListener implements View.OnClickListener {
	SendLogClickListener(CommonGui commonGui, EditText emailET, EditText messageET, Activity activity, AlertDialog ad){
		this.commonGui = commonGui;
		this.emailET = emailET;
		this.messageET = messageET;
		this.activity = activity;
		this.ad = ad;
	}

	public final void onClick(View v) {
		String email = this.emailET.getText().toString().trim();

		if (emailET.getVisibility()==View.VISIBLE && email != null && email.length()>0 && email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
			CommonGui.getInstance().saveParameter("email",email);
		}

		String message = this.messageET.getText().toString().trim();

		if (message != null && message.length() > 0) {
			String wpc_log_file = "";
			if (CommonGui.fileExists(PhoneCore.crashLogFile))
				wpc_log_file = CommonGui.readTextFile(PhoneCore.crashLogFile);

			// Crash log text of two characters or fewer is ignored. Longer text is appended after
			// a blank line under a wpcrashlog heading, using CRLF line breaks.
			if (wpc_log_file != null && wpc_log_file.length()>2) message += "\r\n\r\nwpcrashlog:\r\n" + wpc_log_file + "\r\n\r\n";

			CommonGui.getInstance().log(1, "EVENT, " + MyApplication.getAppContext().getResources().getString(R.string.uploading_logs));

			if (message != null) {
				if (PhoneService.instance != null) {
					// With no PhoneService instance nothing is sent, but the dialog is still
					// dismissed below.
					PhoneService.instance.sendLog(message);
				}
			}
			else {
				if (PhoneService.instance != null) {
					PhoneService.instance.sendLog("");
				}
			}

			this.ad.dismiss();
		}
		else {
			Toast toast = Toast.makeText(this.activity, activity.getResources().getString(R.string.err_msg_26), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}
	final CommonGui commonGui;
	final EditText emailET;
	final EditText messageET;
	final Activity activity;
	final AlertDialog ad;
}
