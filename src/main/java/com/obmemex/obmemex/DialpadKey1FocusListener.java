/*
 * Shows the 1 key's selected image while the key holds focus and switches back to its normal image
 * when focus leaves.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadKey1FocusListener implements View.OnFocusChangeListener {
  final PhoneFragment phoneFragment;

  DialpadKey1FocusListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onFocusChange(final View v, final boolean hasFocus) {
    if (hasFocus) {
      phoneFragment.key1.setImageResource(R.drawable.btn_1_txt_selected);
    } else {
      phoneFragment.key1.setImageResource(R.drawable.btn_1_txt);
    }
  }
}
