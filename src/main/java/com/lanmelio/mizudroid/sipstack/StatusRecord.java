/*
 * A mutable holder for a status entry's text, label, kind, time and call line.
 */
package com.lanmelio.mizudroid.sipstack;

final public class StatusRecord
{
	public String text = "";
	public String label = "";
	public int kind = 0;
	public long time = 0;
	CallLine context = null;
};
