package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class Key4TouchListener implements android.view.View.OnTouchListener
{
    final PhoneFragment phoneFragment;
    
    Key4TouchListener(PhoneFragment phoneFragment)
    {
        super();        
        this.phoneFragment = phoneFragment;
    }

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // Action 1 is ACTION_UP. A set key4LongPressed swallows one release without adding a digit and is
        // then cleared.
        if(motionevent.getAction() == 1)
            if(phoneFragment.key4LongPressed)
                phoneFragment.key4LongPressed = false;
            else
                phoneFragment.putNumber("4");
        if(phoneFragment.focusRingEnabled)
        {
            // Action 0 is ACTION_DOWN. The key images swap only while focusRingEnabled is set.
            if(motionevent.getAction() == 0)
                phoneFragment.key4.setImageResource(R.drawable.btn_4_txt_selected);
            if(motionevent.getAction() == 1)
                phoneFragment.key4.setImageResource(R.drawable.btn_4_txt);
        }
        return false;
    }
}
