package com.obmemex.obmemex;

import android.os.Handler;

/**
 * Brings provisioned credentials into the running stack. A screen that waits for an account from a
 * provisioning or registration server (Settings' web-phone autoprovisioning, NewUserReg) marks
 * PhoneService.isSipStackRestartPending and starts this thread. It watches the stored server,
 * username and password for up to two minutes; once they change it restarts the stack, so the new
 * account registers, and tells the handler, when one is given.
 */
public class AutoProvisionThread extends Thread
{
	public static boolean isRunning = false;
	public static boolean started = false;

	private final Handler doneHandler;
	private final boolean restartStack;

	public AutoProvisionThread(Handler doneHandler, boolean restartStack)
	{
		this.doneHandler = doneHandler;
		this.restartStack = restartStack;
		setName("AutoProvision");
	}

	private static String credentials()
	{
		CommonGui cg = CommonGui.getInstance();
		return cg.getParameter("serveraddress_user") + "\n" + cg.getParameter("sipusername") + "\n" + cg.getParameter("password");
	}

	@Override
	public void run()
	{
		started = true;
		isRunning = true;
		try
		{
			String before = credentials();
			for (int i = 0; i < 240 && PhoneService.isSipStackRestartPending; i++)
			{
				Thread.sleep(500);
				if (credentials().equals(before)) continue;
				CommonGui.getInstance().log(2, "EVENT, AutoProvisionThread new credentials arrived");
				if (restartStack && PhoneService.instance != null) PhoneService.instance.restartSipStack();
				PhoneService.isSipStackRestartPending = false;
				if (doneHandler != null) doneHandler.sendEmptyMessage(0);
				break;
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "AutoProvisionThread", e);
		}
		isRunning = false;
	}
}
