package com.obmemex.obmemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * The dial pad tab of TabAct: the number field, the keys (a long press on 0 gives "+", on 1 the
 * voicemail, on 2-9 a character picker), backspace/clear, the call button and the recent calls.
 * A number is called through the callback and access-number modes of the settings.
 */
public class PhoneFragment extends Fragment {

	public static PhoneFragment instance = null;
	public static TabAct tabAct = null;
	EditText numberInput = null;
	TextView ratingView = null;
	ImageButton key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyStar, keyPound;
	boolean key0LongPressed, key1LongPressed, key2LongPressed, key3LongPressed, key4LongPressed, key5LongPressed,
			key6LongPressed, key7LongPressed, key8LongPressed, key9LongPressed, keyStarLongPressed, keyPoundLongPressed;
	LinearLayout dialpadRow1, dialpadRow2, dialpadRow3, dialpadRow4, recentsRow;
	Vibrator vibrator = null;
	/** Swap the key images on touch (the "pressed" look). */
	boolean focusRingEnabled = true;
	long lastTapTime = 0;
	String chatAction = "chat";
	long lastCallClick = 0;

	/** Restores the "register" setting after a reconnect (TabAct.registerBackup). */
	public static final class ReConnectTask extends TimerTask {
		@Override
		public void run() {
			new Handler(Looper.getMainLooper()).post(new RegisterReconnectRunnable(this));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phone_fragment, container, false);
		try {
			tabAct = (TabAct) getActivity();
			vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			numberInput = (EditText) view.findViewById(R.id.phonenumber);
			ratingView = (TextView) view.findViewById(R.id.rating_view);
			dialpadRow1 = (LinearLayout) view.findViewById(R.id.row_dialpad_1);
			dialpadRow2 = (LinearLayout) view.findViewById(R.id.row_dialpad_2);
			dialpadRow3 = (LinearLayout) view.findViewById(R.id.row_dialpad_3);
			dialpadRow4 = (LinearLayout) view.findViewById(R.id.row_dialpad_4);
			recentsRow = (LinearLayout) view.findViewById(R.id.row_recents);
			numberInput.addTextChangedListener(new DialpadInputWatcher(this));
			numberInput.setOnEditorActionListener(new SearchEditorActionListener(this));

			key0 = (ImageButton) view.findViewById(R.id.btn0);
			key0.setOnTouchListener(new DialpadKey0TouchListener(this));
			key0.setOnFocusChangeListener(new DialpadKey0FocusListener(this));
			key0.setOnLongClickListener(new DialpadPlusLongClickListener(this));
			key1 = (ImageButton) view.findViewById(R.id.btn1);
			key1.setOnTouchListener(new DialpadKey1TouchListener(this));
			key1.setOnFocusChangeListener(new DialpadKey1FocusListener(this));
			key1.setOnLongClickListener(new DialpadCallLongClickListener(this));
			key2 = (ImageButton) view.findViewById(R.id.btn2);
			key2.setOnTouchListener(new Key2TouchListener(this));
			key2.setOnFocusChangeListener(new DialpadKey2FocusListener(this));
			key2.setOnLongClickListener(new DialpadAbcLongClickListener(this));
			key3 = (ImageButton) view.findViewById(R.id.btn3);
			key3.setOnTouchListener(new Key3TouchListener(this));
			key3.setOnFocusChangeListener(new DialpadKey3FocusListener(this));
			key3.setOnLongClickListener(new DialpadDefLongClickListener(this));
			key4 = (ImageButton) view.findViewById(R.id.btn4);
			key4.setOnTouchListener(new Key4TouchListener(this));
			key4.setOnFocusChangeListener(new DialpadKey4FocusListener(this));
			key4.setOnLongClickListener(new DialpadGhiLongClickListener(this));
			key5 = (ImageButton) view.findViewById(R.id.btn5);
			key5.setOnTouchListener(new Key5TouchListener(this));
			key5.setOnFocusChangeListener(new DialpadKey5FocusListener(this));
			key5.setOnLongClickListener(new DialpadJklLongClickListener(this));
			key6 = (ImageButton) view.findViewById(R.id.btn6);
			key6.setOnTouchListener(new DialpadKey6TouchListener(this));
			key6.setOnFocusChangeListener(new DialpadKey6FocusListener(this));
			key6.setOnLongClickListener(new DialpadMnoLongClickListener(this));
			key7 = (ImageButton) view.findViewById(R.id.btn7);
			key7.setOnTouchListener(new DialpadKey7TouchListener(this));
			key7.setOnFocusChangeListener(new DialpadKey7FocusListener(this));
			key7.setOnLongClickListener(new DialpadPqrsLongClickListener(this));
			key8 = (ImageButton) view.findViewById(R.id.btn8);
			key8.setOnTouchListener(new DialpadKey8TouchListener(this));
			key8.setOnFocusChangeListener(new DialpadKey8FocusListener(this));
			key8.setOnLongClickListener(new DialpadTuvLongClickListener(this));
			key9 = (ImageButton) view.findViewById(R.id.btn9);
			key9.setOnTouchListener(new DialpadKey9TouchListener(this));
			key9.setOnFocusChangeListener(new DialpadKey9FocusListener(this));
			key9.setOnLongClickListener(new DialpadWxyzLongClickListener(this));
			keyStar = (ImageButton) view.findViewById(R.id.btnast);
			keyStar.setOnTouchListener(new DialpadKeyStarTouchListener(this));
			keyStar.setOnFocusChangeListener(new DialpadKeyStarFocusListener(this));
			keyPound = (ImageButton) view.findViewById(R.id.btndiez);
			keyPound.setOnTouchListener(new DialpadKeyHashTouchListener(this));
			keyPound.setOnFocusChangeListener(new DialpadKeyHashFocusListener(this));

			View call = view.findViewById(R.id.btncall);
			call.setOnClickListener(new DialpadCallClickListener(this));
			View backspace = view.findViewById(R.id.btnbackspace);
			backspace.setOnClickListener(new DialpadBackspaceClickListener(this));
			backspace.setOnLongClickListener(new DialpadClearLongClickListener(this));
			view.findViewById(R.id.btnchat).setOnClickListener(new ChatButtonClickListener(this));
			view.findViewById(R.id.btn_showhide_numpad).setOnClickListener(new PanelToggleClickListener(this));
			((ListView) view.findViewById(R.id.listrecents)).setOnItemClickListener(new RecentListItemClickListener(this));
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phone StartDialpadPage", e);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		PhoneService.isRecordingEnabled = true;
		fillRecents();
		new Handler().postDelayed(new DialpadStartTimerRunnable(this), 300);
		CommonGui.getInstance().logMessage("EVENT, phone resumed", 5);
	}

