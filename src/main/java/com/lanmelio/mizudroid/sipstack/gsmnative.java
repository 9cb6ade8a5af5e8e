/*
 * Java side of a native codec loaded from gsm_jni, with each instance set by init to act as either
 * encoder or decoder. encode and decode refuse calls made before a successful init or in the wrong
 * direction, check the input length, then also check the length the native call returns. Any
 * rejected input, rejected output or exception gives 0. A failed init only logs and returns false,
 * leaving codec settings untouched.
 */
package com.lanmelio.mizudroid.sipstack;

public class gsmnative {
	  
    private native int initex(int encoder);
    
    private native int encodeex(byte[] buffer, int length, byte[] outbuffer);
        
    private native int decodeex(byte[] buffer, int length, byte[] outbuffer);
    
    boolean encoder=true;
    boolean initialized=false;
    PhoneCore stack=null;
    
    //----------------------------------------------------
    public gsmnative(PhoneCore s) {
    	stack=s;
    }

    //----------------------------------------------------
    public final int encode(byte[] buffer, int length, byte[] outbuffer) {
        int ret=0;
        try
        {
        	if (!initialized) {
	        	stack.log(3,"ERROR,gsm using unitialized codec  on encode",false);
	        	return 0;
	        }
	        if (!encoder) {
	        	stack.log(3,"ERROR,gsm using encoder on decoder codec",false);
	        	return 0;
	    	}
	        // PCM input must be 320 to 9000 bytes.
	        if (length<320 || length>9000) {
	        	stack.log(3,"ERROR,invalid pcm to gsm packet length "+PhoneCore.intToStr(length),false);
	    		return 0;
	    	}
	        ret=encodeex(buffer, length, outbuffer);
	        // The native result is range-checked too: fewer than 32 or more than 9000 bytes counts
	        // as a failure and gives 0, and the output buffer size is logged when there is one.
	        if (ret<32 || ret>9000) {
	        	if (outbuffer != null) stack.log(3,"ERROR,invalid pcm to gsm packet length2 "+PhoneCore.intToStr(ret)+" "+PhoneCore.intToStr(outbuffer.length),false);
	        	else stack.log(3,"ERROR,invalid pcm to gsm packet length2 "+PhoneCore.intToStr(ret),false);
	    		return 0;
	    	}
	        if (ret<0) {
	        	ret=0;
	    	}
        }
        catch(Exception ee)
        {
            stack.logException(3, "gsmencode", ee);
        }
        return ret;
    }
   
    //----------------------------------------------------
    public final boolean init(boolean enc) {
        try
        {
        	encoder = enc;
        	
            // The load sits inside the try; if the library is missing, the UnsatisfiedLinkError
            // handler logs it and init returns false.
            System.loadLibrary("gsm_jni");

            int ret;
        	if (encoder) ret=initex(1);
            else ret=initex(0);
        	if (ret > 0) {
	            initialized = true;
	            stack.log(3,"EVENT,gsm init ok",false);
        	}
        	else {
	            stack.log(2,"ERROR,gsm init failed",false);
        	}
        }
        catch(Exception ee)
        {
            stack.logException(3, "gsm", ee);
        }
        catch(UnsatisfiedLinkError le)
        {
            stack.log(2,"ERROR,gsm library load failed "+le.getMessage(),false);
        }
        // No setting is changed on failure, so acting on the false result is up to the caller.
        return initialized;
    }
    
    //----------------------------------------------------
    public final int decode(byte[] buffer, int length, byte[] outbuffer) {
        int ret=0;
        try
        {
        	if (!initialized) {
	        	stack.log(3,"ERROR,gsm using unitialized codec on decode",false);
	        	return 0;
	        }
	        if (encoder) {
	        	stack.log(3,"ERROR,gsm using decoder on encoder codec",false);
	        	return 0;
	    	}
	        // Encoded input is accepted at 32 to 3000 bytes.
	        if (length<32 || length>3000) {
	        	stack.log(3,"ERROR,invalid gsm to pcm packet length "+PhoneCore.intToStr(length),false);
	    		return 0;
	    	}
	        ret=decodeex(buffer, length, outbuffer);
	        // Decoded output below 320 or above 9000 bytes is treated as a failure and gives 0.
	        if (ret<320 || ret>9000) {
	        	if (outbuffer != null) stack.log(3,"ERROR,invalid gsm to pcm packet length 2 "+PhoneCore.intToStr(ret)+" "+PhoneCore.intToStr(outbuffer.length),false);
	        	else stack.log(3,"ERROR,invalid gsm to pcm packet length 2 "+PhoneCore.intToStr(ret),false);
	    		return 0;
	    	}
	        if (ret<0) {
	        	ret=0;
	    	}
        }
        catch(Exception ee)
        {
            stack.logException(3, "gsmdecode", ee);
        }
        return ret;
    }
}
