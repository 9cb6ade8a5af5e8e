/*
 * Turns a touch on the 9 key into a typed 9 on release, unless a long press already handled it.
 * When the focus ring is enabled, it also shows the selected image while the finger is down.
 */
package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class DialpadKey9TouchListener implements View.OnTouchListener {
  final PhoneFragment phoneFragment;

  DialpadKey9TouchListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onTouch(final View v, final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // DialpadWxyzLongClickListener sets this flag when it opens the picker; clearing it here
      // skips the 9 once and readies the next press.
      if (phoneFragment.key9LongPressed) {
        phoneFragment.key9LongPressed = false;
      } else {
        phoneFragment.putNumber("9");
      }
    }
    if (phoneFragment.focusRingEnabled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        phoneFragment.key9.setImageResource(R.drawable.btn_9_txt_selected);
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        phoneFragment.key9.setImageResource(R.drawable.btn_9_txt);
      }
    }
    // Returning false leaves the event unconsumed, so the view still runs its own click and
    // long-press detection.
    return false;
  }
}
