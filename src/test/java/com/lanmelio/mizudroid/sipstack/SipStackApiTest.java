package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stack as PhoneService drives it: SipStackApi -> SipApi -> WebPhoneMainThread. */
@RunWith(RobolectricTestRunner.class)
public class SipStackApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SipStackApi stack;

    @After
    public void stopStack() {
        if (stack != null) stack.stopStack(true);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The stack as PhoneService starts it; without a licence key the API stays closed. */
    private SipApi startedCore() {
        stack = new SipStackApi(context, null);
        assertTrue(stack.startStack());
        return stack.core;
    }

    private static boolean logged(SipApi core, String text) {
        synchronized (core.engine.logBuffer) {
            return core.engine.logBuffer.indexOf(text) >= 0;
        }
    }

    // startStack creates the API and its engine; with no licence startApi refuses to run the
    // main thread, and stopStack stops what was made
    @Test
    public void startStackCreatesTheStackAndStopStackStopsIt() throws Exception {
        final SipApi core = startedCore();
        PhoneCore engine = core.engine;
        assertNotNull(engine);
        assertSame(engine, stack.sipStack);
        await("the refusal", () -> logged(core, "api not allowed"));
        assertNull(core.eventPublisher);

        stack.stopStack(false);
        assertTrue(engine.stopRequested);
        assertTrue(core.chatState >= 7);
        assertNull(stack.sipStack);
    }

    // the start/stop order: the main thread runs the SettingsLoader stages, a setting reaching
    // the engine, then its loop, and on stop leaves the loop for stop2's teardown
    @Test
    public void mainThreadConfiguresRunsAndTearsDownInOrder() throws Exception {
        final SipApi core = startedCore();
        PhoneCore engine = core.engine;
        engine.setParameter("serveraddress", "127.0.0.1:5062", false, 0);
        engine.setParameter("loglevel", "5", false, 0);
        WebPhoneMainThread main = new WebPhoneMainThread(core);
        core.eventPublisher = main;
        main.start();
        await("the main loop", () -> core.chatState >= 5);
        assertEquals("SettingsLoader ran all its stages", 2, core.initStage);
        assertEquals(5, engine.logLevel);
        assertEquals("127.0.0.1:5062", core.server);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        core.stop(0);
        main.join(30000);
        assertFalse(main.isAlive());
        assertEquals("stop2 ran after the loop", 11, core.chatState);
        assertTrue(engine.stopRequested);
        assertNull("stop2 dropped the engine and the call session", core.engine);
        assertNull(core.callManager);
    }

    // the rule processTick rests on: queued work waits while the engine is stopped
    @Test
    public void processTickKeepsQueuedCallsUntilTheEngineIsActive() throws Exception {
        SipApi core = startedCore();
        core.pendingCallNumber = "100";
        core.engine.setActive(false);
        assertFalse(core.processTick());
        assertEquals("100", core.pendingCallNumber);

        core.engine.setActive(true);
        assertTrue(core.processTick());
        assertEquals("", core.pendingCallNumber);
    }

    // what saveSettings stores, loadSettings reads back
    @Test
    public void saveSettingsAndLoadSettingsRoundTrip() throws Exception {
        SipApi core = startedCore();
        core.engine.presenceUserList = "alice,bob";
        core.engine.blfUserList = "carol";
        core.saveSettings();
        core.engine.presenceUserList = "";
        core.engine.blfUserList = "";
        core.loadSettings();
        assertEquals("alice,bob", core.engine.presenceUserList);
        assertEquals("carol", core.engine.blfUserList);
    }

    // the log goes through LoggerThread; push settings are stored and read back
    @Test
    public void logAndPushSettings() throws Exception {
        final SipApi core = startedCore();
        core.log(1, "EVENT,sipapi test line");
        await("the log", () -> logged(core, "sipapi test line"));

        assertTrue(stack.setPushNotifications(2, "client-1", "com.obmemex.obmemex", ""));
        assertEquals(2, stack.getPushNotificationsEx());
        core.saveSettings();
        PhoneCore.fcmClientId = "";
        core.loadSettings();
        assertEquals("client-1", PhoneCore.fcmClientId);
    }

    // the licence calls reach the licence check through AsyncWorker, which refuses the key
    @Test
    public void licenceCallsRunTheCheckWhichRefuses() throws Exception {
        final SipApi core = startedCore();
        int level = PhoneCore.licenseLevel;
        assertTrue(core.enterLicenseKey("ABCD-1234"));
        await("the licence check", () -> core.engine.isLicenseBlocked());
        assertEquals("ABCD-1234", core.engine.licCheckRequest);
        assertEquals(level, PhoneCore.licenseLevel);
        assertFalse(PhoneCore.checkLicense());
        assertEquals("lcexpanswerx: " + PhoneCore.LICENSE_REFUSED + "j", core.getLicenseExpiry());
        assertTrue(core.canShowLicenseInput());
    }
}
