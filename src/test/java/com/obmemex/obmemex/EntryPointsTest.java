package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Entry points that Android calls: J23 start at boot, J24 push wake-up. */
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

	/** J23: BOOT_COMPLETED starts PhoneService with the stored account, only when runservice says so. */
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
}
