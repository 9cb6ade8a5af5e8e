package com.obmemex.obmemex;

import android.app.ListActivity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List activity that builds its rows from AppCore.settingsCache, filtered by menuLevel,
 * advancedMode, product type and build flags.
 */
public class Settings extends ListActivity {

    public Button firstButton = null;
    public Button actionButton = null;
    public LinearLayout rootLayout = null;
    public TableRow settingsRow = null;

    public String source = "";
    public TextView titleView = null;

    public boolean enabled = true;
    /**
     * The value 20 is the top level; several checks below compare against it to decide which rows
     * appear there.
     */
    public int menuLevel = 20;

    /**
     * Backing data for the list; each map holds display_name, display_name_bold, comment, type (a
     * drawable id) and usually sett_name. populateSettingsList only appends to it.
     */
    final ArrayList<HashMap<String, Object>> rows;

    boolean advancedMode;

    /**
     * Comma separated key list checked with indexOf, so a key counts as present if its text
     * appears anywhere in this string.
     */
    public static String fullSettingKeys = "settobasefunctionality,"+
            "username,transport,proxyaddress,"+
            "incomingcalls,displayname,theme,transport,"+
            "ringtone,filters,callforwardonbusy,"+
            "autoanswer_forward,accessnumbercalltype,"+
            "runservice,enablefcm,"+
            "submenu_integrate,"+
            "androidvoicerecording,"+
            "email,"+
            "accounts,"+
            "log,"+
            "new_user_artcl,"+
            "recharge_artcl";

    /**
     * Also checked with indexOf. It is static, so the append in populateSettingsList changes it
     * for every later use in the process.
     */
    public static String basicSettingKeys = "settobasefunctionality,"+
            "incomingcalls,displayname,"+
            "theme,"+
            "ringtone,filters,callforwardonbusy,"+
            "autoanswer_forward,accessnumbercalltype,"+
            "runservice,enablefcm,"+
            "submenu_integrate,"+
            "androidvoicerecording,"+
            "email,"+
            "accounts,"+
            "log,"+
            "new_user_artcl,"+
            "recharge_artcl";

    String brandNameKeys;

    /**
     * Short key list used in place of the full list when PhoneCore.configVersion is below 6.
     */
    public static String settingKeys = "serveraddress_user,sipusername,password,username,"+
            "displayname,email,hidemyidentity,chatsms,voicemailnum,callback_accessnumber,loglevel";


    /**
     * Adapter bound to R.layout.settings_row that applies the theme to every row it inflates or
     * recycles.
     */
    public static final class SettingsAdapter extends SimpleAdapter
    {

        public SettingsAdapter(Context context,
                               List<HashMap<String, Object>> data, String[] from,
                               int[] to) {
            super(context, data,R.layout.settings_row, from, to);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            try {
                View view = super.getView(position, convertView, parent);

                if (view != null) {
                    LinearLayout settings_row_layout = (LinearLayout) view.findViewById(R.id.settings_row_layout);
                    // The theme is applied each time, including to recycled views, so a reused row
                    // never keeps another row's styling.
                    AppCore.getInstance().applyTheme(instance, settings_row_layout, 3);
                }

                return view;
            } catch (Throwable t) {
                AppCore.getInstance().logError(2, "settings SpecialAdapter getView", t);

            }

            return null;
        }
    };

