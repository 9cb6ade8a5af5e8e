/*
 * Shows one contact, or a single bare number, as up to 20 rows of call, message and video actions,
 * and routes each action to a call, a callback or a chat. Each onResume hides the rows and starts
 * PopulateDataTask. The task loads phone and SIP numbers and the favorite flag into static fields
 * off the UI thread, then calls populateData, which fills the rows, presence icons and BLF
 * indicator and builds allNumbers. Call clicks pass through handleCallbackClick and handleWifiOnly
 * before startCallActivity opens the Call activity or a video call; message clicks go through
 * startChat to startChatActivity. The options menu reads the same static arrays and allNumbers.
 * PhoneService.isContactDetailsOpen is set on open and cleared only in onDestroy.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.CrashHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Most state here is static, so it outlives any one activity object. It is shared with the nested
 * task and with code that reaches the screen through instance. onCreate and the background task
 * overwrite it each time the screen opens.
 */
public class ContactDetails extends MyBaseActivity {
	public static String extraId = "";
	/**
	 * Name from the intent. It is shown in the title and passed as the name extra to Call,
	 * AddEditContact and Chat.
	 */
	public static String contactName = "";
	/**
	 * The four static views are found in onCreate and reached from the nested task and menu
	 * handlers. blfImage and blfHint are null-checked before use. favoriteButton and blockedImage
	 * are used directly, so onCreate must find them before the task or the block menu runs.
	 */
	public static ImageButton favoriteButton;
	public static ImageView blockedImage;
	public static ImageView blfImage;
	public static TextView blfHint;
	/**
	 * Key for the contact store calls in this class: phone and SIP lookup, favorite, block,
	 * delete, edit and the native editor. Set from the contact_id extra.
	 */
	static String contactId = "";
	/**
	 * Rows from getContactPhones. Column 0 is the number text and column 1 the type code as text,
	 * parsed with parseIntFlag. Left as it was in single-number mode, because doInBackground
	 * returns before loading.
	 */
	public static String[][] phoneNumbers;
	/**
	 * Only column 0 is read. These rows get the SIP type label instead of a parsed phone type.
	 */
	public static String[][] sipNumbers;
	/**
	 * The number extra, used in single-number mode for the title, row 1, Save and the
	 * single-number menu actions.
	 */
	public static String number = "";
	/**
	 * A non-empty value switches to single-number mode: no contact lookup, one row, a Save action
	 * instead of Edit and Delete, and no native-edit menu item. Null and empty both mean normal
	 * contact mode.
	 */
	public static String fromClass = "";
	/**
	 * Set in onCreate and cleared in onDestroy. handleWifiOnly, the chat paths and the callback
	 * chooser pass it as the Context, so those calls see null once the activity is gone.
	 */
	public static ContactDetails instance;
	/**
	 * Favorite flag, written by the background task and flipped by the star button. The button's
	 * listener reads it to decide which way a tap toggles.
	 */
	static boolean starred;
	/**
	 * Title view. populateData writes the number here in single-number mode and the contact name
	 * otherwise.
	 */
	public TextView nameView = null;
	/**
	 * Set to chat or sms by startChat just before startChatActivity, which sends it as the action
	 * extra. It must be assigned before that call.
	 */
	public String chatType = "";
	/**
	 * firstNumber and moreNumbers are filled by the Call all menu item: the number dialed, and the
	 * comma list of the rest passed on as morenumbers.
	 */
	String firstNumber = "";
	String moreNumbers = "";
	/**
	 * The task started by the latest onResume. onDestroy detaches it so its result is not drawn on
	 * a destroyed activity.
	 */
	private PopulateDataTask populateTask = null;
	/**
	 * Comma list of the numbers considered for rows, after dash and bracket removal, duplicates
	 * kept. populateData builds it, and it is the key for the BLF checks and the BLF menu item.
	 * onResume and onStop clear it, so it is empty until a load has finished.
	 */
	private String allNumbers = "";

	// options menu item ids
	private final int MENU_EDIT = 0;
	private final int MENU_DELETE = 1;
	/**
	 * Ids are not contiguous: Save is 10. onPrepareOptionsMenu adds items with these same values
	 * written as literals, and onMenuItemSelected switches on these constants, so a change here
	 * must be made in both places.
	 */
	private final int MENU_SAVE = 10;
	private final int MENU_CALL = 2;
	private final int MENU_MESSAGE = 3;
	private final int MENU_VIDEOCALL = 4;
	private final int MENU_CALL_ALL = 5;
	private final int MENU_BLOCK = 6;
	private final int MENU_NATIVE_EDIT = 7;
	private final int MENU_BLF = 8;

	static {

		// The phone type codes are read by reflection from ContactsContract.CommonDataKinds.Phone,
		// so there is no direct reference to that class. Below level 5 the fixed values in the
		// else branch are used instead.
		if (new Integer(Build.VERSION.SDK_INT).intValue() >= 5) {

			try {
				Class cls = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
				typeHome = ((Integer)cls.getField("TYPE_HOME").get(cls)).intValue();
				typeMobile = ((Integer)cls.getField("TYPE_MOBILE").get(cls)).intValue();
				typeWork = ((Integer)cls.getField("TYPE_WORK").get(cls)).intValue();
				typeOther = ((Integer)cls.getField("TYPE_OTHER").get(cls)).intValue();
				typeFaxHome = ((Integer)cls.getField("TYPE_FAX_HOME").get(cls)).intValue();
				typeFaxWork = ((Integer)cls.getField("TYPE_FAX_WORK").get(cls)).intValue();
				typePager = ((Integer)cls.getField("TYPE_PAGER").get(cls)).intValue();
			} catch (Throwable e) {
				// If any lookup throws, that field and the ones after it keep their default 0.
				// Several types can then compare equal in populateData, where the first matching
				// branch wins.
				CommonGui.getInstance().log(3, "ERROR, contactdetails Throwable at contacts class loader: "+e.toString());
			}

		} else {

			// Fixed codes for platforms below level 5. populateData compares the parsed row types
			// against these.
			typeHome = 1;
			typeMobile = 2;
			typeWork = 3;
			typeOther = 7;
			typeFaxHome = 5;
			typeFaxWork = 4;
			typePager = 6;
		}
	}

	/**
	 * These declarations carry no initializer, and that matters. Static initializers run in
	 * textual order, so an initializer here would overwrite the values the static block above has
	 * just set.
	 */
	private static int typeHome;
	private static int typeMobile;
	private static int typeWork;
	private static int typeOther;
	private static int typeFaxHome;
	private static int typeFaxWork;
	private static int typePager;

