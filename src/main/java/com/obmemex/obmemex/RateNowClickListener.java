/*
 * Rating prompt's rate-now button: opens the app's store page through CommonGui.openAppPlayStore,
 * then cancels the prompt and logs. Any failure is logged at level 2; because the cancel follows
 * the open, a failed open leaves the prompt showing.
 */
package com.obmemex.obmemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

final class RateNowClickListener implements View.OnClickListener {
	RateNowClickListener(CommonGui commonGui, Activity activity, AlertDialog ad){
		this.commonGui = commonGui;
		this.activity = activity;
		this.ad = ad;
	}

	public final void onClick(View v) {
		try {
			CommonGui.openAppPlayStore(activity);
			ad.cancel();
			CommonGui.getInstance().log(5, "EVENT, CommonGUI RateApp ratenow onclick");
		}
		catch (Throwable e) {
			CommonGui.getInstance().logError(2,"CommonGUI RateApp onclick",e);
		}
	}
	final CommonGui commonGui;
	final Activity activity;
	final AlertDialog ad;
}
