package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class Key5TouchListener implements android.view.View.OnTouchListener
{
    final PhoneFragment phoneFragment;
    
    Key5TouchListener(PhoneFragment phoneFragment)
    {
        super();
        this.phoneFragment = phoneFragment;
    }

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // A set key5LongPressed swallows one release without adding a digit and is
        // then cleared.
        if(motionevent.getAction() == MotionEvent.ACTION_UP)
            if(phoneFragment.key5LongPressed)
                phoneFragment.key5LongPressed = false;
            else
                phoneFragment.putNumber("5");
        if(phoneFragment.focusRingEnabled)
        {
            // The key images swap only while focusRingEnabled is set.
            if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
                phoneFragment.key5.setImageResource(R.drawable.btn_5_txt_selected);
            if(motionevent.getAction() == MotionEvent.ACTION_UP)
                phoneFragment.key5.setImageResource(R.drawable.btn_5_txt);
        }
        return false;
    }
}
