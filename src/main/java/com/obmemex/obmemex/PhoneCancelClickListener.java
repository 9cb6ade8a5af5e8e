/*
 * Cancel button for the phone-to-phone dialog that cancels the dialog, which also fires any cancel
 * listener set on it, then logs the event.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class PhoneCancelClickListener implements android.content.DialogInterface.OnClickListener
{
    final PhoneFragment phoneFragment;
    
    PhoneCancelClickListener(PhoneFragment phoneFragment)
    {
        super();
        this.phoneFragment = phoneFragment;
    }
    
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.cancel();
        CommonGui.getInstance().log(5, "EVENT, phone Phone2Phone cancel onclick");
    }
}
