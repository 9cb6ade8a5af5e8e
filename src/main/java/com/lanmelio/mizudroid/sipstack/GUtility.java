package com.lanmelio.mizudroid.sipstack;

import java.net.URLEncoder;

/**
 * The video call's helper (the fragment calls it GVideoCall): SipStackApi hands one out per
 * stack, GvideoFragment asks it for the web-phone page of a call and passes the page's events on.
 */
public final class GUtility {
    SipApi api = null;

    public GUtility(SipApi api) {
        this.api = api;
    }

    /**
     * The configured web-phone address (webrtcserveraddress) with the callee as callto when
     * withDestination is set; "" while no address is configured.
     */
    public static String getVideoCallUrl(String destination, boolean withDestination) {
        String base = PhoneCore.webRtcServerAddress;
        if (base == null || base.trim().length() <= 0) return "";
        base = base.trim();
        if (!withDestination || destination == null || destination.length() <= 0) return base;
        try {
            return base + (base.indexOf('?') >= 0 ? "&" : "?") + "callto=" + URLEncoder.encode(destination, "UTF-8");
        } catch (Throwable e) {
            return base;
        }
    }

    /** The page's events go to the engine like the browser's (JsEventHandler). */
    public static boolean handleJsEvent(String events) {
        return JsEventHandler.handleJsEvent(events);
    }
}
