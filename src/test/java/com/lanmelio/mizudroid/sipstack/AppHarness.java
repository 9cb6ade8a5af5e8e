package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.PhoneService;
import com.obmemex.obmemex.R;
import com.obmemex.obmemex.ScreensTest;
import com.obmemex.obmemex.Settings;
import com.obmemex.obmemex.TabAct;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as the launcher starts it, for the tests that run jobs from the app's start against
 * kamailio on loopback: alice logs in on the login form and registers, bob is a second stack. The
 * licence stays in force in the app; the test alone opens its gates on the started engine (open()).
 */
abstract class AppHarness extends KamailioHarness {

    final Application app = RuntimeEnvironment.getApplication();
    PhoneService service;
    CallSession bob;

    /** A fresh app from the launcher, logged in as alice and registered, and bob registered; settings (name, value, ...) are saved before the login. */
    void startAppAndLogIn(String... settings) throws Exception {
        ScreensTest.freshCommonGui();      // a fresh app: no settings of an earlier test
        CommonGui.settingsCache.clear();
        PhoneService.callLog.clear();
        Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");

        // the launcher starts the service and its stack; the licence refuses the stack until the test opens its gates
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Settings login = Robolectric.buildActivity(Settings.class, launch).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(PhoneService.class, started).create().startCommand(0, 1).get();
        open(service.sipStack.core.engine);
        for (int i = 0; i + 1 < settings.length; i += 2) CommonGui.getInstance().saveParameter(settings[i], settings[i + 1]);

        // the login form, saved as the user does: the service starts the stack with it
        ((EditText) login.findViewById(R.id.login_srv)).setText("127.0.0.1:" + Kamailio.PORT);
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("alicepw");
        login.findViewById(R.id.login_save_settings).performClick();
        await(login::isFinishing);
        Intent tabs = shadowOf(app).getNextStartedActivity();
        assertEquals(TabAct.class.getName(), tabs.getComponent().getClassName());
        final TabAct tabAct = Robolectric.buildActivity(TabAct.class, tabs).setup().get();
        await(() -> "Registered".equals(((TextView) tabAct.findViewById(R.id.status)).getText().toString()));

        bob = SipRulesTest.stack("bob");
        bob.start();
        bob.command(5, null, 1, "", "");
        await(() -> bob.state == 2);
    }

    /** The test's own pass of the licence gates (main code never sets these). */
    static void open(PhoneCore engine) {
        PhoneCore.licenseLevel = 50;
        engine.accessLevel = 50;
        engine.keyRequired = false;
        engine.licenseCheckTime = PhoneCore.now();      // the trial period counts from the last check
        PhoneCore.voiceRecordLicense = 1;
    }

    @After
    public void stopApp() {
        PhoneCore.licenseLevel = 0;
        PhoneCore.voiceRecordLicense = 0;
        if (bob != null) {
            bob.engine.registerInterval = 0;
            bob.stop();
        }
        if (service != null) service.onDestroy();
    }

    /** Runs the main looper (PhoneService's poll each second) until done holds. */
    static void await(BooleanSupplier done) throws Exception {
        await(null, done);
    }

    static void await(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(what, done.getAsBoolean());
    }
}
