package com.obmemex.obmemex;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class Settings extends ListActivity {
    public static String settingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,chatsms,voicemailnum,callback_accessnumber,loglevel";
    public static boolean inForeground;
    
    public ProgressDialog progressDialog;
    SaveSettingsTask accountTask;
    
	public Button firstButton=null;
	public Button actionButton = null;
	public EditText inputField = null, usernameField=null, passwordField=null, phoneField = null;
	public TextView forgotPasswordText = null;
	public Button actionButton2 = null;
	public LinearLayout rootLayout = null;
	public TableRow settingsRow = null;
	boolean advancedMode;
	private boolean initialized;
        
	public String source = "";
	public TextView titleView = null;
	public Spinner countrySpinner = null;
	
	public boolean enabled = true;
	
	public int menuLevel=20;
	
	SettingsAdapter settingsAdapter;
	
    public View footerView=null;
    final ArrayList<HashMap<String, Object>> rows;
    String accessNumber;
    String lastServer;
    
	/**
	 * List adapter that always uses the settings row layout and applies the shared selector to
	 * each row.
	 */
	public static final class SettingsAdapter extends SimpleAdapter {
		public SettingsAdapter(Context paramContext, List<HashMap<String, Object>> paramList, String[] paramArrayOfString, int[] paramArrayOfInt) {
			super(paramContext, paramList, R.layout.settings_row, paramArrayOfString, paramArrayOfInt);
		}
	
		@Override
		public final View getView(int position, View convertView, ViewGroup parent){
			try
			{
				View rowView = super.getView(position, convertView, parent);
				if(rowView != null)
	        	{
					LinearLayout layout = (LinearLayout)(rowView.findViewById(R.id.settings_row_layout));
					CommonGui.getInstance().setLinearLayoutSelector(instance, layout, 3);
	        	}
				return rowView;
			}
			catch(Throwable e){ CommonGui.getInstance().logError(2, "settings SpecialAdapter getView", e); return null;}
		}
	}
    
	@Override
	protected void onResume() 
	{
		try {
			super.onResume();
			CommonGui.activityVisible=true;
			CommonGui.checkpoint();
			
			// The whole build-up runs only while the list is not yet on screen, so a resume with
			// the list already visible does not rebuild rows, footer or listeners.
			if(!getListView().isShown())
			{
				CommonGui.checkpoint();
				try{
					CommonGui.checkpoint();
					
					if(source.equals("frommenu")==false)
					{
						if(initialized == false)
							CommonGui.getInstance().showSplashScreen(this);
						initialized = true;
						CommonGui.checkpoint();
					}
					
					Settings.initializeSettings(this);
					CommonGui.checkpoint();
					
			        CommonGui.getInstance().displayStartPage(this, "Settings");
			        if(!CommonGui.isRecent())
			        {
			        	// autoprovisioning from webphone
			        	CommonGui cg = CommonGui.getInstance();
	    	            try
	    	            {
	    	            	if(PhoneCore.autoprovFromWebphone == 1)
	    	            	{
	    	            		cg.log(2, "EVENT, GetAutoprovFromWebphone xautoprovget request initiated");
	    	            		String autoprovuri = cg.getConfigValue("webphoneautoprov");
	    	            		if(autoprovuri != null && autoprovuri.length() > 0)
	    	            		{
	    		        			int flagit = CommonGui.parseIntFlag(autoprovuri, 2);
	        						// Autoprovisioning from the webphone runs only when the flag
	        						// parsed from the config value is below 2.
	        						if( flagit < 2 )
	        						{
	        							PhoneService.isSipStackRestartPending = true;
	                                	// A second provisioning thread is not started while one is
	                                	// already running.
	                                	if(AutoProvisionThread.isRunning == false)
	                    				{
	                                		new AutoProvisionThread(null, true).start();
	                    				}
	        							cg.parseUri("http://autoprov-server.example/mmexreqvitserverjrsktt/xautoprovget","","","","","xautoprovget");
	        						}
	    	            		}
	    	            	}
	    	            }catch(Throwable e){ cg.logError(2, "commongui: GetAutoprovFromWebphone", e);}
			        }

					CommonGui.checkpoint();
					
					//open the new user form when no credentials are stored, only at startup
					if(PhoneCore.accessMode == 56 && source.equals("frommenu")==false)
	        		{
						String username=getParameter("sipusername");
	    	            String password=getParameter("password");
	    	            if(username==null || username.length()<=0 || password==null || password.length()<=0)
	    	            {
	    	            	CommonGui.getInstance().log(2, "EVENT, settings StartSetting start newuser form");
	    	         	   	startActivity(new Intent(this, NewUserReg.class));
	    	            }
	        		}
	        		
	        		// In this access mode the settings are disabled and the three service uris are
	        		// cleared on every resume.
	        		if(PhoneCore.accessMode == 48)
	        		{
	        			this.enabled = false;
	        			saveParameter("p2p_uri", "");
	        			saveParameter("callback_uri", "");
	        			saveParameter("sms_uri", "");
	        		}
					
	        		//settings level toggle
					String settLevelIndicator = getParameter("settlevelbasic");
					// Only the exact value "false" selects the basic level; any other value,
					// including an empty one, selects advanced mode.
					if(settLevelIndicator.equals("false"))
						advancedMode = false;
					else
						advancedMode = true;
			
					CommonGui.checkpoint();
					CommonGui.getInstance().getVideoPriority(this);
			
					try{
						//add notification for settings
						this.hideSettingsNotifications();
						if(getParameter("displaynotification").equals("2"))
						{
							CommonGui.getInstance().log(3, "EVENT, settings PutSettingsNotifications called");
							if(PhoneService.largeIcon == null)
								PhoneService.largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
							
							 NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							 // The previous settings notification is cancelled before a new one is
							 // posted under the same id, so at most one exists.
							 mNotificationManager.cancel(3456301);
							 Notification notification= null;

							 String tickerText = getParameter("app_name");
							 long when = CommonGui.getCurrentTimeMillis();
							 
							 String title = getParameter("app_name") + " " + getResources().getString(R.string.notification_phone1);
							 if(PhoneCore.accessMode == 52)
								 title = getParameter("app_name") + " " + "- No#";
					    	 String text = getResources().getString(R.string.notification_phone2);
					    	 Intent notificationIntent = new Intent(this, Settings.class);
					    	 // Reorder to front reuses an existing Settings activity instead of
					    	 // stacking a new one when the notification is tapped.
					    	 notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); //should bring back existing activity to front
					    	 
					    	 PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
					    	 // Builder output differs by platform level: build() from 16,
					    	 // getNotification() from 11, and a hand built RemoteViews
					    	 // notification below that.
					    	 if(CommonGui.getApiLevel()>=16)
					    	 {
					    		CommonGui.getInstance().log(3, "EVENT, settings PutSettingsNotifications build for apilevel gte 16");
					    		Notification.Builder builder = new Notification.Builder(this);
					    		builder.setContentTitle(title) 
						    		   .setContentText(text)	
						    		   .setTicker(tickerText)
						    		   .setSmallIcon(R.drawable.icon)
						    		   .setLargeIcon(PhoneService.largeIcon)
						    		   .setContentIntent(contentIntent);
					    		notification = builder.build();
					    	 }
					    	 else if(CommonGui.getApiLevel()>=11)
					    	 {
					    		CommonGui.getInstance().log(3, "EVENT, settings PutSettingsNotifications build for apilevel gte 11");
					    		Notification.Builder builder = new Notification.Builder(this);
					    		builder.setContentTitle(title) 
					    		   .setContentText(text)	
					    		   .setTicker(tickerText)
					    		   .setSmallIcon(R.drawable.icon)
					    		   .setLargeIcon(PhoneService.largeIcon)
					    		   .setContentIntent(contentIntent);
					    		notification = builder.getNotification();
					    	 }
					    	 else
					    	 {
					    		CommonGui.getInstance().log(3, "EVENT, settings PutSettingsNotifications build for apilevel old");
						    	 int icon = R.drawable.icon;
						         notification = new Notification(icon, tickerText, when);
							    			 
						         RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.phone_notification);
						         contentView.setImageViewBitmap(R.id.image, CommonGui.getIconMediumBitmap());
						         contentView.setTextViewText(R.id.text1, title);
						         contentView.setTextViewText(R.id.text2, getResources().getString(R.string.notification_phone2));
						         notification.contentView = contentView;
						         notification.contentIntent = contentIntent;
					    	 }
						         
					    	// The notification cannot be swiped away by the user; it is removed
					    	// only through its id.
					    	notification.flags |= Notification.FLAG_NO_CLEAR;
	
					    	mNotificationManager.notify(3456301, notification);
						}
					}catch(Throwable e){ CommonGui.getInstance().logError(3, "settings PutSettingsNotifications", e);}
					
					CommonGui.noOp();
					CommonGui.checkpoint();
					
					//check whether the account has incoming calls enabled
					if(PhoneCore.registrationEnabled && PhoneCore.accessMode == 16)
						CommonGui.getInstance().parseUri("https://voip-provider.example/incoming_enabled.php?un=[USERNAME]&hash=[MD5AUTH]", "", "", "", "", "Settings_etisalatefone_check");
					
					settingsAdapter = new SettingsAdapter(Settings.this, rows, new String[] { "display_name", "display_name_bold", "comment", "type", "sett_name"}, new int[] { R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name });
					CommonGui.checkpoint();
					populateSettingsList();
					ListView lv = getListView();
					 		
					footerView = getLayoutInflater().inflate(R.layout.settings_footer, null);
					CommonGui.checkpoint();
					actionButton = (Button) footerView.findViewById(R.id.save_settings);
					CommonGui.getInstance().setButtonSelector(Settings.this, actionButton);
					            
					Button discardButton = (Button) footerView.findViewById(R.id.discard_settings);
					CommonGui.getInstance().setButtonSelector(Settings.this, discardButton);
					           
					Button newRegistrationButton = (Button) findViewById(R.id.new_user_registration);
					CommonGui.getInstance().setButtonSelector(Settings.this, newRegistrationButton);
					TableRow newUserRegRow=(TableRow) findViewById(R.id.new_user_registration_row);
					TableRow spacerRow=(TableRow) findViewById(R.id.spacer_row);
						        
					firstButton = (Button) findViewById(R.id.login_save_settings);
					CommonGui.getInstance().setButtonSelector(Settings.this, firstButton);
					Button discardLoginButton = (Button) findViewById(R.id.login_discard_settings);
					CommonGui.getInstance().setButtonSelector(Settings.this, discardLoginButton);
					            
					rootLayout = (LinearLayout)findViewById(R.id.login_layout);
					settingsRow = (TableRow)findViewById(R.id.settings_list_container);
					            
					ImageView logo = (ImageView)findViewById(R.id.login_logo);
					TextView logo2 = (TextView)findViewById(R.id.login_logo_text);
					            
					inputField = (EditText)findViewById(R.id.login_srv);
					usernameField = (EditText)findViewById(R.id.login_username);
					passwordField = (EditText)findViewById(R.id.login_password);
					countrySpinner = (Spinner)findViewById(R.id.login_country_code);
					phoneField = (EditText)findViewById(R.id.login_phonenr);
					    		
					forgotPasswordText = (TextView)findViewById(R.id.login_forgotpassword);
					    		
					actionButton2 = (Button)findViewById(R.id.btn_custom_url);
					CommonGui.getInstance().setButtonSelector(Settings.this, actionButton2);
					    		
					//custom colors of the login fields for some access modes
					if(PhoneCore.accessMode == 49)	
					{
						usernameField.setBackgroundColor(Color.parseColor("#8800AFF0"));
						passwordField.setBackgroundColor(Color.parseColor("#8800AFF0"));
					}
					else if(PhoneCore.accessMode == 58)
					{
						usernameField.setBackgroundColor(Color.parseColor("#88CCCCCC"));
						passwordField.setBackgroundColor(Color.parseColor("#88CCCCCC"));
					    			
						usernameField.setTextColor(Color.parseColor("#FF121212"));
						passwordField.setTextColor(Color.parseColor("#FF121212"));
					    			
						usernameField.setHintTextColor(Color.parseColor("#FF454545"));
						passwordField.setHintTextColor(Color.parseColor("#FF454545"));
					    			
						usernameField.setHint("Nombre de usuario / User Name");
						passwordField.setHint("Contrase\u043f\u0457\u0405a / Password");
					}
					else if(PhoneCore.accessMode == 70)
					{
						usernameField.setBackgroundColor(Color.parseColor("#88CCCCCC"));
						passwordField.setBackgroundColor(Color.parseColor("#88CCCCCC"));
					    			
						usernameField.setTextColor(Color.parseColor("#FFFDBA13"));
						passwordField.setTextColor(Color.parseColor("#FFFDBA13"));
					    			
						usernameField.setHintTextColor(Color.parseColor("#FF898989"));
						passwordField.setHintTextColor(Color.parseColor("#FF898989"));
					}
					    		
					CommonGui.checkpoint();
					// Login layout is chosen when the login screen and registration are on and not
					// opened from the menu with the server field rule met, or when the login
					// layout is forced outside direct settings opening, or when no account exists.
					// Otherwise the normal settings list with its footer is shown.
					if((PhoneCore.loginScreenEnabled && PhoneCore.registrationEnabled && source.equals("frommenu")==false &&(CommonGui.getInstance().showServerInput()==false
							|| (CommonGui.getInstance().showServerInput()==true && PhoneCore.serverFieldVisible==true))) 
							|| (PhoneCore.forceLoginLayout && !source.equals("open_settings_direct")) || PhoneCore.accountCount <= 0 ){
						// login screen layout
					            	
						rootLayout.setVisibility(View.VISIBLE);
						titleView.setVisibility(View.GONE);
						settingsRow.setVisibility(View.GONE);
					            	
						CommonGui.checkpoint();
						if(PhoneCore.serverFieldVisible)	
						{
							inputField.setVisibility(View.VISIBLE);
							inputField.setHint(getParameter("server_label"));
						}
					            	
						// With automatic account mode the password field becomes plain text, so
						// the generated password is visible.
						if(PhoneCore.autoAccountMode > 0)
						{
							//show the password as plain text
							passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
						}
					            	
						String logoText = getParameter("logo");
						// A logo text longer than one character replaces the image logo; otherwise
						// the text view is hidden.
						if(logoText!=null && logoText.length()>1)
						{
							logo.setVisibility(View.GONE);
							logo2.setText(logoText);
						}
						else
						{
							logo2.setVisibility(View.GONE);
						}
					            	
						String serveraddress = getParameter("serveraddress_user");
						String username = getParameter("sipusername");
						String password = getParameter("password");
						if(serveraddress!=null && serveraddress.length()>0)
						{
							inputField.setText(serveraddress);
						}
						if(username!=null && username.length()>0)
						{
							usernameField.setText(username);
						}
						if(password!=null && password.length()>0)
						{
							passwordField.setText(password);
						}
								    
						// In this access mode the login screen shows no username or password
						// fields.
						if(PhoneCore.accessMode == 51)
						{
							usernameField.setVisibility(View.GONE);
							passwordField.setVisibility(View.GONE);
						}
								    
						// The forgot password link is shown underlined only when its url is longer
						// than two characters.
						if(PhoneCore.forgotPasswordUrl!=null && PhoneCore.forgotPasswordUrl.length()>2)
						{
							forgotPasswordText.setPaintFlags(forgotPasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
							forgotPasswordText.setVisibility(View.VISIBLE);
						}
								    
						if(PhoneCore.customUrl!=null && PhoneCore.customUrl.length()>3)
						{
							if(PhoneCore.customUrl.toLowerCase().indexOf("http")<0)
								PhoneCore.customUrl = "http://"+PhoneCore.customUrl;
							String label = PhoneCore.customUrlLabel;
							// Labels shorter than two characters fall back to the help menu text.
							if(label==null || label.length()<2)
								label = getResources().getString(R.string.menu_help);
								    	
							actionButton2.setText(label);
							actionButton2.setVisibility(View.VISIBLE);
						}
								    
						if(PhoneCore.countrySelectorMode == 1)
						{
							countrySpinner.setVisibility(View.VISIBLE);
							populateCountryList();
						}
								    
						if(PhoneCore.phoneFieldMode > 0)
						{
							phoneField.setVisibility(View.VISIBLE);
							String phone = getParameter("login_phone");
								    	
							if(phone==null || phone.length()<=0)
								phone = CommonGui.getInstance().getLinePhoneNumber();
							if(phone==null)
								phone = "";
								    	
							// Dashes and plus signs are stripped before use, so "+36-1-234"
							// becomes "361234".
							phone = phone.replace("-", "");
							phone = phone.replace("+", "");
							phone = phone.trim();
	
							if(phone != null && phone.length()>0)
							{
								String fieldText = phoneField.getText().toString();
								if(fieldText!=null && fieldText.length()>0)
								{
									fieldText = fieldText.trim();
									String plus="";
									// A leading plus on the field text is kept aside and put back
									// in front when the prefix is added.
									if(fieldText.indexOf("+")==0)
									{
										fieldText = fieldText.substring(1);
										plus="+";
									}
												
									//if phone does not start with text of phone field add it in front
									if(phone.indexOf(fieldText)!=0)
										phone = plus + fieldText + phone;
								}
											
								phoneField.setText(phone);
								// The merged number is stored so the next resume starts from it.
								saveParameter("login_phone", phone);
							}
						}
					}
					else
					{
						CommonGui.checkpoint();
						// settings screen layout
						lv.addFooterView(footerView);
					}
					            
					CommonGui.checkpoint();
					// Auto login fires only while the activity is marked as in the foreground;
					// onStop clears that flag.
					if(PhoneCore.accessMode==50 && inForeground)
					{
						//log in automatically
						firstButton.performClick();
					}
					            
					forgotPasswordText.setOnClickListener(new OnClickListener() 
					{
						public void onClick(View v) 
						{
							CommonGui.getInstance().log(4,"Settings: forgot password clicked");
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PhoneCore.forgotPasswordUrl));
							startActivity(browserIntent);
						}
					});
					            
					actionButton2.setOnClickListener(new OnClickListener() 
					{
						public void onClick(View v) 
						{
							CommonGui.getInstance().log(4,"Settings: custom url button clicked");
							try{
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PhoneCore.customUrl));
								startActivity(browserIntent);
							}catch(Throwable e)
							{
								CommonGui.getInstance().logError(3, "settings custom url button", e);
							}
						}
					});
								
					CommonGui.checkpoint();
					setListAdapter(settingsAdapter);
					registerForContextMenu(getListView());
	
					lv.setTextFilterEnabled(false);
	
					CommonGui.checkpoint();
							    
					//show the new user registration row only when a registration url is set
					String urlString = getParameter("new_user_reg_uri");
								
					// The registration row appears only with registration on, a url longer than
					// four characters, not opened from the menu, no automatic account mode and not
					// in auto login mode.
					if(PhoneCore.registrationEnabled && urlString!=null && urlString.length()>4 && (source==null || !source.equals("frommenu") )&& PhoneCore.autoAccountMode<=0 && PhoneCore.accessMode != 50)
					{
						newUserRegRow.setVisibility(View.VISIBLE);
						spacerRow.setVisibility(View.VISIBLE);
					}
					else
					{
						newUserRegRow.setVisibility(View.GONE);
						spacerRow.setVisibility(View.GONE);
					}
					    		
					actionButton.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) 
						{
							CommonGui.getInstance().log(4,"Settings: Save");
					                	
							try
							{
								// A new save task starts only when none exists or the previous one
								// has finished, so repeated taps while saving do nothing.
								if(accountTask == null || accountTask.getStatus()==AsyncTask.Status.FINISHED)
									accountTask = (SaveSettingsTask)new SaveSettingsTask().execute(Settings.this);
							}catch(RejectedExecutionException e){/* ignored */}
						}
					});
								
					firstButton.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) 
						{
							CommonGui.getInstance().log(4,"Settings: First Save");
					                	
							try
							{
								// Same guard as the settings save button; both buttons share one
								// task field, so only one save can run at a time.
								if(accountTask == null || accountTask.getStatus()==AsyncTask.Status.FINISHED)
									accountTask = (SaveSettingsTask)new SaveSettingsTask().execute(Settings.this);
							}catch(RejectedExecutionException e){/* ignored */}
						}
					});
								
					discardButton.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) 
						{
							CommonGui.getInstance().log(4,"Settings: Discard");
							finish();
						}
					});
								
					discardLoginButton.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) 
						{
							CommonGui.getInstance().log(4,"Settings: First Discard");
							finish();
						}
					});
								
					newRegistrationButton.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) 
						{
							//go to new user registration url
							try{
								CommonGui.getInstance().log(4,"Settings FirsTime: newreg button clicked");
						                
								String urlTake = getParameter("new_user_reg_uri");
								if(urlTake!=null && urlTake.length()>4)
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlTake)));
							}catch(Throwable e){CommonGui.getInstance().logError(2, "newreg button onClick", e);}
						}
					});
								
					CommonGui.checkpoint();
					// The network is marked busy while the settings screen is in use; onStop
					// clears the flag again.
					if(PhoneService.isServiceRunning)
					{
						CommonGui.checkpoint();
						PhoneService.isNetworkBusy = true;
					}
			        
			        String settingsTitle  = getResources().getString(R.string.settings_title);
			        
			        // The menu level selects the title suffix; level 20 is the login level and
			        // replaces the title entirely, and unknown levels keep the plain settings
			        // title.
			        if(menuLevel == CommonGui.parseIntFlag("1", 0))
					{
			        	settingsTitle=settingsTitle + " - " + getResources().getString(R.string.sett_display_name_submenu_sipsettings);
			    		// With this flag on, every "SIP" in the title is replaced by the
			    		// application name.
			    		if(PhoneCore.replaceSipWithAppName==true)
	        				settingsTitle = settingsTitle.replaceAll("SIP", getParameter("app_name"));
						titleView.setText(settingsTitle);
					}
			        else if(menuLevel == CommonGui.parseIntFlag("2", 0))
		        	{
			        	settingsTitle=settingsTitle + " - " + getResources().getString(R.string.sett_display_name_submenu_media);
						titleView.setText(settingsTitle);
		        	}
			        else if(menuLevel == CommonGui.parseIntFlag("3", 0))
		        	{
			        	settingsTitle=settingsTitle + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert);
						titleView.setText(settingsTitle);
		        	}
			        else if(menuLevel == CommonGui.parseIntFlag("4", 0))
		        	{
			        	settingsTitle=settingsTitle + " - " + getResources().getString(R.string.sett_display_name_submenu_general);
						titleView.setText(settingsTitle);
		        	}
			        else if(menuLevel == CommonGui.parseIntFlag("5", 0))
		        	{
			        	settingsTitle=settingsTitle + " - " + getResources().getString(R.string.sett_display_name_submenu_integrate);
						titleView.setText(settingsTitle);
		        	}
			        else if(menuLevel == CommonGui.parseIntFlag("8", 0))
		        	{
			        	settingsTitle=settingsTitle + " - " + getResources().getString(R.string.sett_display_name_submenu_video);
						titleView.setText(settingsTitle);
		        	}
			        else if(menuLevel == CommonGui.parseIntFlag("20", 0))
		        	{
			        	settingsTitle = getResources().getString(R.string.settings_title_login);
						titleView.setText(settingsTitle);
		        	}
			        else
			        {
			        	titleView.setText(settingsTitle);
			        }
			        CommonGui.checkpoint();
			        
				} catch (Throwable e) {
					CommonGui.getInstance().logError(3, "settings StartSetting", e);
				}
        		
		}
		
        if(PhoneCore.autoAccountMode>0 && PhoneCore.accessMode != 51)
			this.autoCreateNewUser(getAutoCuUsername(), getAutoCuPassword(), "");
		
		CommonGui.checkpoint();
		
		CommonGui.getInstance().logMessage("EVENT, settings resumed", 5);
		
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings resume", e);
		}
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() 
	{
    	try
		{
	    	CommonGui.checkpoint();
	    	
	       	super.onStop();

	       	if(PhoneService.isServiceRunning)
			{
	       		PhoneService.isNetworkBusy = false;
			}
	       	
	       	// Clearing this flag stops auto login from firing on the next resume until it is set
	       	// again.
	       	inForeground = false;
			CommonGui.getInstance().logMessage("EVENT, settings stopped", 5);
			CommonGui.checkpoint();
		
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings stop", e);
		}
    }
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
		// Memory trimming is handed on to the phone service only when its instance exists.
		if(PhoneService.instance != null)
			PhoneService.instance.handleTrimMemory(level, "settings");
	}
	
	@Override
	public void onUserInteraction()
	{
		try
		{
			// Every touch or key press records the current screen on time for the phone service.
			PhoneService.lastScreenOnTime = PhoneCore.getScreenOnTime();
		}catch(Throwable e){ CommonGui.getInstance().logError(3,"settings onUserInteraction",e);}
	}
    
}
