package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

final class SaveContactCancelClickListener implements android.view.View.OnClickListener {

    final TabAct tabAct;
    final CheckBox checkBox;
    final AlertDialog dialog;


    SaveContactCancelClickListener(TabAct tabact, CheckBox checkbox, AlertDialog alertdialog)
    {
        tabAct = tabact;
        checkBox = checkbox;
        dialog = alertdialog;
    }

    @Override
    public final void onClick(View view)
    {
        if (checkBox.isChecked())
        {
            CommonGui.getInstance().saveParameter("savetocontacts", "0");
        }
        dialog.cancel();
        CommonGui.getInstance().log(5, "EVENT, tabs OfferSaveContact cancel onclick");
    }

}
