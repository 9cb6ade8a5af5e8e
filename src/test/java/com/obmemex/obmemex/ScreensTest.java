package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log viewer, browser, start page and splash, WebRTC browser, rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Activity activity;
	CommonGui cg;

	@Before
	public void setUp() throws Exception {
		cg = freshCommonGui();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PhoneCore.brandId = 0;
	}

	/** CommonGui keeps the first application it saw; each test has its own (and its own files). */
	public static CommonGui freshCommonGui() throws Exception {
		java.lang.reflect.Field instance = CommonGui.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		CommonGui.settings.clear();
		CommonGui.accounts.clear();
		return CommonGui.getInstance();
	}

	/** Runs the main looper until done holds (the work runs on other threads; the log thread looks at its requests every 6 s), at most 10 s. */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	static EditText findEditText(android.view.View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	/** A loopback page standing in for the provider's pages. */
	static HttpServer page(final String html) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] b = html.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server;
	}

	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); }
	}

	/** What the page's JavaScript does: call a method of the bridge the activity added. */
	static void callBridge(WebView view, String name, String method, String... args) throws Exception {
		Object bridge = shadowOf(view).getJavascriptInterface(name);
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
	}

	/** The viewer shows the log the app wrote; sending it by e-mail attaches the log with the description. */
	@Test
	public void logViewerShowsLogAndMailsIt() throws Exception {
		CommonGui.debugEnabled = true;
		cg.log(2, "EVENT, first line of the viewer test");
		cg.savePreference("email", "me@example.org");
		final LogViewer viewer = Robolectric.buildActivity(LogViewer.class).setup().get();
		final TextView area = (TextView) viewer.findViewById(R.id.textarealog);
		assertTrue(waitFor(() -> area.getText().toString().contains("first line of the viewer test")));

		viewer.findViewById(R.id.sendlog).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(viewer.getString(R.string.err_msg_26), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		findEditText(dialog.getWindow().getDecorView()).setText("calls drop after a minute");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null));
		Intent mail = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("calls drop after a minute"));
		String attached = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), "UTF-8");
		assertTrue(attached.contains("first line of the viewer test"));
		assertTrue(attached.contains("Problem description: calls drop after a minute"));
	}

	/** The internal browser opens the page; for brand 50 its bridge takes the login and password from it, and from no page of another host. */
	@Test
	public void internalBrowserBridgeFillsLoginFromPage() throws Exception {
		HttpServer server = page("<html><body>Your account: <login>dave_4</login> <password>pw-9999</password></body></html>");
		try {
			PhoneCore.brandId = 50;
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/account";
			cg.openInternalBrowser(activity, url, "Account");
			InternalBrowser browser = Robolectric.buildActivity(InternalBrowser.class, shadowOf(activity).getNextStartedActivity()).setup().get();
			WebView view = (WebView) browser.findViewById(R.id.browser_webview);
			assertEquals(url, shadowOf(view).getLastLoadedUrl());
			// a page the first one led to, on another host: its markup leaves the saved login alone
			String other = "http://localhost:" + server.getAddress().getPort() + "/account";
			shadowOf(view).getWebViewClient().onPageStarted(view, other, null);
			shadowOf(view).getWebViewClient().onPageFinished(view, other);
			assertEquals(url, shadowOf(view).getLastLoadedUrl());
			callBridge(view, "HtmlViewer", "showHTML", "<html>" + fetch(other) + "</html>");
			assertFalse("dave_4".equals(cg.getParameter("sipusername")));
			assertFalse(browser.isFinishing());
			// the page finished loading: the browser injects the script that hands the page to the bridge
			shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
			shadowOf(view).getWebViewClient().onPageFinished(view, url);
			assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.showHTML("));
			callBridge(view, "HtmlViewer", "showHTML", "<html>" + fetch(url) + "</html>");
			assertEquals("dave_4", cg.getParameter("sipusername"));
			assertEquals("pw-9999", cg.getParameter("password"));
			assertTrue(browser.isFinishing());
		} finally {
			server.stop(0);
		}
	}

	/** The start page shows its text and, in dialog mode, closes itself after 10 s; the splash closes after displaytime. */
	@Test
	public void startPageAndSplashCloseOnTheirTimers() {
		Intent intent = new Intent(activity, StartPage.class);
		intent.putExtra("text", "Welcome to the service, calls are free this week");
		intent.putExtra("title", "News");
		intent.putExtra("type", "0");
		intent.putExtra("issplashscreen", "true");
		StartPage start = Robolectric.buildActivity(StartPage.class, intent).setup().get();
		assertTrue(((TextView) start.findViewById(R.id.sp_text)).getText().toString().contains("calls are free this week"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertFalse(start.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(start.isFinishing());

		cg.saveParameter("splashtime", "3000");
		cg.showSplashScreen(activity);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());
	}

	/** Rate now opens the store page; remind later stores lastratedate, which holds the question back a week. */
	@Test
	public void rateNowOpensStoreAndRemindLaterWaitsAWeek() {
		cg.saveParameter("allcallcount", "12");
		cg.displayStartPage(activity, "Settings");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		CommonGuiTest.findButton(dialog.getWindow().getDecorView(), activity.getString(R.string.btn_rate)).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		assertFalse(dialog.isShowing());

		cg.displayStartPage(activity, "Settings");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		long before = System.currentTimeMillis();
		CommonGuiTest.findButton(dialog.getWindow().getDecorView(), activity.getString(R.string.btn_remind)).performClick();
		assertTrue(Long.parseLong(cg.getParameter("lastratedate")) >= before);
		assertFalse(cg.getParameter("wasrated").equals("true"));

		// within the week nothing is asked; a week and a day later the question comes back
		cg.displayStartPage(activity, "Settings");
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		cg.saveParameter("lastratedate", Long.toString(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
		cg.displayStartPage(activity, "Settings");
		assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
	}

	static final class MediaRequest extends PermissionRequest {
		final Uri origin;
		Boolean granted = null;
		MediaRequest(String origin) { this.origin = Uri.parse(origin); }
		@Override public Uri getOrigin() { return origin; }
		@Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
		@Override public void grant(String[] resources) { granted = true; }
		@Override public void deny() { granted = false; }
	}

	/** The WebRTC browser opens the web phone with its bridge, whose events reach the engine; media only for the page's own origin. */
	@Test
	public void webrtcBrowserBridgeAndMediaOrigin() throws Exception {
		new PhoneCore(activity, null);
		cg.saveParameter("webrtc_uri", "http://127.0.0.1:8099/webphone?call=[NUMBER]");
		cg.videoCallWebRtc(activity, "3610001");
		WebrtcBrowser browser = Robolectric.buildActivity(WebrtcBrowser.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		WebView view = (WebView) browser.findViewById(R.id.webrtc_browser_webview);
		assertEquals("http://127.0.0.1:8099/webphone?call=3610001", shadowOf(view).getLastLoadedUrl());

		callBridge(view, "AndroidWebphoneJsInterface", "jstoandroidEvents", "STATUS,1,Ringing,3610001");
		assertTrue(PhoneCore.getInstance().eventQueue.toString().contains("STATUS,1,Ringing,3610001"));

		MediaRequest same = new MediaRequest("http://127.0.0.1:8099/");
		MediaRequest otherPort = new MediaRequest("http://127.0.0.1:8100/");
		MediaRequest otherScheme = new MediaRequest("https://127.0.0.1:8099/");
		for (MediaRequest r : new MediaRequest[]{same, otherPort, otherScheme}) shadowOf(view).getWebChromeClient().onPermissionRequest(r);
		assertTrue(same.granted);
		assertFalse(otherPort.granted);
		assertFalse(otherScheme.granted);
	}
}
