package com.lanmelio.mizudroid.sipstack;

/**
 * Wraps the speex_jni native library. state moves from 0 to 1 while loading, then to 2 on failure
 * or 3 once loaded. Native calls run only while state is at least 3, and disableCommDevice also
 * requires at least 4.
 */
public class Mediaench  extends Thread
{
	PhoneCore engine = null;
	boolean stopped = false;
	int state = 0;
  	int mode = 0;
	public Object lock = null;
	public int resultCode = 0;
	/**
	 * maxState is static and is the highest state reached by any instance. Once a load has started
	 * anywhere, it stays above 0, so later instances skip autostart.
	 */
	public static int maxState = 0;
    static int fallbackState = -2;
    static long loadTime = 0;
    static boolean checked = false;
    public static int lastStatus = -1;
  	boolean enabled = true;

    public native static int  GDestroy(int instance);
    public native static int  GDisableCommDevice(int instance);
    public native static int  GAudioCheckVolume(int mode);

    public native static int  GMizuSpeexInit(int instance,int type, int samplerate, int nframes, int buffers, int complexity, float priority, int echo_quality, int noise_control);
    public native static int  GMizuSpeexProcess(int index, byte[] inputbuffer, int bytes0, byte[] outputbuffer, int bytes);
    public native static int  GMizuSpeexDestroy(int index);
      
    public Mediaench(PhoneCore _engine,int _mode, boolean autostart)
    {
        try
    	{
	    	engine = _engine;
	        // This tests the field's default value of 0 before the assignment below, so a negative
	        // _mode is stored unchanged.
	        if ( mode < 0 )
	        	mode = 0;
	        mode = _mode;
    		
    		lock = new Object();
            if ( maxState <= 0 && autostart )
            	start();
        }
        catch (Throwable th)
        {
            engine.log(3,"mediaench.ctor",th);
        }
    }
    
    public final int disableCommDevice()
    {
        try
    	{
	    	// The unlocked check is a cheap early exit. The check is repeated under lock so that
	    	// the state cannot drop between that check and the native call.
	    	if ( state < 4 )
	        	return 0;
	        
	        if ( resultCode < 5 )
	        	return 0;

    		synchronized(lock)
	        {
		    	if ( state < 4 )
		        	return 0;

		    	return GDisableCommDevice(0);
	        }
        }
        catch (Throwable th)
        {
            engine.log(3,"mediaench.DisableCommDevice",th);
        }
		return 0;
    }

	public final int speexInit(int index2,int type, int samplerate, int nframes, int buffers, int complexit, float priority, int echo_quality, int noise_control)
	{
	    try
    	{
	    	if ( state < 3 )
	        	return 0;
        	synchronized(lock)
	        {
		    	if ( state < 3 )
		        	return 0;
		    	return GMizuSpeexInit(index2,type,samplerate,nframes,buffers,complexit,priority,echo_quality,noise_control);
	        }
        }
        catch (Throwable th)
        {
            engine.log(3,"mediaench.SpeexInit",th);
        }
		return 0;
	}
	
	public final int speexProcess(int index2, byte[] inputbuffer, int bytes0,byte[] outputbuffer, int bytes)
	{
    	// There is no try/catch here, unlike speexInit, so a native error propagates to the
    	// caller.
    	if ( state < 3 )
        	return 0;
    	synchronized(lock)
        {
	    	if ( state < 3 )
	        	return 0;
	    	return  GMizuSpeexProcess(index2,inputbuffer,bytes0,outputbuffer,bytes);
        }
	}
	
	public final int speexDestroy(int index2)
	{
    	if ( state < 3 )
	    	return 0;
    	synchronized(lock)
	    {
	    	if ( state < 3 )
	    		return 0;
	    	return GMizuSpeexDestroy(index2);
	    }
	}
	
	/**
	 * Only setState raises maxState.
	 */
	private void setState(int newState)
	{
		state = newState;
		if ( state > maxState ) maxState = state;
	}

	/**
	 * A maxState of 0 means no load has started, and reports ready. A value of 1 means a load is
	 * still running; it reports not ready once more than 10000 ms have passed since loadTime.
	 */
	static boolean isReady()
    {
		if ( maxState >= 3 ) return true;
        if ( maxState == 2 ) return false;
        if ( maxState == 1 && loadTime != 0 && PhoneCore.currentTime() - loadTime > 10000 )
        	return false;
        return true;
    }
	
    public final synchronized int loadLibrary()
    {
    	try
        {
    		// A return of 1 means the library is already loaded, and -1 means a load is running or
    		// has failed. Each instance tries the load only once.
    		if ( state >= 3 ) return 1;
    		if ( state > 0 ) return -1;
    		loadTime = PhoneCore.currentTime();

            setState(1);

    		System.loadLibrary("speex_jni");

            setState(3);
            return 1;
        }
        catch (Throwable th)
        {
     		engine.log(3,"mediaench.loadlib " + PhoneCore.intToString(1), th);
            setState(2);
            engine.nativeLoaded = 0;
        }
		return -3;
    }

    public final synchronized void destroy()
    {
        try
        {
        	stopped = true;
            // Dropping the state to 1 makes later native wrapper calls return 0 at once. destroy
            // holds this object's monitor, not lock, so a call already inside lock can still be
            // running.
            setState(1);
        	// GDestroy runs only if some instance has reached state 3 through setState.
        	if (maxState >= 3) GDestroy(0);
        }
        catch (Throwable th)
        {
        }
    }
 
    private void logMessage(String msg)
    {
    	if ( engine != null )
    	{
        	// Messages are skipped entirely unless the engine's debugLevel is at least 5.
        	if (5 > this.engine.debugLevel)
        		return;

    		engine.log(5,msg + " [mediaench]",false);
    	}
    }

    public void run()
    {
    	try
    	{
            engine.enterSection("mediaench");
            engine.beginStep("mediaench1");

            logMessage("EVENT,mediaench thread start");

	        CrashHandler.install();
	        int res = loadLibrary();

            if ( res > 0)
    	        logMessage("EVENT,mediaench thread stop with succ " + PhoneCore.intToString(resultCode));
            else
    	        logMessage("EVENT,mediaench thread stop with fail " + PhoneCore.intToString(res));
        }
        catch (Throwable th)
        {
         	try
        	{
              engine.log(3,"mediaench.run",th);
        	}
        	catch (Throwable th2)	
        	{
        		 PhoneCore.fatalLog("FATALCATCH: gf45t44");
        		 return;
        	}
        }
     
     	try
      	{
        	engine.endStep("mediaench122");
      	
	        // The thread stays alive after loading until destroy sets stopped. stopped is not
	        // volatile, so the loop may not see the change promptly.
	        while ( !stopped )
	        	sleep(100);
        }  
        catch (Throwable th)
        {
        }
    }
}
