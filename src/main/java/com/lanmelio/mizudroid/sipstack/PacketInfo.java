/*
 * Plain mutable holder: a byte array and its length, a destination CallLine, two flags, a state
 * and a name.
 */
package com.lanmelio.mizudroid.sipstack;

public final class PacketInfo {
    public CallLine destination = null;
    public int length = 0;
    public boolean active = false;
    public boolean enabled = true;
    int state = 0;
    String name = null;
    public byte data[] = null;



    public PacketInfo()
    {
    }
}
