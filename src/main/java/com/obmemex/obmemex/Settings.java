package com.obmemex.obmemex;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View.OnClickListener;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.Base64;
import com.lanmelio.mizudroid.sipstack.CrashHandler;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class Settings extends ListActivity
{
    boolean defaultsApplied = true;
    
    private boolean initialized = false;

    SettingsAdapter settingsAdapter = null;
    
    boolean changing = false;
    
    private String[] adapterFrom = null;

    /**
     * Backing data for the list; each map holds display_name, display_name_bold, comment, type (a
     * drawable id) and usually sett_name. populateSettingsList only appends to it.
     */
    final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

    public static String pendingResult = "";
    public static String pendingAction = "";


    /**
     * Guards the one-time re-entry into initializeSettings after a corrupt settings file is found.
     * It is cleared before the nested call and set back after it, so the nested call can never
     * recurse again.
     */
    static boolean firstRun = true;
    /**
     * Set to true once initializeSettings gets past reading the file. Nothing in this class sets
     * it back to false.
     */
    static boolean busy;
    static List<String> lastParams;
    
    /**
     * Comma-separated keys. "transport" appears twice, and lookups by membership are unaffected.
     */
    public static String fullSettingKeys = "settobasefunctionality,username,transport,proxyaddress,incomingcalls,displayname,theme,transport,ringtone,filters,callforwardonbusy,autoanswer_forward,accessnumbercalltype,runservice,enablefcm,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
    /**
     * Same list as fullSettingKeys without username, transport and proxyaddress.
     */
    public static String basicSettingKeys = "settobasefunctionality,incomingcalls,displayname,theme,ringtone,filters,callforwardonbusy,autoanswer_forward,accessnumbercalltype,runservice,enablefcm,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";

    /**
     * Short key list used in place of the full list when PhoneCore.configVersion is below 6.
     */
    public static String settingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,chatsms,voicemailnum,callback_accessnumber,loglevel";

    
    static final HostnameVerifier allHostsVerifier = new HostnameVerifier()
    {
        @Override
        public final boolean verify(String hostname, SSLSession session)
        {
            // Delegates to the platform default verifier, so connections using this keep the
            // default hostname checks.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public static Settings instance;
    
    public ProgressDialog progressDialog;

    public static boolean active2;
    public static boolean inForeground;
    
    /**
     * Receives results from background HTTP requests. The Bundle must carry non-empty "action" and
     * "result", and "autocreateuser" also carries "username" and "password".
     */
    public static Handler threadHandler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
        	try
			{
                // A missing Bundle, action or result is logged and the message is dropped.
                Bundle bb = msg.getData(); 
                if (bb == null) 
                { 
                	CommonGui.getInstance().log(3, "ERROR, settings threadHandler Bundle is NULL");
                	return;
                }          

                String result = bb.getString("result");
                final String action = bb.getString("action");

                if (action == null || action.length() <= 0)
                {
                	CommonGui.getInstance().log(2, "ERROR, settings threadHandler action is NULL");
                    return;
                }
                    
                if (result == null || result.length() <= 0)
                {
                	CommonGui.getInstance().log(2, "ERROR, settings threadHandler response is NULL");
                    return;
                }
                
                // Long responses are logged in 500-character pieces, so a 1200-character response
                // gives two full lines and a last line of 200.
                if (result.length() > 500)
                {
                	String result2 = result;
                	while (result2.length() > 500)
                	{
                    	CommonGui.getInstance().log(2, "EVENT, settings HttpRequest response: "+result2.substring(0, 500));
                    	result2 = result2.substring(500);
                	}
                	CommonGui.getInstance().log(2, "EVENT, settings HttpRequest response: "+result2);
                }
                else
                	CommonGui.getInstance().log(2, "EVENT, settings HttpRequest response: "+result);

               if (action.equals("autocreateuser"))
               {
            	   final String username = bb.getString("username"); 
            	   final String password = bb.getString("password");
            	   
		           CommonGui.getInstance().log(3, "EVENT, AutoCreateNewUser hanling result");
		     
		           if (result!=null)
		           {
		               // This needs "exec completed" after the first character, because indexOf
		               // returns 0 for a match at the very start and that counts as no match here.
		               if (result.indexOf("exec completed") > 0)
		               {
		            	   instance.showToast("OK");
		               }
		               else
		               {
		            	   // Strips upper- and lower-case html, body and b tags and folds "200 OK"
		            	   // or "200OK" into "OK", so the toast shows readable text. Mixed-case
		            	   // tags are left in place.
		            	   String res2 = result;
		        		   res2 = res2.replace("<HTML>", "");
		        		   res2 = res2.replace("<html>", "");    			   
		        		   res2 = res2.replace("<BODY>", "");
		        		   res2 = res2.replace("<body>", "");
		        		   res2 = res2.replace("<B>", "");
		        		   res2 = res2.replace("<b>", "");
		        		   res2 = res2.replace("</HTML>", "");
		        		   res2 = res2.replace("</html>", "");    			   
		        		   res2 = res2.replace("</BODY>", "");
		        		   res2 = res2.replace("</body>", "");
		        		   res2 = res2.replace("</B>", "");
		        		   res2 = res2.replace("</b>", "");    			        			  
		        		   res2 = res2.replace("200 OK", "OK");    			        			  
		        		   res2 = res2.replace("200OK", "OK");
		        		   // The cleaned text replaces result, so the checks below see it without
		        		   // the markup.
		        		   result = res2;
		 	            	   
		        		   instance.showToast(res2);               		   
		               }		            	   
		           }	            	   

		           // The credentials are kept when the server reports that the username already
		           // exists, or when the text contains none of "error", "failed" or "not allowed".
		           // Each test uses indexOf with "> 0" or "< 0", so a keyword at index 0 is
		           // treated differently from one found later.
		           String res3 = result.toLowerCase();		        	   
		           if ((res3.indexOf("username") > 0 && res3.indexOf("already exists") > 0) || (res3.indexOf("error")<0 && res3.indexOf("failed")<0 && res3.indexOf("not allowed")<0))
		           {
		               Settings.saveParameter("sipusername",username);
		               Settings.saveParameter("password",password);			        	   
		            	   
		               // The on-screen fields are filled only under these sipstack flags. The
		               // saved parameters above are written either way.
		               if (PhoneCore.fillCredentials || PhoneCore.accountFeatureLevel<=0)
		               {		            		   
			               instance.usernameField.setText(username);
			               instance.passwordField.setText(password);		            	       		            			        	   			        	   
		               }
		           }
               }
               else if (action.equals("httpbasicauth"))
               {
                  // A response containing "error" is still processed when s.zf is 54. That branch
                  // parses a JSON-like body, and the word may appear there as ordinary content.
                  if (result!=null && result.length() > 0 && (result.toLowerCase().indexOf("error")<0 || PhoneCore.brandId==54 )) 
                  {                          
                     CommonGui.getInstance().log(2, "EVENT, settings HttpRequest httpbasicauth response: "+result);
                     if (PhoneCore.brandId==54)
                     {
                    	 String username="";
                    	 String password="";
                    	 
                    	 int startIndex;
                    	 
                    	 // Quotes are removed first, so keys read as phones:, name: and secret:
                    	 // without their quotes.
                    	 String text = result.replaceAll("\"", "");                    	 
                    	 startIndex = text.indexOf("phones:");
                    	 // Parsing starts only when "phones:" is found past index 0. Every later
                    	 // lookup works inside that section, so a name or secret before it is
                    	 // ignored.
                    	 if (startIndex > 0)
                    	 {
                    		 String phones = text.substring(startIndex);                    		 
                    		 // Brackets and braces are removed, so each value ends at the next
                    		 // comma. rest.indexOf(",") must find one after the value, or
                    		 // substring throws and the outer catch logs it.
                    		 phones = phones.replaceAll("\\[","");
                    		 phones = phones.replaceAll("\\]","");
                    		 phones = phones.replaceAll("\\{","");
                    		 phones = phones.replaceAll("\\}","");
                    		 
                             startIndex = phones.indexOf("name:");
                             if (startIndex > 0)
                             {
                                 // Adding 5 and 7 skips the lengths of "name:" and "secret:".
                                 String rest = phones.substring(startIndex + 5);
                            	 username = rest.substring(0, rest.indexOf(","));
                            	 username = username.trim();
                             }
                             
                             startIndex = phones.indexOf("secret:");
                             if (startIndex > 0)
                             {
                                 String rest = phones.substring(startIndex + 7);
                            	 password = rest.substring(0, rest.indexOf(","));
                            	 password = password.trim();
                             }
                    	 }
                    	    
                   	     // The account is saved and the save task started only when both values
                   	     // are non-empty. A half-parsed reply saves nothing.
                   	     if (username != null && username.length() > 0 && password != null && password.length() > 0)
                   	     {                   		                   		    
                   	    	 Settings.saveParameter("sipusername",username);
                   	    	 Settings.saveParameter("password",password);                   	    	 

                   	         // The save task uses the static instance, so this handler assumes the
                   	         // Settings activity has been created.
                   	         instance.accountTask = new SaveSettingsTask(instance);
                   	         instance.accountTask.execute();                   	    	 

                   	         CommonGui.getInstance().log(2, "EVENT, settings httpbasicauth sucessfully retrieved: username: "+username+"; and password: ***");
                   	     }
                   	     else
                   	     {
                      	    // The password is never logged, only "***" when it is present.
                      	    CommonGui.getInstance().log(1, "ERROR, settings httpbasicauth invalid username: "+username+"; or password: "+(password != null && password.length() > 0 ? "***" : ""));
                    	    instance.showToast("ERROR, Unable to retrieve Username or Password");                   	    	 
                   	     }
                     }
                  }
                  else
                  {
                     CommonGui.getInstance().log(2, "ERROR, settings HttpRequest response: "+result);
                  }
               }               
			}
    		catch (Throwable e)
			{
    			// All failures in this handler are caught and logged, so a bad response cannot
    			// crash the main-thread Looper.
    			CommonGui.getInstance().logError(2, "settings newusereg threadHandler", e);
			} 
        }
    };
    
    public static final class SettingsAdapter extends SimpleAdapter 
    {
        public SettingsAdapter(final Context context, final List<HashMap<String, Object>> items, final String[] from, final int[] to)
        {
            super(context, items, R.layout.settings_row, from, to);
        }
    
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent)
        {
        	try
			{
                // Row views are built by SimpleAdapter, and only the row layout's selector is
                // added here. On any error the row returns null.
                final View v = super.getView(position, convertView, parent); 

                if (v == null)
                    return null;   

                final LinearLayout lay = (LinearLayout) v.findViewById(R.id.settings_row_layout);
                
                // Uses the static instance as the Context, so rows should be built only while that
                // field is set.
                CommonGui.getInstance().setLinearLayoutSelector(Settings.instance, lay, 3);	
                				
                return v;
			}
        	catch (Throwable e)
			{
        		CommonGui.getInstance().logError(2, "settings SpecialAdapter getView", e);
				return null;
			} 
        }
    }

    

    public Button firstButton = null;
    
	public Button actionButton = null;    
	public EditText inputField = null;
    public EditText passwordField = null;
    public TextView forgotPasswordText = null;
    public Button actionButton2 = null;    
    public LinearLayout rootLayout = null;
    public TableRow settingsRow = null;
    
    public String currentSettingKey = "";
    public String source = "";
    
    public boolean dirty = false;
    public boolean active = false;
    
    public TextView titleView = null;
    
    public Spinner countrySpinner = null;
    
	public boolean enabled = true;
        
	/**
	 * Default menu depth for this screen.
	 */
	public int menuLevel = 20;
		
	public View footerView = null;

	/**
	 * Request code used when starting a sub-activity for a result. Results carrying another code
	 * are not meant for this screen.
	 */
	public final int requestCode = 99;
	
    String brandNameKeys = "serveraddress_user,sipusername,password,register,proxyaddress,accounts,dialerintegration,sipsettings,submenu_integrate,submenu_sipsettings,rejectonvoipbusy";
    String displayName = "";
    String email = "";
    String accessNumber = "";    
    
    String settingOptions = "";
    
    String lastServer = "";
    
    String password = "";
        
    boolean registering = false;
    
    SaveSettingsTask accountTask = null;

    Handler updateHandler = null;

    int updateTicks = 0;

    // Polls up to 100 times, every 200 ms, for a pending result and shows it
    Runnable updateTimeTask = new Runnable()
    {
        @Override
        public final void run()
        {
            Settings.this.updateTicks++;
            try
            {
                synchronized (Settings.class)
                {
                    if (Settings.this.updateTicks < 100 && (Settings.pendingResult == null || Settings.pendingResult.length() <= 0))
                    {
                        Settings.this.updateHandler.postDelayed(this, 200L);
                    }
                    else
                    {
                        String result = Settings.pendingResult;
                        try
                        {
                            Settings.this.showToast(result);
                        }
                        catch (Throwable e)
                        {
                            CommonGui.getInstance().logError(2, "settings ShowNewUserRegResult", e);
                        }
                        Settings.pendingResult = "";
                    }
                }
            }
            catch (Throwable e)
            {
                CommonGui.getInstance().logError(2, "settings mUpdateTimeTask", e);
            }
        }
    };

    /** Starts updateTimeTask, which shows the new-user registration result once it is in pendingResult. */
    public final void StartResultTimer()
    {
        updateTicks = 0;
        if (updateHandler == null) updateHandler = new Handler();
        updateHandler.removeCallbacks(updateTimeTask);
        updateHandler.postDelayed(updateTimeTask, 200L);
    }

    String inputText = "";

    String inputText2 = "";
    
	
    /**
     * Accepts "true"/"yes" as 1 and "false"/"no" as 0, case-insensitive and trimmed. A string of
     * digits with an optional '-' is parsed. Anything else, including an empty or missing value,
     * gives defaultValue.
     */
    public static int getParameterInt(final String key, final int defaultValue)
    {
    	int stage = 0;
    	
    	try
		{
    		final String retStr = Settings.getParameter(key);
    		if (retStr != null && retStr.length() > 0)
    		{
    			String str = retStr.toLowerCase().trim();
    			int retInt = 0;
    			boolean conversionOK = false;
    			if (str.equals("true") || str.equals("yes"))
    			{
    				retInt = 1;
    				conversionOK = true;
    			}
    			else if (str.equals("false") || str.equals("no"))
    			{
    				retInt = 0;
    				conversionOK = true;
    			}
    			else if (CommonGui.getInstance().isNumeric(str, new char[]{'-'})) 
    			{
    				// The numeric check passes defaultValue on, so a value that passes but still
    				// fails to parse also falls back to the default.
    				retInt = CommonGui.getInstance().parseIntFlag(str,defaultValue);
    				conversionOK = true;
                }

    			if (conversionOK)
    				return retInt;
    			else
    				return defaultValue;
    		}
		}
    	catch (Throwable e)
		{
    		CommonGui.getInstance().logError(2, "Settings GetParameterInt (" +Integer.toString(stage)+"), parameter: " + key, e);
		}
	  	
    	return defaultValue;
    }

    /**
     * Reads the first value stored for a key. It returns "" for an empty key, an unknown key, no
     * cache, a null value or any exception, and never returns null.
     */
    public static String getParameter(final String key)
    {
    	int stage = 1;
    	try
		{
    		if (key == null || key.length() <= 0) 
    		{
    			stage = 2;
        		CommonGui.getInstance().logMessage("WARNING, Settings GetParameter no input param", 3);    			
    			return "";
    		}
    		
    		stage = 30;
    		String retStr = "";
    		
    		// With no cache yet, every key reads as "".
    		if (CommonGui.settingsCache != null)
    		{
    		   synchronized (CommonGui.settingsCache)
    		   {
                if (!CommonGui.settingsCache.containsKey(key)) return "";
                
                // The password is stored encrypted and decrypted here on each read, so callers
                // always get the plain value.
                if (key.equals("password"))
                {
                	return CommonGui.getInstance().decryptString(CommonGui.settingsCache.get(key).get(0),"34");
                }
                retStr = CommonGui.settingsCache.get(key).get(0);            			    			 
    		   }
    		}
    		
            return (retStr==null ? "" : retStr);            			 
		}
    	catch (Throwable e)
		{
    		CommonGui.getInstance().logError(3, "Settings GetParameter ("+Integer.toString(stage)+"), parameter: "+key, e);
    		return "";
		}
	}

    
    public static List<String> buildParameterList(String param0, String param1, String param2, String param3, String param4)
    {
    	lastParams = new ArrayList<String>(Arrays.asList(param0,param1,param2,param3,param4));
    	
        if (param0 == null) param0 = "";            			                  			           			
        if (param1 == null) param1 = "";            			                  			           			
        if (param2 == null) param2 = "";            			                  			           			
        if (param3 == null) param3 = "";            			                  			           			
        if (param4 == null) param4 = "";            			                  			           			
        
        lastParams.add(0,param0);
        lastParams.add(1,param1);
        lastParams.add(2,param2);
        lastParams.add(3,param3);
        lastParams.add(4,param4);
        return lastParams;
    }
	
	/**
	 * Rebuilds the cache as a fresh map copied from CommonGui.settings. Readers that still hold
	 * the old map see it cleared.
	 */
	public static void resetSettingsCache()
	{
        try
        {
           if (CommonGui.settingsCache != null)
           {
        	  CommonGui.settingsCache.clear();
           }
           CommonGui.settingsCache = null;        
           CommonGui.settingsCache = new HashMap<String, List<String>>();           
          
           // An empty or null settings map leaves the new cache empty, so every getParameter call
           // returns "" until settings load.
           if (CommonGui.settings != null && CommonGui.settings.size() > 0)
           {
        	   // The copy is taken under the settings lock, so a concurrent writer cannot change
        	   // the map mid-copy.
        	   synchronized (CommonGui.settings)
        	   {
                  CommonGui.settingsCache.putAll(CommonGui.settings);           
        	   }
           }
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "settings CreateSettMapTemp", e);
        } 
	}

    // stores a value in the temporary settings map; the password is stored encrypted
    public static boolean saveParameter(String key,String value){
        try {
            if (key != null && key.length() > 0) {
                if (CommonGui.settingsCache != null) {
					// Locks on the cache map itself, so other writers that lock the same object
					// cannot interleave with this read-modify-write.
					synchronized(CommonGui.settingsCache) {
						// For a known key only element 0, the value, is replaced. The other
						// entries built by buildParameterList stay as the defaults set them.
						if (CommonGui.settingsCache.containsKey(key)) {
							List<String> list_input_parameters;
							// The password is encrypted only on this branch, where the key already
							// exists. A "password" key that is new to the cache takes the plain
							// branch below and is stored as given.
							if(key.equals("password")) {
								list_input_parameters = CommonGui.settingsCache.get(key);
								value = CommonGui.getInstance().encryptStringPrivate(value,"34");
							} else list_input_parameters = CommonGui.settingsCache.get(key);
							// This mutates the list that is already in the map instead of putting
							// a new one, so anything holding that same list sees the new value.
							list_input_parameters.set(0, value);
						} else {
							// An unknown key gets a fresh entry with the second and third fields
							// set to "-1" and empty label and value lists, the same shape used for
							// the hidden entries in initializeSettings.
							CommonGui.settingsCache.put(key, Settings.buildParameterList(value, "-1", "-1", "", ""));
						}
						return true;
					}
                } else {
                    CommonGui.getInstance().logMessage("WARNING, Settings SaveParameter no settings", 2);
                    return false;
                }
            } else {
                CommonGui.getInstance().logMessage("WARNING, Settings SaveParameter no input param", 3);
                return false;
            }
        } catch (Throwable ex) {
            CommonGui.getInstance().logError(3, "Settings SaveParameter", ex);
            return false;
        }
    }


    // copies the temporary settings map into the real settings map
    public static void saveSettMapFromTemp(){
    	try {
			// size()>=0 always holds, so this check only rejects a null cache.
			if (CommonGui.settingsCache!=null && CommonGui.settingsCache.size()>=0){
				// A null map and an empty map are both replaced by a new HashMap. The lock below
				// is then taken on the new object, not on whatever map existed before.
				if (CommonGui.settings==null || CommonGui.settings.size()<=0){
					CommonGui.getInstance().log(2, "WARNING, SaveSettMapFromTemp real settings is NULL");
					CommonGui.settings = new HashMap<String, List<String>>();
				}
				synchronized(CommonGui.settings) {
					// The values are copied by reference, so both maps share the same List objects
					// afterwards.
					CommonGui.settings.putAll(CommonGui.settingsCache);
				}
			} else {
				CommonGui.getInstance().log(2, "ERROR, SaveSettMapFromTemp temporary settings is NULL");
			}

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "settings UpdateTempSettMap" , e);
		}
	}


	/**
	 * Loads settings from the account file when one exists. When no file exists, it fills in
	 * defaults. The numbers assigned to logix only mark progress, so the catch block can report
	 * how far the method got.
	 */
	public static void initializeSettings(Context context){
		int logix=0;

		try {
			logix=100001;
			// The cache is cleared before the lock is taken and again inside it, after the account
			// file name is resolved.
			CommonGui.getInstance().clearCache();
			logix=100002;
			CommonGui.getInstance();

			logix=100003;
			// If CommonGui.settings is null here, synchronized throws. The Throwable catch at the
			// end handles it and logs the current logix value, 100003.
			synchronized(CommonGui.settings) {
				logix=100010;
				String filename = CommonGui.getInstance().getActiveAccSettingsFileName();
				CommonGui.getInstance().clearCache();

				logix=100011;
				// The file is read only when the main file or its "_backup" copy exists and the
				// map holds fewer than 5 entries. A map with 5 or more entries counts as already
				// loaded and is not reread.
				if ((CommonGui.fileExists(filename) || CommonGui.fileExists(filename + "_backup")) && (CommonGui.settings == null || CommonGui.settings.size() < 5)) {
					logix = 2;
					CommonGui.getInstance().logMessage("EVENT, settings InitializeSettings() - read from file", 3);

					CommonGui.readHashMapFromFile(filename);

					logix = 3;
					// A corrupt file is deleted before the alert is shown. After that, the
					// file-absent check below is true, so the same call falls through to the
					// default-filling block.
					if (CommonGui.isSettingsCorrupted()) {
						logix = 100031;
						CommonGui.deleteFile2(filename);	// delete corrupted settings

						logix = 11;
						CommonGui.getInstance().showAlertWindow(context, context.getResources().getString(R.string.stalert_title), context.getResources().getString(R.string.stalert_msg), true);

						CommonGui.getInstance().logMessage("ERROR, Settings file corrupt, all settings are reset to default values", 2);

						if (PhoneService.instance != null)
							PhoneService.instance.sendLog("Settingsfile corrupted");

						// reinitialize once with the defaults
						if(firstRun == true) {
							firstRun = false;
							initializeSettings(context);
							firstRun = true;
						}
					}

					logix=100032;

					// resetSettingsCache is only called when an activity instance exists, so a
					// call made without one, for example from a service, leaves the cache as it
					// is.
					if(instance != null) {
						resetSettingsCache();
					}
				}

				logix=100004;
				busy=true;

				logix=100021;
				// no settings file: fill in the default values
				if ( CommonGui.fileExists( CommonGui.getInstance().getActiveAccSettingsFileName()) == false &&
					(CommonGui.settings==null || CommonGui.settings.size()<5) ) {
					logix=100005;
					CommonGui.getInstance().logMessage("EVENT, settings InitializeSettings() - inititialize", 3);


					// Each entry is a List from buildParameterList: the value first, then two
					// numeric string codes, then a comma-separated label list and a
					// comma-separated value list. The labels and values pair up by position.
					CommonGui.settings.put("serveraddress_user", Settings.buildParameterList("", "8", "20","",""));
					CommonGui.settings.put("upperserver", Settings.buildParameterList("", "-1", "-1","",""));
	                CommonGui.settings.put("serveraddress_orig", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("sipusername", Settings.buildParameterList("", "1","20","",""));
					CommonGui.settings.put("password", Settings.buildParameterList("", "1","20","",""));
		    		CommonGui.settings.put("settlevelbasic", Settings.buildParameterList("true", "-1", "-1","",""));

					// The submenu_ entries hold an empty value and share the code "6" in the
					// second field.
					CommonGui.settings.put("submenu_sipsettings", Settings.buildParameterList("", "6", "0","",""));
					CommonGui.settings.put("submenu_media", Settings.buildParameterList("", "6", "0","",""));
					CommonGui.settings.put("submenu_video", Settings.buildParameterList("", "6","2","",""));
					CommonGui.settings.put("submenu_calldivert", Settings.buildParameterList("", "6", "0","",""));
					CommonGui.settings.put("submenu_general", Settings.buildParameterList("", "6", "0","",""));
					CommonGui.settings.put("submenu_integrate", Settings.buildParameterList("", "6", "4","",""));

					// Takes the PhoneCore value only when it lies in 0..3. Any other value falls
					// back to "1". The offered choices are the labels for 0, 1 and 2.
					if(PhoneCore.useTunneling >=0 && PhoneCore.useTunneling <= 3)	CommonGui.settings.put("usetunneling", Settings.buildParameterList("" + Integer.toString(PhoneCore.useTunneling), "2","1",context.getResources().getString(R.string.usetunneling__Never)+","+context.getResources().getString(R.string.usetunneling__Automatic)+","+context.getResources().getString(R.string.usetunneling__Always),"0,1,2"));
					else CommonGui.settings.put("usetunneling", Settings.buildParameterList("" + "1", "2","1",context.getResources().getString(R.string.usetunneling__Never)+","+context.getResources().getString(R.string.usetunneling__Automatic)+","+context.getResources().getString(R.string.usetunneling__Always),"0,1,2"));
					CommonGui.settings.put("register", Settings.buildParameterList("1", "2","1",context.getResources().getString(R.string.register__No)+","+context.getResources().getString(R.string.register__Auto_Guess)+","+context.getResources().getString(R.string.register__Yes),"0,1,2"));
					CommonGui.settings.put("registerinterval", Settings.buildParameterList(Long.toString(PhoneService.getSipStack().registerInterval), "1","1","",""));

					CommonGui.settings.put("cfgcpuspeed", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().cpuSpeed), "2","2",context.getResources().getString(R.string.cfgcpuspeed__Auto_guess)+","+context.getResources().getString(R.string.cfgcpuspeed__Very_slow)+","+context.getResources().getString(R.string.cfgcpuspeed__Slow)+","+context.getResources().getString(R.string.cfgcpuspeed__Medium)+","+context.getResources().getString(R.string.cfgcpuspeed__High)+","+context.getResources().getString(R.string.cfgcpuspeed__Very_High),"0,1,2,3,4,5"));
					CommonGui.settings.put("cfgnetworkspeed", Settings.buildParameterList(String.valueOf(PhoneService.getSipStack().networkSpeed), "2","2",context.getResources().getString(R.string.cfgnetworkspeed__Auto_guess)+","+context.getResources().getString(R.string.cfgnetworkspeed__Slow)+","+context.getResources().getString(R.string.cfgnetworkspeed__Normal)+","+context.getResources().getString(R.string.cfgnetworkspeed__Fast),"0,1,2,3"));
					// The codec values are not contiguous: -1 pairs with the first label, then 1
					// through 6, then 8, 10, 11 and 13. A label and its value must be added or
					// removed together so their positions stay matched.
					CommonGui.settings.put("codec", Settings.buildParameterList("-1", "3",  "2",context.getResources().getString(R.string.codec__Optimal)+","+context.getResources().getString(R.string.codec__PCMU)+","+context.getResources().getString(R.string.codec__PCMA)+","+context.getResources().getString(R.string.codec__GSM)+","+context.getResources().getString(R.string.codec__iLBC)+","+context.getResources().getString(R.string.codec__SPEEX)+","+context.getResources().getString(R.string.codec__SPEEX_WB)+","+context.getResources().getString(R.string.codec__G729)+","+context.getResources().getString(R.string.codec__OPUS)+","+context.getResources().getString(R.string.codec__OPUS_WB)+","+context.getResources().getString(R.string.codec__OPUS_UWB),"-1,1,2,3,4,5,6,8,10,11,13"));
					CommonGui.settings.put("dtmfmode", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().dtmfMode), "2","1",context.getResources().getString(R.string.dtmfmode__Disabled)+","+context.getResources().getString(R.string.dtmfmode__Sip_INFO_method)+","+context.getResources().getString(R.string.dtmfmode__Auto)+","+context.getResources().getString(R.string.dtmfmode__Info_NTE)+","+context.getResources().getString(R.string.dtmfmode__NTE)+","+context.getResources().getString(R.string.dtmfmode__Inband)+","+context.getResources().getString(R.string.dtmfmode__Info_Inband),"0,1,2,3,4,5,6"));
					CommonGui.settings.put("audiorecorder", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().audioRecorder), "2","2",context.getResources().getString(R.string.audiorecorder__Default)+","+context.getResources().getString(R.string.audiorecorder__Auto_guess)+","+context.getResources().getString(R.string.audiorecorder__Mic)+","+context.getResources().getString(R.string.audiorecorder__Voice_call)+","+context.getResources().getString(R.string.audiorecorder__Voice_downlink)+","+context.getResources().getString(R.string.audiorecorder__Voice_uplink)+","+context.getResources().getString(R.string.audiorecorder__Voice_communication),"0,1,2,3,4,5,6"));
					// The first value is Integer.MIN_VALUE, -2147483648, and it pairs with the
					// Default label. The others follow the label order, for example Alarm stream
					// pairs with 4 and Voice call with 0.
					CommonGui.settings.put("audioplayer", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().audioPlayer), "2","2",context.getResources().getString(R.string.audioplayer__Default)+","+context.getResources().getString(R.string.audioplayer__Alarm_stream)+","+context.getResources().getString(R.string.audioplayer__Music_playback)+","+context.getResources().getString(R.string.audioplayer__Notifications_stream)+","+context.getResources().getString(R.string.audioplayer__Ring_stream)+","+context.getResources().getString(R.string.audioplayer__System_sounds)+","+context.getResources().getString(R.string.audioplayer__Voice_call),"-2147483648,4,3,5,2,1,0"));
					// Same value list as audioplayer plus a trailing 6 for the extra last label,
					// giving 8 labels and 8 values.
					CommonGui.settings.put("speakerphoneplayer", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().speakerphonePlayer), "2","2",context.getResources().getString(R.string.speakerphoneplayer__Default)+","+context.getResources().getString(R.string.speakerphoneplayer__Alarm_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__Music_playback)+","+context.getResources().getString(R.string.speakerphoneplayer__Notifications_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__Ring_stream)+","+context.getResources().getString(R.string.speakerphoneplayer__System_sounds)+","+context.getResources().getString(R.string.speakerphoneplayer__Voice_call)+","+context.getResources().getString(R.string.speakerphoneplayer__No_change),"-2147483648,4,3,5,2,1,0,6"));
					CommonGui.settings.put("speakerphoneoutput", Settings.buildParameterList("0", "2","2",context.getResources().getString(R.string.speakerphoneoutput__Auto_guess)+","+context.getResources().getString(R.string.speakerphoneoutput__Speaker)+","+context.getResources().getString(R.string.speakerphoneoutput__Speaker_and_mode)+","+context.getResources().getString(R.string.speakerphoneoutput__VoIP)+","+context.getResources().getString(R.string.speakerphoneoutput__Bluetooth)+","+context.getResources().getString(R.string.speakerphoneoutput__Normal)+","+context.getResources().getString(R.string.speakerphoneoutput__Mode_only)+","+context.getResources().getString(R.string.speakerphoneoutput__No_changes),"0,1,2,3,4,5,6,7"));
					// Unlike the player lists there is no Default entry here, so the first label
					// pairs with 4.
					CommonGui.settings.put("incomingcallalert", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().incomingCallAlert), "2","2",context.getResources().getString(R.string.incomingcallalert__Alarm_stream)+","+context.getResources().getString(R.string.incomingcallalert__Music_stream)+","+context.getResources().getString(R.string.incomingcallalert__Notifications_stream)+","+context.getResources().getString(R.string.incomingcallalert__Ring_stream)+","+context.getResources().getString(R.string.incomingcallalert__System_sounds)+","+context.getResources().getString(R.string.incomingcallalert__Voice_call_stream),"4,3,5,2,1,0"));
					CommonGui.settings.put("autousebluetooth", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().autoUseBluetooth), "2","2",context.getResources().getString(R.string.autousebluetooth__Guess)+","+context.getResources().getString(R.string.autousebluetooth__No)+","+context.getResources().getString(R.string.autousebluetooth__Yes),"0,1,2"));
					CommonGui.settings.put("playring", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().playRing), "2","2",context.getResources().getString(R.string.playring__No)+","+context.getResources().getString(R.string.playring__For_incomming_calls)+","+context.getResources().getString(R.string.playring__For_incomming_and_outgoing_calls),"0,1,2"));

					// The volume defaults are plain numbers with no label list. Brand 58 later
					// changes both to "60".
					CommonGui.settings.put("volumein", Settings.buildParameterList("50", "4","2","",""));
					CommonGui.settings.put("volumeout", Settings.buildParameterList("50", "4","2","",""));
					CommonGui.settings.put("agc_orig", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().agc), "2","2",context.getResources().getString(R.string.agc_orig__No)+","+context.getResources().getString(R.string.agc_orig__Auto)+","+context.getResources().getString(R.string.agc_orig__For_recording)+","+context.getResources().getString(R.string.agc_orig__Both_for_recording_and_playback),"0,1,2,3"));
					CommonGui.settings.put("aec_orig", Settings.buildParameterList("-1", "8","2",context.getResources().getString(R.string.aec_orig__Auto)+","+context.getResources().getString(R.string.aec_orig__None)+","+context.getResources().getString(R.string.aec_orig__Software)+","+context.getResources().getString(R.string.aec_orig__Native)+","+context.getResources().getString(R.string.aec_orig__Fast)+","+context.getResources().getString(R.string.aec_orig__Decrease_volume),"-1,0,1,2,3,4"));
					CommonGui.settings.put("denoise_orig", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().denoise), "2","2",context.getResources().getString(R.string.denoise_orig__No)+","+context.getResources().getString(R.string.denoise_orig__Auto)+","+context.getResources().getString(R.string.denoise_orig__For_recording)+","+context.getResources().getString(R.string.denoise_orig__Both_for_recording_and_playback),"0,1,2,3"));
					CommonGui.settings.put("plc_orig", Settings.buildParameterList(String.valueOf(PhoneService.getSipStack().plc), "2","2",context.getResources().getString(R.string.plc_orig__No)+","+context.getResources().getString(R.string.plc_orig__Automatic)+","+context.getResources().getString(R.string.plc_orig__Yes),"0,1,2"));
					CommonGui.settings.put("silencesupress", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().silenceSuppress), "2","2",context.getResources().getString(R.string.silencesupress__Auto)+","+context.getResources().getString(R.string.silencesupress__No)+","+context.getResources().getString(R.string.silencesupress__Yes),"-1,0,1"));
					CommonGui.settings.put("hardwaremedia", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().hardwareMedia), "2","2",context.getResources().getString(R.string.hardwaremedia__Auto)+","+context.getResources().getString(R.string.hardwaremedia__No)+","+context.getResources().getString(R.string.hardwaremedia__Yes),"0,1,2"));
					CommonGui.settings.put("setqos", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().setQos), "2","2",context.getResources().getString(R.string.setqos__Auto)+","+context.getResources().getString(R.string.setqos__No)+","+context.getResources().getString(R.string.setqos__Yes),"0,1,2"));
					CommonGui.settings.put("codecframecount", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().codecFrameCount), "2","2",context.getResources().getString(R.string.codecframecount__Auto)+","+context.getResources().getString(R.string.codecframecount__1)+","+context.getResources().getString(R.string.codecframecount__2)+","+context.getResources().getString(R.string.codecframecount__3)+","+context.getResources().getString(R.string.codecframecount__4)+","+context.getResources().getString(R.string.codecframecount__5)+","+context.getResources().getString(R.string.codecframecount__6),"0,1,2,3,4,5,6"));
					CommonGui.settings.put("doublesendrtp", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().doubleSendRtp), "2","2",context.getResources().getString(R.string.doublesendrtp__No)+","+context.getResources().getString(R.string.doublesendrtp__Yes),"0,1"));
					// The timeouts are stored as strings of numbers: 90000 and 10800000.
					CommonGui.settings.put("ringtimeout", Settings.buildParameterList("90000", "1","1","",""));
					CommonGui.settings.put("calltimeout", Settings.buildParameterList("10800000", "1","1","",""));
					CommonGui.settings.put("forcewifi", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().forceWifi), "2","4",context.getResources().getString(R.string.forcewifi__No)+","+context.getResources().getString(R.string.forcewifi__Auto)+","+context.getResources().getString(R.string.forcewifi__Lock_in_call)+","+context.getResources().getString(R.string.forcewifi__Network_lock)+","+context.getResources().getString(R.string.forcewifi__Wifi_lock)+","+context.getResources().getString(R.string.forcewifi__Extra_lock)+","+context.getResources().getString(R.string.forcewifi__Ultra_lock),"0,1,2,3,4,5,6"));
					// Booleans are stored as the strings "true" and "false" and use "0" in the
					// second field. Lists of choices use "2", and free-text or number entries use
					// "1".
					CommonGui.settings.put("unlockphone", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().unlockPhone), "0", "4","",""));

					CommonGui.settings.put("displaynotification", Settings.buildParameterList("1", "2","4",context.getResources().getString(R.string.displaynotification__Never)+","+context.getResources().getString(R.string.displaynotification__On_event)+","+context.getResources().getString(R.string.displaynotification__Always),"0,1,2"));
					CommonGui.settings.put("proximitysensor", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().proximitySensor), "2","4",context.getResources().getString(R.string.proximitysensor__No)+","+context.getResources().getString(R.string.proximitysensor__Software)+","+context.getResources().getString(R.string.proximitysensor__Hardware),"0,1,2"));
					CommonGui.settings.put("use_stun", Settings.buildParameterList("1", "2","1",context.getResources().getString(R.string.use_stun__Force_private_IP)+","+context.getResources().getString(R.string.use_stun__No)+","+context.getResources().getString(R.string.use_stun__With_stable_NAT_only)+","+context.getResources().getString(R.string.use_stun__On_all_symmetric_NAT)+","+context.getResources().getString(R.string.use_stun__Always)+","+context.getResources().getString(R.string.use_stun__Use_even_on_public_IP),"-1,0,1,2,3,4"));

					CommonGui.settings.put("prack", Settings.buildParameterList("false", "0","1","",""));
					CommonGui.settings.put("signalingport", Settings.buildParameterList("", "1","1","",""));
					CommonGui.settings.put("rtpport", Settings.buildParameterList("", "1","2","",""));
					CommonGui.settings.put("sendearlymedia", Settings.buildParameterList("false", "0","2","",""));
					CommonGui.settings.put("jittersize", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().jitterSize), "2","2",context.getResources().getString(R.string.jittersize__No_jitter)+","+context.getResources().getString(R.string.jittersize__Extra_small)+","+context.getResources().getString(R.string.jittersize__Small)+","+context.getResources().getString(R.string.jittersize__Normal)+","+context.getResources().getString(R.string.jittersize__Big)+","+context.getResources().getString(R.string.jittersize__Extra_big)+","+context.getResources().getString(R.string.jittersize__Max),"0,1,2,3,4,5,6"));

					CommonGui.settings.put("proxyaddress", Settings.buildParameterList("", "1","1","",""));
					CommonGui.settings.put("username", Settings.buildParameterList("", "1","1","",""));
					CommonGui.settings.put("displayname", Settings.buildParameterList("", "1","1","",""));
					// The theme labels are fixed literals, not string resources, so they are not
					// localised. The 20 labels match the values 0 to 19 one for one.
					CommonGui.settings.put("theme", Settings.buildParameterList(Integer.toString(PhoneCore.theme), "2", "4","Default,Light,Green,Green Light,Red,Red Light,Yellow,Yellow Light,Magenta,Magenta Light,Extra 1,Extra 2,Extra 3,Extra 4,Extra 5,Extra 6,Extra 7,Extra 8,Extra 9,Extra 10","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19"));
					CommonGui.settings.put("showtheme", Settings.buildParameterList(Boolean.toString(PhoneCore.showTheme), "-1", "-1","",""));
					CommonGui.settings.put("email", Settings.buildParameterList("", "1","4","",""));
					CommonGui.settings.put("chatsms", Settings.buildParameterList(Integer.toString(PhoneCore.chatSms), "2","1",context.getResources().getString(R.string.chatsms__Auto_guess_or_Ask)+","+context.getResources().getString(R.string.chatsms__SMS_only)+","+context.getResources().getString(R.string.chatsms__Chat_only),"0,1,2"));
					CommonGui.settings.put("savetocontacts", Settings.buildParameterList("1", "2","4",context.getResources().getString(R.string.savetocontacts__No)+","+context.getResources().getString(R.string.savetocontacts__Ask)+","+context.getResources().getString(R.string.savetocontacts__Yes),"0,1,2"));
					CommonGui.settings.put("call_access", Settings.buildParameterList("", "7","4","",""));
					// The value order is 0,1,2,5,3,4, so Transfer pairs with 5, Ignore with 3 and
					// Reject with 4. The values are not the label indexes.
					CommonGui.settings.put("autoanswer_forward", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().autoAnswerForward), "2","3",context.getResources().getString(R.string.autoanswer_forward__No)+","+context.getResources().getString(R.string.autoanswer_forward__Answer)+","+context.getResources().getString(R.string.autoanswer_forward__Forward)+","+context.getResources().getString(R.string.autoanswer_forward__Transfer)+","+context.getResources().getString(R.string.autoanswer_forward__Ignore)+","+context.getResources().getString(R.string.autoanswer_forward__Reject),"0,1,2,5,3,4"));
					// Only four pairs here: -1, 1, 6 and 5.
					CommonGui.settings.put("transfertype", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().transferMode), "2","3",context.getResources().getString(R.string.transfertype__Default)+","+context.getResources().getString(R.string.transfertype__Unattended_drop)+","+context.getResources().getString(R.string.transfertype__Unattended_with_hold)+","+context.getResources().getString(R.string.transfertype__Attanded),"-1,1,6,5"));
					CommonGui.settings.put("transfwithreplace", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().transferWithReplace), "2","3",context.getResources().getString(R.string.transfwithreplace__Auto)+","+context.getResources().getString(R.string.transfwithreplace__No)+","+context.getResources().getString(R.string.transfwithreplace__Yes),"-1,0,1"));
					// This stores the string value from the stack as it is, without
					// Integer.toString. The same applies to voicemail, techprefix, accessnumber,
					// customsipheader, callback_accessnumber and realm.
					CommonGui.settings.put("callforwardonbusy", Settings.buildParameterList(PhoneService.getSipStack().callForwardOnBusy, "1", "3","",""));
					// The default "3" pairs with the first label, Auto, because the value list
					// starts with 3.
					CommonGui.settings.put("rejectonvoipbusy", Settings.buildParameterList("3", "2","3",context.getResources().getString(R.string.rejectonvoipbusy__Auto)+","+context.getResources().getString(R.string.rejectonvoipbusy__Reject_calls)+","+context.getResources().getString(R.string.rejectonvoipbusy__Allow_calls)+","+context.getResources().getString(R.string.rejectonvoipbusy__Forward_calls),"3,0,1,2"));
					CommonGui.settings.put("rejectonphonebusy", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().rejectOnPhoneBusy), "2","3",context.getResources().getString(R.string.rejectonphonebusy__Reject_calls)+","+context.getResources().getString(R.string.rejectonphonebusy__Allow_calls)+","+context.getResources().getString(R.string.rejectonphonebusy__Forward_calls),"0,1,2"));
					CommonGui.settings.put("rejectphoneonvoipbusy", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().rejectPhoneOnVoipBusy), "2","3",context.getResources().getString(R.string.rejectphoneonvoipbusy__Allow_calls)+","+context.getResources().getString(R.string.rejectphoneonvoipbusy__Reject_calls),"0,1"));
					CommonGui.settings.put("voicemail", Settings.buildParameterList(PhoneCore.voicemailNum, "1","3","",""));
					CommonGui.settings.put("techprefix", Settings.buildParameterList(PhoneService.getSipStack().techPrefix, "1","3","",""));
					CommonGui.settings.put("filters", Settings.buildParameterList("", "5","3","",""));
					CommonGui.settings.put("loglevel", Settings.buildParameterList("1", "1","4","",""));
					CommonGui.settings.put("log", Settings.buildParameterList("false", "0", "4","",""));


				// These two entries are written with different indentation from the block around
				// them, but they are still inside the defaults condition.
				CommonGui.settings.put("auliansw", Settings.buildParameterList("", "-1", "-1","",""));
				CommonGui.settings.put("auliansw2", Settings.buildParameterList("0", "-1", "-1","",""));

					// Records the version code at the time the defaults were written.
					CommonGui.settings.put("code_version", Settings.buildParameterList(Integer.toString(CommonGui.getInstance().getVersionCode()), "-1", "-1","",""));

					// built-in values from the sip stack override the resource strings
					String s = context.getResources().getString(R.string.app_name).trim();
					if (PhoneCore.appName!=null && PhoneCore.appName.length()>0 ) s = PhoneCore.appName.trim();
					CommonGui.settings.put("app_name", Settings.buildParameterList(s, "-1", "-1","",""));
		    		s = context.getResources().getString(R.string.new_user_reg_uri).trim();
		    		if (PhoneCore.newUserRegUri!=null && PhoneCore.newUserRegUri.length()>0) s = PhoneCore.newUserRegUri.trim();
			    	CommonGui.settings.put("new_user_reg_uri", Settings.buildParameterList(s, "-1", "-1","",""));
			    	s = context.getResources().getString(R.string.provider_uri).trim();
			    	if (PhoneCore.providerUri!=null && PhoneCore.providerUri.length()>0) s = PhoneCore.providerUri.trim();
			    	CommonGui.settings.put("provider_uri", Settings.buildParameterList(s, "-1", "-1","",""));
		        	s = context.getResources().getString(R.string.account_uri).trim();
		        	if (PhoneCore.accountUri!=null && PhoneCore.accountUri.length()>0) s = PhoneCore.accountUri.trim();
			    	CommonGui.settings.put("account_uri", Settings.buildParameterList(s, "-1", "-1","",""));
					s = context.getResources().getString(R.string.recharge_uri).trim();
					if (PhoneCore.rechargeUri!=null && PhoneCore.rechargeUri.length()>0) s = PhoneCore.rechargeUri.trim();
			    	CommonGui.settings.put("recharge_uri", Settings.buildParameterList(s, "-1", "-1","",""));
					s = context.getResources().getString(R.string.p2p_uri).trim();
					if (PhoneCore.p2pUri!=null && PhoneCore.p2pUri.length()>0) s = PhoneCore.p2pUri.trim();
			    	// The URI entries that use codes "1","3" appear to be editable entries, while
			    	// those with "-1","-1" are hidden values. This only follows the pattern of the
			    	// codes used across this method.
			    	CommonGui.settings.put("p2p_uri", Settings.buildParameterList(s, "1", "3","",""));
					s = context.getResources().getString(R.string.callback_uri).trim();
					if (PhoneCore.callbackUri!=null && PhoneCore.callbackUri.length()>0) s = PhoneCore.callbackUri.trim();
			    	CommonGui.settings.put("callback_uri", Settings.buildParameterList(s, "1", "3","",""));
					s = context.getResources().getString(R.string.sms_uri).trim();
					if (PhoneCore.smsUri!=null && PhoneCore.smsUri.length()>0) s = PhoneCore.smsUri.trim();
			    	CommonGui.settings.put("sms_uri", Settings.buildParameterList(s, "1", "3","",""));
					// sms_uri_recieve has no PhoneCore override and always takes the resource
					// string.
					s = context.getResources().getString(R.string.sms_uri_recieve).trim();
			    	CommonGui.settings.put("sms_uri_recieve", Settings.buildParameterList(s, "-1", "-1","",""));
					s = context.getResources().getString(R.string.balance_uri).trim();
					if (PhoneCore.balanceUri!=null && PhoneCore.balanceUri.length()>0) s = PhoneCore.balanceUri.trim();
			    	CommonGui.settings.put("balance_uri", Settings.buildParameterList(s, "1", "3","",""));
					s = context.getResources().getString(R.string.rating_uri).trim();
					if (PhoneCore.ratingUri!=null && PhoneCore.ratingUri.length()>0) s = PhoneCore.ratingUri.trim();
			    	CommonGui.settings.put("rating_uri", Settings.buildParameterList(s, "1", "3","",""));
					// companyname and the support, help, license and extra-menu entries below have
					// no resource fallback. They stay "" unless PhoneCore has a non-empty value.
					s = "";
					if (PhoneCore.companyName!=null && PhoneCore.companyName.length()>0) s = PhoneCore.companyName.trim();
			    	CommonGui.settings.put("companyname", Settings.buildParameterList(s, "-1", "-1","",""));

					CommonGui.settings.put("last_callback_nr", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("callback_mode", Settings.buildParameterList(Integer.toString(PhoneCore.callbackMode), "2", "3",context.getResources().getString(R.string.callback_mode__No)+","+context.getResources().getString(R.string.callback_mode__Ask) +","+context.getResources().getString(R.string.callback_mode__On_no_internet) +","+context.getResources().getString(R.string.callback_mode__On_no_WIFI) +","+context.getResources().getString(R.string.callback_mode__Always),"0,1,2,3,4"));
					CommonGui.settings.put("accessnumber", Settings.buildParameterList(PhoneCore.accessNumber, "1","3","",""));
					CommonGui.settings.put("accessnumbercalltype", Settings.buildParameterList(Integer.toString(PhoneCore.accessNumberCallType), "2", "3",context.getResources().getString(R.string.accessnumbercalltype__Default) +","+context.getResources().getString(R.string.accessnumbercalltype__AlwaysAsk) +","+context.getResources().getString(R.string.accessnumbercalltype__VoIP_only) +","+context.getResources().getString(R.string.accessnumbercalltype__Native_only),"0,1,2,3"));
					CommonGui.settings.put("accounts", Settings.buildParameterList("", "5","4","",""));
					CommonGui.settings.put("reset_settings", Settings.buildParameterList("", "8","4","",""));
					CommonGui.settings.put("androidvoicerecording", Settings.buildParameterList("false", "0","4","",""));
					CommonGui.settings.put("ringtone", Settings.buildParameterList("", "8", "4",context.getResources().getString(R.string.ringtone__Ringtone1)+","+context.getResources().getString(R.string.ringtone__Ringtone2)+","+context.getResources().getString(R.string.ringtone__Ringtone3),"0,1,2"));
					CommonGui.settings.put("changesptoring", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().changeSpToRing), "2","1",context.getResources().getString(R.string.changesptoring__Do_nothing)+","+context.getResources().getString(R.string.changesptoring__Change_to_ring)+","+context.getResources().getString(R.string.changesptoring__Start_to_ring)+","+context.getResources().getString(R.string.changesptoring__Start_media_and_playnack)+","+context.getResources().getString(R.string.changesptoring__Change_to_ring_start_media),"0,1,2,3,4"));
					CommonGui.settings.put("transport", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().transport), "2", "1",context.getResources().getString(R.string.transport__UDP)+","+context.getResources().getString(R.string.transport__TCP)+","+context.getResources().getString(R.string.transport__TLS)+","+context.getResources().getString(R.string.transport__HTTP_tunneling)+","+context.getResources().getString(R.string.transport__HTTP_proxy_connect)+","+context.getResources().getString(R.string.transport__Auto),"0,1,2,3,4,5"));
					// The value list 2,3,1,2 repeats 2, so both Default and Mic only map to 2.
					CommonGui.settings.put("defmute", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().defMute), "2","2",context.getResources().getString(R.string.defmute__Default)+","+context.getResources().getString(R.string.defmute__Both)+","+context.getResources().getString(R.string.defmute__Speakers_only)+","+context.getResources().getString(R.string.defmute__Mic_only),"2,3,1,2"));
					CommonGui.settings.put("automute", Settings.buildParameterList(String.valueOf(PhoneService.getSipStack().autoMute), "2", "3",context.getResources().getString(R.string.automute__No)+","+context.getResources().getString(R.string.automute__On_incoming_call)+","+context.getResources().getString(R.string.automute__On_outgoing_call)+","+context.getResources().getString(R.string.automute__On_incoming_and_outgoing_calls)+","+context.getResources().getString(R.string.automute__On_other_line_button_click),"0,1,2,3,4"));
					CommonGui.settings.put("autohold", Settings.buildParameterList(String.valueOf(PhoneService.getSipStack().autoHold), "2", "3",context.getResources().getString(R.string.autohold__No)+","+context.getResources().getString(R.string.autohold__On_incoming_call)+","+context.getResources().getString(R.string.autohold__On_outgoing_call)+","+context.getResources().getString(R.string.autohold__On_incoming_and_outgoing_calls)+","+context.getResources().getString(R.string.autohold__On_other_line_button_click),"0,1,2,3,4"));
					// The last argument is a single space, not "" as in every other call.
					CommonGui.settings.put("customsipheader", Settings.buildParameterList(PhoneService.getSipStack().customSipHeader, "1","1",""," "));
					CommonGui.settings.put("checksrvrecords", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().checkSrvRecords), "2","1",context.getResources().getString(R.string.checksrvrecords__Auto)+","+context.getResources().getString(R.string.checksrvrecords__Dont)+","+context.getResources().getString(R.string.checksrvrecords__lookup_arecord)+","+context.getResources().getString(R.string.checksrvrecords__lookup_srv_voip)+","+context.getResources().getString(R.string.checksrvrecords__lookup_srv_2)+","+context.getResources().getString(R.string.checksrvrecords__check_also),"-1,0,1,2,3,4"));
					CommonGui.settings.put("sendrtponmuted", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().sendRtpOnMuted), "0", "2","",""));
					CommonGui.settings.put("capabilityrequest", Settings.buildParameterList("false", "0","1","",""));
					// Nine comma-separated zeros.
					CommonGui.settings.put("devtest", Settings.buildParameterList("0,0,0,0,0,0,0,0,0", "8","1","",""));
					CommonGui.settings.put("enableaudio", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().enableAudio), "0", "3","",""));

					CommonGui.settings.put("settobasefunctionality", Settings.buildParameterList("true", "8","0","",""));
		    		CommonGui.settings.put("dialerintegration", Settings.buildParameterList("0", "2","5",context.getResources().getString(R.string.dialerintegration__Disabled)+","+context.getResources().getString(R.string.dialerintegration__Ask)+","+context.getResources().getString(R.string.dialerintegration__Always_voip)+","+context.getResources().getString(R.string.dialerintegration__Always_native),"0,1,2,3"));
		    		CommonGui.settings.put("screenrotation", Settings.buildParameterList("0", "2","4",context.getResources().getString(R.string.screenrotation__Auto)+","+context.getResources().getString(R.string.screenrotation__No)+","+context.getResources().getString(R.string.screenrotation__Yes),"0,1,2"));

	        		CommonGui.settings.put("audiobufferlength", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().audioBufferLength), "1","2","",""));
	        		CommonGui.settings.put("keepalive", Settings.buildParameterList("55", "1","1","",""));
	        		CommonGui.settings.put("cpualwayspartiallock", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().cpuAlwaysPartialLock), "0", "4","",""));
	        		CommonGui.settings.put("disablewbforpstn", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().disableWbForPstn), "2","2",context.getResources().getString(R.string.disablewbforpstn__No)+","+context.getResources().getString(R.string.disablewbforpstn__Yes)+","+context.getResources().getString(R.string.disablewbforpstn__Yes_always),"0,1,2"));

					CommonGui.settings.put("callback_accessnumber", Settings.buildParameterList(PhoneCore.callbackAccessNumber, "1","3","",""));

					CommonGui.settings.put("storecallhistory", Settings.buildParameterList("1", "2","4",context.getResources().getString(R.string.storecallhistory__Local_Native)+","+context.getResources().getString(R.string.storecallhistory__Local)+","+context.getResources().getString(R.string.storecallhistory__Native)+","+context.getResources().getString(R.string.storecallhistory__No_history),"0,1,2,3"));
					CommonGui.settings.put("keepdeviceawakeincall", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().keepDeviceAwakeInCall), "2", "4",context.getResources().getString(R.string.keepdeviceawakeincall__No)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Basic_only)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Auto)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Full_then_partial)+","+context.getResources().getString(R.string.keepdeviceawakeincall__Always_full),"0,1,2,3,4"));
					CommonGui.settings.put("speakermode", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().speakerMode), "2", "2",context.getResources().getString(R.string.speakermode__Auto)+","+context.getResources().getString(R.string.speakermode__Never)+","+context.getResources().getString(R.string.speakermode__Always),"0,1,2"));
					CommonGui.settings.put("focusaudio", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().focusAudio), "2", "2",context.getResources().getString(R.string.focusaudio__Auto_guess)+","+context.getResources().getString(R.string.focusaudio__No)+","+context.getResources().getString(R.string.focusaudio__Yes),"0,1,2"));
					CommonGui.settings.put("useroutingapi", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().useRoutingApi), "2", "2",context.getResources().getString(R.string.useroutingapi__Auto)+","+context.getResources().getString(R.string.useroutingapi__No)+","+context.getResources().getString(R.string.useroutingapi__Yes),"0,1,2"));

					CommonGui.settings.put("integrateifwifionly", Settings.buildParameterList("false", "0", "5","",""));
					CommonGui.settings.put("nativefilterallow", Settings.buildParameterList("", "1", "5","",""));
					CommonGui.settings.put("nativefilterblock", Settings.buildParameterList("", "1", "5","",""));


	                s = "";
	                if(PhoneCore.supportPageUri!=null && PhoneCore.supportPageUri.length()>0) s = PhoneCore.supportPageUri.trim();
	                CommonGui.settings.put("supportpageuri", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.supportMail!=null && PhoneCore.supportMail.length()>0) s=PhoneCore.supportMail.trim();
		    		CommonGui.settings.put("supportmail", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.helpUrl!=null && PhoneCore.helpUrl.length()>0) s = PhoneCore.helpUrl.trim();
	                CommonGui.settings.put("helpurl", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.licenseUrl!=null && PhoneCore.licenseUrl.length()>0) s = PhoneCore.licenseUrl.trim();
	                CommonGui.settings.put("licenseurl", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.extraMenuUrl!=null && PhoneCore.extraMenuUrl.length()>0) s = PhoneCore.extraMenuUrl.trim();
	                CommonGui.settings.put("extramenuurl", Settings.buildParameterList(s, "-1", "-1","",""));

	                s = "";
	                if(PhoneCore.extraMenuTxt!=null && PhoneCore.extraMenuTxt.length()>0) s = PhoneCore.extraMenuTxt.trim();
	                CommonGui.settings.put("extramenutxt", Settings.buildParameterList(s, "-1", "-1","",""));


					CommonGui.settings.put("proversioncallcount", Settings.buildParameterList("0", "-1","-1","",""));
					CommonGui.settings.put("magicnumber", Settings.buildParameterList("99", "-1","-1","",""));
					CommonGui.settings.put("upgradesettfromdatabase", Settings.buildParameterList("true", "-1","-1","",""));

					// The video choices use even values 2 to 10, and the default "4" pairs with On
					// Request.
					CommonGui.settings.put("cfgvideo", Settings.buildParameterList("4", "2", "8",context.getResources().getString(R.string.cfgvideo__Never)+","+context.getResources().getString(R.string.cfgvideo__On_Request)+","+context.getResources().getString(R.string.cfgvideo__Ask)+","+context.getResources().getString(R.string.cfgvideo__Autoaccept)+","+context.getResources().getString(R.string.cfgvideo__Always),"2,4,6,8,10"));
					// The values 0,4,6,8,10,15 pair with Auto through Extra.
					CommonGui.settings.put("video_profile", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().videoProfile), "2", "8",context.getResources().getString(R.string.video_profile__Auto)+","+context.getResources().getString(R.string.video_profile__Low)+","+context.getResources().getString(R.string.video_profile__Medium)+","+context.getResources().getString(R.string.video_profile__High)+","+context.getResources().getString(R.string.video_profile__Ultra)+","+context.getResources().getString(R.string.video_profile__Extra),"0,4,6,8,10,15"));
					CommonGui.settings.put("use_h263", Settings.buildParameterList("true", "0", "8","",""));
					CommonGui.settings.put("use_h264", Settings.buildParameterList("true", "0", "8","",""));
					CommonGui.settings.put("use_vp8", Settings.buildParameterList("true", "0", "8","",""));
					CommonGui.settings.put("use_vp9", Settings.buildParameterList("true", "0", "8","",""));

					CommonGui.settings.put("lastautoprov", Settings.buildParameterList("0", "-1", "-1","",""));
					CommonGui.settings.put("loglastusage", Settings.buildParameterList("0", "-1", "-1","",""));

					// Builds the order string from the stack version. For version 1400 or above
					// the result is "0,5,9,8,10,12,1,3,-2", otherwise "-2,5,9,8,10,12,1,3,-2".
					String FunctionsUsage = ",5,9,8,10,12,1,3,-2";
					// The null check covers only this line. The other getSipStack() calls in this
					// block have no such check, and an exception there is caught by the outer
					// catch.
					if(PhoneService.getSipStack()!=null && PhoneService.getSipStack().getVersion()>=1400)
						FunctionsUsage = "0" + FunctionsUsage;
					else
						FunctionsUsage = "-2" + FunctionsUsage;
					CommonGui.settings.put("callfunctionsbtnusage", Settings.buildParameterList(FunctionsUsage, "-1", "-1","",""));
					CommonGui.settings.put("callfunctions_lastclicked", Settings.buildParameterList("", "-1", "-1","",""));

					CommonGui.settings.put("redial", Settings.buildParameterList("", "-1", "-1","",""));

					CommonGui.settings.put("vibrate", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().vibrate), "2", "4",context.getResources().getString(R.string.vibrate__Auto)+","+context.getResources().getString(R.string.vibrate__Never)+","+context.getResources().getString(R.string.vibrate__Always),"0,1,2"));

					CommonGui.settings.put("video_fps", Settings.buildParameterList("0", "1",  "8","",""));

					CommonGui.settings.put("setfinalcodec", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().setFinalCodec), "2","2",context.getResources().getString(R.string.setfinalcodec__Never)+","+context.getResources().getString(R.string.setfinalcodec__Auto)+","+context.getResources().getString(R.string.setfinalcodec__On_multiple_codec)+","+context.getResources().getString(R.string.setfinalcodec__Always),"0,1,2,3"));
					// The last value is 9, not 4, so the fifth label pairs with 9.
					CommonGui.settings.put("use_rport", Settings.buildParameterList("1", "2","1",context.getResources().getString(R.string.use_rport__No)+","+context.getResources().getString(R.string.use_rport__On_simmetric_nat)+","+context.getResources().getString(R.string.use_rport__Always)+","+context.getResources().getString(R.string.use_rport__Even_on_public_ip)+","+context.getResources().getString(R.string.use_rport__Request_but_dont_use),"0,1,2,3,9"));
					CommonGui.settings.put("natopenpackets", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().natOpenPackets), "1", "1","",""));
					CommonGui.settings.put("video_accept_checkbox", Settings.buildParameterList("false", "-1", "-1","",""));

					CommonGui.settings.put("successfulcalls", Settings.buildParameterList("0", "-1", "-1","",""));
					CommonGui.settings.put("wasrated", Settings.buildParameterList("false", "-1", "-1","",""));
					CommonGui.settings.put("lastratedate", Settings.buildParameterList("0", "-1", "-1","",""));

					CommonGui.settings.put("hidemyidentity", Settings.buildParameterList(Boolean.toString(PhoneService.getSipStack().hideMyIdentity), "0", "1","",""));

					CommonGui.settings.put("last_transfer_number", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("last_conference_number", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("last_forward_number", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("validprovisioning", Settings.buildParameterList("false", "-1", "-1","",""));
					CommonGui.settings.put("language", Settings.buildParameterList("en", "-1", "-1","",""));
					CommonGui.settings.put("statusbarheight", Settings.buildParameterList("0", "-1", "-1","",""));

					// countryprefix is added only when PhoneCore.useCountryPrefix is set. Brand 39
					// is left out of the automatic lookup, and its entry is written further down
					// regardless of this flag.
					if (PhoneCore.useCountryPrefix) {
						CommonGui.settings.put("countryprefix", Settings.buildParameterList("1", "1", "0", "", ""));
						// Automatic detection runs only when SettingsCache.countryPrefix is null
						// or empty, so a prefix that was already known is kept.
						if (PhoneCore.useCountryPrefix && PhoneCore.brandId!=39 && (SettingsCache.countryPrefix==null || SettingsCache.countryPrefix.length()<=0)) {
							CommonGui.autoSetCountryPrefix();
						}
					}

					s = "";
					if(PhoneCore.messagePopup!=null && PhoneCore.messagePopup.length()>0) s = PhoneCore.messagePopup.trim();
					CommonGui.settings.put("messagepopup", Settings.buildParameterList(s, "-1", "-1","",""));

					s = "";
					if(PhoneCore.logo!=null && PhoneCore.logo.length()>0) s = PhoneCore.logo.trim();
					CommonGui.settings.put("logo", Settings.buildParameterList(s, "1", "3","",""));

					s = "";
					if(PhoneCore.header!=null && PhoneCore.header.length()>0) s = PhoneCore.header.trim();
					CommonGui.settings.put("header", Settings.buildParameterList(s, "1", "3","",""));

					s = "";
					if(PhoneCore.footer!=null && PhoneCore.footer.length()>0) s = PhoneCore.footer.trim();
					CommonGui.settings.put("footer", Settings.buildParameterList(s, "1", "3","",""));

					s = "";
					if(PhoneCore.advertisement!=null && PhoneCore.advertisement.length()>0) s = PhoneCore.advertisement.trim();
					CommonGui.settings.put("advertisement", Settings.buildParameterList(s, "1", "3","",""));

					s = "";
					if(PhoneCore.serverLabel!=null && PhoneCore.serverLabel.length()>0) s = PhoneCore.serverLabel.trim();
					CommonGui.settings.put("server_label", Settings.buildParameterList(s, "1", "3","",""));

					CommonGui.settings.put("numexistscalled", Settings.buildParameterList("false", "-1", "-1","",""));
					CommonGui.settings.put("lastnumexists", Settings.buildParameterList("0", "-1", "-1","",""));
					CommonGui.settings.put("servercontacts", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("presencestatus", Settings.buildParameterList("Online", "-1", "-1","",""));
					CommonGui.settings.put("lastverifyuser", Settings.buildParameterList("0", "-1", "-1","",""));


					CommonGui.settings.put("srvcontacts", Settings.buildParameterList("", "-1", "-1","",""));

					CommonGui.settings.put("use_fast_ice", Settings.buildParameterList("1", "2","1",context.getResources().getString(R.string.use_fast_ice__No)+","+context.getResources().getString(R.string.use_fast_ice__Auto)+","+context.getResources().getString(R.string.use_fast_ice__Yes)+","+context.getResources().getString(R.string.use_fast_ice__Always),"0,1,2,3"));

					CommonGui.settings.put("keepcallhistory", Settings.buildParameterList("90", "1","4","",""));

					CommonGui.settings.put("mediaencryption", Settings.buildParameterList("0", "2","2",context.getResources().getString(R.string.mediaencryption__No)+","+context.getResources().getString(R.string.mediaencryption__Auto)+","+context.getResources().getString(R.string.mediaencryption__SRTP),"0,1,2"));

					CommonGui.settings.put("isfirststart", Settings.buildParameterList("false", "-1", "-1","",""));
					CommonGui.settings.put("showaddshortcut", Settings.buildParameterList("true", "-1", "-1","",""));

					CommonGui.settings.put("extraoption", Settings.buildParameterList("", "1","4","",""));

					CommonGui.settings.put("blocked_contacts", Settings.buildParameterList("", "-1", "-1","",""));

					CommonGui.settings.put("login_phone", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("webphoneautoprov", Settings.buildParameterList("0", "-1", "-1","",""));

					CommonGui.settings.put("chatnamecache", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("sipuri_cache", Settings.buildParameterList("", "-1", "-1","",""));
					CommonGui.settings.put("sipuri_cache_called", Settings.buildParameterList("false", "-1", "-1","",""));

					CommonGui.settings.put("keypadfeedback", Settings.buildParameterList("3", "2","4",context.getResources().getString(R.string.keypadfeedback__None)+","+context.getResources().getString(R.string.keypadfeedback__Vibrate)+","+context.getResources().getString(R.string.keypadfeedback__Sound)+","+context.getResources().getString(R.string.keypadfeedback__Both),"0,1,2,3"));

					// The basic-auth user and password entries exist only when
					// PhoneCore.httpBasicAuth is longer than 3 characters. Readers of these keys
					// must allow for them being absent.
					if (PhoneCore.httpBasicAuth!=null && PhoneCore.httpBasicAuth.length()>3) {
						CommonGui.settings.put("httpbasicauth_usr", Settings.buildParameterList("", "-1", "-1", "", ""));
						CommonGui.settings.put("httpbasicauth_pwd", Settings.buildParameterList("", "-1", "-1", "", ""));
					}

					CommonGui.settings.put("wifionly", Settings.buildParameterList(Integer.toString(PhoneCore.wifiOnly), "2","4",context.getResources().getString(R.string.wifionly__No)+","+context.getResources().getString(R.string.wifionly__Warn)+","+context.getResources().getString(R.string.wifionly__Block),"0,1,2"));
					// The value list starts at -1 for Auto, so Yes Foreground pairs with 2.
					CommonGui.settings.put("runservice", Settings.buildParameterList(Integer.toString(PhoneCore.runService), "2","4",context.getResources().getString(R.string.runservice__Auto)+","+context.getResources().getString(R.string.runservice__No)+","+context.getResources().getString(R.string.runservice__Yes)+","+context.getResources().getString(R.string.runservice__Yes_Foreground),"-1,0,1,2"));
					CommonGui.settings.put("killonexit", Settings.buildParameterList(Boolean.toString(PhoneCore.killOnExit), "0", "4","",""));
					CommonGui.settings.put("enabledirectcalls", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().enableDirectCalls), "2","3",context.getResources().getString(R.string.enabledirectcalls__No)+","+context.getResources().getString(R.string.enabledirectcalls__Check)+","+context.getResources().getString(R.string.enabledirectcalls__Always)+","+context.getResources().getString(R.string.enabledirectcalls__Crossdomain),"0,1,2,3"));

	                // The install time is the time the defaults were written. This happens again
	                // whenever the file is missing, for example after a corrupt file is deleted.
	                CommonGui.settings.put("appinstalltime", Settings.buildParameterList(Long.toString(PhoneCore.currentTime()), "-1", "-1","",""));
					CommonGui.settings.put("lastincalltime", Settings.buildParameterList("0", "-1", "-1","","")) ;
					CommonGui.settings.put("exitnotify", Settings.buildParameterList("true", "-1", "-1","","")) ;

					CommonGui.settings.put("realm", Settings.buildParameterList(PhoneService.getSipStack().realm, "1", "1","","")) ;

	                // The values -1,0,1,2 pair with Default, Adapt, Saver and Running. fine_tune
	                // below uses the same scheme with 7 pairs.
	                CommonGui.settings.put("operation_mode", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().operationMode), "2","4",context.getResources().getString(R.string.operation_mode__Default)+","+context.getResources().getString(R.string.operation_mode__Adapt)+","+context.getResources().getString(R.string.operation_mode__Saver)+","+context.getResources().getString(R.string.operation_mode__Running),"-1,0,1,2"));

	                CommonGui.settings.put("fine_tune", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().fineTune), "2","4",context.getResources().getString(R.string.fine_tune__Default)+","+context.getResources().getString(R.string.fine_tune__Adapt)+","+context.getResources().getString(R.string.fine_tune__Bandwidth)+","+context.getResources().getString(R.string.fine_tune__HighBandwidth)+","+context.getResources().getString(R.string.fine_tune__Cpu)+","+context.getResources().getString(R.string.fine_tune__All)+","+context.getResources().getString(R.string.fine_tune__High),"-1,0,1,2,3,4,5"));

	                CommonGui.settings.put("scheduledwakeup", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().scheduledWakeup), "2","4",context.getResources().getString(R.string.scheduledwakeup__No)+","+context.getResources().getString(R.string.scheduledwakeup__Auto)+","+context.getResources().getString(R.string.scheduledwakeup__Force),"0,1,2"));

					CommonGui.settings.put("offlinechat", Settings.buildParameterList(Integer.toString(PhoneCore.offlineChat), "2","1",context.getResources().getString(R.string.offlinechat__Dsiabled)+","+context.getResources().getString(R.string.offlinechat__Enabled),"0,1"));

	                CommonGui.settings.put("acceptsrvexpire", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().acceptSrvExpire), "2","1",context.getResources().getString(R.string.acceptsrvexpire__No)+","+context.getResources().getString(R.string.acceptsrvexpire__YesContact)+","+context.getResources().getString(R.string.acceptsrvexpire__YesGlobal),"0,1,2"));

					CommonGui.settings.put("ringincall", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().ringInCall), "2","4",context.getResources().getString(R.string.ringincall__No)+","+context.getResources().getString(R.string.ringincall__Only)+","+context.getResources().getString(R.string.ringincall__Yes),"0,1,2"));

					CommonGui.settings.put("beeponconnect", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().beepOnConnect), "2","4",context.getResources().getString(R.string.beeponconnect__Disabled)+","+context.getResources().getString(R.string.beeponconnect__Auto)+","+context.getResources().getString(R.string.beeponconnect__In)+","+context.getResources().getString(R.string.beeponconnect__Out)+","+context.getResources().getString(R.string.beeponconnect__All),"0,1,2,3,4"));

					CommonGui.settings.put("ackforauthrequest", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().ackForAuthRequest), "2","1",context.getResources().getString(R.string.ackforauthrequest__No)+","+context.getResources().getString(R.string.ackforauthrequest__Yes),"0,1"));

					CommonGui.settings.put("canreach_wpvideo", Settings.buildParameterList("-1","-1","-1","",""));

					// keep an already stored value
	                String s1 = Integer.toString(PhoneCore.enableFcm);
	                if(CommonGui.settingsCache!=null && CommonGui.settingsCache.size()>0 && instance != null) {
	                    s1 = getParameter("enablefcm");
	                    if(s1!=null) {
	                        // An empty or null cached value falls back to PhoneCore.enableFcm, so
	                        // enablefcm is never written as "".
	                        if(s1.length() <= 0) s1 = Integer.toString(PhoneCore.enableFcm);
	                    } else s1 = Integer.toString(PhoneCore.enableFcm);
	                }
					CommonGui.settings.put("enablefcm", Settings.buildParameterList(s1, "2","4",context.getResources().getString(R.string.enablefcm__Auto)+","+context.getResources().getString(R.string.enablefcm__No)+","+context.getResources().getString(R.string.enablefcm__YesAuto)+","+context.getResources().getString(R.string.enablefcm__YesDirect)+","+context.getResources().getString(R.string.enablefcm__YesGateway),"-1,0,1,2,3"));

					CommonGui.settings.put("callbackonincomingvideo", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().callbackOnIncomingVideo), "2","8",context.getResources().getString(R.string.callbackonincomingvideo__Auto)+","+context.getResources().getString(R.string.callbackonincomingvideo__No)+","+context.getResources().getString(R.string.callbackonincomingvideo__Yes),"-1,0,1"));

					// The values run 2,1,0, the reverse of the label order.
					CommonGui.settings.put("incomingcalls", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().incomingCalls), "2","4",context.getResources().getString(R.string.incomingcalls__Always)+","+context.getResources().getString(R.string.incomingcalls__Enable)+","+context.getResources().getString(R.string.incomingcalls__Disable),"2,1,0"));

					// The values -1 and -2 pair with the auto and never labels.
					CommonGui.settings.put("holdtypeonhold", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().holdTypeOnHold), "2", "3",context.getResources().getString(R.string.holdtypeonhold__auto)+","+context.getResources().getString(R.string.holdtypeonhold__never)+","+context.getResources().getString(R.string.holdtypeonhold__hold)+","+context.getResources().getString(R.string.holdtypeonhold__otherparty)+","+context.getResources().getString(R.string.holdtypeonhold__both),"-1,-2,2,3,4"));

	                CommonGui.settings.put("video_bandwidth", Settings.buildParameterList("0", "1",  "8","",""));

					CommonGui.settings.put("forcereregister", Settings.buildParameterList(Integer.toString(PhoneCore.Settings().forceReregister), "-1", "-1","",""));

					CommonGui.settings.put("sendchatonenter", Settings.buildParameterList(Boolean.toString(PhoneCore.Settings().sendChatOnEnter), "0", "4","",""));

					CommonGui.settings.put("androidspeaker", Settings.buildParameterList(Integer.toString(PhoneService.getSipStack().androidSpeaker), "2", "8",context.getResources().getString(R.string.androidspeaker__yes)+","+context.getResources().getString(R.string.androidspeaker__no),"0,1"));

					// The video sizes come from PhoneCore.Settings(), not from the sip stack
					// instance.
					CommonGui.settings.put("video_width", Settings.buildParameterList(Integer.toString(PhoneCore.Settings().videoWidth), "1", "8","",""));
					CommonGui.settings.put("video_height", Settings.buildParameterList(Integer.toString(PhoneCore.Settings().videoHeight), "1", "8","",""));

					CommonGui.settings.put("enablepresence", Settings.buildParameterList(Integer.toString(PhoneCore.enablePresence), "2", "1",context.getResources().getString(R.string.enablepresence__no)+","+context.getResources().getString(R.string.enablepresence__auto)+","+context.getResources().getString(R.string.enablepresence__always)+","+context.getResources().getString(R.string.enablepresence__must),"0,1,2,3"));

					CommonGui.settings.put("enableblf", Settings.buildParameterList(Integer.toString(PhoneCore.blfMode), "2", "1",context.getResources().getString(R.string.enableblf__no)+","+context.getResources().getString(R.string.enableblf__auto)+","+context.getResources().getString(R.string.enableblf__always)+","+context.getResources().getString(R.string.enableblf__must),"0,1,2,3"));

					CommonGui.settings.put("blf_list", Settings.buildParameterList("","-1","-1","",""));

					CommonGui.settings.put("autorestart", Settings.buildParameterList(Integer.toString(PhoneCore.autoRestart), "2", "4",context.getResources().getString(R.string.autorestart__No)+","+context.getResources().getString(R.string.autorestart__Yes),"0,1"));

					CommonGui.settings.put("askforwhitelist", Settings.buildParameterList(Integer.toString(PhoneCore.askForWhitelist), "2", "4",context.getResources().getString(R.string.askforwhitelist__No)+","+context.getResources().getString(R.string.askforwhitelist__Yes)+","+context.getResources().getString(R.string.askforwhitelist__Force),"0,1,2"));

					CommonGui.settings.put("isfcmworking", Settings.buildParameterList("true", "-1", "-1","",""));

	                CommonGui.settings.put("lastcallsucceded", Settings.buildParameterList("false", "-1", "-1","",""));
	                CommonGui.settings.put("hasmissedcallnot", Settings.buildParameterList("false", "-1", "-1","",""));
	                CommonGui.settings.put("hasmissedchatnot", Settings.buildParameterList("false", "-1", "-1","",""));

					CommonGui.settings.put("startpage_disp_count", Settings.buildParameterList("0", "-1", "-1","",""));


	                // customizations
					if (PhoneCore.brandId == 39) {
	                    CommonGui.settings.put("countryprefix", Settings.buildParameterList("1", "1", "0", "", ""));
	                }

					// The brand overrides go through saveParameter, so they land in settingsCache,
					// not in CommonGui.settings. They run only when an activity instance exists.
					// Brand 34 does not check applyBrandDefaults, but the other brands do.
					if (PhoneCore.brandId == 34 && instance != null)
					{
						// saveParameter replaces only the value of keys already in the cache. A
						// key missing from the cache is added with "-1","-1" fields instead of the
						// field values from the defaults.
						saveParameter("registerinterval", "60");
						saveParameter("cfgcpuspeed", "3");
						// codec takes a comma-separated list here, not one of the single values
						// offered in its label list.
						saveParameter("codec", "4,1,3,8,5");
						saveParameter("aec_orig", "0");
						saveParameter("denoise_orig", "0");
						saveParameter("plc_orig", "2");
						saveParameter("hardwaremedia", "1");
						saveParameter("codecframecount", "1");
						saveParameter("focusaudio", "1");
						saveParameter("cpualwayspartiallock", "true");
						saveParameter("forcewifi", "3");
					}

					if (PhoneCore.applyBrandDefaults && PhoneCore.brandId == 29 && instance != null)
					{
						saveParameter("aec_orig", "-1");
						saveParameter("codec", "1,2,3,4,8");
					}

					if (PhoneCore.applyBrandDefaults && PhoneCore.brandId == 58 && instance != null)
					{
						saveParameter("dtmfmode", "1");
						saveParameter("aec_orig", "0");
						saveParameter("agc_orig", "0");
						saveParameter("silencesupress", "0");
	                    saveParameter("volumein", "60");
	                    saveParameter("volumeout", "60");
					}

	                if (PhoneCore.applyBrandDefaults && PhoneCore.brandId == 60 && instance != null)
	                {
	                    saveParameter("aec_orig", "0");
	                    saveParameter("denoise_orig", "0");
	                    saveParameter("agc_orig", "0");
	                    saveParameter("silencesupress", "0");
	                    saveParameter("hardwaremedia", "1");
	                }

					if (PhoneCore.applyBrandDefaults && PhoneCore.brandId == 72 && instance != null)
					{
						saveParameter("rejectonvoipbusy", "0");
					}

					// When the display name is empty or equals the SIP username, it is replaced
					// with getEmptyString(), but only if that string is longer than 2 characters.
					// resetSettingsCache is then called after all the overrides above.
					if(instance != null) {
	                    String displayName = getParameter("displayname");
	                    if (displayName==null || displayName.length()<=0 || displayName.equals(getParameter("sipusername"))) {
	                        if (CommonGui.getInstance().getEmptyString().length() > 2) {
	                            saveParameter("displayname", CommonGui.getInstance().getEmptyString());
	                        }
	                    }
						resetSettingsCache();
					}
					logix=100005;

				} else {
					logix=100021;
				}
			}
			// This runs on every call, whether the settings came from the file or from the
			// defaults.
			logix=100022;
			// logging enabled: raise the log level to at least 5
			if (instance!=null && getParameter("log").equals("true")) {
				logix=100023;
				// An unparsable loglevel is read as 5.
				int ll=CommonGui.parseIntFlag(getParameter("loglevel"),5);
				if (ll<5) ll=5;
				saveParameter("loglevel",Integer.toString(ll));
				CommonGui.logLevel=ll;
				// Records when logging was last found on, in PhoneCore.currentTime() units.
				saveParameter("loglastusage", Long.toString(PhoneCore.currentTime()));
			}
			logix=100024;
        	// Reached only when nothing above threw. An exception skips it, and the catch block
        	// only logs.
        	CommonGui.debugEnabled=true;


         } catch (Throwable e) {
             // Every Throwable ends here, with the last logix value in the log message to show
             // where it stopped.
             CommonGui.getInstance().logError(2, "settings InitializeSettings ("+Integer.toString(logix)+")",e);
         }
	}
	
    @SuppressWarnings("unchecked")
	public static void upgradeSettings(Context context)
    {
    	// step records the last stage reached, and the catch puts it into the error log. It should
    	// be kept increasing when new stages are added.
    	int step=0;
    	try
    	{    		
			// This method locks the map object that CommonGui.settings points to on entry. The <
			// 1100 branch can assign a new map to CommonGui.settings, and later puts then go to an
			// object the lock does not cover.
			synchronized (CommonGui.settings)
			{		
				// A null instance is read as meaning the upgrade has already run. The method logs
				// that and returns without touching settings or resetting the cache.
				if (instance==null)
				{
					CommonGui.getInstance().log(2,"EVENT, skip UpgradeSettings because Settings instance is NULL, upgrade probably already executed");
					return;
				}
				// The stored version is read from this class first. When that gives 0 or less, it
				// falls back to the copy CommonGui keeps, so a version saved in either place still
				// counts.
				int code_version=getParameterInt("code_version", 0);
				if (code_version<=0) code_version=CommonGui.getInstance().getParameterInt("code_version", 0);
				CommonGui.getInstance();
				int new_code_version=CommonGui.getVersionCode();			

				step=1; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() savedCodeVersion: "+Integer.toString(code_version)+"; appCodeVersion: "+Integer.toString(new_code_version),2);

				// A stored version below 1000, which includes a fresh install that reads 0, gets a
				// full set of defaults first. The version is saved right away. The local variable
				// code_version keeps its old value, so every upgrade block below still runs
				// against the new defaults.
				if (code_version<1000)
				{  //init all settings 		
				   step=10; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() 2",5);
				   step=11; initializeSettings(context);
				   step=12; saveParameter("code_version", Integer.toString(new_code_version));
				   CommonGui.getInstance().saveParameter("code_version", Integer.toString(new_code_version));
				}

				// The upgrade blocks are cumulative and run in ascending order. A stored version
				// of 1350 skips the <1100, <1200 and <1300 blocks and runs every block from <1400
				// onward. A later block may overwrite an entry set by an earlier one, as
				// "transport", "forcewifi" and "dialerintegration" show, so the order matters.
				if (code_version<new_code_version)
				{  //version upgrade
				   step=20; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() 3",5);
				   // Each branded value from PhoneCore wins when it is non-null and non-empty.
				   // Otherwise the packaged string resource is used. Both are trimmed before
				   // saving.
				   saveParameter("app_name",(PhoneCore.appName!=null && PhoneCore.appName.length()>0)?PhoneCore.appName.trim():context.getResources().getString(R.string.app_name).trim());
				   saveParameter("new_user_reg_uri",(PhoneCore.newUserRegUri!=null && PhoneCore.newUserRegUri.length()>0)?PhoneCore.newUserRegUri.trim():context.getResources().getString(R.string.new_user_reg_uri).trim());
				   saveParameter("provider_uri",(PhoneCore.providerUri!=null && PhoneCore.providerUri.length()>0)?PhoneCore.providerUri.trim():context.getResources().getString(R.string.provider_uri).trim());				   
				   saveParameter("account_uri",(PhoneCore.accountUri!=null && PhoneCore.accountUri.length()>0)?PhoneCore.accountUri.trim():context.getResources().getString(R.string.account_uri).trim());				   
				   step=30; saveParameter("recharge_uri",(PhoneCore.rechargeUri!=null && PhoneCore.rechargeUri.length()>0)?PhoneCore.rechargeUri.trim():context.getResources().getString(R.string.recharge_uri).trim());				   				   
				   saveParameter("p2p_uri",(PhoneCore.p2pUri!=null && PhoneCore.p2pUri.length()>0)?PhoneCore.p2pUri.trim():context.getResources().getString(R.string.p2p_uri).trim());
				   saveParameter("callback_uri",(PhoneCore.callbackUri!=null && PhoneCore.callbackUri.length()>0)?PhoneCore.callbackUri.trim():context.getResources().getString(R.string.callback_uri).trim());				   				   
				   saveParameter("sms_uri",(PhoneCore.smsUri!=null && PhoneCore.smsUri.length()>0)?PhoneCore.smsUri.trim():context.getResources().getString(R.string.sms_uri).trim());				   				   				   				   			   		
				   // This key has no PhoneCore override and always takes the packaged resource
				   // value.
				   saveParameter("sms_uri_recieve",context.getResources().getString(R.string.sms_uri_recieve).trim());
				   saveParameter("balance_uri",(PhoneCore.balanceUri!=null && PhoneCore.balanceUri.length()>0)?PhoneCore.balanceUri.trim():context.getResources().getString(R.string.balance_uri).trim());				   				   				   				   		
				   saveParameter("rating_uri",(PhoneCore.ratingUri!=null && PhoneCore.ratingUri.length()>0)?PhoneCore.ratingUri.trim():context.getResources().getString(R.string.rating_uri).trim());				   				   				   				   		

				   String companyurl = (PhoneCore.companyName!=null && PhoneCore.companyName.length()>0)?PhoneCore.companyName.trim():"";				   
				   // The company name entry uses type and group "-1", which here marks an internal
				   // value with no option list.
				   CommonGui.settings.put("companyname",buildParameterList(companyurl,"-1","-1","",""));

				   if (code_version<1100)
				   {
						step=50; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() 4",5);
						// The user name is copied to "sipusername" before the legacy file can
						// replace the map. The same copy runs again at step 150 in case the map
						// was swapped out.
						step=51; saveParameter("sipusername",getParameter("username"));
						// The legacy settings file is read and then deleted. Deleting it means
						// this migration path cannot run a second time even if the stored version
						// does not advance.
						if (CommonGui.fileExists("mizudroidsettings.dat"))
						{
							// The whole settings map is replaced here by the map read from the
							// file. Any entries written above in this call exist only if that file
							// also holds them, and every put after this line lands on the new map.
							step=52; CommonGui.settings=CommonGui.readHashMapFromFile("mizudroidsettings.dat");
							step=53; CommonGui.deleteFile2("mizudroidsettings.dat");
				   
							List<List<String>> al=CommonGui.accounts;				                          
					        if (al!=null)
					        {
					            step=54; CommonGui.getInstance().logMessage("EVENT, settings UpgradeSettings() Add one accounts",5);
					            String username=getParameter("sipusername");
					            // This call's return value is discarded. Only the user name and
					            // server are passed to addAccount.
					            getParameter("password");
					            String server=getParameter("serveraddress_user");
			               	  	step=58; CommonGui.addAccount(username,"softphonesettings","softphonecalllog",server,"","");
					        }
						}
				        // Call history from the legacy file moves into PhoneService.callLog, and
				        // the file is then deleted.
				        if (CommonGui.fileExists("mizudroidcalllog.dat")) { step=60; PhoneService.callLog=CommonGui.readListFromFile("mizudroidcalllog.dat"); step=61; CommonGui.deleteFile2("mizudroidcalllog.dat"); }
				        step=63;
				        // Each settings entry is a five-string list in a fixed order: the value, a
				        // type code, a group code, a comma-separated list of labels, and the
				        // matching comma-separated list of stored values. For example, "ringtone"
				        // stores "" with type "2", group "3", labels
				        // "Ringtone1,Ringtone2,Ringtone3" and values "0,1,2". The label list and
				        // the value list must hold the same number of items.
				        CommonGui.settings.put("accounts",new ArrayList<String>(Arrays.asList("","5","5","","")));
				        CommonGui.settings.put("reset_settings",new ArrayList<String>(Arrays.asList("","8","5","","")));
				        CommonGui.settings.put("ringtone",new ArrayList<String>(Arrays.asList("","2","3","Ringtone1,Ringtone2,Ringtone3","0,1,2")));
				    	CommonGui.settings.put("transport",new ArrayList<String>(Arrays.asList("0","2","7","UDP,TCP,TLS (beta),HTTP tunneling (both signaling and media),HTTP proxy connect,Auto (automatic failowering from UDP to HTTP if needed)","0,1,2,3,4,5")));
				    	// Both entries carry the same five-element list, so automute and autohold
				    	// are two independent settings that share one option table.
				    	CommonGui.settings.put("automute",new ArrayList<String>(Arrays.asList("0","2","7","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4")));
				    	CommonGui.settings.put("autohold",new ArrayList<String>(Arrays.asList("0","2","7","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4")));
				    	CommonGui.settings.put("customsipheader",new ArrayList<String>(Arrays.asList("","1","7","","")));
				    	CommonGui.settings.put("capabilityrequest",new ArrayList<String>(Arrays.asList("false","0","7","","")));
				    	CommonGui.settings.put("dialerintegration",new ArrayList<String>(Arrays.asList("false","0","5","","")));
				    	CommonGui.settings.put("devtest",new ArrayList<String>(Arrays.asList("0,0,0,0,0,0,0,0,0","8","7","","")));
				        		              
				        step=70;
				    	// Entries built from getParameter keep the user's current value and
				    	// refresh only the type, group and option lists.
				    	CommonGui.settings.put("log",new ArrayList<String>(Arrays.asList(getParameter("log"),"0","4","","")));
				    	CommonGui.settings.put("displayname",new ArrayList<String>(Arrays.asList(getParameter("displayname"),"1","7","","")));
				    	CommonGui.settings.put("proxyaddress",new ArrayList<String>(Arrays.asList(getParameter("proxyaddress"),"1","7","","")));
				    	CommonGui.settings.put("use_stun",new ArrayList<String>(Arrays.asList(getParameter("use_stun"),"2","7","No,On symmetric NAT,Always,Use even on public IP","0,1,2,3")));
				    	CommonGui.settings.put("prack",new ArrayList<String>(Arrays.asList(getParameter("prack"),"0","7","","")));
				    	CommonGui.settings.put("signalingport",new ArrayList<String>(Arrays.asList(getParameter("signalingport"),"1","7","","")));
				    	// The stored values "1,6,5" do not follow the order of the label
				    	// positions. The default "6" selects the second label.
				    	CommonGui.settings.put("transfertype",buildParameterList("6","2","3","Unattended drop,Unattended with hold,Attanded (call first)","1,6,5"));			    	
				   }

				   if (code_version<1200)
				   {
				        step=90;
				        // The < 1200 block first writes defaults and then, from step 150 on,
				        // writes many of the same keys again using getParameter. The later puts
				        // keep any value the user already had, and the earlier ones supply the
				        // default when there was none.
				        CommonGui.settings.put("accounts",buildParameterList("","5","5","",""));
				        CommonGui.settings.put("reset_settings",buildParameterList("","8","5","",""));
				        CommonGui.settings.put("androidvoicerecording",buildParameterList("false","0","5","",""));
				        CommonGui.settings.put("ringtone",buildParameterList("","8","3","Ringtone1,Ringtone2,Ringtone3","0,1,2"));
				        CommonGui.settings.put("changesptoring",buildParameterList("2","2","1","Do nothing,Display ringing status,Start media,Start media and display ringing","0,1,2,3"));
						CommonGui.settings.put("transport",buildParameterList("0","2","7","UDP,TCP,TLS (beta),HTTP tunneling (both signaling and media),HTTP proxy connect,Auto (automatic failowering from UDP to HTTP if needed)","0,1,2,3,4,5"));		    	
				    	CommonGui.settings.put("automute",buildParameterList("0","2","7","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4")); 
				    	CommonGui.settings.put("autohold",buildParameterList("0","2","7","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4"));
				    	CommonGui.settings.put("customsipheader",buildParameterList("","1","7","","")); 
				    	CommonGui.settings.put("capabilityrequest",buildParameterList("false","0","7","","")); 
				    	CommonGui.settings.put("dialerintegration",buildParameterList("false","0","5","","")); 
				    	CommonGui.settings.put("devtest",buildParameterList("0,0,0,0,0,0,0,0,0","8","7","","")); 
				    	
						CommonGui.settings.put("enableaudio",buildParameterList("true","0","7","","")); 
						CommonGui.settings.put("settobasefunctionality",buildParameterList("true","8","0","",""));
						CommonGui.settings.put("screenrotation",buildParameterList("0","2","5","Auto,No,Yes","0,1,2"));
						// this build defaults screen rotation to "No"
						if (PhoneCore.brandId==27) CommonGui.settings.put("screenrotation",buildParameterList("1","2","5","Auto,No,Yes","0,1,2"));
						CommonGui.settings.put("loglevel",buildParameterList("1","2","5","Minimal,Basic,Medium,More,Max log level","1,2,3,4,5"));
		        		CommonGui.settings.put("log",buildParameterList(getParameter("log"),"0","4","",""));
		        		// When logging is on, the log level is raised to at least 5, and a higher
		        		// level the user already set is kept. If the stored level cannot be
		        		// parsed, 5 is passed as the default to parseIntFlag.
		        		if (getParameter("log").equals("true")) 
		        		{ //when logging is on, raise the log level to at least 5
		        		  step=100; int loglevel=CommonGui.parseIntFlag(getParameter("loglevel"), 5); 
		        		  if (loglevel<5) loglevel=5;
		        		  step=105; saveParameter("loglevel", Integer.toString(loglevel));
		        		}		   
		        		
		        		step=106; CommonGui.settings.put("displayname",buildParameterList(getParameter("displayname"),"1","1","",""));		   		
				    	CommonGui.settings.put("proxyaddress",buildParameterList(getParameter("proxyaddress"),"1","7","",""));
				    	CommonGui.settings.put("use_stun",buildParameterList(getParameter("use_stun"),"2","7","No,On symmetric NAT,Always,Use even on public IP","0,1,2,3"));
				    	CommonGui.settings.put("prack",buildParameterList(getParameter("prack"),"0","7","",""));
				    	CommonGui.settings.put("signalingport",buildParameterList(getParameter("signalingport"),"1","7","",""));		    				    	
				    	
				        CommonGui.settings.put("audiobufferlength",buildParameterList("-1","1","2","","")); 
		        		CommonGui.settings.put("autoanswer_forward",buildParameterList("0","2","3","No,Answer,Forward,Transfer,Ignore,Reject","0,1,2,5,3,4"));
		        		CommonGui.settings.put("keepalive",buildParameterList("55","1","1","","")); 		        		

		        		step=110; CommonGui.settings.put("aec_orig",buildParameterList("-1","8","2","Auto,None,Software,Native,Fast,Decrease volume","-1,0,1,2,3,4"));		   		
		        		CommonGui.settings.put("techprefix",buildParameterList("","1","8","","")); 
		        		CommonGui.settings.put("displaynotification",buildParameterList("2","2","5","Never,On event,Always","0,1,2"));
		        		CommonGui.settings.put("cpualwayspartiallock",buildParameterList("false","0","5","",""));		   		
				    	CommonGui.settings.put("disablewbforpstn",buildParameterList("1","2","2","No,Yes (check on first call),Yes (check always)","0,1,2"));
		        		CommonGui.settings.put("transfertype",buildParameterList("6","2","3","Unattended drop,Unattended with hold,Attanded (call first)","1,6,5"));
		        		CommonGui.settings.put("callback_mode",buildParameterList("0","2","4","No,Ask,On no internet,On no WIFI,Always","0,1,2,3,4"));		   		
		        		CommonGui.settings.put("callback_accessnumber",buildParameterList(getParameter("callback_accessnumber"),"1","8","",""));		   		
						CommonGui.settings.put("storecallhistory",buildParameterList("1","2","5","Local + Native,Local,Native,No history","0,1,2,3"));
						CommonGui.settings.put("keepdeviceawakeincall",buildParameterList("2","2","4","No,Basic only,Auto,Full then partial,Always full","0,1,2,3,4")); 
		        		
						step=120; CommonGui.settings.put("settlevelbasic",buildParameterList("true","-1","-1","","")); 
						CommonGui.settings.put("speakerphoneoutput",buildParameterList(getParameter("speakerphoneoutput"),"2","2","Auto guess,Speaker,Speaker Forced,VoIP,Bluetooth,Normal,Mode only,No changes","0,1,2,3,4,5,6,7"));
						CommonGui.settings.put("speakermode",buildParameterList("0","2","2","Auto,Never,Always","0,1,2"));
						CommonGui.settings.put("focusaudio",buildParameterList("0","2","2","Auto guess,No,Yes","0,1,2"));
						CommonGui.settings.put("useroutingapi",buildParameterList("0","2","2","Auto,No,Yes","0,1,2"));
						CommonGui.settings.put("forcewifi",buildParameterList("1","2","4","No,Lock,Always","0,1,2"));
						CommonGui.settings.put("hardwaremedia",buildParameterList("0","2","2","Auto,No,Yes","0,1,2"));
						CommonGui.settings.put("autousebluetooth",buildParameterList("0","2","2","Guess,No,Yes","0,1,2"));
						CommonGui.settings.put("integrateifwifionly",buildParameterList("false","0","5","",""));
						CommonGui.settings.put("nativefilterallow",buildParameterList("","1","5","",""));
						CommonGui.settings.put("nativefilterblock",buildParameterList("","1","5","",""));										
						step=130; String s = (PhoneCore.supportPageUri!=null && PhoneCore.supportPageUri.length()>0)?PhoneCore.supportPageUri.trim():"";		    	
				        CommonGui.settings.put("supportpageuri",buildParameterList(s,"-1","-1","","")); 
				        
				        CommonGui.settings.put("proversioncallcount",buildParameterList("0","-1","-1","","")); 
				        CommonGui.settings.put("magicnumber",buildParameterList("99","-1","-1","","")); 
				        CommonGui.settings.put("upgradesettfromdatabase",buildParameterList(getParameter("upgradesettfromdatabase"),"-1","-1","","")); 
				        // serveraddress_user is seeded from serveraddress_orig here. Step 150 then
				        // rewrites it from its own value.
				        CommonGui.settings.put("serveraddress_user",buildParameterList(getParameter("serveraddress_orig"),"8","0","","")); 
				        CommonGui.settings.put("serveraddress_orig",buildParameterList(getParameter("serveraddress_orig"),"-1","-1","",""));
				        CommonGui.settings.put("lastautoprov",buildParameterList("0","-1","-1","",""));
				        CommonGui.settings.put("registerinterval",buildParameterList("180","1","1","",""));
				        step=140; CommonGui.settings.put("loglastusage",buildParameterList("0","-1","-1","",""));
				        
				        // These keys are dropped entirely rather than kept as empty entries.
				        CommonGui.settings.remove("submenu_voicequality"); 
				        CommonGui.settings.remove("submenu_sounddevicevolume");
				        CommonGui.settings.remove("submenu_advanced");
				        CommonGui.settings.remove("submenu_calldivert_advanced");
				        CommonGui.settings.remove("autoaccept"); 
				        CommonGui.settings.remove("sipkeepalive"); 
				        CommonGui.settings.remove("autoignore");
				        CommonGui.settings.remove("autoprov_filename"); 
				        CommonGui.settings.remove("autoprov_callcount");
				        CommonGui.settings.remove("registerival");
				        
				        step=150; saveParameter("sipusername",getParameter("username"));				      				        				        				       				        	

				        CommonGui.settings.put("serveraddress_user",buildParameterList(getParameter("serveraddress_user"),"8","0","","")); 		        	
				        CommonGui.settings.put("serveraddress_orig",buildParameterList(getParameter("serveraddress_orig"),"-1","-1","",""));		        
				        CommonGui.settings.put("sipusername",buildParameterList(getParameter("sipusername"),"1","0","",""));			    	
				        CommonGui.settings.put("password",buildParameterList(getParameter("password"),"1","0","",""));		    	
		        		CommonGui.settings.put("settlevelbasic",buildParameterList(getParameter("settlevelbasic"),"-1","-1","",""));
		        		CommonGui.settings.put("submenu_sipsettings",buildParameterList(getParameter("submenu_sipsettings"),"6","0","",""));
				        CommonGui.settings.put("submenu_media",buildParameterList(getParameter("submenu_media"),"6","0","",""));			    
				        CommonGui.settings.put("submenu_calldivert",buildParameterList(getParameter("submenu_calldivert"),"6","0","",""));			    				    	
				        CommonGui.settings.put("submenu_general",buildParameterList(getParameter("submenu_general"),"6","0","",""));
				    	CommonGui.settings.put("submenu_integrate",buildParameterList(getParameter("submenu_integrate"),"6","4","",""));
				        CommonGui.settings.put("usetunneling",buildParameterList(getParameter("usetunneling"),"2","1","Never,Automatic,Always","0,1,2"));			    			    				    				       

				        step=160; CommonGui.settings.put("registerinterval",buildParameterList(getParameter("registerinterval"),"1","1","",""));			    				    				    		       
				    	CommonGui.settings.put("cfgcpuspeed",buildParameterList(getParameter("cfgcpuspeed"),"2","2","Auto guess,Very slow (<600 MHz ARMv6),Slow (<900 MHz),Medium (900-1100 MHz),High (2-4 core with >1100 MHz),Very High (4 or more core >1400 Mhz)","0,1,2,3,4,5"));
				    	CommonGui.settings.put("cfgnetworkspeed",buildParameterList(getParameter("cfgnetworkspeed"),"2","2","Auto guess,Slow (< 20 KBits on GPRS or 3G),Normal (20 - 60 kbits),Fast (> 60 KBits)","0,1,2,3"));			    	
				    	CommonGui.settings.put("audiorecorder",buildParameterList(getParameter("audiorecorder"),"2","2","Default,Auto guess, Mic,Voice call,Voice downlink,Voice uplink,Voice communication","0,1,2,3,4,5,6"));
				    	// The value -2147483648 is Integer.MIN_VALUE and is paired with the
				    	// "Default (Automatic)" label.
				    	CommonGui.settings.put("audioplayer",buildParameterList(getParameter("audioplayer"),"2","2","Default (Automatic),Alarm stream,Music playback,Notifications stream,Ring stream,System sounds,Voice call","-2147483648,4,3,5,2,1,0"));		   		
				    	CommonGui.settings.put("speakerphoneplayer",buildParameterList(getParameter("speakerphoneplayer"),"2","2","Default (Automatic),Alarm stream,Music playback,Notifications stream,Ring stream,System sounds,Voice call,No change","-2147483648,4,3,5,2,1,0,6"));		   		
				    	CommonGui.settings.put("speakerphoneoutput",buildParameterList(getParameter("speakerphoneoutput"),"2","2","Auto guess,Speaker,Speaker and mode,VoIP,Bluetooth,Normal,Mode only,No changes","0,1,2,3,4,5,6,7"));
				    	CommonGui.settings.put("incomingcallalert",buildParameterList(getParameter("incomingcallalert"),"2","2","Alarm stream,Music stream,Notifications stream,Ring stream,System sounds,Voice call stream","4,3,5,2,1,0"));
				    	CommonGui.settings.put("autousebluetooth",buildParameterList(getParameter("autousebluetooth"),"2","2","Guess,No,Yes","0,1,2"));				    	
				    	CommonGui.settings.put("playring",buildParameterList(getParameter("playring"),"2","2","No,For incomming calls,For incomming and outgoing calls","0,1,2"));
				    	CommonGui.settings.put("volumein",buildParameterList(getParameter("volumein"),"4","2","",""));
				    	CommonGui.settings.put("volumeout",buildParameterList(getParameter("volumeout"),"4","2","",""));		   		
				    	CommonGui.settings.put("agc_orig",buildParameterList(getParameter("agc_orig"),"2","2","No,Auto,For recording,Both for recording and playback","0,1,2,3"));				    	
				    	CommonGui.settings.put("aec_orig",buildParameterList(getParameter("aec_orig"),"8","2","Auto,None,Software,Native,Fast,Decrease volume","-1,0,1,2,3,4"));
				    	CommonGui.settings.put("denoise_orig",buildParameterList(getParameter("denoise_orig"),"2","2","No,Auto,For recording,Both for recording and playback","0,1,2,3"));
				    	CommonGui.settings.put("plc_orig",buildParameterList(getParameter("plc_orig"),"2","2","No,Automatic,Yes","0,1,2"));
				    	CommonGui.settings.put("silencesupress",buildParameterList(getParameter("silencesupress"),"0","2","",""));
				    	CommonGui.settings.put("hardwaremedia",buildParameterList(getParameter("hardwaremedia"),"2","2","Auto,No,Yes","0,1,2"));
				    	
		    			step=170; CommonGui.settings.put("setqos",buildParameterList(getParameter("setqos"),"2","2","Auto,No,Yes","0,1,2"));			    			    			    			    	
		    			CommonGui.settings.put("codecframecount",buildParameterList(getParameter("codecframecount"),"2","2","Auto,1,2,3,4,5,6","0,1,2,3,4,5,6"));
		    			CommonGui.settings.put("ringtimeout",buildParameterList(getParameter("ringtimeout"),"1","1","",""));
		    			CommonGui.settings.put("calltimeout",buildParameterList(getParameter("calltimeout"),"1","1","",""));		    			    	
		    			CommonGui.settings.put("forcewifi",buildParameterList(getParameter("forcewifi"),"2","4","No,Lock in call,Always check,Always lock,Always lock all,Extra","0,1,2,3,4,5"));
		    			CommonGui.settings.put("unlockphone",buildParameterList(getParameter("unlockphone"),"0","4","",""));		    	
			    		CommonGui.settings.put("displaynotification",buildParameterList(getParameter("displaynotification"),"2","4","Never,On event,Always","0,1,2"));
			    		CommonGui.settings.put("use_stun",buildParameterList(getParameter("use_stun"),"2","1","Force private IP,No,With stable NAT only,On all symmetric NAT,Always,Use even on public IP","-1,0,1,2,3,4"));
			    		CommonGui.settings.put("prack",buildParameterList(getParameter("prack"),"0","1","",""));
			    		CommonGui.settings.put("signalingport",buildParameterList(getParameter("signalingport"),"1","1","",""));		    				    	
		    			CommonGui.settings.put("jittersize",buildParameterList(getParameter("jittersize"),"2","2","No jitter,Extra small,Small,Normal,Big,Extra big,Max","0,1,2,3,4,5,6"));	    			
				    	CommonGui.settings.put("proxyaddress",buildParameterList(getParameter("proxyaddress"),"1","1","",""));	    	
				    	CommonGui.settings.put("username",buildParameterList(getParameter("username"),"1","1","",""));		    			    				    	
				    	CommonGui.settings.put("displayname",buildParameterList(getParameter("displayname"),"1","1","",""));		   		
				    	CommonGui.settings.put("email",buildParameterList(getParameter("email"),"1","4","",""));
				    	CommonGui.settings.put("chatsms",buildParameterList(getParameter("chatsms"),"2","1","Auto guess or Ask,SMS only,Chat only","0,1,2"));		    	
				    	CommonGui.settings.put("savetocontacts",buildParameterList(getParameter("savetocontacts"),"2","4","No,Ask,Yes (will not ask for a contact name)","0,1,2"));		    	
			    	
		    			step=180; CommonGui.settings.put("call_access",buildParameterList(getParameter("call_access"),"7","4","","")); 
			    		CommonGui.settings.put("autoanswer_forward",buildParameterList(getParameter("autoanswer_forward"),"2","3","No,Answer,Forward,Transfer,Ignore,Reject","0,1,2,5,3,4"));
						CommonGui.settings.put("transfertype",buildParameterList(getParameter("transfertype"),"2","3","Unattended drop,Unattended with hold,Attanded (call first)","1,6,5"));
			    		CommonGui.settings.put("callforwardonbusy",buildParameterList(getParameter("callforwardonbusy"),"1","3","",""));
			    		CommonGui.settings.put("rejectonphonebusy",buildParameterList(getParameter("rejectonphonebusy"),"2","3","Reject calls,Allow calls,Forward calls","0,1,2"));
			    		CommonGui.settings.put("voicemail",buildParameterList(getParameter("voicemail"),"1","3","",""));
			    		CommonGui.settings.put("techprefix",buildParameterList(getParameter("techprefix"),"1","3","",""));
			    		CommonGui.settings.put("filters",buildParameterList(getParameter("filters"),"5","3","","")); 		    		 		    	
			    		CommonGui.settings.put("loglevel",buildParameterList(getParameter("loglevel"),"1","4","","")); 
			    		CommonGui.settings.put("log",buildParameterList(getParameter("log"),"0","4","","")); 		    		
			    		CommonGui.settings.put("auliansw",buildParameterList(getParameter("auliansw"),"-1","-1","",""));
			    		CommonGui.settings.put("auliansw2",buildParameterList(getParameter("auliansw2"),"-1","-1","",""));
		    			// "code_version" is also stored as an internal "-1" entry. Step 430
		    			// overwrites its value at the end.
		    			CommonGui.settings.put("code_version",buildParameterList(getParameter("code_version"),"-1","-1","",""));		    			    	
		    			CommonGui.settings.put("app_name",buildParameterList(getParameter("app_name"),"-1","-1","",""));        
		    			CommonGui.settings.put("new_user_reg_uri",buildParameterList(getParameter("new_user_reg_uri"),"-1","-1","",""));		        
		    			CommonGui.settings.put("provider_uri",buildParameterList(getParameter("provider_uri"),"-1","-1","",""));
		    			CommonGui.settings.put("account_uri",buildParameterList(getParameter("account_uri"),"-1","-1","",""));		    		
		    			CommonGui.settings.put("recharge_uri",buildParameterList(getParameter("recharge_uri"),"-1","-1","",""));
		    			
		    			step=190; CommonGui.settings.put("p2p_uri",buildParameterList(getParameter("p2p_uri"),"1","3","",""));		    		
		    			CommonGui.settings.put("callback_uri",buildParameterList(getParameter("callback_uri"),"1","3","",""));
		    			CommonGui.settings.put("sms_uri",buildParameterList(getParameter("sms_uri"),"1","3","",""));
		    			CommonGui.settings.put("sms_uri_recieve",buildParameterList(getParameter("sms_uri_recieve"),"-1","-1","",""));
		    			CommonGui.settings.put("balance_uri",buildParameterList(getParameter("balance_uri"),"1","3","",""));
		    			CommonGui.settings.put("rating_uri",buildParameterList(getParameter("rating_uri"),"1","3","",""));		        
		    			CommonGui.settings.put("last_callback_nr",buildParameterList(getParameter("last_callback_nr"),"-1","-1","",""));
		        		CommonGui.settings.put("callback_mode",buildParameterList(getParameter("callback_mode"),"2","3","No,Ask,On no internet,On no WIFI,Always","0,1,2,3,4"));		   		
			    		
			    		CommonGui.settings.put("accounts",buildParameterList(getParameter("accounts"),"5","4","","")); 
			    		CommonGui.settings.put("reset_settings",buildParameterList(getParameter("reset_settings"),"8","4","",""));
			    		CommonGui.settings.put("androidvoicerecording",buildParameterList(getParameter("androidvoicerecording"),"0","4","","")); 		    	
			    		CommonGui.settings.put("ringtone",buildParameterList(getParameter("ringtone"),"8","4","Ringtone1,Ringtone2,Ringtone3","0,1,2"));
			        	CommonGui.settings.put("changesptoring",buildParameterList(getParameter("changesptoring"),"2","1","do nothing,change status to ring,start media receive and playback,change status to ringing and start media receive and playback","0,1,2,3"));
						CommonGui.settings.put("transport",buildParameterList(getParameter("transport"),"2","1","UDP,TCP,TLS (beta),HTTP tunneling (both signaling and media),HTTP proxy connect,Auto (automatic failowering from UDP to HTTP if needed)","0,1,2,3,4,5"));		    	
				    	CommonGui.settings.put("automute",buildParameterList(getParameter("automute"),"2","3","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4"));
				    	CommonGui.settings.put("autohold",buildParameterList(getParameter("autohold"),"2","3","No (default),On incoming call,On outgoing call,On incoming and outgoing calls,On other line button click","0,1,2,3,4"));		    
				    	CommonGui.settings.put("customsipheader",buildParameterList(getParameter("customsipheader"),"1","1","",""));
				    	CommonGui.settings.put("capabilityrequest",buildParameterList(getParameter("capabilityrequest"),"0","1","","")); 
				    	CommonGui.settings.put("devtest",buildParameterList(getParameter("devtest"),"8","1","","")); 
				    	CommonGui.settings.put("enableaudio",buildParameterList(getParameter("enableaudio"),"0","3","",""));
				    	CommonGui.settings.put("settobasefunctionality",buildParameterList(getParameter("settobasefunctionality"),"8","0","",""));
				    	CommonGui.settings.put("dialerintegration",buildParameterList(getParameter("dialerintegration"),"0","5","","")); 
		    			
				    	step=200; CommonGui.settings.put("screenrotation",buildParameterList(getParameter("screenrotation"),"2","4","Auto,No,Yes","0,1,2"));			    				    				    	
			    		CommonGui.settings.put("audiobufferlength",buildParameterList(getParameter("audiobufferlength"),"1","2","","")); 
			    		CommonGui.settings.put("keepalive",buildParameterList(getParameter("keepalive"),"1","1","",""));
			    		CommonGui.settings.put("cpualwayspartiallock",buildParameterList(getParameter("cpualwayspartiallock"),"0","4","",""));		   		
		    			CommonGui.settings.put("disablewbforpstn",buildParameterList(getParameter("disablewbforpstn"),"2","2","No,Yes (check on first call),Yes (check always)","0,1,2"));			    		
			    		CommonGui.settings.put("callback_accessnumber",buildParameterList(getParameter("callback_accessnumber"),"1","3","",""));		   		
			    		CommonGui.settings.put("storecallhistory",buildParameterList(getParameter("storecallhistory"),"2","4","Local + Native,Local,Native,No history","0,1,2,3"));
						CommonGui.settings.put("keepdeviceawakeincall",buildParameterList(getParameter("keepdeviceawakeincall"),"2","4","No,Basic only,Auto,Full then partial,Always full","0,1,2,3,4"));		    		
					    CommonGui.settings.put("speakermode",buildParameterList(getParameter("speakermode"),"2","2","Auto,Never,Always","0,1,2"));
						CommonGui.settings.put("focusaudio",buildParameterList(getParameter("focusaudio"),"2","2","Auto guess,No,Yes","0,1,2"));
						CommonGui.settings.put("useroutingapi",buildParameterList(getParameter("useroutingapi"),"2","2","Auto,No,Yes","0,1,2"));
						CommonGui.settings.put("integrateifwifionly",buildParameterList(getParameter("integrateifwifionly"),"0","5","",""));		    				    	
						CommonGui.settings.put("nativefilterallow",buildParameterList(getParameter("nativefilterallow"),"1","5","",""));
						CommonGui.settings.put("nativefilterblock",buildParameterList(getParameter("nativefilterblock"),"1","5","",""));	
			    		CommonGui.settings.put("companyname",buildParameterList(getParameter("companyname"),"-1","-1","","")); 		    		
				    	
			    		step=210; CommonGui.settings.put("supportpageuri",buildParameterList(getParameter("supportpageuri"),"-1","-1","","")); 
			    		CommonGui.settings.put("proversioncallcount",buildParameterList(getParameter("proversioncallcount"),"-1","-1","","")); 
			    		CommonGui.settings.put("magicnumber",buildParameterList(getParameter("magicnumber"),"-1","-1","","")); 
			    		CommonGui.settings.put("upgradesettfromdatabase",buildParameterList(getParameter("upgradesettfromdatabase"),"-1","-1","","")); 
			    		CommonGui.settings.put("lastautoprov",buildParameterList(getParameter("lastautoprov"),"-1","-1","",""));
			    		CommonGui.settings.put("loglastusage",buildParameterList(getParameter("loglastusage"),"-1","-1","",""));
					}	
				   
				    if (code_version<1300)
				    {
			       		// The value of this entry is its own key name, not a default option.
			       		step=222; CommonGui.settings.put("submenu_video",buildParameterList("submenu_video","6","2","","")); 		    		
			    		CommonGui.settings.put("cfgvideo",buildParameterList("4","2","8","Never,On Request,Ask,Autoaccept,Always","2,4,6,8,10")); 		    		 		    	
			    		CommonGui.settings.put("video_profile",buildParameterList("0","2","8","Auto,Low,Medium,High,Ultra,Extra","0,4,6,8,10,15")); 		    		
			    		// This block resets the "disablewbforpstn" value back to its default "1",
			    		// replacing what the user had.
			    		CommonGui.settings.put("disablewbforpstn",buildParameterList("1","2","2","No,Yes (check on first call),Yes (check always)","0,1,2")); 
			    		CommonGui.settings.put("redial",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("register",buildParameterList("1","2","1","No,Auto Guess,Yes","0,1,2")); 		    		 		    	
			    		CommonGui.settings.put("vibrate",buildParameterList("0","2","4","Auto,Never,Always","0,1,2")); 		    		
			    		CommonGui.settings.put("video_fps",buildParameterList("0","1","8","","")); 		    		
			    		CommonGui.settings.put("setfinalcodec",buildParameterList("1","2","2","Never,Auto,On multiple codec,Always","0,1,2,3")); 		    		 			
			    		CommonGui.settings.put("use_rport",buildParameterList("1","2","1","No,On simmetric nat,Always,Even on public ip,Request but don't use","0,1,2,3,9")); 
			    		CommonGui.settings.put("natopenpackets",buildParameterList("1","1","1","","")); 
			    		CommonGui.settings.put("changesptoring",buildParameterList(getParameter("changesptoring"),"2","1","Do nothing,Display ringing status,Start media,Start media and display ringing","0,1,2,3"));
			    		CommonGui.settings.put("video_accept_checkbox",buildParameterList("false","-1","-1","","")); 		    		
			    		
			    		step=230; CommonGui.settings.remove("videoquality"); 
			    		CommonGui.settings.remove("alwaysallowlowcodec");
			    		CommonGui.settings.remove("multiplecalls");			    			
				    }
				    
				    if (code_version<1400)
				    {
			    		step=242;  
			    		CommonGui.settings.put("doublesendrtp",buildParameterList("0","2","2","No,Yes","0,1"));		    	
			    		CommonGui.settings.put("wasrated",buildParameterList("false","-1","-1","",""));
			    		CommonGui.settings.put("lastratedate",buildParameterList("0","-1","-1","","")); 
			    		CommonGui.settings.put("last_transfer_number",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("last_conference_number",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("last_forward_number",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("validprovisioning",buildParameterList("false","-1","-1","",""));
			    		CommonGui.settings.put("language",buildParameterList("en","-1","-1","",""));
				    }
				    
				    if (code_version<1450)
				    {
			    		step=252;  

			    		// From this point the option labels come from localized string resources
			    		// instead of fixed English text. The stored values must still line up with
			    		// the labels one to one. This entry has seven labels but only six values.
			    		CommonGui.settings.put("forcewifi",buildParameterList(getParameter("forcewifi"),"2","4",
				    			context.getResources().getString(R.string.forcewifi__No)+","+
				    			context.getResources().getString(R.string.forcewifi__Auto)+","+   				
				    			context.getResources().getString(R.string.forcewifi__Lock_in_call)+","+
				    			context.getResources().getString(R.string.forcewifi__Network_lock)+","+
				    			context.getResources().getString(R.string.forcewifi__Wifi_lock)+","+						            			
				    			context.getResources().getString(R.string.forcewifi__Extra_lock)+","+
				    			context.getResources().getString(R.string.forcewifi__Ultra_lock)
				    		,"0,1,2,3,4,5"));		    			    			    		   		    		    		
				    }				    

				    if (code_version<1500)
				    {
			    		step=260;  			    		
	    				// The group code for the account fields changes here to "20". Their values
	    				// are left as they are.
	    				CommonGui.settings.put("serveraddress_user",buildParameterList(getParameter("serveraddress_user"),"8","20","","")); 		        	
				        CommonGui.settings.put("sipusername",buildParameterList(getParameter("sipusername"),"1","20","",""));			    	
				        CommonGui.settings.put("password",buildParameterList(getParameter("password"),"1","20","","")); 		        	
				    }				    
				    
				    if (code_version<1600)
				    {
			    		step=270;  			    		
				        String s = (PhoneCore.messagePopup!=null && PhoneCore.messagePopup.length()>0)?PhoneCore.messagePopup.trim():"";
			    		CommonGui.settings.put("messagepopup",buildParameterList(s,"-1","-1","",""));		    			    					
				        
				        s = (PhoneCore.supportMail!=null && PhoneCore.supportMail.length()>0)?PhoneCore.supportMail.trim():"";
			    		CommonGui.settings.put("supportmail",buildParameterList(s,"-1","-1","",""));

				        s = (PhoneCore.helpUrl!=null && PhoneCore.helpUrl.length()>0)?PhoneCore.helpUrl.trim():"";
			    		CommonGui.settings.put("helpurl",buildParameterList(s,"-1","-1","",""));
			    		
				        s = (PhoneCore.licenseUrl!=null && PhoneCore.licenseUrl.length()>0)?PhoneCore.licenseUrl.trim():"";
			    		CommonGui.settings.put("licenseurl",buildParameterList(s,"-1","-1","",""));
			    		
				        s = (PhoneCore.extraMenuUrl!=null && PhoneCore.extraMenuUrl.length()>0)?PhoneCore.extraMenuUrl.trim():"";
			    		CommonGui.settings.put("extramenuurl",buildParameterList(s,"-1","-1","",""));		    		
				    			
			    		step=280;  			    		
				        s = (PhoneCore.extraMenuText!=null && PhoneCore.extraMenuText.length()>0)?PhoneCore.extraMenuText.trim():"";
			    		CommonGui.settings.put("extramenutxt",buildParameterList(s,"-1","-1","","")); 
				        
				        s = (PhoneCore.logo!=null && PhoneCore.logo.length()>0)?PhoneCore.logo.trim():"";
			    		CommonGui.settings.put("logo",buildParameterList(s,"1","3","",""));	
				        
				        s = (PhoneCore.header!=null && PhoneCore.header.length()>0)?PhoneCore.header.trim():"";
			    		CommonGui.settings.put("header",buildParameterList(s,"1","3","",""));
				        
				        s = (PhoneCore.footer!=null && PhoneCore.footer.length()>0)?PhoneCore.footer.trim():"";
			    		CommonGui.settings.put("footer",buildParameterList(s,"1","3","",""));			    		
				        
			    		step=290;  			    		
				        s = (PhoneCore.advertisement!=null && PhoneCore.advertisement.length()>0)?PhoneCore.advertisement.trim():"";
			    		CommonGui.settings.put("advertisement",buildParameterList(s,"1","3","",""));			    		

				        s = (PhoneCore.serverLabel!=null && PhoneCore.serverLabel.length()>0)?PhoneCore.serverLabel.trim():"";
			    		CommonGui.settings.put("server_label",buildParameterList(s,"1","3","",""));

			    		CommonGui.settings.put("servercontacts",buildParameterList("","-1","-1","","")); 
			    		CommonGui.settings.put("presencestatus",buildParameterList("Offline","-1","-1","",""));			    					    		
				    }					    
				    
				    if (code_version<1700)
				    {
			    		step=302;  			    		
			    		CommonGui.settings.put("use_fast_ice",buildParameterList("1","2","1",
				    			context.getResources().getString(R.string.use_fast_ice__No)+","+
				    			context.getResources().getString(R.string.use_fast_ice__Auto)+","+
				    			context.getResources().getString(R.string.use_fast_ice__Yes)+","+
				    			context.getResources().getString(R.string.use_fast_ice__Always)
				    		,"0,1,2,3")); 		    		    		   		    		    	
			    		// A display notification value of "2" is migrated to "1". Other values are
			    		// left unchanged.
			    		if (getParameter("displaynotification").equals("2"))
			    		{
			    			saveParameter("displaynotification","1");
			    		}
			    		
			    		step=310;  	
			    		CommonGui.settings.put("keepcallhistory",buildParameterList("90","1","4","","")); 		    		    		   		    		    	
			    		CommonGui.settings.put("mediaencryption",buildParameterList("0","2","2",
			    				context.getResources().getString(R.string.mediaencryption__No)+","+
			    				context.getResources().getString(R.string.mediaencryption__Auto)+","+
			    				context.getResources().getString(R.string.mediaencryption__SRTP),
			    		"0,1,2")); 		    		
			    		CommonGui.settings.put("isfirststart",buildParameterList("false","-1","-1","",""));
				    }
				    
				    if (code_version<1800)
				    {
			    		step=320;
			    		CommonGui.settings.put("showaddshortcut",buildParameterList("true","-1","-1","","")); 
			    		CommonGui.settings.put("extraoption",buildParameterList("","1","4","","")); 			
			    		// The default comes from the running SIP stack's current mode, so
			    		// PhoneService.getSipStack() must be available at this point.
			    		CommonGui.settings.put("checksrvrecords",buildParameterList(Integer.toString(PhoneService.getSipStack().srvRecordsMode),"2","1",
			    				context.getResources().getString(R.string.checksrvrecords__Auto)+","+
			    				context.getResources().getString(R.string.checksrvrecords__Dont)+","+
			    				context.getResources().getString(R.string.checksrvrecords__lookup_arecord)+","+
			    				context.getResources().getString(R.string.checksrvrecords__lookup_srv_voip)+","+
			    				context.getResources().getString(R.string.checksrvrecords__lookup_srv_2)+","+
			    				context.getResources().getString(R.string.checksrvrecords__check_also),
			    		"-1,0,1,2,3,4"));
				    }
				    
					if (code_version<2300)
					{
						step=341;
					    CommonGui.settings.put("sipuri_cache",buildParameterList("","-1","-1","","")); 
					    CommonGui.settings.put("sipuri_cache_called",buildParameterList("false","-1","-1","",""));
					}
					
					if (code_version<2400)
					{
						step=344;
						
						// The old boolean "true" maps to "1", and any other value maps to "0", in
						// the new four-option integer form.
						String dialerintegration =  getParameter("dialerintegration").equals("true")?"1":"0";
			    		CommonGui.settings.put("dialerintegration",buildParameterList(dialerintegration,"2","5",
			    				context.getResources().getString(R.string.dialerintegration__Disabled)+","+
			    				context.getResources().getString(R.string.dialerintegration__Ask)+","+
			    				context.getResources().getString(R.string.dialerintegration__Always_voip)+","+
			    				context.getResources().getString(R.string.dialerintegration__Always_native), 
			    		"0,1,2,3"));
						String keypadfeedback =  getParameter("keypadfeedback");
			    		CommonGui.settings.put("keypadfeedback",buildParameterList(keypadfeedback,"2","4",
			    				context.getResources().getString(R.string.keypadfeedback__None)+","+
			    				context.getResources().getString(R.string.keypadfeedback__Vibrate)+","+
			    				context.getResources().getString(R.string.keypadfeedback__Sound)+","+
			    				context.getResources().getString(R.string.keypadfeedback__Both), 
			    		"0,1,2,3"));
			    		
						String transport =  getParameter("transport");
			    		CommonGui.settings.put("transport",buildParameterList(transport,"2","1",
			    				context.getResources().getString(R.string.transport__UDP)+","+
			    				context.getResources().getString(R.string.transport__TCP)+","+
			    				context.getResources().getString(R.string.transport__TLS)+","+
			    				context.getResources().getString(R.string.transport__HTTP_tunneling)+","+
			    				context.getResources().getString(R.string.transport__HTTP_proxy_connect)+","+
			    				context.getResources().getString(R.string.transport__Auto),
			    		"0,1,2,3,4,5"));
						
						step=350;						
			    		CommonGui.settings.put("normalizenumber",buildParameterList(getParameter("normalizenumber"),"2","3",
			    				context.getResources().getString(R.string.normalizenumber__No)+","+
			    				context.getResources().getString(R.string.normalizenumber__Yes)+","+
			    				context.getResources().getString(R.string.normalizenumber__Extra),
			    		"0,1,2"));					    		
			    		CommonGui.settings.put("transfwithreplace",buildParameterList(Integer.toString(PhoneService.getSipStack().transferWithReplace),"2","3",
			    				context.getResources().getString(R.string.transfwithreplace__Auto)+","+
			    				context.getResources().getString(R.string.transfwithreplace__No)+","+
			    				context.getResources().getString(R.string.transfwithreplace__Yes),
			    		"-1,0,1"));
					}
					
					if (code_version<2600)
					{
						step=360;						
						// The old accounts file is deleted whether or not an account was rebuilt.
						// When nothing was rebuilt, its accounts are not carried forward.
						if (CommonGui.fileExists("softphoneaccounts"))  
						{  //old style accounts file
							boolean accountAdded=false;
							step=362;
							// Credentials are taken from CommonGui first and fall back to this
							// class's values. The account list is cleared and replaced only when
							// the user name, password and settings file name are all non-empty.
							if (CommonGui.accounts!=null && CommonGui.accounts.size()>0) 
							{
								step=363;
								String username = CommonGui.getInstance().getParameter("sipusername");
								if (username==null || username.length()<=0) username=getParameter("sipusername");
								String password = CommonGui.getInstance().getParameter("password");
								if (password==null || password.length()<=0) password=getParameter("password");
								String server = CommonGui.getInstance().getParameter("serveraddress_user");
								if (server==null || server.length()<=0) server=getParameter("serveraddress_user");
								step=367;
								String settingsfile = CommonGui.getInstance().getActiveAccSettingsFileName();
								String calllogfile = CommonGui.getInstance().getActiveAccCallLogFileName();								
							    
							    step=370;
								if (username!=null && username.length()>0 && password!=null && password.length()>0 && settingsfile!=null && settingsfile.length()>0)
								{
									step=380; CommonGui.getInstance().log(2,"EVENT, UpgradeSettings 2600 old accounts create new account");
									step=381; CommonGui.accounts.clear();
			               	  		step=382; CommonGui.addAccount(username,settingsfile,calllogfile,server,"","");
			               	  		accountAdded=true;
								}
							}																				
							
							step=385; CommonGui.deleteTextFile("softphoneaccounts","UpgradeSetitngs");
							CommonGui.getInstance().log(2,"WARNING, UpgradeSettings 2600 old accounts file deleted");
							if (accountAdded)
							{
								step=391; CommonGui.getInstance().log(2,"EVENT, UpgradeSettings 2600 old accounts save new acccount file");
								step=392; CommonGui.saveAccounts();
							}							
						}

						step=394;
						// An empty stored value falls back to the PhoneCore build default, which
						// keeps a value the user chose earlier.
						String enableFCM = getParameter("enablefcm");
						if (enableFCM==null || enableFCM.length()<=0) 
						{
							enableFCM=Integer.toString(PhoneCore.enableFcm);
						}
						CommonGui.settings.put("enablefcm",buildParameterList(enableFCM,"2","4",
			    				context.getResources().getString(R.string.enablefcm__Auto)+","+
			    				context.getResources().getString(R.string.enablefcm__No)+","+
			    				context.getResources().getString(R.string.enablefcm__YesAuto)+","+
			    				context.getResources().getString(R.string.enablefcm__YesDirect)+","+
			    				context.getResources().getString(R.string.enablefcm__YesGateway),
			    		"-1,0,1,2,3"));

						String runService = getParameter("runservice");
						if (runService==null || runService.length()<=0) 
						{
							runService=Integer.toString(PhoneCore.runService);
						}
						CommonGui.settings.put("runservice",buildParameterList(runService,"2","4",
			    				context.getResources().getString(R.string.runservice__Auto)+","+
			    				context.getResources().getString(R.string.runservice__No)+","+
			    				context.getResources().getString(R.string.runservice__Yes)+","+
			    				context.getResources().getString(R.string.runservice__Yes_Foreground),
			    		"-1,0,1,2"));

						step=400;
						CommonGui.settings.put("killonexit",buildParameterList(getParameter("killonexit"),"0","4","","")); 		    					
						
						CommonGui.settings.put("dtmfmode",buildParameterList(Integer.toString(PhoneService.getSipStack().dtmfMode),"2","1",
			    				context.getResources().getString(R.string.dtmfmode__Disabled)+","+
			    				context.getResources().getString(R.string.dtmfmode__Sip_INFO_method)+","+
			    				context.getResources().getString(R.string.dtmfmode__Auto)+","+
			    				context.getResources().getString(R.string.dtmfmode__Info_NTE)+","+
			    				context.getResources().getString(R.string.dtmfmode__NTE)+","+
			    				context.getResources().getString(R.string.dtmfmode__Inband)+","+
			    				context.getResources().getString(R.string.dtmfmode__Info_Inband),
			    		"0,1,2,3,4,5,6"));

						// The stored value "2" appears twice in this list, for the first and the
						// last label. A saved "2" therefore matches more than one option.
						CommonGui.settings.put("defmute",buildParameterList(getParameter("defmute"),"2","2",
			    				context.getResources().getString(R.string.defmute__Default)+","+
			    				context.getResources().getString(R.string.defmute__Both)+","+
			    				context.getResources().getString(R.string.defmute__Speakers_only)+","+
			    				context.getResources().getString(R.string.defmute__Mic_only), 
			    		"2,3,1,2"));
						
						step=410;				
						CommonGui.settings.put("sendrtponmuted",buildParameterList(getParameter("sendrtponmuted"),"0","2","",""));
						CommonGui.settings.put("sendearlymedia",buildParameterList(getParameter("sendearlymedia"),"0","2","",""));
						CommonGui.settings.put("rtpport",buildParameterList(getParameter("rtpport"),"1","2","",""));							
						CommonGui.settings.put("use_vp8",buildParameterList("true","0","8","",""));													
						CommonGui.settings.put("use_vp9",buildParameterList("true","0","8","",""));													
					}										    				    
			        
	        		// The new version is saved to both stores, and only after every block has
	        		// finished. If an exception is thrown earlier, the version stays old and the
	        		// blocks run again on the next call.
	        		step=430; saveParameter("code_version", Integer.toString(new_code_version));   
	        		step=431; CommonGui.getInstance().saveParameter("code_version", Integer.toString(new_code_version));
				}
			}
			// The cache is reset even when no upgrade block ran. It is skipped on the early return
			// and whenever an exception is thrown.
			step=440;
			resetSettingsCache();
    	}
    	catch(Throwable e){ CommonGui.getInstance().logError(2, "settings UpgradeSettings ("+Integer.toString(step)+")", e); }															
    }	    	

    public static void parseExtraOptions(String extraoption){
        try{
            if (extraoption != null && extraoption.trim().length()>1){
                String[] options = extraoption.trim().split(";");

                if (options != null && options.length > 0){
                    for(int i=0; i<options.length; i++)
                        if (options[i] != null && options[i].length()>0 && options[i].indexOf("=") > 0){
                            String paramname = options[i].substring(0,options[i].indexOf("=")).trim();
                            String paramvalue = options[i].substring(options[i].indexOf("=")+1).trim();
                            if (paramname != null && paramname.length() > 0 && paramvalue != null)
                               saveParameter(paramname, paramvalue);
                        }

                }
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings ParseExtraoption",e);
        }
    }

    private String getFormattedValue(String settname){
        String sdret="";

        try{
            if (settname != null && settname.length() > 0){

                    String settvalue ;
                    String settype ;
                    String settnames ;
                    String settvalues ;

                synchronized(CommonGui.settingsCache) {
                if (!CommonGui.settingsCache.containsKey(settname)) return "";

                settvalue = CommonGui.settingsCache.get(settname).get(0);
                if (settname.equals("password")&&settvalue.indexOf("encrypted__")>=0) settvalue = CommonGui.getInstance().decryptString(settvalue,"34");
                settype = CommonGui.settingsCache.get(settname).get(1);
                settnames = CommonGui.settingsCache.get(settname).get(3);
                settvalues = CommonGui.settingsCache.get(settname).get(4);
                }

                if (settvalue==null) settvalue = "";


                if (settname.equals("incomingcalls")){
                    if (settnames==null || settnames.length()<=0) return "";
                    if (settvalues==null || settvalues.length()<=0) return "";

                    String[] names = settnames.split(",");
                    String[] values = settvalues.split(",");
                    if (names==null || names.length<=0) return "";
                    if (values==null || values.length<=0) return "";

                    int rs = getParameterInt("runservice",-1);
                    int fcm = getParameterInt("enablefcm",-1);
                    boolean as = true;
                    if (rs==0 && fcm==0) as =false;

                    for(int i=0;i<values.length;i++){
                         if (as) {
                             if (!values[i].equals("0")) {
                                 sdret = names[i];
                                 break;
                             }
                         }
                         else{
                             if (values[i].equals("0")) {
                                 sdret = names[i];
                                 break;
                             }
                         }
                    }
                }
                else if (settname.equals("password") && settvalue.length()>0){
                    sdret = "*****";
                }
                else if (settname.equals("loglevel")){
                    if (!settvalue.equals("1")) sdret = getResources().getString(R.string.sett_enabled);
                    else sdret = getResources().getString(R.string.sett_disabled);
                }
                else if (settype.equals("0")){
                    if (settvalue.equals("true")||settvalue.equals("2")) sdret = getResources().getString(R.string.sett_enabled);
                    else sdret = getResources().getString(R.string.sett_disabled);
                }
                else if (settype.equals("1")){
                    if (settname.equals("ringtimeout")||settname.equals("calltimeout")) sdret = settvalue.substring(0,settvalue.length()-3);
                    else sdret = settvalue;
                }
                else if (settype.equals("2")){
                    if (settnames==null || settnames.length()<=0) return "";
                    if (settvalues==null || settvalues.length()<=0) return "";

                    String[] names = settnames.split(",");
                    String[] values = settvalues.split(",");
                    if (names==null || names.length<=0) return "";
                    if (values==null || values.length<=0) return "";

                    for(int i=0;i<values.length;i++)
                        if (values[i].equals(settvalue)){
                            sdret = names[i];
                            break;
                        }
                }
                else if (settype.equals("3")){         // multiple selection, comma separated
                    if (settnames==null || settnames.length()<=0) return "";
                    if (settvalues==null || settvalues.length()<=0) return "";

                    String[] names = settnames.split(",");
                    String[] values = settvalues.split(",");
                    if (names==null || names.length<=0) return "";
                    if (values==null || values.length<=0) return "";

                    String[] tempv;
                    if (settvalue.indexOf(",")>0) tempv = settvalue.split(",");
                    else {
                        tempv = new String[1];
                        tempv[0]=settvalue;
                    }
                    if (tempv==null || tempv.length<=0) return "";
                    sdret="";
                    for(int i=0;i<tempv.length;i++){
                        for(int j=0;j<values.length;j++){
                            if (values[j].equals(tempv[i])){
                                 if (sdret.length()>0) sdret = sdret + ", ";
                                 sdret = sdret + names[j] ;
                             }
                        }
                    }

                }
                else if (settype.equals("4")){
                    sdret = settvalue+"%";
                }
                else if (settype.equals("5")||settype.equals("6")||settype.equals("7")){
                    sdret = "";
                }
                else if (settype.equals("8")){
                    if (settname.equals("aec_orig")) {
                        if (settnames==null || settnames.length()<=0) return "";
                        if (settvalues==null || settvalues.length()<=0) return "";

                        String[] names = settnames.split(",");
                        String[] values = settvalues.split(",");
                        if (names==null || names.length<=0) return "";
                        if (values==null || values.length<=0) return "";

                        String[] tempv;
                        if (settvalue.indexOf(",")>0) tempv = settvalue.split(",");
                        else {
                            tempv = new String[1];
                            tempv[0]=settvalue;
                        }
                        if (tempv==null || tempv.length<=0) return "";
                        sdret="";
                        for(int i=0;i<tempv.length;i++){
                            for(int j=0;j<values.length;j++){
                                if (values[j].equals(tempv[i])){
                                    if (sdret.length()>0) sdret = sdret + ", ";
                                    sdret = sdret + names[j] ;
                                }
                            }
                        }
                    }
                    else if (settname.equals("serveraddress_user")) {
                        if (PhoneCore.upperServerMode && PhoneCore.serverIndex==0) sdret = getParameter("upperserver");
                        else sdret = settvalue;
                    }
                }


            }
            else  {
                CommonGui.getInstance().log(2,"WARNING, _settings: GetSettFormattedValue settname is NULL");
                return "";
            }

            if (sdret != null && sdret.length()>0){
                if (sdret.indexOf("(")>0) sdret = sdret.substring(0,sdret.indexOf("("));
                sdret = " [" + sdret + "]";
            }
            else sdret = "";

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings GetSettFormattedValue",e);
            return "";
        }

        return sdret;
    }

    private static int getStringResId(String idName){
        int stage=1;
        try {
            Field f = ResourceIds.StringIds.class.getField(idName);
            stage=2;
            return f.getInt(null);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings getResStrId ("+Integer.toString(stage)+")",e);
            return 0;
        }
    }

    public static boolean isPaid(){
        int stage=0;
        try {
            if (PhoneCore.paidOverride) return true;
            
            String sip_server ;
            if (instance!=null) sip_server = Settings.getParameter("serveraddress_user");
            else sip_server = CommonGui.getInstance().getParameter("serveraddress_user");
            if (sip_server.toLowerCase().indexOf("sipvendor.example")<0) {
                if (sip_server.toLowerCase().equals("sipvendor")) return true;

                if (PhoneCore.licenseLevel<3) {
                    CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret false");
                    return false;
                }
                else if (PhoneCore.licenseLevel>3) {
                    CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret true");
                    return true;
                }

                String twosw;
                if (instance!=null){
                    twosw = Settings.getParameter("auliansw2");
                }
                else{
                    twosw = CommonGui.getInstance().getParameter("auliansw2");
                }
                if (twosw!=null && twosw.equals("1")) {
                    stage=3;
                    CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret true 2");
                    return true;
                }
                stage=4;
                CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret false 2");
                return false;
            }
            else return true;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings IsPaid ("+Integer.toString(stage)+")",e);
            return false;
        }
    }

    private static int getArrayResId(String idName){
        int stage = 1;
        try {
            Field f = ResourceIds.ArrayIds.class.getField(idName);
            stage=2;
            return f.getInt(null);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings getResArrayId ("+Integer.toString(stage)+")",e);
            return 0;
        }
    }

     public static String getAutoCuUsername() {
        try {
            String un = CommonGui.getInstance().getDeviceIdNormalized();
            if (un==null) un="";
             return un;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings GetAutoCUUsername",e);
        }
        return "";
    }
     public static String getAutoCuPassword() {
         try {
             int rnd = CommonGui.getInstance().randomPort(999999);
             String rets = Integer.toString(rnd);
             rets = CommonGui.getInstance().md5Hash(getAutoCuUsername());
             return rets.substring(0,12>rets.length()?rets.length():12);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings GetAutoCUPassword",e);
        }
        return "";
    }

    // installs a default SSL socket factory that validates server certificates with the platform's trust store
    static void trustEveryone() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings TrustEveryone",e);
        }
    }

    private void populateCountryList() {
        try {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_center);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(dataAdapter);
            adapterFrom = MyApplication.getAppContext().getResources().getStringArray(R.array.countrycode_array);

            if (adapterFrom != null && adapterFrom.length>0){
                String defaultLangauage = MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
                if (defaultLangauage==null || defaultLangauage.length()!=2){
                    CommonGui.getInstance().log(2, "ERROR, settings PopulateCountrylist locale is NULL");
                    return;
                }

                int def = 0;
                for(int i=0;i<adapterFrom.length;i++){
                    String desc=adapterFrom[i].substring(adapterFrom[i].indexOf(",")+1,adapterFrom[i].lastIndexOf(","));
                    String ccc = adapterFrom[i].substring(0,adapterFrom[i].indexOf(","));
                    if (ccc!=null && ccc.equalsIgnoreCase(defaultLangauage)){
                        def=i;
                    }
                    dataAdapter.add(desc);
                }
                if (def>=0 && def< adapterFrom.length){
                    countrySpinner.setSelection(def);
                    String dc = adapterFrom[def].substring(adapterFrom[def].lastIndexOf(",")+1).trim();
                    if (dc != null) {
                        String ph = phoneField.getText().toString();
                        if (ph != null && ph.length()>0) {
                            ph = ph.trim();
                            if (ph.indexOf(dc) != 0 && ph.indexOf("+" + dc) != 0) dc = dc + ph;
                        }
                        phoneField.setText("+" + dc);
                    }
                }

                for(int i=0;i<CommonGui.allLists.size();i++){
                    dataAdapter.add(CommonGui.allLists.get(i).get(4));
                }


                changing=false;
                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        if (changing && position>=0 && position<adapterFrom.length) {
                            String dc = adapterFrom[position].substring(adapterFrom[position].lastIndexOf(",")+1).trim();
                            if (dc != null && dc.length()>0) {
                                String dds = phoneField.getText().toString();
                                if (dds != null && dds.length()>4) {
                                    dds = dds.trim();
                                    // strip the previous country prefix
                                    if (dds.indexOf("+") == 0) dds = dds.substring(3);
                                    else if (dds.length()>9) dds = dds.substring(2);
                                }
                                else dds="";
                                phoneField.setText("+" + dc + dds);
                            }
                        }
                        changing = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });


                return;
            }
            else{
                countrySpinner.setVisibility(View.GONE);
                CommonGui.getInstance().log(2, "ERROR, settings PopulateCountrylist no available countries");
                return;
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings PopulateCountrylist",e);
        }
    }

    boolean advancedMode;

    // Builds the rows of the settings list for the current menu level and product type
    private void populateSettingsList()
    {
        try {
            String displayname;
            String value;
            String typeString;
            List<String> setting;
            String appName = getParameter("app_name");

            // A cache that is null or holds fewer than 10 entries counts as uninitialised and is
            // rebuilt before any lookup.
            if ((CommonGui.settingsCache == null)  || (CommonGui.settingsCache.size() < 10)) {
                resetSettingsCache();
            }

            // Keys in display order. Rows are appended in this order, so reordering the list
            // reorders the screen.
            String allSettingKeys = "settobasefunctionality,"+
                    "accounts,operation_mode,fine_tune,"+
                    "serveraddress_user,sipusername,password,"+
                    "submenu_general,"+
                    "submenu_sipsettings,"+
                    "submenu_media,submenu_calldivert,"+
                    "usetunneling,transport,proxyaddress,realm,"+
                    "incomingcalls,autoanswer_forward,"+
                    "submenu_integrate,"+
                    "hidemyidentity,use_fast_ice,"+
                    "use_stun,use_rport,register,"+
                    "registerinterval,acceptsrvexpire,"+
                    "enablepresence,enableblf,keepalive,natopenpackets,"+

                    "ringtimeout,"+
                    "calltimeout,"+
                    "dtmfmode,"+
                    "chatsms,"+
                    "offlinechat,"+
                    "prack,"+
                    "sendearlymedia,"+
                    "sendrtponmuted,defmute,changesptoring,"+
                    "signalingport,"+
                    "rtpport,"+
                    "capabilityrequest,"+
                    "customsipheader,"+
                    "checksrvrecords,"+
                    "devtest,"+

                    "filters,"+
                    "techprefix,callforwardonbusy,rejectonvoipbusy,rejectonphonebusy,rejectphoneonvoipbusy,"+
                    "voicemail,"+
                    "callback_accessnumber,"+
                    "callback_mode,"+
                    "accessnumber,"+
                    "accessnumbercalltype,"+
                    "transfertype,"+
                    "transfwithreplace,"+
                    "automute,"+
                    "autohold,"+
                    "holdtypeonhold,"+
                    "enabledirectcalls,"+
                    "normalizenumber,ringincall,beeponconnect,vibrate,"+
                    "keypadfeedback,"+
                    "cpualwayspartiallock,"+
                    "forcewifi,"+
                    "wifionly,"+
                    "keepdeviceawakeincall,"+
                    "unlockphone,"+
                    "proximitysensor,"+
                    "dialerintegration,storecallhistory,"+
                    "ringtone,"+
                    "theme,email,"+
                    "displayname,username,"+
                    "integrateifwifionly,"+
                    "nativefilterallow,"+
                    "nativefilterblock,"+
                    "displaynotification,"+
                    "screenrotation,"+
                    "savetocontacts,"+
                    "extraoption,"+
                    "androidvoicerecording,"+

                    "keepcallhistory,"+
                    "sendchatonenter,"+

                    "log,loglevel,"+

                    "playring,cfgvideo,callbackonincomingvideo,"+
                    "video_bandwidth,"+
                    "androidspeaker,"+

                    "video_width,"+
                    "video_height,"+
                    "use_h263,use_h264,use_vp8,use_vp9,"+
                    "cfgcpuspeed,cfgnetworkspeed,submenu_video,codec,setfinalcodec,"+

                    "disablewbforpstn,"+
                    "aec_orig,denoise_orig,agc_orig,plc_orig,silencesupress,"+
                    "hardwaremedia,volumein,volumeout,mediaencryption,"+

                    "setqos,codecframecount,doublesendrtp,jittersize,"+
                    "audiobufferlength,speakerphoneoutput,audiorecorder,"+
                    "audioplayer,speakerphoneplayer,incomingcallalert,autousebluetooth,speakermode,"+

                    "focusaudio,"+
                    "useroutingapi,scheduledwakeup,"+
                    "autorestart,runservice,enablefcm,killonexit,"+
                    "reset_settings";

            // Configurations older than version 6 only expose the short settingKeys list.
            if (PhoneCore.configVersion < 6) allSettingKeys = settingKeys;

            // This append runs on every call.
            if (PhoneCore.productType == 48 ) basicSettingKeys += ",displaynotification";


            String suffix = "";


            int accountcount = CommonGui.getAccountCount();
            boolean multiple_accounts = (accountcount>1);


            // Off the top level, the alternate root layout is hidden and the title and settings
            // row come back.
            if ((rootLayout!=null) && (rootLayout.getVisibility()==View.VISIBLE) && (menuLevel!=Integer.parseInt("20"))) {
                rootLayout.setVisibility(View.GONE);
                if (titleView!=null) titleView.setVisibility(View.VISIBLE);
                if (settingsRow!=null) settingsRow.setVisibility(View.VISIBLE);
            }

            // On the top level with showSettingsDirect, the root layout replaces the title and
            // settings row unless the page was opened with source open_settings_direct.
            if (PhoneCore.showSettingsDirect && (menuLevel==Integer.parseInt("20")) && !this.source.equals("open_settings_direct")) {
                if (titleView!=null) titleView.setVisibility(View.GONE);
                if (settingsRow!=null) settingsRow.setVisibility(View.GONE);
                rootLayout.setVisibility(View.VISIBLE);
            }

            int pos;

            // Takes one key per pass up to the next comma. The text after the comma is trimmed, so
            // spaces after commas are tolerated. A last key with no comma is taken whole, and the
            // loop ends once the remainder is empty.
            while (allSettingKeys.length()>0) {
                pos = allSettingKeys.indexOf(",");
                if (pos<=0) {
                    if (allSettingKeys.length()>0) pos = allSettingKeys.length();
                    else break;
                }

                String method = allSettingKeys.substring(0,pos);
                // Skips past the comma. If nothing follows it, the remainder becomes empty and the
                // loop stops after this key.
                pos++;
                if (pos < allSettingKeys.length()) allSettingKeys = allSettingKeys.substring(pos).trim();
                else allSettingKeys = "";

                if (method==null) continue;
                if (method.length()<1) continue;

                // The cache is shared, so lookups lock on it.
                synchronized (CommonGui.settingsCache) {
                    setting =  CommonGui.settingsCache.get(method);
                }
                // Keys with no cache entry are silently skipped, so a key listed here needs a
                // matching cache entry to show up.
                if (setting == null) continue;

                // Cache entries are lists: [0] the current value, [1] the type code, [2] the menu
                // level it belongs to. parseIntFlag falls back to 0 for the level.
                value = setting.get(0);
                typeString = setting.get(1);
                int setting_menulevel = CommonGui.parseIntFlag(setting.get(2),0);
                // Each key needs string resources named sett_display_name_, sett_comment_ and
                // sett_comment_short_ followed by the key.
                displayname = getResources().getString(getStringResId("sett_display_name_" + method));
                String comment = getResources().getString(getStringResId( "sett_comment_" + method));
                String short_comment = getResources().getString(getStringResId( "sett_comment_short_" + method));
                // Once a comment is built with its value already appended, this flag stops
                // getFormattedValue being appended a second time further down.
                boolean comment_set = false;

                if (PhoneCore.customBuild && (method.equals("creditrequest") || method.equals("ratingrequest") || method.equals("p2p") || method.equals("callback") || method.equals("sms"))) continue;
                if (PhoneCore.productType == 53 && !method.equals("sipusername") && !method.equals("password")) continue;
                if (method.equals("theme") && getParameter("showtheme").equals("false")) continue;
                // When a user number longer than 3 characters is known, the SIP username and
                // password rows are hidden except for productType 29.
                if (PhoneCore.userNumber != null && PhoneCore.userNumber.length() > 3 && PhoneCore.productType != 29 && (method.equals("sipusername") || method.equals("password"))) continue;
                if (PhoneCore.customBuild && PhoneCore.productType>0 ) {
                    if (PhoneCore.productType == 45) {
                        if (method.equals("serveraddress_user")) {comment =  getResources().getString(R.string.sett_comment_serveraddress_user_cryptphone) + getFormattedValue("serveraddress_user");comment_set=true;short_comment="";}
                    } else if (PhoneCore.productType == 46) {
                        if (method.equals("serveraddress_user")) {displayname = getResources().getString(R.string.sett_display_name_serveraddress_user_tunnel_autoprov);comment =  getResources().getString(R.string.sett_comment_serveraddress_user_tunnel_autoprov_gmsdialer) + getFormattedValue("serveraddress_user");comment_set=true;short_comment="";}
                    } else if (PhoneCore.productType == 27) {
                        if (method.equals("submenu_voicequality")) displayname = getResources().getString(R.string.sett_display_name_submenu_media_2);
                        if (method.equals("submenu_general")) displayname = getResources().getString(R.string.sett_display_name_submenu_general_2);
                    }else if (PhoneCore.productType == 14) {
                        if (method.equals("log")){ comment = getResources().getString(R.string.sett_comment_log_1) + getFormattedValue("log");comment_set=true;}
                    } else if (PhoneCore.productType == 15) {
                        if (method.equals("log")){ comment = getResources().getString(R.string.sett_comment_log_1) + getFormattedValue("log");comment_set=true;}

                    } else if (PhoneCore.productType == 16) {
                        if (method.equals("runservice")) {
                            displayname = getResources().getString(R.string.sett_display_name_runservice_3);
                            comment="";
                            comment_set=true;
                        }
                    } else if (PhoneCore.productType == 52) {

                        if ( method.equals("accessnumber") )
                        {
                            displayname = "Direct Call";
                        }
                        else
                        if ( method.equals("accessnumbercalltype") )
                        {
                            displayname = "Direct Call type";
                        }
                        else
                        if ( method.equals("sipusername") ){
                            comment = "Telvano username" + getFormattedValue("sipusername");
                            comment_set=true;}
                        else
                        if ( method.equals("password") ) {
                            comment = "Telvano password" + getFormattedValue("password");
                            comment_set=true;}
                    }else if (PhoneCore.productType == 42 && method.equals("runservice")) {
                        comment = getResources().getString(R.string.sett_comment_runservice_2) + getFormattedValue("runservice");
                        comment_set=true;
                    }else {
                        // Brand replacement applies only in the final else branch, so it never
                        // runs for the product types handled above. Only keys found by indexOf in
                        // brandNameKeys are rewritten.
                        if (PhoneCore.replaceBrandName) {
                            if (brandNameKeys.indexOf(method)>=0) {
                                displayname = displayname.replaceAll("SIP", appName);
                                comment = comment.replaceAll("SIP", appName);
                                short_comment = short_comment.replaceAll("SIP", appName);
                                displayname = displayname.replaceAll("VoIP", appName);
                                comment = comment.replaceAll("VoIP", appName);
                                short_comment = short_comment.replaceAll("VoIP", appName);
                            }
                        }

                    }
                }

                // The loglevel row is hidden while logging is off.
                if ((CommonGui.getInstance().isSettingHidden(method,false)) || ((method.equals("loglevel")) && (getParameter("log").equals("false")))) continue;

                //developer settings are listed only when developer mode is on
                if ((!PhoneCore.showDevSettings) && (method.equals("devtest") || method.equals("settobasefunctionality"))) continue;

                if ( method.equals( "submenu_video" ))
                {
                    int cntVideo=0;
                    cntVideo=CommonGui.getInstance().getVideoPriority(this);
                    //video is disabled
                    if (cntVideo<=-12000) continue;
                }

                if (method.equals("usetunneling")) {

                    if (PhoneCore.customBuild) comment = getResources().getString(R.string.sett_comment_usetunneling) +getFormattedValue("usetunneling");
                    else comment = getResources().getString(R.string.sett_comment_usetunneling_1) +getFormattedValue("usetunneling");

                    comment_set=true;

                }


                // For productType 42, the accounts, username, transport and filters rows are
                // dropped. For 34 and 42, only sipusername and password pass this check.
                if (!(
                        (PhoneCore.productType == 42 &&
                                (
                                        method.equals("accounts") ||
                                                method.equals("username") ||
                                                method.equals("transport") ||
                                                method.equals("filters")
                                )
                        ) ||
                                (
                                        (PhoneCore.productType == 34 ||
                                                PhoneCore.productType == 42

                                        ) &&
                                                !method.equals("sipusername") &&
                                                !method.equals("password")
                                )
                )) {

                    if (method.equals("serveraddress_user")) {
                        // The server row appears only when showServerInput allows it. A non-empty
                        // server_label parameter replaces its caption.
                        if (!CommonGui.getInstance().showServerInput()) continue;
                        String thisServerFixLabel = getParameter("server_label");
                        if (thisServerFixLabel!=null && thisServerFixLabel.length()>0) displayname = thisServerFixLabel;
                        // Captions mentioning an operator code get the operator-specific comment
                        // with the value appended.
                        if (displayname.toLowerCase().indexOf("op code")>=0 || (displayname.toLowerCase().indexOf("operator code")>=0))
                        {
                            comment =  getResources().getString(R.string.sett_comment_serveraddress_user_operator) + getFormattedValue("serveraddress_user");
                            comment_set=true;
                            short_comment="";
                        }

                    }

                    if (!(PhoneCore.customBuild && !this.source.equals("frommenu") && menuLevel==CommonGui.parseIntFlag("20", 0)))
                    {
                    }
                    else
                    {
                        // In a custom build opened at the top level from anywhere but the menu,
                        // only credential rows remain: server, username and password when the
                        // server input is shown, otherwise just username and password. The
                        // accounts row stays only with multiple accounts.
                        boolean skip = false;
                        if (CommonGui.getInstance().showServerInput()) {
                            if (method.equals("accounts")) skip = (multiple_accounts==false);
                            else skip = (!method.equals("serveraddress_user") && !method.equals("sipusername") && !method.equals("password"));
                        }
                        else {
                            skip = (!method.equals("sipusername") && !method.equals("password"));
                        }
                        if (skip) continue;
                    }

                    // Only type codes 0 to 8 produce a row. Code -1 is skipped without a message,
                    // and any other code is logged as a definition error.
                    if (typeString!=null && typeString.length()> 0 && (
                            (typeString.equals("0") || typeString.equals("1") || typeString.equals("2")
                                    || typeString.equals("3") || typeString.equals("4") || typeString.equals("5")
                                    || typeString.equals("6") || typeString.equals("7") || typeString.equals("8")
                            ))) {

                        if (method.equals("accounts")) {
                            // At the top level, accounts shows only with two or more accounts. On
                            // other levels it shows only on level 4.
                            if (menuLevel==CommonGui.parseIntFlag("20", 0)) {
                                if (CommonGui.getAccountCount()<2) continue;
                            } else if (menuLevel!=CommonGui.parseIntFlag("4", 0)) continue;
                        }

                        if (advancedMode) {
                            if (method.equals("runservice")) continue;
                            if (method.equals("enablefcm")) continue;

                            // In advanced mode, the top level lists settings whose own menu level
                            // is 20, plus accounts. Level 5 lists only the four dialer-integration
                            // keys. Any other level uses the basic or full key list.
                            if (menuLevel==CommonGui.parseIntFlag("20", 0) && !method.equals("accounts")) {
                                if (setting_menulevel!=menuLevel) continue;
                            }
                            else if (menuLevel==CommonGui.parseIntFlag("5", 0)) {
                                if (!method.equals("dialerintegration") && !method.equals("integrateifwifionly") && !method.equals("nativefilterallow") && !method.equals("nativefilterblock")) continue;
                            }
                            else {
                                if (PhoneCore.customBuild) {
                                    if (basicSettingKeys.indexOf(method)<0 || (method.equals("accessnumber"))) { continue;}
                                }
                                else {
                                    if (fullSettingKeys.indexOf(method)<0  || (method.equals("accessnumber"))) {  continue;}
                                }
                                // The access number call type is listed only when an access number
                                // is configured.
                                if ((method.equals("accessnumbercalltype"))) {
                                    String accessNumber = getParameter("accessnumber");
                                    if ( accessNumber!=null && accessNumber.length()>0) {
                                    }
                                    else continue;
                                }
                            }

                        } else {
                            if (method.equals("incomingcalls")) continue;
                            // In basic mode, a setting shows only on its own menu level. Accounts
                            // and ringtone are exempt and are filtered separately.
                            if (setting_menulevel!=menuLevel && !method.equals("accounts") && !method.equals("ringtone")) continue;

                        }
                        if (method.equals("ringtone")) {
                            // Ringtone is listed only on level 2, or on level 0 in advanced mode.
                            if ((menuLevel!=CommonGui.parseIntFlag("2", 0) && menuLevel!=CommonGui.parseIntFlag("0", 0))) {
                                continue;
                            }
                            else if (menuLevel==CommonGui.parseIntFlag("0", 0) && !advancedMode) continue;
                        }

                        if (method.equals("call_access")) {
                            String ccc = getResources().getString(R.string.call_access_list).trim();
                            if (ccc == null || ccc.length()<= 0) continue;
                        }

                        HashMap<String, Object> map = new HashMap<String, Object>();

                        // Because && binds tighter than ||, chatsms is dropped in every non-custom
                        // build, whatever the product type.
                        if (	PhoneCore.customBuild && (PhoneCore.productType == 14 || PhoneCore.productType == 15) &&
                                (
                                        method.equals("prack") ||
                                                method.equals("usetunneling") ||
                                                method.equals("proxyaddress") ||
                                                method.equals("username")
                                )
                                ||
                                (
                                        (
                                                !PhoneCore.customBuild &&
                                                        (
                                                                method.equals("chatsms")
                                                        )
                                        )
                                )
                                )
                            continue;

                        // In custom builds these rows are dropped, except usetunneling for
                        // productType 26. For usetunneling, tunnelMode 0 to 3 is recorded in
                        // suffix first.
                        if (PhoneCore.customBuild && (method.equals("prack") || method.equals("usetunneling") || method.equals("proxyaddress")) ) {
                            if (PhoneCore.productType == 26 && method.equals("usetunneling")) {
                                map.put("display_name",displayname);
                                map.put("display_name_bold","");
                            }
                            else {
                                if (method.equals("usetunneling")) {
                                    if (PhoneCore.tunnelMode>=0 && PhoneCore.tunnelMode<=3) suffix = " (" + Integer.toString(PhoneCore.tunnelMode) +")" ;
                                }
                                continue;
                            }
                        }

                        if (advancedMode) {
                            map.put("display_name",displayname);
                            map.put("display_name_bold","");
                        } else {
                            if ("".indexOf(method)>=0) {
                                map.put("display_name","");
                                map.put("display_name_bold",displayname);
                            } else {
                                map.put("display_name",displayname);
                                map.put("display_name_bold","");
                            }
                        }

                        // Type 1 rows with a value show that value. The interval and timeout keys
                        // are excluded and take the general path below.
                        if (typeString.equals("1") && value.length()>0 && !method.equals("registerinterval") && !method.equals("ringtimeout") && !method.equals("calltimeout")) {
                            // With passwordVisibility 0 or below, the password is masked as five
                            // asterisks.
                            if (method.equals("password") && PhoneCore.passwordVisibility<=0){
                                map.put("comment","*****");
                            }else {
                                // The short comment is used when one exists; otherwise the long
                                // one is used. Either gets the formatted value only if none was
                                // set above.
                                if (short_comment == null || short_comment.length() <= 0) {
                                    if (!comment_set) comment = comment + getFormattedValue(method);
                                    map.put("comment", comment);
                                } else {
                                    if (!comment_set) short_comment = short_comment + getFormattedValue(method);
                                    map.put("comment", short_comment);
                                }
                            }
                        }
                        else
                        {
                            if (short_comment==null || short_comment.length()<=0) {
                                // With more than one account, the accounts comment names the
                                // active account's sipusername.
                                if (method.equals("accounts") && CommonGui.getAccountCount()>1) {
                                    comment = comment + getResources().getString(R.string.active_account) + " " + getParameter("sipusername");
                                } else {
                                    if (!comment_set) {
                                        comment = comment + getFormattedValue(method);
                                    }
                                }
                                map.put("comment",comment);
                            } else {
                                if (!comment_set) short_comment = short_comment + getFormattedValue(method);
                                map.put("comment",short_comment);
                            }
                        }

                        if (PhoneCore.productType == 26 && method.equals("usetunneling")) {
                            map.put("comment",""+ getResources().getString(R.string.sett_comment_usetunneling_2));
                        }


                        // Type 0 is a boolean shown as a checkbox that is checked only for the
                        // exact string "true". Type 6 uses a spacer, and types 1 to 5, 7 and 8 use
                        // a dropdown.
                        if (typeString.equals("0"))
                        {
                            map.put("type",value.equals("true")?R.drawable.checkbox_true:R.drawable.checkbox_false);
                        }

                        if (typeString.equals("1") || typeString.equals("2") || typeString.equals("3") || typeString.equals("4") || typeString.equals("5") || typeString.equals("7") || typeString.equals("8"))
                            map.put("type",R.drawable.dropdown);
                        if (typeString.equals("6")) {
                            map.put("type",R.drawable.spacer);
                        }

                        map.put("sett_name",method);

                        rows.add(map);

                        // This extra row has no sett_name, so it is told apart by its display
                        // name.
                        if (PhoneCore.customBuild && PhoneCore.productType==16 && method.equals("sipusername") && (this.source==null || !this.source.equals("frommenu"))) {
                            HashMap<String, Object> map1 = new HashMap<String, Object>();
                            map1.put("display_name","Get Password");
                            map1.put("display_name_bold","");
                            map1.put("comment","Enter your Mobile Number as \"UserName\" and get \"Password\" by SMS/Text");
                            map1.put("type",R.drawable.dropdown);
                            rows.add(map1);
                        }

                        // With countryPrefixEnabled, a countryprefix row is added right after the
                        // password row.
                        if (PhoneCore.countryPrefixEnabled && method.equals("password")) {
                            map = new HashMap<String, Object>();
                            map.put("display_name",getResources().getString(R.string.sett_display_name_countryprefix));
                            map.put("display_name_bold","");
                            map.put("comment",getResources().getString(R.string.sett_comment_countryprefix));
                            map.put("type",R.drawable.dropdown);
                            map.put("sett_name","countryprefix");
                            rows.add(map);
                        }
                    }
                    else if (typeString==null || !typeString.equals("-1")) CommonGui.getInstance().log(2,"ERROR, setting " + typeString + " is incorrectly defined in InitializeSettings");
                }
            }

            // Registration rows go at the end of the list for these product types, except when the
            // page was opened from the menu.
            if (PhoneCore.customBuild && PhoneCore.productType>0 ) {
                if (this.source==null || !this.source.equals("frommenu")) {
                    if (PhoneCore.productType == 14) {
                        HashMap<String, Object> map1 = new HashMap<String, Object>();
                        map1.put("display_name","Register");
                        map1.put("display_name_bold","");
                        map1.put("comment","Setup your Mobile Number as \"UserName\" and get \"Password\" by SMS/Text");
                        map1.put("type",R.drawable.dropdown);
                        rows.add(map1);
                    }


                    if (PhoneCore.productType == 15) {
                        HashMap<String, Object> map1 = new HashMap<String, Object>();
                        map1.put("display_name","Register");
                        map1.put("display_name_bold","");
                        map1.put("comment","If you are new to Voxaro");
                        map1.put("type",R.drawable.dropdown);
                        rows.add(map1);
                    }
                }
            }

            if (PhoneCore.productType != 53) {
                // The entersettings spacer closes the top level unless a custom build was opened
                // elsewhere without a known user number.
                if (!PhoneCore.customBuild || this.source.equals("frommenu") || (PhoneCore.userNumber != null && PhoneCore.userNumber.length()>3)) {
                    if (menuLevel==Integer.parseInt("20") ) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("display_name",getResources().getString(R.string.sett_display_name_entersettings));
                        map.put("display_name_bold","");
                        map.put("comment",getResources().getString(R.string.sett_comment_entersettings));
                        map.put("type",R.drawable.spacer);
                        rows.add(map);
                    }
                }

                // The link to advanced settings needs configVersion 6 or higher. It appears on
                // level 0 while advanced mode is already on and the page is enabled.
                if (this.enabled && this.advancedMode && ( menuLevel==Integer.parseInt("0")) && PhoneCore.configVersion>5) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("display_name",getResources().getString(R.string.sett_display_name_advancedsettings));
                    map.put("display_name_bold","");
                    map.put("comment",getResources().getString(R.string.sett_comment_advancedsettings));
                    map.put("type",R.drawable.spacer);
                    rows.add(map);
                }

                // On level 0 in basic mode, a basicsettings spacer row is added instead.
                if (!this.advancedMode && ( menuLevel==Integer.parseInt("0"))) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("display_name",getResources().getString(R.string.sett_display_name_basicsettings));
                    map.put("display_name_bold","");
                    map.put("comment",getResources().getString(R.string.sett_comment_basicsettings));
                    map.put("type",R.drawable.spacer);
                    rows.add(map);
                }
            }

            // When opened with source open_settings_direct, an entersettings row is always
            // appended last.
            if (source.equals("open_settings_direct")) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("display_name",getResources().getString(R.string.sett_display_name_entersettings));
                map.put("display_name_bold","");
                map.put("comment",getResources().getString(R.string.sett_comment_entersettings));
                map.put("type",R.drawable.spacer);
                rows.add(map);
            }

        } catch (Throwable t) {
            CommonGui.getInstance().logError(2, "populate settings page", t);
        }
    }
	String pendingUsername;
	String actionText;
	
	//==================================================================================
	//==================================================================================
	
	private void showSettings()
	{
		try
		{
			menuLevel = CommonGui.parseIntFlag("0", 0);
			refreshList(0);
			
			final String sTitle = this.getResources().getString(R.string.settings_title);
			titleView.setText(sTitle);
		}
	    catch (Throwable e)
	    {
	        CommonGui.getInstance().logError(2, "settings ShowSettings", e);
	    }
	}
	
	private void toggleBasicAdvanced() 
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
				if (menuLevel == CommonGui.parseIntFlag("2", 0))
					menuLevel = CommonGui.parseIntFlag("0", 0);
				refreshList(0);
				
				saveParameter("settlevelbasic", "true");
			}
		}
	    catch (Throwable e)
	    {
	        CommonGui.getInstance().logError(2, "settings SwitchBetweenBasicAdvanced", e);
	    }
	}
	
	
	
	private void hideSettingsNotifications()
	{
		try
		{
			CommonGui.getInstance().log(3, "EVENT, settings HideSettingsNotifications called");
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Cancels only the settings notification with this fixed id; other notifications stay.
			if (mNotificationManager != null) mNotificationManager.cancel(3456301);
	     }
	     catch (Throwable e)
	     {
	    	 CommonGui.getInstance().logError(3, "settings HideSettingsNotifications", e);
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
	        CommonGui.getInstance().logError(2, "settings list refresh", e);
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
			CommonGui.getInstance().log(4, "EVENT, settings AutoCreateNewUser username: " + pendingUsername);
			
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
				
				CommonGui.getInstance().log(4, "EVENT, settings AutoCreateNewUser httprequest: " + uri);

				new Thread()
				{
					@Override
					public void run()
					{
						CommonGui.getInstance().log(4, "EVENT, settings AutoCreateNewUser initiate request");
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
											CommonGui.getInstance().log(5, "EVENT,AutoCreateNewUser max read exceeded");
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
									CommonGui.getInstance().log(4, "EVENT, AutoCreateNewUser request result: "+contents);
									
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
									threadHandler.sendMessage(msg);
									pendingUsername = "";
									actionText = "";
												
								} catch ( java.net.UnknownHostException e ) 
								{	
									CommonGui.getInstance().logError( 2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(currStep)+")", e );
								}
								catch ( java.io.IOException e )
								{	
									CommonGui.getInstance().logError( 2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(currStep)+")", e );
								}
								catch ( Throwable e )
								{	
									CommonGui.getInstance().logError( 2, "AutoCreateNewUser CreateUser HTTP request ("+Integer.toString(currStep)+")", e );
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
				CommonGui.getInstance().log(2, "ERROR, settings AutoCreateNewUser can't get device id for username");
			}
		}
	    catch (Throwable e)
	    {
	        CommonGui.getInstance().logError(3, "settings AutoCreateNewUser", e);
	    }

	}
	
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
		    CommonGui.getInstance().log(3, "EVENT, settings OnSaveSettingsClicked");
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
				    CommonGui.getInstance().showAlertWindow(this, dispName2, getResources().getString(R.string.please_enter) +" "+comment2,true);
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
				    CommonGui.getInstance().showAlertWindow(this, dispName3, getResources().getString(R.string.please_enter) +" "+comment3,true);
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
				    		CommonGui.getInstance().log(2, "EVENT, HttpBasicAuth header Authorization: Basic ***");
				    		BasicAuthThread thrd1 = new BasicAuthThread();
				    		thrd1.url = PhoneCore.httpBasicAuthUrl;
				    		thrd1.action = "httpbasicauth";
				    		thrd1.headerName = "Authorization";
				    		thrd1.headerValue = authHeaderString;
							thrd1.start();
							
						} else CommonGui.getInstance().log(1, "ERROR, HttpBasicAuth invalid username: "+usr+"; or password: "+(pwd==null?"null":"***"));
					}
				}
				catch (Throwable e)
				{
			        CommonGui.getInstance().logError(2, "settings newusereg HttpBasicAuth", e);
				}
			    
			    return;
		    }
		    
	        accountTask = new SaveSettingsTask(this);
	        accountTask.execute();
	    }
	    catch (Throwable e)
	    {
	        CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked ("+Integer.toString(currStep)+")", e);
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
		        CommonGui.getInstance().logError(2, "settings ShowToast", e);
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
				CommonGui.getInstance().openWebUrl(this, getParameter("new_user_reg_uri"));
				return;
			}
			CommonGui.getInstance().log(4, "EVENT, settings OnNewUserClicked");
			if (PhoneCore.brandId==53)
			{
				CommonGui.getInstance().openWebUrl(this, "http://registration.example/web/new_user_registration.html");
    			return;
			}
			else if (PhoneCore.brandId==39)
			{
				CommonGui.getInstance().openInternalBrowser(this, getParameter("new_user_reg_uri"), "Register"); 	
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
				    	CommonGui.getInstance().openWebUrl(this, getParameter("new_user_reg_uri"));
					}
					else
					{
						Intent i = new Intent(this, NewUserReg.class);
				    	startActivity(i);
					}
				
		}
	    catch (Throwable e)
	    {
	        CommonGui.getInstance().logError(2, "settings OnNewUserClicked", e);
	    }
	}

	public final void showProVersionDialog() {
		try {
			String title = getResources().getString(R.string.menu_proversion);
			AlertDialog.Builder logbuilder = new AlertDialog.Builder(this);

			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.adialog_proversion, (ViewGroup) findViewById(R.id.root_layout));

			final TextView message = (TextView) view.findViewById(R.id.dialog_message);
			// Mask 3 combines web URL and email address links.
			Linkify.addLinks(message, 3);// web urls and email addresses

			final EditText pro_key = (EditText) view.findViewById(R.id.pro_key);

			final Button updateButton = (Button) view.findViewById(R.id.btn_upgrade);
			CommonGui.getInstance().setButtonSelector(this, updateButton);
			final Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
			CommonGui.getInstance().setButtonSelector(this, updateButton);

			logbuilder.setView(view);
			final AlertDialog alert = logbuilder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.dropdown);

			alert.show();

			updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CommonGui.getInstance().log(5, "EVENT, settings UpgradeToProVersion upgrade");

					String licenseKey = pro_key.getText().toString().trim();
					// trim() never returns null, so only the length check matters; an empty key
					// shows an error and keeps the dialog open.
					if (licenseKey != null && licenseKey.length() > 0) {
						// The key is stored into the SIP stack before saving, so
						// onSaveSettingsClicked persists it together with the other settings.
						PhoneCore.licenseKey = licenseKey;

						showToast(getResources().getString(R.string.toast_license));
						onSaveSettingsClicked();

						alert.cancel();
					} else {
						showToast("" + getResources().getString(R.string.err_msg_20));
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.cancel();
				}
			});
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings UpdateToProVersion", thr);
		}
	}

	public final void startPhoneActivity() {
		try {
			CommonGui.getInstance().log(4, "EVENT, settings StartPhoneActivity called");
			Intent i = new Intent(Settings.this, TabAct.class);
			i.putExtra("tab", "phone");
			startActivity(i);
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings StartPhoneActivity", thr);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 99 is the ringtone picker; a cancelled picker or a null URI leaves the
		// stored ringtone unchanged.
		if (requestCode == 99) {
			if (resultCode == RESULT_OK) {
				try {
					Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						String x = uri.toString();
						saveParameter("ringtone", x);
						CommonGui.getInstance().logMessage(
								"EVENT, Settings.onActivityResult selected ringtone path: " + x, 5);
					}
				} catch (Throwable thr) {
					CommonGui.getInstance().logError(2, "settings onActivityResult", thr);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings onConfigurationChanged", thr);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			PhoneService.isNetworkChanged = false;

			CommonGui.getInstance();
			CommonGui.setLanguage();
			PhoneService.lastUiThreadId = Thread.currentThread().getId();
			CommonGui.getInstance();
			CommonGui.setWindowFeatures(this);
			instance = this;

			Bundle extras = getIntent().getExtras();
			boolean needsServiceStart = false;

			if (extras != null) {
				source = extras.getString("startedfrom");
				String startflow = extras.getString("fcmaction");
				if (startflow != null && startflow.equals("startandregister")) {
					needsServiceStart = true;
				}
			}

			// close and start service stack
			if (needsServiceStart) {
				// A start-and-register request only flags the service start and loads the
				// settings, then finishes this screen; the rest of onCreate still runs on the
				// finishing activity.
				PhoneService.isStartRequested = true;
				initializeSettings(this);
				finish();
			}

			// start service stack if not started
			PhoneService.getSipStack();

			if (!PhoneService.isServiceRunning) {
				startService(new Intent(this, PhoneService.class));
			}


			String theme = "";
			// source stays "" when no extras are given, so any start not from the menu, including
			// a start without extras, gets the alternate theme.
			if (!source.equals("frommenu")) {
				theme = "settings_not_frommenu";
			}

			CommonGui.getInstance().setCurrentTheme(this, theme);

			setContentView(R.layout.settings_list);
			CommonGui commonGui = CommonGui.getInstance();
			commonGui.getStatusBarHeight(this);
			// The status bar height is measured, but the stored value is reset to "0" right after.
			commonGui.saveParameter("statusbarheight", "0");

			titleView = (TextView) findViewById(R.id.settings_title);
			titleView.setText(getResources().getString(R.string.loading));

			// The result of readAccounts is only logged here; the title keeps its loading text
			// until other code replaces it.
			int phase = CommonGui.readAccounts();
			CommonGui.getInstance().log(2, "EVENT, settings onCreate ReadAccounts: " + Integer.toString(phase));

			CommonGui.getInstance().logMessage("EVENT, settings created", 5);
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "create settings", thr);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// Only clear the static reference if it still points at this screen, so a newer
			// instance created before this one is destroyed keeps its reference.
			if (Settings.instance == this) {
				Settings.instance = null;
			}

			if (accountTask != null) {
				// The save thread outlives the screen; dropping its wizard link stops it from
				// touching this destroyed activity, and it is cancelled only when the screen is
				// really finishing, not on a recreate.
				accountTask.act = null;
				if (isFinishing()) {
					accountTask.cancel(false);
				}
			}

			CommonGui.getInstance().logMessage("EVENT, settings destroyed", 5);
			initialized = false;

			// The network busy flag is cleared only while the service runs.
			if (PhoneService.isServiceRunning){
				PhoneService.isNetworkBusy=false;
			}
			
			active = false;

			hideSettingsNotifications();

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings destroy", thr);
		}
		footerView = null;

		settingsAdapter = null;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				// Back-press timing comes from s.o(); the previous stamp is read before it is
				// overwritten so that the gap between two presses can be measured.
				long time = PhoneCore.now();
				long lastpress = CommonGui.lastSaveTime;
				// The stamp is updated on every first-time back press, whichever branch runs after
				// it, so any back press starts a new 3-second window.
				CommonGui.lastSaveTime = time;

				// menuLevel 20 is the top login menu; any other level is a submenu that back steps
				// up from rather than leaving the screen.
				if (menuLevel == CommonGui.parseIntFlag("20", 0)) {// main menu
					if (PhoneCore.backExitMode == 1) {
						CommonGui.getInstance().log(5, "EVENT, settings onKeyDown back button exit");
						dirty = true;
						finish();
						return true;
					}

					// second back press within 3 seconds exits
					if (lastpress > 0 && time - lastpress < 3000) {
						CommonGui.getInstance().log(2, "EVENT, settings Exit App on back key");
						dirty = true;
						finish();
						return true;
					}

					// Login data counts as complete when user name and password are set and either
					// s.zk is true or a server address is also set; only then are the settings
					// saved instead of the screen simply closing.
					if ((PhoneCore.serverPreconfigured && getParameter("sipusername").length() > 0 && getParameter("password").length() > 0)
							|| (getParameter("sipusername").length() > 0 && getParameter("password").length() > 0 && getParameter(
									"serveraddress_user").length() > 0)) {

						Toast toast = Toast.makeText(this, getResources().getString(R.string.oe_hint), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();

						CommonGui.getInstance().log(5, "EVENT, settings onKeyDown back key OnSaveSettingsClicked have login data");
						onSaveSettingsClicked();
					} else {
						finish();
					}
					return true;
				} else {
					CommonGui.getInstance().log(5, "EVENT, settings onKeyDown back settings submenu");
					if (menuLevel == CommonGui.parseIntFlag("0", 0)) {// left menu
						menuLevel = CommonGui.parseIntFlag("20", 0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title_login));
					} else if (menuLevel == CommonGui.parseIntFlag("1", 0) || menuLevel == CommonGui.parseIntFlag("2", 0)
							|| menuLevel == CommonGui.parseIntFlag("3", 0) || menuLevel == CommonGui.parseIntFlag("4", 0)) {// middle or right menu
						menuLevel = CommonGui.parseIntFlag("0", 0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title));
					} else if (menuLevel == CommonGui.parseIntFlag("5", 0)) {// general submenu
						// In advanced mode the general submenu is left through showSettings()
						// instead of stepping back to level 4.
						if (advancedMode) {
							showSettings();
						} else {
							menuLevel = CommonGui.parseIntFlag("4", 0);
							refreshList(0);
							titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_general));
						}
					} else if (menuLevel == CommonGui.parseIntFlag("8", 0)) {// media submenu
						menuLevel = CommonGui.parseIntFlag("2", 0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_media));
					} else if (menuLevel == 6) {
						menuLevel = CommonGui.parseIntFlag("0", 0);
						refreshList(0);
						titleView.setText(getResources().getString(R.string.settings_title));
					}

					return true;
				}
			}

			return super.onKeyDown(keyCode, event);
		} catch (Throwable thr) {
			CommonGui.getInstance().logError(2, "settings onKeyDown", thr);
		}
		// Reached only when an exception was logged above; the key is then reported as not
		// handled.
		return false;
	}

	public static boolean settingsChanged = false;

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
										Toast toast = Toast.makeText(instance, getParameter("app_name") + " needs access storage to store recorded calls", Toast.LENGTH_LONG);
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
												Toast toast = Toast.makeText(instance, getParameter("app_name") + " needs permission to access phone state", Toast.LENGTH_LONG);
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
									String savedUsername = CommonGui.getInstance().getParameter("username");
									String savedPassword = CommonGui.getInstance().getParameter("password");
									String savedServerOrig = CommonGui.getInstance().getParameter("serveraddress_orig");
									String savedServerUser = CommonGui.getInstance().getParameter("serveraddress_user");
									String savedProxy = CommonGui.getInstance().getParameter("proxyaddress");
									String savedSipUsername = CommonGui.getInstance().getParameter("sipusername");
									String savedDisplayName = CommonGui.getInstance().getParameter("displayname");
									String savedEmail = CommonGui.getInstance().getParameter("email");
									String savedVoicemail = CommonGui.getInstance().getParameter("voicemail");
									String savedForwardOnBusy = CommonGui.getInstance().getParameter("callforwardonbusy");

									if (instance != null)
									{
										if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName()))
											CommonGui.deleteFile2(CommonGui.getInstance().getActiveAccSettingsFileName());

										// The settings map is replaced with a new empty map. The
										// lock is taken on the old map object.
										if (CommonGui.settings != null)
										{
											synchronized (CommonGui.settings)
											{
												CommonGui.settings = null;
												CommonGui.settings = new HashMap<String, List<String>>();
											}
										}

										if (CommonGui.accounts != null)
										{
											// Only the first account whose index-1 entry is "true"
											// is removed from the list.
											for (int i = 0; i < CommonGui.accounts.size(); i++)
											{
												if (CommonGui.accounts.get(i).get(1).equals("true"))
												{
													CommonGui.accounts.remove(i);
													break;
												}
											}
										}

										Settings.initializeSettings(instance);
										commonGui.log(2, "EVENT, commongui ResetSettings InitializeSettings: " + activity.getResources().getString(R.string.reset_settings_msg2));
									}

									CommonGui.getInstance().saveParameter("username", savedUsername);
									CommonGui.getInstance().saveParameter("password", savedPassword);
									CommonGui.getInstance().saveParameter("serveraddress_orig", savedServerOrig);
									CommonGui.getInstance().saveParameter("serveraddress_user", savedServerUser);
									CommonGui.getInstance().saveParameter("proxyaddress", savedProxy);
									CommonGui.getInstance().saveParameter("sipusername", savedSipUsername);
									CommonGui.getInstance().saveParameter("displayname", savedDisplayName);
									CommonGui.getInstance().saveParameter("email", savedEmail);
									CommonGui.getInstance().saveParameter("voicemail", savedVoicemail);
									CommonGui.getInstance().saveParameter("callforwardonbusy", savedForwardOnBusy);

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
												CommonGui.getInstance().openWebUrl(instance, getParameter("provider_uri"));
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
												CommonGui.getInstance().setLinearLayoutSelector(instance, fLayout, 0);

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
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		try
		{
			// Ids 4–7 are added by hand in onPrepareOptionsMenu, while the others come from
			// inflated menu resources.
			switch (item.getItemId())
			{
				case R.id.savesettings:
					CommonGui.getInstance().log(5,"EVENT, settings menu save onclick");
					onSaveSettingsClicked();
					return true;
			    case R.id.new_user:
					onNewUserClicked();
			    	return true;
				case 6:
					showSettings();
					return true;
				case 4:
					toggleBasicAdvanced();
					return true;
				case 7:
					CommonGui.getInstance().showExitDialog(this);
					return true;
				case 5:
					CommonGui.getInstance().showHelpWindow(this);
					return true;
		        default:
		            return super.onMenuItemSelected(featureId, item);
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings onMenuItemSelected",e);
			// On an exception, false tells the framework the item was not handled.
			return false;
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();
			
			// This resets the busy flag that onRestart sets, but only while the service is
			// running, so a stopped service keeps its last value.
			if (PhoneService.isServiceRunning) PhoneService.isNetworkBusy=false;
			
			// The adapter is built over rows and then rows is cleared, so the list is left empty
			// while paused. This shares the list and does not copy it.
			SettingsAdapter adapter = new SettingsAdapter(Settings.this, rows, 
					new String[] {"display_name", "display_name_bold", "comment", "type", "sett_name"}, 
					new int[] {R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name});		

			rows.clear();

            setListAdapter(adapter);
            
			if (footerView != null)
			{
            	getListView().removeFooterView(footerView);
			}
            
		    CommonGui.getInstance().logMessage("EVENT, settings paused", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings pause",e);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{
		try
		{
			super.onNewIntent(intent);
			
		    CommonGui.getInstance().log(5,"EVENT, settings onNewIntent");
		    
		    if (intent!=null) CommonGui.getInstance().log(5,"EVENT, settings onNewIntent Flags: " + Integer.toString(intent.getFlags()));
		    if (intent!=null && intent.getClass()!=null)
		    {
		    	String classname="";
		    	String simpleName=intent.getClass().getSimpleName();
				if (simpleName!=null) classname = simpleName;
				else classname="NULL";
			    CommonGui.getInstance().log(5,"EVENT, settings onNewIntent Starter class: "+classname);
		    }	
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings onNewIntent",e);
		}
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
        {
			// The menu is rebuilt from scratch on every prepare, because items depend on state
			// that can change (mode, menuLevel, flags). Without the clear, items would pile up.
			menu.clear();
						
			MenuInflater mi = getMenuInflater();

			// The new-user entry is not shown when the screen was opened from the menu. A null
			// source also counts as not from the menu.
			if (PhoneCore.serverPreconfigured && (source==null || source.equals("frommenu")==false))
			{
				String new_user_reg_uri=Settings.getParameter("new_user_reg_uri");
				// A registration URI of four characters or fewer counts as unset, so the item is
				// hidden.
				if (new_user_reg_uri!=null && new_user_reg_uri.length()>4)
					mi.inflate(R.menu.menu_new_user, menu);
			}
				
			mi.inflate(R.menu.menu_settings, menu);

			// When s.zf is 34 or 53, no basic/advanced or show-settings item is added.
			boolean enablesettingswindow = (PhoneCore.brandId!=34) && (PhoneCore.brandId!=53);
			if  (enablesettingswindow) 
			{
				// menuLevel starts at 20. At that level only "show settings" (id 6) is offered,
				// and the mode toggle (id 4) appears at any other level while enabled.
				if (menuLevel == CommonGui.parseIntFlag("20",0))
				{
					if (PhoneCore.accountFeatureLevel>5)
					{
						MenuItem mitem = menu.add(0, 6, 0, com.obmemex.obmemex.R.string.menu_showsettings);
						mitem.setIcon(null);
					}
				}
				else if (enabled)
				{
					// The caption names the mode being left or entered, based on the advancedMode
					// flag. Ids 4–7 here must match the cases in onMenuItemSelected.
					String caption = (advancedMode ? getResources().getString(R.string.menu_switchtoadvanced) :  getResources().getString(R.string.menu_switchtobasic) );
					if (PhoneCore.accountFeatureLevel>5)
					{
						MenuItem mitem = menu.add(0, 4, 0, caption);
						mitem.setIcon(null);
					}
				}
			}
			
			// The exit item appears when s.pd is 0 or s.zf is 26. Help (id 5) is always added.
			if ((PhoneCore.backExitMode==0) || (PhoneCore.brandId==26))
				menu.add(0, 7, 0, R.string.menu_exit).setIcon(null);

			menu.add(0, 5, 0, R.string.menu_help).setIcon(null);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings onCreateOptionsMenu",e);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
	    switch (requestCode) 
	    {
		case 15:
		    try
		    {
		        // An empty grantResults array, which happens when the request is interrupted, is
		        // treated as a denial. Each case only logs the result.
		        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        {
	        	    CommonGui.getInstance().log(2,"EVENT, settings User allowed permission for read phone state");
		        }
		        else 
		        {
	        	    CommonGui.getInstance().log(2,"ERROR, settings User denied permission for read phone state");
		        }
		    }
	    	catch (Throwable e)
	    	{
	    		CommonGui.getInstance().log(2,"settings onRequestPermissionsResult read phone state",e);
	    	}
	    	return;
	    case 16:
		    try
		    {
		        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        {
	        	    CommonGui.getInstance().log(2,"EVENT, settings User allowed permission for external storage");
		        }
		        else 
		        {
	        	    CommonGui.getInstance().log(2,"ERROR, settings User denied permission for external storage");
		        }
		    }
	    	catch (Throwable e)
	    	{
	    		CommonGui.getInstance().log(2,"settings onRequestPermissionsResult external storage",e);
	    	}
	    	return;
	    default:
	    	return;
	    }
	}


	@Override
	protected void onRestart()
	{
		try
		{
			super.onRestart();
			
			// This mirrors onPause. Returning to this screen marks the network busy again for the
			// running service.
			if (PhoneService.isServiceRunning) PhoneService.isNetworkBusy=true;
			
			CommonGui.getInstance().logMessage("EVENT, settings restarted", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings restart",e);
		}
	}	
	public EditText usernameField=null, phoneField = null;
    
	@Override
	protected void onResume() 
	{
		try {
			super.onResume();
			CommonGui.activityVisible=true;
			
			// The whole build-up runs only while the list is not yet on screen, so a resume with
			// the list already visible does not rebuild rows, footer or listeners.
			if(!getListView().isShown())
			{
				try{
					
					if(source.equals("frommenu")==false)
					{
						if(initialized == false)
							CommonGui.getInstance().showSplashScreen(this);
						initialized = true;
					}
					
					Settings.initializeSettings(this);
					upgradeSettings(this); // nothing else runs it; it acts while the stored code_version is older than the app's
					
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
					
					
					//check whether the account has incoming calls enabled
					if(PhoneCore.registrationEnabled && PhoneCore.accessMode == 16)
						CommonGui.getInstance().parseUri("https://voip-provider.example/incoming_enabled.php?un=[USERNAME]&hash=[MD5AUTH]", "", "", "", "", "Settings_etisalatefone_check");
					
					settingsAdapter = new SettingsAdapter(Settings.this, rows, new String[] { "display_name", "display_name_bold", "comment", "type", "sett_name"}, new int[] { R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name });
					populateSettingsList();
					ListView lv = getListView();
					 		
					footerView = getLayoutInflater().inflate(R.layout.settings_footer, null);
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
					    		
					// Login layout is chosen when the login screen and registration are on and not
					// opened from the menu with the server field rule met, or when the login
					// layout is forced outside direct settings opening, or when no account exists.
					// Otherwise the normal settings list with its footer is shown.
					if((PhoneCore.loginScreenEnabled && PhoneCore.registrationEnabled && source.equals("frommenu")==false &&(CommonGui.getInstance().showServerInput()==false
							|| (CommonGui.getInstance().showServerInput()==true && PhoneCore.serverFieldVisible==true))) 
							|| (PhoneCore.forceLoginLayout && !source.equals("open_settings_direct")) || CommonGui.getAccountCount() <= 0 ){
						// login screen layout
					            	
						rootLayout.setVisibility(View.VISIBLE);
						titleView.setVisibility(View.GONE);
						settingsRow.setVisibility(View.GONE);
					            	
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
						// settings screen layout
						lv.addFooterView(footerView);
					}
					            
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
								
					setListAdapter(settingsAdapter);
					registerForContextMenu(getListView());
	
					lv.setTextFilterEnabled(false);
	
							    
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
									accountTask = (SaveSettingsTask)new SaveSettingsTask(Settings.this).execute();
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
								// The shown login fields are stored first; onSaveSettingsClicked checks them and saves.
								if(inputField.getVisibility()==View.VISIBLE) saveParameter("serveraddress_user", inputField.getText().toString().trim());
								if(usernameField.getVisibility()==View.VISIBLE) saveParameter("sipusername", usernameField.getText().toString().trim());
								if(passwordField.getVisibility()==View.VISIBLE) saveParameter("password", passwordField.getText().toString());
								if(accountTask == null || accountTask.getStatus()==AsyncTask.Status.FINISHED)
									onSaveSettingsClicked();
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
								
					// The network is marked busy while the settings screen is in use; onStop
					// clears the flag again.
					if(PhoneService.isServiceRunning)
					{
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
			        
				} catch (Throwable e) {
					CommonGui.getInstance().logError(3, "settings StartSetting", e);
				}
        		
		}
		
        if(PhoneCore.autoAccountMode>0 && PhoneCore.accessMode != 51)
			this.autoCreateNewUser(getAutoCuUsername(), getAutoCuPassword(), "");
		
		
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
	    	
	       	super.onStop();

	       	if(PhoneService.isServiceRunning)
			{
	       		PhoneService.isNetworkBusy = false;
			}
	       	
	       	// Clearing this flag stops auto login from firing on the next resume until it is set
	       	// again.
	       	inForeground = false;
			CommonGui.getInstance().logMessage("EVENT, settings stopped", 5);
		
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

	

	/**
	 * Runs one GET request off the UI thread and posts the body to threadHandler with what=0,
	 * under the keys "result" and "action".
	 */
	public final class BasicAuthThread extends Thread{

		public String url="";
		public String action="";
		public String headerName="";
		public String headerValue="";


		@Override
		public final void run(){

			HttpsURLConnection secureConn = null;
			HttpURLConnection conn = null;
			BufferedReader br = null;
			StringBuffer sb = null;
			int i=0;
								
			if(this.url.indexOf("https://")>=0){
				setName("SettingsHttpsRequest");
				CommonGui.getInstance().log(Log.VERBOSE,"EVENT, settings HttpRequest secure https: "+this.url);
				Settings.trustEveryone();
				// i records the last step reached, so the error log shows where the request
				// failed.
				i=2;
				try{
					URL url = new URL(this.url);
					i=3;
					secureConn = (HttpsURLConnection)url.openConnection();  
					i=4;
					// The secure branch waits longer (20 s connect, 40 s read) than the plain
					// branch (12 s, 25 s).
					secureConn.setConnectTimeout(20000);
					i=5;
					secureConn.setReadTimeout(40000);
					i=6;
					if(this.headerName!=null && this.headerName.length()>0)
						if(this.headerValue!=null && this.headerValue.length()>0)
							secureConn.setRequestProperty(this.headerName, this.headerValue);

					if (secureConn != null) {

						i=7;
					    secureConn.connect();
						
					    i=8;
						br = new BufferedReader(new InputStreamReader( secureConn.getInputStream()));
					    
						i=9;
						sb = new StringBuffer("");

						String s_line_sep=System.getProperty("line.separator");
						String line;

						i=10;
						while ((line = br.readLine()) != null){
							sb.append(line + s_line_sep);
						}     

						i=11;
						br.close(); br=null;
						if(secureConn != null) secureConn.disconnect(); secureConn=null;

						i=13;
						Message returnMsg = new Message(); 
						i=14;
						Bundle b = new Bundle();
						i=15;
						returnMsg.what = 0;
						i=16;
						b.putString("result",sb.toString());
						i=17;
						b.putString("action",this.action);
						returnMsg.setData(b);
						i=18;
						threadHandler.sendMessage(returnMsg);
					}
				}catch (Throwable e) {
					// On failure the error goes to the main handler, not threadHandler, under
					// "requestresponse" instead of "result".
					CommonGui.getInstance().logError(3, "WorkerThread HttpsRequest "+"("+Integer.toString(i)+") "+this.url, e);
					try{
						// report the failure to the main handler
						Message errorMsg = new Message();
						Bundle b = new Bundle();
						errorMsg.what = 0;
						b.putString("requestresponse","ERROR, HttpsRequest exception");
						b.putString("action",this.action);
						errorMsg.setData(b);
						CommonGui.getInstance().getMainHandler().sendMessage(errorMsg);
					}catch (Throwable e1) {}
				}
			}
			else{
				try{

					setName("SettingsHttpRequest");
					CommonGui.getInstance().log(Log.DEBUG,"EVENT, settings HttpRequest = "+this.url);
					i=3;
					URL url = new URL(this.url);
					i=4;
					conn=(HttpURLConnection)url.openConnection();
					i=5;
					conn.setConnectTimeout(12000);
					conn.setReadTimeout(25000);

					i=6;
					if(this.headerName!=null && this.headerName.length()>0)
						if(this.headerValue!=null && this.headerValue.length()>0)
							conn.setRequestProperty(this.headerName, this.headerValue);

					conn.setDefaultUseCaches(false);
					conn.setUseCaches(false);
					i=8;
					conn.setAllowUserInteraction(false);
					i=9;
					conn.setInstanceFollowRedirects(true);

					i=10;
					conn.setDoOutput(false);
					conn.setDoInput(true);
					i=12;
					conn.setRequestMethod("GET");

					i=13;
					// getResponseCode already opens the connection, and HttpURLConnection ignores
					// the later connect() once it is connected.
					conn.getResponseCode();
					i=15;
					conn.connect();
					
					i=16;
					br = new BufferedReader(new InputStreamReader( conn.getInputStream()));
					i=21;
					sb = new StringBuffer("");

					String s_line_sep=System.getProperty("line.separator");
					// Reading stops after 1000000 lines. The part read so far is still posted as a
					// normal result, and only a warning is logged.
					int max=1000000;

					String line;
					i=22;
					while ((line = br.readLine()) != null){
						if(max--<=0){
							i=23;
							CommonGui.getInstance().log(Log.WARN, "EVENT, settings HttpRequest max read exceeded");
							break;
						}
						//blank a file soha nem kerulhet be a sb-be !
						if(line!=null && line.length()>0) sb.append(line + s_line_sep);
						i=24;
					}     
					try{
						br.close(); br=null;
					}catch(Throwable e){}
					try{
						if(conn != null) conn.disconnect(); conn=null;
					}catch(Throwable e){}
					i=26;
					CommonGui.getInstance().log(Log.INFO, "EVENT, settings HttpRequest result: "+sb.toString());
					Message returnMsg = new Message(); 
					Bundle b = new Bundle();
					returnMsg.what = 0;
					b.putString("action",this.action);
					b.putString("result",sb.toString());					
					returnMsg.setData(b);
					threadHandler.sendMessage(returnMsg);

				}catch (Throwable e) {
					// Failures on the plain branch are only logged, so no message is posted for
					// them.
					CommonGui.getInstance().logError(2, "settings HttpRequest "+"("+Integer.toString(i)+") "+this.url, e);
				}
			}

			// Final cleanup. Success paths null these out first, so this only closes what an
			// exception left open.
			try{
				if(br!=null)br.close();br=null;
			}
			catch(Throwable e){}
			try{
				if(secureConn != null) { secureConn.disconnect(); };
				if(conn != null) conn.disconnect();
			}
			catch(Throwable e){}

		}

	}
	
	/**
	 * Saves the edited settings in the background, then hands over to the phone activity. act must
	 * be set before execute.
	 */
	private static final class SaveSettingsTask extends  AsyncTask {
		Settings act=null;

		private SaveSettingsTask(Settings act) { this.act = act; }

		@Override
		protected final void onPreExecute() {
			int state=0;
			try {
				Log.v("ASYNCTASK", "SaveTask onPreExecute");
				TextView title=(TextView) Settings.instance.findViewById(R.id.settings_title);
				// Any open dialog is dismissed before a new one is shown, so only one progress
				// dialog is visible at a time.
				if(Settings.instance!=null && Settings.instance.progressDialog!=null){
					Settings.instance.progressDialog.dismiss();				
					state=1;
					if(PhoneCore.brandId==25){
						state=2;
						title.setText(act.getResources().getString(R.string.kc_auth_progress));					
						Settings.instance.progressDialog=ProgressDialog.show(act, "", act.getResources().getString(R.string.kc_auth_progress));
					}else{
						state=3;
						title.setText(act.getResources().getString(R.string.saving));
						Settings.instance.progressDialog=ProgressDialog.show(act, "", act.getResources().getString(R.string.saving));
					}
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked onPreExecute "+"("+Integer.toString(state)+")",e);  
			}
		}

		private String saveSettings() {
			int outerState=0;
			try {

				Thread.currentThread().setName("AsyncTask SaveTask");
				CrashHandler.install();
				
				Log.v("ASYNCTASK", "SaveTask doInBackground");

				// Without an activity nothing is saved and an empty result is returned.
				if(act==null) return "";
				
				Settings.saveSettMapFromTemp(); //settings-eket atmasolja settMap-ba

				int state=0;
				try {
					String password=getParameter("password");  
					// The password is encrypted before being put back into the parameters, so the
					// settings file at step 28 holds only the encrypted form.
					password=CommonGui.getInstance().encryptStringPrivate(password, "34");
					state=1;
					saveParameter("password",password);
					
					state=2;
					// The account check runs only when the active account has no settings file
					// yet.
					if(!CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())){ // elozo belepeskor keszult .ser fajl

						state=3;
						boolean accIsValid=false;
						if(CommonGui.accounts==null || CommonGui.accounts.size()==0){ 
							 accIsValid=false;
						}else{
							state=5;
							int i;
							for(i=0;i<CommonGui.accounts.size();i++)
								if(CommonGui.accounts.get(i).get(1)!=null && CommonGui.accounts.get(i).get(1).equals("true"))
									break;
							// If no row has "true" in column 1, row 0 is used. The list is known
							// to be non-empty here, because the empty case was handled above.
							int tmpI=i;
							if(tmpI==CommonGui.accounts.size()) tmpI=0; // hiba, egyik sem aktiv az elvileg, hát a  0.... piszkosoz kvázi
							state=6;
							String accName=CommonGui.accounts.get(tmpI).get(0);  
							state=7;
							String accEnabled=CommonGui.accounts.get(tmpI).get(1);
							state=8;
							// A row with no stored name counts as matching the current
							// sipusername.
							if(accName!=null){ // ha van bejegyezve korabban sipusername is
								if(!accName.equals(Settings.getParameter("sipusername"))){ 
									accIsValid=false;
								}else{
									accIsValid=true;
								}
							}else{ 
								accIsValid=true;
							}
							
							if(accIsValid){
								// Any enabled value other than "true" marks the account invalid,
								// so a new row is added.
								if(accEnabled!=null){ // ha tiltott korabban az acc
									if(!accEnabled.equals("true")){
										accIsValid=false;
									}
								}
							} // ha az acc letezik mar korabban
							
						}
						//row letrehozasa, ha szukseges (meg nem letezoszukseges), errol lehet lementes
						if(!accIsValid){ 
							state=15;
							String sipUsername=Settings.getParameter("sipusername");
							Settings.getParameter("password");
							String domain=Settings.getParameter("serveraddress_user");
	         				CommonGui.addAccount(sipUsername, CommonGui.getInstance().getActiveAccSettingsFileName(),CommonGui.getInstance().getActiveAccCallLogFileName(), domain, "", "");
						}
						
					}
					
					state=25;
					// Accounts are saved before the settings file is written, and both come after
					// the temp values are copied in.
					CommonGui.saveAccounts();
					state=28;
					CommonGui.writeHashMapToFile(CommonGui.getInstance().getActiveAccSettingsFileName());

				} catch (Throwable e) {
					// Errors here are logged but not rethrown, so the busy flag and
					// currentSettingKey below are still updated.
					outerState=1;
					CommonGui.getInstance().logError(2, "settings SaveSettings "+"("+Integer.toString(state)+")",e); 
				}
				outerState=8;
				if(PhoneService.isServiceRunning){
					PhoneService.isNetworkBusy=false;
				}
				outerState=9;
				act.currentSettingKey=getParameter("sipusername");
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked doInBackground "+"("+Integer.toString(outerState)+")",e); 
			}
			return "";
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			return saveSettings();
		}
		
		
		@Override
		protected final void onPostExecute(Object result) {
			int state=10;
			try {
				Log.v("ASYNCTASK", "SaveTask onPostExecute");
				if(act==null) return;
				act.startPhoneActivity();
				
				state=11;
				PhoneService.isStartRequested=true;
				
				// An error result is expected as "prefix, message". Only the text after the first
				// comma is shown to the user.
				if(result!=null && ((String)result).length()>0 && ((String)result).toLowerCase().indexOf("error")>=0){
					state=1;
					act.active=false;
					state=2;
					if(Settings.instance!=null && Settings.instance.progressDialog!=null){
						Settings.instance.progressDialog.dismiss();
					}
					state=3;
					act.showToast(((String)result).substring(((String)result).indexOf(",")+1).trim());
					return;
				}
				
				state=5;
				if(PhoneCore.brandId==25){ 
					state=6;
					if(PhoneService.isServiceRunning){
						PhoneService.isNetworkBusy=false;
					}
					state=7;
					act.currentSettingKey=getParameter("sipusername");
				}
				
				state=8;
				// dirty is set before finish() so that whoever reads it afterwards knows the
				// settings were changed.
				act.dirty=true;
				state=9;
				act.finish();
				CommonGui.getInstance().log(Log.INFO, "EVENT, settings SaveTask finishing activity");
				state=10;
				if(PhoneCore.brandId==25){ 
					act.startPhoneActivity();
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked onPostExecute "+"("+Integer.toString(state)+")",e);  
			}
		}	
		
	}
}
