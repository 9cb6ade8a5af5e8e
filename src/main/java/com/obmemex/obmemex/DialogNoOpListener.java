/*
 * Dialog button handler that does nothing; on a standard AlertDialog button the platform still
 * closes the dialog after it returns.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class DialogNoOpListener implements
		DialogInterface.OnClickListener {

	DialogNoOpListener(CommonGui commonGui){
		this.commonGui = commonGui;
	}

	public final void onClick(DialogInterface arg0, int arg1) {

	}

	final CommonGui commonGui;
}
