package com.lanmelio.mizudroid.sipstack;

/**
 * Standard Base64 using the A-Z, a-z, 0-9, + and / alphabet with '=' padding.
 */
public final class Base64 {
	
	 private static char[] alphabet=new char[64];
	 private static byte[] decodeTable;

	 static {
	    int i, index = 0;
	     
	    for (i='A'; i<='Z'; i++) alphabet[index++] = (char) i;
	    for (i='a'; i<='z'; i++) alphabet[index++] = (char) i;
	    for (i='0'; i<='9'; i++) alphabet[index++] = (char) i;
	    alphabet[index++] = '+';
	    alphabet[index++] = '/';

	    //Populate the ASCII decoding table//
	    decodeTable = new byte[128];
	
	    //Fill the decoding table with illegal characters to act as sentinels//
	    for (i=0; i<decodeTable.length; i++) decodeTable[i] = -1;
	    //Now, patch the legal characters in the right places//
	    for (i=0; i<64; i++) decodeTable[alphabet[i]] = (byte) i;
	}

	 public static String encode(String s) {
		    // Uses the platform default charset. encodeUtf8 gives the same output on every
		    // platform.
		    return new String(encodeBytes(s.getBytes()));
	 }
	 
	 private static byte[] decodeChars(char[] sArray) {
			 
		   //Input length must be a multiple of 4//
		   int sLen = sArray.length;
		   // Rejects unpadded input whose length is not a multiple of 4.
		   if (sLen % 4 != 0)
		       throw new IllegalArgumentException(
		           "Length of Base64 encoded input string is not a multiple of 4.");
		
		   //Eliminate '=' packing characters, and adjust length. ('=' can only be at end)
		   while (sLen>0 && sArray[sLen-1] == '=') sLen--;
		   
		   //Calculate length of output array//
		   int oLen = (sLen * 3) / 4;
		   byte[] out = new byte[oLen];
		   //Convert each quartet of input into a triplet of output
		
		   for (int ip=0, op=0; ip < sLen;) {
		       char c0 = sArray[ip++];
		       char c1 = sArray[ip++];
		       // Missing trailing chars decode as 'A', which is zero, and the op<oLen checks below
		       // drop their bytes.
		       char c2 = ip < sLen ? sArray[ip++] : 'A';
		       char c3 = ip < sLen ? sArray[ip++] : 'A';
		       if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127)
		           throw new IllegalArgumentException(
		           "Illegal character in Base64 encoded data.");
		       
		       byte b0 = decodeTable[c0];
		       byte b1 = decodeTable[c1];
		       byte b2 = decodeTable[c2];
		       byte b3 = decodeTable[c3];    
		       if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
		           throw new IllegalArgumentException(
		           "Illegal character in Base64 encoded data.");
		       
		       
		       int o0 = ( b0 <<2) | (b1>>>4);
		       int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
		       int o2 = ((b2 & 3)<<6) | b3;
		       out[op++] = (byte) o0;
		       if (op<oLen) out[op++] = (byte) o1;
		       if (op<oLen) out[op++] = (byte) o2;
		   }
	   
		   return out;
	 }

	 private static char[] encodeBytes(byte[] in) {
	   int iLen = in.length;
	   // For example, 4 input bytes give 6 data chars and 8 chars in total, so the last 2 are '='.
	   int oDataLen = (iLen*4+2)/3;       //output length without padding
	   int oLen = ((iLen+2)/3)*4;         //output length including padding
	   char[] out= new char[oLen];
	
	   int ip = 0;
	   int op = 0;
	   while (ip < iLen) {
	       
	       int i0 = in[ip++] & 0xff;
	       int i1 = ip < iLen ? in[ip++] & 0xff : 0;
	       int i2 = ip < iLen ? in[ip++] & 0xff : 0;
	       int o0 = i0 >>> 2;
	       int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
	       int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
	       int o3 = i2 & 0x3f;
	       out[op++] = alphabet[o0];
	       out[op++] = alphabet[o1];
	       out[op] = op < oDataLen ? alphabet[o2] : '=';
	       op++;
	       out[op] = op < oDataLen ? alphabet[o3] : '=';
	       op++;
	   }
	   return out;  
	 }
	 
	 public static String encodeUtf8(String s) {
		 try {
		   return new String(encodeBytes(s.getBytes("UTF-8")));
		 } catch (Throwable e)	{
			return new String(encodeBytes(s.getBytes())); 
		 }
	 }
	 
	 public static String decode(String s) {
		    // The decoded bytes are turned into text with the platform default charset.
		    return new String(decodeChars(s.toCharArray()));
	 }

}
