/*
 * Long-pressing the 1 key calls the fragment's voicemailOnClick and sets key1LongPressed. That
 * flag makes DialpadKey1TouchListener skip the 1 it would append on release, and returning true
 * consumes the long press.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadCallLongClickListener implements View.OnLongClickListener {
  final PhoneFragment phoneFragment;

  DialpadCallLongClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final boolean onLongClick(final View v) {
    phoneFragment.key1LongPressed = true;
    phoneFragment.voicemailOnClick();
    return true;
  }
}
