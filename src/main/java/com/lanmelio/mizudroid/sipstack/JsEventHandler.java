package com.lanmelio.mizudroid.sipstack;

/**
 * Takes the events that the web-phone page sends through its JavaScript bridge (WebrtcBrowser's
 * AndroidWebphoneJsInterface) and hands them to the running engine, which queues them as its own
 * events for the API's poll; PhoneService takes the page's hang-up ([HANGUP]_...) as a call end.
 */
public final class JsEventHandler {

    private JsEventHandler() {
    }

    /** Returns false when the event is empty or no engine runs to take it. */
    public static boolean handleJsEvent(String evt) {
        PhoneCore engine = PhoneCore.getInstance();
        if (evt == null || evt.trim().length() <= 0 || engine == null) return false;
        try {
            engine.sendEvent(evt.trim());
            return true;
        } catch (Throwable e) {
            engine.log(2, "jseventhandler HandleJsEvent", e);
        }
        return false;
    }
}
