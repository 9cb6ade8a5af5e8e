package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipStackApi;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Entry points that Android calls: start at boot, push wake-up. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

	Application app;
	CommonGui cg;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		cg = ScreensTest.freshCommonGui();
		PhoneService.isServiceRunning = false;
		PhoneService.instance = null;
	}

	/** BOOT_COMPLETED starts PhoneService with the stored account, only when runservice says so. */
	@Test
	public void bootStartsServiceOnlyWhenRunserviceIsSet() throws Exception {
		cg.saveParameter("sipusername", "erin_5");
		cg.saveParameter("password", "pw-4321");
		cg.saveParameter("runservice", "false");
		CommonGui.writeHashMapToFile(cg.getActiveAccSettingsFileName());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		cg.saveParameter("runservice", "true");
		CommonGui.writeHashMapToFile(cg.getActiveAccSettingsFileName());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PhoneService.class.getName(), service.getComponent().getClassName());
		assertEquals("erin_5", service.getStringExtra("sipusername"));
		// the password goes as it is stored, encoded
		assertEquals("pw-4321", cg.decryptString(service.getStringExtra("password"), "34"));
	}

	static RemoteMessage push(String ntype) {
		Bundle data = new Bundle();
		data.putString("ntype", ntype);
		data.putString("nfrom", "3610001");
		return new RemoteMessage(data);
	}

	/** With the app not running a push opens Settings to start and register, on the tab the push names; canwakeup.dat "no" stops it. */
	@Test
	public void pushWakesAppUnlessCanWakeUpSaysNo() throws Exception {
		MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		fcm.onMessageReceived(push("1"));
		Intent wake = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.class.getName(), wake.getComponent().getClassName());
		assertEquals("startandregister", wake.getStringExtra("fcmaction"));
		assertEquals("chatinbox", wake.getStringExtra("tab"));
		fcm.onMessageReceived(push("0"));
		assertEquals("phone", shadowOf(app).getNextStartedActivity().getStringExtra("tab"));

		try (FileOutputStream out = app.openFileOutput("canwakeup.dat", 0)) { out.write("no".getBytes()); }
		fcm.onMessageReceived(push("1"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A new push token goes to the running stack (setPushNotifications). */
	@Test
	public void newTokenReachesTheStack() throws Exception {
		com.google.firebase.FirebaseApp.initializeApp(app, new com.google.firebase.FirebaseOptions.Builder()
				.setApplicationId("1:1234567890:android:0123456789abcdef").setGcmSenderId("1234567890")
				.setApiKey("AIzaSyA0123456789012345678901234567890a").setProjectId("softphone-test").build());
		// the token the instance-id service finds stored, as the host would after registering
		app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|1234567890|*",
				"{\"token\":\"push-token-1\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
		PhoneService service = Robolectric.buildService(PhoneService.class).create().get();
		service.sipStack = new SipStackApi(app, service);
		service.sipStack.startStack();
		try {
			Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
			assertEquals("push-token-1", PhoneCore.fcmClientId);
		} finally {
			service.sipStack.stopStack(true);
		}
	}
}
