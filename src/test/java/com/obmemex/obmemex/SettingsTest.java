package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen: first start and login, the settings menus, the options menu and pro key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CommonGui.settings.clear();
		CommonGui.settingsCache.clear();
		CommonGui.accounts.clear();
		Settings.instance = null;
		PhoneService.instance = null;
		PhoneService.isServiceRunning = false;
		for (java.io.File f : CommonGui.getFile("x").getParentFile().listFiles()) f.delete();
		PhoneCore.serverPreconfigured = false;
		PhoneCore.licenseKey = "";
		PhoneCore.licenseLevel = 0;
		PhoneCore.accountFeatureLevel = 0;
	}

	/** Opens Settings as the launcher does. */
	Settings launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	/** The first start: the user logs in on the launcher screen and saves. */
	Settings login(String server, String username, String password) throws Exception {
		Settings settings = launch();
		((EditText) settings.findViewById(R.id.login_srv)).setText(server);
		((EditText) settings.findViewById(R.id.login_username)).setText(username);
		((EditText) settings.findViewById(R.id.login_password)).setText(password);
		settings.findViewById(R.id.login_save_settings).performClick();
		waitFor(() -> settings.isFinishing());
		return settings;
	}

	/** The running app (service started, logged in) opens Settings from its menu. */
	Settings openFromMenu() throws Exception {
		if (PhoneService.instance == null) Robolectric.buildService(PhoneService.class).create().startCommand(0, 1);
		if (CommonGui.getAccountCount() == 0) login("sip.localhost", "alice", "s3cret");
		Intent intent = new Intent(app, Settings.class).putExtra("startedfrom", "frommenu");
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (background work such as the save task). */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** The row of the settings list that shows this label, or null. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> row(Settings settings, String label) {
		ListAdapter adapter = settings.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Map && label.equals(((Map<String, Object>) item).get("display_name"))) return (Map<String, Object>) item;
		}
		return null;
	}

	public static void click(Settings settings, String label) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == row(settings, label)) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	public static EditText findEdit(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) view).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	@Test
	public void firstStartLoginSavesAccountAndOpensPhoneTab() throws Exception {
		Settings settings = login("sip.localhost", "alice", "s3cret");
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PhoneService.class.getName(), service.getComponent().getClassName());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.login_layout).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.login_srv).getVisibility());     // the plain app has no preconfigured server

		assertTrue(settings.isFinishing());
		assertEquals("alice", CommonGui.accounts.get(0).get(0));
		assertEquals("true", CommonGui.accounts.get(0).get(1));
		String file = CommonGui.getInstance().getActiveAccSettingsFileName();
		String stored = new String(Files.readAllBytes(CommonGui.getFile(file).toPath()), "ISO-8859-1");
		assertTrue(stored.contains("encrypted__"));
		assertFalse(stored.contains("s3cret"));
		CommonGui.readHashMapFromFile(file);
		assertEquals("sip.localhost", CommonGui.getInstance().getParameter("serveraddress_user"));
		assertEquals("s3cret", CommonGui.getInstance().getParameter("password"));

		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(TabAct.class.getName(), next.getComponent().getClassName());
		assertEquals("phone", next.getStringExtra("tab"));
	}

	@Test
	public void preconfiguredServerRefusesEmptyUsername() throws Exception {
		PhoneCore.serverPreconfigured = true;
		Settings settings = launch();
		((EditText) settings.findViewById(R.id.login_username)).setText("");
		((EditText) settings.findViewById(R.id.login_password)).setText("s3cret");
		settings.findViewById(R.id.login_save_settings).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertFalse(settings.isFinishing());
		assertEquals(0, CommonGui.getAccountCount());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(alert).getMessage().toString();
		assertTrue(message, message.startsWith(settings.getString(R.string.please_enter)));
		assertTrue(message, message.contains(settings.getString(R.string.sett_comment_sipusername)));
	}

	@Test
	public void settingsMenusShowBasicAndAdvancedRowsAndKeepAChangedValue() throws Exception {
		Settings settings = openFromMenu();
		click(settings, settings.getString(R.string.sett_display_name_entersettings));
		assertEquals(0, settings.menuLevel);
		assertNotNull(row(settings, "Display name"));
		assertNull(row(settings, "SIP settings"));

		click(settings, settings.getString(R.string.sett_display_name_advancedsettings));
		assertNotNull(row(settings, "SIP settings"));
		assertNull(row(settings, "Display name"));
		click(settings, settings.getString(R.string.sett_display_name_basicsettings));

		click(settings, "Display name");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(dialog.getWindow().getDecorView()).setText("Alice Smith");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(row(settings, "Display name").get("comment").toString().contains("Alice Smith"));

		settings.findViewById(R.id.save_settings).performClick();
		waitFor(() -> settings.isFinishing());
		assertTrue(settings.isFinishing());

		// after a restart the value comes from the settings file
		CommonGui.settings.clear();
		CommonGui.settingsCache.clear();
		CommonGui.readHashMapFromFile(CommonGui.getInstance().getActiveAccSettingsFileName());
		Settings again = openFromMenu();
		click(again, again.getString(R.string.sett_display_name_entersettings));
		assertTrue(row(again, "Display name").get("comment").toString().contains("Alice Smith"));
	}

	@Test
	public void optionsMenuAndProVersionKeepTheLicenceInForce() throws Exception {
		PhoneCore.accountFeatureLevel = 10;
		PhoneCore.backExitMode = 0;
		Settings settings = openFromMenu();
		Menu menu = new RoboMenu(settings);
		settings.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.savesettings));
		assertNotNull(menu.findItem(6));
		assertNotNull(menu.findItem(7));
		assertNotNull(menu.findItem(5));
		settings.onMenuItemSelected(0, menu.findItem(6));
		assertEquals(0, settings.menuLevel);
		settings.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(4));

		settings.showProVersionDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = dialog.getWindow().getDecorView();
		((EditText) view.findViewById(R.id.pro_key)).setText(" KEY-1234 ");
		view.findViewById(R.id.btn_upgrade).performClick();
		assertEquals("KEY-1234", PhoneCore.licenseKey);
		assertEquals(settings.getString(R.string.toast_license), ShadowToast.getTextOfLatestToast());
		assertFalse(Settings.isPaid());
	}

	@Test
	public void upgradeFromOlderCodeVersionRewritesOldValuesOnce() throws Exception {
		Settings settings = openFromMenu();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2500;
		Settings.saveParameter("code_version", "2300");
		Settings.saveParameter("dialerintegration", "true");
		Settings.saveSettMapFromTemp();
		Settings.upgradeSettings(settings);
		assertEquals("1", Settings.getParameter("dialerintegration"));
		assertEquals("2500", Settings.getParameter("code_version"));

		// an up-to-date version runs no upgrade block
		Settings.saveParameter("dialerintegration", "true");
		Settings.saveSettMapFromTemp();
		Settings.upgradeSettings(settings);
		assertEquals("true", Settings.getParameter("dialerintegration"));
	}

	@Test
	public void extraOptionsAreNameValuePairsSeparatedBySemicolons() {
		Settings.parseExtraOptions(" transport = 2;bad;=3;displayname=Bob ;");
		assertEquals("2", Settings.getParameter("transport"));
		assertEquals("Bob", Settings.getParameter("displayname"));
		assertEquals("", Settings.getParameter("bad"));
		Settings.parseExtraOptions("x");
		assertEquals("", Settings.getParameter("x"));
	}

	@Test
	public void corruptSettingsFileIsReplacedByDefaultsOnce() throws Exception {
		Settings settings = openFromMenu();
		String file = CommonGui.getInstance().getActiveAccSettingsFileName();
		for (String name : new String[]{file, file + "_backup"}) {
			try (FileOutputStream out = new FileOutputStream(CommonGui.getFile(name))) { out.write("broken".getBytes()); }
		}
		CommonGui.settings.clear();
		Settings.initializeSettings(settings);
		assertFalse(CommonGui.fileExists(file));
		assertEquals("1", CommonGui.getInstance().getParameter("register"));
		assertTrue(Settings.firstRun);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The activity that the settings row opens, built as Android would. */
	static <T extends android.app.Activity> ActivityController<T> follow(Settings settings, String label, Class<T> cls) {
		click(settings, label);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** Presses a dialog button; the dialog hands the press on through the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A view that sits directly in the list's row, as the row's delete button does. */
	static View inRow(ListView list, int position, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	@Test
	public void accountsAddActivateAndDelete() throws Exception {
		Settings settings = openFromMenu();
		click(settings, settings.getString(R.string.sett_display_name_entersettings));
		click(settings, settings.getString(R.string.sett_display_name_advancedsettings));
		click(settings, "General");
		Accounts accounts = follow(settings, "Accounts", Accounts.class).get();
		assertEquals(1, accounts.getListView().getAdapter().getCount());

		accounts.findViewById(R.id.add_account).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = dialog.getWindow().getDecorView();
		((EditText) form.findViewById(R.id.ac_server_filed)).setText("sip2.localhost");
		((EditText) form.findViewById(R.id.ac_username_filed)).setText("bob");
		((EditText) form.findViewById(R.id.ac_password_filed)).setText("pw2");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.err_msg_9) + " 4", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.ac_username_filed)).setText("bobby");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(accounts.isFinishing());
		assertEquals(2, CommonGui.getAccountCount());
		assertEquals("false", CommonGui.accounts.get(0).get(1));
		assertEquals("true", CommonGui.accounts.get(1).get(1));
		String bobFile = CommonGui.accounts.get(1).get(2);
		assertTrue(bobFile.startsWith("softphonesettings_") && bobFile.endsWith("_bobby"));
		assertEquals("bobby", CommonGui.getInstance().getParameter("sipusername"));

		// activate alice again: her settings come back
		ActivityController<Accounts> controller = Robolectric.buildActivity(Accounts.class).setup();
		Accounts again = controller.get();
		ListView list = again.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		controller.pause();
		assertEquals("true", CommonGui.accounts.get(0).get(1));
		assertEquals("alice", CommonGui.getInstance().getParameter("sipusername"));

		// delete bobby with his files
		controller.resume();
		again.DeleteAccountClickHandle(inRow(list, 1, R.id.account_username));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, CommonGui.getAccountCount());
		assertEquals("alice", CommonGui.accounts.get(0).get(0));
		assertFalse(CommonGui.fileExists(bobFile));
		CommonGui.accounts.clear();
		assertEquals(1, CommonGui.readAccounts());
	}

	@Test
	public void filtersAddShowAndRemoveInTheFiltersSettingFormat() throws Exception {
		Settings settings = openFromMenu();
		click(settings, settings.getString(R.string.sett_display_name_entersettings));
		ActivityController<Filters> controller = follow(settings, "Number rewrite", Filters.class);
		Filters filters = controller.get();
		for (String[] rule : new String[][]{{"00", "+"}, {"06", "+36"}}) {
			filters.findViewById(R.id.add_filter).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.origval)).setText(rule[0]);
			((EditText) dialog.findViewById(R.id.replaceval)).setText(rule[1]);
			press(dialog, DialogInterface.BUTTON_POSITIVE);
		}
		ListView list = filters.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("06", ((android.widget.TextView) inRow(list, 1, R.id.filter_origval)).getText().toString());

		filters.RemoveFilterClickHandle(inRow(list, 0, R.id.filter_origval));
		assertEquals(1, list.getAdapter().getCount());
		controller.pause().stop().destroy();
		assertEquals("06;+36", Settings.getParameter("filters"));

		// the stored value is read back as one row per pair; a value without ';' gives none
		Settings.saveParameter("filters", "1,2;+1,+2");
		Filters reopened = Robolectric.buildActivity(Filters.class).setup().get();
		assertEquals(2, reopened.getListView().getAdapter().getCount());
		Settings.saveParameter("filters", "1,2");
		assertEquals(0, Robolectric.buildActivity(Filters.class).setup().get().getListView().getAdapter().getCount());
	}
}
