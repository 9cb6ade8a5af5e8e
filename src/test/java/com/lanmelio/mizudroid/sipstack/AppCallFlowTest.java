package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.obmemex.Call;
import com.obmemex.obmemex.CommonGui;
import com.obmemex.obmemex.PhoneFragment;
import com.obmemex.obmemex.PhoneService;
import com.obmemex.obmemex.R;
import com.obmemex.obmemex.Settings;
import com.obmemex.obmemex.ShadowSdkSandboxActivityAuthority;
import com.obmemex.obmemex.TabAct;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The call jobs as the running app joins them, against kamailio on loopback: the launcher's login
 * as alice, registration shown on the tabs, a call to bob from the dial pad and one from bob, with
 * the call screen fed by PhoneService's poll of the stack. The licence stays in force in the app;
 * the test alone opens its gates on the started engine (see open()).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AppCallFlowTest {

    final Application app = RuntimeEnvironment.getApplication();
    PhoneService service;
    CallSession bob;

    @BeforeClass
    public static void server() throws Exception {
        Kamailio.start();
    }

    @AfterClass
    public static void serverStop() throws Exception {
        Kamailio.stop();
    }

    @Before
    public void loginAndRegister() throws Exception {
        java.lang.reflect.Field gui = CommonGui.class.getDeclaredField("instance");      // a fresh app: no settings of an earlier test
        gui.setAccessible(true);
        gui.set(null, null);
        CommonGui.settings.clear();
        CommonGui.settingsCache.clear();
        CommonGui.accounts.clear();
        PhoneService.callLog.clear();
        PhoneCore.serverFieldVisible = true;      // the brand shows the server field on the login form
        Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");

        // the launcher starts the service and its stack; the licence refuses the stack until the test opens its gates
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Settings settings = Robolectric.buildActivity(Settings.class, launch).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(PhoneService.class, started).create().startCommand(0, 1).get();
        open(service.sipStack.core.engine);

        CommonGui.getInstance().saveParameter("webrtcserveraddress", "http://127.0.0.1:9/webphone/");      // the provider's web phone (video)
        // the login form, saved as the user does: the service starts the stack with it
        ((EditText) settings.findViewById(R.id.login_srv)).setText("127.0.0.1:" + Kamailio.PORT);
        ((EditText) settings.findViewById(R.id.login_username)).setText("alice");
        ((EditText) settings.findViewById(R.id.login_password)).setText("alicepw");
        settings.findViewById(R.id.login_save_settings).performClick();
        await(settings::isFinishing);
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
    }

    @After
    public void stop() {
        PhoneCore.licenseLevel = 0;
        PhoneCore.serverFieldVisible = false;
        Call.videoActive = false;
        PhoneCore.videoEnabled = false;
        PhoneCore.webRtcServerAddress = "";
        PhoneService.isSpeaking = false;      // the web page's hang-up does not reach the stack
        if (bob != null) {
            bob.engine.registerInterval = 0;
            bob.stop();
        }
        if (service != null) service.onDestroy();
    }

    /** Runs the main looper (PhoneService's poll each second) until done holds. */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Call call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    @Test
    public void dialPadCallToBobRingsIsAnsweredAndHungUp() throws Exception {
        PhoneFragment.instance.getView().<EditText>findViewById(R.id.phonenumber).setText("bob");
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        final Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
        await(() -> text(call, R.id.otherparty_number).equals("bob"));

        await(() -> bob.hasIncomingCall(false));
        await(() -> text(call, R.id.status).equals("Ringing"));
        final CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        await(() -> text(call, R.id.status).equals("Speaking"));

        call.findViewById(R.id.hangup).performClick();
        await(() -> in.state == 16);
        await(call::isFinishing);
        assertEquals("bob", PhoneService.callLog.get(0).get(1));
        assertEquals("0", PhoneService.callLog.get(0).get(3));
    }

    @Test
    public void bobCallsAliceWhoAcceptsAndHangsUp() throws Exception {
        final CallLine out = bob.call(0, "alice");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Call.class.getName(), intent.getComponent().getClassName());
        assertEquals("incomming", intent.getStringExtra("type"));
        assertEquals("bob", intent.getStringExtra("number"));
        final Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
        await(() -> text(call, R.id.otherparty_number).equals("bob"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.incoming_layout).getVisibility());

        call.findViewById(R.id.accept).performClick();
        await(() -> out.state == 12);
        await(() -> text(call, R.id.status).equals("Speaking"));

        call.findViewById(R.id.hangup).performClick();
        await(() -> out.state == 16);
        await(() -> PhoneService.callLog.size() > 0 && "1".equals(PhoneService.callLog.get(0).get(3)));      // answered, as the stack reported its end
        assertEquals("bob", PhoneService.callLog.get(0).get(1));
        assertTrue(call.isFinishing());
    }

    /** A call from the dial pad to bob, answered; the menu's add video (item 7) turns the call layout to video; hang-up ends the call. */
    @Test
    public void dialPadCallAddsVideoFromTheMenuAndHangsUp() throws Exception {
        PhoneFragment.instance.getView().<EditText>findViewById(R.id.phonenumber).setText("bob");
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        final Call call = Robolectric.buildActivity(Call.class, shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> bob.hasIncomingCall(false));
        final CallLine in = bob.getIncomingLeg(-1);
        assertTrue(bob.command(2, null, in.lineNumber, "", ""));
        await(() -> text(call, R.id.status).equals("Speaking"));

        assertTrue(shadowOf(call).clickMenuItem(7));
        assertTrue(Call.videoActive);
        assertEquals(View.VISIBLE, call.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.contact_details).getVisibility());
        assertTrue(call.findViewById(R.id.camera_preview) instanceof com.obmemex.obmemex.VideoPreview);      // it shows once the recorder's local socket pair exists: Robolectric makes none

        call.findViewById(R.id.hangup).performClick();
        await(() -> in.state == 16);
        await(call::isFinishing);
    }

    /** Video from a call-log entry: WebrtcBrowser opens the web phone's page that getVideoCallUrl builds; the page's events reach the service through the stack; its hang-up closes the browser. */
    @Test
    public void callLogVideoOpensTheWebPhonePageUntilItsHangup() throws Exception {
        PhoneCore.videoEnabled = true;      // the video entries show once the stack has placed a (licensed) video call
        PhoneService.addCallLog("bob", "bob", "0");
        ((android.widget.TabHost) TabAct.instance.findViewById(android.R.id.tabhost)).setCurrentTabByTag("callog");
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = com.obmemex.obmemex.CallLogFragment.currentFragment.getListView();
        list.performItemClick(list, 0, 0);
        Activity details = Robolectric.buildActivity(com.obmemex.obmemex.CallLogDetails.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(details).clickMenuItem(4));      // its video menu item
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:9/webphone/?callto=bob", intent.getStringExtra("url"));
        final Activity browser = Robolectric.buildActivity(com.obmemex.obmemex.WebrtcBrowser.class, intent).setup().get();
        android.webkit.WebView web = browser.findViewById(R.id.webrtc_browser_webview);
        assertEquals("http://127.0.0.1:9/webphone/?callto=bob", shadowOf(web).getLastLoadedUrl());

        // the page's JavaScript (Robolectric runs none) places the call over WebRTC and reports to the bridge
        PhoneCore.currentInstance = service.sipStack.core.engine;      // the app's one engine (bob's stack took the name)
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidWebphoneJsInterface");
        java.lang.reflect.Method events = bridge.getClass().getMethod("jstoandroidEvents", String.class);
        events.setAccessible(true);
        events.invoke(bridge, "STATUS,1,Speaking,bob");
        await(() -> PhoneService.isSpeaking);
        events.invoke(bridge, "[HANGUP]_bob");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(browser.isFinishing());
    }
}
