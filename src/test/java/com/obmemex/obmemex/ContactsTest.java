package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obmemex.obmemex.ContactsHarness.open;
import static com.obmemex.obmemex.ContactsHarness.positive;
import static com.obmemex.obmemex.ContactsHarness.rows;
import static com.obmemex.obmemex.ContactsHarness.started;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Contact details and add/edit, as the contacts tab opens them, on the contacts provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ContactsTest {

	final ContactsHarness app = new ContactsHarness();

	@Before
	public void setUp() {
		app.open();
	}

	@Test
	public void contactDetailsCallChatFavouriteBlockDelete() throws Exception {
		long id = app.addContact("Alice", new String[][] { { "+36 1 111", "2" }, { "2222", "3" } });
		ContactDetails details = app.openDetails("Alice: +36 1 111");
		assertEquals("Alice", details.nameView.getText().toString());
		assertEquals(Arrays.asList("Mobile +36 1 111", "Work 2222"), rows(details));

		details.findViewById(R.id.btn_ct_favorite).performClick();
		assertTrue(CommonGui.getInstance().contactIsFavorite("" + id));
		details.findViewById(R.id.btn_ct_favorite).performClick();
		assertFalse(CommonGui.getInstance().contactIsFavorite("" + id));

		shadowOf(details).clickMenuItem(6);
		assertTrue(CommonGui.getInstance().isContactBlocked("" + id));
		assertEquals(View.VISIBLE, details.findViewById(R.id.img_ct_blocked).getVisibility());
		shadowOf(details).clickMenuItem(6);
		assertFalse(CommonGui.getInstance().isContactBlocked("" + id));

		details.findViewById(R.id.layout_call_2).performClick();
		Intent call = started();
		assertEquals("com.obmemex.obmemex.Call", call.getComponent().getClassName());
		assertEquals("2222", call.getStringExtra("number"));
		assertEquals("Alice", call.getStringExtra("name"));
		assertEquals("false", call.getStringExtra("isvideocall"));

		details = app.openDetails("Alice: +36 1 111");
		details.findViewById(R.id.layout_message_1).performClick();
		Intent chat = started();
		assertEquals("com.obmemex.obmemex.Chat", chat.getComponent().getClassName());
		assertEquals("chat", chat.getStringExtra("action"));
		assertEquals("+361111", chat.getStringExtra("tofrom"));

		PhoneCore.videoEnabled = true;
		CommonGui.getInstance().saveParameter("webrtc_uri", "http://127.0.0.1/call?to=[NUMBER]");
		try {
			details = app.openDetails("Alice: +36 1 111");
			details.findViewById(R.id.layout_vid_1).performClick();
			assertEquals("com.obmemex.obmemex.WebrtcBrowser", started().getComponent().getClassName());
		} finally {
			PhoneCore.videoEnabled = false;
		}

		SettingsCache.callbackAccessNumber = "5550000";
		SettingsCache.callbackMode = "4";
		try {
			details = app.openDetails("Alice: +36 1 111");
			details.findViewById(R.id.layout_call_1).performClick();
			assertNull(started());
			assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			SettingsCache.callbackAccessNumber = "";
			SettingsCache.callbackMode = "";
		}

		details = app.openDetails("Alice: +36 1 111");
		details.findViewById(R.id.layout_delete).performClick();
		positive();
		assertEquals(details.getString(R.string.contact_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
		assertEquals(Arrays.asList(), app.contactsTab());
	}

	@Test
	public void blfAndPresenceShowWhatTheStackReports() {
		app.addContact("Bob", new String[][] { { "300", "2" } });
		CommonGui.getInstance().saveParameter("blfuserlist", "300");
		CommonGui.getInstance().blfList.put("300", Arrays.asList("confirmed"));
		PhoneService.translationMap.put("300", "5");
		try {
			ContactDetails details = app.openDetails("Bob: 300");
			assertEquals(View.VISIBLE, details.findViewById(R.id.img_ct_blf).getVisibility());
			assertEquals("Confirmed", ((TextView) details.findViewById(R.id.hint_blf)).getText().toString());
			assertEquals(R.drawable.presence_green, shadowOf(((android.widget.ImageView) details.findViewById(R.id.presence_call_1)).getDrawable()).getCreatedFromResId());
			shadowOf(details).clickMenuItem(8);
			assertFalse(CommonGui.getInstance().isBlfEnabled("300"));
			assertEquals(View.GONE, details.findViewById(R.id.img_ct_blf).getVisibility());
		} finally {
			CommonGui.getInstance().blfList.clear();
			PhoneService.translationMap.clear();
		}
	}

	@Test
	public void addEditRevertAndRefuseContact() {
		AddEditContact add = open(AddEditContact.class, new Intent(app.tabAct, AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", "06201234567"));
		add.nameEdit.setText("Carol");
		add.addPhoneButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		add.phoneEdit1.setText("7777");
		add.saveButton.performClick();
		assertTrue(add.isFinishing());
		assertTrue(app.contactsTab().containsAll(Arrays.asList("Carol: 06201234567", "Carol: 7777")));

		ContactDetails details = app.openDetails("Carol: 7777");
		assertEquals(Arrays.asList("Mobile 06201234567", "Work 7777"), rows(details));
		details.findViewById(R.id.layout_edit).performClick();
		AddEditContact edit = open(AddEditContact.class, started());
		assertEquals("Carol", edit.nameEdit.getText().toString());
		edit.phoneEdit0.setText("06209999999");
		edit.removePhoneButton1.performClick();
		edit.saveButton.performClick();
		assertEquals(Arrays.asList("Carol: 06209999999"), app.contactsTab());

		details = app.openDetails("Carol: 06209999999");
		details.findViewById(R.id.layout_edit).performClick();
		edit = open(AddEditContact.class, started());
		edit.nameEdit.setText("Dave");
		edit.phoneEdit0.setText("1");
		edit.revertButton.performClick();
		assertTrue(edit.isFinishing());
		assertEquals(Arrays.asList("Carol: 06209999999"), app.contactsTab());

		AddEditContact empty = open(AddEditContact.class, new Intent(app.tabAct, AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", ""));
		empty.saveButton.performClick();
		assertFalse(empty.isFinishing());
		assertEquals(empty.getString(R.string.contact_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		positive();
		assertEquals(Arrays.asList("Carol: 06209999999"), app.contactsTab());

		// a new name reaches the edited contact only, not another contact of the same name
		app.addContact("Carol", new String[][] { { "5550100", "2" } });
		details = app.openDetails("Carol: 06209999999");
		details.findViewById(R.id.layout_edit).performClick();
		edit = open(AddEditContact.class, started());
		edit.nameEdit.setText("Caroline");
		edit.saveButton.performClick();
		assertTrue(app.contactsTab().containsAll(Arrays.asList("Carol: 5550100", "Caroline: 06209999999")));
	}

	@Test
	public void typeLabelsRoundTrip() {
		String[][] phones = { { "101", "1" }, { "102", "2" }, { "103", "3" }, { "104", "4" }, { "105", "5" }, { "106", "6" }, { "107", "7" }, { "108", "99" }, { "109", "x" } };
		long id = app.addContact("Types", phones);
		ContactDetails details = app.openDetails("Types: 101");
		assertEquals(Arrays.asList("Home 101", "Mobile 102", "Work 103", "Work fax 104", "Home fax 105", "Pager 106", "Other 107", "Other 108", "Other 109"), rows(details));
		details.findViewById(R.id.layout_edit).performClick();
		AddEditContact edit = open(AddEditContact.class, started());
		assertEquals("Work fax", edit.phoneTypeButton3.getText().toString());
		edit.saveButton.performClick();
		List<String> types = new ArrayList<String>();
		for (String[] phone : CommonGui.getContactPhones("" + id)) types.add(phone[1]);
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "7", "7"), types);
	}

}
