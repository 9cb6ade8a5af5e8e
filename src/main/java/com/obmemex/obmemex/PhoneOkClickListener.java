/*
 * OK button of the phone-to-phone dialog that checks the two entered values and, when both pass,
 * hands them to CommonGui.parseUri with the cached p2p URI.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;
import android.widget.EditText;

final class PhoneOkClickListener implements android.content.DialogInterface.OnClickListener
{
    final EditText firstInput;
    final EditText secondInput;
    final PhoneFragment phoneFragment;
    
    PhoneOkClickListener(PhoneFragment phoneFragment, EditText edittext, EditText edittext1)
    {
        super();        
        this.phoneFragment = phoneFragment;
        firstInput = edittext;
        secondInput = edittext1;
    }
    
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        CommonGui.getInstance().log(5, "EVENT, phone Phone2Phone ok onclick");
        String s = firstInput.getText().toString().trim();
        String s1 = secondInput.getText().toString().trim();
        // Each trimmed input needs at least two characters, and the first is checked first, so "1"
        // with "" shows only err_msg_18.
        if(s == null || s.length() < 2)
        {
            phoneFragment.showToast(phoneFragment.getHostContext().getString(R.string.err_msg_18));
        } else
        if(s1 == null || s1.length() < 2)
        {
            phoneFragment.showToast(phoneFragment.getHostContext().getString(R.string.err_msg_19));
        } else
        {
            // p2pUri holds whatever the last SettingsCache.refreshCache stored, and it stays empty
            // until one has run.
            CommonGui.getInstance().parseUri(SettingsCache.p2pUri, "", s, s1, "", "Phone");
        }
    }
}
