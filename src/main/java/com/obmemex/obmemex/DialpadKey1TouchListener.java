/*
 * Turns a touch on the 1 key into a typed 1 on release, unless a long press already handled it.
 * When the focus ring is enabled, it also shows the selected image while the finger is down.
 */
package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class DialpadKey1TouchListener implements View.OnTouchListener {
  final PhoneFragment phoneFragment;

  DialpadKey1TouchListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onTouch(final View v, final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // DialpadCallLongClickListener sets this flag when it opens voicemail; clearing it here
      // skips the 1 once and readies the next press.
      if (phoneFragment.key1LongPressed) {
        phoneFragment.key1LongPressed = false;
      } else {
        phoneFragment.putNumber("1");
      }
    }
    if (phoneFragment.focusRingEnabled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        phoneFragment.key1.setImageResource(R.drawable.btn_1_txt_selected);
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        phoneFragment.key1.setImageResource(R.drawable.btn_1_txt);
      }
    }
    // Returning false leaves the event unconsumed, so the view still runs its own click and
    // long-press detection.
    return false;
  }
}
