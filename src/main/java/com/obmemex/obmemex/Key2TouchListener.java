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
        // A set key2LongPressed swallows one release without adding a digit and is
        // then cleared, so the next release types "2" again.
        if(motionevent.getAction() == MotionEvent.ACTION_UP)
            if(phoneFragment.key2LongPressed)
                phoneFragment.key2LongPressed = false;
            else
                phoneFragment.putNumber("2");
        if(phoneFragment.focusRingEnabled)
        {
            // The key images swap only while focusRingEnabled is set.
            if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
                phoneFragment.key2.setImageResource(R.drawable.btn_2_txt_selected);
            if(motionevent.getAction() == MotionEvent.ACTION_UP)
                phoneFragment.key2.setImageResource(R.drawable.btn_2_txt);
        }
        // Returning false leaves the event unconsumed, so other handlers on the view still receive
        // it.
        return false;
    }
}