	@Override
	public void onPause() {
		super.onPause();
		PhoneService.isRecordingEnabled = false;
		CommonGui.getInstance().logMessage("EVENT, phone paused", 5);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this) instance = null;
		PhoneService.isRecordingEnabled = false;
	}

	/** The recent calls (newest first) in the list behind the dial pad. */
	final void fillRecents() {
		try {
			List<List<String>> calls = new ArrayList<List<String>>(PhoneService.callLog);
			List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			for (List<String> call : calls) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("name", call.get(0));
				row.put("number", call.get(1));
				rows.add(row);
			}
			((ListView) getView().findViewById(R.id.listrecents)).setAdapter(new SimpleAdapter(getActivity(), rows,
					R.layout.phone_recent_row, new String[] { "name", "number" }, new int[] { R.id.name, R.id.number }));
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "phone FillRecents", e);
		}
	}

	public final Context getHostContext() {
		return getActivity() != null ? getActivity() : tabAct;
	}

	final void showToast(String text) {
		Toast toast = Toast.makeText(getHostContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	/** Adds a key's character at the end of the number, with the keypad feedback of the settings. */
	public final void putNumber(String digit) {
		try {
			String feedback = CommonGui.getInstance().getParameter("keypadfeedback");
			if (feedback != null && (feedback.equals("1") || feedback.equals("3"))) vibrator.vibrate(20);
			numberInput.append(digit);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phone PutNumber", e);
		}
	}

	/** Long press on 2-9: pick one of the key's letters. */
	final void showCharacterPicker(final String characters) {
		final CharSequence[] items = new CharSequence[characters.length()];
		for (int i = 0; i < items.length; i++) items[i] = characters.substring(i, i + 1);
		new AlertDialog.Builder(getHostContext()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				putNumber(items[which].toString());
			}
		}).create().show();
	}

	/** The call button: the entered number goes through the callback mode to the call screen. */
	public final void startCall() {
		String number = numberInput.getText().toString().trim();
		CommonGui.getInstance().log(4, "EVENT, phone StartCall number: " + number);
		if (number.length() <= 0) {
			showToast(getHostContext().getString(R.string.err_msg_4));
			return;
		}
		handleCallbackMode(number);
	}

	public final void callEnteredNumber() {
		startCall();
	}

	public final void placeCall() {
		startCall();
	}

	/**
	 * Direct call or callback, as callback_mode says (0 never, 1 ask, 2 when offline, 3 when not on
	 * Wi-Fi, 4 always). Without a callback URI or access number the call is direct. Taps less than
	 * 1000 ms apart count once.
	 */
	final void handleCallbackMode(String number) {
		try {
			if (CommonGui.getCurrentTimeMillis() - lastCallClick < 1000) return;
			lastCallClick = CommonGui.getCurrentTimeMillis();
			String mode = SettingsCache.callbackMode == null ? "" : SettingsCache.callbackMode;
			Activity activity = getActivity();
			if ((SettingsCache.callbackUri == null || SettingsCache.callbackUri.length() < 4)
					&& (SettingsCache.callbackAccessNumber == null || SettingsCache.callbackAccessNumber.length() < 2)) {
				handleAccessMode(number, false);
			} else if (mode.equals("1")) {
				new AlertDialog.Builder(activity).setTitle(R.string.menu_callback)
						.setItems(new CharSequence[] { getString(R.string.call_method_1), getString(R.string.menu_callback) },
								new ConfirmDialogClickListener(this, number)).create().show();
			} else if (mode.equals("2") && !CommonGui.isOnline() || mode.equals("3") && !CommonGui.isWifiConnected(activity) || mode.equals("4")) {
				handleAccessModeWithActivity(number, activity);
			} else {
				handleAccessMode(number, false);
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phone HandleCallbackMode", e);
		}
	}

	/** A direct VoIP call: opens the call screen, which hands the number to the stack. */
	final void handleAccessMode(String number, boolean accessMode) {
		try {
			if (SettingsCache.wifiOnly > 0 && !CommonGui.isWifiConnected(getHostContext())) {
				if (SettingsCache.wifiOnly > 1) {
					showToast(getHostContext().getString(R.string.wifionly_block));
					return;
				}
				showToast(getHostContext().getString(R.string.wifionly_warn));
			}
			PhoneService.lastUserActionTime = CommonGui.getCurrentTimeMillis() + 100;
			Intent intent = new Intent().setClassName(getHostContext(), "com.obmemex.obmemex.Call");
			intent.putExtra("number", number);
			intent.putExtra("name", "");
			intent.putExtra("type", "outgoing");
			intent.putExtra("isvideocall", "false");
			startActivity(intent);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phone HandleAccessMode", e);
		}
	}

	final void handleAccessModeWithActivity(String number, Activity activity) {
		showCallbackDialog(number, activity);
	}

	/**
	 * Asks for the own and the called number and requests the callback: through callback_uri when
	 * set, else by calling callback_accessnumber.
	 */
	public final void showCallbackDialog(String number, final Activity activity) {
		try {
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText source = new EditText(activity);
			source.setHint(R.string.callback_src_label);
			source.setText(CommonGui.getInstance().getParameter("callbacknumber"));
			layout.addView(source);
			final EditText destination = new EditText(activity);
			destination.setHint(R.string.callback_dst_label);
			destination.setText(number);
			layout.addView(destination);
			new AlertDialog.Builder(activity).setTitle(R.string.menu_callback).setView(layout)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String src = source.getText().toString().trim();
							String dst = destination.getText().toString().trim();
							CommonGui.getInstance().log(5, "EVENT, phone Callback ok onclick");
							if (src.length() < 2 || dst.length() < 2) {
								Toast.makeText(activity, R.string.err_msg_4, Toast.LENGTH_SHORT).show();
								return;
							}
							CommonGui.getInstance().saveParameter("callbacknumber", src);
							if (SettingsCache.callbackUri != null && SettingsCache.callbackUri.length() >= 4) {
								CommonGui.getInstance().parseUri(SettingsCache.callbackUri, "", src, dst, "", "Callback");
							} else {
								activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(SettingsCache.callbackAccessNumber))));
							}
						}
					}).setNegativeButton(R.string.btn_cancel, null).create().show();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "phone ShowCallbackDialog", e);
		}
	}

	/** Long press on 1: calls the voicemail number, or asks for it when none is set. */
	final void voicemailOnClick() {
		String voicemail = CommonGui.getInstance().getParameter("voicemail");
		CommonGui.getInstance().log(5, "EVENT, phone Voicemail number: " + voicemail);
		if (voicemail != null && voicemail.trim().length() > 0) {
			handleAccessMode(voicemail.trim(), false);
			return;
		}
		EditText input = new EditText(getHostContext());
		AlertDialog dialog = new AlertDialog.Builder(getHostContext()).setTitle(R.string.menu_voicemail).setMessage(R.string.voicemail_msg).setView(input)
				.setPositiveButton(R.string.btn_ok, new VoicemailOkClickListener(this, input))
				.setNegativeButton(R.string.btn_cancel, new VoicemailCancelClickListener(this)).create();
		input.setOnFocusChangeListener(new DialogFocusListener(this, dialog));
		dialog.show();
	}

	/** Phone to phone: the provider connects the two numbers (p2p_uri). */
	final void phone2PhoneOnClick() {
		Context context = getHostContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		EditText first = new EditText(context);
		first.setHint(R.string.phone2phone_textA);
		layout.addView(first);
		EditText second = new EditText(context);
		second.setHint(R.string.phone2phone_textB);
		second.setText(numberInput.getText().toString().trim());
		layout.addView(second);
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.phone2phone_title).setView(layout)
				.setPositiveButton(R.string.btn_ok, new PhoneOkClickListener(this, first, second))
				.setNegativeButton(R.string.btn_cancel, new PhoneCancelClickListener(this)).create();
		first.setOnFocusChangeListener(new DialogFocusListener(this, dialog));
		dialog.show();
	}

	/**
	 * Chat or SMS to the entered number; with none entered, the message inbox. As on the other
	 * screens: without an SMS URI it is chat, chatsms 1 is SMS, 2 chat, 0 the user chooses.
	 */
	final void chatOnClick() {
		String number = numberInput.getText().toString().trim();
		if (number.length() <= 0) {
			startActivity(new Intent().setClassName(getHostContext(), "com.obmemex.obmemex.ChatInboxList"));
			return;
		}
		String mode = SettingsCache.smsUri == null || SettingsCache.smsUri.length() <= 0 ? "2" : SettingsCache.chatSms;
		// in the ask mode, what is not 6 to 20 digits (after a +) cannot go by SMS
		if ("0".equals(mode) && !number.substring(number.indexOf("+") + 1).matches("^[0-9 ]{6,20}$")) mode = "2";
		if ("1".equals(mode) || "2".equals(mode)) {
			chatAction = "1".equals(mode) ? "sms" : "chat";
			startChatActivity(number, "");
			return;
		}
		View layout = LayoutInflater.from(getHostContext()).inflate(R.layout.adialog_chat_sms, null);
		AlertDialog dialog = new AlertDialog.Builder(getHostContext()).setTitle(R.string.chat_sms_title).setView(layout).create();
		dialog.show();
		((Button) layout.findViewById(R.id.btn_chat)).setOnClickListener(new ChooseChatClickListener(this, number, "", dialog));
		((Button) layout.findViewById(R.id.btn_sms)).setOnClickListener(new ChooseSmsClickListener(this, number, "", dialog));
	}

	final void startChatActivity(String number, String name) {
		Intent intent = new Intent().setClassName(getHostContext(), "com.obmemex.obmemex.Chat");
		intent.putExtra("action", chatAction);
		intent.putExtra("tofrom", CommonGui.normalizeNumber2(number));
		intent.putExtra("tofromname", name);
		intent.putExtra("message", "");
		startActivity(intent);
	}

	/** Opens the provider's recharge page (recharge_uri). */
	final void creditRecharge() {
		new AlertDialog.Builder(getHostContext()).setTitle(R.string.credit_recharge_title).setMessage(R.string.credit_recharge_msg)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonGui.getInstance().openInternalBrowser(getActivity(), SettingsCache.rechargeUri, getString(R.string.credit_recharge_title));
					}
				}).setNegativeButton(R.string.btn_cancel, null).create().show();
	}
}
