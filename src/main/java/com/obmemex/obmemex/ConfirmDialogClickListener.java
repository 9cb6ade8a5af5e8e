/*
 * Routes a pick from a list dialog about one number to one of two fragment access-mode handlers,
 * chosen by the item index.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
  final PhoneFragment phoneFragment;
  final String number;
  final boolean accessMode;

  ConfirmDialogClickListener(final PhoneFragment phoneFragmentIn, final String numberIn) {
    phoneFragment = phoneFragmentIn;
    number = numberIn;
    // Set to false here and never changed, so item 0 always passes false to handleAccessMode.
    accessMode = false;
  }

  // "which" is the index of the chosen list item
  public final void onClick(final DialogInterface dialog, final int which) {
    // Only indexes 0 and 1 act; any other index falls through with no effect.
    if (which == 0) {
      phoneFragment.handleAccessMode(number, accessMode);
    } else if (which == 1) {
      phoneFragment.handleAccessModeWithActivity(number, phoneFragment.getActivity());
    }
  }
}
