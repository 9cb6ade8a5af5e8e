/*
 * Closes the voicemail-number dialog when Cancel is chosen and logs the event; no voicemail
 * setting is written.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;

final class VoicemailCancelClickListener implements DialogInterface.OnClickListener {
  final PhoneFragment phoneFragment;

  VoicemailCancelClickListener(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void onClick(final DialogInterface dialog, final int whichButton) {
    dialog.cancel();
    CommonGui.getInstance()
        .log(5, "EVENT, phone SetVoceMailNumber cancel onclick");
  }
}
