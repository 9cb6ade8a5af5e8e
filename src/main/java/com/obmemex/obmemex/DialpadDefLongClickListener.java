/*
 * Long-pressing the 3 key sets the fragment's key3LongPressed flag and opens the character picker
 * with def in lower and upper case; returning true consumes the long press.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadDefLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadDefLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key3LongPressed = true;
    phoneFragment.showCharacterPicker("defDEF");
    return true;
  }
}
