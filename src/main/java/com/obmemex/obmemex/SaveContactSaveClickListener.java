package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

final class SaveContactSaveClickListener implements android.view.View.OnClickListener {

    final TabAct tabAct;
    final CheckBox checkBox;
    final String number;
    final AlertDialog dialog;


    SaveContactSaveClickListener(TabAct tabact, CheckBox checkbox, String s, AlertDialog alertdialog)
    {
        tabAct = tabact;
        checkBox = checkbox;
        number = s;
        dialog = alertdialog;
    }

    @Override
    public final void onClick(View view)
    {
        if (checkBox.isChecked())
        {
            CommonGui.getInstance().saveParameter("savetocontacts", "0");
        }
        // open the contact editor prefilled with the number
        try
        {
            CommonGui.getInstance().log(4, "EVENT, tabs StartAddEditContactsNew");
            CommonGui.getInstance().log(5, "EVENT, tabs StartAddEditContactsNew");
            Intent intent = new Intent(tabAct, AddEditContact.class);
            intent.putExtra("action", "add");
            intent.putExtra("numbertoadd", number);
            tabAct.startActivity(intent);
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().log(2, "tabs StartAddEditContacts", e);
        }
        dialog.cancel();
        CommonGui.getInstance().log(5, "EVENT, tabs OfferSaveContact save onclick");
    }

}
