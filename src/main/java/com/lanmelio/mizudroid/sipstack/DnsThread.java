/*
 * Runs one host lookup through PhoneCore.resolveHost on its own thread, named DNS, and keeps the
 * stack's dnsThreadCount raised while the lookup runs.
 */
package com.lanmelio.mizudroid.sipstack;

public final class DnsThread extends Thread
{
    PhoneCore stack = null;
    String host = "";
	    
    public DnsThread(PhoneCore stack, String host)
    {
	setName("DNS");
        this.stack = stack;
        this.host = host;
    }
    
    public final void run()
    {
	try
	{
	    stack.beginThread("DNS");
	    CrashHandler.install();

	    // The lookup's own errors are caught and logged inside, so they cannot skip the decrement
	    // below.
	    stack.dnsThreadCount++;
	    try
	    {
		stack.resolveHost(host, false, true);
	    }
	    catch (Throwable ex)
	    {
		stack.log(2, "DNSThread", ex);
	    }
	    stack.dnsThreadCount--;
	}
	catch (Throwable ex)
	{
	    PhoneCore.logFatal("FATALCATCH: g4v43wrfcw");
	}
    } 
}
