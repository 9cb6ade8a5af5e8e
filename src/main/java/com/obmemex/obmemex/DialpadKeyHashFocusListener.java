/*
 * Shows the pound key's selected image while the key holds focus and switches back to its normal
 * image when focus leaves.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadKeyHashFocusListener implements View.OnFocusChangeListener {
  final PhoneFragment phoneFragment;

  DialpadKeyHashFocusListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onFocusChange(final View v, final boolean hasFocus) {
    if (hasFocus) {
      phoneFragment.keyPound.setImageResource(R.drawable.btn_diez_txt_selected);
    } else {
      phoneFragment.keyPound.setImageResource(R.drawable.btn_diez_txt);
    }
  }
}
