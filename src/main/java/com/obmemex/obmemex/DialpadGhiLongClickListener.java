/*
 * Long-pressing the 4 key sets the fragment's key4LongPressed flag and opens the character picker
 * with ghi in lower and upper case; returning true consumes the long press.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadGhiLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadGhiLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key4LongPressed = true;
    phoneFragment.showCharacterPicker("ghiGHI");
    return true;
  }
}
