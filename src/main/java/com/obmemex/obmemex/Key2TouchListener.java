package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class Key2TouchListener implements android.view.View.OnTouchListener
{
    final PhoneFragment phoneFragment;
    
    Key2TouchListener(PhoneFragment phoneFragment)
    {
        super();
        this.phoneFragment = phoneFragment;
    }

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // Action 1 is ACTION_UP. A set key2LongPressed swallows one release without adding a digit and is
        // then cleared, so the next release types "2" again.
        if(motionevent.getAction() == 1)
            if(phoneFragment.key2LongPressed)
                phoneFragment.key2LongPressed = false;
            else
                phoneFragment.putNumber("2");
        if(phoneFragment.focusRingEnabled)
        {
            // Action 0 is ACTION_DOWN. The key images swap only while focusRingEnabled is set.
            if(motionevent.getAction() == 0)
                phoneFragment.key2.setImageResource(R.drawable.btn_2_txt_selected);
            if(motionevent.getAction() == 1)
                phoneFragment.key2.setImageResource(R.drawable.btn_2_txt);
        }
        // Returning false leaves the event unconsumed, so other handlers on the view still receive
        // it.
        return false;
    }
}
