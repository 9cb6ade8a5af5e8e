/*
 * Turns a touch on the 8 key into a typed 8 on release, unless a long press already handled it.
 * When the focus ring is enabled, it also shows the selected image while the finger is down.
 */
package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class DialpadKey8TouchListener implements View.OnTouchListener {
  final PhoneFragment phoneFragment;

  DialpadKey8TouchListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onTouch(final View v, final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // DialpadTuvLongClickListener sets this flag when it opens the picker; clearing it here
      // skips the 8 once and readies the next press.
      if (phoneFragment.key8LongPressed) {
        phoneFragment.key8LongPressed = false;
      } else {
        phoneFragment.putNumber("8");
      }
    }
    if (phoneFragment.focusRingEnabled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        phoneFragment.key8.setImageResource(R.drawable.btn_8_txt_selected);
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        phoneFragment.key8.setImageResource(R.drawable.btn_8_txt);
      }
    }
    // Returning false leaves the event unconsumed, so the view still runs its own click and
    // long-press detection.
    return false;
  }
}