	/**
	 * Sets the call and message presence icons of row index from PhoneService.translationMap,
	 * keyed by the number text as given. States "0" to "5" each pick a colored drawable. Any other
	 * value, or a missing or empty entry, shows the spacer. Nothing happens while presence is off,
	 * and missing icon views are only logged.
	 */
	private void setPresenceIcons(String number, int index) {

		try {

			if (CommonGui.getInstance().usePresence()) {

				ImageView iv1 = (ImageView) findViewById(CommonGui.getViewResId("presence_call_"+Integer.toString(index)));
				ImageView iv2 = (ImageView) findViewById(CommonGui.getViewResId("presence_msg_"+Integer.toString(index)));

				if (iv1 != null && iv2 != null) {

					// The lookup uses the raw row text with dashes and brackets kept, not the
					// stripped form sent in the presence query.
					String presence = PhoneService.translationMap.get(number);
					if (presence != null && presence.length() > 0) {
						if (presence.equals("0")) {
							iv1.setImageResource(R.drawable.presence_grey);
							iv2.setImageResource(R.drawable.presence_grey);
						} else if (presence.equals("1")) {
							iv1.setImageResource(R.drawable.presence_white);
							iv2.setImageResource(R.drawable.presence_white);
						} else if (presence.equals("2")) {
							iv1.setImageResource(R.drawable.presence_yellow);
							iv2.setImageResource(R.drawable.presence_yellow);
						} else if (presence.equals("3")) {
							iv1.setImageResource(R.drawable.presence_orange);
							iv2.setImageResource(R.drawable.presence_orange);
						} else if (presence.equals("4")) {
							iv1.setImageResource(R.drawable.presence_red);
							iv2.setImageResource(R.drawable.presence_red);
						} else if (presence.equals("5")) {
							iv1.setImageResource(R.drawable.presence_green);
							iv2.setImageResource(R.drawable.presence_green);
						} else {
							iv1.setImageResource(R.drawable.spacer);
							iv2.setImageResource(R.drawable.spacer);
						}
					} else {
						iv1.setImageResource(R.drawable.spacer);
						iv2.setImageResource(R.drawable.spacer);
					}
				} else {
					CommonGui.getInstance().log(2,"WARNING, contactdetails PopulatePresence image is NULL");
				}
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails PopulatePresence", e);
		}
	}

	/**
	 * Normalizes the number with normalizeNumber2, then either hands it to the video call path or
	 * starts the Call activity as an outgoing call. Both paths finish this screen. Exceptions are
	 * logged, and the screen stays open.
	 */
	private void startCallActivity(String number, String morenumbers, boolean isvideocall) {

		try {

			// Marks a user action in PhoneService, set 100 ahead of PhoneCore.getCurrentTime().
			PhoneService.lastUserActionTime = PhoneCore.getCurrentTime() + 100;
			CommonGui.getInstance().log(4, "EVENT, contactdetails StartCallActivity called number: "+number);

			number = CommonGui.normalizeNumber2(number);

			if (isvideocall) { //videocall

				CommonGui.getInstance().videoCallWebRtc(this, number);
				finish();

			} else { // normal call

				// This is the non-video branch, so the isvideocall extra below is always "false".
				// morenumbers carries the comma list from Call all, or is empty.
				Intent callIntent = new Intent().setClassName(this, "com.obmemex.obmemex.Call");
				callIntent.putExtra("number", number);
				callIntent.putExtra("morenumbers", morenumbers);
				callIntent.putExtra("name", contactName);
				callIntent.putExtra("id", contactId);
				callIntent.putExtra("type", "outgoing");
				callIntent.putExtra("isvideocall", isvideocall?"true":"false");
				startActivity(callIntent);
				finish();

			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails StartCallActivity", e);
		}
	}

	/**
	 * Reduces a number to a comparison key for the Call all checks. It removes - space ( ) + #,
	 * then a leading "00", then a leading "0", then one more leading character. Example: "0044
	 * 20-1234" becomes "0044201234", then "44201234", and the final step gives "4201234". Null or
	 * empty input gives "".
	 */
	private static String stripPhoneNumber(String number) {

		if (number != null) {
			try {
				if (number.length() <= 0) return "";
				number = number.replace("-", "");
				number = number.replace(" ", "");
				number = number.replace("(", "");
				number = number.replace(")", "");
				number = number.replace("+", "");
				number = number.replace("#", "");
				// Both prefix checks can apply in turn. "00044" loses "00" and then the next "0",
				// leaving "44" before the final step.
				if (number.indexOf("00") == 0) number = number.substring(2);
				if (number.indexOf("0") == 0) number = number.substring(1);
				// If stripping left nothing, as with "--", substring(1) throws. The catch logs it
				// and returns the already stripped empty text.
				return number.substring(1);
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "contactdetails StripPhone", e);
				return number;
			}
		}
		return "";
	}

	/**
	 * True when the phone and SIP arrays together hold more than one distinct key from
	 * stripPhoneNumber. Example: "+1 555 1234" and "1-555-1234" both strip to "15551234" and then
	 * "5551234", so they count once and Call all is not offered. Any exception gives false.
	 */
	private static boolean shouldShowCallAll() {

		try {

			String num;

			List<String> normalPhoneNumbers = new ArrayList<String> ();

			if (phoneNumbers != null && phoneNumbers.length > 0) {
				for (int i=0; i<phoneNumbers.length; i++) {

					boolean foundCt = false;
					num = stripPhoneNumber(phoneNumbers[i][0]);
					for (int j=0; j<normalPhoneNumbers.size(); j++) {
						if (normalPhoneNumbers.get(j).equals(num)) {
							foundCt = true;
							break;
						}
					}
					if (foundCt == false) {
						normalPhoneNumbers.add(num);
					}
				}
			}

			if (sipNumbers != null && sipNumbers.length > 0) {

				for (int i=0; i<sipNumbers.length; i++) {

					boolean foundCt = false;
					num = stripPhoneNumber(sipNumbers[i][0]);
					for (int j=0; j<normalPhoneNumbers.size(); j++) {
						if (normalPhoneNumbers.get(j).equals(num)) {
							foundCt = true;
							break;
						}
					}
					if (foundCt == false) {
						normalPhoneNumbers.add(num);
					}
				}
			}

			// Zero or one distinct key falls through to false.
			if (normalPhoneNumbers.size() > 1) return true;

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails DisplayCallAll", e);
			return false;
		}
		return false;
	}

	/**
	 * Fills the screen from the static arrays and must run on the UI thread. It is called from
	 * PopulateDataTask.onPostExecute after the arrays are loaded. Single-number mode fills row 1
	 * and returns early. Contact mode fills rows for distinct phone numbers, then SIP numbers,
	 * then sets the BLF indicator and asks for presence of the shown numbers. Any exception is
	 * logged and drawing stops at that point.
	 */
	public final void populateData() {

		try {
			allNumbers = "";	// filled again below (PhoneService redraws the open screen on presence and BLF news)

			// In single-number mode the title shows the number, since there is no contact name to
			// show.
			if (fromClass != null && fromClass.length() > 0) nameView.setText(number);
			else nameView.setText(contactName);

			LinearLayout layoutSave = (LinearLayout) findViewById(R.id.layout_save);
			CommonGui.getInstance().setLinearLayoutSelector(this, layoutSave, 0);
			LinearLayout layoutEdit = (LinearLayout) findViewById(R.id.layout_edit);
			CommonGui.getInstance().setLinearLayoutSelector(this, layoutEdit, 0);
			LinearLayout layoutDelete = (LinearLayout) findViewById(R.id.layout_delete);
			CommonGui.getInstance().setLinearLayoutSelector(this, layoutDelete, 0);

			// The Save, Edit and Delete bars get listeners here, but stay hidden until the code
			// below makes the right ones visible.
			layoutSave.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					saveContact();
				}
			});
			layoutEdit.setOnClickListener(new View.OnClickListener() {
				public final void onClick(android.view.View v) {
					editContact();
				}
			});
			layoutDelete.setOnClickListener(new View.OnClickListener() {
				public final void onClick(android.view.View v) {
					showDeleteDialog();
				}
			});

