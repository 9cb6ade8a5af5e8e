/*
 * Shows the 4 key's selected image while the key holds focus and switches back to its normal image
 * when focus leaves.
 */
package com.obmemex.obmemex;

import android.view.View;

final class DialpadKey4FocusListener implements View.OnFocusChangeListener {
  final PhoneFragment phoneFragment;

  DialpadKey4FocusListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onFocusChange(final View v, final boolean hasFocus) {
    if (hasFocus) {
      phoneFragment.key4.setImageResource(R.drawable.btn_4_txt_selected);
    } else {
      phoneFragment.key4.setImageResource(R.drawable.btn_4_txt);
    }
  }
}
