/*
 * Wraps one chunk of audio bytes for a channel of a TunnelClient session, copying the caller's
 * buffer and stamping the creation time from PhoneCore.now().
 */
package com.lanmelio.mizudroid.sipstack;

public final class AudioPacket 
{
	TunnelClient session;
    int channel;
	byte[] data;
	int length;
	long timestamp;
	
	public AudioPacket(TunnelClient session, int channel, byte[] data, int len)
	{
	    this.session = session;
		this.channel = channel;
		this.data = new byte[len];					// keep a private copy of the data
		// Only the first len bytes are copied, so len must not exceed data.length or arraycopy
		// throws.
		System.arraycopy(data, 0, this.data, 0, len);
		this.length = len;
		this.timestamp = PhoneCore.now();
	}
}
