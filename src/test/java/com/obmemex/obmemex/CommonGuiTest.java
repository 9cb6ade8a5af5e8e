package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The jobs that rest on CommonGui: the settings store, the log file and the theme. */
@RunWith(RobolectricTestRunner.class)
public class CommonGuiTest {

	Activity activity;

	@Before
	public void setUp() {
		CommonGui.settings.clear();
		CommonGui.accounts.clear();
		CommonGui.debugEnabled = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Restarts the store as the app does: accounts file first, then the active account's settings. */
	static void restartStore() {
		CommonGui.settings.clear();
		CommonGui.accounts.clear();
		CommonGui.readAccounts();
		CommonGui.readHashMapFromFile(CommonGui.getInstance().getActiveAccSettingsFileName());
	}

	static Button findButton(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) view).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	public void rateDialogAnswerAndPasswordSurviveRestart() throws Exception {
		CommonGui cg = CommonGui.getInstance();
		CommonGui.addAccount("bob", "softphonesettings_1_bob", "softphonecalllog_1_bob", "sip.test", "", "");
		CommonGui.saveAccounts();
		cg.saveParameter("sipusername", "bob");
		cg.saveParameter("password", "s3cret");
		cg.saveParameter("serveraddress_user", "127.0.0.1");
		cg.saveParameter("theme", "0");
		cg.saveParameter("allcallcount", "12");
		// the login's save creates the account's settings file
		CommonGui.writeHashMapToFile(cg.getActiveAccSettingsFileName());

		// enough calls and never rated: the start page asks for a rating; "no" settles it
		cg.displayStartPage(activity, "Settings");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		findButton(dialog.getWindow().getDecorView(), activity.getString(R.string.btn_no)).performClick();
		assertFalse(dialog.isShowing());

		// a restart whose first step is a save (Settings.onCreate) keeps the stored settings
		CommonGui.settings.clear();
		cg.saveParameter("statusbarheight", "0");
		restartStore();
		assertEquals("softphonesettings_1_bob", cg.getActiveAccSettingsFileName());
		assertEquals("0", cg.getParameter("statusbarheight"));
		assertEquals("true", cg.getParameter("wasrated"));
		assertEquals("s3cret", cg.getParameter("password"));
		String stored = new String(Files.readAllBytes(CommonGui.getFile("softphonesettings_1_bob").toPath()), "ISO-8859-1");
		assertFalse(stored.contains("s3cret"));

		// once rated, the start page asks no more
		cg.displayStartPage(activity, "Settings");
		assertTrue(ShadowAlertDialog.getLatestDialog() == dialog);
	}

	@Test
	public void corruptSettingsFileFallsBackToBackupThenReportsCorruption() throws Exception {
		CommonGui cg = CommonGui.getInstance();
		for (String key : new String[]{"a", "b", "c", "d", "sipusername"}) cg.saveParameter(key, key + "1");
		CommonGui.writeHashMapToFile(cg.getActiveAccSettingsFileName());
		File file = CommonGui.getFile(cg.getActiveAccSettingsFileName());
		try (FileOutputStream out = new FileOutputStream(file)) { out.write("broken".getBytes()); }

		restartStore();
		assertFalse(CommonGui.isSettingsCorrupted());
		assertEquals("sipusername1", cg.getParameter("sipusername"));

		try (FileOutputStream out = new FileOutputStream(new File(file.getPath() + "_backup"))) { out.write("broken".getBytes()); }
		try (FileOutputStream out = new FileOutputStream(file)) { out.write("broken".getBytes()); }
		restartStore();
		assertTrue(CommonGui.isSettingsCorrupted());
		assertEquals("", cg.getParameter("sipusername"));
	}

	@Test
	public void errorLoggedByCameraReconnectReachesLogFile() throws Exception {
		CommonGui cg = CommonGui.getInstance();
		CommonGui.debugEnabled = true;
		cg.closeLogFile();
		CameraReconnector.reconnectCamera(null);
		String text = "";
		for (int i = 0; i < 100 && !text.contains("VideoCameraNew2 constructor"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			text = cg.closeLogFile();
		}
		assertTrue(text, text.contains("ERROR, VideoCameraNew2 constructor"));

		// above the log level nothing is written
		CommonGui.logLevel = 1;
		cg.log(3, "EVENT, not written");
		Thread.sleep(100);
		CommonGui.logLevel = 5;
		assertFalse(cg.closeLogFile().contains("not written"));
	}

	@Test
	public void lightThemeColoursWindowAndRowSelector() {
		CommonGui cg = CommonGui.getInstance();
		cg.saveParameter("theme", "3");
		cg.setCurrentTheme(activity, "");
		assertTrue(cg.isBgColorWhite(activity));
		int bg = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
		assertEquals(activity.getResources().getColor(R.color.bg_color_light_3), bg);

		LinearLayout row = new LinearLayout(activity);
		cg.setLinearLayoutSelector(activity, row, 0);
		StateListDrawable selector = (StateListDrawable) row.getBackground();
		selector.setState(new int[]{android.R.attr.state_pressed});
		assertEquals(activity.getResources().getColor(R.color.btn_pressed_3), ((ColorDrawable) selector.getCurrent()).getColor());
		assertEquals(String.format("#%06X", activity.getResources().getColor(R.color.text_color_status_3) & 0xFFFFFF), cg.getStatusColor(activity));
	}

	/** Phone-to-phone: the p2p template is filled and requested; the answer reaches the Settings handler's log. */
	@Test
	public void phoneToPhoneRequestFillsTemplateAndHandsAnswerOn() throws Exception {
		CommonGui cg = CommonGui.getInstance();
		cg.saveParameter("sipusername", "bob");
		cg.saveParameter("password", "pw");
		final AtomicReference<String> query = new AtomicReference<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p2p", exchange -> {
			query.set(exchange.getRequestURI().getRawQuery());
			byte[] body = "call set up".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			CommonGui.debugEnabled = true;
			cg.closeLogFile();
			SettingsCache.p2pUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/p2p?u=[USERNAME]&a=[NUMBER]&b=[NUMBER2]&h=[MD5AUTH]";
			EditText first = new EditText(activity);
			first.setText("+36 1 234");
			EditText second = new EditText(activity);
			second.setText("5678");
			new PhoneOkClickListener(null, first, second).onClick(null, 0);
			String log = "";
			for (int i = 0; i < 200 && !log.contains("HttpRequest response: call set up"); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
				log = cg.closeLogFile();
			}
			assertEquals("u=bob&a=%2B36+1+234&b=5678&h=" + cg.md5Hash("bob:pw"), query.get());
			assertTrue(log, log.contains("HttpRequest response: call set up"));
		} finally {
			server.stop(0);
		}
	}
}
