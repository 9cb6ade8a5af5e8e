/*
 * Shows the 2 key's selected image while the key holds focus and switches back to its normal image
 * when focus leaves.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadKey2FocusListener implements View.OnFocusChangeListener {
  final PhoneFragment phoneFragment;

  DialpadKey2FocusListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onFocusChange(final View v, final boolean hasFocus) {
    if (hasFocus) {
      phoneFragment.key2.setImageResource(R.drawable.btn_2_txt_selected);
    } else {
      phoneFragment.key2.setImageResource(R.drawable.btn_2_txt);
    }
  }
}
