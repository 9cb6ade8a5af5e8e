/*
 * Long-pressing the 2 key sets the fragment's key2LongPressed flag and opens the character picker
 * with abc in lower and upper case; returning true consumes the long press.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadAbcLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadAbcLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key2LongPressed = true;
    phoneFragment.showCharacterPicker("abcABC");
    return true;
  }
}
