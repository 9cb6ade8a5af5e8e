package com.lanmelio.mizudroid.sipstack;

/**
 *  Represents an RTP packet
 *
 */
public final class RtpPacket
{
    byte[] buffer; // packet byte array
    int length; // length of the valid data in packet buffer

    /**
     * Constructor for a compatible RTP header
     * @param pBuffer  buffer to accommodate packet data
     * @param nLength Length of packet data;
     */
    public RtpPacket(byte[] pBuffer, int nLength)
    {
        // The buffer is used directly, not copied; the header is written into it.
        buffer = pBuffer;
        length = nLength;
        // Length is never below the 12-byte fixed RTP header.
        if (length<12) length=12;

        long nTimeStamp = PhoneCore.nowTimestamp();
        int  nSeqNum = PhoneCore.nextSequence();
        // Random value in the range 1 to 99998.
        long nSSRC = PhoneCore.getInstance().random.nextInt(99998)+1;

        // fill the header array of byte with RTP header fields

        if (length>=12) buffer[0] = (byte)((buffer[0]&0x3f) | 0x80); // Version + Padding + Extension + CSRCcount
        // M + PayloadType
        // M = Marker = 0
        int marker=0;
        setPayloadType(15 | ((marker>0) ? 0x80 : 0x00));

        setSequence(nSeqNum); // RTP sequence
        setTimestamp(nTimeStamp); // timestamp RTP
        setSsrc(nSSRC); // SSRC

        // end header fields
    }

    /**
     * Writes the value big-endian into the bytes from start to end.
     * Start is inclusive, end is exclusive
     */
    private static void writeBigEndian(long val, byte[] target, int start, int end)
    {
        // Bytes that do not fit are dropped: 0x0102030405 written to positions 4 to 8 stores 02 03
        // 04 05.
        long intPart, remainder;
        int i;
        intPart = val;
        i = end;
        while (--i >= start)
        {
            remainder = intPart % 256;
            intPart >>= 8;
            target[i] = (byte)remainder;
        }
    }

    /**
     * Sets the Payload Type field in a RTP packet, keeping the marker bit.
     */
    public final void setPayloadType(int payloadType)
    {
        // Only the low 7 bits are used, and the existing marker bit is kept.
        if (length>=12) buffer[1] = (byte)((buffer[1] & 0x80) | (payloadType & 0x7f));
    }

    /**
     * Sets the Timestamp field in a RTP packet.
     */
    public final void setTimestamp(long timestamp)
    {
        if (length>=12) writeBigEndian(timestamp, buffer, 4, 8);
    }


    /**
     * Returns the byte array of the RTP packet.
     */
    public final byte[] getBuffer()
    {
        return buffer;
    }


    /**
     * Returns the length of the RTP packet.
     */
    public final int getLength()
    {
        return length;
    }


    /**
     * Sets the Sequence Number in a RTP packet.
     */
    public final void setSequence(int sequenceNumber)
    {
        if (length>=12) writeBigEndian(sequenceNumber, buffer, 2, 4);
    }


    /**
     * Sets the SSRC field in a packet.
     */
    public final void setSsrc(long ssrc)
    {
        if (length>=12) writeBigEndian(ssrc, buffer, 8, 12);
    }


    /**
     * Sets the length to the header plus one 160-byte frame.
     */
    public final void addPayloadFrame()
    {
        int ll = length;
        // The low 4 bits of byte 0 give the CSRC count; with 2 entries the length is 12+8+160 =
        // 180.
        if (length>=12) ll = 12 + ( buffer[0] & 0xf ) * 4; // including the CSRC entries
        ll += 160;
        length = ll;
    }

    /**
     * Sets marker.
     */
    public final void setMarker()
    {
        // Sets only the top bit of byte 1, leaving the payload type unchanged.
        if (length>=12) buffer[1] = (byte)(buffer[1] | 0x00000080);
    }


}
