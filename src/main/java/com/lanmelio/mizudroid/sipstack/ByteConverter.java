/*
 * Converts between byte arrays and Java ints and longs in ByteBuffer's default big-endian order,
 * always reading from the start of the array.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ByteConverter 
{
    public static int bytesToInt(byte[] bytes)
    {
	// Reads the first four bytes, most significant first; for example {0,0,1,2} gives 258, and
	// fewer than four bytes throws BufferUnderflowException.
	return java.nio.ByteBuffer.wrap(bytes).getInt();
    }
    
    public static byte[] intToBytes(int x)
    {
	    java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(4);
    	buffer.putInt(x);
    	return buffer.array();
    }
    
    public static int readInt(byte[] bytes)
    {
	return java.nio.ByteBuffer.wrap(bytes).getInt();
    }

    public static long bytesToLong(byte[] bytes)
    {
        return java.nio.ByteBuffer.wrap(bytes).getLong();
    }

    private static long[] masks = new long[ 64 ];
    // masks[i] has the lowest i bits set
    static
    {
        // Starts at 1, so masks[0] keeps its default of 0; masks[3] is 7.
        for(int i = 1; i < 64; i++)
            masks[i] = (1L << i) - 1L;
    }
}
