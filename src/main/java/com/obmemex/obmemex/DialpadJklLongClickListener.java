/*
 * Long-pressing the 5 key sets the fragment's key5LongPressed flag and opens the character picker
 * with jkl in lower and upper case; returning true consumes the long press.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadJklLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadJklLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key5LongPressed = true;
    phoneFragment.showCharacterPicker("jklJKL");
    return true;
  }
}
