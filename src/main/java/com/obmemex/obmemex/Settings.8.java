package com.obmemex.obmemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.HashMap;
import java.util.List;

public class Settings extends ListActivity
{
	boolean advancedMode = false;

	/**
	 * List adapter for settings rows. It applies the row selector background to each row built by
	 * SimpleAdapter.
	 */
	public static final class SettingsAdapter extends SimpleAdapter
	{
		public SettingsAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to)
		{
			super(context, data, R.layout.settings_row, from, to);
		}

		public final View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				View v = super.getView(position, convertView, parent);
				if (v != null)
				{
					LinearLayout layout = (LinearLayout) v.findViewById(R.id.settings_row_layout);
					CommonGui.getInstance().setLinearLayoutSelector(Settings.instance, layout, 3);
				}

				return v;
			}
			catch (Throwable e)
			{
				CommonGui.getInstance().logError(2, "settings SpecialAdapter getView", e);
				// On failure, the error is logged and null is returned instead of a row view.
				return null;
			}
		}
	}

	public Button firstButton = null;
	public Button actionButton = null;
	public EditText inputField = null;
	public EditText passwordField = null;
	public EditText passwordField2 = null;
	public Button actionButton2 = null;
	public LinearLayout rootLayout = null;
	public TableRow settingsRow = null;
	public String currentSettingKey = "";
	public String source = "";
	public boolean active = false;
	public TextView titleView = null;
	public static Settings instance;

	public static boolean inForeground = false;
	public int menuLevel = 20;
	boolean registering;

	public static boolean settingsChanged = false;
	public static String basicSettingKeys = "settobasefunctionality,incomingcalls,displayname,theme,ringtone,filters,callforwardonbusy,autoanswer_forward,accessnumbercalltype,runservice,enablefcm,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
	public static String settingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,chatsms,voicemailnum,callback_accessnumber,loglevel";
	public ProgressDialog progressDialog;

	String displayName;
	String email;
	String accessNumber;
	String settingOptions;
	String lastServer;
	String password;
	String brandNameKeys;

	/**
	 * Central click handler. It resolves the row's setting key, reads its cache row, and opens the
	 * editor that matches the control type.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		try
		{
			super.onListItemClick(l, v, position, id);

			// Any click marks settings as changed. This forces a save before another activity is
			// opened.
			settingsChanged = true;

			// For brands 14 and 15, the first four rows may be a "Register" link that opens the
			// brand's signup page. This does not apply when opened from the menu.
			if (position < 4 && PhoneCore.customBrand && (PhoneCore.brandId == 14 || PhoneCore.brandId == 15) && (source == null || !source.equals("frommenu")))
			{
				String url = "";
				if (PhoneCore.brandId == 14)
					url = "http://m.voiceportal.example";
				if (PhoneCore.brandId == 15)
					url = "http://portal.carrierone.example/user/registration";

				//register
				String settingText = ((TextView) v.findViewById(R.id.display_name)).getText().toString();
				if (settingText.equals("Register"))
				{
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
					return;
				}
			}

			// For brand 16, the first two rows may be "Get Password", which requests the password
			// for the entered mobile number. The username must be at least 2 characters.
			if (position < 2 && PhoneCore.customBrand && PhoneCore.brandId == 16 && (source == null || !source.equals("frommenu")))
			{
				//get password
				String settingText = ((TextView) v.findViewById(R.id.display_name)).getText().toString();
				if (settingText.equals("Get Password"))
				{
					String user = getParameter("sipusername");
					if ((user != null) && user.length() > 1)
					{
						String url = "https://mobileline.example/urlaccount.php?mobile=" + user;
						CommonGui.getInstance().parseUri(url, "", "", "", "", "Settings_mobileline_getpassword");

						showToast("Your password has been sent to " + user);
					}
					else
					{
						showToast("Please enter your mobile number as Username first.");
					}

					return;
				}
			}

			String settingText = ((TextView) v.findViewById(R.id.display_name)).getText().toString();
			// Group rows show their label in the bold view, so an empty plain label falls back to
			// it.
			if (settingText.length() <= 0)
			{
				settingText = ((TextView) v.findViewById(R.id.display_name_bold)).getText().toString();
			}

			settingText = settingText.trim();
			// The enter-settings and basic/advanced rows are labels only. They trigger navigation
			// rather than editing a value.
			if (settingText.equals(getResources().getString(R.string.sett_display_name_entersettings)))
			{
				showSettings();
				return;
			}

			if (settingText.equals(getResources().getString(R.string.sett_display_name_advancedsettings)) ||
					settingText.equals(getResources().getString(R.string.sett_display_name_basicsettings)))
			{
				toggleBasicAdvanced();
				return;
			}

			displayName = ((TextView) v.findViewById(R.id.sett_name)).getText().toString();
			synchronized (CommonGui.settingsCache)
			{
				// Cache row layout: index 0 is the current value, 1 is the control type, 2 is the
				// password slot, 3 is the option labels, and 4 is the option values. The fields
				// below keep these names as they are.
				List<String> itemList = CommonGui.settingsCache.get(displayName);

				email = itemList.get(0);
				accessNumber = itemList.get(1);
				settingOptions = itemList.get(3);
				lastServer = itemList.get(4);
				password = itemList.get(2);
			}

			// Title and help text come from resources named after the setting key. A key with no
			// matching resource ends up in the outer catch.
			String displayNameTitle = getResources().getString(getStringResId("sett_display_name_" + displayName));
			String comment = getResources().getString(getStringResId("sett_comment_" + displayName));

			if (PhoneCore.brandId == 27)
			{
				if (displayName.equals("submenu_voicequality"))
					displayNameTitle = getResources().getString(R.string.sett_display_name_submenu_media_2);

				if (displayName.equals("submenu_general"))
					displayNameTitle = getResources().getString(R.string.sett_display_name_submenu_general_2);
			}
			else if (PhoneCore.brandId == 52)
			{
				if (displayName.equals("accessnumber"))
					displayNameTitle = "Direct Call";
				else if (displayName.equals("accessnumber_mode"))
					displayNameTitle = "Direct Call mode";
			}

			if (accessNumber != null && accessNumber.length() > 0)
			{
				// Only control types 0 to 8 are handled. Any other type is ignored.
				if ((!accessNumber.equals("0")) && (!accessNumber.equals("1")) && (!accessNumber.equals("2")) && (!accessNumber.equals("3")) && (!accessNumber.equals("4")) && (!accessNumber.equals("5")) && (!accessNumber.equals("6")) && (!accessNumber.equals("7")) && (!accessNumber.equals("8")))
					return;

				String brand = getParameter("app_name");

				// Whether a key may be rebranded is a substring test against brandNameKeys. A key
				// that is part of a longer listed key also matches.
				if (PhoneCore.replaceSipNames && (brandNameKeys.indexOf(displayName) >= 0))
				{
					//SIP

					displayNameTitle = displayNameTitle.replaceAll("SIP", brand);
					comment = comment.replaceAll("SIP", brand);


					//VOIP
					displayNameTitle = displayNameTitle.replaceAll("VoIP", brand);
					comment = comment.replaceAll("VoIP", brand);
				}

				// Type 0 is a toggle. The stored "true" or "false" is flipped and written back
				// immediately, without a dialog.
				if (accessNumber.equals("0"))//enable disable
				{
					if (email.equals("true"))
					{
						email = "false";
						// Turning logging off forces loglevel 1.
						if (displayName.equals("log"))
							saveParameter("loglevel", "1");
					}
					else
					{
						email = "true";
						if (displayName.equals("log"))
						{
							// Turning logging on raises loglevel to at least 5, for example 3
							// becomes 5, and records when logging was enabled.
							int loglevel = CommonGui.parseIntFlag(getParameter("loglevel"), 5);
							if (loglevel < 5)
								loglevel = 5;
							saveParameter("loglevel", Integer.toString(loglevel));
							CommonGui.logLevel = loglevel;

							saveParameter("loglastusage", Long.toString(PhoneCore.getTimestamp()));
						}

						if (displayName.equals("androidvoicerecording"))
						{//call recording
							try
							{
								// Recording needs both storage permissions. The request is sent
								// only when at least one of them is missing, with request code 16.
								if ((ContextCompat.checkSelfPermission(MyApplication.getAppContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(MyApplication.getAppContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED))
								{
									// Should we show an explanation?
									if (ActivityCompat.shouldShowRequestPermissionRationale(instance, android.Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(instance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
									{
										// Show an explanation to the user *asynchronously* -- don't block
										// this thread waiting for the user's response! After the user
										// sees the explanation, try again to request the permission.
										Toast toast = Toast.makeText(instance, AppConstants.appName + " needs access storage to store recorded calls", Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toast.show();

										// The request is delayed 3000 ms so the explanation toast
										// is visible before the system prompt covers it.
										new Handler().postDelayed(new Runnable()
										{
											public void run()
											{
												try
												{
													ActivityCompat.requestPermissions(instance, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);

												}
												catch (Throwable e)
												{
													CommonGui.getInstance().logError(2, "call recording request permission inner run: " + Integer.toString(16), e);
												}
											}
										}, 3000);

									}
									else
									{
										// No explanation needed, we can request the permission.
										ActivityCompat.requestPermissions(instance, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);

									}

								}
							}
							catch (Throwable e)
							{
								CommonGui.getInstance().logError(3, "settings call recording storage permission request", e);
							}
						}
					}

					synchronized (CommonGui.settingsCache)
					{
						CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
					}

					// These fields hold the setting open in the current dialog. They are cleared
					// after every save so a later callback cannot write to the wrong key.
					displayName = "";
					email = "";
					accessNumber = "";
					settingOptions = "";
					lastServer = "";
					password = "";

					refreshList(position);
				}
				if (accessNumber.equals("1"))//edittext
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					alert.setMessage(comment);
					alert.setCancelable(true);

					final EditText input = new EditText(this);
					LinearLayout lay = new LinearLayout(this);
					LinearLayout.LayoutParams lay_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lay.setLayoutParams(lay_param);
					input.setLayoutParams(lay_param);
					lay.setPadding(10, 0, 10, 0);
					input.setSingleLine(true);

					if (email != null && email.length() > 0)
					{
						// Numeric values get a number keypad, except for credential fields. Those
						// can look numeric but need full text input.
						if ((!displayName.equals("password")) && (!displayName.equals("sipusername")) && (!displayName.equals("username")) && CommonGui.isInteger(email))
						{
							input.setInputType(InputType.TYPE_CLASS_NUMBER);
						}

						if (displayName.equals("password"))
						{
							String myPassword = email;
							// With encryption level 0 or below, the real password is never shown;
							// a mask is shown instead. Otherwise a value marked "encrypted__" is
							// decrypted for display.
							if (PhoneCore.encryptionLevel <= 0)
								myPassword = "*****";
							else
							{

								if (myPassword.indexOf("encrypted__") >= 0)//encrypted password
									myPassword = CommonGui.getInstance().decryptString(myPassword, "34");
							}

							input.setText(myPassword);
						}
						else
						{
							// Timeouts are stored with three extra trailing zeros and edited
							// without them. For example, a stored "60000" is shown as "60".
							if (((displayName.equals("ringtimeout")) || (displayName.equals("calltimeout"))) && (displayName.length() > 3))
								email = email.substring(0, (email.length() - 3));

							input.setText(email);
						}
					}

					if (displayName.equals("displayname"))
					{
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					}

					//put actual username and password if httpbasicauth enabled
					if (PhoneCore.httpAuthUser != null && PhoneCore.httpAuthUser.length() > 0)
					{
						if (displayName.equals("sipusername"))
						{
							String httpbasicauth_usr = getParameter("httpbasicauth_usr");
							input.setText(httpbasicauth_usr);
						}
						else if (displayName.equals("password"))
						{
							String httpbasicauth_pwd = getParameter("httpbasicauth_pwd");
							input.setText(httpbasicauth_pwd);
						}
					}

					lay.addView(input);
					alert.setView(lay);

					alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 1 ok");
							String value = input.getText().toString().trim();
							if (value == null)
							{
								refreshList(position);
								return;
							}

							// The three zeros trimmed when the dialog opened are appended again.
							// Entering "60" stores "60000".
							if ((displayName.equals("ringtimeout")) || (displayName.equals("calltimeout")))
							{
								value += "000";
							}

							email = value;

							int serverStartIndex = email.indexOf("@");
							if (displayName.equals("sipusername"))
							{
								// A leading "sip:" is removed in three letter cases. Any "@server"
								// part is split off into serveraddress_user. For example,
								// "sip:alice@host" stores username "alice" and server "host".
								if ((email.indexOf("sip:") == 0) || (email.indexOf("SIP:") == 0) || (email.indexOf("Sip:") == 0))
								{
									email = email.substring(4);
									serverStartIndex = email.indexOf("@");
								}

								// A server part is taken only when "@" is not the first character.
								// "@host" stays in the username unchanged.
								if ((serverStartIndex > 0) && (serverStartIndex < email.length()))   //contains server id
								{
									String srv = email.substring(serverStartIndex + 1);
									if ((srv != null) && (srv.length() > 0))
									{
										saveParameter("serveraddress_user", srv);
									}

									email = email.substring(0, serverStartIndex);
								}
							}

							if (displayName.equals("password"))
							{
								// Any input that still contains the mask is treated as unchanged
								// and is not saved.
								if (email.indexOf("****") >= 0)
								{
									refreshList(position);
									return;
								}
							}

							// When HTTP basic auth is active, username and password go to their
							// httpbasicauth_ keys instead of the SIP account keys.
							if (PhoneCore.httpAuthUser != null && PhoneCore.httpAuthUser.length() > 0)
							{
								//save actual username and password
								if (displayName.equals("sipusername"))
								{
									saveParameter("httpbasicauth_usr", email);
									refreshList(position);
									return;
								}
								else if (displayName.equals("password"))
								{
									saveParameter("httpbasicauth_pwd", email);
									refreshList(position);
									return;
								}
							}

							if (displayName.equals("sipusername"))
							{
								saveParameter("username", email);
							}

							if (displayName.equals("password"))
							{

							}

							if (displayName.equals("extraoption"))
							{//parse list
								parseExtraOptions(email);
							}

							synchronized (CommonGui.settingsCache)
							{
								CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
							}

							displayName = "";
							email = "";
							accessNumber = "";
							settingOptions = "";
							lastServer = "";
							password = "";

							refreshList(position);
						}
					});

					alert.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 1 cancel");

							// Cancel also restores the three trimmed zeros and writes the value
							// back. Otherwise the shortened value would be left in the cache.
							if ((displayName.equals("ringtimeout")) || (displayName.equals("calltimeout")))
							{
								email += "000";

								synchronized (CommonGui.settingsCache)
								{
									CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
								}

								displayName = "";
								email = "";
								accessNumber = "";
								settingOptions = "";
								lastServer = "";
								password = "";
							}

							dialog.cancel();
						}
					});

					final AlertDialog alertDialog = alert.create();
					input.setOnFocusChangeListener(new View.OnFocusChangeListener()
					{
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (hasFocus)
							{
								// The soft keyboard is forced open only when the field starts
								// empty.
								if ((email == null) || (email == null || email.length() <= 0))
								{
									alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}
							}
						}
					});

					input.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
							// IME "done" and a hardware Enter key-down both press OK. Returning
							// true consumes every editor action, including unrelated ones.
							if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)))
							{
								alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							}

							return true;
						}
					});

					alertDialog.setTitle(displayNameTitle);
					alertDialog.setIcon(R.drawable.dropdown);
					alertDialog.show();
				}

				if (accessNumber.equals("2"))//radiogroup single choice
				{
					String itemList = settingOptions;
					String valueList = lastServer;

					int itemCount = 0;
					String temp = itemList;

					// This counts items as commas plus one. For example, "UDP,TCP,TLS" gives 3.
					// Because indexOf must be greater than 0, a leading comma stops the count
					// early.
					while (temp.indexOf(",") > 0)
					{
						temp = temp.substring(temp.indexOf(",") + 1, temp.length());
						itemCount++;
					}
					itemCount++;

					String[] itemArray = new String[itemCount];
					String[] valueArray = new String[itemCount];

					// In advanced mode, a transport already set to 0 or 1 is limited to a
					// two-entry UDP/TCP list, whatever the stored options are.
					if (advancedMode && displayName.equals("transport") && (email != null && email.length() > 0) && (email.equals("0") || email.equals("1")))
					{//force TCP or UDP
						itemArray = new String[2];
						valueArray = new String[2];
						itemArray[0] = "UDP";
						valueArray[0] = "0";
						itemArray[1] = "TCP";
						valueArray[1] = "1";
					}
					else
					{//normal list
						// Items are cut off one comma at a time. The last item takes the
						// remainder, so a list with fewer entries than itemCount repeats its final
						// entry.
						for (int i = 0; i < itemCount; i++)
						{
							if (itemList.indexOf(",") > 0)
							{
								itemArray[i] = itemList.substring(0, itemList.indexOf(","));
								itemList = itemList.substring(itemList.indexOf(",") + 1, itemList.length());
							}
							else
							{
								itemArray[i] = itemList.substring(0, itemList.length());
							}
						}

						// Values are split the same way as items and paired by index. Both lists
						// need the same number of entries for the selection to map correctly.
						for (int i = 0; i < itemCount; i++)
						{
							if (valueList.indexOf(",") > 0)
							{
								valueArray[i] = valueList.substring(0, valueList.indexOf(","));
								valueList = valueList.substring(valueList.indexOf(",") + 1, valueList.length());
							}
							else
							{
								valueArray[i] = valueList.substring(0, valueList.length());
							}
						}
					}


					// This defaults to the first entry. An empty value, "-1", or a value not in
					// the list leaves entry 0 preselected.
					int selectedItem = 0;
					if ((email != null) && (email.length() > 0) && (!email.equals("-1")))
					{
						for (int i = 0; i < itemArray.length; i++)
						{
							if (email.equals(valueArray[i]))
							{
								selectedItem = i;
								break;
							}
						}
					}

					// The incoming-calls choice is not read from its own value. It shows "off"
					// (value 0) only when both runservice and enablefcm are 0, and "on" (value 2)
					// otherwise. If the matching value is absent, nothing is preselected.
					if (displayName.equals("incomingcalls"))
					{
						selectedItem = -1;
						int selectedItemOn = -1;
						int selectedItemOff = -1;
						for (int i = 0; i < valueArray.length; i++)
						{
							if (valueArray[i] == null)
								continue;

							if (valueArray[i].equals("2"))
								selectedItemOn = i;

							if (valueArray[i].equals("0"))
								selectedItemOff = i;
						}
						if (getParameterInt("runservice", -1) == 0 && getParameterInt("enablefcm", -1) == 0)
							selectedItem = selectedItemOff;
						else
							selectedItem = selectedItemOn;
					}

					// These two menus open with nothing selected. The value is set to "100", which
					// matches none of the preset branches below.
					if (displayName.equals("operation_mode") || displayName.equals("fine_tune"))
					{
						selectedItem = -1;
						email = "100";
					}

					AlertDialog.Builder alert = new AlertDialog.Builder(instance);
					alert.setTitle(displayNameTitle);
					alert.setIcon(R.drawable.dropdown);

					final int finalPosition = position;
					final String[] finalValueArray = valueArray;
					alert.setSingleChoiceItems(itemArray, selectedItem, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Value 2 for tunneling needs a paid build. Otherwise the upgrade
							// dialog is shown and nothing is stored.
							if (displayName.equals("usetunneling") && !isPaid() && finalValueArray[which].equals("2"))
							{
								showProVersionDialog();
							}
							else
							{
								email = finalValueArray[which];

								// Picking an entry only records it and keeps the dialog open,
								// because the return skips dismiss. The settings are applied only
								// by the reconfigure button.
								if (displayName.equals("operation_mode"))
									return;

								if (displayName.equals("fine_tune"))
									return;

								// Forward modes 2 and 5 need a busy-forward target. If none is
								// set, this jumps to the call divert submenu and opens that entry
								// automatically.
								if (displayName.equals("autoanswer_forward") && (email.equals("2") || email.equals("5")))
								{//open the call divert submenu and click on call forward on busy if it is not set yet
									String forwardonbusy = getParameter("callforwardonbusy");
									if ((forwardonbusy == null) || (forwardonbusy.trim().length() <= 0))
									{
										String name = getResources().getString(R.string.sett_display_name_callforwardonbusy);
										String breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert);

										// This switches to menu level 3, the call divert list,
										// before refreshing. The search below then looks through
										// that list's rows.
										menuLevel = CommonGui.parseIntFlag("3", 3);
										titleView.setText(breadCrumb);
										advancedMode = false;
										refreshList(0);

										//auto click on it
										try
										{
											int myPos = -1;

											// The target row is found by comparing each row's
											// visible label with the localized setting name. It
											// falls back to the bold label view when the plain one
											// is missing.
											for (int i = 0; i < l.getCount(); i++)
											{
												View listItemView = l.getAdapter().getView(i, null, null);

												if (listItemView != null)
												{
													String settingKey = "";

													TextView nameView = (TextView) listItemView.findViewById(R.id.display_name);

													if (nameView == null)
														nameView = (TextView) listItemView.findViewById(R.id.display_name_bold);

													if (nameView != null)
														settingKey = nameView.getText().toString();

													if (name.equals(settingKey))
													{
														myPos = i;
														break;
													}
												}
											}

											if (myPos >= 0)
											{
												final int clickPos = myPos;
												// The click is delayed 1000 ms so the refreshed list
												// is in place before the row is clicked.
												new Handler().postDelayed(new Runnable()
												{
													public void run()
													{
														try
														{
															l.performItemClick(l.getAdapter().getView(clickPos, null, null), clickPos, l.getAdapter().getItemId(clickPos));

														}
														catch (Throwable e)
														{
															CommonGui.getInstance().logError(2, "settings onlistitemclick special case inner handler forward", e);
														}
													}
												}, 1000);
											}
										}
										catch (Throwable e)
										{
											CommonGui.getInstance().logError(2, "settings onlistitemclick special case inner forward", e);
										}
									}
								}

								// Setting transport or media encryption to 2 opens the other one's
								// submenu. Transport leads to media encryption at level 2, and
								// media encryption leads to transport at level 1. This happens
								// only if the other one is not already 2.
								if ((displayName.equals("transport") || displayName.equals("mediaencryption")) && email.equals("2"))
								{//open the submenu of the related setting and click on it if it is not set to 2 yet
									String name = getResources().getString(R.string.sett_display_name_transport);
									String breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_sipsettings);

									menuLevel = CommonGui.parseIntFlag("1", 1);

									String activeSetting = getParameter("transport");
									if (displayName.equals("transport"))
									{
										name = getResources().getString(R.string.sett_display_name_mediaencryption);
										breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_media);
										menuLevel = CommonGui.parseIntFlag("2", 2);

										activeSetting = getParameter("mediaencryption");
									}

									// This calls equals on the stored value directly, so the
									// parameter must not be null here.
									if (!activeSetting.equals("2"))
									{
										String bCrumb = breadCrumb;
										if (PhoneCore.replaceSipNames)
											bCrumb = breadCrumb.replaceAll("SIP", getParameter("app_name"));

										titleView.setText(bCrumb);
										advancedMode = false;
										refreshList(0);

										//auto click on it
										try
										{
											int myPos = -1;

											for (int i = 0; i < l.getCount(); i++)
											{
												View listItemView = l.getAdapter().getView(i, null, null);

												if (listItemView != null)
												{
													String settingKey = "";

													TextView nameView = (TextView) listItemView.findViewById(R.id.display_name);

													if (nameView == null)
														nameView = (TextView) listItemView.findViewById(R.id.display_name_bold);

													if (nameView != null)
														settingKey = nameView.getText().toString();

													if (name.equals(settingKey))
													{
														myPos = i;
														break;
													}
												}
											}

											if (myPos >= 0)
											{
												final int clickPos = myPos;
												new Handler().postDelayed(new Runnable()
												{
													public void run()
													{
														try
														{
															l.performItemClick(l.getAdapter().getView(clickPos, null, null), clickPos, l.getAdapter().getItemId(clickPos));

														}
														catch (Throwable e)
														{
															CommonGui.getInstance().logError(2, "settings onlistitemclick special case inner handler transport-mediaenc", e);
														}
													}
												}, 1000);
											}
										}
										catch (Throwable e)
										{
											CommonGui.getInstance().logError(2, "settings onlistitemclick special case inner transport-mediaenc", e);
										}
									}
								}

								synchronized (CommonGui.settingsCache)
								{
									CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));

									if (displayName.equals("incomingcalls"))
									{//menu special cases rerun service or fcm on
										// Incoming calls 0 or 1 turns both runservice and
										// enablefcm off. Any other value turns back on whichever
										// of them was 0 by resetting it to -1.
										if (email.equals("0") || email.equals("1"))
										{//force run service and fcm off
											saveParameter("runservice", "0");
											saveParameter("enablefcm", "0");
										}
										else
										{//run service or fcm
											if (getParameterInt("runservice", -1) == 0)
											{//activate service only if disabled
												saveParameter("runservice", "-1");
											}

											if (getParameterInt("enablefcm", -1) == 0)
											{
												saveParameter("enablefcm", "-1");
											}
										}
									}
									else if (displayName.equals("runservice") || displayName.equals("enablefcm"))
									{//run service or fcm
										// Any non-zero runservice or enablefcm value switches
										// incoming calls to 2.
										if (!email.equals("0"))
										{//force incoming calls on
											saveParameter("incomingcalls", "2");
										}
									}
								}

								if (displayName.equals("rejectphoneonvoipbusy"))
								{
									try
									{
										// Rejecting phone calls while busy needs phone-state
										// access. The request uses code 15 and follows the same
										// toast-then-delay pattern as recording.
										if ((ContextCompat.checkSelfPermission(MyApplication.getAppContext(), android.Manifest.permission.READ_PHONE_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED))
										{
											// Should we show an explanation?
											if (ActivityCompat.shouldShowRequestPermissionRationale(instance, android.Manifest.permission.READ_PHONE_STATE))
											{
												// Show an explanation to the user *asynchronously* -- don't block
												// this thread waiting for the user's response! After the user
												// sees the explanation, try again to request the permission.
												Toast toast = Toast.makeText(instance, AppConstants.appName + " needs permission to access phone state", Toast.LENGTH_LONG);
												toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
												toast.show();

												new Handler().postDelayed(new Runnable()
												{
													public void run()
													{
														try
														{
															ActivityCompat.requestPermissions(instance, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 15);

														}
														catch (Throwable e)
														{
															CommonGui.getInstance().logError(2, "rejectphoneonvoipbusy request permission inner run: " + Integer.toString(15), e);
														}
													}
												}, 3000);

											}
											else
											{
												// No explanation needed, we can request the permission.
												ActivityCompat.requestPermissions(instance, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 15);

											}

										}
									}
									catch (Throwable e)
									{
										CommonGui.getInstance().logError(3, "settings rejectphoneonvoipbusy phone state permission request", e);
									}
								}


								displayName = "";
								email = "";
								accessNumber = "";
								settingOptions = "";
								lastServer = "";
								password = "";

								refreshList(finalPosition);
							}
							dialog.dismiss();
						}
					});

					if (displayName.equals("operation_mode") || displayName.equals("fine_tune"))
					{
						alert.setPositiveButton(getResources().getString(R.string.btn_reconfigure), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								String toastMsg = "";

								// "-1" means no choice was made and the cache is left untouched.
								// Any other value, including the initial "100", is written back.
								if (!email.equals("-1"))
								{
									synchronized (CommonGui.settingsCache)
									{
										CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
									}
								}

								// Each operation mode writes a fixed bundle of parameters.
								// Intervals are in the units these keys already use, for example
								// keepaliveival 28000 alongside registerinterval 120.
								if (displayName.equals("operation_mode"))
								{
									if (!email.equals("-1"))
									{
										if (email.equals("0"))
										{//adapt
											saveParameter("forcewifi", "1");
											saveParameter("keepdeviceawakeincall", "2");
											saveParameter("cpualwayspartiallock", "false");

											saveParameter("runservice", "-1");
											saveParameter("enablefcm", "1");
											saveParameter("scheduledwakeup", "1");
											saveParameter("keepaliveival", "28000");
											saveParameter("registerinterval", "120");
											saveParameter("forcereregister", "1");
											saveParameter("askoforwhitelist", "1");
											saveParameter("autorestart", "0");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Adapt);
										}
										else if (email.equals("1"))
										{//saver
											saveParameter("forcewifi", "0");
											saveParameter("keepdeviceawakeincall", "0");
											saveParameter("cpualwayspartiallock", "false");

											saveParameter("runservice", "0");
											saveParameter("enablefcm", "-1");
											saveParameter("scheduledwakeup", "0");
											saveParameter("keepaliveival", "38000");
											saveParameter("registerinterval", "300");
											saveParameter("forcereregister", "1");
											saveParameter("askoforwhitelist", "0");
											saveParameter("autorestart", "0");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Saver);
										}
										else if (email.equals("2"))
										{//running
											saveParameter("forcewifi", "4");
											saveParameter("keepdeviceawakeincall", "3");
											saveParameter("cpualwayspartiallock", "true");

											saveParameter("runservice", "2");
											saveParameter("enablefcm", "1");
											saveParameter("scheduledwakeup", "2");
											saveParameter("keepaliveival", "18000");
											saveParameter("registerinterval", "60");
											saveParameter("forcereregister", "2");
											saveParameter("askoforwhitelist", "2");
											saveParameter("autorestart", "1");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Running);
										}
									}
								}
								else if (displayName.equals("fine_tune"))
								{
									if (!email.equals("-1"))
									{
										if (email.equals("0"))
										{//adapt
											saveParameter("recaudiobuffers", "12");
											saveParameter("jittersize", "3");
											saveParameter("keepaliveival", "36000");
											saveParameter("registerinterval", "120");
											saveParameter("codecframecount", "0");
											saveParameter("aec", "1");
											saveParameter("aec2", "1");
											saveParameter("aec_orig", "-1");
											saveParameter("agc", "3");
											saveParameter("agc_orig", "1");
											saveParameter("denoise", "3");
											saveParameter("denoise_orig", "1");
											saveParameter("silencesupress", "-1");
											saveParameter("hardwaremedia", "0");
											saveParameter("vad", "0");
											saveParameter("alwaysvad", "0");

											saveParameter("codec", "-1");
											saveParameter("use_g729", "2");
											saveParameter("use_pcmu", "2");
											saveParameter("use_pcma", "1");
											saveParameter("use_opuswb", "3");
											saveParameter("use_opusuwb", "1");
											saveParameter("use_opusswb", "1");
											saveParameter("use_speexwb", "2");
											saveParameter("use_speexuwb", "1");
											saveParameter("use_gsm", "2");
											saveParameter("use_speex", "1");
											saveParameter("use_opus", "1");
											saveParameter("use_ilbc", "2");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Adapt);
										}
										else if (email.equals("1"))
										{//bandwidth
											saveParameter("recaudiobuffers", "14");
											saveParameter("jittersize", "4");
											saveParameter("keepaliveival", "48000");
											saveParameter("registerinterval", "600");
											saveParameter("codecframecount", "3");
											saveParameter("aec", "1");
											saveParameter("aec2", "1");
											saveParameter("aec_orig", "-1");
											saveParameter("agc", "3");
											saveParameter("agc_orig", "1");
											saveParameter("denoise", "3");
											saveParameter("denoise_orig", "1");
											saveParameter("silencesupress", "-1");
											saveParameter("hardwaremedia", "0");
											saveParameter("vad", "0");
											saveParameter("alwaysvad", "0");

											saveParameter("codec", "8,4,10");
											saveParameter("use_g729", "3");
											saveParameter("use_pcmu", "1");
											saveParameter("use_pcma", "1");
											saveParameter("use_opuswb", "1");
											saveParameter("use_opusuwb", "1");
											saveParameter("use_opusswb", "1");
											saveParameter("use_speexwb", "1");
											saveParameter("use_speexuwb", "1");
											saveParameter("use_gsm", "2");
											saveParameter("use_speex", "1");
											saveParameter("use_opus", "1");
											saveParameter("use_ilbc", "3");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Bandwidth);
										}
										else if (email.equals("2"))
										{//high bandwidth
											saveParameter("recaudiobuffers", "10");
											saveParameter("jittersize", "3");
											saveParameter("keepaliveival", "18000");
											saveParameter("registerinterval", "60");
											saveParameter("codecframecount", "1");
											saveParameter("aec", "1");
											saveParameter("aec2", "1");
											saveParameter("aec_orig", "-1");
											saveParameter("agc", "3");
											saveParameter("agc_orig", "1");
											saveParameter("denoise", "3");
											saveParameter("denoise_orig", "1");
											saveParameter("hardwaremedia", "2");
											saveParameter("vad", "0");
											saveParameter("alwaysvad", "0");

											saveParameter("codec", "11,6,1,2");
											saveParameter("use_g729", "2");
											saveParameter("use_pcmu", "2");
											saveParameter("use_pcma", "2");
											saveParameter("use_opuswb", "3");
											saveParameter("use_opusuwb", "1");
											saveParameter("use_opusswb", "1");
											saveParameter("use_speexwb", "3");
											saveParameter("use_speexuwb", "1");
											saveParameter("use_gsm", "1");
											saveParameter("use_speex", "1");
											saveParameter("use_opus", "1");
											saveParameter("use_ilbc", "2");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__HighBandwidth);
										}
										else if (email.equals("3"))
										{//cpu
											saveParameter("recaudiobuffers", "14");
											saveParameter("jittersize", "3");
											saveParameter("keepaliveival", "38000");
											saveParameter("registerinterval", "300");
											saveParameter("codecframecount", "2");
											saveParameter("aec", "0");
											saveParameter("aec2", "0");
											saveParameter("aec_orig", "0");
											saveParameter("agc", "0");
											saveParameter("agc_orig", "0");
											saveParameter("denoise", "0");
											saveParameter("denoise_orig", "0");
											saveParameter("silencesupress", "0");
											saveParameter("hardwaremedia", "1");
											saveParameter("vad", "1");
											saveParameter("alwaysvad", "1");

											saveParameter("codec", "1,2,3");
											saveParameter("use_g729", "1");
											saveParameter("use_pcmu", "3");
											saveParameter("use_pcma", "2");
											saveParameter("use_opuswb", "1");
											saveParameter("use_opusuwb", "1");
											saveParameter("use_opusswb", "1");
											saveParameter("use_speexwb", "1");
											saveParameter("use_speexuwb", "1");
											saveParameter("use_gsm", "2");
											saveParameter("use_speex", "1");
											saveParameter("use_opus", "1");
											saveParameter("use_ilbc", "1");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Cpu);
										}
										else if (email.equals("4"))
										{//all
											saveParameter("recaudiobuffers", "10");
											saveParameter("jittersize", "3");
											saveParameter("keepaliveival", "28000");
											saveParameter("registerinterval", "120");
											saveParameter("codecframecount", "-1");
											saveParameter("aec", "2");
											saveParameter("aec2", "2");
											saveParameter("aec_orig", "1,2,3");
											saveParameter("agc", "2");
											saveParameter("agc_orig", "3");
											saveParameter("denoise", "2");
											saveParameter("denoise_orig", "3");
											saveParameter("hardwaremedia", "2");
											saveParameter("vad", "2");
											saveParameter("alwaysvad", "2");

											saveParameter("codec", "6,11,8");
											saveParameter("use_g729", "2");
											saveParameter("use_pcmu", "2");
											saveParameter("use_pcma", "2");
											saveParameter("use_opuswb", "3");
											saveParameter("use_opusuwb", "1");
											saveParameter("use_opusswb", "1");
											saveParameter("use_speexwb", "3");
											saveParameter("use_speexuwb", "1");
											saveParameter("use_gsm", "1");
											saveParameter("use_speex", "1");
											saveParameter("use_opus", "1");
											saveParameter("use_ilbc", "1");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__All);
										}
										else if (email.equals("5"))
										{//high
											saveParameter("recaudiobuffers", "10");
											saveParameter("jittersize", "2");
											saveParameter("keepaliveival", "18000");
											saveParameter("registerinterval", "60");
											saveParameter("codecframecount", "1");
											saveParameter("aec", "2");
											saveParameter("aec2", "2");
											saveParameter("aec_orig", "1,2,3");
											saveParameter("agc", "2");
											saveParameter("agc_orig", "3");
											saveParameter("denoise", "2");
											saveParameter("denoise_orig", "3");
											saveParameter("hardwaremedia", "2");
											saveParameter("vad", "2");
											saveParameter("alwaysvad", "2");

											saveParameter("codec", "11,6,1,8");
											saveParameter("use_g729", "2");
											saveParameter("use_pcmu", "2");
											saveParameter("use_pcma", "1");
											saveParameter("use_opuswb", "3");
											saveParameter("use_opusuwb", "1");
											saveParameter("use_opusswb", "1");
											saveParameter("use_speexwb", "3");
											saveParameter("use_speexuwb", "1");
											saveParameter("use_gsm", "1");
											saveParameter("use_speex", "1");
											saveParameter("use_opus", "1");
											saveParameter("use_ilbc", "1");

											toastMsg = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__High);
										}
									}
								}

								if (toastMsg != null && toastMsg.length() > 0)
									showToast(toastMsg);

								displayName = "";
								email = "";
								accessNumber = "";
								settingOptions = "";
								lastServer = "";
								password = "";

								refreshList(finalPosition);
								dialog.dismiss();
							}
						});
					}

					alert.show();
				}


				if (accessNumber.equals("3"))//checkbox multiselect
				{
					String itemList = settingOptions;
					String valueList = lastServer;
					String selectedValues = email;

					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View dialogView = factory.inflate(R.layout.adialog_codec, (ViewGroup) findViewById(R.id.codec_root_layout));
					final String[] itemArray = itemList.split(",");
					final String[] valueArray = valueList.split(",");
					final String[] checkedItemArray = selectedValues.split(",");

					// Each slot holds a codec value string, or "" when free. A check fills the
					// first free slot and an uncheck blanks the matching slot. The array has one
					// slot per offered item, so it never grows.
					final String[] finalArray = new String[itemArray.length];
					for (int i = 0; i < finalArray.length; i++)
					{
						finalArray[i] = "";
					}

					// The stored selection is copied into the leading slots. This loop assumes
					// there are no more stored values than offered items.
					for (int i = 0; i < checkedItemArray.length; i++)
					{
						finalArray[i] = checkedItemArray[i];
					}

					Button okButton = (Button) dialogView.findViewById(R.id.btn_codec_ok);
					CommonGui.getInstance().setButtonSelector(this, okButton);

					final CheckBox optimalBox = (CheckBox) dialogView.findViewById(R.id.optimal);

					final CheckBox pcmuBox = (CheckBox) dialogView.findViewById(R.id.pcmu);
					final CheckBox pcmaBox = (CheckBox) dialogView.findViewById(R.id.pcma);
					final CheckBox gsmBox = (CheckBox) dialogView.findViewById(R.id.gsm);
					final CheckBox ilbcBox = (CheckBox) dialogView.findViewById(R.id.ilbc);
					final CheckBox speexBox = (CheckBox) dialogView.findViewById(R.id.speex);
					final CheckBox speex_wbBox = (CheckBox) dialogView.findViewById(R.id.speex_wb);
					final CheckBox opusBox = (CheckBox) dialogView.findViewById(R.id.opus);
					final CheckBox opus_wbBox = (CheckBox) dialogView.findViewById(R.id.opus_wb);
					final CheckBox opus_uwbBox = (CheckBox) dialogView.findViewById(R.id.opus_uwb);
					final CheckBox opus_swbBox = (CheckBox) dialogView.findViewById(R.id.opus_swb);
					final CheckBox g729Box = (CheckBox) dialogView.findViewById(R.id.g729);

					// A stored "-1" means optimal. All codec boxes are shown unchecked, and the
					// per-codec loop below is skipped.
					boolean retain = false;
					for (int i = 0; i < checkedItemArray.length; i++)
					{
						if (checkedItemArray[i].equals("-1"))
						{
							optimalBox.setChecked(true);
							pcmuBox.setVisibility(View.VISIBLE);
							pcmaBox.setVisibility(View.VISIBLE);
							gsmBox.setVisibility(View.VISIBLE);
							ilbcBox.setVisibility(View.VISIBLE);
							speexBox.setVisibility(View.VISIBLE);
							speex_wbBox.setVisibility(View.VISIBLE);
							opusBox.setVisibility(View.VISIBLE);
							opus_wbBox.setVisibility(View.VISIBLE);
							opus_uwbBox.setVisibility(View.VISIBLE);
							opus_swbBox.setVisibility(View.VISIBLE);
							g729Box.setVisibility(View.VISIBLE);

							pcmuBox.setChecked(false);
							pcmaBox.setChecked(false);
							gsmBox.setChecked(false);
							ilbcBox.setChecked(false);
							speexBox.setChecked(false);
							speex_wbBox.setChecked(false);
							opusBox.setChecked(false);
							opus_wbBox.setChecked(false);
							opus_uwbBox.setChecked(false);
							opus_swbBox.setChecked(false);
							g729Box.setChecked(false);

							retain = true;
							break;
						}
					}

					if (!retain)
					{
						// The loop starts at 1, so item 0 is never matched to a codec box. The
						// "-1" check above handles the optimal choice instead.
						for (int i = 1; i < itemArray.length; i++)
						{
							if (itemArray[i].equals("PCMU"))
							{
								pcmuBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("1"))
									{
										pcmuBox.setChecked(true);
										break;
									}
								}
							}

							if (itemArray[i].equals("PCMA"))
							{
								pcmaBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("2"))
									{
										pcmaBox.setChecked(true);
										break;
									}
								}
							}

							if (itemArray[i].equals("GSM"))
							{
								gsmBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("3"))
									{
										gsmBox.setChecked(true);
										break;
									}
								}
							}

							if (itemArray[i].equals("iLBC"))
							{
								ilbcBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("4"))
									{
										ilbcBox.setChecked(true);
										break;
									}
								}
							}

							if (itemArray[i].equals("SPEEX"))
							{
								speexBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("5"))
									{
										speexBox.setChecked(true);
										break;
									}
								}
							}

							if (itemArray[i].equals("SPEEX-WB"))
							{
								speex_wbBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("6"))
									{
										speex_wbBox.setChecked(true);
										break;
									}
								}
							}


							if (itemArray[i].equals(getResources().getString(R.string.codec__OPUS)))
							{
								opusBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("10"))
									{
										opusBox.setChecked(true);
										break;
									}
								}
							}

							if (itemArray[i].equals(getResources().getString(R.string.codec__OPUS_WB)))
							{
								opus_wbBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("11"))
									{
										opus_wbBox.setChecked(true);
										break;
									}
								}
							}

							if (itemArray[i].equals(getResources().getString(R.string.codec__OPUS_UWB)))
							{
								opus_uwbBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("12"))
									{
										opus_uwbBox.setChecked(true);
										break;
									}
								}
							}

							if (itemArray[i].equals(getResources().getString(R.string.codec__OPUS_SWB)))
							{
								opus_swbBox.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("13"))
									{
										opus_swbBox.setChecked(true);
										break;
									}
								}
							}


							if (itemArray[i].equals("G.729"))
							{
								g729Box.setVisibility(View.VISIBLE);
								for (int k = 0; k < checkedItemArray.length; k++)
								{
									if (checkedItemArray[k].equals("8"))
									{
										g729Box.setChecked(true);
										break;
									}
								}
							}
						}
					}


					alert.setView(dialogView);
					final AlertDialog dialog = alert.create();

					dialog.setTitle(displayNameTitle);
					dialog.setIcon(R.drawable.dropdown);

					dialog.show();

					optimalBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 2 optimal");

							if (optimalBox.isChecked())
							{
								//check opt.
								pcmuBox.setChecked(false);
								pcmaBox.setChecked(false);
								gsmBox.setChecked(false);
								ilbcBox.setChecked(false);
								speexBox.setChecked(false);
								speex_wbBox.setChecked(false);
								opusBox.setChecked(false);
								opus_wbBox.setChecked(false);
								opus_uwbBox.setChecked(false);
								opus_swbBox.setChecked(false);
								g729Box.setChecked(false);


								// Choosing optimal replaces the whole selection with the single
								// value "-1" in slot 0.
								for (int i = 0; i < finalArray.length; i++)
								{
									finalArray[i] = "";
								}
								finalArray[0] = "-1";

							}
							else
							{
								//set each checkbox by actual value
								for (int i = 0; i < finalArray.length; i++)
								{
									finalArray[i] = "";
								}

								// Unchecking optimal rebuilds the selection from a fixed default
								// set: PCMU, PCMA, GSM, and G.729 only when paid. The values come
								// from valueArray, so item and value lists must line up by index.
								int idx = 0;
								for (int i = 0; i < itemArray.length; i++)
								{
									if (itemArray[i] != null)
									{
										if (itemArray[i].equals("PCMU"))
										{
											pcmuBox.setChecked(true);

											finalArray[idx] = valueArray[i];
											idx++;
										}

										if (itemArray[i].equals("PCMA"))
										{
											pcmaBox.setChecked(true);

											finalArray[idx] = valueArray[i];
											idx++;
										}

										if (itemArray[i].equals("GSM"))
										{
											gsmBox.setChecked(true);

											finalArray[idx] = valueArray[i];
											idx++;
										}

										if (itemArray[i].equals("G.729"))
										{
											// G.729 is never added on an unpaid build. Its box is
											// forced off and the upgrade dialog is shown instead.
											if (!isPaid())
											{
												g729Box.setChecked(false);
												showProVersionDialog();
											}
											else
											{
												g729Box.setChecked(true);

												finalArray[idx] = valueArray[i];
												idx++;
											}
										}
									}
								}
							}
						}
					});

					pcmuBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 pcmu");

							if (pcmuBox.isChecked())
							{
								//check = PCMU
								optimalBox.setChecked(false);


								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add PCMU
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "1";
										break;
									}
								}
							}
							else
							{
								//remove PCMU
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("1"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					pcmaBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 4 pcma");

							if (pcmaBox.isChecked())
							{
								//check = PCMA
								optimalBox.setChecked(false);


								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add PCMA
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "2";
										break;
									}
								}
							}
							else
							{
								//remove PCMA
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("2"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					gsmBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 5 gsm");

							if (gsmBox.isChecked())
							{
								//check = GSM
								optimalBox.setChecked(false);

								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add GSM
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "3";
										break;
									}
								}
							}
							else
							{
								//remove GSM
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("3"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					ilbcBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 6 ilbc");

							if (ilbcBox.isChecked())
							{
								//check = ilbc
								optimalBox.setChecked(false);

								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add ilbc
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "4";
										break;
									}
								}
							}
							else
							{
								//remove ilbc
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("4"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					speexBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 7 speex");

							if (speexBox.isChecked())
							{
								//check = speex
								optimalBox.setChecked(false);

								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add speex
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "5";
										break;
									}
								}
							}
							else
							{
								//remove speex
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("5"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					speex_wbBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 8 speex_wb");

							if (speex_wbBox.isChecked())
							{
								//check = speex_wb
								optimalBox.setChecked(false);

								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add speex_wb
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "6";
										break;
									}
								}
							}
							else
							{
								//remove speex_wb
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("6"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					opusBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 10 opus");

							if (opusBox.isChecked())
							{
								//check = opus
								optimalBox.setChecked(false);

								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add opus
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "10";
										break;
									}
								}
							}
							else
							{
								//remove opus
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("10"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					opus_wbBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 opus wb");

							if (opus_wbBox.isChecked())
							{
								//check = opus_wb
								optimalBox.setChecked(false);

								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add opus_wb
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "11";
										break;
									}
								}
							}
							else
							{
								//remove opus_wb
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("11"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					opus_uwbBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 12 opus uwb");

							if (opus_uwbBox.isChecked())
							{
								//check = opus_uwb
								optimalBox.setChecked(false);

								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add opus_uwb
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "12";
										break;
									}
								}
							}
							else
							{
								//remove opus_uwb
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("12"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					opus_swbBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 opus swb");

							if (opus_swbBox.isChecked())
							{
								//check = opus_swb
								optimalBox.setChecked(false);

								//remove OPTIMAL
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("-1"))
									{
										finalArray[i] = "";
										break;
									}
								}

								//add opus_swb
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].length() <= 0)
									{
										finalArray[i] = "13";
										break;
									}
								}
							}
							else
							{
								//remove opus_swb
								for (int i = 0; i < finalArray.length; i++)
								{
									if (finalArray[i].equals("13"))
									{
										finalArray[i] = "";
										break;
									}
								}
							}
						}
					});

					g729Box.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 9 g729");

							// G.729 changes are ignored on an unpaid build, and the box is reset
							// to unchecked. finalArray is not touched.
							if (!isPaid())
							{
								g729Box.setChecked(false);

								//alert paid won't work on free versions
								showToast(getResources().getString(R.string.g729_notpaid));
							}
							else
							{
								if (g729Box.isChecked())
								{
									//check = g729
									optimalBox.setChecked(false);

									//remove OPTIMAL
									for (int i = 0; i < finalArray.length; i++)
									{
										if (finalArray[i].equals("-1"))
										{
											finalArray[i] = "";
											break;
										}
									}

									//add g729
									for (int i = 0; i < finalArray.length; i++)
									{
										if (finalArray[i].length() <= 0)
										{
											finalArray[i] = "8";
											break;
										}
									}
								}
								else
								{
									//remove g729
									for (int i = 0; i < finalArray.length; i++)
									{
										if (finalArray[i].equals("8"))
										{
											finalArray[i] = "";
											break;
										}
									}
								}
							}
						}
					});

					okButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 20 ok");

							//sort array
							for (int i = 0; i < finalArray.length; i++)
							{
								// This is a plain lexicographic string sort, not a numeric one.
								// Empty slots sort first, and "10" comes before "2" and "8". For
								// example, {"8","","10","2"} becomes {"","10","2","8"}, which is
								// saved as "10,2,8".
								for (int j = (i + 1); j < finalArray.length; j++)
								{
									if (finalArray[i].compareTo(finalArray[j]) > 0)
									{
										String temp = finalArray[i];
										finalArray[i] = finalArray[j];
										finalArray[j] = temp;
									}
								}
							}

							//checked array
							email = "";
							// Only non-empty slots are joined, with commas between them. A dialog
							// with nothing checked saves an empty string.
							for (int i = 0; i < finalArray.length; i++)
							{
								if (finalArray[i].length() > 0)
								{
									if (email.length() > 0)
									{
										email += ",";
										email += finalArray[i];
									}
									else
										email += finalArray[i];
								}
							}

							dialog.cancel();

							synchronized (CommonGui.settingsCache)
							{
								CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
							}

							displayName = "";
							email = "";
							accessNumber = "";
							settingOptions = "";
							lastServer = "";
							password = "";
						}
					});
				}

				if (accessNumber.equals("4"))//edittext
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					alert.setMessage(comment);
					alert.setCancelable(true);

					final EditText input = new EditText(this);
					LinearLayout lay = new LinearLayout(this);
					LinearLayout.LayoutParams lay_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lay.setLayoutParams(lay_param);
					input.setLayoutParams(lay_param);
					lay.setPadding(10, 0, 10, 0);
					input.setSingleLine(true);

					if ((email != null) && (email.length() > 0))
					{
						input.setText(email);
					}

					lay.addView(input);
					alert.setView(lay);

					alert.setPositiveButton(getResources().getString(R.string.btn_ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 ok");
									String value = input.getText().toString().trim();
									if (value != null)
									{
										email = value;
									}

									synchronized (CommonGui.settingsCache)
									{
										CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
									}

									displayName = "";
									email = "";
									accessNumber = "";
									settingOptions = "";
									lastServer = "";
									password = "";

									refreshList(position);
								}
							});

					alert.setNegativeButton(getResources().getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// User clicked cancel
									dialog.cancel();

									CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 cancel");
								}
							});

					AlertDialog dialog = alert.create();
					dialog.setTitle(displayNameTitle);
					dialog.setIcon(R.drawable.dropdown);
					dialog.show();
				}

				if (accessNumber.equals("5"))//activity
				{
					// Changes made so far are written to the active account's file before another
					// activity opens, so that activity reads the current values.
					if (settingsChanged)
					{
						settingsChanged = false;
						saveSettMapFromTemp();

						String filename = CommonGui.getInstance().getActiveAccSettingsFileName();
						CommonGui.writeHashMapToFile(filename);


						CommonGui.getInstance().logMessage("EVENT, Settings on open new activity, Settings saved to file", 5);
					}

					CommonGui.getInstance().log(4, "EVENT, settings onListItemClick start activity");

					if (displayName.equals("filters"))
					{
						Intent fp = new Intent(this, Filters.class);
						startActivity(fp);
					}
					else if (displayName.equals("accounts"))
					{
						Intent fp = new Intent(this, Accounts.class);
						startActivity(fp);
					}
				}

				// Type 6 opens a submenu by changing menuLevel and redrawing the list in place.
				// The breadcrumb title follows the change.
				if (accessNumber.equals("6"))//menu
				{
					if (displayName.equals("submenu_sipsettings"))
					{
						menuLevel = CommonGui.parseIntFlag("1", 5);
						refreshList(0);

						String breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_sipsettings);
						if (PhoneCore.replaceSipNames)
							breadCrumb = breadCrumb.replaceAll("SIP", getParameter("app_name"));
						titleView.setText(breadCrumb);
					}
					else if (displayName.equals("submenu_media"))
					{
						menuLevel = CommonGui.parseIntFlag("2", 5);
						refreshList(0);

						String breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_media);
						titleView.setText(breadCrumb);
					}
					else if (displayName.equals("submenu_video"))
					{
						menuLevel = CommonGui.parseIntFlag("8", 0);
						refreshList(0);

						String breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_video);
						titleView.setText(breadCrumb);
					}
					else if (displayName.equals("submenu_calldivert"))
					{
						menuLevel = CommonGui.parseIntFlag("3", 0);
						refreshList(0);

						String breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert);
						titleView.setText(breadCrumb);
					}
					else if (displayName.equals("submenu_general"))
					{
						menuLevel = CommonGui.parseIntFlag("4", 0);
						refreshList(0);

						String breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_general);
						titleView.setText(breadCrumb);
					}
					else if (displayName.equals("submenu_integrate"))
					{
						menuLevel = CommonGui.parseIntFlag("5", 0);
						refreshList(0);

						String breadCrumb = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_integrate);
						titleView.setText(breadCrumb);
					}
					else if (displayName.equals("submenu_advanced_artcl"))
					{
						menuLevel = 6;
						refreshList(0);
					}
				}

				if (accessNumber.equals("7"))//dropdown list
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					alert.setMessage(comment);

					// The option list's array name comes from a string resource, and the array is
					// looked up by that name. An empty array aborts without a dialog.
					String arrayResourceStr = getResources().getString(R.string.call_access_list).trim();
					int arrayResourceInt = getArrayResId(arrayResourceStr);
					String[] list = getResources().getStringArray(arrayResourceInt);
					if ((list == null) || (list.length <= 0))
					{
						return;
					}

					final String[] flagArray = new String[list.length];
					for (int i = 0; i < list.length; i++)
					{
						if ((list[i] == null) || (list[i].length() <= 0))
							continue;

						// Each entry's flag is the text before its first comma. An entry with no
						// comma uses the whole text. A "not selected" entry in the first two
						// positions maps to "".
						int commaIndex = list[i].indexOf(",");
						if (commaIndex >= 0)
						{
							flagArray[i] = list[i].substring(0, commaIndex);
						}
						else
						{//retain not found in 0 and 1 index or if not, don't replace
							if ((i <= 1) && (list[i].equals(getResources().getString(R.string.arrays_not_selected))))
								flagArray[i] = "";
							else
								flagArray[i] = list[i];
						}
					}

					LinearLayout lay = new LinearLayout(this);
					final Spinner spinner = new Spinner(this);
					LinearLayout.LayoutParams lay_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lay.setLayoutParams(lay_param);
					spinner.setLayoutParams(lay_param);
					lay.setPadding(10, 0, 10, 0);

					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(spinnerArrayAdapter);

					// An empty value or "-1" selects the first entry. Otherwise the entry whose
					// flag equals the stored value is selected.
					if ((email != null) && (email.length() > 0) && (!email.equals("-1")))//if not retain selected
					{
						for (int i = 0; i < list.length; i++)
						{
							if (email.equals(flagArray[i]))
							{
								spinner.setSelection(i);
								break;
							}
						}
					}
					else
						spinner.setSelection(0);

					for (String entry : list)
					{
						spinnerArrayAdapter.add(entry);
					}

					lay.addView(spinner);
					alert.setView(lay);
					// OK only closes the dialog. The value is saved when a spinner item is picked.
					alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					});

					final AlertDialog dialog = alert.create();
					dialog.setTitle(displayNameTitle);
					dialog.setIcon(R.drawable.dropdown);
					dialog.show();

					// The spinner fires onItemSelected once on its own when it is first laid out.
					// Clearing this flag makes the listener skip that first call, so only a real
					// user choice is written to the cache.
					registering = false;
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
						{
							// The first callback only arms the flag. Every later selection stores
							// the flag string at that position and clears the per-dialog fields.
							if (registering)
							{
								email = flagArray[position];

								synchronized (CommonGui.settingsCache)
								{
									CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
								}

								displayName = "";
								email = "";
								accessNumber = "";
								settingOptions = "";
								lastServer = "";
								password = "";
							}
							registering = true;
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0)
						{
						}
					});
				}

				//special menu cases
				if (accessNumber.equals("8"))
				{
					if (displayName.equals("reset_settings"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(true);
						builder.setMessage(getResources().getString(R.string.reset_settings_msg));

						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 ok");
								CommonGui commonGui = CommonGui.getInstance();
								Activity activity = instance;
								try
								{
									commonGui.log(2, "EVENT, commongui ResetSettings start");

									//keep the account related values
									String savedUsername = CommonGui.getInstance().getSettingValue("username");
									String savedPassword = CommonGui.getInstance().getSettingValue("password");
									String savedServerOrig = CommonGui.getInstance().getSettingValue("serveraddress_orig");
									String savedServerUser = CommonGui.getInstance().getSettingValue("serveraddress_user");
									String savedProxy = CommonGui.getInstance().getSettingValue("proxyaddress");
									String savedSipUsername = CommonGui.getInstance().getSettingValue("sipusername");
									String savedDisplayName = CommonGui.getInstance().getSettingValue("displayname");
									String savedEmail = CommonGui.getInstance().getSettingValue("email");
									String savedVoicemail = CommonGui.getInstance().getSettingValue("voicemail");
									String savedForwardOnBusy = CommonGui.getInstance().getSettingValue("callforwardonbusy");

									if (instance != null)
									{
										if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName()))
											CommonGui.removeFile(CommonGui.getInstance().getActiveAccSettingsFileName());

										// The settings map is replaced with a new empty map. The
										// lock is taken on the old map object.
										if (CommonGui.settingsMap != null)
										{
											synchronized (CommonGui.settingsMap)
											{
												CommonGui.settingsMap = null;
												CommonGui.settingsMap = new HashMap<String, List<String>>();
											}
										}

										if (CommonGui.accountsList != null)
										{
											// Only the first account whose index-1 entry is "true"
											// is removed from the list.
											for (int i = 0; i < CommonGui.accountsList.size(); i++)
											{
												if (CommonGui.accountsList.get(i).get(1).equals("true"))
												{
													CommonGui.accountsList.remove(i);
													break;
												}
											}
										}

										Settings.initializeSettings(instance);
										commonGui.log(2, "EVENT, commongui ResetSettings InitializeSettings: " + activity.getResources().getString(R.string.reset_settings_msg2));
									}

									CommonGui.getInstance().setSettingValue("username", savedUsername);
									CommonGui.getInstance().setSettingValue("password", savedPassword);
									CommonGui.getInstance().setSettingValue("serveraddress_orig", savedServerOrig);
									CommonGui.getInstance().setSettingValue("serveraddress_user", savedServerUser);
									CommonGui.getInstance().setSettingValue("proxyaddress", savedProxy);
									CommonGui.getInstance().setSettingValue("sipusername", savedSipUsername);
									CommonGui.getInstance().setSettingValue("displayname", savedDisplayName);
									CommonGui.getInstance().setSettingValue("email", savedEmail);
									CommonGui.getInstance().setSettingValue("voicemail", savedVoicemail);
									CommonGui.getInstance().setSettingValue("callforwardonbusy", savedForwardOnBusy);

									commonGui.log(2, "EVENT, commongui ResetSettings end");
								}
								catch (Throwable e)
								{
									commonGui.logError(2, "commongui ResetSettings", e);
								}

								showToast(getResources().getString(R.string.reset_settings_msg2));
							}
						});

						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();

								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 cancel");
							}
						});

						AlertDialog alert = builder.create();
						alert.setTitle(getResources().getString(R.string.sett_display_name_reset_settings));
						alert.setIcon(R.drawable.dropdown);
						alert.show();
					}

					if (PhoneCore.brandId == 27)
					{
						if (displayName.equals("new_user_artcl"))
						{
							CommonGui.getInstance().openWebUrl(this, "https://www.telcoportal.example/whmcs/register.php");
						}

						if (displayName.equals("recharge_artcl"))
						{
							CommonGui.getInstance().openWebUrl(this, "https://www.telcoportal.example/whmcs/clientarea.php");
						}
					}

					if (displayName.equals("devtest"))
					{
						String name = getResources().getString(R.string.sett_display_name_devtest);

						AlertDialog.Builder dialog = new AlertDialog.Builder(this);

						LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View dialogView = factory.inflate(R.layout.adialog_devtest, (ViewGroup) findViewById(R.id.root_layout));

						final CheckBox test1 = (CheckBox) dialogView.findViewById(R.id.test_1);
						final CheckBox test2 = (CheckBox) dialogView.findViewById(R.id.test_2);
						final CheckBox test3 = (CheckBox) dialogView.findViewById(R.id.test_3);
						final CheckBox test4 = (CheckBox) dialogView.findViewById(R.id.test_4);
						final CheckBox test5 = (CheckBox) dialogView.findViewById(R.id.test_5);
						final CheckBox test6 = (CheckBox) dialogView.findViewById(R.id.test_6);
						final CheckBox test7 = (CheckBox) dialogView.findViewById(R.id.test_7);
						final CheckBox test8 = (CheckBox) dialogView.findViewById(R.id.test_8);
						final CheckBox test9 = (CheckBox) dialogView.findViewById(R.id.test_9);

						// The devtest value must have at least nine comma-separated fields, one
						// per box in order. Fewer fields throw an exception and the dialog is not
						// shown.
						String[] splitData = email.split(",");
						if (splitData[0].equals("1"))
							test1.setChecked(true);
						if (splitData[1].equals("1"))
							test2.setChecked(true);
						if (splitData[2].equals("1"))
							test3.setChecked(true);
						if (splitData[3].equals("1"))
							test4.setChecked(true);
						if (splitData[4].equals("1"))
							test5.setChecked(true);
						if (splitData[5].equals("1"))
							test6.setChecked(true);
						if (splitData[6].equals("1"))
							test7.setChecked(true);
						if (splitData[7].equals("1"))
							test8.setChecked(true);
						if (splitData[8].equals("1"))
							test9.setChecked(true);

						dialog.setView(dialogView);
						dialog.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 14 ok");

								// Always nine 0/1 flags joined by commas. For example, only box 2
								// checked gives "0,1,0,0,0,0,0,0,0".
								email = "";

								if (test1.isChecked())
									email += "1,";
								else
									email += "0,";

								if (test2.isChecked())
									email += "1,";
								else
									email += "0,";

								if (test3.isChecked())
									email += "1,";
								else
									email += "0,";

								if (test4.isChecked())
									email += "1,";
								else
									email += "0,";

								if (test5.isChecked())
									email += "1,";
								else
									email += "0,";

								if (test6.isChecked())
									email += "1,";
								else
									email += "0,";

								if (test7.isChecked())
									email += "1,";
								else
									email += "0,";

								if (test8.isChecked())
									email += "1,";
								else
									email += "0,";

								if (test9.isChecked())
									email += "1";
								else
									email += "0";


								synchronized (CommonGui.settingsCache)
								{
									CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
								}

								displayName = "";
								email = "";
								accessNumber = "";
								settingOptions = "";
								lastServer = "";
								password = "";
							}
						});

						AlertDialog alert = dialog.create();
						alert.setTitle(name);
						alert.setIcon(R.drawable.icon);
						alert.show();
					}

					if (displayName.equals("settobasefunctionality"))
					{//not used anymore
						CommonGui.getInstance().log(2, "ERROR, settobasefunctionality not implemented any more");
					}

					if (displayName.equals("aec_orig"))
					{
						String name = getResources().getString(R.string.sett_display_name_aec_orig);

						AlertDialog.Builder dialog = new AlertDialog.Builder(this);

						LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View dialogView = factory.inflate(R.layout.adialog_aec, (ViewGroup) findViewById(R.id.root_layout));

						final CheckBox auto = (CheckBox) dialogView.findViewById(R.id.aec_auto);
						final CheckBox none = (CheckBox) dialogView.findViewById(R.id.aec_none);
						final CheckBox software = (CheckBox) dialogView.findViewById(R.id.aec_software);
						final CheckBox natvie = (CheckBox) dialogView.findViewById(R.id.aec_native);
						final CheckBox fast = (CheckBox) dialogView.findViewById(R.id.aec_fast);
						final CheckBox decrease = (CheckBox) dialogView.findViewById(R.id.aec_decrease_volume);

						// Echo cancellation codes: -1 is auto, 0 is none, 1 to 4 are individual
						// modes. Several codes can be stored at once, for example "1,3".
						String[] splitData = email.split(",");
						for (int i = 0; i < splitData.length; i++)
						{
							if (splitData[i].equals("-1"))
								auto.setChecked(true);

							if (splitData[i].equals("0"))
								none.setChecked(true);

							if (splitData[i].equals("1"))
								software.setChecked(true);

							if (splitData[i].equals("2"))
								natvie.setChecked(true);

							if (splitData[i].equals("3"))
								fast.setChecked(true);

							if (splitData[i].equals("4"))
								decrease.setChecked(true);
						}

						dialog.setView(dialogView);
						dialog.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 15 ok");

								email = "";
								if (auto.isChecked())
									email += "-1,";
								if (none.isChecked())
									email += "0,";

								if (software.isChecked())
									email += "1,";

								if (natvie.isChecked())
									email += "2,";

								if (fast.isChecked())
									email += "3,";

								if (decrease.isChecked())
									email += "4,";

								// This drops the trailing comma. It relies on at least one box
								// being checked; the listeners below check auto again whenever all
								// the others are cleared.
								email = email.substring(0, (email.length() - 1));

								synchronized (CommonGui.settingsCache)
								{
									CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
								}

								displayName = "";
								email = "";
								accessNumber = "";
								settingOptions = "";
								lastServer = "";
								password = "";
							}
						});

						AlertDialog alert = dialog.create();
						alert.setTitle(name);
						alert.setIcon(R.drawable.dropdown);
						alert.show();


						auto.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 16 auto");

								// Auto and none each exclude every other option. The individual
								// modes only exclude auto and none.
								if (auto.isChecked())
								{//cannot check together with others
									none.setChecked(false);
									software.setChecked(false);
									natvie.setChecked(false);
									fast.setChecked(false);
									decrease.setChecked(false);
								}
							}
						});

						none.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 17 none");

								if (none.isChecked())
								{//cannot check together with others
									auto.setChecked(false);
									software.setChecked(false);
									natvie.setChecked(false);
									fast.setChecked(false);
									decrease.setChecked(false);
								}

								if (!none.isChecked() && !software.isChecked() && !natvie.isChecked() && !fast.isChecked() && !decrease.isChecked())
									auto.setChecked(true);
							}
						});

						software.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 18 soft");

								if (software.isChecked())
								{//cannot check together with auto or none
									auto.setChecked(false);
									none.setChecked(false);
								}

								if (!none.isChecked() && !software.isChecked() && !natvie.isChecked() && !fast.isChecked() && !decrease.isChecked())
									auto.setChecked(true);
							}
						});

						natvie.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 19 native");

								if (natvie.isChecked())
								{//cannot check together with auto or none
									auto.setChecked(false);
									none.setChecked(false);
								}

								if (!none.isChecked() && !software.isChecked() && !natvie.isChecked() && !fast.isChecked() && !decrease.isChecked())
									auto.setChecked(true);
							}
						});

						fast.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 20 fast");

								if (fast.isChecked())
								{//cannot check together with auto or none
									auto.setChecked(false);
									none.setChecked(false);
								}

								if (!none.isChecked() && !software.isChecked() && !natvie.isChecked() && !fast.isChecked() && !decrease.isChecked())
									auto.setChecked(true);
							}
						});

						decrease.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 21 dercrease");

								if (decrease.isChecked())
								{//cannot check together with auto or none
									auto.setChecked(false);
									none.setChecked(false);
								}

								if (!none.isChecked() && !software.isChecked() && !natvie.isChecked() && !fast.isChecked() && !decrease.isChecked())
									auto.setChecked(true);
							}
						});
					}

					if (displayName.equals("serveraddress_user"))//special case: server address dialog with help button
					{
						String name = getResources().getString(R.string.sett_display_name_serveraddress_user);
						String commentStr = getResources().getString(R.string.sett_comment_serveraddress_user);

						AlertDialog.Builder alert = new AlertDialog.Builder(this);

						LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View dialogView = factory.inflate(R.layout.adialog_srvaddr, (ViewGroup) findViewById(R.id.root_layout));
						TextView msgView = (TextView) dialogView.findViewById(R.id.msg_field);
						final EditText input = (EditText) dialogView.findViewById(R.id.serveraddress);
						ImageButton help = (ImageButton) dialogView.findViewById(R.id.srvaddr_help);

						TextView topDomainView = (TextView) dialogView.findViewById(R.id.topdomain_field);
						// A null suffix is replaced with "" so the length checks below can run.
						// Any suffix is shown beside the field and kept out of the edited text.
						if (PhoneCore.domainSuffix == null)
							PhoneCore.domainSuffix = "";

						if (PhoneCore.domainSuffix.length() > 0)
						{
							input.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));
							topDomainView.setVisibility(View.VISIBLE);

							topDomainView.setText(PhoneCore.domainSuffix);
						}

						if (PhoneCore.brandId == 45)
							commentStr = getResources().getString(R.string.sett_comment_serveraddress_user_cryptphone);
						else if (PhoneCore.brandId == 46)
						{
							name = getResources().getString(R.string.sett_display_name_serveraddress_user_tunnel_autoprov);
							commentStr = getResources().getString(R.string.sett_comment_serveraddress_user_tunnel_autoprov_gmsdialer);
						}

						// A non-empty server_label parameter replaces the dialog title. The help
						// text changes when that label names an operator code.
						if (getParameter("server_label") != null && getParameter("server_label").length() > 0)
							name = getParameter("server_label").trim();

						String nameCase = name.toLowerCase();
						if (nameCase.indexOf("op code") >= 0 || nameCase.indexOf("operator code") >= 0)
							commentStr = getResources().getString(R.string.sett_comment_serveraddress_user_operator);

						msgView.setText(commentStr);
						// With the upper server enabled and server mode 0, the dialog edits
						// upperserver instead of the stored address.
						if (PhoneCore.upperServerEnabled && PhoneCore.serverMode == 0)
							email = getParameter("upperserver");

						if ((email != null) && (email.length() > 0))
						{
							String temp = email;
							if (PhoneCore.domainSuffix.length() > 0)
								temp = temp.replace(PhoneCore.domainSuffix, "");

							input.setText(temp);
						}

						alert.setView(dialogView);
						alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 22 ok");


								String value = input.getText().toString().trim();
								if (value == null)
								{
									refreshList(position);
									return;
								}

								// A leading "sip:" is removed in any letter case, and the domain
								// suffix is appended again. For example, "SIP:abc" with suffix
								// ".example" becomes "abc.example".
								if (value.toLowerCase().indexOf("sip:") == 0)
								{
									value = value.substring(value.indexOf(":") + 1);
								}

								if (PhoneCore.domainSuffix.length() > 0)
									value += PhoneCore.domainSuffix;

								email = value;

								// With the upper server enabled, only upperserver is saved.
								// serveraddress_user is also written when server mode is above 0.
								// The dialog stays on the old list because there is no refresh.
								if (PhoneCore.upperServerEnabled)
								{//upper server: save to a separate parameter only
									saveParameter("upperserver", email);
									if (PhoneCore.serverMode > 0)
									{
										saveParameter("serveraddress_user", email);
									}

									displayName = "";
									email = "";
									accessNumber = "";
									settingOptions = "";
									lastServer = "";
									password = "";

									return;
								}

								if (PhoneCore.serverMode > 0)
								{
									// In server mode, dotted input can be refused. A warning is
									// shown and nothing is saved.
									if (PhoneCore.rejectDotsInServer)
									{//dots are not allowed in the server address
										if (email.indexOf(".") > 0)
										{
											String title = getResources().getString(R.string.warning);
											String text = getResources().getString(R.string.warning_msg_2);
											CommonGui.getInstance().showAlertWindow(instance, title, text, true);//ERROR, don't save

											return;
										}
									}

									email = email.toLowerCase();

									// In server mode, input is lowercased. The original server
									// entry is replaced only for a dotted address or the exact
									// word "mizu".
									if ((email.indexOf(".") > 0) || (email.toLowerCase().equals("mizu")))
									{//change registered server
										synchronized (CommonGui.settingsCache)
										{
											List<String> itemList = CommonGui.settingsCache.get("serveraddress_orig");
											itemList.set(0, email);
											CommonGui.settingsCache.put(displayName, itemList);
										}
									}
								}
								else
								{//change registered server
									synchronized (CommonGui.settingsCache)
									{
										List<String> itemList = CommonGui.settingsCache.get("serveraddress_orig");
										itemList.set(0, email);
										CommonGui.settingsCache.put(displayName, itemList);
									}
								}

								synchronized (CommonGui.settingsCache)
								{
									CommonGui.settingsCache.put(displayName, buildParameterList(email, accessNumber, password, settingOptions, lastServer));
								}

								displayName = "";
								email = "";
								accessNumber = "";
								settingOptions = "";
								lastServer = "";
								password = "";

								refreshList(position);
							}
						});

						final AlertDialog alertDialog = alert.create();
						input.setOnFocusChangeListener(new View.OnFocusChangeListener()
						{
							public void onFocusChange(View v, boolean hasFocus)
							{
								if (hasFocus)
								{
									if ((email == null) || (email == null || email.length() <= 0))
									{
										alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
									}
								}
							}
						});

						input.setOnEditorActionListener(new TextView.OnEditorActionListener()
						{
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
							{
								if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)))
								{
									alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
								}

								return true;
							}
						});

						alertDialog.setTitle(name);
						alertDialog.setIcon(R.drawable.dropdown);
						alertDialog.show();

						help.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 23 help");

								try
								{
									String name = getResources().getString(R.string.menu_help);

									AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);

									LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View dialogView = factory.inflate(R.layout.adialog_srvaddrhelp, ((ViewGroup) findViewById(R.id.root_layout)));

									LinearLayout voipProviderLayout = (LinearLayout) dialogView.findViewById(R.id.layout_voipprovider);
									CommonGui.getInstance().setLinearLayoutSelector(Settings.this, voipProviderLayout, 0);

									LinearLayout createAccountLayout = (LinearLayout) dialogView.findViewById(R.id.layout_createaccount);
									CommonGui.getInstance().setLinearLayoutSelector(Settings.this, createAccountLayout, 0);

									// The create-account entry is hidden unless a registration URI
									// of at least five characters is set.
									if ((getParameter("new_user_reg_uri") == null) || (getParameter("new_user_reg_uri").length() < 5))
										createAccountLayout.setVisibility(LinearLayout.GONE);

									alert.setView(dialogView);
									alert.setNegativeButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											active = false;
											try
											{
												if (PhoneCore.finishing())
													return;

												MainGUIActiv.CURRENT_DIALOG = AppConstants.DLG_NO;
											}
											catch (Throwable e)
											{
												CommonGui.getInstance().logError(2, "settings ServerAddressDialogClosing", e);
											}
										}
									});

									AlertDialog alertDialog = alert.create();

									alertDialog.setTitle(name);
									alertDialog.setIcon(R.drawable.icon_help);
									alertDialog.show();


									if (voipProviderLayout != null)
									{
										voipProviderLayout.setOnClickListener(new View.OnClickListener()
										{
											public void onClick(View v)
											{
												startActivity(new Intent(instance, InputProvider.class));
											}
										});
									}

									if (createAccountLayout != null)
									{
										createAccountLayout.setOnClickListener(new View.OnClickListener()
										{
											public void onClick(View v)
											{
												final LinearLayout fLayout = (LinearLayout) findViewById(R.id.layout_registering);
												CommonGui.getInstance().setLinearLayoutSelector(instance, fLayout, AppConstants.ButtonSelector);

												CommonGui.getInstance().openWebUrl(instance, getParameter("new_user_reg_uri"));
											}
										});
									}
								}
								catch (Throwable e)
								{
									CommonGui.getInstance().logError(2, "settings ServerAddressHelp", e);
								}
							}
						});
					}

					if (displayName.equals("ringtone"))
					{
						String title = getResources().getString(R.string.ringtone_title) + " " + getParameter("app_name");

						String defUri = getParameter(displayName);
						Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
						// An existing ringtone is preselected only when the stored value is longer
						// than two characters. The result comes back with request code 99.
						if ((defUri != null) && (defUri.length() > 2))
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(defUri));
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
						Settings.this.startActivityForResult(intent, 99);
					}
				}
				else
					return;
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "settings list onclick", e);
		}
	}
}
