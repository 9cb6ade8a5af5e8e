/*
 * Click handler for a phone-screen button: when PhoneCore.brandId is 50 it opens credit recharge,
 * otherwise it logs the tap and opens chat through the shared PhoneFragment.
 */
package com.obmemex.obmemex;

import android.view.View;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class ChatButtonClickListener
    implements android.view.View.OnClickListener
{
    final PhoneFragment phoneFragment;
    
    ChatButtonClickListener(PhoneFragment phoneFragment)
    {
        super();        
        this.phoneFragment = phoneFragment;
    }
    
    public final void onClick(View view)
    {
        // The brand is checked on every click, so a brandId change takes effect without rebuilding
        // the listener.
        if(PhoneCore.brandId == 50)
        {
            phoneFragment.creditRecharge();
        } else
        {
            CommonGui.getInstance().log(5, "EVENT, phone StartDialpadPage chat onclick");
            phoneFragment.chatOnClick();
        }
    }
}
