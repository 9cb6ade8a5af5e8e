package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.view.View;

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
        // A focus gain makes the dialog's soft input mode 5, which in the Android constants is
        // SOFT_INPUT_STATE_VISIBLE combined with SOFT_INPUT_ADJUST_UNSPECIFIED; a focus loss
        // leaves the mode unchanged.
        if (flag)            
            dialog.getWindow().setSoftInputMode(5);
    }
}
