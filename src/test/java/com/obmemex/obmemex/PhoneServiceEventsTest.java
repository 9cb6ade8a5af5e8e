package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * From the stack's side: the call events that CallSession puts in the engine's queue, as the
 * stack's poll hands them to PhoneService (the licence in force makes the poll refuse, so the test
 * hands the queue over itself).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class PhoneServiceEventsTest {

	PhoneService service;
	PhoneCore engine;

	@Before
	public void start() {
		CommonGui.settings.clear();
		PhoneService.callLog.clear();
		Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");
		service = Robolectric.buildService(PhoneService.class).create().startCommand(0, 1).get();
		engine = service.sipStack.core.engine;
	}

	@After
	public void stop() {
		PhoneService.isSpeaking = false;
		service.onDestroy();
	}

	/** The stack reports an event (CallSession.setState's STATUS line) and PhoneService takes the queue. */
	void stack(String event) {
		engine.sendEvent(event);
		assertEquals("ERROR, enter your key first", service.sipStack.core.poll());
		service.onEvents(engine.eventQueue.toString());
		engine.eventQueue.setLength(0);
		idle(500);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Call ringIn() {
		stack("STATUS,1,Incoming...,4444");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Call.class.getName(), intent.getComponent().getClassName());
		assertEquals("incomming", intent.getStringExtra("type"));
		assertEquals("4444", intent.getStringExtra("number"));
		Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
		idle(500);
		return call;
	}

	static String text(Call call, int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}

	@Test
	public void missedIncomingCall() {
		Call call = ringIn();
		stack("STATUS,1,Call Failed (408 Request Timeout),4444");
		assertEquals("Call Failed (408 Request Timeout)", text(call, R.id.status));
		assertTrue(call.isFinishing());
		assertEquals("4444", PhoneService.callLog.get(0).get(1));
		assertEquals("2", PhoneService.callLog.get(0).get(3));
	}

	@Test
	public void answeredIncomingCallShowsItsRunningTime() {
		Call call = ringIn();
		stack("STATUS,1,Speaking,4444");
		assertEquals("Speaking", text(call, R.id.status));
		PhoneService.lastCallStartTime -= 65000; // the call has run 65 s (the service's clock is the wall clock)
		idle(1000);
		assertEquals(" 1:05", text(call, R.id.time));
		stack("STATUS,1,Call Finished,4444");
		assertEquals("1", PhoneService.callLog.get(0).get(3));
		assertEquals("65", PhoneService.callLog.get(0).get(4));
		assertTrue(call.isFinishing());
	}
}
