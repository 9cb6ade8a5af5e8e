/*
 * Stores a string name and value; the int constructor keeps the decimal text, so 42 becomes "42".
 */
package com.lanmelio.mizudroid.sipstack;

public final class NameValuePair
{
    public String name="";
    public String value="";

    public NameValuePair(String n, String v)
    {
        name=n;
        value=v;
    }

    public NameValuePair(String n, int v)
    {
        name=n;
        value=Integer.toString(v);
    }
}
