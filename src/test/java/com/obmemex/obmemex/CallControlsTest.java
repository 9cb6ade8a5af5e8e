package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.lanmelio.mizudroid.sipstack.AudioRouteManager;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipApi;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The call screen's controls reach what they act on: the speaker and Bluetooth buttons switch the
 * AudioManager's routes, the first menu after a touch silences the stack's ring, the
 * proximity and chat settings reach the screen, and a contact picked for a conference comes
 * back to the conference.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class CallControlsTest {

	PhoneService service;
	Context context = RuntimeEnvironment.getApplication();
	AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

	/** The route manager is one per process (AudioRouteManager.create): each test starts and leaves without one. */
	static void newRouteManager() throws Exception {
		Field route = AudioRouteManager.class.getDeclaredField("instance");
		route.setAccessible(true);
		route.set(null, null);
	}

	@Before
	public void start() throws Exception {
		newRouteManager();
		CommonGui.settings.clear();
		PhoneService.callLog.clear();
		Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");
		service = Robolectric.buildService(PhoneService.class).create().startCommand(0, 1).get();
	}

	@After
	public void stop() throws Exception {
		PhoneCore.playRing = 0;
		PhoneCore.proximitySensor = 0;
		PhoneCore.hasChat = 0;
		PhoneService.isSpeaking = false;
		service.onDestroy();
		newRouteManager();
	}

	@Test
	public void speakerAndBluetoothButtonsSwitchTheAudioRoutes() {
		Call call = CallTest.open("201", "outgoing");
		call.speakerLayout.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		call.speakerLayout.performClick();
		assertFalse(audio.isSpeakerphoneOn());

		call.bluetoothLayout.performClick();
		assertFalse(audio.isBluetoothScoOn());
		// the headset's link comes up: SCO audio is routed
		context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		CallTest.idle(100);
		assertTrue(audio.isBluetoothScoOn());
		call.bluetoothLayout.performClick();
		assertFalse(audio.isBluetoothScoOn());
	}

	@Test
	public void firstMenuAfterATouchStopsTheRing() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);     // the ringstream setting's default stream
		PhoneCore.playRing = 2;
		SipApi api = service.sipStack.core;
		Field player = SipApi.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		api.engine.ringRequest = 1;     // as the line table asks for an incoming call
		api.processTick();
		assertTrue(((MediaPlayer) player.get(api)).isPlaying());

		Call call = CallTest.open("201", "incomming");
		call.onUserInteraction();
		CallTest.menu(call);
		api.processTick();
		assertNull(player.get(api));
		// a ring asked again within the next seconds stays silent
		api.engine.ringRequest = 1;
		api.processTick();
		assertNull(player.get(api));
	}

	@Test
	public void contactPickedForAConferenceReturnsToTheConference() {
		Call call = CallTest.open("201234567", "outgoing");
		shadowOf(call).clickMenuItem(0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.conference_pick_contact).performClick();
		Intent pick = CallTest.started();
		assertEquals("com.obmemex.obmemex.ContactsFragment", pick.getComponent().getClassName());
		assertEquals("conference", PhoneService.lastNotice);     // ContactsFragment answers with conference_number
		shadowOf(call).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("conference_number", "888"));
		assertEquals("888", CallTest.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.number_conference));
	}

	@Test
	public void softwareProximitySettingWatchesTheSensor() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		PhoneCore.proximitySensor = 1;     // the proximitysensor setting: Software
		Call call = CallTest.open("201", "outgoing");
		assertTrue(shadowOf(sensors).hasListener(call));
	}

	@Test
	public void chatButtonFollowsTheHaschatSetting() {
		PhoneService.isSpeaking = true;
		CommonGui.getInstance().saveParameter("callfunctionsbtnusage", "0,0,0,0,0,0,0,9,0");     // chat used most
		PhoneCore.hasChat = 1;     // the haschat setting as SettingsLoader reads it
		Call call = CallTest.open("201", "outgoing");
		assertNotNull(call.findViewById(R.id.call_functions_layout).findViewById(R.id.chat));
	}
}
