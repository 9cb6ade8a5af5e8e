/*
 * Holds a reference to a PhoneCore instance, passed in through its only constructor.
 */
package com.lanmelio.mizudroid.sipstack;

public final class StackHolder
{ 
    private static boolean	initialized = false;
    
    PhoneCore stack = null;
    public StackHolder(PhoneCore stack)
    {
        this.stack = stack;
    }
}
