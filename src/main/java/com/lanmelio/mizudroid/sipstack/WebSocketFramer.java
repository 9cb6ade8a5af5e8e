package com.lanmelio.mizudroid.sipstack;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * RFC 6455 framing for one API client of WpApiServer: answers the opening handshake, unmasks the
 * client's frames (joining fragments), and frames the server's answers.
 * state: 0 handshake pending, 1 open, 2 closing, 3 closed.
 */
public final class WebSocketFramer {
	static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	PhoneCore stack;
	public int state = 0;
	public boolean responseReady = false;
	public String pendingResponse = "";
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream(); //received, not yet parsed
	private final ByteArrayOutputStream message = new ByteArrayOutputStream(); //payload of unfinished fragments

	public WebSocketFramer(PhoneCore stack)
	{
		this.stack = stack;
	}

	/**
	 * Takes the bytes received in buffer[0..len). Returns the length of a whole message copied to the
	 * start of buffer, 0 when more data is needed (what was read is kept here), or -1 on close or error.
	 */
	public int parseReceived(byte[] buffer, int len)
	{
		pending.write(buffer, 0, len);
		byte[] data = pending.toByteArray();
		if (state == 0)
		{
			String req = latin1(data, data.length);
			int end = req.indexOf("\r\n\r\n");
			if (end < 0)
				return 0;
			String key = headerValue(req.substring(0, end), "Sec-WebSocket-Key");
			if (key == null)
				return -1;
			pendingResponse = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + acceptKey(key) + "\r\n\r\n";
			responseReady = true;
			state = 1;
			pending.reset();
			pending.write(data, end + 4, data.length - end - 4);
			data = pending.toByteArray();
		}
		int pos = 0;
		while (state == 1 && data.length - pos >= 2)
		{
			int b0 = data[pos] & 0xff, b1 = data[pos + 1] & 0xff;
			int opcode = b0 & 0x0f;
			boolean fin = (b0 & 0x80) != 0, masked = (b1 & 0x80) != 0;
			long plen = b1 & 0x7f;
			int hdr = 2;
			if (plen == 126)
			{
				if (data.length - pos < 4) break;
				plen = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
				hdr = 4;
			}
			else if (plen == 127)
			{
				if (data.length - pos < 10) break;
				plen = 0;
				for (int i = 2; i < 10; i++) plen = (plen << 8) | (data[pos + i] & 0xff);
				hdr = 10;
			}
			if (plen > buffer.length) return -1;
			int maskPos = pos + hdr;
			if (masked) hdr += 4;
			if (data.length - pos < hdr + plen) break;
			byte[] payload = new byte[(int) plen];
			for (int i = 0; i < plen; i++)
				payload[i] = (byte) (data[pos + hdr + i] ^ (masked ? data[maskPos + (i & 3)] : 0));
			pos += hdr + (int) plen;
			if (opcode == 0x8) //close: answer it once
			{
				pendingResponse = latin1(new byte[] {(byte) 0x88, 0}, 2);
				responseReady = true;
				state = 2;
				return -1;
			}
			if (opcode == 0x9) //ping: pong with the same data
			{
				byte[] pong = new byte[payload.length + 2];
				System.arraycopy(payload, 0, pong, 0, payload.length);
				int n = frame(pong, payload.length, 0x8A);
				pendingResponse = pendingResponse + latin1(pong, n);
				responseReady = true;
				continue;
			}
			if (opcode == 0xA) continue; //pong
			message.write(payload, 0, payload.length);
			if (fin)
			{
				byte[] msg = message.toByteArray();
				message.reset();
				pending.reset();
				pending.write(data, pos, data.length - pos);
				if (msg.length > buffer.length) return -1;
				System.arraycopy(msg, 0, buffer, 0, msg.length);
				return msg.length;
			}
		}
		pending.reset();
		pending.write(data, pos, data.length - pos);
		return state == 1 ? 0 : -1;
	}

	/** Frames buffer[0..len) in place as one text frame; returns the frame's length, or -1 if it does not fit. */
	public int frameSendData(byte[] buffer, int len)
	{
		if (state != 1) return -1;
		return frame(buffer, len, 0x81);
	}

	private static int frame(byte[] buffer, int len, int first)
	{
		int hdr = len < 126 ? 2 : (len < 65536 ? 4 : 10);
		if (len + hdr > buffer.length) return -1;
		System.arraycopy(buffer, 0, buffer, hdr, len);
		buffer[0] = (byte) first;
		if (hdr == 2)
			buffer[1] = (byte) len;
		else if (hdr == 4)
		{
			buffer[1] = 126;
			buffer[2] = (byte) (len >> 8);
			buffer[3] = (byte) len;
		}
		else
		{
			buffer[1] = 127;
			for (int i = 0; i < 8; i++) buffer[9 - i] = (byte) (i < 4 ? len >>> (8 * i) : 0);
		}
		return len + hdr;
	}

	public void close()
	{
		state = 3;
		pending.reset();
		message.reset();
	}

	/** The response goes out through PhoneCore.stringToBytes, one byte a char. */
	private static String latin1(byte[] data, int len)
	{
		return new String(data, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static String headerValue(String headers, String name)
	{
		for (String line : headers.split("\r\n"))
		{
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return null;
	}

	static String acceptKey(String key)
	{
		try
		{
			byte[] sha = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes("ISO-8859-1"));
			return android.util.Base64.encodeToString(sha, android.util.Base64.NO_WRAP);
		} catch (Exception e)
		{
			return "";
		}
	}
}
