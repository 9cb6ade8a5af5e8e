package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.s;

public class Settings extends ListActivity {

	public static String settingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,"
			+ "chatsms,voicemailnum,callback_accessnumber,loglevel";
	public static Settings instance = null;
	public ProgressDialog progressDialog;
	public Button actionButton = null;
	public EditText inputField = null;
	public EditText passwordField = null;
	public TableRow settingsRow = null;
	private boolean initialized;
	public String source = "";

	public boolean dirty = false;
	public boolean active = false;
	public TextView titleView = null;
	public int menuLevel = 20;

	public View footerView = null;
	SettingsAdapter settingsAdapter;

	SaveSettingsThread accountThread;

	boolean advancedMode;

	public final void showProVersionDialog() {
		try {
			String title = getResources().getString(R.string.menu_proversion);
			AlertDialog.Builder logbuilder = new AlertDialog.Builder(this);

			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.adialog_proversion, (ViewGroup) findViewById(R.id.root_layout));

			final TextView message = (TextView) view.findViewById(R.id.dialog_message);
			// Mask 3 combines web URL and email address links.
			Linkify.addLinks(message, 3);// web urls and email addresses

			final EditText pro_key = (EditText) view.findViewById(R.id.pro_key);

			final Button updateButton = (Button) view.findViewById(R.id.btn_upgrade);
			CommonGui.getInstance().setButtonSelector(this, updateButton);
			final Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
			CommonGui.getInstance().setButtonSelector(this, updateButton);

			logbuilder.setView(view);
			final AlertDialog alert = logbuilder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.dropdown);

			alert.show();

			updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CommonGui.getInstance().log(5, "EVENT, settings UpgradeToProVersion upgrade");

