/*
 * A checked throwable with an optional message; it extends Throwable directly, so catch
 * (Exception) misses it.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SipException extends Throwable {
	public SipException() {
		super();
	}

	public SipException(String string) {
		super(string);
	}
}
