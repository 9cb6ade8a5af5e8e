/*
 * Builds an owned outgoing datagram: target host and port, an optional CallLine, a flag and a copy
 * of the payload. In the engine's framed encryption modes the payload is wrapped in a header, an
 * optional flag byte, an encoded body and a trailer. Otherwise it is copied unchanged.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SockData {
    String host = "";
    int port = 0;
    byte buffer[] = null;
    int length = 0;
    PhoneCore stack = null;
    CallLine destination = null;
    boolean flagged = false;


    public SockData()
    {
    }

    public SockData(PhoneCore engine, String remoteHost, int remotePort, byte buff[], int size, CallLine dest, boolean flag )
    {
        int pos;

        length = 0;
        port = 0;

        // A non-positive size or port leaves the object empty: length 0, buffer null, and no stack
        // or destination.
        if(size <= 0)
            return;
        if(remotePort <= 0)
            return;
        host = remoteHost;
        port = remotePort;
        stack = engine;
        // The 30 spare bytes beyond the payload hold the framing and the terminating zero.
        buffer = new byte[size + 30];
        if(stack.encV2) stack.logMessage(5, "WARNING,using SockData while encv2", false);
        // Example: encMode 3 with encParam 0 takes the plain copy below, while encMode 4 or 5
        // always frames unless encV2 is set.
        if(!stack.encV2 && (stack.encMode == 4 || stack.encMode == 5 || (stack.encMode == 3 && stack.encParam > 0) ) )
        {
            pos = 0;
            // header: seed byte, a random byte, then the four masks xored with that random byte
            if(PhoneCore.keyLevel > 0)
            {
                buffer[pos + 0] = stack.xorSeed;
                buffer[pos + 1] = stack.nextRandom(1, 126);
                buffer[pos + 2] = (byte) (buffer[pos + 1] ^ stack.xorMask1);
                buffer[pos + 3] = (byte) (buffer[pos + 1] ^ stack.xorMask2);
                buffer[pos + 4] = (byte) (buffer[pos + 1] ^ stack.xorMask3);
                buffer[pos + 5] = (byte) (buffer[pos + 1] ^ stack.xorMask4);
                pos += 6;
            } else
            {
                // With keyLevel 0, a fixed four-byte marker replaces the six-byte header.
                buffer[pos++] = 68;
                buffer[pos++] = 97;
                buffer[pos++] = 54;
                buffer[pos++] = 65;
            }
            if(flag)
                buffer[pos++] = 103;
            // Payloads over 4 bytes go through stack.encode, which returns how many bytes it
            // wrote; shorter ones are copied raw.
            if(size > 4)
                pos += stack.encode(buffer, pos, buff, size, false);
            else
            {
                System.arraycopy(buff, 0, buffer, pos, size);
                pos += size;
            }
            // trailer has the same layout as the header
            if(PhoneCore.keyLevel > 0)
            {
                // A fresh random byte is drawn here, so the trailer's masked bytes differ from the
                // header's.
                buffer[pos + 0] = stack.xorSeed;
                buffer[pos + 1] = stack.nextRandom(1, 126);
                buffer[pos + 2] = (byte) stack.xorMask1;
                buffer[pos + 2] ^= buffer[pos + 1];
                buffer[pos + 3] = (byte) stack.xorMask2;
                buffer[pos + 3] ^= buffer[pos + 1];
                buffer[pos + 4] = (byte) stack.xorMask3;
                buffer[pos + 4] ^= buffer[pos + 1];
                buffer[pos + 5] = (byte) stack.xorMask4;
                buffer[pos + 5] ^= buffer[pos + 1];
                pos += 6;
            } else
            {
                buffer[pos + 0] = 68;
                buffer[pos + 1] = 97;
                buffer[pos + 2] = 54;
                buffer[pos + 3] = 65;
                pos += 4;
            }
            // Example: keyLevel above 0, flag set and a 3-byte payload give 6 + 1 + 3 + 6 = 16, so
            // length is 16 and buffer[16] holds the uncounted zero.
            length = pos;
            buffer[length] = 0;
        } else
        {
            System.arraycopy(buff, 0, buffer, 0, size);
            length = size;
        }
        destination = dest;
        flagged = flag;
    }
}
