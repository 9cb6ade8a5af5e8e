/*
 * Holds one SipApi reference, given to the constructor, as a single passable object.
 */
package com.lanmelio.mizudroid.sipstack;

//------------------------------------------------
public final class TransportHolder {
	SipApi transport = null;
    
	//----------------------------------------------------
	public TransportHolder(SipApi tr) {
        super();
        transport=tr;
    }
}
