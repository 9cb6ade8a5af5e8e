/*
 * Runnable for PhoneFragment's reconnect task that restores the "register" parameter from
 * TabAct.registerBackup when the stored value is "0" and the backup is neither empty nor "0".
 */
package com.obmemex.obmemex;

final class RegisterReconnectRunnable
    implements Runnable
{
    final PhoneFragment.ReConnectTask reconnectTask;
    
    RegisterReconnectRunnable(PhoneFragment.ReConnectTask task)
    {
        super();
        
        reconnectTask = task;
    }
    
    public final void run()
    {        
        try
        {
            if(CommonGui.getInstance().getParameter("register").equals("0") && TabAct.registerBackup != null && TabAct.registerBackup.length() > 0 && !TabAct.registerBackup.equals("0"))
            {
                CommonGui.getInstance().saveParameter("register", TabAct.registerBackup);
                // Clearing the backup means each saved backup is restored at most once.
                TabAct.registerBackup = "";
            }
            return;
        }
        catch(Throwable throwable)
        {
            CommonGui.getInstance().logError(2, "phone ReconnectTask inner run", throwable);
        }
    }
}
