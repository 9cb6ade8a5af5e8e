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
        // A set key4LongPressed swallows one release without adding a digit and is
        // then cleared.
        if(motionevent.getAction() == MotionEvent.ACTION_UP)
            if(phoneFragment.key4LongPressed)
                phoneFragment.key4LongPressed = false;
            else
                phoneFragment.putNumber("4");
        if(phoneFragment.focusRingEnabled)
        {
            // The key images swap only while focusRingEnabled is set.
            if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
                phoneFragment.key4.setImageResource(R.drawable.btn_4_txt_selected);
            if(motionevent.getAction() == MotionEvent.ACTION_UP)
                phoneFragment.key4.setImageResource(R.drawable.btn_4_txt);
        }
        return false;
    }
}
