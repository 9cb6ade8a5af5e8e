package com.obmemex.obmemex;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.Base64;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// settings activity list
public class Settings extends ListActivity
{
	/**
	 * Comma separated list of setting names with no spaces; entries must match the stored
	 * parameter names exactly.
	 */
	public static String settingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,chatsms,voicemailnum,callback_accessnumber,loglevel";
	final ArrayList<HashMap<String,Object>> rows;
	public Button actionButton = null;
	public Button firstButton = null;
	public LinearLayout rootLayout = null;
	public TableRow settingsRow=null;
	public String currentSettingKey = "";
	public String source = ""; 
	public boolean active = false; // a save is already in progress
	public TextView titleView=null;
	
	public static String pendingAction = "";
	String pendingUsername;
	String actionText;
	boolean advancedMode=false;
	public View footerView = null;
	public Spinner countrySpinner = null;
	public int menuLevel = 20;
	
	//==================================================================================
	//==================================================================================
	
	private void ShowSettings()
	{
		try
		{
			menuLevel = CommonUtils.parseIntFlag("0", 0);
			refreshList(0);
			
			final String sTitle = this.getResources().getString(R.string.settings_title);
			titleView.setText(sTitle);
		}
	    catch (Throwable e)
	    {
	        CommonUtils.getInstance().logException(2, "settings ShowSettings", e);
	    }
	}
	
	private void SwitchBetweenBasicAdvanced() 
	{
		try
		{
			if (advancedMode)
			{
				advancedMode = false;
				refreshList(0);
				
				// The choice is saved so the basic or advanced view can be restored later.
				saveParameter("settlevelbasic", "false");
			}
			else
			{
				advancedMode = true;

				// Entering advanced mode from level 2 returns to level 0 before the list is
				// rebuilt.
				if (menuLevel == CommonUtils.parseIntFlag("2", 0))
					menuLevel = CommonUtils.parseIntFlag("0", 0);
				refreshList(0);
				
				saveParameter("settlevelbasic", "true");
			}
		}
	    catch (Throwable e)
	    {
	        CommonUtils.getInstance().logException(2, "settings SwitchBetweenBasicAdvanced", e);
	    }
	}
	
	
	
	private void HideSettingsNotifications()
	{
		try
		{
			CommonUtils.getInstance().log(3, "EVENT, settings HideSettingsNotifications called");
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Cancels only the settings notification with this fixed id; other notifications stay.
			if (mNotificationManager != null) mNotificationManager.cancel(3456301);
	     }
	     catch (Throwable e)
	     {
	    	 CommonUtils.getInstance().logException(3, "settings HideSettingsNotifications", e);
	     }
	}
	
   public static final class SettingsAdapter extends SimpleAdapter
	{
	    public SettingsAdapter(Context context, List<HashMap<String,Object>> data, String[] from, int[] to) 
	    {
	        super(context, data, R.layout.settings_row, from, to);
	    }

