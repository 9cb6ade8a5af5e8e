/*
 * Long-pressing the clear key empties the dialpad number field, vibrating for 20 ms first when
 * keypadfeedback is 1 or 3.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadClearLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadClearLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    String feedback = CommonGui.getInstance().getParameter("keypadfeedback");
    if (feedback != null && (feedback.equals("1") || feedback.equals("3"))) {
      phoneFragment.vibrator.vibrate(20);
    }
    phoneFragment.numberInput.setText("");
    // Returning true consumes the long press, so the view does not also fire its click handler
    // afterwards.
    return true;
  }
}
