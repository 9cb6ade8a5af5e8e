/*
 * Dismisses the clear-call-log dialog when the user cancels and logs the choice, leaving the call
 * log and the fragment's list untouched.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class ClearCallLogCancelListener implements DialogInterface.OnClickListener {
  final CallLogFragment fragment;
  ClearCallLogCancelListener(CallLogFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
    com.obmemex.obmemex.CommonGui.getInstance().log(5, "EVENT, calloglist ClearCallLog cancel onclick");
  }
}
