/*
 * Focus handler that forces the dialog window's soft keyboard to stay visible when the watched
 * text field gains focus while it is null, empty or only whitespace. If the field already has
 * text, gaining focus changes nothing.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

final class EmptyTextFocusListener implements View.OnFocusChangeListener {
	EmptyTextFocusListener(CommonGui commonGui, EditText etbox,  AlertDialog ad){
		this.commonGui = commonGui;
		this.textField = etbox;
		this.dialog = ad;
	}

	public final void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			// A null Editable counts as empty and is checked first, so toString and trim never run
			// on null.
			if( textField.getText() == null || textField.getText().toString().trim().length() <= 0 ){
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}
	final CommonGui commonGui;
    final EditText textField;
	final AlertDialog dialog;
}
