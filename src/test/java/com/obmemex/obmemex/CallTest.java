package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The call screen as the dial pad and PhoneService open it. The licence in force makes the
 * stack refuse the call, so no call gets connected; the screen's own controls run for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class CallTest {

	PhoneService service;

	@Before
	public void start() {
		CommonGui.settings.clear();
		PhoneService.callLog.clear();
		Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");
		service = Robolectric.buildService(PhoneService.class).create().startCommand(0, 1).get();
	}

	@After
	public void stop() {
		PhoneService.isSpeaking = false;
		PhoneCore.featureLevel = 0;
		service.onDestroy();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static Call open(String number, String type) {
		return open(new Intent(RuntimeEnvironment.getApplication(), Call.class).putExtra("number", number).putExtra("type", type));
	}

	static Call open(Intent intent) {
		Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
		idle(500);
		return call;
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static List<Integer> menu(Call call) {
		RoboMenu menu = new RoboMenu(call);
		call.onPrepareOptionsMenu(menu);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	static AlertDialog ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		return dialog;
	}

	@Test
	public void outgoingCallFromTheDialPad() throws Exception {
		addContact("Alice", "201234567");
		TabAct tabAct = Robolectric.buildActivity(TabAct.class, new Intent().putExtra("tab", "phone")).setup().get();
		PhoneFragment.instance.numberInput.setText("+36201234567");
		tabAct.findViewById(R.id.btncall).performClick();
		Call call = open(started());
		// the name is found by the loose number match (stored without the country code), on a background task
		for (int i = 0; i < 250 && !text(call, R.id.calledcaller).startsWith("Alice"); i++) { idle(20); Thread.sleep(20); }
		assertEquals("Alice (+36201234567)", text(call, R.id.calledcaller));
		assertEquals("+36201234567", text(call, R.id.otherparty_number));
		// the call is logged as outgoing; the stack refuses it under the licence, so no call is in progress
		assertEquals(Arrays.asList("+36201234567", "+36201234567"), PhoneService.callLog.get(0).subList(0, 2));
		assertEquals("0", PhoneService.callLog.get(0).get(3));
		assertFalse(service.isInCall());

		PhoneCore engine = service.sipStack.core.engine;
		shadowOf(call).clickMenuItem(5);
		assertFalse(service.isSpeakerEnabled);
		assertEquals(2, engine.speakerMode);
		shadowOf(call).clickMenuItem(5);
		assertEquals(1, engine.speakerMode);
		engine.audioRoute = 9;
		shadowOf(call).clickMenuItem(6);
		assertEquals(8, engine.audioRoute);
		assertFalse(service.isHeadsetConnected);
		shadowOf(call).clickMenuItem(4);
		assertTrue(service.isCallOnHold); // no call to hold: the stack refuses, the flag stays
		call.findViewById(R.id.numpad).performClick();
		call.findViewById(R.id.btn1).performClick();
		call.findViewById(R.id.btn5).performClick();
		assertEquals("15", text(call, R.id.dtmfdisplay));
		shadowOf(call).clickMenuItem(8);
		Intent chat = started();
		assertEquals("com.obmemex.obmemex.Chat", chat.getComponent().getClassName());
		assertEquals("+36201234567", chat.getStringExtra("tofrom"));
		call.findViewById(R.id.hangup).performClick();
		assertFalse(call.isFinishing());
		call.findViewById(R.id.hangup).performClick();
		assertTrue(call.isFinishing());
	}

	@Test
	public void statusKeepsTheCallStateOverRegistration() {
		Call call = open("201", "outgoing");
		call.displayStatus("Ringing", "STATUS");
		call.displayStatus("Registered", "STATUS");
		assertEquals("Ringing", text(call, R.id.status));
		call.displayStatus("Call Failed", "ERROR");
		assertEquals(0xFFFF0000, ((TextView) call.findViewById(R.id.status)).getCurrentTextColor());
		call.displayDuration(1, 5, "Speaking");
		assertEquals("Speaking 1:05", text(call, R.id.time));
	}

	@Test
	public void featureLevelDecidesTheButtons() {
		PhoneService.isSpeaking = true;
		PhoneCore.featureLevel = 0;
		Call call = open("201", "outgoing");
		assertEquals(Arrays.asList(14, 2, 8, 7), menu(call));
		PhoneCore.featureLevel = 1;
		assertEquals(Arrays.asList(14, 2, 8, 1, 4, 15, 5, 7), menu(call));
		assertEquals(2, ((ViewGroup) call.findViewById(R.id.call_functions_layout)).getChildCount());
		PhoneCore.featureLevel = 6;
		assertEquals(Arrays.asList(14, 2, 8, 1, 4, 15, 5, 6, 7, 0), menu(call));
		call = open("201", "outgoing");
		assertEquals(5, ((ViewGroup) call.findViewById(R.id.call_functions_layout)).getChildCount());
	}

	@Test
	public void transferConferenceAndForwardTakeANumber() {
		Call call = open("201234567", "outgoing");
		shadowOf(call).clickMenuItem(1);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowToast.showedToast(call.getString(R.string.err_msg_15)));
		assertEquals("", CommonGui.getInstance().getParameter("last_transfer_number"));
		// a number picked from the contacts comes back as transfer_number and fills the dialog
		shadowOf(call).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.transfer_pick_contact).performClick();
		Intent pick = started();
		assertEquals("com.obmemex.obmemex.ContactsFragment", pick.getComponent().getClassName());
		shadowOf(call).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("transfer_number", "777"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("777", text(dialog.getWindow().getDecorView(), R.id.number_calltransfer));
		ok(dialog);
		assertEquals("777", CommonGui.getInstance().getParameter("last_transfer_number"));

		shadowOf(call).clickMenuItem(0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.number_conference)).setText("888");
		ok(dialog);
		assertEquals("888", CommonGui.getInstance().getParameter("last_conference_number"));

		call = open("201234567", "incomming");
		shadowOf(call).clickMenuItem(12);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.number_forwardcall)).setText("999");
		ok(dialog);
		assertEquals("999", CommonGui.getInstance().getParameter("last_forward_number"));
	}

	@Test
	public void incomingCallIsAnsweredRejectedOrIgnored() {
		Call call = open("201234567", "incomming");
		assertEquals(View.VISIBLE, call.findViewById(R.id.incoming_layout).getVisibility());
		assertEquals(View.INVISIBLE, call.findViewById(R.id.hangup_layout).getVisibility());
		assertTrue(menu(call).containsAll(Arrays.asList(9, 10, 11, 12)));
		call.findViewById(R.id.accept_video).performClick();
		assertEquals("true", CommonGui.getInstance().getParameter("video_accept_checkbox"));
		call.findViewById(R.id.accept).performClick();
		assertEquals(View.GONE, call.findViewById(R.id.incoming_layout).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_functions_layout).getVisibility());

		call = open("201234567", "incomming");
		call.findViewById(R.id.reject).performClick();
		assertEquals(View.VISIBLE, call.findViewById(R.id.hangup_layout).getVisibility());
		assertEquals(View.INVISIBLE, call.findViewById(R.id.call_functions_layout).getVisibility());

		call = open("201234567", "incomming");
		shadowOf(call).clickMenuItem(11);
		assertEquals(View.GONE, call.findViewById(R.id.incoming_layout).getVisibility());
	}

	void addContact(String name, String number) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		for (String[] row : new String[][] { { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name }, { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number } }) {
			ContentValues v = new ContentValues();
			v.put("raw_contact_id", raw);
			v.put("mimetype", row[0]);
			v.put("data1", row[1]);
			cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}
}
