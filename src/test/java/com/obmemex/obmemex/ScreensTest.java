package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17 log viewer, J19 browser, start page and splash, J20 WebRTC browser, J21 rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Activity activity;
	CommonGui cg;

	@Before
	public void setUp() {
		CommonGui.settings.clear();
		CommonGui.accounts.clear();
		cg = CommonGui.getInstance();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** J21: rate now opens the store page; remind later stores lastratedate, which holds the question back a week. */
	@Test
	public void rateNowOpensStoreAndRemindLaterWaitsAWeek() {
		cg.saveParameter("allcallcount", "12");
		cg.displayStartPage(activity, "Settings");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		CommonGuiTest.findButton(dialog.getWindow().getDecorView(), activity.getString(R.string.btn_rate)).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		assertFalse(dialog.isShowing());

		cg.displayStartPage(activity, "Settings");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		long before = System.currentTimeMillis();
		CommonGuiTest.findButton(dialog.getWindow().getDecorView(), activity.getString(R.string.btn_remind)).performClick();
		assertTrue(Long.parseLong(cg.getParameter("lastratedate")) >= before);
		assertFalse(cg.getParameter("wasrated").equals("true"));

		// within the week nothing is asked; a week and a day later the question comes back
		cg.displayStartPage(activity, "Settings");
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		cg.saveParameter("lastratedate", Long.toString(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
		cg.displayStartPage(activity, "Settings");
		assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
	}
}
