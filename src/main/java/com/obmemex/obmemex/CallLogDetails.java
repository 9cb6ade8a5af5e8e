/*
 * Shows one call-log entry (name, number and call type) and lets the user call the number, message
 * it, or save or edit it as a contact, through both clickable layouts and the options menu.
 * onCreate reads the name, number, date and type extras into static fields, and every later action
 * works from those fields. Calls go through handleWifiOnly and then startCall, and chats go
 * through startChat and then startChatActivity. Each of these launches another activity and
 * finishes this one. The static instance reference is set in onCreate and cleared in onDestroy,
 * and the lifecycle callbacks also update PhoneService.isChatEnabled.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class CallLogDetails extends MyBaseActivity {
    /**
     * Static reference to the live screen. handleWifiOnly uses it for the Wi-Fi check, and the
     * browser and startWhatsapp paths use it as their context. It is null before onCreate runs and
     * after onDestroy.
     */
    public static CallLogDetails instance = null;

    /**
     * These entry fields are static, so each onCreate overwrites them for every instance. The
     * click handlers and menu actions read whatever the latest screen stored.
     */
    private static String contactName;
    private static String contactNumber;
    private static String callDate;
    private static String callType;
    private LinearLayout saveLayout = null;
    private LinearLayout editLayout = null;
    /**
     * Set to "chat" or "sms" just before startChatActivity, which passes it on as the "action"
     * extra.
     */
    public String chatType = "";
    /**
     * Holds the normalized number last handed to the Call activity. It is set only on the
     * voice-call path.
     */
    public String dialedNumber = "";

    /**
     * Timestamps for the one-second debounce in startCall and startChat. Each one moves forward
     * only when a tap is accepted.
     */
    long lastStartTime = 0;
    long lastChatTime = 0;

    public CallLogDetails() {
    }

    /**
     * Menu item ids 0 to 4. They are final fields with constant initializers, which is what lets
     * onMenuItemSelected use them as switch case labels.
     */
    final int menuSave = 0;
    final int menuEdit = menuSave + 1;
    final int menuCall = menuEdit + 1;
    final int menuMessage = menuCall + 1;
    final int menuVideo = menuMessage + 1;

    int menuState = -1;

    /**
     * Ignores repeat taps, normalizes the number with normalizeNumber2, then either hands it to
     * videoCallWebRtc or opens the Call activity as an outgoing call. Both paths finish this
     * screen, and any exception is logged rather than thrown.
     */
    private void startCall(String shortclid, boolean isvideocall) {
        try {
            // Example: taps at 5000 ms and 5600 ms differ by 600, so the second tap returns here.
            // A third tap at 6100 ms is 1100 after the last accepted one and goes through.
            if (CommonGui.getCurrentTimeMillis() - lastStartTime < 1000) {
                return;
            }
            lastStartTime = CommonGui.getCurrentTimeMillis();

            shortclid = CommonGui.normalizeNumber2(shortclid);

            if (isvideocall) {
                CommonGui.getInstance().videoCallWebRtc(CallLogDetails.this, shortclid);
                finish();
            } else {
                CommonGui.getInstance().log(4, "EVENT, callogdetails starting Call activity");
                Intent call = new Intent(CallLogDetails.this, com.obmemex.obmemex.Call.class);
                call.putExtra("number", shortclid);
                call.putExtra("type", "outgoing");
                // Inside this branch isvideocall is false, so the extra is always "false".
                call.putExtra("isvideocall", isvideocall ? "true" : "false");

                startActivity(call);
                dialedNumber = shortclid;
                finish();
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails StartCall", e);
        }
    }

    /**
     * Shows a long toast centred vertically. Failures are only logged.
     */
    private void showToast(final String message) {
        try {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails ShowToast", e);
        }
    }

    /**
     * Opens AddEditContact in "add" mode with the shown number prefilled, then closes this screen.
     */
    public final void createContact() {
        try {
            CommonGui.getInstance().log(4, "EVENT, callogdetails CreateContact starting AddEditContacts activity");
            Intent i = new Intent(CallLogDetails.this,
                    com.obmemex.obmemex.AddEditContact.class);
            i.putExtra("action", "add");
            i.putExtra("numbertoadd", contactNumber);
            startActivity(i);
            // The isFinishing check skips finish() when the activity is already closing, for
            // example when this runs after another path has finished it.
            if (!isFinishing()) finish();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "calloglist CreateContact", e);
        }
    }

    /**
     * Ignores repeat taps within one second, then picks chat or SMS for the normalized number.
     * Without SMS support, or with no SMS URI configured, it goes straight to chat. Otherwise
     * SettingsCache.chatSms decides: "1" means SMS, "2" means chat and "0" means ask. Any other
     * value does nothing, even though the debounce time has already been updated.
     */
    public final void startChat(final String number) {
        try {
            if (CommonGui.getCurrentTimeMillis() - lastChatTime < 1000) {
                return;
            }
            lastChatTime = CommonGui.getCurrentTimeMillis();

            final String normalized = CommonGui.normalizeNumber2(number);
        
            if(PhoneCore.smsSupported) {
                // A null or empty SettingsCache.smsUri forces chat, whatever chatSms says.
                if (!(SettingsCache.smsUri != null && SettingsCache.smsUri.length() > 0)) {
                    chatType = "chat";
                    startChatActivity(normalized);
                    return;
                }
                if (SettingsCache.chatSms.equals("1")) {
                    chatType = "sms";
                    startChatActivity(normalized);
                } else if (SettingsCache.chatSms.equals("2")) {
                    chatType = "chat";
                    startChatActivity(normalized);
                } else if (SettingsCache.chatSms.equals("0")) {
                    // Drops everything up to and including the first '+', then requires 6 to 20
                    // digits or spaces. Example: "+49 170 1234567" becomes "49 170 1234567", which
                    // is 14 characters, so the dialog is shown. "alice" fails the pattern and
                    // opens chat at once.
                    String nrnumstr = normalized;
                    int pos1 = nrnumstr.indexOf("+");
                    if (pos1 >= 0)
                        nrnumstr = nrnumstr.substring(pos1 + 1, nrnumstr.length());
                    if (!nrnumstr.matches("^[0-9 ]{6,20}$")) {
                        chatType = "chat";
                        startChatActivity(normalized);
                        return;
                    }
                    try {
                        // For brandId 51 a fixed chat web page opens in the internal browser
                        // instead of the dialog, and the screen closes.
                        if ((PhoneCore.brandId == 51)) {
                            CommonGui.getInstance().openInternalBrowser(instance, "http://www.voipprovider.example/#sp-bottom", "Chat");
                            finish();
                            return;
                        }
                    
                        // Builds a dialog with a chat button and an SMS button. When whatsappMode
                        // is 1, the chat button's label is changed to the WhatsApp string.
                        String title = getResources().getString(R.string.chat_sms_title);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(CallLogDetails.this);
                        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = mLayoutInflater.inflate(R.layout.adialog_chat_sms,
                                (ViewGroup) findViewById(R.id.root_layout));
                    
                        final Button mChat = (Button) layout.findViewById(R.id.btn_chat);
                        CommonGui.getInstance().setButtonSelector(CallLogDetails.this, mChat);
                        final Button mSms = (Button) layout.findViewById(R.id.btn_sms);
                        CommonGui.getInstance().setButtonSelector(CallLogDetails.this, mSms);
                        if (PhoneCore.whatsappMode == 1)
                            mChat.setText(R.string.btn_whatsupp);

                        dialog.setView(layout);
                        final AlertDialog adialog = dialog.create();
                    
                        adialog.setTitle(title);
                        adialog.setIcon(R.drawable.dropdown);
                    
                        adialog.show();
                        // Each button sets chatType, starts the chat screen (which finishes this
                        // activity) and then cancels the dialog. The listeners are attached after
                        // show(), which still works because the dialog cannot be tapped before the
                        // show call returns.
                        mChat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonGui.getInstance().log(5, "EVENT, calloglist ChooseChatOrSms chat onclick");
                                chatType = "chat";
                                startChatActivity(normalized);
                                adialog.cancel();
                            }
                        });
                        mSms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonGui.getInstance().log(5, "EVENT, calloglist ChooseChatOrSms sms onclick");
                                chatType = "sms";
                                startChatActivity(normalized);
                                adialog.cancel();
                            }
                        });
                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(2,"callogdetails ChooseChatOrSms", e);
                    }
                }
            } else {
                chatType = "chat";
                startChatActivity(normalized);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails StartChat", e);
        }
    }

    /**
     * Applies the SettingsCache.wifiOnly policy before a call. A value of 0 or less, an active
     * Wi-Fi connection, or a number that is null or at most one character calls directly. A value
     * of 1 shows a warning and still calls. A value above 1 shows a block message, logs it and
     * does not call. Example: with wifiOnly=2, on mobile data, dialling "12345" is blocked.
     */
    public final void handleWifiOnly(final String phone, final boolean isvideo) {
        try {
            // The checks short-circuit, so isWifiConnected is consulted only when the number is
            // long enough and the policy is enabled.
            if (phone == null || phone.length() <= 1 || SettingsCache.wifiOnly <= 0 || CommonGui.isWifiConnected(CallLogDetails.instance)) {
                startCall(phone, isvideo);
            } else if (SettingsCache.wifiOnly == 1) {
                showToast(getResources().getString(R.string.wifionly_warn));
                startCall(phone, isvideo);
            } else if (SettingsCache.wifiOnly > 1) {
                showToast(getResources().getString(R.string.wifionly_block));
                CommonGui.getInstance().log(1, "ERROR, " + getResources().getString(R.string.wifionly_block));
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails HandleWifionly", e);
        }
    }

    /**
     * Opens AddEditContact in "edit" mode for the contact id looked up from the number. It passes
     * the name and an empty "numbertoadd", then closes this screen.
     */
    public final void editContact() {
        try {
            CommonGui.getInstance().log(4, "EVENT, callogdetails EditContact starting AddEditContacts activity");
            Intent i = new Intent(CallLogDetails.this,
                    com.obmemex.obmemex.AddEditContact.class);
            i.putExtra("action", "edit");
            i.putExtra("id", Call.getContactIdFromNumber(contactNumber));
            i.putExtra("name", contactName);
            i.putExtra("numbertoadd", "");
            startActivity(i);
            if (!isFinishing()) finish();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "calloglist EditContact", e);
        }
    }

    /**
     * Calling finish() first only schedules destruction, so the startActivity below can still use
     * this context. Routing goes in this order: brandId 51 opens the browser page, whatsappMode 1
     * goes to startWhatsapp, and anything else opens the Chat activity by class name.
     */
    public final void startChatActivity(final String normalized) {
        try {
        	finish();
            
            if ((PhoneCore.brandId == 51)) {
                CommonGui.getInstance().openInternalBrowser(instance, "http://www.voipprovider.example/#sp-bottom", "Chat");
                return;
            }

            if (PhoneCore.whatsappMode == 1) {
                CommonGui.getInstance().startWhatsapp(instance, normalized);
                return;
            }

            CommonGui.getInstance().log(4, "EVENT, callogdetails starting Chat activity");
            Intent i = new Intent().setClassName(CallLogDetails.this, "com.obmemex.obmemex.Chat");
            // The Chat activity receives chatType, the normalized number, the stored contact name
            // and an empty message.
            i.putExtra("action", chatType);
            i.putExtra("tofrom", normalized);
            i.putExtra("tofromname", contactName);
            i.putExtra("message", "");
            startActivity(i);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails StartChatActivity", e);
        }
    }

    /**
     * Only delegates to the superclass, with failures logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails onConfigurationChanged", e);
        }
    }

    /**
     * Sets the static instance, applies the window, theme, layout, orientation and action bar,
     * then fills the views from the intent extras. It also wires the four action layouts to the
     * same methods the options menu uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            instance = this;

            CommonGui.getInstance().setWindowFeatures(CallLogDetails.this);

            CommonGui.getInstance().setCurrentTheme(CallLogDetails.this,"");

            setContentView(R.layout.call_log_details);
            CommonGui.setActivityScreenOrientation(CallLogDetails.this);

            CommonGui.getInstance().setLogoActionbar(CallLogDetails.this);
            PhoneService.isChatEnabled = true;
            CommonGui.getInstance().logMessage("EVENT, callogdetails created", (short) 5);

            // If the intent carries no extras, b is null and the next line throws. The outer catch
            // then logs it and the rest of setup is skipped.
            Bundle b = getIntent().getExtras();

            contactName = b.getString("name");
            contactNumber = b.getString("number");
            callDate = b.getString("date");
            callType = b.getString("type");

            TextView name = (TextView) findViewById(R.id.name);
            TextView number = (TextView) findViewById(R.id.number);
            TextView type = (TextView) findViewById(R.id.type);

            LinearLayout layoutcall = (LinearLayout) findViewById(R.id.layout_call);
            CommonGui.getInstance().setLinearLayoutSelector(CallLogDetails.this,
                    layoutcall, 0);

            LinearLayout layoutmessage = (LinearLayout) findViewById(R.id.layout_message);
            CommonGui.getInstance().setLinearLayoutSelector(CallLogDetails.this,
                    layoutmessage, 0);

            saveLayout = (LinearLayout) findViewById(R.id.ch_layout_save);
            CommonGui.getInstance().setLinearLayoutSelector(
                    CallLogDetails.this, saveLayout, 0);

            editLayout = (LinearLayout) findViewById(R.id.ch_layout_edit);
            CommonGui.getInstance().setLinearLayoutSelector(
                    CallLogDetails.this, editLayout, 0);

            LinearLayout numpadLayout = (LinearLayout) findViewById(R.id.callog_numpad_bg);
            CommonGui.getInstance().setBackgroundPattern(
                    CallLogDetails.this, numpadLayout, 1);

            name.setText(contactName);
            number.setText(contactNumber);
            // "0" means outgoing, "1" incoming, and "2" or "3" missed. Any other code leaves the
            // type text as the layout set it.
            if (callType.equals("0")) {
                type.setText(R.string.log_outgoing_call);
            }
            if (callType.equals("1")) {
                type.setText(R.string.log_incomming_call);
            }
            if (callType.equals("2") || callType.equals("3")) {
                type.setText(R.string.log_missed_call);
            }

            // The message action stays visible only when PhoneCore.hasChat is positive and the
            // chat setting is not hidden.
            if (PhoneCore.hasChat > 0 && !CommonGui.getInstance().isSettingHidden("chat", true)) {
            } else {
                layoutmessage.setVisibility(View.GONE);
            }

            // When the name equals the number, only the save layout is made visible; otherwise
            // only the edit layout is. A null name throws here and is caught by the outer handler.
            if (contactName.equals(contactNumber)) {
                saveLayout.setVisibility(View.VISIBLE);
            } else {
                editLayout.setVisibility(View.VISIBLE);
            }

            saveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createContact();
                }
            });

            editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editContact();
                }
            });

            layoutcall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonGui.getInstance().log(5, "EVENT, calloglist onCreate layoutcall onclick");
                    // Stores PhoneCore.now() plus 100 as the last user action time before the
                    // Wi-Fi policy check starts the call.
                    PhoneService.lastUserActionTime = PhoneCore.now() + 100;
                    handleWifiOnly(contactNumber, false);
                }
            });

            layoutmessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonGui.getInstance().log(5, "EVENT, calloglist onCreate layoutmessage onclick");
                    startChat(contactNumber);
                }
            });

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails create", e);
        }
    }

    /**
     * Clears the static instance and turns chat off. Only this callback sets isChatEnabled to
     * false.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            instance = null;
            PhoneService.isChatEnabled = false;
            CommonGui.getInstance().logMessage("EVENT, CallLogDatails destroyed", (short) 5);

            saveLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.GONE);

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails onRestart", e);
        }
    }

    /**
     * Dispatches the ids added in onPrepareOptionsMenu. Save breaks out to the shared return true,
     * the other known ids return true directly, unknown ids go to the superclass, and an exception
     * returns false.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            switch (item.getItemId()) {
                case menuSave:
                    createContact();
                    break;
                case menuEdit:
                    editContact();
                    return true;
                case menuCall:
                    handleWifiOnly(contactNumber, false);
                    return true;
                case menuMessage:
                    startChat(contactNumber);
                    return true;
                case menuVideo:
                    handleWifiOnly(contactNumber, true);
                    return true;
                default:
                    return super.onMenuItemSelected(featureId, item);
            }
            return true;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "calloglist onMenuItemSelected", e);
        }

        return false;
    }

    /**
     * Pause, like restart, resume and stop below, keeps PhoneService.isChatEnabled true.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();

            PhoneService.isChatEnabled = true;
            CommonGui.getInstance().logMessage("EVENT, callogdetails paused", (short) 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails onPause", e);
        }
    }

    /**
     * Rebuilds the menu each time it opens. It adds save or edit (using the same
     * name-equals-number test as onCreate), then call, then message unless chat is hidden, then
     * video call. Unlike the message layout, the message item checks only the hidden setting, not
     * PhoneCore.hasChat.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            menu.clear();

            MenuItem item;

            if (contactName.equals(contactNumber)) {
                item = menu.add(Menu.NONE, menuSave, Menu.NONE, R.string.save_to_contacts_title);
            } else {
                item = menu.add(Menu.NONE, menuEdit, Menu.NONE, R.string.menu_edit_contact);
            }
            item.setIcon(null);

            item = menu.add(Menu.NONE, menuCall, Menu.NONE,R.string.menu_call);
            item.setIcon(null);

            if (!CommonGui.getInstance().isSettingHidden("chat", true)) {
                item = menu.add(Menu.NONE, menuMessage, Menu.NONE, R.string.menu_message);
                item.setIcon(null);
            }

            CommonGui.getInstance();
            // The video item appears only when getVideoPriority returns more than -12000 and the
            // video setting is not hidden.
            if (CommonGui.getInstance().getVideoPriority(CallLogDetails.this) > -12000 && !CommonGui.getInstance().isSettingHidden("video", true)) {
                item = menu.add(Menu.NONE, menuVideo, Menu.NONE, R.string.menu_videocall);
                item.setIcon(null);
            }

            return true;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "calloglist onCreateOptionsMenu", e);
        }

        return false;
    }

    @Override
    protected void onRestart() {
        try {
            super.onRestart();

            PhoneService.isChatEnabled = true;
            CommonGui.getInstance().logMessage("EVENT, callogdetails restarted", (short) 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails onRestart", e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            PhoneService.isChatEnabled = true;
            CommonGui.getInstance().logMessage("EVENT, callogdetails resumed", (short) 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails onResume", e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();

            PhoneService.isChatEnabled = true;
            CommonGui.getInstance().logMessage("EVENT, callogdetails stopped", (short) 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "callogdetails onStop", e);
        }
    }

    /**
     * Forwards memory-trim events to the running PhoneService and does nothing when the service is
     * absent.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (PhoneService.instance != null)
            PhoneService.instance.handleTrimMemory(level, "callogdetails");

    }

    /**
     * Called when the user touches the screen in this Activity.
     */
    @Override
    public void onUserInteraction() {
        try {
            // Each touch stamps lastScreenOnTime with PhoneCore.now().
            PhoneService.lastScreenOnTime = PhoneCore.now();
        } catch (Throwable t) {
            CommonGui.getInstance().logError(3, "callogdetails onUserInteraction", t);
        }
    }

}
