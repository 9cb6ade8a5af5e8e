/*
 * Dialog button handler that cancels the clicked dialog regardless of the button index, triggering
 * the dialog's cancel path.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnClickListener{
	DialogCancelListener3(CommonGui commonGui){
		this.commonGui = commonGui;
	}

	public final void onClick(DialogInterface arg0, int arg1 )
	{
		arg0.cancel();
	}
	final CommonGui commonGui;
}
