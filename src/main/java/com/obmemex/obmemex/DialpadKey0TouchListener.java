/*
 * Turns a touch on the 0 key into a typed 0 on release, unless a long press already handled it.
 * When the focus ring is enabled, it also shows the selected image while the finger is down.
 */
package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class DialpadKey0TouchListener implements View.OnTouchListener {
  final PhoneFragment phoneFragment;

  DialpadKey0TouchListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onTouch(final View v, final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // DialpadPlusLongClickListener sets this flag after typing +; clearing it here skips the 0
      // once and readies the next press.
      if (phoneFragment.key0LongPressed) {
        phoneFragment.key0LongPressed = false;
      } else {
        phoneFragment.putNumber("0");
      }
    }
    if (phoneFragment.focusRingEnabled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        phoneFragment.key0.setImageResource(R.drawable.btn_0_txt_selected);
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        phoneFragment.key0.setImageResource(R.drawable.btn_0_txt);
      }
    }
    // Returning false leaves the event unconsumed, so the view still runs its own click and
    // long-press detection.
    return false;
  }
}
