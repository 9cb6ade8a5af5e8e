package com.obmemex.obmemex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The SMS check after NewUserReg created an account on a server with SMS verification: the
 * server's answer to the create request (extra smsverify_answer) holds the code it sent by SMS.
 * The user types that code; when it is one of the answer's words the new account's username and
 * password (extras, which NewUserReg did not store) are saved and the screen closes.
 */
public class SmsCodeVerify extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String username = extra("username"), password = extra("password"), answer = extra("smsverify_answer");
		setTitle(getResources().getString(R.string.sms_code_verify_title));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(this);
		label.setText(getResources().getString(R.string.sms_code_verify_label));
		final EditText code = new EditText(this);
		code.setHint(getResources().getString(R.string.sms_verification_hint));
		Button ok = new Button(this);
		ok.setText(getResources().getString(R.string.btn_ok));
		layout.addView(label);
		layout.addView(code);
		layout.addView(ok);
		setContentView(layout);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String typed = code.getText().toString().trim();
				if (typed.length() <= 0 || !java.util.Arrays.asList(answer.split("[^A-Za-z0-9]+")).contains(typed))
				{
					Toast.makeText(SmsCodeVerify.this, getResources().getString(R.string.sms_verification_error1), Toast.LENGTH_LONG).show();
					return;
				}
				CommonGui.getInstance().log(3, "EVENT, SmsCodeVerify code accepted for " + username);
				CommonGui.getInstance().saveParameter("sipusername", username);
				CommonGui.getInstance().saveParameter("password", password);
				if (Settings.instance != null) { Settings.saveParameter("sipusername", username); Settings.saveParameter("password", password); }
				finish();
			}
		});
	}

	private String extra(String name)
	{
		String value = getIntent().getStringExtra(name);
		return value == null ? "" : value;
	}
}
