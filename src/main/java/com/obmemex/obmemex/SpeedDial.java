/*
 * Shows ten speed dial slots, digits 0 to 9, each with a name and number read from saved
 * parameters, and lets the user edit one slot at a time through a dialog. onResume fills the
 * shared entries list and binds an adapter over it, and onPause clears it again, so each visit
 * starts from the saved values. Tapping a row opens the dialog, and its save button writes both
 * parameters for that digit and rebuilds the list. The lifecycle callbacks also flip
 * PhoneService.isNetworkChanged and set or clear the static instance reference.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeedDial extends ListActivity {

	/**
	 * Static handle to the live activity. It is set in onCreate and cleared in onDestroy, so it is
	 * null whenever no speed dial screen exists.
	 */
	public static SpeedDial instance;
	TextView emptyView = null;
	/**
	 * Backing rows for every adapter built in this class. Each map holds "digit", "name" and
	 * "phone" keys that match the adapter's from array. fillEntries only appends, so the list must
	 * be cleared before each refill or rows repeat.
	 */
	final ArrayList<HashMap<String, Object>> entries = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle icicle) {

		try {

			super.onCreate(icicle);
			// Called before setContentView, because window features have to be requested before
			// content is added.
			CommonGui.getInstance().setWindowFeatures(this);
			CommonGui.getInstance().setCurrentTheme(this, "");
			setContentView(R.layout.speed_dial_list);
			CommonGui.setActivityScreenOrientation(this);

			SpeedDial.instance = this;

			emptyView = (TextView) findViewById(R.id.speed_dial_empty);

			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.layout_edit);
			CommonGui.getInstance().setBackgroundPattern(this, parentLayout, 0);

			parentLayout = (LinearLayout) findViewById(R.id.speeddial_layout_1);
			CommonGui.getInstance().setBackgroundPattern(this, parentLayout, 0);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "speeddial onCreate", err);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		try {
			super.onConfigurationChanged(newConfig);
		} catch (final Throwable err) {
			CommonGui.getInstance().logError(2, "speeddial onConfigurationChanged", err);
		}

	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// isNetworkChanged is true while this screen is resumed, stopped or restarted, and
			// false after a pause or destroy.
			PhoneService.isNetworkChanged = true;
			
			CommonGui.getInstance().logMessage("EVENT, speeddial resumed", 5);
		
			try {
				PhoneService.isNetworkChanged = true;

				CommonGui.getInstance().logMessage("EVENT, speeddial created", 5);

				// The adapter holds the entries list itself, so filling the list right after
				// constructing the adapter still shows all ten rows once it is attached.
				SpeedDialAdapter speedDialAdapter = new SpeedDialAdapter(this, entries, new String[] {
						"digit",
						"name", "phone" }, new int[] {
						R.id.digit,
						R.id.name, R.id.phone });
				// Relies on onPause having cleared entries. Without that clear, a second resume
				// would show twenty rows.
				fillEntries();
				setListAdapter(speedDialAdapter);

				registerForContextMenu(this.getListView());

				this.getListView().setTextFilterEnabled(false);
			} catch (Throwable err) {
				CommonGui.getInstance().logError(2, "speeddial CreateSpeedDialList", err);
			}
		} catch (final Throwable err) {
			CommonGui.getInstance().logError(2, "speeddial resume", err);
		}
	}

	@Override
	protected void onPause() {

		try {
			super.onPause();
			
			PhoneService.isNetworkChanged = false;
			
			CommonGui.getInstance().logMessage("EVENT, speeddial paused", 5);

			// Binds an adapter over the emptied list, so the view shows no rows while paused. The
			// next onResume refills it.
			SpeedDialAdapter speedDialAdapter = new SpeedDialAdapter(this, entries, new String[] {
					"digit",
					"name", "phone" }, new int[] {
					R.id.digit,
					R.id.name, R.id.phone });
			entries.clear();
			setListAdapter(speedDialAdapter);

			CommonGui.getInstance().logMessage("EVENT, speeddial destroyed", 5);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "speeddial destroy", err);
		}
		
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			
			SpeedDial.instance = null;
			PhoneService.isNetworkChanged = false;

			CommonGui.getInstance().logMessage("EVENT, speeddial destroyed", 5);
		} catch (final Throwable err) {
			CommonGui.getInstance().logError(2, "speeddial onDestroy", err);
		}
	}

	@Override
	protected void onStop() {

		try {
			super.onStop();
			PhoneService.isNetworkChanged = true;
			
			CommonGui.getInstance().logMessage("EVENT, speeddial stopped", 5);
		} catch (final Throwable err) {
			CommonGui.getInstance().logError(2, "speeddial stop", err);
		}

	}

	@Override
	protected void onRestart() {

		try {
			super.onRestart();
			PhoneService.isNetworkChanged = true;
			
			CommonGui.getInstance().logMessage("EVENT, speeddial restarted", 5);
		} catch (final Throwable err) {
			CommonGui.getInstance().logError(2, "speeddial onRestart", err);
		}

	}

	/**
	 * One row for each digit 0-9 with the name and number saved for it.
	 */
	final void fillEntries() {
		// Slot keys are built by appending the digit, so digit 4 reads "speeddialname4" and
		// "speeddialnumber4". The row index therefore always equals the digit.
		for (int digit = 0; digit <= 9; digit++) {
			HashMap<String, Object> entry = new HashMap<String, Object>();
			entry.put("digit", Integer.toString(digit));
			entry.put("name", CommonGui.getInstance().getParameter("speeddialname" + digit));
			entry.put("phone", CommonGui.getInstance().getParameter("speeddialnumber" + digit));
			entries.add(entry);
		}
	}

	/**
	 * A plain SimpleAdapter fixed to the speed_dial_row layout. The caller supplies the
	 * key-to-view mapping.
	 */
	public static final class SpeedDialAdapter extends SimpleAdapter {

		public SpeedDialAdapter(Context context, List<HashMap<String, Object>> items,
				String[] from, int[] to) {
			super(context, items, R.layout.speed_dial_row, from, to);
		}

	}

	@Override
	public void onUserInteraction() {
		try {
			// Any touch on this screen records the current value of PhoneCore.currentTime() as the last screen-on
			// time.
			PhoneService.lastScreenOnTime = PhoneCore.currentTime();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "speeddial onUserInteraction", e);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			super.onListItemClick(l, v, position, id);
			CommonGui.getInstance().log(4, "EVENT, speeddial onListItemClick");
			// The row's name view is passed so that EditSpeedDialOnClick can climb to the row and
			// recover its list position.
			EditSpeedDialOnClick(v.findViewById(R.id.name));
		} catch (Throwable err) {
			CommonGui.getInstance().logError(3, "speeddial onListItemClick", err);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When this screen is hosted inside a parent activity, menu creation and selection are
		// handed to the parent. Standalone, it returns true without adding any items.
		if (getParent() != null) {
			return getParent().onCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			if (getParent() != null) {
					return getParent().onMenuItemSelected(featureId, item);
			}
			return super.onMenuItemSelected(featureId, item);
		} catch (Throwable err) {
			CommonGui.getInstance().logError(3, "speeddial onMenuItemSelected", err);
			return false;
		}
	}

	public void EditSpeedDialOnClick(View v) {
		String entry = "";
		String title;
		
		try {
			
			// The parent of the given view is the row, so position is the row index and therefore
			// the digit. For example, tapping the row for 7 gives position 7.
			final int position = this.getListView().getPositionForView((View) v.getParent());

			try {
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			    alert.setCancelable(true);
	
			    // Each "#" in the message gets the slot number appended, so for slot 3 every "#"
			    // becomes "#3".
			    String msg = getResources().getString(R.string.kc_speed_dial_msg).replace("#", "#" + Integer.toString(position));
			    
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.adialog_speed_dial,
				                               (ViewGroup) findViewById(R.id.root_layout));
				TextView speedDialMsg = (TextView) layout.findViewById(R.id.speed_dial_msg);
				final EditText speedDialName = (EditText) layout.findViewById(R.id.speed_dial_name);
				final EditText speedDialNumber = (EditText) layout.findViewById(R.id.speed_dial_number);
				
				speedDialMsg.setText(msg);
				if(entry.length()>0) {
					title=getResources().getString(R.string.kc_edit_speed_dial);
					speedDialName.setText("");
					speedDialNumber.setText("");
				} else {
					title=getResources().getString(R.string.kc_add_speed_dial);
				}
				
				alert.setView(layout);
				
				alert.setPositiveButton(getResources().getString(R.string.kc_speed_dial_save), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						// Both fields are trimmed, so a field holding only spaces counts as empty.
						String name = speedDialName.getText().toString().trim();
						String number = speedDialNumber.getText().toString().trim();
						
						if(name==null || name.length()<=0) { 
							name = ""; 
						}
							
						if(number==null || number.length()<=0) { 
							number = ""; 
						}
						
						// Saves only when both fields are filled or both are empty, and an empty
						// pair clears the slot. With one field filled and the other empty nothing
						// is saved, and the dialog still closes because the positive button
						// dismisses it.
						if((name.length()>0 && number.length()>0) || (name.length()<=0 && number.length()<=0)) {
							
							// success
							try {
								SpeedDialAdapter speedDialAdapter = new SpeedDialAdapter(SpeedDial.this, entries, new String[] {
										"digit",
										"name", "phone" }, new int[] {
										R.id.digit,
										R.id.name, R.id.phone });
								// The row position is used as the digit in the keys, which matches
								// the keys fillEntries reads.
								CommonGui.getInstance().saveParameter("speeddialname" + position, name);
								CommonGui.getInstance().saveParameter("speeddialnumber" + position, number);
								// The refresh rebuilds entries from the saved names and numbers.
								entries.clear();
								fillEntries();
								setListAdapter(speedDialAdapter);
			
								setListAdapter(speedDialAdapter);
								registerForContextMenu(getListView());
			
								final ListView lv = getListView();
								// For slots 4 to 9 the list scrolls to the row above the edited
								// one, so slot 8 selects row 7. Slots 0 to 3 keep the current
								// scroll.
								if(position>3) {
									lv.setSelection(position - 1);
								}
								lv.setTextFilterEnabled(false);
								
							} catch (Throwable err) {
								CommonGui.getInstance().logError(2, "speeddial list refresh", err);
							}
						} 
					}
				});
				
				final AlertDialog dialog = alert.create();
				dialog.setTitle(title);
				dialog.setIcon(R.drawable.dropdown);
				dialog.show();
				
			} catch (final Throwable err) {
				CommonGui.getInstance().logError(2, "speeddial EditSpeedDialEntry", err);
			}

		} catch (Throwable err) {
			CommonGui.getInstance().logError(2, "speeddial EditSpeedDialOnClick", err);
		}
	}

	@Override
	public void onTrimMemory(final int level) {

		super.onTrimMemory(level);
		// Memory-trim events are passed to the phone service only when it exists, tagged with this
		// screen's name.
		if (PhoneService.instance != null) {
			PhoneService.instance.handleTrimMemory(level, "speeddial");
		}

	}

}
