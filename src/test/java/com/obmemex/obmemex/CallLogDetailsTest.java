package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import static com.obmemex.obmemex.ContactsHarness.idle;
import static com.obmemex.obmemex.ContactsHarness.open;
import static com.obmemex.obmemex.ContactsHarness.started;
import static com.obmemex.obmemex.ContactsHarness.text;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Call-log details as the call-log tab opens them, and Call's contact lookup by number that the call log uses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class CallLogDetailsTest {

	final ContactsHarness app = new ContactsHarness();

	@Before
	public void setUp() {
		app.open();
	}

	@Test
	public void callLogDetailsCallMessageSaveAndEdit() {
		app.addContact("Erin", new String[][] { { "+3630555", "2" } });
		PhoneService.callLog.add(new ArrayList<String>(Arrays.asList("Erin", "+3630555", "2026-12-13 10:00", "2")));
		PhoneService.callLog.add(new ArrayList<String>(Arrays.asList("4444", "4444", "2026-12-13 11:00", "0")));
		app.tabAct.tabHost.setCurrentTabByTag("callog");
		idle();
		ListView list = CallLogFragment.currentFragment.getListView();

		list.performItemClick(list, 1, 1);
		CallLogDetails details = open(CallLogDetails.class, started());
		assertEquals("4444 4444 Outgoing call", text(details, "name") + " " + text(details, "number") + " " + text(details, "type"));
		details.findViewById(R.id.layout_call).performClick();
		Intent call = started();
		assertEquals("com.obmemex.obmemex.Call", call.getComponent().getClassName());
		assertEquals("4444", call.getStringExtra("number"));

		list.performItemClick(list, 1, 1);
		details = open(CallLogDetails.class, started());
		details.findViewById(R.id.layout_message).performClick();
		assertEquals("4444", started().getStringExtra("tofrom"));

		list.performItemClick(list, 1, 1);
		details = open(CallLogDetails.class, started());
		details.findViewById(R.id.ch_layout_save).performClick();
		AddEditContact add = open(AddEditContact.class, started());
		assertEquals("4444", add.phoneEdit0.getText().toString());

		list.performItemClick(list, 0, 0);
		details = open(CallLogDetails.class, started());
		assertEquals("Erin +3630555 Missed call", text(details, "name") + " " + text(details, "number") + " " + text(details, "type"));
		details.findViewById(R.id.ch_layout_edit).performClick();
		AddEditContact edit = open(AddEditContact.class, started());
		assertEquals("+3630555", edit.phoneEdit0.getText().toString());
		edit.addPhoneButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		edit.phoneEdit1.setText("4444");
		edit.saveButton.performClick();
		assertTrue(app.contactsTab().contains("Erin: 4444"));
	}

	@Test
	public void lookupByNumber() {
		long id = app.addContact("Frank", new String[][] { { "06-20-1234567", "2" } }, "frank@sip.example");
		assertEquals("" + id, Call.getContactIdFromNumber("+36-20-1234567"));
		assertEquals("" + id, Call.getContactIdFromNumber("06-20-1234567"));
		assertEquals("" + id, Call.getContactIdFromNumber("frank@sip.example"));
		assertEquals("", Call.getContactIdFromNumber("999"));
		assertEquals("Frank", Call.getContactNameFromNumber("06-20-1234567", false));
		assertEquals("", Call.getContactNameFromNumber("999", false));
		assertEquals("999", Call.getContactNameFromNumber(" 999 ", true));
	}
}
