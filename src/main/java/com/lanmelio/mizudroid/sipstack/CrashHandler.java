/*
 * Installs itself as the process-wide default handler for uncaught exceptions. On a crash it
 * builds one line of text from the throwable's message and stack trace, then hands it to
 * PhoneCore's crash record and fatal log.
 */
package com.lanmelio.mizudroid.sipstack;

public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler 
{
    public static void install()
    {
	try
	{
	    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler()); 
	    // Also names this class under the AWT event-dispatch exception property; any failure
	    // during install is swallowed.
	    System.setProperty("sun.awt.exception.handler", CrashHandler.class.getName());
	}
	catch (Throwable ex)
	{
	}
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) 
    {
	try
	{
	    // Each step is wrapped on its own, so a failing getMessage or stack formatting still
	    // leaves a message; for example, a null message yields "gexcept null " followed by the
	    // stack.
	    String msg = "";
        	    
    	    String stack = "";
		    
	    try
	    {
		if(throwable!=null)
		    msg = throwable.getMessage();
	    }
	    catch (Throwable ex) { }
		    
	    try
	    {
		if(throwable!=null)
		    stack = PhoneCore.stackTraceOf(throwable);
	    }
	    catch (Throwable ex) { }
		
	    msg = "gexcept " + (msg==null?"null":msg) + " " + stack;
	    PhoneCore.recordCrash(msg);										
	    PhoneCore.logFatal(msg);
	}
	catch (Throwable ex)
	{
	}
    }
}
