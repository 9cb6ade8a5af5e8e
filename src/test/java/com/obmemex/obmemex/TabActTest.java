package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen as Settings opens it (TabAct, tab=phone): tabs, dial pad, call log, speed dial, about. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class TabActTest {

	ActivityController<TabAct> controller;
	TabAct tabAct;
	HttpServer server;
	final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(10);

	@Before
	public void open() throws Exception {
		CommonGui.settings.clear();
		CommonGui.accounts.clear();
		PhoneService.callLog.clear();
		PhoneService.isRegisterTimerDone = false;
		CommonGui.deleteFile2(CommonGui.getInstance().getActiveAccCallLogFileName());
		PhoneService.lastAddedNumber = "";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.start();
		controller = Robolectric.buildActivity(TabAct.class, new Intent().putExtra("tab", "phone")).setup();
		tabAct = controller.get();
		idle(200);
	}

	@After
	public void close() {
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void tap(View key) {
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static List<EditText> edits(View view, List<EditText> found) {
		if (view instanceof EditText) found.add((EditText) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	static List<EditText> dialogEdits() {
		return edits(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<EditText>());
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@Test
	public void tabsSwitch() {
		assertNotNull(PhoneFragment.instance);
		assertTrue(PhoneFragment.instance.isVisible());
		tabAct.tabHost.setCurrentTabByTag("callog");
		idle(200);
		assertNotNull(CallLogFragment.currentFragment);
		assertTrue(PhoneFragment.instance.isDetached());
		tabAct.tabHost.setCurrentTabByTag("contacts");
		assertNotNull(ContactsFragment.instance);
		assertTrue(CallLogFragment.currentFragment.isDetached());
		shadowOf(tabAct).clickMenuItem(TabAct.MENU_ADD_CONTACT);
		assertEquals("add", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("action"));
		tabAct.tabHost.setCurrentTabByTag("speeddial");
		assertNotNull(SpeedDial.instance);
		tabAct.tabHost.setCurrentTabByTag("phone");
		assertTrue(PhoneFragment.instance.isVisible());
	}

	@Test
	public void dialPadKeys() {
		PhoneFragment pad = PhoneFragment.instance;
		tap(pad.key1);
		tap(pad.key2);
		pad.key0.performLongClick();
		tap(pad.key0);
		assertEquals("12+", pad.numberInput.getText().toString());
		pad.key2.performLongClick();
		ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
		picker.performItemClick(picker, 2, 2);
		tap(pad.key2);
		assertEquals("12+c", pad.numberInput.getText().toString());
		tabAct.findViewById(R.id.btnbackspace).performClick();
		assertEquals("12+", pad.numberInput.getText().toString());
		tabAct.findViewById(R.id.btnbackspace).performLongClick();
		assertEquals("", pad.numberInput.getText().toString());
	}

	@Test
	public void callButtonOpensCall() {
		tabAct.findViewById(R.id.btncall).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(tabAct.getString(R.string.err_msg_4), ShadowToast.getTextOfLatestToast());
		PhoneFragment.instance.numberInput.setText("12345");
		tabAct.findViewById(R.id.btncall).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.obmemex.obmemex.Call", call.getComponent().getClassName());
		assertEquals("12345", call.getStringExtra("number"));
		assertEquals("outgoing", call.getStringExtra("type"));
	}

	@Test
	public void voicemailIsAskedThenCalled() {
		PhoneFragment.instance.key1.performLongClick();
		dialogEdits().get(0).setText("5550");
		ok();
		assertEquals("5550", CommonGui.getInstance().getParameter("voicemail"));
		PhoneFragment.instance.key1.performLongClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("5550", call.getStringExtra("number"));
	}

	@Test
	public void phoneToPhoneSendsBothNumbers() throws Exception {
		SettingsCache.p2pUri = url("/p2p?a=[NUMBER]&b=[NUMBER2]");
		shadowOf(tabAct).clickMenuItem(TabAct.MENU_P2P);
		List<EditText> fields = dialogEdits();
		fields.get(0).setText("111");
		fields.get(1).setText("222");
		ok();
		assertEquals("/p2p?a=111&b=222", requests.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void callbackModeAlwaysRequestsCallback() throws Exception {
		SettingsCache.callbackUri = url("/cb?src=[NUMBER]&dst=[NUMBER2]");
		SettingsCache.callbackMode = "4";
		try {
			PhoneFragment.instance.numberInput.setText("333");
			tabAct.findViewById(R.id.btncall).performClick();
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			dialogEdits().get(0).setText("444");
			ok();
			assertEquals("/cb?src=444&dst=333", requests.poll(5, TimeUnit.SECONDS));
		} finally {
			SettingsCache.callbackUri = "";
			SettingsCache.callbackMode = "";
		}
	}

	@Test
	public void recordedCallsAreReloadedAndRedialledFromRecents() {
		PhoneService service = Robolectric.buildService(PhoneService.class).create().get();
		service.initiateApiCall("300", 0);
		service.onDestroy();
		PhoneService.callLog.clear();
		PhoneService.isRegisterTimerDone = false;
		Robolectric.buildService(PhoneService.class).create();
		assertEquals("300", PhoneService.callLog.get(0).get(1));
		tabAct.tabHost.setCurrentTabByTag("speeddial");
		tabAct.tabHost.setCurrentTabByTag("phone");
		tabAct.findViewById(R.id.btn_showhide_numpad).performClick();
		ListView recents = (ListView) tabAct.findViewById(R.id.listrecents);
		shadowOf(recents).populateItems();
		recents.performItemClick(recents.getChildAt(0), 0, 0);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("300", call.getStringExtra("number"));
	}

	@Test
	public void callLogListsRecordedCallsAndDeletesAndClears() {
		PhoneService service = Robolectric.buildService(PhoneService.class).create().get();
		service.initiateApiCall("200", 0);
		service.initiateApiCall("201", 0);
		tabAct.tabHost.setCurrentTabByTag("callog");
		idle(300);
		ListView list = CallLogFragment.currentFragment.getListView();
		assertEquals(2, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
		assertEquals(1, PhoneService.callLog.size());
		assertEquals("200", PhoneService.callLog.get(0).get(1));
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(tabAct).clickMenuItem(TabAct.MENU_CLEAR_CALLLOG);
		ok();
		assertEquals(0, PhoneService.callLog.size());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void newNumberIsOfferedForContactsAfterTheCall() {
		CommonGui.getInstance().saveParameter("savetocontacts", "1");
		Robolectric.buildService(PhoneService.class).create().get().initiateApiCall("400", 0);
		controller.pause().resume();
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		CommonGuiTest.findButton(dialog, tabAct.getString(R.string.btn_save_to_contacts_1)).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AddEditContact.class.getName(), add.getComponent().getClassName());
		assertEquals("400", add.getStringExtra("numbertoadd"));
	}

	@Test
	public void speedDialDigitGetsNameAndNumber() {
		tabAct.tabHost.setCurrentTabByTag("speeddial");
		idle(100);
		ListView list = SpeedDial.instance.getListView();
		assertEquals(10, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(2), 2, 2);
		List<EditText> fields = dialogEdits();
		fields.get(0).setText("Bob");
		fields.get(1).setText("5552");
		ok();
		assertEquals("5552", CommonGui.getInstance().getParameter("speeddialnumber2"));
		assertEquals("Bob", ((java.util.Map<?, ?>) list.getAdapter().getItem(2)).get("name"));
	}

	@Test
	public void aboutShowsItsPage() {
		PhoneCore.aboutTabUrl = "127.0.0.1:1/about";
		tabAct.tabHost.setCurrentTabByTag("about");
		WebView page = (WebView) AboutTab.current.findViewById(R.id.abouttab_webview);
		assertEquals("http://127.0.0.1:1/about", shadowOf(page).getLastLoadedUrl());
	}
}
