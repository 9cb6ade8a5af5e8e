/*
 * Rating prompt's decline button: stores wasrated as the string "true" through CommonGui, cancels
 * the prompt and logs the click at level 5.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.view.View;

final class RateNoClickListener implements View.OnClickListener {
	RateNoClickListener(CommonGui commonGui, AlertDialog ad){
		this.commonGui = commonGui;
		this.ad = ad;
	}

	public final void onClick(View v) {
		CommonGui.getInstance().saveParameter("wasrated","true");
		ad.cancel();
		CommonGui.getInstance().log(5, "EVENT, CommonGUI RateApp no onclick");
	}
	final CommonGui commonGui;
	final AlertDialog ad;
}
