/*
 * When OK is chosen in the voicemail dialog, saves the number typed in the field, or shows an
 * error toast when the field is blank.
 */
package com.obmemex.obmemex;

import android.content.DialogInterface;
import android.widget.EditText;

final class VoicemailOkClickListener implements DialogInterface.OnClickListener {
  final PhoneFragment phoneFragment;
  final EditText input;

  VoicemailOkClickListener(final PhoneFragment phoneFragmentIn, final EditText inputIn) {
    phoneFragment = phoneFragmentIn;
    input = inputIn;
  }

  public final void onClick(final DialogInterface dialog, final int whichButton) {
    CommonGui.getInstance()
        .log(5, "EVENT, phone SetVoceMailNumber ok onclick");
    // The entry is trimmed first, so an all-space entry counts as blank. A valid entry is saved,
    // without spaces, under the voicemail parameter name.
    final String number = input.getText().toString().trim();
    if (number != null && number.length() > 0) {
      CommonGui.getInstance()
          .saveParameter("voicemail", number);
    } else {
      // The message is read from the fragment's host context; the toast is the only feedback for a
      // blank entry.
      phoneFragment.showToast(phoneFragment.getHostContext().getString(R.string.err_msg_21));
    }
  }
}
