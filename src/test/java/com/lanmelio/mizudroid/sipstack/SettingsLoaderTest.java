package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingsLoader configures the stack from the settings the app stored in the engine. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLoaderTest
{
    PhoneCore engine;
    SettingsLoader loader;

    @Before
    public void engine()
    {
        Context ctx = RuntimeEnvironment.getApplication();
        PhoneCore.licenseLevel = 0; // no key: the level the engine starts with
        SipStackApi host = new SipStackApi(ctx, null);
        engine = new PhoneCore(ctx, host);
        SipApi account = new SipApi(ctx, host);
        account.engine = engine;
        loader = new SettingsLoader(account, engine);
    }

    @Test
    public void storedSettingsConfigureTheStackWithinTheLicence()
    {
        engine.saveSetting("serveraddress", "127.0.0.1:5070");
        engine.saveSetting("username", "1000");
        engine.saveSetting("maxlines", "4");
        engine.saveSetting("voicemail", "1");
        engine.saveSetting("has_video", "true");

        loader.initConfig();
        loader.resolveServerAddress();
        loader.configureTunneling();
        loader.configureCodecs();
        loader.applyCallAndAuth();

        assertEquals("127.0.0.1:5070", PhoneCore.serverAddress);
        assertEquals(4, engine.maxLines);
        // without a licence key: voicemail and video stay off
        assertEquals(0, engine.voicemail);
        assertFalse(PhoneCore.videoOn);
    }

    @Test
    public void transferAndConferenceSettingsReachTheCallControlsWithinTheLicence()
    {
        engine.saveSetting("transfertype", "5");
        engine.saveSetting("hasconference", "true");

        loader.initConfig();
        assertEquals(5, engine.transferMode);     // SipApi.transferCall: attended, the call placed first
        assertTrue(engine.conferenceAllowed);     // SipApi.conference
        loader.resolveServerAddress();
        loader.configureTunneling();
        loader.configureCodecs();
        // without a licence key both are taken away
        assertEquals(0, engine.transferMode);
        assertFalse(engine.conferenceAllowed);
    }
}
