package com.obmemex.obmemex;

import static com.obmemex.obmemex.CallTest.idle;
import static com.obmemex.obmemex.CallTest.started;
import static com.obmemex.obmemex.CallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Chat and SMS with one party, the message inbox; the history files, new-message counters and the SMS request underneath. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ChatTest {

	PhoneService service;

	@Before
	public void start() throws Exception {
		service = startService();
	}

	/** A fresh app's service with alice as its user, no presence and no new-message counts; tasks run at once. */
	static PhoneService startService() throws Exception {
		ScreensTest.freshCommonGui();
		Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PhoneService service = Robolectric.buildService(PhoneService.class).create().startCommand(0, 1).get();
		PhoneService.currentUser = "alice";
		PhoneService.presenceIndex.clear();
		PhoneService.missedSmsCounts.clear();
		return service;
	}

	@After
	public void stop() {
		service.onDestroy();
	}

	static ActivityController<Chat> open(Intent intent) {
		ActivityController<Chat> c = Robolectric.buildActivity(Chat.class, intent).setup();
		idle(200);
		return c;
	}

	static List<String> rows(android.app.ListActivity screen) {
		ListView list = screen.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
		return rows;
	}

	static String chatFile(String number) {
		return "chata___alice___" + number + ".txt";
	}

	@Test
	public void chatFromTheDialPad() {
		Robolectric.buildActivity(TabAct.class, new Intent().putExtra("tab", "phone")).setup();
		PhoneFragment.instance.numberInput.setText("4444");
		// no SMS URI: the dial pad's chat button opens the chat
		PhoneFragment.instance.getView().findViewById(R.id.btnchat).performClick();
		ActivityController<Chat> controller = open(started());
		Chat chat = controller.get();
		assertEquals("4444", chat.toNumberInput.getText().toString());

		// an empty message is not sent
		chat.messageInput.setText("");
		chat.sendButton.performClick();
		assertTrue(Chat.messages.isEmpty());
		chat.messageInput.setText(" hello ");
		assertEquals("5", text(chat, R.id.char_count));
		chat.sendButton.performClick();
		// it goes out through the stack's sendChat (the stack reports the chat on line 1 to 4444)
		assertTrue(service.sipStack.core.engine.eventQueue.toString().contains("CHATREPORT,1,4444,0,"));
		assertEquals("", chat.messageInput.getText().toString());
		// the stack hands incoming events to the app only with a key: under the licence in force the poll refuses
		assertEquals("ERROR, enter your key first", service.sipStack.core.poll());
		// the far end's answer, as the open chat shows it
		chat.showIncomingChat("<b>hi</b> back");
		List<String> rows = rows(chat);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).contains("text= hello ") && rows.get(0).contains("sent_status=" + R.drawable.spacer));
		assertTrue(rows.get(1).contains("text=hi back"));

		// kept in the history file when the chat closes
		controller.pause();
		List<List<String>> kept = CommonGui.readListFromFile(chatFile("4444"));
		assertEquals(Arrays.asList("4444", " hello ", "1"), Arrays.asList(kept.get(0).get(0), kept.get(0).get(2), kept.get(0).get(4)));
		assertEquals("hi back", kept.get(1).get(2));

		// cleared on request
		chat = open(new Intent(service, Chat.class).putExtra("action", "chat").putExtra("tofrom", "4444").putExtra("message", "")).get();
		assertEquals(2, rows(chat).size());
		shadowOf(chat).clickMenuItem(chat.clearItemId);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(CommonGui.fileExists(chatFile("4444")));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void smsGoesToTheProviderUri() throws Exception {
		BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
		HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		provider.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		provider.start();
		try {
			CommonGui.getInstance().saveParameter("sipusername", "alice");
			CommonGui.getInstance().saveParameter("sms_uri", "http://127.0.0.1:" + provider.getAddress().getPort() + "/sms?from=[NUMBER]&to=[NUMBER2]&text=[MESSAGE]");
			SettingsCache.refreshCache("ChatTest");
			Chat chat = open(new Intent(service, Chat.class).putExtra("action", "sms").putExtra("tofrom", "+3630555").putExtra("message", "")).get();
			chat.messageInput.setText("see you at 8");
			chat.sendButton.performClick();
			assertEquals("/sms?from=alice&to=%2B3630555&text=see+you+at+8", requests.poll(10, TimeUnit.SECONDS));
			assertTrue(rows(chat).get(0).contains("text=see you at 8"));
		} finally {
			provider.stop(0);
		}
	}

	@Test
	public void inboxListsOpensStartsAndClears() {
		// messages arrive for conversations that are not open: kept and counted as new
		Chat.saveMissedChat("chat", "4444", "", "<i>one</i>", "");
		Chat.saveMissedChat("chat", "4444", "", "two", "");
		Chat.saveMissedChat("sms", "+3630555", "", "three", "");
		assertEquals(Integer.valueOf(2), PhoneService.presenceIndex.get("4444"));
		assertEquals(Integer.valueOf(1), PhoneService.missedSmsCounts.get("+3630555"));
		assertEquals("one", CommonGui.readListFromFile(chatFile("4444")).get(0).get(2));

		ChatInboxList inbox = Robolectric.buildActivity(ChatInboxList.class).setup().get();
		idle(100);
		List<String> rows = rows(inbox);
		rows.sort(null);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).contains("name=+3630555") && rows.get(0).contains("new_msg_count=(1 new)"));
		assertTrue(rows.get(1).contains("name=4444") && rows.get(1).contains("new_msg_count=(2 new)"));

		// opening a conversation shows it in Chat and clears its count
		int row = ChatInboxList.inboxFiles.indexOf(chatFile("4444"));
		shadowOf(inbox.getListView()).performItemClick(row);
		Intent opened = started();
		assertEquals("4444", opened.getStringExtra("tofrom"));
		assertNull(PhoneService.presenceIndex.get("4444"));
		Chat chat = open(opened).get();
		assertEquals(2, rows(chat).size());

		// a new message starts an empty chat
		inbox.findViewById(R.id.new_message).performClick();
		Intent fresh = started();
		assertEquals(Chat.class.getName(), fresh.getComponent().getClassName());
		assertEquals("", fresh.getStringExtra("tofrom"));

		// clear all
		shadowOf(inbox).clickMenuItem(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(CommonGui.fileExists(chatFile("4444")));
		assertFalse(CommonGui.fileExists("smsa___alice___+3630555.txt"));
		assertEquals(0, inbox.getListView().getAdapter().getCount());
	}

	@Test
	public void fileTransferFromTheChatMenu() throws Exception {
		BlockingQueue<String> uploads = new ArrayBlockingQueue<String>(4);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			uploads.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-caller") + ">" + exchange.getRequestHeaders().getFirst("X-called") + " " + body.contains("the file's text"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		PhoneCore.fileTransferEnabled = true;
		try {
			// the engine's upload URL, pointed at this machine
			PhoneService.getSipStack().uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/up/FILENAME";
			Chat chat = open(new Intent(service, Chat.class).putExtra("action", "chat").putExtra("tofrom", "4444").putExtra("message", "")).get();
			shadowOf(chat).clickMenuItem(chat.fileItemId);
			Intent intent = started();
			assertEquals("4444", intent.getStringExtra("destination"));
			FileTransfer transfer = Robolectric.buildActivity(FileTransfer.class, intent).setup().get();
			Intent chooser = started();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			java.io.File file = new java.io.File(transfer.getCacheDir(), "notes.txt");
			java.nio.file.Files.write(file.toPath(), "the file's text".getBytes("UTF-8"));
			shadowOf(transfer).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
			assertEquals("/up/notes.txt alice>4444 true", uploads.poll(10, TimeUnit.SECONDS));
			assertTrue(transfer.isFinishing());
		} finally {
			PhoneCore.fileTransferEnabled = false;
			server.stop(0);
		}
	}
}
