package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's resources: each layout the code inflates holds the views its code looks up, and
 *  every ResourceIds constant names the resource the code means. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** layout: id:type for each view the code looks up (type letters as in resources-layouts.md); {a-b} expands. */
    private static final String[] LAYOUTS = {
        "about_tab: abouttab_webview:WV",
        "accounts_list: add_account:IB list:LV",
        "accounts_row: accounts_row_layout:LL radio_account:RB account_username:TV",
        "adialog_accounts: root_layout ac_server_label:TV ac_server_filed:ET ac_username_filed:ET ac_password_filed:ET ac_regival_filed:ET clone_acc:CB",
        "add_edit_contacts: add_edit_contact_title:TV contactname:ET btn_type_{0-9}:B phone_{0-9}:ET remove_nr_field_{0-9}:IB"
            + " id_phone{0-9}:TV flag_phone{0-9}:TV layout_phone_{0-9}:LL sipuri_{0-4}:ET remove_sipuri_field_{0-4}:IB id_sipuri{0-4}:TV"
            + " flag_sipuri{0-4}:TV layout_sipuri_{0-4}:LL add_nr_field:IB add_sipuri_field:IB contact_save:B contact_revert:B",
        "adialog_account_type: root_layout btn_standard:B btn_premium:B",
        "adialog_aec: root_layout aec_auto:CB aec_none:CB aec_software:CB aec_native:CB aec_fast:CB aec_decrease_volume:CB",
        "adialog_calltransfer: root_layout number_calltransfer:ET interconnect_calltransfer:B transfer_pick_contact:IB",
        "adialog_conference: root_layout number_conference:ET interconnect_conference:B conference_pick_contact:IB",
        "adialog_forwardcall: root_layout number_forwardcall:ET forwardcall_pick_contact:IB",
        "adialog_chat_sms: root_layout btn_chat:B btn_sms:B",
        "adialog_codec: codec_root_layout btn_codec_ok:B optimal:CB pcmu:CB pcma:CB gsm:CB ilbc:CB speex:CB speex_wb:CB opus:CB"
            + " opus_wb:CB opus_uwb:CB opus_swb:CB g729:CB",
        "adialog_devtest: root_layout test_{1-9}:CB",
        "adialog_filter: root_layout origval:ET replaceval:ET",
        "adialog_proversion: root_layout dialog_message:TV pro_key:ET btn_upgrade:B btn_cancel:B",
        "adialog_speed_dial: root_layout speed_dial_msg:TV speed_dial_name:ET speed_dial_number:ET",
        "adialog_srvaddr: root_layout msg_field:TV topdomain_field:TV serveraddress:ET srvaddr_help:IB",
        "adialog_srvaddrhelp: root_layout layout_voipprovider:LL layout_createaccount:LL",
        "ajvoip_videotest: fragment_container:FL btn_video_call:B btn_remove_video:B btn_hangup_call:B",
        "call: header_call_info:LL contact_details:LL dtmf_layout:LL mute:LL hold:LL speaker:LL bluetooth:LL mute_pressed:LL"
            + " hold_pressed:LL speaker_pressed:LL bluetooth_pressed:LL status:TV calledcaller:TV time:TV otherparty_number:TV"
            + " otherparty_name:TV otherparty_name_fromcontacts:TV dtmfdisplay:TV accept:IB reject:IB transfer:IB conference:IB"
            + " numpad:IB video:IB chat:IB more:IB hangup:IB hangup_video:IB btn_send_dtmf:IB btn{0-9}:IB btnast:IB btndiez:IB"
            + " contact_image:IV encrypt_icon_call:IV encrypt_icon_call_probably:IV video_layout:RL hangup_layout:TR incoming_layout:TR"
            + " call_functions_layout:TR incoming_video_layout:TR numpad_call:TL accept_layout reject_layout accept_video:CB"
            + " dtmf_input:ET call_main:SV recording_time:TV fps:TV video_frame:VV",
        "call_log_details: name:TV number:TV type:TV layout_call:LL layout_message:LL ch_layout_save:LL ch_layout_edit:LL callog_numpad_bg:LL",
        "call_log_list: call_log_empty:TV list:LV",
        "call_log_row: call_log_row_layout:LL call_type:IV callrec:IV name:TV number:TV date:TV duration:TV",
        "chat_inbox_list: sms_list_empty:TV new_message:B list:LV",
        "chat_inbox_row: chat_inbox_row_layout:LL name:TV new_msg_count:TV msg_type:TV",
        "chat_list: chat_row_header:TR layout_pick_ct:TR msg_scroll:SV status:TV title:TV char_count:TV message:ET to_number:ET"
            + " pick_contact:IB send:IB list:LV",
        "chat_row: chat_row_layout:LL one_meg_text:TV name:TV date:TV sent_status:IV",
        "contact_details: layout_save:LL layout_edit:LL layout_delete:LL ctdetails_numpadbg:LL name:TV hint_blf:TV btn_ct_favorite:IB"
            + " img_ct_blf:IV img_ct_blocked:IV layout_call_{1-20}:LL data_call_{1-20}:TV layout_vid_{1-20}:LL data_vid_{1-20}:TV"
            + " layout_message_{1-20}:LL data_message_{1-20}:TV type_{1-20}:TV presence_call_{1-20}:IV presence_msg_{1-20}:IV",
        "filters_list: add_filter:IB list:LV",
        "filters_row: filters_row_layout:LL filter_origval:TV filter_replaceval:TV",
        "internal_browser: browser_webview:WV",
        "logviewer: textarealog:TV layout_sendlog:LL sendlog:B",
        "native_call: layout_call_android:LL layout_call_native:LL android_caller:TV android_number:TV native_caller:TV native_number:TV wifi_only:CB",
        "new_user_reg: username_label:TV password_label:TV customdid_label:TV email_label:TV full_name_label:TV phone_number_label:TV"
            + " address_label:TV picture_label:TV country_label:TV birthday_label:TV gender_label:TV forgotpasswordquestion_label:TV"
            + " forgotpasswordanswer_label:TV privacy_policy_label:TV layout_username_label:LL layout_username:LL layout_password_label:LL"
            + " layout_password:LL layout_email_label:LL layout_email:LL layout_fullname_label:LL layout_fullname:LL"
            + " layout_phonenr_label:LL layout_phonenr:LL layout_address_label:LL layout_address:LL layout_picture_label:LL"
            + " layout_picture:LL layout_country_label:LL layout_country:LL layout_birthday_label:LL layout_birthday:LL"
            + " layout_gender_label:LL layout_gender:LL layout_forgotpasswordquestion_label:LL layout_forgotpasswordquestion:LL"
            + " layout_forgotpasswordanswer_label:LL layout_forgotpasswordanswer:LL layout_customdid_label:LL layout_privacy_policy:LL"
            + " form_content_layout:LL privacy_policy:CB customdid_spinner:SP customdid:ET username:ET password:ET email:ET"
            + " full_name:ET phone_number:ET address:ET country:ET birthday:ET gender:ET forgotpasswordquestion:ET"
            + " forgotpasswordanswer:ET create:B cancel:B picture:B",
        "phone_fragment: phonenumber:ET rating_view:TV row_dialpad_{1-4}:LL row_recents:LL listrecents:LV btn{0-9}:IB btnast:IB"
            + " btndiez:IB btncall btnbackspace btn_showhide_numpad",
        "phone_notification: image:IV text1:TV text2:TV",
        "phone_recent_row: name:TV number:TV",
        "settings_footer: save_settings:B discard_settings:B",
        "settings_list: settings_title:TV login_logo_text:TV login_forgotpassword:TV settings_list_container:TR"
            + " new_user_registration_row:TR spacer_row:TR new_user_registration:B login_save_settings:B login_discard_settings:B"
            + " btn_custom_url:B login_layout:LL layout_registering:LL login_logo:IV login_srv:ET login_username:ET login_password:ET"
            + " login_phonenr:ET login_country_code:SP list:LV",
        "settings_row: settings_row_layout:LL display_name:TV display_name_bold:TV comment:TV sett_name:TV type:IV",
        "speed_dial_list: speed_dial_empty:TV layout_edit:LL speeddial_layout_1:LL list:LV",
        "speed_dial_row: digit:TV name:TV phone:TV",
        "spinner_center:",
        "splash_screen: main_layout_splashscreen:LL splash_webview:WV splash_image:IV",
        "start_page: sp_webview:WV sp_layout_webview:LL sp_layout_title:LL sp_title:TV sp_text:TV sp_layout_text:SV btn_sp_accept:B btn_sp_decline:B",
        "tabact: status:TV realtabcontent:FL",
        "webrtc_browser: webrtc_browser_webview:WV webrtc_browser_container:LL",
    };

    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        String[] t = {"TV", "TextView", "ET", "EditText", "B", "Button", "IB", "ImageButton", "IV", "ImageView",
            "CB", "CheckBox", "RB", "RadioButton", "LL", "LinearLayout", "TR", "TableRow", "TL", "TableLayout",
            "WV", "webkit.WebView", "SV", "ScrollView", "FL", "FrameLayout", "RL", "RelativeLayout", "SP", "Spinner",
            "VV", "VideoView", "LV", "ListView"};
        for (int i = 0; i < t.length; i += 2) TYPES.put(t[i], "android." + (t[i + 1].contains(".") ? "" : "widget.") + t[i + 1]);
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Resources res = ctx.getResources();

    @Test
    public void eachInflatedLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
        Pattern range = Pattern.compile("\\{(\\d+)-(\\d+)\\}");
        for (String row : LAYOUTS) {
            String layout = row.substring(0, row.indexOf(':'));
            View root = LayoutInflater.from(ctx).inflate(R.layout.class.getField(layout).getInt(null), null);
            for (String tok : row.substring(row.indexOf(':') + 1).trim().split("\\s+")) {
                if (tok.isEmpty()) continue;
                Matcher m = range.matcher(tok);
                int from = 0, to = 0;
                if (m.find()) { from = Integer.parseInt(m.group(1)); to = Integer.parseInt(m.group(2)); }
                for (int n = from; n <= to; n++) {
                    String[] p = m.replaceAll(String.valueOf(n)).split(":");
                    int id = p[0].equals("list") ? android.R.id.list : R.id.class.getField(p[0]).getInt(null);
                    View v = root.findViewById(id);
                    assertNotNull(layout + " lacks " + p[0], v);
                    if (p.length > 1) assertTrue(layout + "/" + p[0] + " is " + v.getClass().getName(),
                            Class.forName(TYPES.get(p[1])).isInstance(v));
                }
            }
            // the dialog roots are inflated into findViewById(root_layout): no screen may hold that id
            if (!layout.startsWith("adialog_")) assertNull(layout, root.findViewById(R.id.root_layout));
            if (layout.equals("spinner_center")) assertTrue(root instanceof android.widget.TextView);
            if (layout.equals("call")) for (String f : "conference transfer mute hold speaker bluetooth chat video more".split(" "))
                assertSame(f, root.findViewById(R.id.call_functions_layout), root.findViewById(R.id.class.getField(f).getInt(null)).getParent());
        }
    }

    @Test
    public void everyResourceIdsConstantNamesItsResource() throws Exception {
        String[][] kinds = {{"StringIds", "string"}, {"ViewIds", "id"}, {"ColorIds", "color"}, {"ArrayIds", "array"}};
        for (String[] k : kinds) {
            for (Field f : Class.forName(ResourceIds.class.getName() + "$" + k[0]).getFields()) {
                int id = f.getInt(null);
                assertEquals(f.getName(), k[1] + "/" + f.getName(), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
                if (k[1].equals("string")) assertNotNull(res.getString(id));
            }
        }
    }

    @Test
    public void valuesTheCodeSplitsComparesOrParsesKeepTheirForm() throws Exception {
        Map<String, Set<String>> labels = new HashMap<>();
        for (Field f : ResourceIds.StringIds.class.getFields()) {
            if (!f.getName().contains("__")) continue;
            String v = res.getString(f.getInt(null));
            assertFalse(f.getName(), v.contains(",") || v.isEmpty());
            assertTrue(f.getName(), labels.computeIfAbsent(f.getName().split("__")[0], x -> new HashSet<>()).add(v));
        }
        for (String group : new String[] {"home mobile work other fax_home fax_work pager", "calllog_save_to_ct calllog_edit_ct calllog_delete",
                "sett_display_name_entersettings sett_display_name_advancedsettings sett_display_name_basicsettings"}) {
            Set<String> seen = new HashSet<>();
            for (String n : group.split(" ")) assertTrue(n, seen.add(res.getString(ResourceIds.StringIds.class.getField(n).getInt(null))));
        }
        String listName = res.getString(R.string.call_access_list);
        assertTrue(res.getStringArray(ResourceIds.ArrayIds.class.getField(listName).getInt(null)).length > 0);
        for (String e : res.getStringArray(R.array.countrycode_array)) assertTrue(e, e.matches("[A-Z]{2},[^,]+,\\d+"));
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.icon));
    }
}
