/*
 * Handles confirmation to clear the call history: it empties the shared PhoneService.callLog, then
 * rebuilds the given fragment's list so it shows the empty state.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class ClearCallLogOkListener implements DialogInterface.OnClickListener {
  final CallLogFragment fragment;
  ClearCallLogOkListener(CallLogFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id) {
    com.obmemex.obmemex.CommonGui.getInstance().log(5, "EVENT, calloglist ClearCallLog ok onclick");
    // Cleared before the rebuild, so populateCallLogList sees no entries and shows the no_call_log
    // text.
    PhoneService.callLog.clear();
    fragment.createCallLogList();
    fragment.refreshCallLogList();
  }
}
