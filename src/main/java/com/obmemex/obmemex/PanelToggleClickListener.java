/*
 * Switches the phone screen between the dial pad and the recents row on each click, using the
 * PhoneFragment's view fields as the shared state.
 */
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
        // Row 1 alone decides the toggle, so the four
        // dialpad rows and the recents row are always switched as one set.
        if(phoneFragment.dialpadRow1.getVisibility() == View.VISIBLE)
        {
            // While the dial pad shows, all four rows are hidden and recents are shown; GONE also
            // frees their layout space for the recents row.
            phoneFragment.dialpadRow1.setVisibility(View.GONE);
            phoneFragment.dialpadRow2.setVisibility(View.GONE);
            phoneFragment.dialpadRow3.setVisibility(View.GONE);
            phoneFragment.dialpadRow4.setVisibility(View.GONE);
            phoneFragment.recentsRow.setVisibility(View.VISIBLE);
        } else
        {
            // Any other row-1 state, INVISIBLE included, counts as hidden, so this branch restores
            // the dial pad and removes recents.
            phoneFragment.recentsRow.setVisibility(View.GONE);
            phoneFragment.dialpadRow1.setVisibility(View.VISIBLE);
            phoneFragment.dialpadRow2.setVisibility(View.VISIBLE);
            phoneFragment.dialpadRow3.setVisibility(View.VISIBLE);
            phoneFragment.dialpadRow4.setVisibility(View.VISIBLE);
        }
    }
}
