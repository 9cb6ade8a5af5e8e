/*
 * Shows the 0 key's selected image while the key holds focus and switches back to its normal image
 * when focus leaves.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadKey0FocusListener implements View.OnFocusChangeListener {
  final PhoneFragment phoneFragment;

  DialpadKey0FocusListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onFocusChange(final View v, final boolean hasFocus) {
    if (hasFocus) {
      phoneFragment.key0.setImageResource(R.drawable.btn_0_txt_selected);
    } else {
      phoneFragment.key0.setImageResource(R.drawable.btn_0_txt);
    }
  }
}
