/*
 * Shows the star key's selected image while the key holds focus and switches back to its normal
 * image when focus leaves.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadKeyStarFocusListener implements View.OnFocusChangeListener {
  final PhoneFragment phoneFragment;

  DialpadKeyStarFocusListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onFocusChange(final View v, final boolean hasFocus) {
    if (hasFocus) {
      phoneFragment.keyStar.setImageResource(R.drawable.btn_ast_txt_selected);
    } else {
      phoneFragment.keyStar.setImageResource(R.drawable.btn_ast_txt);
    }
  }
}
