/*
 * Long-pressing 0 appends + and sets key0LongPressed, so DialpadKey0TouchListener skips the 0 on
 * release and the field gets + rather than +0.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadPlusLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadPlusLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key0LongPressed = true;
    phoneFragment.putNumber("+");
    return true;
  }
}
