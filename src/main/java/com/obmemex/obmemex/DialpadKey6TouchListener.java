/*
 * Turns a touch on the 6 key into a typed 6 on release, unless a long press already handled it.
 * When the focus ring is enabled, it also shows the selected image while the finger is down.
 */
package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class DialpadKey6TouchListener implements View.OnTouchListener {
  final PhoneFragment phoneFragment;

  DialpadKey6TouchListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onTouch(final View v, final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // DialpadMnoLongClickListener sets this flag when it opens the picker; clearing it here
      // skips the 6 once and readies the next press.
      if (phoneFragment.key6LongPressed) {
        phoneFragment.key6LongPressed = false;
      } else {
        phoneFragment.putNumber("6");
      }
    }
    if (phoneFragment.focusRingEnabled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        phoneFragment.key6.setImageResource(R.drawable.btn_6_txt_selected);
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        phoneFragment.key6.setImageResource(R.drawable.btn_6_txt);
      }
    }
    // Returning false leaves the event unconsumed, so the view still runs its own click and
    // long-press detection.
    return false;
  }
}
