/*
 * Runs as a low-priority consumer thread that removes LogEntry objects from the synchronized
 * entries list one at a time and passes them to sipStack.writeLog. The consumer blocks on the
 * list's monitor while it is empty, and requestStop sets stopReq and wakes it. After 1000 entries
 * in a row it pauses 1 ms. An error or interrupted sleep discards everything queued in entries and
 * backlog.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LoggerThread extends Thread
{
    /**
     * The consumer waits on this list's monitor, so code that adds entries has to notify on it, or
     * the consumer stays blocked until requestStop.
     */
    public List entries = null;
    public List backlog = null;
    boolean stopReq=false,stopped=false;
    PhoneCore sipStack=null;
    int bufferSize=6000;
    boolean running=false;
    long last_write=0;
   
        
 public LoggerThread(PhoneCore p_stack)
 {
 	  sipStack=p_stack;
      entries = Collections.synchronizedList(new LinkedList());
      backlog = Collections.synchronizedList(new LinkedList());
 }

 private LogEntry LoggerGetData()
 {
	 try
	 {
		if (entries==null) return null;
		synchronized (entries)
		{
			// The double negative means "while empty": it waits until an entry arrives or a stop
			// is requested, and returns null when stopping with an empty list or on interruption.
			while(!entries.isEmpty()==false&&stopReq==false)
			   entries.wait();

			if (!entries.isEmpty())
			   return (LogEntry) entries.remove(0);
		}
	 }
	 catch (Throwable e)
	 {
		sipStack.logMinorError(3,"LoggerGetData",e);
	 }
	 return null;
 }

 /**
  * Wakes the waiting consumer so it sees stopReq.
  */
 public final void requestStop()
 {
	try
	{
		  stopReq=true;
		  if (entries!=null) 
		  	  synchronized (entries) { entries.notifyAll(); }
	}
	catch (Throwable e)
	{
	}
 }
 
 @Override
 public final void run()
 {
		try
		{
			sipStack.threadStarted("Logger");
			CrashHandler.install();
			
			try
			{
				// Priority 1 is the lowest thread priority, so log writing yields to other
				// threads.
				setPriority(1);
			}
			catch (Throwable e)
			{
			}
			
			running=true;
			
			int ii=0;
			LogEntry l=null;
			while(stopped==false)
			{
				l=null;
				// A stop request seen here marks the loop to end after this pass, so one more
				// entry can still be written.
				if (stopReq==true) stopped=true;

				try
				{
					l=LoggerGetData();

					if (l!=null)
					{
						sipStack.writeLog(l.level,l.message,l.timestamp);
						ii++;
						
						// Every 1001st consecutive entry triggers a 1 ms sleep before continuing.
						if (ii<=1000)
							continue;

						ii=0;
						try
						{
							sleep(0);
							sleep(1);
							continue;
						}
						catch (Throwable e)
						{
						}
								
					} 
					else
					{
						// Null means a stop or an error in the wait; a 10 ms sleep keeps this pass
						// from spinning.
						ii=0;
						try
						{
							sleep(10);
							continue;
						} 
						catch (Throwable e)
						{
						}
					}
				}
				catch (Throwable e)
				{
				}
				
				// only reached after an error or interrupted sleep: drop the queued entries
				if (stopReq==false)
					PhoneCore.sleepMs(20);

				try
				{
					if (!backlog.isEmpty())
					   backlog.clear();
				 
					if (!entries.isEmpty())
					{
						synchronized (entries) 
						{
					 		entries.clear();
						}
					}
				}
				catch (Throwable e)
				{
				}				
			}
			
			// Sets stopReq again and wakes any other thread waiting on entries.
			requestStop();

			
		}
		catch (Throwable e)
		{
			PhoneCore.logFatal("FATALCATCH: y4f35344r");
		}
		
	 // Reset even after a fatal error, so running reads false once the thread ends.
	 running=false;
 }

}
