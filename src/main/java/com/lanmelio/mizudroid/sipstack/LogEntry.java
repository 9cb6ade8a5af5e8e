/*
 * Holds one queued log line: its level, its text and the timestamp flag handed to writeLog.
 */
package com.lanmelio.mizudroid.sipstack;

public final class LogEntry
{
    int level;
    String message;
    boolean timestamp;
}