	    @Override  
	    public final View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	try
	    	{
		        View v = super.getView(position, convertView, parent);
	
	        	if (v != null)
				{
			        LinearLayout ll = (LinearLayout)v.findViewById(R.id.settings_row_layout);
			        // The row style is applied through the static instance, so a row built before
			        // that field is set is not styled.
			        CommonUtils.getInstance().applyStyle(instance, ll, 3);
				}
	        	return v;
	    	}
	    	catch (Throwable e)
	        {
	            CommonUtils.getInstance().logException(2, "settings SpecialAdapter getView", e);
	        }
	    	// On any exception getView returns null instead of a row.
	    	return null;
	    }
	}
	
	
	public final void refreshList(int selected)
	{
		try
		{
			final SettingsAdapter boxAdapter = new SettingsAdapter(this,rows,
									new String[] {"display_name","display_name_bold","comment","type","sett_name"},
									new int[] { R.id.display_name,R.id.display_name_bold,R.id.comment,R.id.type,R.id.sett_name });
		    // The rows are cleared and the adapter set before populating, then set again so the
		    // list picks up the rows added by populateSettingsList.
		    rows.clear();
			setListAdapter(boxAdapter);
		    
		    populateSettingsList();
			setListAdapter(boxAdapter);
			
			registerForContextMenu(getListView());
			
			
			final ListView lv=getListView();
			// Selection moves only for positions above 3 and lands one row earlier, keeping the
			// preceding row visible.
			if (selected>3) lv.setSelection(selected-1);
			lv.setTextFilterEnabled(false);
				
			// The footer is shown only at menu level 20, the initial value; ShowSettings sets
			// level 0, which hides it.
			if(menuLevel==20) 
			{	
				footerView.setVisibility(View.VISIBLE);
			} else {
				footerView.setVisibility(View.GONE);
			}
		}
	    catch (Throwable e)
	    {
	        CommonUtils.getInstance().logException(2, "settings list refresh", e);
	    }
	}
	

	public final void autoCreateNewUser(String username, String password, String telefon)
	{
		try
		{
			String uri = getParameter("new_user_reg_uri");
			// Auto registration runs only for a preconfigured server with a registration URI
			// longer than 4 characters.
			if (!PhoneCore.serverPreconfigured||uri==null||uri.length()<=4) return;
			
			// Opening settings from the menu never triggers automatic account creation.
			if (source!=null && source.equals("frommenu")) return;
							
			if (telefon!=null) telefon = telefon.trim();
			else telefon="";
			pendingUsername = username;
			CommonUtils.getInstance().log(4, "EVENT, settings AutoCreateNewUser username: " + pendingUsername);
			
			// Usernames shorter than 2 characters are logged as an error and no request is made.
			if (pendingUsername!=null && pendingUsername.length()>=2)
			{
				actionText = password;

				String firma = "";
				// Only brand 51 sends the selected country; all other brands send an empty value.
				if (PhoneCore.brandId==51) firma=countrySpinner.getSelectedItem().toString();

				String USERNAME = URLEncoder.encode(pendingUsername);
				String PASSWORD = URLEncoder.encode(actionText == null ? "" : actionText);
				String NAME = URLEncoder.encode(pendingUsername);
				String PHONE = URLEncoder.encode(telefon);
				String ADDRESS = URLEncoder.encode("");
				String firma_x = URLEncoder.encode(firma);
				String BIRTHDAY = URLEncoder.encode("");
				String GENDER = URLEncoder.encode("");
				String FORGOTPASSWORDQUESTION = URLEncoder.encode("");
				String FORGOTPASSWORDANSWER = URLEncoder.encode("");
				
				// fill the placeholders of the registration uri template
				pendingAction = uri.replace("[USERNAME]",USERNAME);
				// Bracketed tokens are replaced before bare ones so "[USERNAME]" loses its
				// brackets too. USERNAME must be handled before NAME, otherwise the NAME pass
				// would rewrite the tail of an unreplaced "USERNAME" token.
				pendingAction = pendingAction.replace("USERNAME", USERNAME);
			
				pendingAction = pendingAction.replace("[PASSWORD]",PASSWORD);
				pendingAction = pendingAction.replace("PASSWORD", PASSWORD);
				
				pendingAction = pendingAction.replace("[MAIL]","");
				pendingAction = pendingAction.replace("MAIL", "");
				pendingAction = pendingAction.replace("[NAME]",NAME);
				pendingAction = pendingAction.replace("NAME", NAME);
				pendingAction = pendingAction.replace("[PHONE]",PHONE);
				pendingAction = pendingAction.replace("PHONE", PHONE);
				pendingAction = pendingAction.replace("[ADDRESS]",ADDRESS);
				pendingAction = pendingAction.replace("ADDRESS", ADDRESS);
				
				// These tokens have no bracketed form in this template scheme; unknown ones stay
				// in the URL as written.
				pendingAction = pendingAction.replace("COUNTRY", firma_x);
				pendingAction = pendingAction.replace("BIRTHDAY", BIRTHDAY);
				pendingAction = pendingAction.replace("GENDER", GENDER);
				pendingAction = pendingAction.replace("FORGOTPASSWORDQUESTION", FORGOTPASSWORDQUESTION);
				pendingAction = pendingAction.replace("FORGOTPASSWORDANSWER", FORGOTPASSWORDANSWER);
				pendingAction = pendingAction.replace("CURRENCY", "");
				
				CommonUtils.getInstance().log(4, "EVENT, settings AutoCreateNewUser httprequest: " + uri);

				new Thread()
				{
					@Override
					public void run()
					{
						CommonUtils.getInstance().log(4, "EVENT, settings AutoCreateNewUser initiate request");
						int currStep = 0;
						HttpURLConnection conn = null;
						BufferedReader in = null;
						try
						{
							setName("SttingsCreateUserHttp");

							// This runs on the worker thread and reads the shared static
							// pendingAction, so another call that builds a new URI before this
							// point changes which request is sent.
							pendingAction = pendingAction.trim();
							
							// A leading "*" on the registration URI marks in-app registration
							// (onNewUserClicked opens NewUserReg for it), so it must be removed
							// before the string is parsed as a URL.
							if (pendingAction.indexOf("*")==0) 
								pendingAction = pendingAction.substring(1);

							currStep=3;
							URL url = new URL(pendingAction);
							currStep=4;
							conn = (HttpURLConnection)url.openConnection();
							currStep=5;
							conn.setConnectTimeout(15000);
							conn.setReadTimeout(25000);
							currStep=6;
							conn.setDefaultUseCaches( false );
							conn.setUseCaches(false);
							currStep=8;
							conn.setAllowUserInteraction(false);
							currStep=9;
							conn.setInstanceFollowRedirects(true);
							currStep=10;
							conn.setDoOutput(false);
							conn.setDoInput(true);
							currStep=12;
							conn.setRequestMethod("GET");
							currStep=13;
							// getResponseCode() already sends the GET and reads the status line,
							// so the later connect() does nothing new; currStep records how far
							// the request got so the logged exception shows the failing step.
							conn.getResponseCode();
							currStep=15;
									conn.connect();
									currStep=16;
									in = new BufferedReader(new InputStreamReader( conn.getInputStream()));
									currStep=21;
									StringBuffer sb0 = new StringBuffer("");
									String tmpStr;
									final String cr =System.getProperty("line.separator");
									long readCounter = 0;
									currStep=22;
									while ((tmpStr = in.readLine()) != null)
									{
										readCounter++;
										// Stops after 1,000,000 lines so a runaway response cannot
										// grow the buffer without limit; the text read so far is
										// still delivered.
										if (readCounter>1000000)
										{
											currStep=23;
											CommonUtils.getInstance().log(5, "EVENT,AutoCreateNewUser max read exceeded");
											break;
										}
										
										// Empty lines are dropped and every kept line gets the
										// platform line separator, so the result never contains
										// blank lines.
										if (tmpStr!=null&&tmpStr.length()>0) sb0.append(tmpStr + cr);
										currStep=24;
									}
									try
									{
										in.close();
										in = null;
									}
									catch (Throwable e)
									{}
									if (conn!=null) 
									{
										try
										{
											conn.disconnect();
											conn = null;
										}
										catch (Throwable e)
										{}
									}
							
									String contents = sb0.toString();
									if (contents == null) contents = "";
									CommonUtils.getInstance().log(4, "EVENT, AutoCreateNewUser request result: "+contents);
									
									Message msg = new Message();
									Bundle bundle = new Bundle();
									msg.what = 0;
									bundle.putString("action", "autocreateuser");
									bundle.putString("result", contents);
									bundle.putString("username", pendingUsername);
									bundle.putString("password", actionText);
									msg.setData(bundle);
									// The result goes back through messageHandler under action
									// "autocreateuser" together with the credentials; the fields
									// are cleared only after the bundle has copied them.
									messageHandler.sendMessage(msg);
									pendingUsername = "";
									actionText = "";
												
								} catch ( java.net.UnknownHostException e ) 
								{	
									CommonUtils.getInstance().logException( 2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(currStep)+")", e );
								}
								catch ( java.io.IOException e )
								{	
									CommonUtils.getInstance().logException( 2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(currStep)+")", e );
								}
								catch ( Throwable e )
								{	
									CommonUtils.getInstance().logException( 2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(currStep)+")", e );
								}																							
								finally 
								{
									try
									{
										if( in != null ) in.close();
									}
									catch ( Throwable e )
									{}
									try
									{
										if( conn != null )
											conn.disconnect();
									}
									catch ( Throwable e )
									{}
								}
						}
					}.start();				

			}
			else
			{
				CommonUtils.getInstance().log(2, "ERROR, settings AutoCreateNewUser can't get device id for username");
			}
		}
	    catch (Throwable e)
	    {
	        CommonUtils.getInstance().logException(3, "settings AutoCreateNewUser", e);
	    }

	}
	
	
	
	
	
	SaveSettingsTask accountTask;
	
	public final void onSaveSettingsClicked() 
	{
		// Marks the SIP stack ready before any check, so this holds even when the save is
		// rejected.
		PhoneService.isSipStackReady = true;
	    int currStep=0;
	    try
	    {
		    // Blocks a second save while one is running; every validation failure below resets the
		    // flag so the user can retry.
		    if (active) return;
		    CommonUtils.getInstance().log(3, "EVENT, settings OnSaveSettingsClicked");
		    currStep=1;
		    active = true;
		    String varName = "";
		    
		    // check the required fields before saving
		    if (!PhoneCore.serverPreconfigured)
		    {
			    currStep=2;
			    varName = getParameter("serveraddress_user");
			    
			    String dispName = this.getResources().getString(getStringResId("sett_display_name_serveraddress_user"));
			    String dispName100425 = getParameter("server_label");
			    if (dispName100425!=null && dispName100425.length()>0) dispName = dispName100425.trim();
			    
			    String comment = this.getResources().getString(getStringResId("sett_comment_serveraddress_user"));
			    currStep=3;
			    if (dispName.toLowerCase().indexOf("op code")>=0 || dispName.toLowerCase().indexOf("operator code")>=0)  comment = this.getResources().getString(R.string.sett_comment_serveraddress_user_operator); 
	
			    currStep=4;
			    // The literal "mizu" as server address is replaced with the default server before
			    // saving.
			    if(varName.toLowerCase().equals("mizu"))  
			    {
			    	currStep=5;
			    	String defaultServer = "voip.sipserver.example";
			    	saveParameter("serveraddress_user", defaultServer);
			    }
		    }
		    else
		    {
			    currStep=15;
			    varName = getParameter("sipusername");
			    final String dispName2 = this.getResources().getString(getStringResId("sett_display_name_sipusername"));
			    final String comment2 = this.getResources().getString(getStringResId("sett_comment_sipusername"));
			    
			    currStep=16;
			    // When HTTP basic auth is configured, the basic-auth credentials are checked in
			    // place of the SIP username and password.
			    if (PhoneCore.httpBasicAuthUrl != null && PhoneCore.httpBasicAuthUrl.length()>0)
			    {
			    	varName = getParameter("httpbasicauth_usr");
				}
			    
			    if (varName == null || varName.length() == 0 )
			    {
				    CommonUtils.getInstance().showAlert(this, dispName2, getResources().getString(R.string.please_enter) +" "+comment2,true);
				    active = false;
					return;
				}
			    
			    currStep=17;
			    varName = getParameter("password");
			    final String dispName3 = this.getResources().getString(getStringResId("sett_display_name_password"));
			    final String comment3 = this.getResources().getString(getStringResId("sett_comment_password"));
			    
			    currStep=18;
			    if (PhoneCore.httpBasicAuthUrl != null && PhoneCore.httpBasicAuthUrl.length()>0)
			    {
			    	varName = getParameter("httpbasicauth_pwd");
			    }		    
			    
			    if ( varName==null || varName.length()==0 )
			    {
			    	currStep=19;
				    CommonUtils.getInstance().showAlert(this, dispName3, getResources().getString(R.string.please_enter) +" "+comment3,true);
				    active = false;
			    	return;
			    }
		    }
		    
		    currStep=21;
		    // With basic auth configured the normal save task is not started; only the auth
		    // request thread runs.
		    if (PhoneCore.httpBasicAuthUrl != null && PhoneCore.httpBasicAuthUrl.length()>0)
		    {
		    	// authorize with HTTP basic auth instead of the full login
		    	try
				{
					if (PhoneCore.httpBasicAuthUrl != null)
					{
						// URLs shorter than 4 characters are treated as not set.
						if (PhoneCore.httpBasicAuthUrl.length()<4) return;
				    	String usr = getParameter("httpbasicauth_usr");
				    	String pwd = getParameter("httpbasicauth_pwd");
				    	// Both the user and the password need at least 2 characters before a
				    	// header is built.
				    	if ((usr!=null && usr.length()>=2) && (pwd!=null && pwd.length()>=2))
				    	{

				    		String authHeaderString = usr+":"+pwd;
				    		// Header value is the Base64 of "usr:pwd" after " Basic "; the log
				    		// line masks it so the credentials are never written out.
				    		authHeaderString = " Basic " + Base64.encode(authHeaderString);
				    		CommonUtils.getInstance().log(2, "EVENT, HttpBasicAuth header Authorization: Basic ***");
				    		BasicAuthThread thrd1 = new BasicAuthThread();
				    		thrd1.url = PhoneCore.httpBasicAuthUrl;
				    		thrd1.action = "httpbasicauth";
				    		thrd1.headerName = "Authorization";
				    		thrd1.headerValue = authHeaderString;
							thrd1.start();
							
						} else CommonUtils.getInstance().log(1, "ERROR, HttpBasicAuth invalid username: "+usr+"; or password: "+(pwd==null?"null":"***"));
					}
				}
				catch (Throwable e)
				{
			        CommonUtils.getInstance().logException(2, "settings newusereg HttpBasicAuth", e);
				}
			    
			    return;
		    }
		    
	        accountTask = new SaveSettingsTask();
	        accountTask.settings = this;
	        accountTask.execute();
	    }
	    catch (Throwable e)
	    {
	        CommonUtils.getInstance().logException(2, "settings OnSaveSettingsClicked ("+Integer.toString(currStep)+")", e);
	    }
	}

	public final void showToast(String msg)
	{
		   try
		   {
			    Toast toast;
		
			    toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			    toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
			    toast.show();    	
		   }
		   catch (Throwable e)
		   {
		        CommonUtils.getInstance().logException(2, "settings ShowToast", e);
		   }
	}	   
	
	
	public final void onNewUserClicked() 
	{
		try
		{
			// For these preconfigured brands the registration URI is always opened in an external
			// browser, skipping the "*" check below.
			if (PhoneCore.serverPreconfigured && (PhoneCore.brandId==10||PhoneCore.brandId==11||PhoneCore.brandId==24||PhoneCore.brandId==28||PhoneCore.brandId==36||PhoneCore.brandId==37||PhoneCore.brandId==42))
			{
				CommonUtils.getInstance().openWebUrl(this, getParameter("new_user_reg_uri"));
				return;
			}
			CommonUtils.getInstance().log(4, "EVENT, settings OnNewUserClicked");
			if (PhoneCore.brandId==53)
			{
				CommonUtils.getInstance().openWebUrl(this, "http://registration.example/web/new_user_registration.html");
    			return;
			}
			else if (PhoneCore.brandId==39)
			{
				CommonUtils.getInstance().openInternalBrowser(this, getParameter("new_user_reg_uri"), "Register"); 	
    			return;
			}
			
			
					// Leading spaces are trimmed first so a URI written as " *..." still counts as
					// in-app registration.
					String tmpCheck = getParameter("new_user_reg_uri").trim();
					tmpCheck = tmpCheck.trim();
					// A URI without a leading "*" is opened as a web page; one with "*" opens the
					// in-app NewUserReg screen.
					if (tmpCheck.indexOf("*")!=0) 
					{
				    	CommonUtils.getInstance().openWebUrl(this, getParameter("new_user_reg_uri"));
					}
					else
					{
						Intent i = new Intent(this, NewUserReg.class);
				    	startActivity(i);
					}
				
		}
	    catch (Throwable e)
	    {
	        CommonUtils.getInstance().logException(2, "settings OnNewUserClicked", e);
	    }
	}
	
}
