/*
 * Cancels the clicked dialog, whichever button fired, then logs the cancel event at level 5
 * through the shared CommonGui instance.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

/**
 * Call transfer cancel button onclick
 */
final class TransferCancelClickListener implements
		DialogInterface.OnClickListener {
	public final void onClick(DialogInterface arg0, int arg1) {

		arg0.cancel();

		CommonGui.getInstance().log(5, "EVENT, call Transfer cancel onclick");
	}
	TransferCancelClickListener(CommonGui commonGui){
		this.commonGui = commonGui;
	}
	final CommonGui commonGui;
}
