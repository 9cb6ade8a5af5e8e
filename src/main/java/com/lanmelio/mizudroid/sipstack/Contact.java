package com.lanmelio.mizudroid.sipstack;

/**
 * One entry of the stack's contact list (PhoneCore.contacts): read from and written as one text
 * line "address,name,phone,sip,speed dial,presence". The presence text is updated by the
 * presence NOTIFYs the stack receives.
 */
public final class Contact {

    public String address = "";
    public String name = "";
    public String phone = "";
    public String sip = "";
    public String sipUri = "";
    public String speedDial = "";
    public String presence = "";
    PhoneCore engine = null;

    public Contact(PhoneCore engine) {
        this.engine = engine;
    }

    /** Reads a contact line; false for a line without an address. */
    public final boolean parse(String line) {
        if (line == null) return false;
        String[] f = (line.trim() + ",,,,,,").split(",", -1);
        if (f[0].trim().length() <= 0) return false;
        address = f[0].trim();
        name = f[1].trim();
        phone = f[2].trim();
        sip = sipUri = f[3].trim();
        speedDial = f[4].trim();
        presence = f[5].trim();
        return true;
    }

    public final String toText() {
        return address + "," + name + "," + phone + "," + sip + "," + speedDial + "," + presence + "\r\n";
    }

    /** Marks the list changed so that the engine stores it; the SIP URI is read as sipUri. */
    public final void save() {
        sipUri = sip;
        engine.contactsChangedTime = PhoneCore.now();
    }
}
