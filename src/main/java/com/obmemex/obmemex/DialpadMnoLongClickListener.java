/*
 * Long-pressing the 6 key sets key6LongPressed, so DialpadKey6TouchListener skips the 6 on
 * release, and opens the character picker with mno in both cases.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadMnoLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadMnoLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key6LongPressed = true;
    phoneFragment.showCharacterPicker("mnoMNO");
    return true;
  }
}
