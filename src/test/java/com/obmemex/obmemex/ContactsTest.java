package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** J12 contact details and J13 add/edit, as the contacts tab opens them, on the contacts provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ContactsTest {

	TabAct tabAct;
	ContentResolver cr;

	@Before
	public void open() {
		CommonGui.settings.clear();
		CommonGui.sipUriCache.clear();
		PhoneService.callLog.clear();
		Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		tabAct = Robolectric.buildActivity(TabAct.class, new Intent().putExtra("tab", "phone")).setup().get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** A contact as the phone holds it: name, phones {number, type code}, SIP URIs as AddEditContact stores them. */
	long addContact(String name, String[][] phones, String... sipUris) {
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		insertData(raw, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null);
		for (String[] phone : phones) insertData(raw, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone[0], phone[1]);
		for (String sip : sipUris) insertData(raw, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, sip, "3");
		Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "contact_id" }, "_id = ?", new String[] { "" + raw }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	void insertData(long raw, String mimetype, String data1, String data2) {
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", raw);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		v.put("data2", data2);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	/** The contacts tab's rows, "name: number" each. */
	List<String> contactsTab() {
		tabAct.tabHost.setCurrentTabByTag("phone");
		tabAct.tabHost.setCurrentTabByTag("contacts");
		ContactsFragment.instance.loadContacts("");
		List<String> rows = new ArrayList<String>();
		for (java.util.HashMap<String, String> row : ContactsFragment.instance.contacts) rows.add(row.get("name") + ": " + row.get("number"));
		return rows;
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	ContactDetails openDetails(String name) {
		int row = contactsTab().indexOf(name);
		ListView list = ContactsFragment.instance.getListView();
		list.performItemClick(list, row, row);
		return open(ContactDetails.class, started());
	}

	static String text(Activity a, String viewName) {
		return ((TextView) a.findViewById(CommonGui.getViewResId(viewName))).getText().toString();
	}

	static List<String> rows(Activity a) {
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i <= 20 && a.findViewById(CommonGui.getViewResId("layout_call_" + i)).isShown(); i++) {
			rows.add(text(a, "type_" + i) + " " + text(a, "data_call_" + i));
		}
		return rows;
	}

	static void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void contactDetailsCallChatFavouriteBlockDelete() throws Exception {
		long id = addContact("Alice", new String[][] { { "+36 1 111", "2" }, { "2222", "3" } }, "alice@sip.example");
		ContactDetails details = openDetails("Alice: +36 1 111");
		assertEquals("Alice", details.nameView.getText().toString());
		assertEquals(Arrays.asList("Mobile +36 1 111", "Work 2222", "SIP alice@sip.example"), rows(details));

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

		details = openDetails("Alice: +36 1 111");
		details.findViewById(R.id.layout_message_1).performClick();
		Intent chat = started();
		assertEquals("com.obmemex.obmemex.Chat", chat.getComponent().getClassName());
		assertEquals("chat", chat.getStringExtra("action"));
		assertEquals("+361111", chat.getStringExtra("tofrom"));

		PhoneCore.videoEnabled = true;
		try {
			details = openDetails("Alice: +36 1 111");
			details.findViewById(R.id.layout_vid_1).performClick();
			assertEquals("com.obmemex.obmemex.WebrtcBrowser", started().getComponent().getClassName());
		} finally {
			PhoneCore.videoEnabled = false;
		}

		SettingsCache.callbackAccessNumber = "5550000";
		SettingsCache.callbackMode = "4";
		try {
			details = openDetails("Alice: +36 1 111");
			details.findViewById(R.id.layout_call_1).performClick();
			assertNull(started());
			assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			SettingsCache.callbackAccessNumber = "";
			SettingsCache.callbackMode = "";
		}

		details = openDetails("Alice: +36 1 111");
		details.findViewById(R.id.layout_delete).performClick();
		positive();
		assertEquals(details.getString(R.string.contact_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
		assertEquals(Arrays.asList(), contactsTab());
	}

	@Test
	public void blfAndPresenceShowWhatTheStackReports() {
		addContact("Bob", new String[][] { { "300", "2" } });
		CommonGui.getInstance().saveParameter("blfuserlist", "300");
		CommonGui.getInstance().blfList.put("300", Arrays.asList("confirmed"));
		PhoneService.translationMap.put("300", "5");
		try {
			ContactDetails details = openDetails("Bob: 300");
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
		AddEditContact add = open(AddEditContact.class, new Intent(tabAct, AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", "06201234567"));
		add.nameEdit.setText("Carol");
		add.addPhoneButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		add.phoneEdit1.setText("7777");
		add.addSipButton.performClick();
		add.sipEdit0.setText("carol@sip.example");
		add.saveButton.performClick();
		assertTrue(add.isFinishing());
		assertTrue(contactsTab().containsAll(Arrays.asList("Carol: 06201234567", "Carol: 7777")));

		ContactDetails details = openDetails("Carol: 7777");
		assertEquals(Arrays.asList("Mobile 06201234567", "Work 7777", "SIP carol@sip.example"), rows(details));
		details.findViewById(R.id.layout_edit).performClick();
		AddEditContact edit = open(AddEditContact.class, started());
		assertEquals("Carol", edit.nameEdit.getText().toString());
		edit.phoneEdit0.setText("06209999999");
		edit.removePhoneButton1.performClick();
		edit.saveButton.performClick();
		assertEquals(Arrays.asList("Carol: 06209999999"), contactsTab());

		details = openDetails("Carol: 06209999999");
		details.findViewById(R.id.layout_edit).performClick();
		edit = open(AddEditContact.class, started());
		edit.nameEdit.setText("Dave");
		edit.phoneEdit0.setText("1");
		edit.revertButton.performClick();
		assertTrue(edit.isFinishing());
		assertEquals(Arrays.asList("Carol: 06209999999"), contactsTab());

		AddEditContact empty = open(AddEditContact.class, new Intent(tabAct, AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", ""));
		empty.saveButton.performClick();
		assertFalse(empty.isFinishing());
		assertEquals(empty.getString(R.string.contact_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		positive();
		assertEquals(Arrays.asList("Carol: 06209999999"), contactsTab());
	}

	@Test
	public void typeLabelsRoundTrip() {
		String[][] phones = { { "101", "1" }, { "102", "2" }, { "103", "3" }, { "104", "4" }, { "105", "5" }, { "106", "6" }, { "107", "7" }, { "108", "99" }, { "109", "x" } };
		long id = addContact("Types", phones);
		ContactDetails details = openDetails("Types: 101");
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
