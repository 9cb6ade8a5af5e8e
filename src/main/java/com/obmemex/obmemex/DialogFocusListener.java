package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

final class DialogFocusListener implements android.view.View.OnFocusChangeListener
{
    final AlertDialog dialog;
    final PhoneFragment phoneFragment;
    
    DialogFocusListener(PhoneFragment phoneFragment, AlertDialog alertdialog)
    {
        super();        
        this.phoneFragment = phoneFragment;
        dialog = alertdialog;
    }

    public final void onFocusChange(View view, boolean flag)
    {
        // A focus gain makes the dialog's soft input mode SOFT_INPUT_STATE_ALWAYS_VISIBLE; a focus loss
        // leaves the mode unchanged.
        if (flag)            
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
