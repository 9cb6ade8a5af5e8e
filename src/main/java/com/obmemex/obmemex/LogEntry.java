/*
 * Holder for one queued log line: a numeric type plus the message text written to file.
 */
package com.obmemex.obmemex;

public final class LogEntry {
	int type;
	String message;
}