			// The layout holds 20 rows of each kind: call, message and video. Each row gets the
			// selector style here and a listener below. Which rows show is decided further down.
			LinearLayout ll1 = (LinearLayout) findViewById(R.id.layout_call_1);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll1, 0);
			LinearLayout ll2 = (LinearLayout) findViewById(R.id.layout_call_2);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll2, 0);
			LinearLayout ll3 = (LinearLayout) findViewById(R.id.layout_call_3);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll3, 0);
			LinearLayout ll4 = (LinearLayout) findViewById(R.id.layout_call_4);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll4, 0);
			LinearLayout ll5 = (LinearLayout) findViewById(R.id.layout_call_5);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll5, 0);
			LinearLayout ll6 = (LinearLayout) findViewById(R.id.layout_call_6);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll6, 0);
			LinearLayout ll7 = (LinearLayout) findViewById(R.id.layout_call_7);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll7, 0);
			LinearLayout ll8 = (LinearLayout) findViewById(R.id.layout_call_8);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll8, 0);
			LinearLayout ll9 = (LinearLayout) findViewById(R.id.layout_call_9);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll9, 0);
			LinearLayout ll10 = (LinearLayout) findViewById(R.id.layout_call_10);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll10, 0);
			LinearLayout ll11 = (LinearLayout) findViewById(R.id.layout_call_11);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll11, 0);
			LinearLayout ll12 = (LinearLayout) findViewById(R.id.layout_call_12);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll12, 0);
			LinearLayout ll13 = (LinearLayout) findViewById(R.id.layout_call_13);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll13, 0);
			LinearLayout ll14 = (LinearLayout) findViewById(R.id.layout_call_14);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll14, 0);
			LinearLayout ll15 = (LinearLayout) findViewById(R.id.layout_call_15);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll15, 0);
			LinearLayout ll16 = (LinearLayout) findViewById(R.id.layout_call_16);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll16, 0);
			LinearLayout ll17 = (LinearLayout) findViewById(R.id.layout_call_17);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll17, 0);
			LinearLayout ll18 = (LinearLayout) findViewById(R.id.layout_call_18);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll18, 0);
			LinearLayout ll19 = (LinearLayout) findViewById(R.id.layout_call_19);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll19, 0);
			LinearLayout ll20 = (LinearLayout) findViewById(R.id.layout_call_20);
			CommonGui.getInstance().setLinearLayoutSelector(this, ll20, 0);

			LinearLayout llm1 = (LinearLayout) findViewById(R.id.layout_message_1);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm1, 0);
			LinearLayout llm2 = (LinearLayout) findViewById(R.id.layout_message_2);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm2, 0);
			LinearLayout llm3 = (LinearLayout) findViewById(R.id.layout_message_3);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm3, 0);
			LinearLayout llm4 = (LinearLayout) findViewById(R.id.layout_message_4);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm4, 0);
			LinearLayout llm5 = (LinearLayout) findViewById(R.id.layout_message_5);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm5, 0);
			LinearLayout llm6 = (LinearLayout) findViewById(R.id.layout_message_6);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm6, 0);
			LinearLayout llm7 = (LinearLayout) findViewById(R.id.layout_message_7);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm7, 0);
			LinearLayout llm8 = (LinearLayout) findViewById(R.id.layout_message_8);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm8, 0);
			LinearLayout llm9 = (LinearLayout) findViewById(R.id.layout_message_9);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm9, 0);
			LinearLayout llm10 = (LinearLayout) findViewById(R.id.layout_message_10);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm10, 0);
			LinearLayout llm11 = (LinearLayout) findViewById(R.id.layout_message_11);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm11, 0);
			LinearLayout llm12 = (LinearLayout) findViewById(R.id.layout_message_12);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm12, 0);
			LinearLayout llm13 = (LinearLayout) findViewById(R.id.layout_message_13);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm13, 0);
			LinearLayout llm14 = (LinearLayout) findViewById(R.id.layout_message_14);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm14, 0);
			LinearLayout llm15 = (LinearLayout) findViewById(R.id.layout_message_15);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm15, 0);
			LinearLayout llm16 = (LinearLayout) findViewById(R.id.layout_message_16);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm16, 0);
			LinearLayout llm17 = (LinearLayout) findViewById(R.id.layout_message_17);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm17, 0);
			LinearLayout llm18 = (LinearLayout) findViewById(R.id.layout_message_18);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm18, 0);
			LinearLayout llm19 = (LinearLayout) findViewById(R.id.layout_message_19);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm19, 0);
			LinearLayout llm20 = (LinearLayout) findViewById(R.id.layout_message_20);
			CommonGui.getInstance().setLinearLayoutSelector(this, llm20, 0);

			LinearLayout llv1 = (LinearLayout) findViewById(R.id.layout_vid_1);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv1, 0);
			LinearLayout llv2 = (LinearLayout) findViewById(R.id.layout_vid_2);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv2, 0);
			LinearLayout llv3 = (LinearLayout) findViewById(R.id.layout_vid_3);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv3, 0);
			LinearLayout llv4 = (LinearLayout) findViewById(R.id.layout_vid_4);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv4, 0);
			LinearLayout llv5 = (LinearLayout) findViewById(R.id.layout_vid_5);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv5, 0);
			LinearLayout llv6 = (LinearLayout) findViewById(R.id.layout_vid_6);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv6, 0);
			LinearLayout llv7 = (LinearLayout) findViewById(R.id.layout_vid_7);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv7, 0);
			LinearLayout llv8 = (LinearLayout) findViewById(R.id.layout_vid_8);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv8, 0);
			LinearLayout llv9 = (LinearLayout) findViewById(R.id.layout_vid_9);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv9, 0);
			LinearLayout llv10 = (LinearLayout) findViewById(R.id.layout_vid_10);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv10, 0);
			LinearLayout llv11 = (LinearLayout) findViewById(R.id.layout_vid_11);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv11, 0);
			LinearLayout llv12 = (LinearLayout) findViewById(R.id.layout_vid_12);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv12, 0);
			LinearLayout llv13 = (LinearLayout) findViewById(R.id.layout_vid_13);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv13, 0);
			LinearLayout llv14 = (LinearLayout) findViewById(R.id.layout_vid_14);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv14, 0);
			LinearLayout llv15 = (LinearLayout) findViewById(R.id.layout_vid_15);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv15, 0);
			LinearLayout llv16 = (LinearLayout) findViewById(R.id.layout_vid_16);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv16, 0);
			LinearLayout llv17 = (LinearLayout) findViewById(R.id.layout_vid_17);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv17, 0);
			LinearLayout llv18 = (LinearLayout) findViewById(R.id.layout_vid_18);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv18, 0);
			LinearLayout llv19 = (LinearLayout) findViewById(R.id.layout_vid_19);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv19, 0);
			LinearLayout llv20 = (LinearLayout) findViewById(R.id.layout_vid_20);
			CommonGui.getInstance().setLinearLayoutSelector(this, llv20, 0);

			// Call rows read the number from the clicked row's own TextView when clicked and pass
			// it to handleCallbackClick. That method decides between a direct call and a callback.
			ll1.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_1)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll2.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_2)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll3.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_3)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll4.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_4)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll5.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_5)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll6.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_6)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll7.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_7)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll8.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_8)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll9.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_9)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll10.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_10)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll11.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_11)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll12.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_12)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll13.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_13)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll14.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_14)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll15.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_15)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll16.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_16)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll17.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_17)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll18.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_18)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll19.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_19)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});
			ll20.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_call_20)).getText().toString().trim();
					handleCallbackClick(number);
				}
			});

			// Message rows look their TextView up through the activity rather than the clicked
			// row, and pass its trimmed text to startChat.
			llm1.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_1)).getText().toString().trim();
					startChat(number);
				}
			});
			llm2.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_2)).getText().toString().trim();
					startChat(number);
				}
			});
			llm3.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_3)).getText().toString().trim();
					startChat(number);
				}
			});
			llm4.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_4)).getText().toString().trim();
					startChat(number);
				}
			});
			llm5.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_5)).getText().toString().trim();
					startChat(number);
				}
			});
			llm6.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_6)).getText().toString().trim();
					startChat(number);
				}
			});
			llm7.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_7)).getText().toString().trim();
					startChat(number);
				}
			});
			llm8.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_8)).getText().toString().trim();
					startChat(number);
				}
			});
			llm9.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_9)).getText().toString().trim();
					startChat(number);
				}
			});
			llm10.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_10)).getText().toString().trim();
					startChat(number);
				}
			});
			llm11.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_11)).getText().toString().trim();
					startChat(number);
				}
			});
			llm12.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_12)).getText().toString().trim();
					startChat(number);
				}
			});
			llm13.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_13)).getText().toString().trim();
					startChat(number);
				}
			});
			llm14.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_14)).getText().toString().trim();
					startChat(number);
				}
			});
			llm15.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_15)).getText().toString().trim();
					startChat(number);
				}
			});
			llm16.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_16)).getText().toString().trim();
					startChat(number);
				}
			});
			llm17.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_17)).getText().toString().trim();
					startChat(number);
				}
			});
			llm18.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_18)).getText().toString().trim();
					startChat(number);
				}
			});
			llm19.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_19)).getText().toString().trim();
					startChat(number);
				}
			});
			llm20.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)findViewById(R.id.data_message_20)).getText().toString().trim();
					startChat(number);
				}
			});

			// Video rows skip the callback and Wi-Fi-only checks. startCall goes straight to
			// startCallActivity with the video flag set.
			llv1.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_1)).getText().toString().trim();
					startCall(number);
				}
			});
			llv2.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_2)).getText().toString().trim();
					startCall(number);
				}
			});
			llv3.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_3)).getText().toString().trim();
					startCall(number);
				}
			});
			llv4.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_4)).getText().toString().trim();
					startCall(number);
				}
			});
			llv5.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_5)).getText().toString().trim();
					startCall(number);
				}
			});
			llv6.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_6)).getText().toString().trim();
					startCall(number);
				}
			});
			llv7.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_7)).getText().toString().trim();
					startCall(number);
				}
			});
			llv8.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_8)).getText().toString().trim();
					startCall(number);
				}
			});
			llv9.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_9)).getText().toString().trim();
					startCall(number);
				}
			});
			llv10.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_10)).getText().toString().trim();
					startCall(number);
				}
			});
			llv11.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_11)).getText().toString().trim();
					startCall(number);
				}
			});
			llv12.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_12)).getText().toString().trim();
					startCall(number);
				}
			});
			llv13.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_13)).getText().toString().trim();
					startCall(number);
				}
			});
			llv14.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_14)).getText().toString().trim();
					startCall(number);
				}
			});
			llv15.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_15)).getText().toString().trim();
					startCall(number);
				}
			});
			llv16.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_16)).getText().toString().trim();
					startCall(number);
				}
			});
			llv17.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_17)).getText().toString().trim();
					startCall(number);
				}
			});
			llv18.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_18)).getText().toString().trim();
					startCall(number);
				}
			});
			llv19.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_19)).getText().toString().trim();
					startCall(number);
				}
			});
			llv20.setOnClickListener(new LinearLayout.OnClickListener() {
				public final void onClick(View v) {
					String number = ((TextView)v.findViewById(R.id.data_vid_20)).getText().toString().trim();
					startCall(number);
				}
			});

			// Single-number mode: row 1 gets the number with the Other type, and contact lookup,
			// duplicate handling and BLF are not used.
			if (fromClass != null && fromClass.length() > 0) {

				TextView textType1 = (TextView) findViewById(R.id.type_1);
				TextView dataCall = (TextView) findViewById(R.id.data_call_1);
				TextView dataMessage = (TextView) findViewById(R.id.data_message_1);
				TextView dataVid = (TextView) findViewById(R.id.data_vid_1);

				textType1.setText(getResources().getString(R.string.type_other));
				dataCall.setText(number);
				// The message text is set only when chat is not hidden. Row visibility, however,
				// follows PhoneCore.hasChat. The two settings are checked separately.
				if (CommonGui.getInstance().isSettingHidden("chat",true) == false) {
					dataMessage.setText(number);
				}
				if (CommonGui.getInstance().canUseVideo()) {
					llv1.setVisibility(View.VISIBLE);
					dataVid.setText(number);
				}

				// The call row always shows in this mode. The message row shows only when
				// PhoneCore.hasChat is above 0, and the video row only when video is allowed, as
				// set above.
				ll1.setVisibility(View.VISIBLE);
				if (PhoneCore.hasChat > 0) {
					llm1.setVisibility(View.VISIBLE);
				}
				layoutSave.setVisibility(View.VISIBLE);
				setPresenceIcons(number,1);
				// Returning here skips the BLF indicator and the presence query below. Only row
				// 1's icons are set, from whatever translationMap already holds.
				return;
			}

			// Contact mode: Edit and Delete show. Save stays hidden as onResume left it.
			layoutEdit.setVisibility(View.VISIBLE);
			layoutDelete.setVisibility(View.VISIBLE);

			// index is the next row to fill, starting at 1. normalPhoneNumbers holds the stripped
			// forms already given a row. It is shared by the phone and SIP loops, so a SIP entry
			// equal to a phone number gets no second row.
			int index = 1;
			int i;
			boolean foundCt;
			String currentNumber;
			String numbersToCheck = "";

			List<String> normalPhoneNumbers = new ArrayList<String> ();

			if (phoneNumbers != null && phoneNumbers.length > 0) {
				for (i=0; i<phoneNumbers.length; i++) {

					// Null or empty entries get no row and stay out of allNumbers.
					if (phoneNumbers[i][0] == null || phoneNumbers[i][0].length() <=0) continue;
					//normalize numbers
					currentNumber = phoneNumbers[i][0].replace("-","");
					currentNumber = currentNumber.replace("(","");
					currentNumber = currentNumber.replace(")","");

					// add all numbers, duplicates included
					if (allNumbers.length() > 0) allNumbers += ","; // add comma separator
					// allNumbers takes every non-empty entry, duplicates included. Example:
					// "555-1234" and "(555)1234" both become "5551234". allNumbers ends up
					// "5551234,5551234", but only the first gets a row.
					allNumbers += currentNumber;

					foundCt = false;
					for (int j=0; j<normalPhoneNumbers.size(); j++) {
						if (normalPhoneNumbers.get(j).equals(currentNumber)) {
							foundCt = true;
							break;
						}
					}

					if (foundCt == false) { // anti-duplicate protection

						normalPhoneNumbers.add(currentNumber);

						// Row views are found by building the id name from index, so the layout
						// must hold rows up to 20 for each of these seven names.
						LinearLayout ll = (LinearLayout) findViewById(CommonGui.getViewResId("layout_call_"+Integer.toString(index)));
						LinearLayout llm = (LinearLayout) findViewById(CommonGui.getViewResId("layout_message_"+Integer.toString(index)));
						LinearLayout llv = (LinearLayout) findViewById(CommonGui.getViewResId("layout_vid_"+Integer.toString(index)));
						TextView textType = (TextView) findViewById(CommonGui.getViewResId("type_"+Integer.toString(index)));
						TextView dataCall = (TextView) findViewById(CommonGui.getViewResId("data_call_"+Integer.toString(index)));
						TextView dataMessage = (TextView) findViewById(CommonGui.getViewResId("data_message_"+Integer.toString(index)));
						TextView dataVid = (TextView) findViewById(CommonGui.getViewResId("data_vid_"+Integer.toString(index)));
						int phoneType;
						String stringType;

						ll.setVisibility(View.VISIBLE);
						if (PhoneCore.hasChat > 0) {
							llm.setVisibility(View.VISIBLE);
						}

						try {

							// A missing or unparsable type falls back to typeOther. A code
							// matching none of the seven known types is also shown as Other.
							phoneType = CommonGui.parseIntFlag(phoneNumbers[i][1],typeOther);
							if (phoneType == typeHome) stringType = getResources().getString(R.string.type_home);
							else if (phoneType == typeMobile) stringType = getResources().getString(R.string.type_mobile);
							else if (phoneType == typeWork) stringType = getResources().getString(R.string.type_work);
							else if (phoneType == typeOther) stringType = getResources().getString(R.string.type_other);
							else if (phoneType == typeFaxHome) stringType = getResources().getString(R.string.type_fax_home);
							else if (phoneType == typeFaxWork) stringType = getResources().getString(R.string.type_fax_work);
							else if (phoneType == typePager) stringType = getResources().getString(R.string.type_pager);
							else stringType = getResources().getString(R.string.type_other);

						} catch (Throwable e) {
							CommonGui.getInstance().logError(4,"contactdetails PopulateData catch on String to int type conversion",e);
							stringType = getResources().getString(R.string.type_other);
						}

						textType.setText(stringType);
						// The row shows the original text with dashes and brackets kept. Only the
						// duplicate check and allNumbers use the stripped form.
						dataCall.setText(phoneNumbers[i][0]);

						// Phone rows get presence icons for every filled row. SIP rows below only
						// do so inside their non-empty check, which always holds there.
						setPresenceIcons(phoneNumbers[i][0],index);

						if (CommonGui.getInstance().isSettingHidden("chat",true) == false) {
							dataMessage.setText(phoneNumbers[i][0]);
						}
						if (CommonGui.getInstance().canUseVideo()) {
							llv.setVisibility(View.VISIBLE);
							dataVid.setText(phoneNumbers[i][0]);
						}

						// numbersToCheck collects the original numbers, comma-joined, for the
						// single presence query at the end.
						if (phoneNumbers[i][0] != null && phoneNumbers[i][0].length() > 0) {
							String num = phoneNumbers[i][0];
							if (numbersToCheck.indexOf(num) <= 0) {
								if (numbersToCheck.length() > 0) numbersToCheck += ',';
								numbersToCheck += num;
							}
						}

						// With index checked after the increment, the phone loop stops after
						// filling row 19. The SIP loop can then fill row 20 before its own check
						// stops it. Entries after a break are also left out of allNumbers.
						index++;
						if (index >= 20) break;
					}
				}
			}
			if (sipNumbers != null && sipNumbers.length > 0) {

				for (i=0; i<sipNumbers.length; i++) {

					if (sipNumbers[i][0] == null || sipNumbers[i][0].length() <=0) continue;
					//normalize numbers
					currentNumber = sipNumbers[i][0].replace("-","");
					currentNumber = currentNumber.replace("(","");
					currentNumber = currentNumber.replace(")","");

					// add all numbers, duplicates included
					if (allNumbers.length() > 0) allNumbers += ","; // add comma separator
					allNumbers += currentNumber;

					foundCt = false;
					for (int j=0; j<normalPhoneNumbers.size(); j++) {
						if (normalPhoneNumbers.get(j).equals(currentNumber)) {
							foundCt = true;
							break;
						}
					}

					if (foundCt == false) { // anti-duplicate protection

						normalPhoneNumbers.add(currentNumber);

						LinearLayout ll = (LinearLayout) findViewById(CommonGui.getViewResId("layout_call_"+Integer.toString(index)));
						LinearLayout llm = (LinearLayout) findViewById(CommonGui.getViewResId("layout_message_"+Integer.toString(index)));
						LinearLayout llv = (LinearLayout) findViewById(CommonGui.getViewResId("layout_vid_"+Integer.toString(index)));
						TextView textType = (TextView) findViewById(CommonGui.getViewResId("type_"+Integer.toString(index)));
						TextView dataCall = (TextView) findViewById(CommonGui.getViewResId("data_call_"+Integer.toString(index)));
						TextView dataMessage = (TextView) findViewById(CommonGui.getViewResId("data_message_"+Integer.toString(index)));
						TextView dataVid = (TextView) findViewById(CommonGui.getViewResId("data_vid_"+Integer.toString(index)));

						ll.setVisibility(View.VISIBLE);
						// For SIP rows, message visibility follows the chat setting rather than
						// hasChat, unlike the phone rows above.
						if (CommonGui.getInstance().isSettingHidden("chat",true) == false) {
							llm.setVisibility(View.VISIBLE);
						}

						// SIP rows get the fixed SIP label, since there is no type code to parse.
						textType.setText(getResources().getString(R.string.type_sip));
						dataCall.setText(sipNumbers[i][0]);
						if (CommonGui.getInstance().isSettingHidden("chat",true) == false) {
							dataMessage.setText(sipNumbers[i][0]);
						}
						if (CommonGui.getInstance().canUseVideo()) {
							llv.setVisibility(View.VISIBLE);
							dataVid.setText(sipNumbers[i][0]);
						}

						if (sipNumbers[i][0] != null && sipNumbers[i][0].length() > 0) {
							String num = sipNumbers[i][0];
							// Presence for SIP rows is keyed by the SIP text as stored, like the
							// phone rows.
							setPresenceIcons(num,index);
							if (numbersToCheck.indexOf(num)  <= 0) {
								if (numbersToCheck.length() > 0) numbersToCheck += ',';
								numbersToCheck += num;
							}
						}

						// Same limit as the phone loop. Starting at index 20, one SIP row is
						// filled, index reaches 21 and the loop stops.
						index++;
						if (index >= 20) break;
					}
				}
			}

			//BLF status
			if (CommonGui.getInstance().useBlf() && blfImage != null && blfHint != null && allNumbers.length() > 0 && CommonGui.getInstance().isBlfEnabled(allNumbers))  {

				// Reaching this line needs BLF to be on, both views to exist, allNumbers to be
				// non-empty and BLF to be enabled for that list. The state is read for the first
				// number only: "5551234,5559876" gives "5551234". This local shadows the
				// firstNumber field, which stays untouched.
				String firstNumber = allNumbers;
				if (firstNumber.indexOf(",") > 0) firstNumber = firstNumber.substring(0,firstNumber.indexOf(","));
				firstNumber = firstNumber.trim();

				if (CommonGui.getInstance().blfList != null && CommonGui.getInstance().blfList.containsKey(firstNumber)) {
					// The first element of the list stored for that number is taken as its BLF
					// state, and it feeds both the hint text and the image name.
					String blfState = CommonGui.getInstance().blfList.get(firstNumber).get(0);
					String blfHintStr = CommonGui.getInstance().getBlfHint(blfState);

					String imageName = CommonGui.getInstance().getBlfImgName(blfState);
					blfImage.setVisibility(View.VISIBLE);
					blfHint.setVisibility(View.VISIBLE);
					int imageResource = -1;

					CommonGui.getInstance().log(4, "EVENT, contactdetails populate BLF for: "+firstNumber+"; state: "+blfState);

					// getIdentifier returns 0 when no drawable has that name. The image and hint
					// are then left as they were, although both views have already been made
					// visible.
					if (imageName.length() > 0) imageResource = getResources().getIdentifier(imageName, "drawable", getPackageName());
					if (imageResource >0) {
						blfImage.setImageResource(imageResource);
						blfHint.setText(blfHintStr);
					}
				}
			}

			// Dashes and brackets are removed before the presence query, so it uses the same form
			// as allNumbers even though the rows keep the original text.
			if (CommonGui.getInstance().usePresence() && numbersToCheck.length() > 0) {
				numbersToCheck = numbersToCheck.replace("-", "");
				numbersToCheck = numbersToCheck.replace("-", "");
				numbersToCheck = numbersToCheck.replace("-", "");
				numbersToCheck = numbersToCheck.replace("(", "");
				numbersToCheck = numbersToCheck.replace(")", "");
				// GET PRESENCE
				CommonGui.getInstance().presenceGet(numbersToCheck);
			}

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails PopulateData create", e);
		}
	}

	/**
	 * Used by the video rows. It starts a video call directly, with no callback choice and no
	 * Wi-Fi-only policy.
	 */
	public final void startCall(String number) {

		startCallActivity(number, "",true);
	}

	/**
	 * Applies SettingsCache.wifiOnly before calling. 0 calls, 1 warns and still calls, and above 1
	 * shows a toast, logs and does not call. The policy only applies when not on Wi-Fi and the
	 * number has at least two characters; otherwise the call starts directly.
	 */
	public final void handleWifiOnly(String number, String morenumbers, boolean isvideocall) {

		try {

			// isWifiConnected gets the static instance, not this, so this path expects the
			// activity to be alive.
			if (number != null && number.length() > 1 && SettingsCache.wifiOnly > 0 && CommonGui.isWifiConnected(instance) == false) {

				if (SettingsCache.wifiOnly == 1) {
					showToast(getResources().getString(R.string.wifionly_warn));
					startCallActivity(number, morenumbers, isvideocall);
				} else if (SettingsCache.wifiOnly > 1) {
					showToast(getResources().getString(R.string.wifionly_block));
					CommonGui.getInstance().log(1, "ERROR, "+getResources().getString(R.string.wifionly_block));
					return;
				}

			} else { // allowed

				startCallActivity(number, morenumbers, isvideocall);
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails HandleWifionly", e);
		}
	}

	/**
	 * Opens AddEditContact in add mode, prefilled with the single number, and finishes this
	 * screen. It is reached from the Save bar or the Save menu item, both of which appear only in
	 * single-number mode.
	 */
	public final void saveContact() {

		try {
			CommonGui.getInstance().log(4, "EVENT, contactdetails SaveContact called");
			Intent ct = new Intent(this, AddEditContact.class);
			ct.putExtra("action", "add");
			ct.putExtra("numbertoadd",number);
			startActivity(ct);
			finish();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails SaveContact", e);
		}
	}

	/**
	 * Time of the last accepted call click. Clicks within 1000 ms of it are dropped, and only
	 * accepted clicks update it.
	 */
	long lastCallClick = 0;
	/**
	 * Chooses between a direct call, through handleWifiOnly, and a callback, through
	 * PhoneFragment's dialog, from SettingsCache.callbackMode. "0" is direct. "1" picks by
	 * network. "2" uses callback when offline. "3" uses callback when not on Wi-Fi. "4" always
	 * uses callback. Any other value is direct. If PhoneFragment.instance is null, every callback
	 * branch does nothing.
	 */
	public final void handleCallbackClick(final String number) {

		try {

			if (CommonGui.getCurrentTimeMillis()-lastCallClick < 1000) return; // ignore repeated clicks
			lastCallClick = CommonGui.getCurrentTimeMillis();

			CommonGui.getInstance().log(5, "EVENT, contactdetails HadleCallback onclick number: "+number);

			// Callback counts as unconfigured when the access number has fewer than 4 characters
			// and the URI fewer than 2. The mode is then ignored and the call goes direct.
			if ((SettingsCache.callbackAccessNumber == null || SettingsCache.callbackAccessNumber.length() < 4) && (SettingsCache.callbackUri == null || SettingsCache.callbackUri.length() < 2)) {

				handleWifiOnly(number, "", false);

			} else if (SettingsCache.callbackMode.equals("0")) {

					handleWifiOnly(number, "", false);

			} else if (SettingsCache.callbackMode.equals("1")) { //auto

				// Mode "1": Wi-Fi means a direct call, and no network leaves only callback.
				if (CommonGui.isWifiConnected(this)) {
					handleWifiOnly(number, "", false);
				} else if (CommonGui.isOnline() == false) {
					if (PhoneFragment.instance != null) PhoneFragment.instance.showCallbackDialog(number, this);
				} else {

					// Online but not on Wi-Fi: the user picks item 0 for a direct call or item 1
					// for callback.
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.callback_msg2));

					CharSequence[] alertItems;
					alertItems = new CharSequence[]{ getResources().getString(R.string.call_method_1), getResources().getString(R.string.call_method_2)	};

					builder.setItems(alertItems, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {

							CommonGui.getInstance().log(5, "EVENT, contactdetails HadleCallback choicelist onclick");
							if (which == 0) {
								handleWifiOnly(number, "", false);
							} else if (which == 1) {
								if (PhoneFragment.instance != null) PhoneFragment.instance.showCallbackDialog(number, instance);
							}
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}

			} else if (SettingsCache.callbackMode.equals("2")) { //when offline

				// Mode "2": callback only when offline, otherwise direct.
				if (CommonGui.isOnline() == false) {
					if (PhoneFragment.instance != null) PhoneFragment.instance.showCallbackDialog(number, this);
				} else {
					handleWifiOnly(number, "", false);
				}

			} else if (SettingsCache.callbackMode.equals("3")) { //when not wifi

				// Mode "3": direct only on Wi-Fi. Mobile data and offline both go to callback.
				if (CommonGui.isWifiConnected(this)) handleWifiOnly(number, "", false);
				else {
					if (PhoneFragment.instance != null) PhoneFragment.instance.showCallbackDialog(number, this);
				}

			} else if (SettingsCache.callbackMode.equals("4")) { //always callback
				if (PhoneFragment.instance != null) PhoneFragment.instance.showCallbackDialog(number, this);
			} else {
				handleWifiOnly(number, "", false);
			}

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails HandleCallabckMode", e);
		}

	}

	/**
	 * Opens AddEditContact in edit mode for contactId. Unlike saveContact it keeps this screen
	 * open, and the onResume on return reloads the edited data.
	 */
	public final void editContact() {

		try {
			CommonGui.getInstance().log(4, "EVENT, contactdetails EditContact called");
			Intent ct = new Intent(this, AddEditContact.class);
			ct.putExtra("action", "edit");
			ct.putExtra("id", contactId);
			ct.putExtra("name", contactName);
			ct.putExtra("numbertoadd","");
			startActivity(ct);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails EditContact", e);
		}
	}

	/**
	 * Time of the last accepted message click. The 1000 ms guard in startChat works like
	 * lastCallClick.
	 */
	long lastChatClick = 0;
	/**
	 * Decides between chat and SMS and then opens it through startChatActivity. With SMS disabled,
	 * or no SMS URI set, it is chat. SettingsCache.chatSms "1" is SMS, "2" is chat, and "0" asks
	 * when the number looks like a phone number. Any other chatSms value starts nothing.
	 */
	public final void startChat(final String number) {

		try {

			if (CommonGui.getCurrentTimeMillis()-lastChatClick < 1000) return; // ignore repeated clicks
			lastChatClick = CommonGui.getCurrentTimeMillis();

			CommonGui.getInstance().log(3, "EVENT, contactdetails StartChat onclick");

			// Captured as final so the dialog button listeners below can use it.
			final String finalNumber = CommonGui.normalizeNumber2(number);

			if (PhoneCore.smsEnabled) {
				if (SettingsCache.smsUri == null || SettingsCache.smsUri.length() <= 0) {
					chatType = "chat";
					startChatActivity(finalNumber);
				} else if (SettingsCache.chatSms.equals("1")) {
					chatType = "sms";
					startChatActivity(finalNumber);
				} else if (SettingsCache.chatSms.equals("2")) {
					chatType = "chat";
					startChatActivity(finalNumber);
				} else if (SettingsCache.chatSms.equals("0")) {
					// Text up to and including the first "+" is dropped before the check. If
					// finalNumber is "+4420123456", "4420123456" is left: ten digits, so the
					// dialog opens. A SIP address with letters fails the pattern and goes straight
					// to chat.
					String checkedNumber = finalNumber;
					int pos = finalNumber.indexOf("+");
					if (pos >= 0) checkedNumber = finalNumber.substring(pos+1,finalNumber.length());
					if (checkedNumber.matches("^[0-9 ]{6,20}$")) {
						try {
							// With PhoneCore.brandId 51 the internal browser opens instead of the
							// dialog, and the screen finishes.
							if (PhoneCore.brandId == 51) {
								CommonGui.getInstance().openInternalBrowser(instance,"http://www.voipchat.example/#sp-bottom","Chat");
								finish();
								return;
							}
							String mtitle = getResources().getString(R.string.chat_sms_title);
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// The dialog is a custom layout with two buttons. Each button sets
							// chatType, calls startChatActivity and then closes the dialog.
							View layout = inflater.inflate(R.layout.adialog_chat_sms, (ViewGroup) findViewById(R.id.root_layout));
							final Button btn1 = (Button) layout.findViewById(R.id.btn_chat);
							CommonGui.getInstance().setButtonSelector(this, btn1);
							final Button btn2 = (Button) layout.findViewById(R.id.btn_sms);
							CommonGui.getInstance().setButtonSelector(this, btn2);

							// With whatsappMode 1 the chat button gets another label.
							// startChatActivity then takes its matching branch whichever button is
							// pressed.
							if (PhoneCore.whatsappMode == 1) btn1.setText(R.string.btn_whatsupp);

							dialogBuilder.setView(layout);
							final AlertDialog dialog = dialogBuilder.create();
							dialog.setTitle(mtitle);
							dialog.setIcon(R.drawable.dropdown);
							dialog.show();

							btn1.setOnClickListener(new View.OnClickListener() {
								public final void onClick(View v) {
									CommonGui.getInstance().log(5, "EVENT, contactdetails ChooseChatOrSms chat onclick");
									chatType = "chat";
									startChatActivity(finalNumber);
									dialog.cancel();
								}
							});

							btn2.setOnClickListener(new View.OnClickListener() {
								public final void onClick(View v) {
									CommonGui.getInstance().log(5, "EVENT, contactdetails ChooseChatOrSms sms onclick");
									chatType = "sms";
									startChatActivity(finalNumber);
									dialog.cancel();
								}
							});

						} catch (Throwable e) {
							CommonGui.getInstance().logError(2, "contactdetails ChooseChatOrSms", e);
						}
					} else {
						chatType = "chat";
						startChatActivity(finalNumber);
					}
				}
			} else {
				chatType = "chat";
				startChatActivity(finalNumber);
			}

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails StartChat", e);
		}
	}

	/**
	 * Asks before deleting contactId. OK deletes through CommonGui.deleteContact, shows a toast
	 * only on success, logs either outcome and finishes the screen either way. Cancel only closes
	 * the dialog.
	 */
	public final void showDeleteDialog() {

		try {

			String mtitle = getResources().getString(R.string.menu_delete_contact);
			String mmessage = getResources().getString(R.string.delete_contact_alert);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(mmessage);
			// Not cancelable, so the back key does not dismiss it; one of the two buttons must be
			// chosen.
			builder.setCancelable(false);

			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {

					try {

						if (CommonGui.deleteContact(ContactDetails.this, contactId)) {
							showToast(getResources().getString(R.string.contact_deleted));
							CommonGui.getInstance().log(3, "EVENT, contactdetails DeleteContact - contact("+contactId+") deleted successfully");
						} else {
							CommonGui.getInstance().log(3, "ERROR, contactdetails DeleteContact - contact("+contactId+") could not be deleted");
						}

						finish();
					} catch (Throwable e) {
						CommonGui.getInstance().logError(2, "contactdetails DeleteContact", e);
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.setTitle(mtitle);
			alert.setIcon(R.drawable.icon_warning);
			alert.show();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactlist DeleteContactAlert", e);
		}
	}
	/**
	 * finish() runs first, so every branch closes this screen, including the two early returns.
	 * Then brandId 51 opens the internal browser, whatsappMode 1 hands off through startWhatsapp,
	 * and anything else starts the Chat activity with chatType as its action.
	 */
	public final void startChatActivity(String number) {

		try {
			finish();
			if (PhoneCore.brandId == 51) {
				CommonGui.getInstance().openInternalBrowser(instance,"http://www.voipchat.example/#sp-bottom","Chat");
				return;
			}
			if (PhoneCore.whatsappMode == 1) {
				CommonGui.getInstance().startWhatsapp(instance, number);
				return;
			}
			CommonGui.getInstance().log(4,"EVENT, contactdetails StartChatActivity called");
			Intent chatIntent = new Intent().setClassName(this, "com.obmemex.obmemex.Chat");
			chatIntent.putExtra("action", chatType);
			chatIntent.putExtra("tofrom",number);
			chatIntent.putExtra("tofromname",contactName);
			chatIntent.putExtra("message","");
			startActivity(chatIntent);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails StartChatActivity", e);
		}
	}

	/**
	 * Static nested class, so it reaches the activity only through the activity field. onResume
	 * sets that field and onDestroy nulls it. doInBackground loads into the outer static fields.
	 * onPostExecute runs on the UI thread and draws them through populateData.
	 */
	private static final class PopulateDataTask extends AsyncTask<Context, Void, String> {

		/**
		 * Null means detached, and onPostExecute then draws nothing.
		 */
		ContactDetails activity = null;

		@Override
		protected final String doInBackground(final Context... passing) {

			try {
				Thread.currentThread().setName("AsyncTask PopulateDataTask");
				Log.v("ASYNCTASK", "PopulateDataTask doInBackground");

				// Cancellation is checked before and between the lookups, so a cancel stops
				// further contact queries.
				if (isCancelled()) return null;

				// Single-number mode needs no lookup. The arrays keep whatever they held before.
				if (fromClass != null && fromClass.length() > 0) return "ok";

				phoneNumbers = CommonGui.getContactPhones(contactId);
				if (isCancelled()) return null;
				sipNumbers = CommonGui.getContactSipUris(contactId);
				if (isCancelled()) return null;
				starred = CommonGui.getInstance().contactIsFavorite(contactId);
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "contactdetails PopulateData doInBackground", e);
			}

			// A failed lookup is logged and still returns "ok", so the screen draws with whatever
			// the arrays hold.
			return "ok";
		}

		@Override
		protected final void onPostExecute(final String result) {

			try {

				CrashHandler.install();

				Log.v("ASYNCTASK", "PopulateDataTask onPostExecute");

				// Draws only while the screen is flagged open and the task is still attached.
				if (PhoneService.isContactDetailsOpen && activity != null) {

					// A null result comes only from a cancel check in doInBackground.
					if (result == null) return;

					activity.populateData();

					// Only the on image is set here. When not starred, the button keeps the image
					// it already has.
					favoriteButton.setVisibility(View.VISIBLE);
					if (starred) {
						favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);
					}

					// The blocked marker is only ever shown here; hiding it is left to the block
					// menu item.
					if (CommonGui.getInstance().isContactBlocked(contactId)) {
						blockedImage.setVisibility(android.view.View.VISIBLE);
					}
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "contactdetails PopulateData onPostExecute", e);
			}
		}
	}

	/**
	 * Long toast centred vertically. Failures are logged, not thrown.
	 */
	public final void showToast(String text) {

		try {
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			// Centred vertically with no offset, so the message sits mid-screen rather than at the
			// default bottom position.
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails ShowToast", e);
		}
	}

	/**
	 * Only passes the change to the base class. Nothing is redrawn here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactdetails onConfigurationChanged", e);
		}
	}

	/**
	 * Sets up window, theme and layout, marks the screen open for PhoneService, reads the intent
	 * extras into the static fields and wires the star button. Contact data is not loaded here;
	 * onResume starts that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			// Set before anything else so later code that uses instance as a Context finds this
			// activity.
			instance = this;

			CommonGui.getInstance().setWindowFeatures(this);
			CommonGui.getInstance().setCurrentTheme(this,"");

			setContentView(R.layout.contact_details);

			CommonGui.setActivityScreenOrientation(this);

			CommonGui.getInstance().setLogoActionbar(this);

			// Tells PhoneService the screen is open. onPostExecute checks this before drawing.
			PhoneService.isContactDetailsOpen = true;
			CommonGui.getInstance().logMessage("EVENT, contactdetails created", 5);

			LinearLayout ctdDetailsLayout = (LinearLayout) findViewById(R.id.ctdetails_numpadbg);
			CommonGui.getInstance().setBackgroundPattern(this, ctdDetailsLayout, 1);


			// Without extras, getExtras() returns null and the next line throws. The catch logs
			// it, and the steps after that point are skipped.
			Bundle extras = getIntent().getExtras();

			contactId = extras.getString("contact_id");
			extraId = extras.getString("id");
			contactName = extras.getString("name");
			fromClass = extras.getString("fromclass");
			number = extras.getString("number");

			nameView = (TextView) findViewById(R.id.name);
			nameView.setText(contactName);
			favoriteButton = (ImageButton) findViewById(R.id.btn_ct_favorite);
			blfImage = (ImageView) findViewById(R.id.img_ct_blf);
			blfHint = (TextView) findViewById(R.id.hint_blf);

			// Sets the icon and the stored favorite from the current starred value, then flips
			// starred, so the next tap reverses it.
			favoriteButton.setOnClickListener(new ImageButton.OnClickListener() {
				public final void onClick(View v) {
					if (starred) {
						favoriteButton.setImageResource(R.drawable.btn_star_off_normal_holo_light);
						CommonGui.getInstance().setContactFavorite(contactId,false);
					} else {
						favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);
						CommonGui.getInstance().setContactFavorite(contactId,true);
					}
					starred = !starred;
				}
			});

			blockedImage = (ImageView) findViewById(R.id.img_ct_blocked);

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails create", e);
		}
	}

	/**
	 * Clears instance and detaches the task. The task is cancelled only when the activity is
	 * finishing; otherwise it runs on, but its result is dropped because activity is null. The BLF
	 * views are reset, the open flag cleared, allNumbers emptied and the star hidden.
	 */
	@Override
	protected void onDestroy() {

		try {
			super.onDestroy();
			instance = null;

			if (populateTask != null) {
				populateTask.activity=null;
				if (isFinishing()) populateTask.cancel(false);
			}

			// Release BLF displays
			if (blfImage != null) {
				blfImage.setImageResource(R.drawable.spacer);
				blfImage.setVisibility(View.GONE);
			}
			if (blfHint != null) {
				blfHint.setText("");
				blfHint.setVisibility(View.GONE);
			}

			// The only place the open flag is cleared. onPause, onStop, onRestart and onResume all
			// set it.
			PhoneService.isContactDetailsOpen = false;
			allNumbers = "";

			if (favoriteButton != null) favoriteButton.setVisibility(android.view.View.INVISIBLE);

			if (populateTask != null) {
				populateTask.activity=null;
				if (isFinishing()) populateTask.cancel(false);
			}

			CommonGui.getInstance().logMessage("EVENT, contactdetails destroyed", 5);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactdetails onDestroy", e);
		}
	}

	/**
	 * Leaves the open flag set. Clearing allNumbers hides the BLF menu item until the next load
	 * completes.
	 */
	@Override
	protected void onStop() {

		try {
			super.onStop();
			PhoneService.isContactDetailsOpen = true;
			CommonGui.getInstance().logMessage("EVENT, contactdetails stopped", 5);
			allNumbers = "";
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactdetails onStop", e);
		}
	}

	/**
	 * Rebuilds the menu each time it opens, from the current mode, the arrays, block state and BLF
	 * state. Item ids are literals matching the MENU_* constants. The third argument sets the
	 * order.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		try {

			// Cleared first so items from the previous opening are not added twice.
			menu.clear();

			MenuItem item1;

			if (fromClass != null && fromClass.length() > 0) {
				item1 = menu.add(0, 10, 10, R.string.menu_add_edit_ct_save);
			} else {
				item1 = menu.add(0, 0, 10, R.string.menu_edit_contact);
				item1.setIcon(null);
				item1 = menu.add(0, 1, 50, R.string.menu_delete_contact);
			}
			item1.setIcon(null);

			// The label follows the current block state, so the same id toggles in
			// onMenuItemSelected.
			item1 = menu.add(0, 6, 20, CommonGui.getInstance().isContactBlocked(contactId)?R.string.menu_unblock_contact:R.string.menu_block_contact);
			item1.setIcon(null);

			// total counts raw entries, duplicates and empties included. A contact with one number
			// stored twice gets total 2 and no single-number items, even though only one row
			// shows.
			int total = 0;
			if (phoneNumbers != null) total += phoneNumbers.length;
			if (sipNumbers != null) total += sipNumbers.length;
			if (total  == 1) {
				item1 = menu.add(0, 2, 70, R.string.menu_call);
				item1.setIcon(null);
				if (CommonGui.getInstance().isSettingHidden("chat",true) == false) {
					item1 = menu.add(0, 3, 80, R.string.menu_message);
					item1.setIcon(null);
				}
				if (CommonGui.getInstance().canUseVideo()) {
					item1 = menu.add(0, 4, 90, R.string.menu_videocall);
					item1.setIcon(null);
				}
			}

			// Shown only after a load has filled allNumbers. The label reflects whether BLF is on
			// for that whole list.
			if (PhoneCore.blfMode > 0 && CommonGui.getInstance().useBlf() && allNumbers.length() > 0) {
				if (CommonGui.getInstance().isBlfEnabled(allNumbers)) {
					item1 = menu.add(0, 8, 95, R.string.menu_disable_blf);
				} else {
					item1 = menu.add(0, 8, 95, R.string.menu_enable_blf);
				}
				item1.setIcon(null);
			}

			if (shouldShowCallAll()) {
				item1 = menu.add(0, 5, 100, R.string.call_all);
				item1.setIcon(null);
			}

			// The native editor needs a stored contact, so it is offered only in contact mode.
			if (fromClass == null || fromClass.length() <= 0) {
				item1 = menu.add(0, 7, 110, R.string.ct_native_edit);
				item1.setIcon(null);
			}

		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactdetails onCreateOptionsMenu", e);
			return false;
		}
		return true;
	}
	/**
	 * Handles the items added in onPrepareOptionsMenu. Cases that break fall through to the final
	 * return true. Unknown ids go to the base class, and exceptions are logged and return false.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		try {

			String number0 = "";

			int i;

			switch (item.getItemId()) {
			// Edit opens AddEditContact and keeps this screen. The break leads to the final return
			// true.
			case MENU_EDIT: //edit
				editContact();
				break;
			case MENU_DELETE: //delete
			{
				showDeleteDialog();
				return true;
			}
			case MENU_CALL: //call
			{
				// Single-number mode uses number. Otherwise the first phone entry is used, or else
				// the first SIP entry; with neither, the item does nothing.
				if (fromClass != null && fromClass.length() > 0) number0 = number;
				else if (phoneNumbers != null && phoneNumbers.length > 0) number0 = phoneNumbers[0][0];
				else if (sipNumbers != null && sipNumbers.length > 0) number0 = sipNumbers[0][0];
				else return true;
				handleWifiOnly(number0, "", false);
				return true;
			}
			case MENU_MESSAGE: //msg
			{
				if (fromClass != null && fromClass.length() > 0) number0 = number;
				else if (phoneNumbers != null && phoneNumbers.length > 0) number0 = phoneNumbers[0][0];
				else if (sipNumbers != null && sipNumbers.length > 0) number0 = sipNumbers[0][0];
				else return true;
				startChat(number0);
				return true;
			}
			case MENU_VIDEOCALL: //videocall
			{
				if (fromClass != null && fromClass.length() > 0) number0 = number;
				else if (phoneNumbers != null && phoneNumbers.length > 0) number0 = phoneNumbers[0][0];
				else if (sipNumbers != null && sipNumbers.length > 0) number0 = sipNumbers[0][0];
				else return true;
				handleWifiOnly(number0, "", true);
				return true;
			}
			// The distinct count from shouldShowCallAll is recomputed here, since the arrays may
			// have changed since the menu was built.
			case MENU_CALL_ALL:
			{
				try {

					List<String> normalPhoneNumbers = new ArrayList<String> ();
					if (phoneNumbers != null && phoneNumbers.length > 0) {
						for (i=0; i<phoneNumbers.length; i++) {

							boolean foundCt = false;
							String num = stripPhoneNumber(phoneNumbers[i][0]);
							for (int j=0; j<normalPhoneNumbers.size(); j++) {
								if (normalPhoneNumbers.get(j).equals(num)) {
									foundCt = true;
									break;
								}
							}
							if (foundCt == false) {
								normalPhoneNumbers.add(num);
							}
						}
					}
					if (sipNumbers != null && sipNumbers.length > 0) {

						for (i=0; i<sipNumbers.length; i++) {

							boolean foundCt = false;
							String num = stripPhoneNumber(sipNumbers[i][0]);
							for (int j=0; j<normalPhoneNumbers.size(); j++) {
								if (normalPhoneNumbers.get(j).equals(num)) {
									foundCt = true;
									break;
								}
							}
							if (foundCt == false) {
								normalPhoneNumbers.add(num);
							}
						}
					}
					// One distinct number or fewer: break reaches the final return true and
					// nothing is dialed.
					if (normalPhoneNumbers.size() <=1) break;

					CommonGui.getInstance().log(5, "EVENT, contactdetails PopulateData layoutcall onclick");

					// firstNumber and moreNumbers are fields and are cleared on each
					// selection. The first non-empty-firstNumber entry is dialed, and the others
					// are joined, each followed by a comma.
					firstNumber = "";
					String more = "";
					if (phoneNumbers != null && phoneNumbers.length > 0) {
						for (i=0; i<phoneNumbers.length; i++) {
							if (firstNumber.length() <= 0) {  firstNumber = phoneNumbers[i][0]; }
							else { more += phoneNumbers[i][0]+","; }	} }
					if (sipNumbers != null && sipNumbers.length > 0) { for (i=0; i<sipNumbers.length; i++) {
						if (firstNumber.length() <= 0) {  firstNumber = sipNumbers[i][0]; }
						else { more += sipNumbers[i][0]+","; }	} }
					// Drops the trailing comma. With entries "555" and "777", firstNumber is "555"
					// and more is "777".
					more = more.substring(0, more.length()-1);
					moreNumbers = more;

					// Call all dials the first number and hands the rest to the Call activity. It
					// goes through the Wi-Fi-only policy but not the callback choice.
					handleWifiOnly(firstNumber, moreNumbers, false);

				} catch (Throwable e) {
					CommonGui.getInstance().logError(2, "contactdetails CallAll", e);
				}

				return true;
			}
			case MENU_BLOCK: //block/unblock contact
			{
				// The blocked marker and the stored state are switched together, from the state as
				// it is now.
				if (CommonGui.getInstance().isContactBlocked(contactId)) {
					blockedImage.setVisibility(View.INVISIBLE);
					CommonGui.getInstance().unblockContact(contactId);
				} else {
					blockedImage.setVisibility(View.VISIBLE);
					CommonGui.getInstance().blockContact(contactId);
				}
				return true;
			}
			case MENU_NATIVE_EDIT: //open native contact editor
			{
				CommonGui.getInstance().openNativeContactEditor(this, contactId);
				finish();
				return true;
			}
			// Disabling also hides and clears the BLF views. Enabling also marks the contact
			// favorite and shows the on star.
			case MENU_BLF: //enable/disable BLF
			{
				if (CommonGui.getInstance().isBlfEnabled(allNumbers)) {
					CommonGui.getInstance().disableBlf(allNumbers);
					if (blfImage != null) {
						blfImage.setImageResource(R.drawable.spacer);
						blfImage.setVisibility(View.GONE);
					}
					if (blfHint != null) {
						blfHint.setText("");
						blfHint.setVisibility(View.GONE);
					}
				} else {
					// starred is not updated here. The view only changes after the next
					// populateData, which the menu does not trigger.
					CommonGui.getInstance().enableDisableBlf(allNumbers);
					CommonGui.getInstance().setContactFavorite(contactId, true);
					favoriteButton.setImageResource(R.drawable.btn_star_on_normal_holo_light);
				}
				return true;
			}
			case MENU_SAVE:
				saveContact();
				return true;
			// Items not added by this class, such as platform ones, are left to the base class.
			default:
				return super.onMenuItemSelected(featureId, item);
			}
			return true;
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactdetails onMenuItemSelected", e);
			return false;
		}
	}

	/**
	 * Keeps the open flag set while paused, so a load that finishes in the background still draws.
	 */
	@Override
	protected void onPause() {

		try {
			super.onPause();
			PhoneService.isContactDetailsOpen = true;
			CommonGui.getInstance().logMessage("EVENT, contactdetails paused", 5);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactdetails onPause", e);
		}
	}

	@Override
    public void onTrimMemory(int level)
    {
		// Passes the trim level to PhoneService with this screen's tag; does nothing when the
		// service has no instance.
		super.onTrimMemory(level);
		if (PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level,"contactdetails");
    }

	/**
	 * Resets the screen and starts a fresh load on every resume. super.onResume() is outside the
	 * try, so a failure there is not caught here.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		try {

			PhoneService.isContactDetailsOpen = true;
			CommonGui.getInstance().logMessage("EVENT, contactdetails resumed", 5);

			// Only call and message rows are hidden here. Video rows keep their visibility from
			// earlier draws.
			for (int i=1; i<=20; i++) {
				LinearLayout ll = (LinearLayout) findViewById(CommonGui.getViewResId("layout_call_"+Integer.toString(i)));
				LinearLayout llm = (LinearLayout) findViewById(CommonGui.getViewResId("layout_message_"+Integer.toString(i)));
				ll.setVisibility(View.GONE);
				llm.setVisibility(View.GONE);
			}

			LinearLayout layoutSave = (LinearLayout) findViewById(R.id.layout_save);
			CommonGui.getInstance().setLinearLayoutSelector(this, layoutSave, 0);
			LinearLayout layoutEdit = (LinearLayout) findViewById(R.id.layout_edit);
			CommonGui.getInstance().setLinearLayoutSelector(this, layoutEdit, 0);
			LinearLayout layoutDelete = (LinearLayout) findViewById(R.id.layout_delete);
			CommonGui.getInstance().setLinearLayoutSelector(this, layoutDelete, 0);

			layoutSave.setVisibility(android.view.View.GONE);
			layoutEdit.setVisibility(android.view.View.GONE);
			layoutDelete.setVisibility(android.view.View.GONE);

			// Cleared before the load so the BLF menu item stays hidden until populateData
			// rebuilds the list.
			allNumbers = "";

			// A new task per resume. The previous task is not cancelled here, so it can still
			// finish and draw.
			populateTask = new PopulateDataTask();
			populateTask.activity=this;
			populateTask.execute(this);

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contactdetails onResume", e);
		}
	}

	/**
	 * Sets the open flag again, as onPause and onStop do.
	 */
	@Override
	protected void onRestart() {

		try {
			super.onRestart();
			PhoneService.isContactDetailsOpen = true;
			CommonGui.getInstance().logMessage("EVENT, contactdetails restarted", 5);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactdetails onRestart", e);
		}
	}

	/**
	 * Any touch or key records the current time in PhoneService.lastScreenOnTime.
	 */
	@Override
	public void onUserInteraction() {

		try {
			PhoneService.lastScreenOnTime = PhoneCore.getCurrentTime();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "contactdetails onUserInteraction", e);
		}
	}

}
