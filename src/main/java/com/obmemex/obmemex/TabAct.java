package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The app's main screen after login: the tabs phone (PhoneFragment, the dial pad), contacts
 * (ContactsFragment), callog (CallLogFragment), speeddial (SpeedDial) and about (AboutTab).
 * Fragment tabs are attached to the realtabcontent frame; activity tabs run in a
 * LocalActivityManager, so they see this screen as their getParent(). The "tab" extra chooses the
 * first tab.
 */
public class TabAct extends MyBaseFragmentActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {

	public static TabAct instance = null;
	public static String statusText = "";
	public static String statusType = "";
	/** The "register" setting kept while a reconnect runs (RegisterReconnectRunnable). */
	public static String registerBackup = "";
	Menu optionsMenu = null;
	String currentTabName = "phone";
	TabHost tabHost = null;
	LocalActivityManager activityManager = null;
	View activityView = null;
	final TabChangeListener tabChangeListener = new TabChangeListener(this);

	static final String[] TAB_TAGS = { "phone", "contacts", "callog", "speeddial", "about" };
	/** The tabs' classes by name (the screens name each other, so no class needs all the others built). */
	static final String[] TAB_CLASSES = { "com.obmemex.obmemex.PhoneFragment", "com.obmemex.obmemex.ContactsFragment",
			"com.obmemex.obmemex.CallLogFragment", "com.obmemex.obmemex.SpeedDial", "com.obmemex.obmemex.AboutTab" };
	static final boolean[] TAB_IS_FRAGMENT = { true, false, true, false, false };
	static final int[] TAB_TITLES = { R.string.phone_title, R.string.contacts_title, R.string.call_log_title, R.string.kc_speed_tab_title, R.string.menu_about };

	static final int MENU_VOICEMAIL = Menu.FIRST;
	static final int MENU_P2P = Menu.FIRST + 1;
	static final int MENU_CALLBACK = Menu.FIRST + 2;
	static final int MENU_CLEAR_CALLLOG = Menu.FIRST + 3;
	static final int MENU_SETTINGS = Menu.FIRST + 4;
	static final int MENU_HELP = Menu.FIRST + 5;
	static final int MENU_EXIT = Menu.FIRST + 6;
	static final int MENU_ADD_CONTACT = Menu.FIRST + 7;

