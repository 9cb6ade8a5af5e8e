package com.obmemex.obmemex;

import android.content.DialogInterface;

/**
 * Close button of the help dialog: it only cancels the dialog and logs.
 */
final class TabAct$9 implements android.content.DialogInterface.OnClickListener {

    final TabAct tabAct;


    TabAct$9(TabAct tabact)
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
