package com.obmemex.obmemex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the help menu of Settings: send log and problem report reach the log server; "View log" opens LogViewer. */
@RunWith(RobolectricTestRunner.class)
public class LogSendTest {

	PhoneService service;
	Settings settings;

	@Before
	public void setUp() throws Exception {
		CommonGui cg = ScreensTest.freshCommonGui();
		CommonGui.debugEnabled = true;
		service = Robolectric.buildService(PhoneService.class).create().startCommand(0, 1).get();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		settings = Robolectric.buildActivity(Settings.class, launch).setup().get();
		cg.log(2, "EVENT, the line the app wrote before the report");
	}

	@After
	public void tearDown() {
		service.onDestroy();
	}

	/** Settings' menu Help, then the help window's button (Send log, Report); returns the dialog it opens. */
	AlertDialog openFromHelp(int button) throws Exception {
		shadowOf(settings).clickMenuItem(5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ScreensTest.waitFor(() -> true);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void type(View v, String text) {
		if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().equals(v.getResources().getString(R.string.adialog_report_description))) ((EditText) v).setText(text);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) type(((ViewGroup) v).getChildAt(i), text);
	}

	@Test
	public void sendLogAndProblemReportReachTheLogServer() throws Exception {
		final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/log", ex -> {
			posts.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("OK".getBytes());
			ex.close();
		});
		server.start();
		try {
			CommonGui.getInstance().saveParameter("sendlog_uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/log");
			AlertDialog send = openFromHelp(DialogInterface.BUTTON_NEGATIVE);
			type(send.getWindow().getDecorView(), "calls drop after a minute");
			send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			String post = posts.poll(20, TimeUnit.SECONDS);
			assertNotNull(post);
			assertTrue(post.contains("message=calls drop after a minute&log="));
			assertTrue(post.contains("the line the app wrote before the report"));

			AlertDialog report = openFromHelp(DialogInterface.BUTTON_NEUTRAL);
			type(report.getWindow().getDecorView(), "no ring tone");
			report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ScreensTest.waitFor(() -> true);
			post = posts.poll(20, TimeUnit.SECONDS);
			assertNotNull(post);
			assertTrue(post.contains("message=Problem report: no ring tone&log="));
			assertTrue(post.contains("the line the app wrote before the report"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void viewLogOpensTheViewerWithTheLog() throws Exception {
		openFromHelp(DialogInterface.BUTTON_NEGATIVE).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ScreensTest.waitFor(() -> true);
		Intent next = shadowOf(settings).getNextStartedActivity();
		while (next != null && !LogViewer.class.getName().equals(next.getComponent().getClassName())) next = shadowOf(settings).getNextStartedActivity();
		assertNotNull(next);
		LogViewer viewer = Robolectric.buildActivity(LogViewer.class, next).setup().get();
		final TextView area = (TextView) viewer.findViewById(R.id.textarealog);
		assertTrue(ScreensTest.waitFor(() -> area.getText().toString().contains("the line the app wrote before the report")));
	}
}
