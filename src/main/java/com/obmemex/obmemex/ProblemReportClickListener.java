/*
 * Dialog button handler that saves the typed e-mail address when its field is visible and the text
 * looks like an address. It then asks the running PhoneService, if there is one, to send the log
 * with the trimmed message prefixed by "Problem report: ".
 */
package com.obmemex.obmemex;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Problem report button onclick
 */
final class ProblemReportClickListener implements
		DialogInterface.OnClickListener {

	ProblemReportClickListener(CommonGui commonGui, EditText emailET, EditText messageET, Activity activity){
		this.commonGui = commonGui;
		this.emailET = emailET;
		this.messageET = messageET;
		this.activity = activity;
	}

	public final void onClick(DialogInterface arg0, int arg1) {
		String email = this.emailET.getText().toString().trim();

		// The pattern needs a local part, an @, a domain label and a final dot-separated label of
		// two or more letters. A domain with no dotted suffix fails, and the address is then not
		// saved.
		if (emailET.getVisibility()==View.VISIBLE && email != null && email.length()>0 && email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
			CommonGui.getInstance().saveParameter("email",email);
		}

		String message = "Problem report: "+this.messageET.getText().toString().trim();

		if (message != null) {
			if (PhoneService.instance != null) {
				PhoneService.instance.sendLog(message);
			}
		}
		else {
			if (PhoneService.instance != null) {
				PhoneService.instance.sendLog("");
			}
		}
	}
	final CommonGui commonGui;
	final EditText emailET;
	final EditText messageET;
	final Activity activity;
}
