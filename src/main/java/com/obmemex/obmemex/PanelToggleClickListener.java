package com.obmemex.obmemex;

import android.view.View;

final class PanelToggleClickListener implements android.view.View.OnClickListener
{
    final PhoneFragment phoneFragment;
    
    PanelToggleClickListener(PhoneFragment phoneFragment)
    {
        super();        
        this.phoneFragment = phoneFragment;
    }
    
    public final void onClick(View view)
    {
        // Visibility 0 is VISIBLE and 8 is GONE. Row 1 alone decides the toggle, so the four
        // dialpad rows and the recents row are always switched as one set.
        if(phoneFragment.dialpadRow1.getVisibility() == 0)
        {
            phoneFragment.dialpadRow1.setVisibility(8);
            phoneFragment.dialpadRow2.setVisibility(8);
            phoneFragment.dialpadRow3.setVisibility(8);
            phoneFragment.dialpadRow4.setVisibility(8);
            phoneFragment.recentsRow.setVisibility(0);
        } else
        {
            phoneFragment.recentsRow.setVisibility(8);
            phoneFragment.dialpadRow1.setVisibility(0);
            phoneFragment.dialpadRow2.setVisibility(0);
            phoneFragment.dialpadRow3.setVisibility(0);
            phoneFragment.dialpadRow4.setVisibility(0);
        }
    }
}