    // Builds the rows of the settings list for the current menu level and product type
    private void populateSettingsList()
    {
        try {
            String displayname;
            String value;
            String typeString;
            List<String> setting;
            String appName = getParameter("app_name");

            // A cache that is null or holds fewer than 10 entries counts as uninitialised and is
            // rebuilt before any lookup.
            if ((AppCore.settingsCache == null)  || (AppCore.settingsCache.size() < 10)) {
                resetSettingsCache();
            }

            // Keys in display order. Rows are appended in this order, so reordering the list
            // reorders the screen.
            String allSettingKeys = "settobasefunctionality,"+
                    "accounts,operation_mode,fine_tune,"+
                    "serveraddress_user,sipusername,password,"+
                    "submenu_general,"+
                    "submenu_sipsettings,"+
                    "submenu_media,submenu_calldivert,"+
                    "usetunneling,transport,proxyaddress,realm,"+
                    "incomingcalls,autoanswer_forward,"+
                    "submenu_integrate,"+
                    "hidemyidentity,use_fast_ice,"+
                    "use_stun,use_rport,register,"+
                    "registerinterval,acceptsrvexpire,"+
                    "enablepresence,enableblf,keepalive,natopenpackets,"+

                    "ringtimeout,"+
                    "calltimeout,"+
                    "dtmfmode,"+
                    "chatsms,"+
                    "offlinechat,"+
                    "prack,"+
                    "sendearlymedia,"+
                    "sendrtponmuted,defmute,changesptoring,"+
                    "signalingport,"+
                    "rtpport,"+
                    "capabilityrequest,"+
                    "customsipheader,"+
                    "checksrvrecords,"+
                    "devtest,"+

                    "filters,"+
                    "techprefix,callforwardonbusy,rejectonvoipbusy,rejectonphonebusy,rejectphoneonvoipbusy,"+
                    "voicemail,"+
                    "callback_accessnumber,"+
                    "callback_mode,"+
                    "accessnumber,"+
                    "accessnumbercalltype,"+
                    "transfertype,"+
                    "transfwithreplace,"+
                    "automute,"+
                    "autohold,"+
                    "holdtypeonhold,"+
                    "enabledirectcalls,"+
                    "normalizenumber,ringincall,beeponconnect,vibrate,"+
                    "keypadfeedback,"+
                    "cpualwayspartiallock,"+
                    "forcewifi,"+
                    "wifionly,"+
                    "keepdeviceawakeincall,"+
                    "unlockphone,"+
                    "proximitysensor,"+
                    "dialerintegration,storecallhistory,"+
                    "ringtone,"+
                    "theme,email,"+
                    "displayname,username,"+
                    "integrateifwifionly,"+
                    "nativefilterallow,"+
                    "nativefilterblock,"+
                    "displaynotification,"+
                    "screenrotation,"+
                    "savetocontacts,"+
                    "extraoption,"+
                    "androidvoicerecording,"+

                    "keepcallhistory,"+
                    "sendchatonenter,"+

                    "log,loglevel,"+

                    "playring,cfgvideo,callbackonincomingvideo,"+
                    "video_bandwidth,"+
                    "androidspeaker,"+

                    "video_width,"+
                    "video_height,"+
                    "use_h263,use_h264,use_vp8,use_vp9,"+
                    "cfgcpuspeed,cfgnetworkspeed,submenu_video,codec,setfinalcodec,"+

                    "disablewbforpstn,"+
                    "aec_orig,denoise_orig,agc_orig,plc_orig,silencesupress,"+
                    "hardwaremedia,volumein,volumeout,mediaencryption,"+

                    "setqos,codecframecount,doublesendrtp,jittersize,"+
                    "audiobufferlength,speakerphoneoutput,audiorecorder,"+
                    "audioplayer,speakerphoneplayer,incomingcallalert,autousebluetooth,speakermode,"+

                    "focusaudio,"+
                    "useroutingapi,scheduledwakeup,"+
                    "autorestart,runservice,enablefcm,killonexit,"+
                    "reset_settings";

            // Configurations older than version 6 only expose the short settingKeys list.
            if (PhoneCore.configVersion < 6) allSettingKeys = settingKeys;

            // This append runs on every call.
            if (PhoneCore.productType == 48 ) basicSettingKeys += ",displaynotification";


            String suffix = "";


            int accountcount = AppCore.getAccountCount();
            boolean multiple_accounts = (accountcount>1);


            // Off the top level, the alternate root layout is hidden and the title and settings
            // row come back.
            if ((rootLayout!=null) && (rootLayout.getVisibility()==View.VISIBLE) && (menuLevel!=Integer.parseInt("20"))) {
                rootLayout.setVisibility(View.GONE);
                if (titleView!=null) titleView.setVisibility(View.VISIBLE);
                if (settingsRow!=null) settingsRow.setVisibility(View.VISIBLE);
            }

            // On the top level with showSettingsDirect, the root layout replaces the title and
            // settings row unless the page was opened with source open_settings_direct.
            if (PhoneCore.showSettingsDirect && (menuLevel==Integer.parseInt("20")) && !this.source.equals("open_settings_direct")) {
                if (titleView!=null) titleView.setVisibility(View.GONE);
                if (settingsRow!=null) settingsRow.setVisibility(View.GONE);
                rootLayout.setVisibility(View.VISIBLE);
            }

            int pos;

            // Takes one key per pass up to the next comma. The text after the comma is trimmed, so
            // spaces after commas are tolerated. A last key with no comma is taken whole, and the
            // loop ends once the remainder is empty.
            while (allSettingKeys.length()>0) {
                pos = allSettingKeys.indexOf(",");
                if (pos<=0) {
                    if (allSettingKeys.length()>0) pos = allSettingKeys.length();
                    else break;
                }

                String method = allSettingKeys.substring(0,pos);
                // Skips past the comma. If nothing follows it, the remainder becomes empty and the
                // loop stops after this key.
                pos++;
                if (pos < allSettingKeys.length()) allSettingKeys = allSettingKeys.substring(pos).trim();
                else allSettingKeys = "";

                if (method==null) continue;
                if (method.length()<1) continue;

                // The cache is shared, so lookups lock on it.
                synchronized (AppCore.settingsCache) {
                    setting =  AppCore.settingsCache.get(method);
                }
                // Keys with no cache entry are silently skipped, so a key listed here needs a
                // matching cache entry to show up.
                if (setting == null) continue;

                // Cache entries are lists: [0] the current value, [1] the type code, [2] the menu
                // level it belongs to. parseIntFlag falls back to 0 for the level.
                value = setting.get(0);
                typeString = setting.get(1);
                int setting_menulevel = AppCore.parseIntFlag(setting.get(2),0);
                // Each key needs string resources named sett_display_name_, sett_comment_ and
                // sett_comment_short_ followed by the key.
                displayname = getResources().getString(getStringResId("sett_display_name_" + method));
                String comment = getResources().getString(getStringResId( "sett_comment_" + method));
                String short_comment = getResources().getString(getStringResId( "sett_comment_short_" + method));
                // Once a comment is built with its value already appended, this flag stops
                // getFormattedValue being appended a second time further down.
                boolean comment_set = false;

                if (PhoneCore.customBuild && (method.equals("creditrequest") || method.equals("ratingrequest") || method.equals("p2p") || method.equals("callback") || method.equals("sms"))) continue;
                if (PhoneCore.productType == 53 && !method.equals("sipusername") && !method.equals("password")) continue;
                if (method.equals("theme") && getParameter("showtheme").equals("false")) continue;
                // When a user number longer than 3 characters is known, the SIP username and
                // password rows are hidden except for productType 29.
                if (PhoneCore.userNumber != null && PhoneCore.userNumber.length() > 3 && PhoneCore.productType != 29 && (method.equals("sipusername") || method.equals("password"))) continue;
                if (PhoneCore.customBuild && PhoneCore.productType>0 ) {
                    if (PhoneCore.productType == 45) {
                        if (method.equals("serveraddress_user")) {comment =  getResources().getString(R.string.sett_comment_serveraddress_user_cryptphone) + getFormattedValue("serveraddress_user");comment_set=true;short_comment="";}
                    } else if (PhoneCore.productType == 46) {
                        if (method.equals("serveraddress_user")) {displayname = getResources().getString(R.string.sett_display_name_serveraddress_user_tunnel_autoprov);comment =  getResources().getString(R.string.sett_comment_serveraddress_user_tunnel_autoprov_gmsdialer) + getFormattedValue("serveraddress_user");comment_set=true;short_comment="";}
                    } else if (PhoneCore.productType == 27) {
                        if (method.equals("submenu_voicequality")) displayname = getResources().getString(R.string.sett_display_name_submenu_media_2);
                        if (method.equals("submenu_general")) displayname = getResources().getString(R.string.sett_display_name_submenu_general_2);
                    }else if (PhoneCore.productType == 14) {
                        if (method.equals("log")){ comment = getResources().getString(R.string.sett_comment_log_1) + getFormattedValue("log");comment_set=true;}
                    } else if (PhoneCore.productType == 15) {
                        if (method.equals("log")){ comment = getResources().getString(R.string.sett_comment_log_1) + getFormattedValue("log");comment_set=true;}

                    } else if (PhoneCore.productType == 16) {
                        if (method.equals("runservice")) {
                            displayname = getResources().getString(R.string.sett_display_name_runservice_3);
                            comment="";
                            comment_set=true;
                        }
                    } else if (PhoneCore.productType == 52) {

                        if ( method.equals("accessnumber") )
                        {
                            displayname = "Direct Call";
                        }
                        else
                        if ( method.equals("accessnumbercalltype") )
                        {
                            displayname = "Direct Call type";
                        }
                        else
                        if ( method.equals("sipusername") ){
                            comment = "Telvano username" + getFormattedValue("sipusername");
                            comment_set=true;}
                        else
                        if ( method.equals("password") ) {
                            comment = "Telvano password" + getFormattedValue("password");
                            comment_set=true;}
                    }else if (PhoneCore.productType == 42 && method.equals("runservice")) {
                        comment = getResources().getString(R.string.sett_comment_runservice_2) + getFormattedValue("runservice");
                        comment_set=true;
                    }else {
                        // Brand replacement applies only in the final else branch, so it never
                        // runs for the product types handled above. Only keys found by indexOf in
                        // brandNameKeys are rewritten.
                        if (PhoneCore.replaceBrandName) {
                            if (brandNameKeys.indexOf(method)>=0) {
                                displayname = displayname.replaceAll("SIP", appName);
                                comment = comment.replaceAll("SIP", appName);
                                short_comment = short_comment.replaceAll("SIP", appName);
                                displayname = displayname.replaceAll("VoIP", appName);
                                comment = comment.replaceAll("VoIP", appName);
                                short_comment = short_comment.replaceAll("VoIP", appName);
                            }
                        }

                    }
                }

                // The loglevel row is hidden while logging is off.
                if ((AppCore.getInstance().isSettingHidden(method,false)) || ((method.equals("loglevel")) && (getParameter("log").equals("false")))) continue;

                //developer settings are listed only when developer mode is on
                if ((!PhoneCore.showDevSettings) && (method.equals("devtest") || method.equals("settobasefunctionality"))) continue;

                if ( method.equals( "submenu_video" ))
                {
                    int cntVideo=0;
                    cntVideo=AppCore.getInstance().getVideoPriority(this);
                    //video is disabled
                    if (cntVideo<=-12000) continue;
                }

                if (method.equals("usetunneling")) {

                    if (PhoneCore.customBuild) comment = getResources().getString(R.string.sett_comment_usetunneling) +getFormattedValue("usetunneling");
                    else comment = getResources().getString(R.string.sett_comment_usetunneling_1) +getFormattedValue("usetunneling");

                    comment_set=true;

                }


                // For productType 42, the accounts, username, transport and filters rows are
                // dropped. For 34 and 42, only sipusername and password pass this check.
                if (!(
                        (PhoneCore.productType == 42 &&
                                (
                                        method.equals("accounts") ||
                                                method.equals("username") ||
                                                method.equals("transport") ||
                                                method.equals("filters")
                                )
                        ) ||
                                (
                                        (PhoneCore.productType == 34 ||
                                                PhoneCore.productType == 42

                                        ) &&
                                                !method.equals("sipusername") &&
                                                !method.equals("password")
                                )
                )) {

                    if (method.equals("serveraddress_user")) {
                        // The server row appears only when showServerInput allows it. A non-empty
                        // server_label parameter replaces its caption.
                        if (!AppCore.getInstance().showServerInput()) continue;
                        String thisServerFixLabel = getParameter("server_label");
                        if (thisServerFixLabel!=null && thisServerFixLabel.length()>0) displayname = thisServerFixLabel;
                        // Captions mentioning an operator code get the operator-specific comment
                        // with the value appended.
                        if (displayname.toLowerCase().indexOf("op code")>=0 || (displayname.toLowerCase().indexOf("operator code")>=0))
                        {
                            comment =  getResources().getString(R.string.sett_comment_serveraddress_user_operator) + getFormattedValue("serveraddress_user");
                            comment_set=true;
                            short_comment="";
                        }

                    }

                    if (!(PhoneCore.customBuild && !this.source.equals("frommenu") && menuLevel==AppCore.parseIntFlag("20", 0)))
                    {
                    }
                    else
                    {
                        // In a custom build opened at the top level from anywhere but the menu,
                        // only credential rows remain: server, username and password when the
                        // server input is shown, otherwise just username and password. The
                        // accounts row stays only with multiple accounts.
                        boolean skip = false;
                        if (AppCore.getInstance().showServerInput()) {
                            if (method.equals("accounts")) skip = (multiple_accounts==false);
                            else skip = (!method.equals("serveraddress_user") && !method.equals("sipusername") && !method.equals("password"));
                        }
                        else {
                            skip = (!method.equals("sipusername") && !method.equals("password"));
                        }
                        if (skip) continue;
                    }

                    // Only type codes 0 to 8 produce a row. Code -1 is skipped without a message,
                    // and any other code is logged as a definition error.
                    if (typeString!=null && typeString.length()> 0 && (
                            (typeString.equals("0") || typeString.equals("1") || typeString.equals("2")
                                    || typeString.equals("3") || typeString.equals("4") || typeString.equals("5")
                                    || typeString.equals("6") || typeString.equals("7") || typeString.equals("8")
                            ))) {

                        if (method.equals("accounts")) {
                            // At the top level, accounts shows only with two or more accounts. On
                            // other levels it shows only on level 4.
                            if (menuLevel==AppCore.parseIntFlag("20", 0)) {
                                if (AppCore.getAccountCount()<2) continue;
                            } else if (menuLevel!=AppCore.parseIntFlag("4", 0)) continue;
                        }

                        if (advancedMode) {
                            if (method.equals("runservice")) continue;
                            if (method.equals("enablefcm")) continue;

                            // In advanced mode, the top level lists settings whose own menu level
                            // is 20, plus accounts. Level 5 lists only the four dialer-integration
                            // keys. Any other level uses the basic or full key list.
                            if (menuLevel==AppCore.parseIntFlag("20", 0) && !method.equals("accounts")) {
                                if (setting_menulevel!=menuLevel) continue;
                            }
                            else if (menuLevel==AppCore.parseIntFlag("5", 0)) {
                                if (!method.equals("dialerintegration") && !method.equals("integrateifwifionly") && !method.equals("nativefilterallow") && !method.equals("nativefilterblock")) continue;
                            }
                            else {
                                if (PhoneCore.customBuild) {
                                    if (basicSettingKeys.indexOf(method)<0 || (method.equals("accessnumber"))) { continue;}
                                }
                                else {
                                    if (fullSettingKeys.indexOf(method)<0  || (method.equals("accessnumber"))) {  continue;}
                                }
                                // The access number call type is listed only when an access number
                                // is configured.
                                if ((method.equals("accessnumbercalltype"))) {
                                    String accessNumber = getParameter("accessnumber");
                                    if ( accessNumber!=null && accessNumber.length()>0) {
                                    }
                                    else continue;
                                }
                            }

                        } else {
                            if (method.equals("incomingcalls")) continue;
                            // In basic mode, a setting shows only on its own menu level. Accounts
                            // and ringtone are exempt and are filtered separately.
                            if (setting_menulevel!=menuLevel && !method.equals("accounts") && !method.equals("ringtone")) continue;

                        }
                        if (method.equals("ringtone")) {
                            // Ringtone is listed only on level 2, or on level 0 in advanced mode.
                            if ((menuLevel!=AppCore.parseIntFlag("2", 0) && menuLevel!=AppCore.parseIntFlag("0", 0))) {
                                continue;
                            }
                            else if (menuLevel==AppCore.parseIntFlag("0", 0) && !advancedMode) continue;
                        }

                        if (method.equals("call_access")) {
                            String ccc = getResources().getString(R.string.call_access_list).trim();
                            if (ccc == null || ccc.length()<= 0) continue;
                        }

                        HashMap<String, Object> map = new HashMap<String, Object>();

                        // Because && binds tighter than ||, chatsms is dropped in every non-custom
                        // build, whatever the product type.
                        if (	PhoneCore.customBuild && (PhoneCore.productType == 14 || PhoneCore.productType == 15) &&
                                (
                                        method.equals("prack") ||
                                                method.equals("usetunneling") ||
                                                method.equals("proxyaddress") ||
                                                method.equals("username")
                                )
                                ||
                                (
                                        (
                                                !PhoneCore.customBuild &&
                                                        (
                                                                method.equals("chatsms")
                                                        )
                                        )
                                )
                                )
                            continue;

                        // In custom builds these rows are dropped, except usetunneling for
                        // productType 26. For usetunneling, tunnelMode 0 to 3 is recorded in
                        // suffix first.
                        if (PhoneCore.customBuild && (method.equals("prack") || method.equals("usetunneling") || method.equals("proxyaddress")) ) {
                            if (PhoneCore.productType == 26 && method.equals("usetunneling")) {
                                map.put("display_name",displayname);
                                map.put("display_name_bold","");
                            }
                            else {
                                if (method.equals("usetunneling")) {
                                    if (PhoneCore.tunnelMode>=0 && PhoneCore.tunnelMode<=3) suffix = " (" + Integer.toString(PhoneCore.tunnelMode) +")" ;
                                }
                                continue;
                            }
                        }

                        if (advancedMode) {
                            map.put("display_name",displayname);
                            map.put("display_name_bold","");
                        } else {
                            if ("".indexOf(method)>=0) {
                                map.put("display_name","");
                                map.put("display_name_bold",displayname);
                            } else {
                                map.put("display_name",displayname);
                                map.put("display_name_bold","");
                            }
                        }

                        // Type 1 rows with a value show that value. The interval and timeout keys
                        // are excluded and take the general path below.
                        if (typeString.equals("1") && value.length()>0 && !method.equals("registerinterval") && !method.equals("ringtimeout") && !method.equals("calltimeout")) {
                            // With passwordVisibility 0 or below, the password is masked as five
                            // asterisks.
                            if (method.equals("password") && PhoneCore.passwordVisibility<=0){
                                map.put("comment","*****");
                            }else {
                                // The short comment is used when one exists; otherwise the long
                                // one is used. Either gets the formatted value only if none was
                                // set above.
                                if (short_comment == null || short_comment.length() <= 0) {
                                    if (!comment_set) comment = comment + getFormattedValue(method);
                                    map.put("comment", comment);
                                } else {
                                    if (!comment_set) short_comment = short_comment + getFormattedValue(method);
                                    map.put("comment", short_comment);
                                }
                            }
                        }
                        else
                        {
                            if (short_comment==null || short_comment.length()<=0) {
                                // With more than one account, the accounts comment names the
                                // active account's sipusername.
                                if (method.equals("accounts") && AppCore.getAccountCount()>1) {
                                    comment = comment + getResources().getString(R.string.active_account) + " " + getParameter("sipusername");
                                } else {
                                    if (!comment_set) {
                                        comment = comment + getFormattedValue(method);
                                    }
                                }
                                map.put("comment",comment);
                            } else {
                                if (!comment_set) short_comment = short_comment + getFormattedValue(method);
                                map.put("comment",short_comment);
                            }
                        }

                        if (PhoneCore.productType == 26 && method.equals("usetunneling")) {
                            map.put("comment",""+ getResources().getString(R.string.sett_comment_usetunneling_2));
                        }


                        // Type 0 is a boolean shown as a checkbox that is checked only for the
                        // exact string "true". Type 6 uses a spacer, and types 1 to 5, 7 and 8 use
                        // a dropdown.
                        if (typeString.equals("0"))
                        {
                            map.put("type",value.equals("true")?R.drawable.checkbox_true:R.drawable.checkbox_false);
                        }

                        if (typeString.equals("1") || typeString.equals("2") || typeString.equals("3") || typeString.equals("4") || typeString.equals("5") || typeString.equals("7") || typeString.equals("8"))
                            map.put("type",R.drawable.dropdown);
                        if (typeString.equals("6")) {
                            map.put("type",R.drawable.spacer);
                        }

                        map.put("sett_name",method);

                        rows.add(map);

                        // This extra row has no sett_name, so it is told apart by its display
                        // name.
                        if (PhoneCore.customBuild && PhoneCore.productType==16 && method.equals("sipusername") && (this.source==null || !this.source.equals("frommenu"))) {
                            HashMap<String, Object> map1 = new HashMap<String, Object>();
                            map1.put("display_name","Get Password");
                            map1.put("display_name_bold","");
                            map1.put("comment","Enter your Mobile Number as \"UserName\" and get \"Password\" by SMS/Text");
                            map1.put("type",R.drawable.dropdown);
                            rows.add(map1);
                        }

                        // With countryPrefixEnabled, a countryprefix row is added right after the
                        // password row.
                        if (PhoneCore.countryPrefixEnabled && method.equals("password")) {
                            map = new HashMap<String, Object>();
                            map.put("display_name",getResources().getString(R.string.sett_display_name_countryprefix));
                            map.put("display_name_bold","");
                            map.put("comment",getResources().getString(R.string.sett_comment_countryprefix));
                            map.put("type",R.drawable.dropdown);
                            map.put("sett_name","countryprefix");
                            rows.add(map);
                        }
                    }
                    else if (typeString==null || !typeString.equals("-1")) AppCore.getInstance().log(2,"ERROR, setting " + typeString + " is incorrectly defined in InitializeSettings");
                }
            }

            // Registration rows go at the end of the list for these product types, except when the
            // page was opened from the menu.
            if (PhoneCore.customBuild && PhoneCore.productType>0 ) {
                if (this.source==null || !this.source.equals("frommenu")) {
                    if (PhoneCore.productType == 14) {
                        HashMap<String, Object> map1 = new HashMap<String, Object>();
                        map1.put("display_name","Register");
                        map1.put("display_name_bold","");
                        map1.put("comment","Setup your Mobile Number as \"UserName\" and get \"Password\" by SMS/Text");
                        map1.put("type",R.drawable.dropdown);
                        rows.add(map1);
                    }


                    if (PhoneCore.productType == 15) {
                        HashMap<String, Object> map1 = new HashMap<String, Object>();
                        map1.put("display_name","Register");
                        map1.put("display_name_bold","");
                        map1.put("comment","If you are new to Voxaro");
                        map1.put("type",R.drawable.dropdown);
                        rows.add(map1);
                    }
                }
            }

            if (PhoneCore.productType != 53) {
                // The entersettings spacer closes the top level unless a custom build was opened
                // elsewhere without a known user number.
                if (!PhoneCore.customBuild || this.source.equals("frommenu") || (PhoneCore.userNumber != null && PhoneCore.userNumber.length()>3)) {
                    if (menuLevel==Integer.parseInt("20") ) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("display_name",getResources().getString(R.string.sett_display_name_entersettings));
                        map.put("display_name_bold","");
                        map.put("comment",getResources().getString(R.string.sett_comment_entersettings));
                        map.put("type",R.drawable.spacer);
                        rows.add(map);
                    }
                }

                // The link to advanced settings needs configVersion 6 or higher. It appears on
                // level 0 while advanced mode is already on and the page is enabled.
                if (this.enabled && this.advancedMode && ( menuLevel==Integer.parseInt("0")) && PhoneCore.configVersion>5) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("display_name",getResources().getString(R.string.sett_display_name_advancedsettings));
                    map.put("display_name_bold","");
                    map.put("comment",getResources().getString(R.string.sett_comment_advancedsettings));
                    map.put("type",R.drawable.spacer);
                    rows.add(map);
                }

                // On level 0 in basic mode, a basicsettings spacer row is added instead.
                if (!this.advancedMode && ( menuLevel==Integer.parseInt("0"))) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("display_name",getResources().getString(R.string.sett_display_name_basicsettings));
                    map.put("display_name_bold","");
                    map.put("comment",getResources().getString(R.string.sett_comment_basicsettings));
                    map.put("type",R.drawable.spacer);
                    rows.add(map);
                }
            }

            // When opened with source open_settings_direct, an entersettings row is always
            // appended last.
            if (source.equals("open_settings_direct")) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("display_name",getResources().getString(R.string.sett_display_name_entersettings));
                map.put("display_name_bold","");
                map.put("comment",getResources().getString(R.string.sett_comment_entersettings));
                map.put("type",R.drawable.spacer);
                rows.add(map);
            }

        } catch (Throwable t) {
            AppCore.getInstance().logError(2, "populate settings page", t);
        }
    }

}