	/** A marker between the steps of a tab change. */
	static void flushLog() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			instance = this;
			CommonGui.getInstance().setCurrentTheme(this, "");
			setContentView(R.layout.tabact);
			activityManager = new LocalActivityManager(this, true);
			activityManager.dispatchCreate(savedInstanceState);
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup(activityManager);
			for (int i = 0; i < TAB_TAGS.length; i++) {
				tabHost.addTab(tabHost.newTabSpec(TAB_TAGS[i]).setIndicator(getString(TAB_TITLES[i])).setContent(this));
			}
			tabHost.setOnTabChangedListener(this);
			String tab = getIntent().getStringExtra("tab");
			showTab(tab == null || tab.length() <= 0 ? "phone" : tab);
			CommonGui.getInstance().log(3, "EVENT, tabs created");
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "tabs onCreate", e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String tab = intent.getStringExtra("tab");
		if (tab != null && tab.length() > 0) showTab(tab);
	}

	/** Makes the given tab current; the content is switched in onTabChanged. */
	final void showTab(String tag) {
		if (tag.equals(tabHost.getCurrentTabTag()) && (activityView != null || getSupportFragmentManager().findFragmentByTag(tag) != null)) return;
		if (tag.equals(tabHost.getCurrentTabTag())) onTabChanged(tag);
		else tabHost.setCurrentTabByTag(tag);
	}

	/** The tab host's own content for every tab is empty: onTabChanged fills realtabcontent. */
	@Override
	public View createTabContent(String tag) {
		return new View(this);
	}

	@Override
	public void onTabChanged(String tabId) {
		try {
			FrameLayout content = (FrameLayout) findViewById(R.id.realtabcontent);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			for (String tag : TAB_TAGS) {
				Fragment f = fm.findFragmentByTag(tag);
				if (f != null && !f.isDetached() && !tag.equals(tabId)) ft.detach(f);
			}
			if (activityView != null) content.removeView(activityView);
			activityView = null;
			for (int i = 0; i < TAB_TAGS.length; i++) {
				if (!TAB_TAGS[i].equals(tabId)) continue;
				if (TAB_IS_FRAGMENT[i]) {
					Fragment f = fm.findFragmentByTag(tabId);
					if (f == null) ft.add(R.id.realtabcontent, Fragment.instantiate(this, TAB_CLASSES[i]), tabId);
					else if (f.isDetached()) ft.attach(f);
				} else {
					Window w = activityManager.startActivity(tabId, new Intent().setClassName(this, TAB_CLASSES[i]));
					activityView = w.getDecorView();
					if (activityView.getParent() != null) ((ViewGroup) activityView.getParent()).removeView(activityView);
					content.addView(activityView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				}
			}
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "tabs switch content", e);
		}
		tabChangeListener.onTabChanged(tabId);
	}

	/** Shows a status line ("EVENT", "ERROR", ...) above the tabs and keeps it for the screens. */
	public final void displayStatus(String text, String type) {
		try {
			statusText = text == null ? "" : text;
			statusType = type == null ? "" : type;
			TextView status = (TextView) findViewById(R.id.status);
			if (status != null) status.setText(statusText);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "tabs DisplayStatus", e);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			instance = this;
			activityManager.dispatchResume();
			if (PhoneService.lastAddedNumber != null && PhoneService.lastAddedNumber.length() > 0 && !PhoneService.hasNewCallLog
					&& CommonGui.getInstance().getParameter("savetocontacts").equals("1")) {
				offerSaveContact(PhoneService.lastAddedNumber);
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "tabs onResume", e);
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			activityManager.dispatchPause(isFinishing());
			if (PhoneService.isRegisterTimerDone || PhoneService.isCallLogDirty) PhoneService.saveCallLog();
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "tabs onPause", e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			activityManager.dispatchDestroy(isFinishing());
			if (instance == this) instance = null;
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "tabs onDestroy", e);
		}
	}

	/** Offers to save the number of the last call as a contact; closes itself after 10 s. */
	final void offerSaveContact(String number) {
		try {
			CommonGui.getInstance().log(5, "EVENT, tabs OfferSaveContact " + number);
			PhoneService.lastAddedNumber = "";
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView message = new TextView(this);
			message.setText(getString(R.string.save_to_contacts_msg) + " " + number);
			layout.addView(message);
			CheckBox checkBox = new CheckBox(this);
			checkBox.setText(R.string.checkbox_offer_save_ct);
			layout.addView(checkBox);
			Button save = new Button(this);
			save.setText(R.string.btn_save_to_contacts_1);
			layout.addView(save);
			Button cancel = new Button(this);
			cancel.setText(R.string.btn_save_to_contacts_cancel);
			layout.addView(cancel);
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.save_to_contacts_title).setView(layout).create();
			save.setOnClickListener(new SaveContactSaveClickListener(this, checkBox, number, dialog));
			cancel.setOnClickListener(new SaveContactCancelClickListener(this, checkBox, dialog));
			dialog.show();
			new Handler().postDelayed(new SaveContactTimeoutRunnable(this, checkBox, dialog), 10000);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "tabs OfferSaveContact", e);
		}
	}

	/** The help text of the brand, closed with OK. */
	final void showHelp() {
		CommonGui.getInstance().log(5, "EVENT, tabs StartARTCLHelp");
		new AlertDialog.Builder(this).setTitle(R.string.menu_help).setMessage(SettingsCache.helpText)
				.setPositiveButton(R.string.btn_ok, new HelpOkClickListener(this)).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		return onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		optionsMenu = menu;
		menu.clear();
		if (currentTabName.equals("phone")) {
			menu.add(0, MENU_VOICEMAIL, 0, R.string.menu_voicemail);
			menu.add(0, MENU_P2P, 0, R.string.menu_p2p);
			menu.add(0, MENU_CALLBACK, 0, R.string.menu_callback);
		}
		if (currentTabName.equals("contacts")) menu.add(0, MENU_ADD_CONTACT, 0, R.string.menu_add_contacts);
		if (currentTabName.equals("callog")) menu.add(0, MENU_CLEAR_CALLLOG, 0, R.string.call_log_clear);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		menu.add(0, MENU_HELP, 0, R.string.menu_help);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			CommonGui.getInstance().log(5, "EVENT, tabs menu " + item.getTitle());
			switch (item.getItemId()) {
				case MENU_VOICEMAIL:
					if (PhoneFragment.instance != null) PhoneFragment.instance.voicemailOnClick();
					return true;
				case MENU_P2P:
					if (PhoneFragment.instance != null) PhoneFragment.instance.phone2PhoneOnClick();
					return true;
				case MENU_CALLBACK:
					if (PhoneFragment.instance != null) PhoneFragment.instance.showCallbackDialog(PhoneFragment.instance.numberInput.getText().toString().trim(), this);
					return true;
				case MENU_CLEAR_CALLLOG:
					if (CallLogFragment.currentFragment != null) {
						new AlertDialog.Builder(this).setTitle(R.string.call_log_clear).setMessage(R.string.call_log_clear_msg)
								.setPositiveButton(R.string.btn_ok, new ClearCallLogOkListener(CallLogFragment.currentFragment))
								.setNegativeButton(R.string.btn_cancel, new ClearCallLogCancelListener(CallLogFragment.currentFragment)).create().show();
					}
					return true;
				case MENU_ADD_CONTACT:
					startActivity(new Intent(this, AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", ""));
					return true;
				case MENU_SETTINGS:
					startActivity(new Intent().setClassName(this, "com.obmemex.obmemex.Settings").putExtra("startedfrom", "frommenu"));
					return true;
				case MENU_HELP:
					showHelp();
					return true;
				case MENU_EXIT:
					CommonGui.getInstance().showExitDialog(this);
					return true;
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "tabs onOptionsItemSelected", e);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			CommonGui.getInstance().showExitDialog(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level, "tabs");
	}

	static final class TabChangeListener implements TabHost.OnTabChangeListener {

	    final TabAct tabAct;

	    TabChangeListener(TabAct tabact)
	    {
	        tabAct = tabact;
	    }

	    @Override
	    public final void onTabChanged(String tabId)
	    {
	        TabAct.flushLog();
	        try
	        {
	            // opening and closing the menu creates the menu handle
	            if (tabAct.optionsMenu == null)
	            {
	                TabAct.instance.openOptionsMenu();
	                TabAct.instance.closeOptionsMenu();
	            }
	            if (tabAct.optionsMenu == null)
	            {
	                CommonGui.getInstance().logMessage("ERROR, tabs handle to menu is NULL", 3);
	                return;
	            }
	            if (tabId == null)
	            {
	                CommonGui.getInstance().logMessage("ERROR, tabs handle to menu ID is NULL", 2);
	                return;
	            }
	            TabAct.flushLog();
	            if (tabId.equals("phone"))
	                tabAct.currentTabName = "phone";
	            if (tabId.equals("contacts"))
	                tabAct.currentTabName = "contacts";
	            if (tabId.equals("callog"))
	                tabAct.currentTabName = "callog";
	            if (tabId.equals("speeddial"))
	                tabAct.currentTabName = "speeddial";
	            if (tabId.equals("about"))
	                tabAct.currentTabName = "about";

	            if (tabAct.currentTabName.equals("phone"))
	            {
	                if (PhoneFragment.instance == null)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged Phone instance is NULL");
	                if (!PhoneService.isRecordingEnabled)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged Phone Activity is NOT running");
	            }
	            else if (tabAct.currentTabName.equals("contacts"))
	            {
	                if (ContactsFragment.instance == null)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged ContactsList instance is NULL");
	                if (!PhoneService.isSmsEnabled)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged ContactsList Activity is NOT running");
	            }
	            else if (tabAct.currentTabName.equals("callog"))
	            {
	                if (CallLogFragment.currentFragment == null)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged CallLogList instance is NULL");
	                if (!PhoneService.isPresenceEnabled)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged CallLogList Activity is NOT running");
	            }
	            else if (tabAct.currentTabName.equals("speeddial"))
	            {
	                if (SpeedDial.instance == null)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged SpeedDial instance is NULL");
	                if (!PhoneService.isNetworkChanged)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged SpeedDial Activity is NOT running");
	            }
	            else if (tabAct.currentTabName.equals("about"))
	            {
	                if (AboutTab.current == null)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged AboutTab instance is NULL");
	                if (!PhoneService.isCallActive)
	                    CommonGui.getInstance().log(2, "EVENT, onTabChanged AboutTab Activity is NOT running");
	            }

	            tabAct.optionsMenu.clear();
	            TabAct.flushLog();
	            tabAct.onPrepareOptionsMenu(tabAct.optionsMenu);
	            TabAct.flushLog();
	        }
	        catch (Throwable e)
	        {
	            Log.e("Test", "catch on ERROR, tabs onTabChanged", e);
	            CommonGui.getInstance().log(2, "tabs onTabChanged", e);
	        }
	    }

	}

	static final class SaveContactTimeoutRunnable implements Runnable {

	    final TabAct tabAct;
	    final CheckBox checkBox;
	    final AlertDialog dialog;


	    SaveContactTimeoutRunnable(TabAct tabact, CheckBox checkbox, AlertDialog alertdialog)
	    {
	        tabAct = tabact;
	        checkBox = checkbox;
	        dialog = alertdialog;
	    }

	    @Override
	    public final void run()
	    {
	        try
	        {
	            if (checkBox.isChecked())
	                CommonGui.getInstance().saveParameter("savetocontacts", "0");
	            dialog.cancel();
	            PhoneService.hasNewCallLog = true;
	            PhoneService.lastAddedNumber = "";
	        }
	        catch (Throwable e)
	        {
	            CommonGui.getInstance().log(2, "tabs OfferSaveContact close inner run", e);
	        }
	    }

	}

	static final class SaveContactSaveClickListener implements android.view.View.OnClickListener {

	    final TabAct tabAct;
	    final CheckBox checkBox;
	    final String number;
	    final AlertDialog dialog;


	    SaveContactSaveClickListener(TabAct tabact, CheckBox checkbox, String s, AlertDialog alertdialog)
	    {
	        tabAct = tabact;
	        checkBox = checkbox;
	        number = s;
	        dialog = alertdialog;
	    }

	    @Override
	    public final void onClick(View view)
	    {
	        if (checkBox.isChecked())
	        {
	            CommonGui.getInstance().saveParameter("savetocontacts", "0");
	        }
	        // open the contact editor prefilled with the number
	        try
	        {
	            CommonGui.getInstance().log(4, "EVENT, tabs StartAddEditContactsNew");
	            CommonGui.getInstance().log(5, "EVENT, tabs StartAddEditContactsNew");
	            Intent intent = new Intent(tabAct, AddEditContact.class);
	            intent.putExtra("action", "add");
	            intent.putExtra("numbertoadd", number);
	            tabAct.startActivity(intent);
	        }
	        catch (Throwable e)
	        {
	            CommonGui.getInstance().log(2, "tabs StartAddEditContacts", e);
	        }
	        dialog.cancel();
	        CommonGui.getInstance().log(5, "EVENT, tabs OfferSaveContact save onclick");
	    }

	}

	static final class SaveContactCancelClickListener implements android.view.View.OnClickListener {

	    final TabAct tabAct;
	    final CheckBox checkBox;
	    final AlertDialog dialog;


	    SaveContactCancelClickListener(TabAct tabact, CheckBox checkbox, AlertDialog alertdialog)
	    {
	        tabAct = tabact;
	        checkBox = checkbox;
	        dialog = alertdialog;
	    }

	    @Override
	    public final void onClick(View view)
	    {
	        if (checkBox.isChecked())
	        {
	            CommonGui.getInstance().saveParameter("savetocontacts", "0");
	        }
	        dialog.cancel();
	        CommonGui.getInstance().log(5, "EVENT, tabs OfferSaveContact cancel onclick");
	    }

	}

	static final class HelpOkClickListener implements android.content.DialogInterface.OnClickListener {

	    final TabAct tabAct;


	    HelpOkClickListener(TabAct tabact)
	    {
	        tabAct = tabact;
	    }

	    @Override
	    public final void onClick(DialogInterface dialog, int id)
	    {
	        dialog.cancel();
	        CommonGui.getInstance().log(5, "EVENT, tabs StartARTCLHelp close onClick");
	    }

	}
}
