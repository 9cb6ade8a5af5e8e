/*
 * Turns a touch on the 7 key into a typed 7 on release, unless a long press already handled it.
 * When the focus ring is enabled, it also shows the selected image while the finger is down.
 */
package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class DialpadKey7TouchListener implements View.OnTouchListener {
  final PhoneFragment phoneFragment;

  DialpadKey7TouchListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onTouch(final View v, final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // DialpadPqrsLongClickListener sets this flag when it opens the picker; clearing it here
      // skips the 7 once and readies the next press.
      if (phoneFragment.key7LongPressed) {
        phoneFragment.key7LongPressed = false;
      } else {
        phoneFragment.putNumber("7");
      }
    }
    if (phoneFragment.focusRingEnabled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        phoneFragment.key7.setImageResource(R.drawable.btn_7_txt_selected);
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        phoneFragment.key7.setImageResource(R.drawable.btn_7_txt);
      }
    }
    // Returning false leaves the event unconsumed, so the view still runs its own click and
    // long-press detection.
    return false;
  }
}