					String licenseKey = pro_key.getText().toString().trim();
					// trim() never returns null, so only the length check matters; an empty key
					// shows an error and keeps the dialog open.
					if (licenseKey != null && licenseKey.length() > 0) {
						// The key is stored into the SIP stack before saving, so
						// onSaveSettingsClicked persists it together with the other settings.
						s.Cf = licenseKey;

						showToast(getResources().getString(R.string.toast_license));
						onSaveSettingsClicked();

						alert.cancel();
					} else {
						showToast("" + getResources().getString(R.string.err_msg_20));
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.cancel();
				}
			});
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings UpdateToProVersion", thr);
		}
	}

	public final void startPhoneActivity() {
		try {
			CommonGui.getInstance().log(4, "EVENT, settings StartPhoneActivity called");
			Intent i = new Intent(Settings.this, TabAct.class);
			i.putExtra("tab", "phone");
			startActivity(i);
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings StartPhoneActivity", thr);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 99 is the ringtone picker; a cancelled picker or a null URI leaves the
		// stored ringtone unchanged.
		if (requestCode == 99) {
			if (resultCode == RESULT_OK) {
				try {
					Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						String x = uri.toString();
						saveParameter("ringtone", x);
						CommonGui.getInstance().logMessage(
								"EVENT, Settings.onActivityResult selected ringtone path: " + x, 5);
					}
				} catch (Throwable thr) {
					CommonGui.getInstance().logError(2, "settings onActivityResult", thr);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings onConfigurationChanged", thr);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			PhoneService.isNetworkChanged = false;
			CommonGui.release();

			CommonGui.getInstance();
			CommonGui.setLanguage();
			PhoneService.lastUiThreadId = Thread.currentThread().getId();
			CommonGui.getInstance();
			CommonGui.setWindowFeatures(this);
			CommonGui.release();
			instance = this;

			Bundle extras = getIntent().getExtras();
			boolean needsServiceStart = false;

			if (extras != null) {
				source = extras.getString("startedfrom");
				String startflow = extras.getString("fcmaction");
				if (startflow != null && startflow.equals("startandregister")) {
					needsServiceStart = true;
				}
			}

			// close and start service stack
			if (needsServiceStart) {
				// A start-and-register request only flags the service start and loads the
				// settings, then finishes this screen; the rest of onCreate still runs on the
				// finishing activity.
				CommonGui.release();
				PhoneService.isStartRequested = true;
				initializeSettings(this);
				finish();
				CommonGui.release();
			}

			// start service stack if not started
			PhoneService.getSipStack();

			if (!PhoneService.isServiceRunning) {
				CommonGui.release();
				startService(new Intent(this, PhoneService.class));
			}

			CommonGui.release();

			String theme = "";
			// source stays "" when no extras are given, so any start not from the menu, including
			// a start without extras, gets the alternate theme.
			if (!source.equals("frommenu")) {
				theme = "settings_not_frommenu";
			}

			CommonGui.getInstance().setCurrentTheme(this, theme);

			setContentView(R.layout.settings_list);
			CommonGui commonGui = CommonGui.getInstance();
			commonGui.getStatusBarHeight(this);
			// The status bar height is measured, but the stored value is reset to "0" right after.
			commonGui.saveParameter("statusbarheight", "0");

			titleView = (TextView) findViewById(R.id.settings_title);
			titleView.setText(getResources().getString(R.string.loading));

			CommonGui.release();
			// The result of readAccounts is only logged here; the title keeps its loading text
			// until other code replaces it.
			int phase = CommonGui.readAccounts();
			CommonGui.getInstance().log(2, "EVENT, settings onCreate ReadAccounts: " + Integer.toString(phase));

			CommonGui.getInstance().logMessage("EVENT, settings created", 5);
			CommonGui.release();
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "create settings", thr);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			CommonGui.release();
			super.onDestroy();
			// Only clear the static reference if it still points at this screen, so a newer
			// instance created before this one is destroyed keeps its reference.
			if (Settings.instance == this) {
				Settings.instance = null;
			}

			if (accountThread != null) {
				CommonGui.release();
				// The save thread outlives the screen; dropping its wizard link stops it from
				// touching this destroyed activity, and it is cancelled only when the screen is
				// really finishing, not on a recreate.
				accountThread.wizard = null;
				if (isFinishing()) {
					accountThread.cancel(false);
				}
			}

			CommonGui.release();
			CommonGui.getInstance().logMessage("EVENT, settings destroyed", 5);
			initialized = false;

			// The network busy flag is cleared only while the service runs.
			if (PhoneService.isServiceRunning){
				PhoneService.isNetworkBusy=false;
			}
			
			CommonGui.release();
			active = false;

			CommonGui.release();
			hideSettingsNotifications();

			CommonGui.release();
			if (progressDialog != null) {
				CommonGui.release();
				progressDialog.dismiss();
			}

			CommonGui.release();
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings destroy", thr);
		}
		footerView = null;

		settingsAdapter = null;

		CommonGui.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				// Back-press timing comes from s.o(); the previous stamp is read before it is
				// overwritten so that the gap between two presses can be measured.
				long time = s.o();
				long lastpress = CommonGui.lastSaveTime;
				// The stamp is updated on every first-time back press, whichever branch runs after
				// it, so any back press starts a new 3-second window.
				CommonGui.lastSaveTime = time;

				// menuLevel 20 is the top login menu; any other level is a submenu that back steps
				// up from rather than leaving the screen.
				if (menuLevel == CommonGui.parseIntFlag("20", 0)) {// main menu
					if (s.pd == 1) {
						CommonGui.getInstance().log(5, "EVENT, settings onKeyDown back button exit");
						dirty = true;
						finish();
						return true;
					}

					// second back press within 3 seconds exits
					if (lastpress > 0 && time - lastpress < 3000) {
						CommonGui.getInstance().log(2, "EVENT, settings Exit App on back key");
						dirty = true;
						finish();
						return true;
					}

					// Login data counts as complete when user name and password are set and either
					// s.zk is true or a server address is also set; only then are the settings
					// saved instead of the screen simply closing.
					if ((s.zk && getParameter("sipusername").length() > 0 && getParameter("password").length() > 0)
							|| (getParameter("sipusername").length() > 0 && getParameter("password").length() > 0 && getParameter(
									"serveraddress_user").length() > 0)) {

						Toast toast = Toast.makeText(this, getResources().getString(R.string.oe_hint), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();

						CommonGui.getInstance().log(5, "EVENT, settings onKeyDown back key OnSaveSettingsClicked have login data");
						onSaveSettingsClicked();
					} else {
						finish();
					}
					return true;
				} else {
					CommonGui.getInstance().log(5, "EVENT, settings onKeyDown back settings submenu");
					if (menuLevel == CommonGui.parseIntFlag("0", 0)) {// left menu
						menuLevel = CommonGui.parseIntFlag("20", 0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title_login));
					} else if (menuLevel == CommonGui.parseIntFlag("1", 0) || menuLevel == CommonGui.parseIntFlag("2", 0)
							|| menuLevel == CommonGui.parseIntFlag("3", 0) || menuLevel == CommonGui.parseIntFlag("4", 0)) {// middle or right menu
						menuLevel = CommonGui.parseIntFlag("0", 0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title));
					} else if (menuLevel == CommonGui.parseIntFlag("5", 0)) {// general submenu
						// In advanced mode the general submenu is left through showSettings()
						// instead of stepping back to level 4.
						if (advancedMode) {
							showSettings();
						} else {
							menuLevel = CommonGui.parseIntFlag("4", 0);
							refreshList(0);
							titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_general));
						}
					} else if (menuLevel == CommonGui.parseIntFlag("8", 0)) {// media submenu
						menuLevel = CommonGui.parseIntFlag("2", 0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_media));
					} else if (menuLevel == 6) {
						menuLevel = CommonGui.parseIntFlag("0", 0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title));
					}

					return true;
				}
			}

			return super.onKeyDown(keyCode, event);
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings onKeyDown", thr);
		}
		// Reached only when an exception was logged above; the key is then reported as not
		// handled.
		return false;
	}
}
