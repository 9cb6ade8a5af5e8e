package com.obmemex.obmemex;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The contacts tab of TabAct: the phone's contacts with a search field; a tap opens
 * ContactDetails. Started by the call screen while PhoneService.lastNotice is "transfer",
 * "conference" or "forwardcall", a tap returns the number as transfer_number, conference_number or
 * forward_number instead.
 */
public class ContactsFragment extends ListActivity {

	public static ContactsFragment instance = null;
	EditText searchInput = null;
	TextView emptyView = null;
	final List<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			instance = this;
			CommonGui.getInstance().setCurrentTheme(this, "");
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			searchInput = new EditText(this);
			searchInput.setId(R.id.searchcontacts);
			searchInput.setHint(R.string.search_contacts);
			layout.addView(searchInput);
			emptyView = new TextView(this);
			emptyView.setId(R.id.contacts_empty);
			layout.addView(emptyView);
			ListView list = new ListView(this);
			list.setId(android.R.id.list);
			layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			setContentView(layout);
			searchInput.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				public void afterTextChanged(Editable s) {
					loadContacts(s.toString().trim());
				}
			});
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contacts onCreate", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PhoneService.isSmsEnabled = true;
		loadContacts(searchInput.getText().toString().trim());
	}

	@Override
	protected void onPause() {
		super.onPause();
		PhoneService.isSmsEnabled = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) instance = null;
		PhoneService.isSmsEnabled = false;
	}

	/** The phone numbers of the phone's contacts whose name contains the filter. */
	final void loadContacts(String filter) {
		contacts.clear();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?", new String[] { "%" + filter + "%" },
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			while (cursor != null && cursor.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("id", cursor.getString(0));
				row.put("name", cursor.getString(1));
				row.put("number", cursor.getString(2));
				contacts.add(row);
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contacts LoadContacts", e);
		} finally {
			if (cursor != null) cursor.close();
		}
		emptyView.setText(contacts.size() > 0 ? "" : getString(R.string.no_contacts));
		setListAdapter(new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			HashMap<String, String> contact = contacts.get(position);
			String notice = PhoneService.lastNotice == null ? "" : PhoneService.lastNotice;
			CommonGui.getInstance().log(4, "EVENT, contacts onListItemClick " + notice);
			if (PhoneService.isCdrPending && (notice.equals("transfer") || notice.equals("conference") || notice.equals("forwardcall"))) {
				Intent result = new Intent();
				result.putExtra(notice.equals("forwardcall") ? "forward_number" : notice + "_number", contact.get("number"));
				setResult(Activity.RESULT_OK, result);
				finish();
				return;
			}
			Intent intent = new Intent().setClassName(getParent() != null ? getParent() : this, "com.obmemex.obmemex.ContactDetails");
			intent.putExtra("contact_id", contact.get("id"));
			intent.putExtra("id", contact.get("id"));
			intent.putExtra("name", contact.get("name"));
			intent.putExtra("number", contact.get("number"));
			startActivity(intent);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "contacts onListItemClick", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getParent() != null) return getParent().onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (getParent() != null) return getParent().onMenuItemSelected(featureId, item);
		return super.onMenuItemSelected(featureId, item);
	}
}
