package com.obmemex.obmemex;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.s;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Settings extends ListActivity
{
    boolean defaultsApplied = true;
    
    private boolean initialized = false;

    SettingsAdapter settingsAdapter = null;
    
    boolean changing = false;
    
    private String[] adapterFrom = null;
    final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

    public static String pendingResult = "";
    public static String pendingAction = "";
    
    static boolean firstRun = true;
    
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
		               if (s.Ah || s.yY<=0)
		               {		            		   
			               instance.passwordField.setText(username);
			               instance.passwordField2.setText(password);		            	       		            			        	   			        	   
		               }
		           }
               }
               else if (action.equals("httpbasicauth"))
               {
                  // A response containing "error" is still processed when s.zf is 54. That branch
                  // parses a JSON-like body, and the word may appear there as ordinary content.
                  if (result!=null && result.length() > 0 && (result.toLowerCase().indexOf("error")<0 || s.zf==54 )) 
                  {                          
                     CommonGui.getInstance().log(2, "EVENT, settings HttpRequest httpbasicauth response: "+result);
                     if (s.zf==54)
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
                   	         instance.accountTask = new SaveSettingsTask();
                   	         instance.accountTask.settings = instance;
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
    public EditText passwordField2 = null;
    public EditText emailField = null;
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
                synchronized (Settings.pendingResult)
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
}
