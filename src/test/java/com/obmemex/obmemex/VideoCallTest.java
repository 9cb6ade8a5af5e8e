package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.LocalSocket;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanmelio.mizudroid.sipstack.GvideoFragment;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipStackApi;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Video in the running app: the web phone's video page joined to the stack, the camera's recorder thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class VideoCallTest {

	@After
	public void reset() {
		PhoneCore.webRtcServerAddress = "";
		Call.videoActive = false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the page the video screen adds joins PhoneService's stack: the stack's call controls, as the
	// call screen calls them, reach the page's webphone_api; the SIP video call stays refused by
	// the licence; the stack's stop hangs the page up and removes it from its container
	@Test
	public void videoPageTakesTheRunningStacksCallControls() {
		CommonGui.settings.clear();
		PhoneService service = Robolectric.buildService(PhoneService.class).create().startCommand(0, 1).get();
		SipStackApi stack = service.sipStack;
		PhoneCore.webRtcServerAddress = "http://127.0.0.1:9/webphone/";
		AjvoipVideotest screen = Robolectric.buildActivity(AjvoipVideotest.class).setup().get();
		screen.findViewById(R.id.btn_video_call).performClick();
		idle();
		GvideoFragment page = (GvideoFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertSame(page, stack.videoCall);
		ShadowWebView web = shadowOf((WebView) ((ViewGroup) page.getView()).getChildAt(0));
		assertEquals("http://127.0.0.1:9/webphone/?callto=4444", web.getLastLoadedUrl());

		assertTrue(stack.setHold(true));
		idle();
		assertEquals("javascript:webphone_api.hold(true)", web.getLastLoadedUrl());
		assertTrue(stack.sendDtmf("5"));
		idle();
		assertEquals("javascript:webphone_api.dtmf(\"5\")", web.getLastLoadedUrl());
		assertTrue(stack.hangup("User Activity"));
		idle();
		assertEquals("javascript:webphone_api.hangup()", web.getLastLoadedUrl());
		assertFalse(stack.core.callEx(-1, "4444", 1));

		service.onDestroy();
		idle();
		assertEquals("javascript:webphone_api.stop()", web.getLastLoadedUrl());
		assertNull(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
		assertNull(stack.videoCall);
	}

	// the recorder thread takes what the camera's recorder writes to the local socket, one packet
	// a read, until video stops
	@Test
	public void recorderThreadReadsTheRecordersSocket() throws Exception {
		final PipedInputStream recorded = new PipedInputStream(4096);
		PipedOutputStream recorder = new PipedOutputStream(recorded);
		Call call = new Call();
		call.clientSocket = new LocalSocket() {
			@Override
			public InputStream getInputStream() {
				return recorded;
			}
		};
		Call.videoActive = true;
		VideoRecorderThread thread = new VideoRecorderThread(call);
		thread.start();
		recorder.write(new byte[300]);
		while (recorded.available() > 0) Thread.sleep(10);
		Thread.sleep(100);
		recorder.write(new byte[1400]);
		while (recorded.available() > 0) Thread.sleep(10);
		Thread.sleep(100);
		recorder.close();
		Call.videoActive = false;
		thread.join(5000);
		assertFalse(thread.isAlive());
		boolean counted = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CommonGui.LOGTAG))
			counted |= item.msg.equals("EVENT,video recorder thread finished  [2]");
		assertTrue(counted);
	}
}
