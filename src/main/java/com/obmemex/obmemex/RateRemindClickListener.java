/*
 * Rating prompt's remind-later button: saves the current time in milliseconds as a decimal string
 * under lastratedate, then cancels the prompt and logs the click.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.view.View;

final class RateRemindClickListener implements View.OnClickListener {
	RateRemindClickListener(CommonGui commonGui, AlertDialog ad){
		this.commonGui = commonGui;
		this.ad = ad;
	}

	public final void onClick(View v) {
		CommonGui.getInstance().saveParameter("lastratedate",Long.toString(CommonGui.getCurrentTimeMillis()));
		ad.cancel();
		CommonGui.getInstance().log(5, "EVENT, CommonGUI RateApp remind onclick");
	}
	final CommonGui commonGui;
	final AlertDialog ad;
}
