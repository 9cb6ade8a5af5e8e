/*
 * Runs as a background thread that repeatedly checks internet reachability and network changes
 * through sipStack until sipStack.terminating is set. After an initial delay, each round may call
 * checkInternet and then waits ten ticks of a tenth of the period. During those ticks it calls
 * checkNetworkChange unless the last result was good within 8 s. A detected change ends the round
 * early and forces a check in the next round.
 */
package com.lanmelio.mizudroid.sipstack;

public final class InetChecker extends Thread
{
	PhoneCore sipStack=null;

	boolean retry=false;
	/**
	 * Last result of checkInternet, -1 before the first call; 2 together with a recent
	 * lastNetOkTime lets checks be skipped.
	 */
	int lastg=-1;

	public InetChecker(PhoneCore p_sipStack)
	{
		sipStack=p_sipStack;
	}

	/**
	 * Sleeps in 200 ms slices, truncated, so 6000 ms gives 30 slices and anything under 200 ms
	 * sleeps not at all. Setting inetCheckWake ends the wait early and is consumed; false is
	 * returned only when sleep throws.
	 */
	private boolean tick(long millisec)
	{
		try
		{
			long steps=millisec/200;
			for (int i=0;i<steps;i++)
			{
				sleep(200);
				if (sipStack.inetCheckWake) { sipStack.inetCheckWake=false; return true; }
			}
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	@Override
	public final void run()
	{
		try
		{
			sipStack.threadStarted("inetcheck");
			CrashHandler.install();

			setName("inetcheck");

			sipStack.checkpoint("inetcheck1");
			
			long period=60000;

			if (sipStack.randomInetCheck)
			{
				// The random period spreads checks between 10 and 80 s, and the random start delay
				// of up to 10 s staggers the first check.
				period=sipStack.randomRange(10000,80000);
				sleep(sipStack.randomRange(200,10000));
			}
			else
				sleep(3000);

			  // For example, 60000 ms gives 6000 ms ticks and ten ticks per round.
			  long tickMillis=period/10;

			  sipStack.checkNetworkChange(true);

			  // set when the previous round detected a network change
			  boolean second=false;
			   
			  while(!sipStack.terminating)
			  {
				if (sipStack.inetCheckEnabled)
				{
					// checkInternet is skipped only when no change was seen last round, the last
					// result was 2, the network is ready and lastNetOkTime is under 8 s old and
					// not in the future.
					if (second||lastg!=2||sipStack.lastNetOkTime==0||PhoneCore.now()-sipStack.lastNetOkTime>=8000||PhoneCore.now()-sipStack.lastNetOkTime<0||!sipStack.isNetworkReady())
						lastg=sipStack.checkInternet(false,retry||second);
				}

				boolean changed=false;
 				// Each pass waits one tick; while sipStack is busy it waits ten more, so a busy
 				// round can last about eleven periods. An interrupted tick ends the round.
 				for (int i=0;(i<10)&&tick(tickMillis)&&(!sipStack.isBusy()||tick(tickMillis*10));i++)
 				{
 					// A pending change state of 1 or 2 is marked 3, and the round ends early
 					// unless the last result was 1.
 					if (sipStack.netChangeState>0&&sipStack.netChangeState<3)	
 					{
 						sipStack.netChangeState=3;
 						if (lastg!=1)
 							break;
 					}
	 				// checkNetworkChange runs only when checks are enabled, sipStack is not busy,
	 				// no good result is under 8 s old, and relaxedNetCheck is not combined with a
	 				// last result of 2.
	 				if (!(((lastg==2&&sipStack.lastNetOkTime!=0&&PhoneCore.now()-sipStack.lastNetOkTime<8000&&PhoneCore.now()-sipStack.lastNetOkTime>=0)||!sipStack.inetCheckEnabled||sipStack.isBusy())||(sipStack.relaxedNetCheck&&lastg==2)))
	 				{
	 					if (sipStack.checkNetworkChange(false)) 
	 					{
	 						changed=true;
	 						break;
	 					}
	 				}
 				}
				second=changed;
								
			  }

		}
		catch (Throwable e)
		{
		}

	}

}
