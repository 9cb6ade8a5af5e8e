package com.obmemex.obmemex;

import static com.obmemex.obmemex.CallTest.idle;
import static com.obmemex.obmemex.CallTest.started;
import static com.obmemex.obmemex.ChatTest.chatFile;
import static com.obmemex.obmemex.ChatTest.open;
import static com.obmemex.obmemex.ChatTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** How chat joins the running app: the far end's messages from the stack, the dial pad's chat button, the inbox, the settings that offer SMS and file transfer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ChatJoinsTest {

	PhoneService service;

	@Before
	public void start() throws Exception {
		service = ChatTest.startService();
		Robolectric.buildActivity(TabAct.class, new Intent().putExtra("tab", "phone")).setup();
	}

	@After
	public void stop() {
		service.onDestroy();
	}

	static Intent chatButton(String number) {
		PhoneFragment.instance.numberInput.setText(number);
		PhoneFragment.instance.getView().findViewById(R.id.btnchat).performClick();
		return started();
	}

	@Test
	public void farEndChatShowsInTheOpenChatElseIsKeptCountedAndNotified() {
		ActivityController<Chat> controller = open(chatButton("bob"));
		service.onEvents("CHAT,bob,hi, there");
		assertTrue(rows(controller.get()).get(0).contains("text=hi, there"));

		// no chat open: kept after what the chat wrote, counted as new, notified (the notification opens the inbox)
		controller.pause();
		service.onEvents("CHAT,bob,one\r\nCHAT,bob,two");
		List<String> kept = new ArrayList<String>();
		for (List<String> row : CommonGui.readListFromFile(chatFile("bob"))) kept.add(row.get(2));
		assertEquals("[hi, there, one, two]", kept.toString());
		assertEquals(Integer.valueOf(2), PhoneService.presenceIndex.get("bob"));
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(PhoneService.CHAT_NOTIFICATION_ID);
		assertEquals("2 new messages", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ChatInboxList.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// back in the chat (screen on again): the history shows, and the next message adds to it
		controller.resume();
		service.onEvents("CHAT,bob,three");
		assertEquals(4, rows(controller.get()).size());
		controller.pause();
		assertEquals(4, CommonGui.readListFromFile(chatFile("bob")).size());

		// opening the chat takes the notification and the count away
		open(new Intent(service, Chat.class).putExtra("action", "chat").putExtra("tofrom", "bob").putExtra("message", ""));
		assertNull(shadowOf(nm).getNotification(PhoneService.CHAT_NOTIFICATION_ID));
		assertNull(PhoneService.presenceIndex.get("bob"));
	}

	@Test
	public void chatButtonOpensTheInboxOrTheChoiceOfChatAndSms() {
		// no number: the message inbox with each conversation's new messages
		Chat.saveMissedChat("chat", "carol", "", "hello", "");
		Intent inbox = chatButton("");
		assertEquals(ChatInboxList.class.getName(), inbox.getComponent().getClassName());
		ChatInboxList list = Robolectric.buildActivity(ChatInboxList.class, inbox).setup().get();
		idle(100);
		assertTrue(rows(list).get(0).contains("name=carol") && rows(list).get(0).contains("(1 new)"));

		// an SMS provider set and chatsms asking: chat or SMS is chosen for a phone number (a name goes by chat)
		CommonGui.getInstance().saveParameter("sms_uri", "http://127.0.0.1:9/sms?to=[NUMBER2]");
		CommonGui.getInstance().saveParameter("chatsms", "0");
		SettingsCache.refreshCache("ChatJoinsTest");
		assertEquals("chat", chatButton("bob").getStringExtra("action"));
		assertNull(chatButton("+3630555"));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_sms).performClick();
		Intent sms = started();
		assertEquals("sms +3630555", sms.getStringExtra("action") + " " + sms.getStringExtra("tofrom"));
	}

	@Test
	public void smsAndFileTransferAreOfferedWhereTheirAddressesAreSet() {
		// the call-log details send SMS once an SMS URI is set (chatsms 1: SMS only)
		CommonGui.getInstance().saveParameter("sms_uri", "http://127.0.0.1:9/sms?to=[NUMBER2]");
		CommonGui.getInstance().saveParameter("chatsms", "1");
		SettingsCache.refreshCache("ChatJoinsTest");
		CallLogDetails details = Robolectric.buildActivity(CallLogDetails.class, new Intent().putExtra("name", "4444")
				.putExtra("number", "4444").putExtra("date", "2026-12-13 10:00").putExtra("type", "0")).setup().get();
		details.findViewById(R.id.layout_message).performClick();
		assertEquals("sms", started().getStringExtra("action"));

		// the chat menu offers file transfer once the engine has an upload URL (the voicerecupload setting)
		Chat chat = open(new Intent(service, Chat.class).putExtra("action", "chat").putExtra("tofrom", "4444").putExtra("message", "")).get();
		RoboMenu menu = new RoboMenu(chat);
		chat.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(chat.fileItemId));
		PhoneService.getSipStack().setVoiceRecUpload("http://127.0.0.1:9/up/FILENAME");
		chat.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(chat.fileItemId) != null);
	}
}
