/*
 * Handles the SMS choice in a chat-or-SMS dialog. It sets the fragment's chatAction to sms, opens
 * the chat activity for the stored number and name, closes the dialog and logs the event.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.view.View;

final class ChooseSmsClickListener implements View.OnClickListener {
  final PhoneFragment phoneFragment;
  final String number;
  final String name;
  final AlertDialog dialog;

  ChooseSmsClickListener(final PhoneFragment phoneFragmentIn, final String numberIn,
      final String nameIn, final AlertDialog dialogIn) {
    phoneFragment = phoneFragmentIn;
    number = numberIn;
    name = nameIn;
    dialog = dialogIn;
  }

  public final void onClick(final View v) {
    // Assigned before startChatActivity, so chatAction already reads sms while that call runs.
    phoneFragment.chatAction = "sms";
    phoneFragment.startChatActivity(number, name);
    dialog.cancel();
    CommonGui.getInstance()
        .log(5, "EVENT, phone ChooseChatOrSms sms onclick");
  }
}
