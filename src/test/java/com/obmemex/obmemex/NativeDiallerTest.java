package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A number dialled in the phone's own dialler goes to the app's VoIP call or stays native. */
@RunWith(RobolectricTestRunner.class)
public class NativeDiallerTest {

	Application app;
	PhoneCore engine;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CommonGui cg = CommonGui.getInstance();
		cg.saveParameter("dialerintegration", "1");
		cg.saveParameter("nativefilterallow", "36,");
		cg.saveParameter("nativefilterblock", "3620");
		cg.saveParameter("integrateifwifionly", "false");
		SettingsCache.refreshCache("test");
		engine = new PhoneCore(app, null);
		engine.ready = true;
	}

	/** Dials natively through the manifest's receiver; returns the outgoing call's final number (null = cancelled). */
	String dial(String number) {
		final String[] result = {"unset"};
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void allowAndBlockPrefixesDecideVoip() {
		// allowed prefix at the first digit: the native call is cancelled and the chooser opens
		assertNull(dial("+36301234567"));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(NativeCall.class.getName(), chooser.getComponent().getClassName());
		assertEquals("+36301234567", chooser.getStringExtra("callednumber"));

		// a block entry wins over the allow entry; a number outside the allow list stays native too
		assertEquals("+36201234567", dial("+36201234567"));
		assertEquals("+4930123456", dial("+4930123456"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void wifiOnlyKeepsMobileDataCallsNative() {
		CommonGui.getInstance().saveParameter("integrateifwifionly", "true");
		SettingsCache.refreshCache("test");
		assertEquals("+36301234567", dial("+36301234567"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutVoipTheCallIsPlacedNativelyPastTheDisabledReceiver() {
		engine.ready = false;
		assertNull(dial("+36301234567"));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+36301234567", call.getDataString());
		ComponentName receiver = new ComponentName(app, NativeCallReceiver.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
	}

	// callback only when offline: online, the app choice opens the call screen for the number
	@Test
	public void callbackWhenOfflineCallsDirectlyOnline() {
		CommonGui.getInstance().saveParameter("callback_mode", "2");
		CommonGui.getInstance().saveParameter("callback_accessnumber", "+3611111");
		SettingsCache.refreshCache("test");
		NativeCall screen = Robolectric.buildActivity(NativeCall.class, new Intent(app, NativeCall.class).putExtra("callednumber", "+36301234567")).setup().get();
		screen.findViewById(R.id.layout_call_android).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Call.class.getName(), call.getComponent().getClassName());
		assertEquals("+36301234567", call.getStringExtra("number"));
	}
}
