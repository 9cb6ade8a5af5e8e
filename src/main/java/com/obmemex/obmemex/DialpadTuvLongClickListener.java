/*
 * Long-pressing the 8 key sets key8LongPressed, so DialpadKey8TouchListener skips the 8 on
 * release, and opens the character picker with tuv in both cases.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadTuvLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadTuvLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key8LongPressed = true;
    phoneFragment.showCharacterPicker("tuvTUV");
    return true;
  }
}
