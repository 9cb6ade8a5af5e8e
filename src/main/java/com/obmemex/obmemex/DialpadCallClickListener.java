/*
 * Dial-pad call button handler that logs the tap, asks the PhoneFragment to start the call, then
 * blanks the rating text.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadCallClickListener implements android.view.View.OnClickListener
{
    final PhoneFragment phoneFragment;
    
    DialpadCallClickListener(PhoneFragment phoneFragment)
    {
        super();
        this.phoneFragment = phoneFragment;
    }
    
    public final void onClick(View view)
    {
        CommonGui.getInstance().log(5, "EVENT, phone StartDialpadPage call onclick");
        phoneFragment.startCall();
        // The rating view is blanked only after startCall returns, so it is not cleared if
        // startCall throws.
        phoneFragment.ratingView.setText(" ");
    }
}
