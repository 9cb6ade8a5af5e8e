package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class Key3TouchListener implements android.view.View.OnTouchListener
{
    final PhoneFragment phoneFragment;
    
    Key3TouchListener(PhoneFragment phoneFragment)
    {
        super();
        this.phoneFragment = phoneFragment;
    }

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // A set key3LongPressed swallows one release without adding a digit and is
        // then cleared.
        if(motionevent.getAction() == MotionEvent.ACTION_UP)
            if(phoneFragment.key3LongPressed)
                phoneFragment.key3LongPressed = false;
            else
                phoneFragment.putNumber("3");
        if(phoneFragment.focusRingEnabled)
        {
            // The key images swap only while focusRingEnabled is set.
            if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
                phoneFragment.key3.setImageResource(R.drawable.btn_3_txt_selected);
            if(motionevent.getAction() == MotionEvent.ACTION_UP)
                phoneFragment.key3.setImageResource(R.drawable.btn_3_txt);
        }
        return false;
    }
}
