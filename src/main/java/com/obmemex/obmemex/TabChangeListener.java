package com.obmemex.obmemex;

import android.util.Log;
import android.widget.TabHost;

final class TabChangeListener implements TabHost.OnTabChangeListener {

    final TabAct tabAct;

    TabChangeListener(TabAct tabact)
    {
        tabAct = tabact;
    }

    @Override
    public final void onTabChanged(String tabId)
    {
        TabAct.flushLog();
        try
        {
            // opening and closing the menu creates the menu handle
            if (tabAct.optionsMenu == null)
            {
                TabAct.instance.openOptionsMenu();
                TabAct.instance.closeOptionsMenu();
            }
            if (tabAct.optionsMenu == null)
            {
                CommonGui.getInstance().logMessage("ERROR, tabs handle to menu is NULL", 3);
                return;
            }
            if (tabId == null)
            {
                CommonGui.getInstance().logMessage("ERROR, tabs handle to menu ID is NULL", 2);
                return;
            }
            TabAct.flushLog();
            if (tabId.equals("phone"))
                tabAct.currentTabName = "phone";
            if (tabId.equals("contacts"))
                tabAct.currentTabName = "contacts";
            if (tabId.equals("callog"))
                tabAct.currentTabName = "callog";
            if (tabId.equals("speeddial"))
                tabAct.currentTabName = "speeddial";
            if (tabId.equals("about"))
                tabAct.currentTabName = "about";

            if (tabAct.currentTabName.equals("phone"))
            {
                if (PhoneFragment.instance == null)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged Phone instance is NULL");
                if (!PhoneService.isRecordingEnabled)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged Phone Activity is NOT running");
            }
            else if (tabAct.currentTabName.equals("contacts"))
            {
                if (ContactsFragment.instance == null)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged ContactsList instance is NULL");
                if (!PhoneService.isSmsEnabled)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged ContactsList Activity is NOT running");
            }
            else if (tabAct.currentTabName.equals("callog"))
            {
                if (CallLogFragment.currentFragment == null)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged CallLogList instance is NULL");
                if (!PhoneService.isPresenceEnabled)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged CallLogList Activity is NOT running");
            }
            else if (tabAct.currentTabName.equals("speeddial"))
            {
                if (SpeedDial.instance == null)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged SpeedDial instance is NULL");
                if (!PhoneService.isNetworkChanged)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged SpeedDial Activity is NOT running");
            }
            else if (tabAct.currentTabName.equals("about"))
            {
                if (AboutTab.current == null)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged AboutTab instance is NULL");
                if (!PhoneService.isCallActive)
                    CommonGui.getInstance().log(2, "EVENT, onTabChanged AboutTab Activity is NOT running");
            }

            tabAct.optionsMenu.clear();
            TabAct.flushLog();
            tabAct.onPrepareOptionsMenu(tabAct.optionsMenu);
            TabAct.flushLog();
        }
        catch (Throwable e)
        {
            Log.e("Test", "catch on ERROR, tabs onTabChanged", e);
            CommonGui.getInstance().log(2, "tabs onTabChanged", e);
        }
    }

}
