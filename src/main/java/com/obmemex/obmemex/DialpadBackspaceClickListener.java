/*
 * On a tap, removes the last character of the dialpad number field, with a short vibration when
 * keypad feedback is on.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadBackspaceClickListener implements View.OnClickListener {
  final PhoneFragment phoneFragment;

  DialpadBackspaceClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onClick(final View v) {
    CommonGui.getInstance()
        .log(5, "EVENT, phone StartDialpadPage backspace onclick");
    try {
      String feedback = CommonGui.getInstance().getParameter("keypadfeedback");
      // Vibrates for 20 ms only when keypadfeedback is 1 or 3; if the parameter is missing, there
      // is no vibration.
      if (feedback != null && (feedback.equals("1") || feedback.equals("3"))) {
        phoneFragment.vibrator.vibrate(20);
      }
      // The text is trimmed first, so " 12 " becomes "12" and the tap leaves "1". An empty field
      // is left unchanged.
      final String number = phoneFragment.numberInput.getText().toString().trim();
      if (number != null && number.length() > 0) {
        final String new_number = number.substring(0, number.length() - 1);
        phoneFragment.numberInput.setText("");
        phoneFragment.numberInput.append(new_number);
      }
    } catch (Throwable e) {
      // Any Throwable from the steps above is logged here rather than passed back to the click
      // dispatcher.
      CommonGui.getInstance().logError(2, "btn_backspaceferwstrt", e);
    }
  }
}
