package com.obmemex.obmemex;

import android.content.DialogInterface;

final class HelpOkClickListener implements android.content.DialogInterface.OnClickListener {

    final TabAct tabAct;


    HelpOkClickListener(TabAct tabact)
    {
        tabAct = tabact;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
        CommonGui.getInstance().log(5, "EVENT, tabs StartARTCLHelp close onClick");
    }

}
