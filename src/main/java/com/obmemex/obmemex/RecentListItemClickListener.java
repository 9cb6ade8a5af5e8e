/*
 * Handles taps on a recents list row: taps within a second of the last accepted one are ignored,
 * and the row's name and number views supply the value passed to handleCallbackMode.
 */
package com.obmemex.obmemex;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class RecentListItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{
    final PhoneFragment phoneFragment;
    
    RecentListItemClickListener(PhoneFragment phoneFragment)
    {
        super();        
        this.phoneFragment = phoneFragment;
    }
    
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        try
        {
       
        // lastTapTime changes only for accepted taps, so with one at 5000 ms, a tap at 5600 is
        // dropped and one at 6100 is accepted.
        if(CommonGui.getCurrentTimeMillis() - phoneFragment.lastTapTime < 1000L)
            return;
        CommonGui.getInstance().log(5, "EVENT, phone RecentOnListItemClick");
        phoneFragment.lastTapTime = CommonGui.getCurrentTimeMillis();
        
        TextView textview = (TextView)view.findViewById(R.id.name);
        TextView textview1 = (TextView)view.findViewById(R.id.number);
        String s = "";
        String s1 = "";
        // A missing view leaves its string empty, so a row lacking both ends in the not-found log.
        if(textview != null)
            s = textview.getText().toString();
        if(textview1 != null)
            s1 = textview1.getText().toString();
        // prefer the number, fall back to the name
        String s2 = s1;
        if(s2 == null || s2.trim().length() <= 0)
            if(s == null || s.trim().length() <= 0)
                s2 = "";
            else
                s2 = s;
        if(s2 != null && s2.length() > 0)
        {
            phoneFragment.handleCallbackMode(s2);
        } else
        {
            CommonGui.getInstance().log(2, "ERROR,phone RecentOnListItemClick number NOT FOUND");
        }
    }catch(Throwable throwable)
    {
        // Any throwable from a view lookup or handleCallbackMode is logged at level 2 and not
        // rethrown.
        CommonGui.getInstance().logError(2, "phone RecentOnListItemClick", throwable);
    }
}
}
