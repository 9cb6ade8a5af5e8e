/*
 * Long-pressing the 7 key sets key7LongPressed, so DialpadKey7TouchListener skips the 7 on
 * release, and opens the character picker with pqrs in both cases.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadPqrsLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadPqrsLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key7LongPressed = true;
    phoneFragment.showCharacterPicker("pqrsPQRS");
    return true;
  }
}
