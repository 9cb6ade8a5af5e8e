package com.obmemex.obmemex;

import static org.junit.Assert.assertEquals;
import static com.obmemex.obmemex.ContactsHarness.open;
import static com.obmemex.obmemex.ContactsHarness.rows;
import static com.obmemex.obmemex.ContactsHarness.started;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A contact's SIP URIs, as AddEditContact stores them (Im rows), shown in the details and the edit screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ContactSipUriTest {

	final ContactsHarness app = new ContactsHarness();

	@Before
	public void setUp() {
		app.open();
	}

	@Test
	public void sipUrisShownAndEdited() {
		AddEditContact add = open(AddEditContact.class, new Intent(app.tabAct, AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", "7777"));
		add.nameEdit.setText("Carol");
		add.addSipButton.performClick();
		add.sipEdit0.setText("carol@sip.example");
		add.saveButton.performClick();
		ContactDetails details = app.openDetails("Carol: 7777");
		assertEquals(Arrays.asList("Mobile 7777", "SIP carol@sip.example"), rows(details));
		details.findViewById(R.id.layout_call_2).performClick();
		assertEquals("carol@sip.example", started().getStringExtra("number"));
		details.findViewById(R.id.layout_edit).performClick();
		AddEditContact edit = open(AddEditContact.class, started());
		assertEquals("carol@sip.example", edit.sipEdit0.getText().toString());
	}
}
