package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import provider.AccountServer;

/** New-user registration against the account server's stand-in, and the SMS code check. */
@RunWith(RobolectricTestRunner.class)
public class NewUserRegTest {

	AccountServer server;
	CommonGui cg;

	@Before
	public void setUp() throws Exception {
		cg = ScreensTest.freshCommonGui();
		server = new AccountServer(0);
		PhoneCore.brandId = 0;
		PhoneCore.smsVerifyUri = "";
		PhoneCore.newUserFormFieldsUri = "";
		PhoneCore.newUserUri = "";
		PhoneCore.newUserDidUri = "";
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		PhoneService.isSipStackRestartPending = false;
	}

	String base() {
		return "http://127.0.0.1:" + server.port();
	}

	static void type(NewUserReg reg, int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	/** Form to account: the template's fields reach the server, which texts a code; SmsCodeVerify refuses a wrong code and confirms the sent one. */
	@Test
	public void formCreatesAccountAndSmsCodeConfirmsIt() throws Exception {
		cg.saveParameter("new_user_reg_uri", base() + "/newuser?username=USERNAME&password=PASSWORD&email=MAIL&phone=PHONE");
		PhoneCore.smsVerifyUri = base() + "/verify";
		final NewUserReg reg = Robolectric.buildActivity(NewUserReg.class).setup().get();
		type(reg, R.id.username, "alice_1");
		type(reg, R.id.password, "pw-1234");
		type(reg, R.id.email, "alice@example.org");
		type(reg, R.id.phone_number, "+3612345");
		reg.findViewById(R.id.create).performClick();

		// a request thread left from another test may finish the screen first: wait until it has started SmsCodeVerify too
		assertTrue(ScreensTest.waitFor(() -> reg.isFinishing() && shadowOf(reg).peekNextStartedActivity() != null));
		String[] account = server.accounts.get("alice_1");
		assertEquals("pw-1234", account[0]);
		assertEquals("alice@example.org", account[1]);
		// with SMS verification the credentials wait for the code
		assertEquals("", cg.getParameter("sipusername"));

		Intent verify = shadowOf(reg).getNextStartedActivity();
		assertEquals(SmsCodeVerify.class.getName(), verify.getComponent().getClassName());
		assertEquals("pw-1234", verify.getStringExtra("password"));
		SmsCodeVerify check = Robolectric.buildActivity(SmsCodeVerify.class, verify).setup().get();
		EditText code = ScreensTest.findEditText(check.getWindow().getDecorView());
		code.setText("000000");
		CommonGuiTest.findButton(check.getWindow().getDecorView(), check.getString(R.string.btn_ok)).performClick();
		assertEquals(check.getString(R.string.sms_verification_error1), ShadowToast.getTextOfLatestToast());
		assertFalse(check.isFinishing());
		code.setText(server.sms.get("+3612345"));
		CommonGuiTest.findButton(check.getWindow().getDecorView(), check.getString(R.string.btn_ok)).performClick();
		assertTrue(check.isFinishing());
		assertEquals("alice_1", cg.getParameter("sipusername"));
		assertEquals("pw-1234", cg.getParameter("password"));
	}

	/** A required field left empty is refused with the code's message, and nothing is sent. */
	@Test
	public void emptyUsernameIsRefused() throws Exception {
		cg.saveParameter("new_user_reg_uri", base() + "/newuser?username=USERNAME&password=PASSWORD");
		NewUserReg reg = Robolectric.buildActivity(NewUserReg.class).setup().get();
		type(reg, R.id.password, "pw-1234");
		reg.findViewById(R.id.create).performClick();
		assertEquals(reg.getString(R.string.err_msg_4), ShadowToast.getTextOfLatestToast());
		Thread.sleep(200);
		assertTrue(server.accounts.isEmpty());
		assertFalse(reg.isFinishing());
	}

	/** The request is the template with each token replaced by the form's URL-encoded value. */
	@Test
	public void requestUriIsBuiltFromTheForm() throws Exception {
		cg.saveParameter("new_user_reg_uri", "*" + base() + "/newuser?username=[USERNAME]&password=PASSWORD&name=[NAME]&address=ADDRESS&country=COUNTRY");
		final NewUserReg reg = Robolectric.buildActivity(NewUserReg.class).setup().get();
		type(reg, R.id.username, "bob_2");
		type(reg, R.id.password, "s3cret");
		type(reg, R.id.full_name, "Bob Smith");
		type(reg, R.id.address, "1 Main St.");
		type(reg, R.id.country, "HU");
		reg.findViewById(R.id.create).performClick();
		assertEquals(base() + "/newuser?username=bob_2&password=s3cret&name=Bob+Smith&address=1+Main+St.&country=HU", NewUserReg.requestUri);
		// without SMS verification the credentials are stored at once, the name as typed
		assertEquals("Bob Smith", cg.getParameter("displayname"));
		assertEquals("bob_2", cg.getParameter("sipusername"));
		assertTrue(ScreensTest.waitFor(() -> server.accounts.containsKey("bob_2")));
	}

	/** Brand 57 creates the account with an XML-RPC createAccount call. */
	@Test
	public void xmlRpcCreateAccount() throws Exception {
		PhoneCore.brandId = 57;
		PhoneCore.newUserUri = base() + "/xmlrpc?";
		NewUserReg reg = Robolectric.buildActivity(NewUserReg.class).setup().get();
		type(reg, R.id.username, "carol_3");
		type(reg, R.id.password, "pw-5678");
		reg.findViewById(R.id.create).performClick();
		assertTrue(ScreensTest.waitFor(() -> server.accounts.containsKey("carol_3")));
		assertEquals("pw-5678", server.accounts.get("carol_3")[0]);
		assertEquals("carol_3", cg.getParameter("sipusername"));
	}

	/** Brand 53 asks for the account type; premium asks the server for three numbers, which the form then offers. */
	@Test
	public void accountTypeDialogAsksForNumbers() throws Exception {
		PhoneCore.brandId = 53;
		PhoneCore.newUserDidUri = base() + "/did?count=COUNT";
		final NewUserReg reg = Robolectric.buildActivity(NewUserReg.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.findViewById(R.id.btn_premium).performClick();
		assertTrue(reg.premiumAccount);
		// the numbers the server reserved are offered in the form
		assertTrue(ScreensTest.waitFor(() -> reg.customDidSpinner.getAdapter() != null));
		assertEquals(server.dids, java.util.Arrays.asList(reg.customDidSpinner.getAdapter().getItem(0).toString().trim(),
				reg.customDidSpinner.getAdapter().getItem(1).toString(), reg.customDidSpinner.getAdapter().getItem(2).toString()));
	}

	/** The photo: the camera writes the picture, which then goes by e-mail to the provider's address. */
	@Test
	public void photoIsMailedAfterTheCamera() throws Exception {
		cg.saveParameter("new_user_reg_uri", base() + "/newuser?username=USERNAME&password=PASSWORD&phone=PHONE");
		PhoneCore.pictureEmail = "photos@provider.example";
		NewUserReg reg = Robolectric.buildActivity(NewUserReg.class).setup().get();
		assertEquals(View.VISIBLE, reg.pictureLayout.getVisibility());
		reg.findViewById(R.id.picture).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent camera = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		shadowOf(reg).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		Intent mail = shadowOf(reg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("photos@provider.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
