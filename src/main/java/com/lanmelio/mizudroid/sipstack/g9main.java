/*
 * Java side of a native codec loaded from g9_jni, with each instance set by init to act as either
 * encoder or decoder. init must succeed before encode or decode, which check direction and input
 * length, then return the native byte count, or 0 on any refusal or exception. A failed init
 * switches the codec off in both the stack setting and the static default.
 */
package com.lanmelio.mizudroid.sipstack;

public class g9main {
	  
    private native int initex(int encoder);
    
    private native int encodeex(byte[] buffer, int length, byte[] outbuffer);
        
    private native int decodeex(byte[] buffer, int length, byte[] outbuffer);
    
    boolean encoder=true;
    boolean initialized=false;
    PhoneCore stack=null;
    
    //----------------------------------------------------
    public g9main(PhoneCore s) {
    	stack=s;
    }

    //----------------------------------------------------
    public final int encode(byte[] buffer, int length, byte[] outbuffer) {
        int ret=0;
        try
        {
        	// A call before a successful init, or in the wrong direction, is logged and returns 0.
        	if (!initialized) {
	        	stack.log(3,"ERROR,g729 using unitialized codec  on encode",false);
	        	return 0;
	        }
	        if (!encoder) {
	        	stack.log(3,"ERROR,g729 using encoder on decoder codec",false);
	        	return 0;
	    	}
	        // PCM input is accepted at 160 to 9000 bytes; outside that range the method returns 0,
	        // so callers must treat 0 as no output.
	        if (length<160 || length>9000) {
	        	stack.log(3,"ERROR,invalid pcm to g729 packet length "+PhoneCore.intToStr(length),false);
	    		return 0;
	    	}
	        ret=encodeex(buffer, length, outbuffer);
        }
        catch(Exception ee)
        {
            stack.logException(3, "g729encode", ee);
        }
        return ret;
    }
   
    //----------------------------------------------------
    public final boolean init(boolean enc) {
        try
        {
        	// The direction is recorded before the library loads, so it is set even when loading
        	// fails.
        	encoder = enc;
        	
            // A missing library (UnsatisfiedLinkError) fails the init like any exception, so the
            // codec is turned off below.
            System.loadLibrary("g9_jni");

            int ret;
        	// The native init takes 1 for an encoder and 0 for a decoder; only a positive result
        	// marks the codec as usable.
        	if (encoder) ret=initex(1);
            else ret=initex(0);
        	if (ret > 0) {
	            initialized = true;
	            stack.log(3,"EVENT,g729 init ok",false);
        	}
        	else {
	            stack.log(2,"ERROR,g729 init failed",false);
        	}
        }
        catch(Exception ee)
        {
            stack.logException(3, "g729init", ee);
        }
        catch(UnsatisfiedLinkError le)
        {
            stack.log(2,"ERROR,g729 library load failed "+le.getMessage(),false);
        }

        // On any failure, including a library that cannot be loaded, both the stack's setting and
        // the static default are set to 0.
        if (!initialized) {
        	stack.g729Setting=0;
        	PhoneCore.g729Default=0;
        }
        return initialized;
    }
    
    //----------------------------------------------------
    public final int decode(byte[] buffer, int length, byte[] outbuffer) {
        int ret=0;
        try
        {
        	if (!initialized) {
	        	stack.log(3,"ERROR,g729 using unitialized codec on decode",false);
	        	return 0;
	        }
	        if (encoder) {
	        	stack.log(3,"ERROR,g729 using decoder on encoder codec",false);
	        	return 0;
	    	}
	        // Encoded input is accepted at 10 to 3000 bytes.
	        if (length<10 || length>3000) {
	        	stack.log(3,"ERROR,invalid g729 to pcm packet length "+PhoneCore.intToStr(length),false);
	    		return 0;
	    	}
	        ret=decodeex(buffer, length, outbuffer);
        }
        catch(Exception ee)
        {
            stack.logException(3, "g729decode", ee);
        }
        return ret;
    }
}
