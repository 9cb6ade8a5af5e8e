/*
 * Turns a touch on the star key into a typed * on release, unless its long-press flag is set. When
 * the focus ring is enabled, it also shows the selected image while the finger is down.
 */
package com.obmemex.obmemex;

import android.view.MotionEvent;
import android.view.View;

final class DialpadKeyStarTouchListener implements View.OnTouchListener {
  final PhoneFragment phoneFragment;

  DialpadKeyStarTouchListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onTouch(final View v, final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // After a long press, this release only clears the flag, so no * is added and the next press
      // types normally.
      if (phoneFragment.keyStarLongPressed) {
        phoneFragment.keyStarLongPressed = false;
      } else {
        phoneFragment.putNumber("*");
      }
    }
    if (phoneFragment.focusRingEnabled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        phoneFragment.keyStar.setImageResource(R.drawable.btn_ast_txt_selected);
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        phoneFragment.keyStar.setImageResource(R.drawable.btn_ast_txt);
      }
    }
    // Returning false leaves the event unconsumed, so the view still runs its own click and
    // long-press detection.
    return false;
  }
}
