package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.widget.CheckBox;

final class SaveContactTimeoutRunnable implements Runnable {

    final TabAct tabAct;
    final CheckBox checkBox;
    final AlertDialog dialog;


    SaveContactTimeoutRunnable(TabAct tabact, CheckBox checkbox, AlertDialog alertdialog)
    {
        tabAct = tabact;
        checkBox = checkbox;
        dialog = alertdialog;
    }

    @Override
    public final void run()
    {
        try
        {
            if (checkBox.isChecked())
                CommonGui.getInstance().saveParameter("savetocontacts", "0");
            dialog.cancel();
            PhoneService.hasNewCallLog = true;
            PhoneService.lastAddedNumber = "";
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().log(2, "tabs OfferSaveContact close inner run", e);
        }
    }

}
