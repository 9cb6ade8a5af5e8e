/*
 * Keeps the app's settings as static fields so other classes can read them without querying
 * CommonGui each time. refreshCache copies each value from CommonGui's parameter store, reads the
 * help text from a raw resource and updates the PhoneCore SMS flags. Until it runs, the
 * initialised strings stay empty and the numbers stay zero. The values are snapshots, so a
 * parameter saved later is seen only after the next refresh.
 */
package com.obmemex.obmemex;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public final class SettingsCache
{
    public static String videoProfile = "";
    public static String sipUsername = "";
    public static String numberList[];
    public static String password = "";
    public static String serverAddressOrig = "";
    public static String serverAddressUser = "";
    public static String appName = "";
    public static String providerUri = "";
    public static String accountUri = "";
    public static String rechargeUri = "";
    public static String p2pUri = "";
    public static String callbackUri = "";
    public static String smsUri = "";
    public static String balanceUri = "";
    public static String ratingUri = "";
    public static String callAccessList = "";
    public static String chatSms = "";
    public static String callbackMode = "";
    public static String callbackAccessNumber = "";
    public static String accessNumber = "";
    /**
     * Set from "accessnumbercalltype" only when that value is exactly one character, otherwise the
     * previous value stays.
     */
    public static int accessNumberCallType = 0;
    public static String nativeFilterAllow = "";
    public static String nativeFilterBlock = "";
    public static String screenRotation = "";
    public static String integrateIfWifiOnly = "";
    public static String displayNotification = "";
    public static String runService = "";
    public static String alternateSipUsername = "";
    public static String alternatePassword = "";
    public static String storeCallHistory = "";
    public static String countryPrefix = "";
    public static String upperServer = "";
    public static String messagePopup = "";
    public static String header = "";
    public static String footer = "";
    public static String advertisement = "";
    public static String extraMenuUrl = "";
    public static String extraMenuText = "";
    public static String isFirstStart = "";
    public static String helpUrl = "";
    public static String helpText = "";
    public static String language = "";
    /**
     * True only when "sipuri_cache_called" is exactly "true"; any other text, "TRUE" included,
     * gives false.
     */
    public static boolean sipUriCacheCalled = false;
    /**
     * Starts true, but a refresh sets it false unless "showaddshortcut" is exactly "true".
     */
    public static boolean showAddShortcut = true;
    /**
     * refreshCache stores only values from 0 to 2 here.
     */
    public static int wifiOnly = 0;
    public static boolean androidVoiceRecording = false;
    
    public static void refreshCache(String caller)
    {
        
        // Fields are filled in order, so a throw part way leaves the earlier fields updated and
        // the later ones with their previous values; the error is logged and not rethrown.
        try
        {
            // The caller's label goes into the level-4 log so that each refresh can be traced to
            // its source.
            CommonGui.getInstance().logMessage("EVENT, settings cache refreshed, called from: "+caller, 4);
                    
        // Only the exact string "true" turns voice recording on; "True" or an empty value turns it
        // off.
        if(CommonGui.getInstance().getParameter("androidvoicerecording").equals("true"))
            androidVoiceRecording = true;
        else
            androidVoiceRecording = false;
        
        // Plain string settings are copied exactly as getParameter returns them, with no trimming
        // or defaulting.
        sipUsername = CommonGui.getInstance().getParameter("sipusername");
        password = CommonGui.getInstance().getParameter("password");
        serverAddressOrig = CommonGui.getInstance().getParameter("serveraddress_orig");
        serverAddressUser = CommonGui.getInstance().getParameter("serveraddress_user");
        appName = CommonGui.getInstance().getParameter("app_name");
        providerUri = CommonGui.getInstance().getParameter("provider_uri");
        accountUri = CommonGui.getInstance().getParameter("account_uri");
        rechargeUri = CommonGui.getInstance().getParameter("recharge_uri");
        p2pUri = CommonGui.getInstance().getParameter("p2p_uri");
        callbackUri = CommonGui.getInstance().getParameter("callback_uri");
        smsUri = CommonGui.getInstance().getParameter("sms_uri");
        // SMS is offered (contact and call-log details) where an SMS URI is set.
        PhoneCore.smsEnabled = PhoneCore.smsSupported = smsUri != null && smsUri.trim().length() > 0;
        balanceUri = CommonGui.getInstance().getParameter("balance_uri");
        ratingUri = CommonGui.getInstance().getParameter("rating_uri");
        callAccessList = CommonGui.getInstance().getParameter("call_access_list");
        chatSms = CommonGui.getInstance().getParameter("chatsms");
        callbackMode = CommonGui.getInstance().getParameter("callback_mode");
        callbackAccessNumber = CommonGui.getInstance().getParameter("callback_accessnumber");
        accessNumber = CommonGui.getInstance().getParameter("accessnumber");
        String s1 = CommonGui.getInstance().getParameter("accessnumbercalltype");
        // For example, "2" is parsed, while "12" or "" skips parsing and keeps the last value.
        if(s1 != null && s1.length() == 1)
            accessNumberCallType = CommonGui.parseIntFlag(s1, 0);
        nativeFilterAllow = CommonGui.getInstance().getParameter("nativefilterallow");
        nativeFilterBlock = CommonGui.getInstance().getParameter("nativefilterblock");
        screenRotation = CommonGui.getInstance().getParameter("screenrotation");
        integrateIfWifiOnly = CommonGui.getInstance().getParameter("integrateifwifionly");
        displayNotification = CommonGui.getInstance().getParameter("displaynotification");
        runService = CommonGui.getInstance().getParameter("runservice");
        videoProfile = CommonGui.getInstance().getParameter("video_profile");
        alternateSipUsername = CommonGui.getInstance().getParameter("sipusername_talktalknow");
        alternatePassword = CommonGui.getInstance().getParameter("password_talktalknow");
        storeCallHistory = CommonGui.getInstance().getParameter("storecallhistory");
        countryPrefix = CommonGui.getInstance().getParameter("countryprefix");
        // The country prefix is filled in automatically only when it is empty, useCountryPrefix is true and
        // brandId is not 39. The field still holds the value read before that call.
        if(PhoneCore.useCountryPrefix==true && PhoneCore.brandId != 39 && (countryPrefix==null || countryPrefix.length()<=0))
            CommonGui.autoSetCountryPrefix();
        upperServer = CommonGui.getInstance().getParameter("upperserver");
        messagePopup = CommonGui.getInstance().getParameter("messagepopup");
        header = CommonGui.getInstance().getParameter("header");
        footer = CommonGui.getInstance().getParameter("footer");
        advertisement = CommonGui.getInstance().getParameter("advertisement");
        extraMenuUrl = CommonGui.getInstance().getParameter("extramenuurl");
        extraMenuText = CommonGui.getInstance().getParameter("extramenutxt");
        isFirstStart = CommonGui.getInstance().getParameter("isfirststart");
        helpUrl = CommonGui.getInstance().getParameter("helpurl");
        // Unlike the other fields, this reads the raw help_utf8 resource, so each refresh reloads
        // the whole file.
        helpText = CommonGui.readRawTextFile(R.raw.help_utf8);
        language = CommonGui.getInstance().getParameter("language");
        if(CommonGui.getInstance().getParameter("sipuri_cache_called").equals("true"))
            sipUriCacheCalled = true;
        else
            sipUriCacheCalled = false;
        String s2 = CommonGui.getInstance().getParameter("wifionly");
        // The value must be a single character that CommonGui.isInteger accepts; "12" or "x"
        // leaves wifiOnly as it was.
        if(s2 != null && s2.length() == 1 && CommonGui.isInteger(s2))
        {
            wifiOnly = CommonGui.parseIntFlag(s2, 0);
            // A value out of range resets to 0, so "5" gives 0 while "2" is kept as 2.
            if(wifiOnly < 0 || wifiOnly > 2)
                wifiOnly = 0;
        }
        // The same exact-"true" rule as the other flags applies, so a missing or differently cased
        // value sets showAddShortcut false.
        if(CommonGui.getInstance().getParameter("showaddshortcut").equals("true"))
            showAddShortcut = true;
        else
            showAddShortcut = false;
        return;
        }catch(Throwable throwable)
        {
            // The error is logged at level 2 under its own label, and the caller gets no sign that
            // the refresh stopped early.
            CommonGui.getInstance().logError(2, "SettCache RefreshSettCache", throwable);
        }
    }
}
