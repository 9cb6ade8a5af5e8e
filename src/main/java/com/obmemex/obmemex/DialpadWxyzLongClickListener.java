/*
 * Long-pressing the 9 key sets key9LongPressed, so DialpadKey9TouchListener skips the 9 on
 * release, and opens the character picker with wxyz in both cases.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadWxyzLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadWxyzLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key9LongPressed = true;
    phoneFragment.showCharacterPicker("wxyzWXYZ");
    return true;
  }
}
