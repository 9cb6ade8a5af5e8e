/*
 * Dialog button handler that cancels the dialog it belongs to, whatever button index fired, so
 * cancel handling runs.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class DialogCancelListener1 implements DialogInterface.OnClickListener{
	DialogCancelListener1(CommonGui commonGui){
		this.commonGui = commonGui;
	}

	public final void onClick(DialogInterface arg0, int arg1 )
	{
		arg0.cancel();
	}
	final CommonGui commonGui;
}
