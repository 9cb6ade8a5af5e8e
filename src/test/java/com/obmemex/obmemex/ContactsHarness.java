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

/** The app as ContactsTest and CallLogDetailsTest drive it: TabAct on the contacts provider stand-in, and their helpers. */
public class ContactsHarness {

	public TabAct tabAct;
	public ContentResolver cr;

	void open() {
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
	public long addContact(String name, String[][] phones, String... sipUris) {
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

	public ContactDetails openDetails(String name) {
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

}
