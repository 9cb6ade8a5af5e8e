/*
 * Focus handler that switches the dialog window's soft input mode to always visible each time the
 * watched view gains focus. Losing focus leaves the mode unchanged.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

final class SoftInputFocusListener2 implements View.OnFocusChangeListener {
	SoftInputFocusListener2(CommonGui commonGui, AlertDialog ad){
		this.commonGui = commonGui;
		this.ad = ad;
	}

	public final void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
	final CommonGui commonGui;
	final AlertDialog ad;
}
