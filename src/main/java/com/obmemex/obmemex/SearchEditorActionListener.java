/*
 * Places a call when the keyboard's Done action fires while the dialpad number field holds
 * non-blank text.
 */
package com.obmemex.obmemex;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {
  final PhoneFragment phoneFragment;

  SearchEditorActionListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      final String number = phoneFragment.numberInput.getText().toString().trim();
      // Text made only of spaces trims to empty, so Done does nothing until digits are entered.
      if (number != null && number.length() > 0) {
        phoneFragment.callEnteredNumber();
      }
    }
    // Returning false reports the action as unhandled, so the editor's default Done behavior still
    // runs after the call starts.
    return false;
  }
}
