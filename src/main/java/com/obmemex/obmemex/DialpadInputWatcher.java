/*
 * Reacts to each edit of the dialpad number field. Non-blank text focuses and centers the field
 * and, when rating lookups are enabled, passes the number to CommonGui.parseUri with the rating
 * URI. Blank text left-aligns the field and clears the rating view. Of the three callbacks, only
 * onTextChanged does any work.
 */
package com.obmemex.obmemex;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class DialpadInputWatcher implements TextWatcher {
  final PhoneFragment phoneFragment;

  DialpadInputWatcher(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void afterTextChanged(final Editable s) {
  }

  public final void beforeTextChanged(final CharSequence s, final int start, final int count,
      final int after) {
  }

  public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    // Text made only of spaces fails this test and takes the else branch, just as empty text does.
    if (s != null && s.toString() != null && s.toString().trim().length() > 0) {
      phoneFragment.numberInput.setFocusable(true);
      phoneFragment.numberInput.requestFocus();
      phoneFragment.numberInput.setCursorVisible(true);
      // Adding the two flags equals OR-ing them because they share no bits: CENTER_HORIZONTAL 1
      // plus CENTER_VERTICAL 16 gives 17, which centers in both directions.
      phoneFragment.numberInput.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
      // Rating work runs only when ratingRequestMode is positive and ratingUri is longer than 3
      // characters.
      if (PhoneCore.ratingRequestMode > 0 && SettingsCache.ratingUri.length() > 3) {
        final String number = s.toString().trim();
        // Both length bounds are inclusive. A number shorter or longer than them gets a
        // single-space rating text instead of a lookup.
        if (number.length() >= PhoneCore.ratingMinNumberLength && number.length() <= PhoneCore.ratingMaxNumberLength) {
          CommonGui.getInstance().parseUri(SettingsCache.ratingUri, "", number, "", "", "Call");
        } else {
          phoneFragment.ratingView.setText(" ");
        }
      }
    } else {
      phoneFragment.numberInput.setCursorVisible(true);
      phoneFragment.numberInput.setGravity(Gravity.CENTER_VERTICAL + Gravity.LEFT);
      if (PhoneCore.ratingRequestMode > 0 && SettingsCache.ratingUri.length() > 3) {
        phoneFragment.ratingView.setText(" ");
      }
    }
  }
}
