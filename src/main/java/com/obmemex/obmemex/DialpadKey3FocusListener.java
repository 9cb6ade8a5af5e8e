/*
 * Shows the 3 key's selected image while the key holds focus and switches back to its normal image
 * when focus leaves.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadKey3FocusListener implements View.OnFocusChangeListener {
  final PhoneFragment phoneFragment;

  DialpadKey3FocusListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onFocusChange(final View v, final boolean hasFocus) {
    if (hasFocus) {
      phoneFragment.key3.setImageResource(R.drawable.btn_3_txt_selected);
    } else {
      phoneFragment.key3.setImageResource(R.drawable.btn_3_txt);
    }
  }
}
