/*
 * Dialog button handler that calls cancel on its dialog, ignoring which button was pressed, so
 * cancel handling runs.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnClickListener{
	DialogCancelListener2(CommonGui commonGui){
		this.commonGui = commonGui;
	}

	public final void onClick(DialogInterface arg0, int arg1 )
	{
		arg0.cancel();
	}
	final CommonGui commonGui;
}
