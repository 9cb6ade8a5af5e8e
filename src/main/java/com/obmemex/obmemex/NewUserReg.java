package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registration activity whose entered values live partly in static fields, so the worker thread,
 * the static handler and later screens can read them after the instance that filled them is gone.
 */
public class NewUserReg extends MyBaseActivity {

	/**
	 * The create handler in the fixed-form mode fills these statics from the edit boxes, trimmed.
	 * threadHandler passes username and password on to SmsCodeVerify, and maskPassword uses
	 * password to hide it in log lines.
	 */
	public static String username = "";
	public static String password = "";
	public static String email = "";
	public static String fullName = "";
	public static String phoneNumber = "";
	public static String address = "";
    public static String country = "";
	public static String birthday = "";
	public static String gender = "";
	public static String forgotPasswordQuestion = "";
	public static String forgotPasswordAnswer = "";
	/**
	 * Request built from the "new_user_reg_uri" template on the last fixed-form create click. Each
	 * CreateUserThread carries its own requestUri field, which is copied from this one.
	 */
	public static String requestUri = "";

	/**
	 * Set in onCreate and cleared in onDestroy. threadHandler and the dynamic view builders use it
	 * as their Context, so they depend on the activity being alive when they run.
	 */
	public static NewUserReg instance = null;
    /**
     * One inner list per server-defined field, with six slots in this order: name, displayName,
     * type, value, mandatory, validation. It is replaced whenever a form-fields answer arrives,
     * and slot 3 is overwritten with the user's entry on each dynamic create click.
     */
    static List<List<String>> formFields;
    
    /**
     * Created with the no-argument Handler constructor during class initialisation, so it is bound
     * to the Looper of the thread that first initialises this class. Messages posted from
     * CreateUserThread run here, on that Looper, rather than on the worker thread.
     */
    public static Handler threadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message m)
        {
            try
            {   
            	Bundle data = m.getData();
            	if (data==null)
            	{
            		CommonGui.getInstance().log(3, "ERROR, newusereg threadHandler Bundle is NULL");
            		return;
            	}
                String action = data.getString("action");
                // Holds the raw response body only when the worker added it for SMS verification;
                // otherwise it is null and is passed on as null.
                String res = data.getString("smsverify_answer");
                
                String startSmsVerify = data.getString("start_smsverify");
                // start_smsverify is set only by CreateUserThread when PhoneCore.smsVerifyUri is
                // longer than 3 characters. SmsCodeVerify is started before the finish check
                // below, so one message can both open the verification screen and close this one.
                // If the activity has already been destroyed, instance is null and the resulting
                // exception ends in the catch below.
                if (startSmsVerify!=null && startSmsVerify.equals("true"))
                {
                	Intent i = new Intent(instance, SmsCodeVerify.class);
                	i.putExtra("username",NewUserReg.username);
                	i.putExtra("password",NewUserReg.password);
                	i.putExtra("smsverify_answer", res);
    				instance.startActivity(i);
                }
                // Only the account-creation thread sends "finishactivity". The phone-number lock
                // thread sends "lockphonenumber", so its answer leaves the screen open.
                if (action!=null && action.equals("finishactivity"))
                	instance.finish();
            }
            catch (Throwable t)
            {
                CommonGui.getInstance().logError(2, "newusereg threadHandler", t);
            }
        }
    };

    /**
     * Long toast centred vertically. Most validation messages in this class build the same toast
     * inline instead of calling this helper.
     */
    private void showToast(String text)
    {
    	try
    	{
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
    	}
        catch (Throwable t)
    	{
			CommonGui.getInstance().logError(2, "newusereg ShowToast", t);
    	}
    }

	/**
	 * Bound from the layout in onCreate. Their text is read only on the fixed-form path of the
	 * create handler.
	 */
	public EditText usernameEdit = null;
	public EditText passwordEdit = null;
	public EditText emailEdit = null;
	public EditText fullNameEdit = null;
	public EditText phoneNumberEdit = null;
	public EditText addressEdit = null;
	public EditText countryEdit = null;
	public EditText birthdayEdit = null;
	public EditText genderEdit = null;
	public EditText forgotPasswordQuestionEdit = null;
	public EditText forgotPasswordAnswerEdit = null;
    /**
     * Each fixed field has a label row and an input row that are shown or hidden together. The
     * create handler checks the input row's visibility to decide whether a value is validated.
     */
    public LinearLayout usernameLabelLayout = null;
	public LinearLayout usernameLayout = null;
	public LinearLayout passwordLabelLayout = null;
	public LinearLayout passwordLayout = null;
	public LinearLayout customDidLabelLayout = null;
	public EditText customDidEdit = null;
	public Spinner customDidSpinner = null;
	public LinearLayout reservedLayout = null;
	public LinearLayout emailLabelLayout = null;
	public LinearLayout emailLayout = null;
	public LinearLayout fullNameLabelLayout = null;
	public LinearLayout fullNameLayout = null;
	public LinearLayout phoneNrLabelLayout = null;
	public LinearLayout phoneNrLayout = null;
	public LinearLayout addressLabelLayout = null;
	public LinearLayout addressLayout = null;
	public LinearLayout pictureLabelLayout = null;
	public LinearLayout pictureLayout = null;
	public LinearLayout countryLabelLayout = null;
	public LinearLayout countryLayout = null;
	public LinearLayout birthdayLabelLayout = null;
	public LinearLayout birthdayLayout = null;
	public LinearLayout genderLabelLayout = null;
	public LinearLayout genderLayout = null;
	public LinearLayout forgotPasswordQuestionLabelLayout = null;
	public LinearLayout forgotPasswordQuestionLayout = null;
	public LinearLayout forgotPasswordAnswerLabelLayout = null;
	public LinearLayout forgotPasswordAnswerLayout = null;
    public LinearLayout privacyPolicyLayout = null;
    public CheckBox privacyPolicyCheckBox = null;
    /**
     * Parallel lists: the code at index i belongs to the name at index i. Index 0 of each holds an
     * empty entry. Both are rebuilt only from a country-list answer when PhoneCore.brandId is 50.
     * Every dynamic "select" spinner shows countryNames, and the create handler maps the chosen
     * name back to its code.
     */
    List<String> countryNames = null;
    List<String> countryCodes = null;
    /**
     * Shown in onCreate while the country list loads, and dismissed and cleared by the delayed
     * runnable that requests the form fields.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Container that populateDynamicFields appends generated labels and inputs to, in formFields
     * order.
     */
    public LinearLayout formContentLayout = null;
    
    /**
     * Returns a file with the fixed name image.jpg in the album directory, so each new capture
     * uses the same path. If the directory lookup fails, the exception is logged and null is
     * returned.
     */
    public static File createImageFile() 
    {
    	try
    	{
	        String path = getAlbumDir().toString() + "/image.jpg";
	        File imageF = new File(path);
	        return imageF;
    	}
        catch (Throwable t)
    	{
			CommonGui.getInstance().logError(2, "newusereg CreateImageFile", t);
			return null;
    	}
    }
    

	/**
	 * From API level 8 (FROYO) it uses a "BAC" subfolder of the public Pictures directory, and
	 * below that the root of external storage. The directory is created with mkdirs when it does
	 * not yet exist.
	 */
	private static File getAlbumDir() 
	{
		try
		{
			File storageDir = null;
	        if (CommonGui.getApiLevel() >= Build.VERSION_CODES.FROYO) 
	        {
	        	storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"BAC/");
	        } 
	        else 
	        {
	            storageDir = Environment.getExternalStorageDirectory();
	        }
	        if (storageDir != null) {
	            if (!storageDir.exists()) {
	                storageDir.mkdirs();
	            }
	        }
	        return storageDir;
		}
        catch (Throwable t)
    	{
			CommonGui.getInstance().logError(2, "newusereg getAlbumDir", t);
			return null;
    	}
    }

    /**
     * Builds one label and one input per formFields entry. The label gets id i+100 and the input
     * id i+1000: for i = 0 the ids are 100 and 1000, and for i = 2 they are 102 and 1002. The
     * create handler finds inputs again by i+1000, so formFields must keep the same order between
     * building and submitting. Fields with a type other than empty, text, email or select get a
     * label only.
     */
    private void populateDynamicFields() 
    {
    	try
    	{
    	    // Without a form-fields URI the fixed layout is in use and nothing is generated.
    	    if(PhoneCore.newUserFormFieldsUri==null || PhoneCore.newUserFormFieldsUri.length()<=0)
    	    {
    	    	return;
    	    }
    	    if(formFields==null || formFields.size()<=0)
    	    {
    	    	CommonGui.getInstance().log(3, "ERROR,newuserreg PopulateDynamicFields list is empty");
    	    	return;
    	    }

    	    for(int i=0;i<formFields.size();i++) 
    	    {
    	        TextView countryNameTxt = null;
    	        String cName = "";
    	        String mandantoryStr = "";
    	        String cType = "";
    	        List<String> field = formFields.get(i);
    	        
    	        if(field!=null && field.size()>=4) 
    	        {
    	        	// Slot 1 is the label text, slot 4 the mandatory flag and slot 2 the input
    	        	// type.
    	        	cName = field.get(1);//display name
    	        	mandantoryStr = field.get(4);
    	        	cType = field.get(2);
    	        	
    	        	countryNameTxt = new TextView(instance);
    				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    						LinearLayout.LayoutParams.MATCH_PARENT,
    						LinearLayout.LayoutParams.WRAP_CONTENT);
    				LinearLayout.LayoutParams paramsEdit = new LinearLayout.LayoutParams(
    						LinearLayout.LayoutParams.MATCH_PARENT,
    						LinearLayout.LayoutParams.WRAP_CONTENT);
    				params.setMargins(5, 0, 0, 0);
    				paramsEdit.setMargins(0, 3, 0, 10);
    				countryNameTxt.setLayoutParams(params);
    				countryNameTxt.setSingleLine();
    				countryNameTxt.setGravity(Gravity.LEFT);
    				countryNameTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    				countryNameTxt.setId(i+100);
    				    				
    				String cNameFinal = cName;
    				// A field counts as mandatory when the lower-cased flag contains "yes", "true"
    				// or "1" anywhere. For example "True" becomes "true", matches, and "Email" is
    				// shown as "*Email"; "no" or an empty flag leaves the label as it is.
    				if(mandantoryStr!=null && mandantoryStr.length()>0) 
    				{
    					mandantoryStr = mandantoryStr.toLowerCase();
    					if(mandantoryStr.indexOf("yes")>=0 || mandantoryStr.indexOf("true")>=0 || mandantoryStr.indexOf("1")>=0)
    					{
    						cNameFinal = "*"+cName;
    					}
    				}
    				countryNameTxt.setText(cNameFinal);
    				formContentLayout.addView(countryNameTxt);
    				
    				// An empty or blank type falls through to the else branch and gets a plain
    				// text box. Only "select" among the other types gets an input view here.
    				if(cType!=null && cType.trim().length()>0 && !cType.equalsIgnoreCase("text") && !cType.equalsIgnoreCase("email"))
    				{
    					if(cType.equalsIgnoreCase("select"))
        				{
    						Spinner spinner = new Spinner(this);
    	    				spinner.setLayoutParams(paramsEdit);
    	    				spinner.setId(i+1000);
    	    				//Creating the ArrayAdapter instance having the country list
    	    				ArrayAdapter aa = new ArrayAdapter(this,android.R.layout.simple_spinner_item,(countryNames!=null)?countryNames:new ArrayList<String>());
    	    				aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	    				//Setting the ArrayAdapter data on the Spinner
    	    				spinner.setAdapter(aa);
    	    				formContentLayout.addView(spinner);
        				}
    				}
    				else
    				{
    					EditText tv = new EditText(instance);
    					tv.setLayoutParams(paramsEdit);
    					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    					tv.setId(i+1000);
    					// Plain text input by default; for type "email" the email-address
    					// variation replaces it.
    					tv.setInputType(InputType.TYPE_CLASS_TEXT);
        				if(cType.equalsIgnoreCase("email"))
        				{
        					tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        				}
        				// The hint repeats the display name with any asterisks removed, so it
        				// never shows the mandatory mark.
        				tv.setHint(cName.replace("*", ""));
    					formContentLayout.addView(tv);
    				}
    	        }
    	    }
    	}
    	catch (Throwable t)
    	{
    		CommonGui.getInstance().logError(2, "newusereg PopulateDynamicFields", t);
    	}
    }
	/**
	 * Finishes only when a finish is not already in progress, so repeated calls do not queue a
	 * second finish.
	 */
	public final void closeNewUser()
	{
    	try
    	{
    		if (!isFinishing())
    			finish();
    	}
    	catch (Throwable t)
    	{
    		CommonGui.getInstance().logError(2, "newusereg CloseNewUser", t);
    	}
	}
	    
    /**
     * Performs one HTTP GET per instance. requestUri and action must be assigned before start().
     * The body goes to Settings.pendingResult, and a Message carrying action goes to
     * threadHandler.
     */
    public final class CreateUserThread extends Thread {
    	public String requestUri = "";
    	public String action = "";
		public void run() {

			URL url = null;
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;

			// Progress marker appended to the error log. If getResponseCode throws, the log shows
			// "(13)"; a failure while reading the body shows "(16)".
			int step = 0;
			try {
				setName("CreateUserHttp");
				// The request is logged with the password replaced by *** in both raw and
				// URL-encoded form.
				CommonGui.getInstance().log(3,
						"EVENT, userRegRequesUri = " + maskPassword(requestUri));

				step = 3;
				url = new URL(requestUri);
				step = 4;
				urlConnection = (HttpURLConnection) url.openConnection();
				step = 5;
				urlConnection
						.setConnectTimeout(12000);
				urlConnection
						.setReadTimeout(25000);
				step = 6;
				urlConnection.setDefaultUseCaches(false);
				urlConnection.setUseCaches(false);
				step = 8;
				urlConnection.setAllowUserInteraction(false);
				step = 9;
				urlConnection.setInstanceFollowRedirects(true);
				step = 10;
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				step = 12;
				urlConnection.setRequestMethod("GET");
				step = 13;
				// Sends the request and reads the status line. The status value is not inspected,
				// but for an HTTP error status getInputStream throws. The catch below then logs
				// it, and no message reaches threadHandler.
				urlConnection.getResponseCode();
				step = 15;
				urlConnection.connect();
				step = 16;

				// InputStreamReader without a charset decodes the body with the platform default
				// charset.
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				// Lines are counted, and reading stops after 1,000,000 lines with what has been
				// read so far. Empty lines are dropped and each kept line is followed by the
				// system line separator. For example "OK\n\nid=5" becomes "OK\nid=5\n" on a device
				// whose separator is "\n".
				int limit = 0;
				StringBuffer buff = new StringBuffer("");
				String line;
				String EOL = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					limit++;
					if (limit > 1000000)
					{
						step = 23;
						CommonGui.getInstance().log(5, "EVENT,userRegRequesUri max read exceeded");
						break;
					}
					if(line != null && line.length() > 0)
					{
						buff.append(line + EOL);	
					}
				}

				
				// Closing here and setting the references to null means the cleanup after the
				// catch does nothing on success. That cleanup exists for the case where an
				// exception skipped these lines.
				try {
					reader.close();
					reader = null;
				} catch (Throwable t) {
				}

				try {
					urlConnection.disconnect();
					urlConnection = null;
				} catch (Throwable t) {
				}

				// The body is written while holding the lock on the Settings class object. Account
				// creation and phone-number locking both write here, so when both threads run, the
				// one that finishes last leaves its body.
				synchronized (Settings.class) {
					Settings.pendingResult = buff.toString();
				}
				CommonGui.getInstance().log(4,
				"EVENT, NewUserReg request result: " + buff.toString());
				
				// The bundle always carries action. The SMS keys are added only when
				// PhoneCore.smsVerifyUri is longer than 3 characters, and in that case the raw
				// body travels as smsverify_answer.
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = 0;
                bundle.putString("action", action);
                if(PhoneCore.smsVerifyUri != null && PhoneCore.smsVerifyUri.length() > 3)
                {
	                bundle.putString("smsverify_answer", buff.toString());
	                bundle.putString("start_smsverify", "true");
                }
                msg.setData(bundle);
                threadHandler.sendMessage(msg);
                
			} catch (Throwable t) {
				CommonGui.getInstance().logError(2,
						"newusereg CreateUser HTTP request" + " ("
								+ Integer.toString(step) + ")", t);
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable t) {
				}
				reader = null;
			}
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Throwable t) {
				}
				urlConnection = null;
			}
		}
    }
    
    /**
     * Set to true when the premium choice is made in the account-type dialog that onResume shows.
     */
    public boolean premiumAccount = false;

    /**
     * Replaces the URL-encoded form of the static password first and then the raw form. For
     * password "a b", both "a+b" and "a b" become "***" in the text. When no password has been
     * entered, the text is returned as it is.
     */
    private static String maskPassword(String text)
    {
    	if (text == null || password == null || password.length() <= 0)
    		return text;
    	return text.replace(URLEncoder.encode(password), "***").replace(password, "***");
    }
    
    /**
     * Dispatches on the same tags that this class passes to CommonGui.parseUri. Any exception,
     * including one from malformed JSON, is logged at the end, and the screen stays as it is.
     */
    public final void handleHttpResponse(String responseString, String tag)
    {
        try
        {
            if(tag.equals("newuser_dynamic"))
            {
            	CommonGui.getInstance();
            	// A non-empty "error" member is shown as a toast and the screen stays open so the
            	// user can correct the input.
            	String errorStr = CommonGui.getJsonParam(responseString, "error");
            	if(errorStr.length() > 0)
            	{
					Toast toast = Toast.makeText(NewUserReg.this, errorStr, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
            	}
            	else
            	{
            		// For every brandId other than 50, the whole raw answer is shown to the user
            		// before it is parsed.
            		if(PhoneCore.brandId != 50)
            		{
						Toast toast = Toast.makeText(NewUserReg.this, responseString, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
            		
            		try
            		{
	            		// Expects {"data":{"Login":...,"Password":...}}. JSONObject.getString
	            		// throws when a key is absent, so a missing Password means neither value
	            		// is saved. Settings.inForeground is set only when both values are
	            		// non-empty, and the screen is closed whether or not parsing worked.
	            		JSONObject json = new JSONObject(responseString);
	            		
		            	JSONObject data = json.getJSONObject("data");
		            	
		            	String Login = data.getString("Login");
		            	String Password = data.getString("Password");
		            	
		            	if(Login == null)
		            	{
		            		Login = "";
		            	}
		            	
		            	if(Password == null)
		            	{
		            		Password = "";
		            	}
		            	
		            	CommonGui.getInstance().saveParameter("sipusername", Login);
		            	CommonGui.getInstance().saveParameter("password", Password);
		            	
		            	if(Login.length() > 0 && Password.length() > 0)
		            	{
		            		Settings.inForeground = true;
		            	}
            		}
            		catch (Throwable t)
            		{
            			CommonGui.getInstance().logError(2, "newusereg HttpResponseHandler newuser_dynamic parse response", t);
            		}
            		
            		finish();
            	}
            }
            else if(tag.equals("get_new_user_countrylist"))
            {
                // A response containing the text "HttpRequest exception" is treated as a failed
                // request.
                if(responseString.indexOf("HttpRequest exception")>=0)
                {
					Toast toast = Toast.makeText(NewUserReg.this, "Can't load country list.", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
                	return;
                }
            	// Only brandId 50 parses the country list; for other brands the answer is ignored
            	// and the select spinners stay empty.
            	if(PhoneCore.brandId == 50)
            	{
            		// Expects {"error":"...","data":[{"n":name,"c":code},...]}. getString("error")
            		// throws when the member is absent, so the member must be present even when it
            		// is empty.
            		JSONObject json = new JSONObject(responseString);
	            	JSONArray data = json.getJSONArray("data");
	            	String errorStr = json.getString("error");
	            	
	            	if(errorStr!=null && errorStr.length()>0) 
	            	{
	            		CommonGui.getInstance().log(3, "ERROR, newuserreg get countrylist httpresponsehandler rec error: "+errorStr);
    					Toast toast = Toast.makeText(NewUserReg.this, errorStr, Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    					toast.show();
    					return;
	            	}
	            	
	            	if(data==null || data.length()<=0)
	            	{
	            		CommonGui.getInstance().log(3, "ERROR, newuserreg get countrylist httpresponsehandler data is NULL");
	            		Toast toast = Toast.makeText(NewUserReg.this, "Can't load country list.", Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    					toast.show();
	            		return;
	            	}
	            	
	            	// Both lists start with an empty entry so the spinner opens with a blank
	            	// choice. For data [{"n":"France","c":"FR"}] the lists become ["","France"]
	            	// and ["","FR"].
	            	countryNames = new ArrayList<String>();
	            	countryCodes = new ArrayList<String>();
	            	
	            	countryNames.add("");
	            	countryCodes.add("");
	            	
	            	for(int i=0;i<data.length();i++) 
	            	{
	            		JSONObject c = data.getJSONObject(i);
	            		// Entries without both "n" and "c" are skipped in both lists at once,
	            		// which keeps the two lists index-aligned.
	            		if(c!=null && c.length()>0 && c.has("n") && c.has("c")) 
	            		{
	            			String countryName = c.getString("n");
	            			String countryCode = c.getString("c");
	            			
	            			if(countryName==null)
	            			{
	            				countryName = "";
	            			}
	            			
	            			countryNames.add(countryName);
	            			countryCodes.add(countryCode);	            			
	            		}
	            	}
            	}
            }
            else if(tag.equals("get_new_user_form_fields"))
            {
            	// The list is reset before any check. On the early returns below
            	// populateDynamicFields is not reached, and the list stays empty for the create
            	// handler.
            	formFields = new ArrayList<List<String>>();
            	
                if(responseString.indexOf("HttpRequest exception")>=0)
                {
					Toast toast = Toast.makeText(NewUserReg.this, "Can't load fileds. Please try again later.", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
                	return;
                }
            	// For brandIds other than 50 no parsing happens. populateDynamicFields then finds
            	// the empty list, logs an error and builds nothing.
            	if(PhoneCore.brandId == 50)
            	{
            		JSONObject json = new JSONObject(responseString);
            		JSONObject data = json.getJSONObject("data");
	            	String errorStr = json.getString("error");
	            	
	            	if(errorStr!=null && errorStr.length()>0) 
	            	{
	            		CommonGui.getInstance().log(3, "ERROR, newuserreg httpresponsehandler rec error: "+errorStr);
    					Toast toast = Toast.makeText(NewUserReg.this, errorStr, Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    					toast.show();
    					return;
	            	}
	            	
	            	if(data==null)
	            	{
	            		CommonGui.getInstance().log(3, "ERROR, newuserreg httpresponsehandler data is NULL");
	            		Toast toast = Toast.makeText(NewUserReg.this, "Can't load form.", Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    					toast.show();
	            		return;
	            	}
	            	JSONArray fields = data.getJSONArray("fields");
	            	if(fields==null) 
	            	{
	            		return;
	            	}
	            	if(fields.length()<=0) 
	            	{
	            		return;
	            	}
	            	for(int i=0;i<fields.length();i++) 
	            	{
	            		JSONObject c = fields.getJSONObject(i);
	            		// An entry is kept only if it has all six keys; a partial entry is dropped
	            		// without any message.
	            		if(c!=null && c.length()>0 && c.has("name") && c.has("displayName") && c.has("type") && c.has("value") 
	            				&& c.has("mandatory") && c.has("validation")) 
	            		{
	            			String name = c.getString("name");
	            			String displayName = c.getString("displayName");
	            			String type = c.getString("type");
	            			String defValue = c.getString("value");
	            			String mandatory = c.getString("mandatory");
	            			String validation = c.getString("validation");
	            			
	            			CommonGui.getInstance().log(2, "name: "+name);
	            			CommonGui.getInstance().log(2, "displayName: "+displayName);
	            			CommonGui.getInstance().log(2, "type: "+type);
	            			CommonGui.getInstance().log(2, "defvalue: "+defValue);
	            			CommonGui.getInstance().log(2, "mandatory: "+mandatory);
	            			CommonGui.getInstance().log(2, "validation: "+validation);
	            			CommonGui.getInstance().log(2, "----------------------------------");
	            			
	            			if(name==null)
	            			{
	            				name = "";
	            			}
	            			if(displayName==null)
	            			{
	            				displayName = "";
	            			}
	            			if(type==null)
	            			{
	            				type = "";
	            			}
	            			if(defValue==null)
	            			{
	            				defValue = "";
	            			}
	            			if(mandatory==null)
	            			{
	            				mandatory = "";
	            			}
	            			if(validation==null)
	            			{
	            				validation = "";
	            			}
	            			
	            			// The slot order here is what populateDynamicFields and the create
	            			// handler read by index. Slot 3 starts as the server default and is
	            			// later replaced by the user's entry.
	            			List<String> list = new ArrayList<String>();
	            			list.add(0, name);//name
	            			list.add(1, displayName);//displayName
	            			list.add(2, type);//type
	            			list.add(3, defValue);//value (default or entered)
	            			list.add(4, mandatory);//is mandatory
	            			list.add(5, validation);//validatable
	            			
	            			formFields.add(list);	            			
	            		}
	            	}
            	}
            	
				// Views are built right after parsing, so the spinners use whatever countryNames
				// holds at this moment.
				populateDynamicFields();
            }
            else if(tag.equals("newuserdid"))
            {
            	// Parses a plain-text answer such as "OK your phonenumber is 123,456". The answer
            	// is accepted only if it has no "error" in any case, and contains "OK" and
            	// "phonenumber". The text after "phonenumber" is kept, every "is" is removed and
            	// the result is trimmed, giving "123,456". With no comma the number goes into the
            	// edit box; with commas the parts fill the spinner.
            	customDidLabelLayout.setVisibility(View.VISIBLE);
            	
				String lowercaseString = responseString;
				lowercaseString = lowercaseString.toLowerCase();
				if(responseString!=null && responseString.length() > 0
						&& lowercaseString.indexOf("error") < 0
						&& responseString.indexOf("OK")>=0
						&& responseString.indexOf("phonenumber")>=0)
				{
					int i = responseString.indexOf("phonenumber");
					// The prefix is cut only when "phonenumber" does not start the answer; at
					// index 0 the marker stays in the text.
					if(i>0)
					{
						i += "phonenumber".length();
						responseString = responseString.substring(i);
					}
					
					String did = responseString.replace("is","");
					did = did.trim();
					if(did.indexOf(",")<0)
					{
						customDidEdit.setVisibility(View.VISIBLE);
						customDidEdit.setText(did);
					}
					else
					{
						customDidSpinner.setVisibility(View.VISIBLE);
						// Split on commas; blank parts are removed before the list is handed to
						// the spinner.
						List<String> list = new ArrayList<String>(Arrays.asList(did.split(",")));						
						if(list.size() > 0)
						{
							for(int i2=0;i2<list.size();i2++)
							{
								if(list.get(i2)==null
										|| list.get(i2).trim().length()<=0
										)
								{
									list.remove(i2);
								}
							}
							ArrayAdapter aa = new ArrayAdapter(this,android.R.layout.simple_spinner_item,list);
							aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							customDidSpinner.setAdapter(aa);
						}
						else
						{
							CommonGui.getInstance().log(2, "ERROR, Cannot create DID number list");
							showToast("ERROR, Cannot create DID number list");
						}
					}
				}
				else
				{
					// Any answer that fails the checks above is logged and shown to the user as it
					// is.
					CommonGui.getInstance().log(1, "ERROR,newusereg HttpResponseHandler: " + responseString);
					showToast(responseString);
				}
            }
        }
        catch (Throwable t)
        {
            CommonGui.getInstance().logError(2, "newusereg HttpResponseHandler", t);
        }
    }

    /**
     * Returns the device's line number after trimming and removing '-' and '+'. For example
     * "+1-555-0100" becomes "15550100". An empty string is returned when the number is null,
     * empty, or the lookup throws, for instance without the phone-state permission.
     */
    public final String getSimNumber() {

    	try {
			TelephonyManager tMgr = (TelephonyManager) this
    				.getSystemService(Context.TELEPHONY_SERVICE);

			String num = tMgr.getLine1Number();
			if(num == null)
			{
				return "";
			}
			if(num.length() > 0) {
				num = num.trim().replace("-", "").replace("+", "");
				return num;
			}
    	}
        catch (Throwable t)
    	{
			CommonGui.getInstance().logError(2, "newusereg GetSimNumber", t);
    	}
    	return "";
    }

	/**
	 * Target file of the last camera request. It is read back in onActivityResult and is held only
	 * by this activity instance.
	 */
	File imageFile;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 199 is the request code the picture button passes to startActivityForResult. On success
		// a send intent of type message/rfc822 is built. It is addressed to
		// PhoneCore.pictureEmail, its subject is "username - phoneNumber", its body is
		// PhoneCore.pictureEmailBody followed by username, and the captured file is attached as a
		// stream.
		if (requestCode == 199) {
			if (resultCode == RESULT_OK) {
				try {
					BitmapFactory.decodeFile(imageFile.getAbsolutePath());

					String emailBody = ""+PhoneCore.pictureEmailBody + username;

					Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					sendIntent.setType("message/rfc822");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{PhoneCore.pictureEmail});
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, ""+username+" - "+phoneNumber);
					sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));

					try {
						// The chooser lets the user pick a mail app. When no app can handle the
						// intent, ActivityNotFoundException leads to a toast and a log entry
						// instead of a crash.
						startActivity(Intent.createChooser(sendIntent, "Send mail..."));

					} catch (ActivityNotFoundException ex) {
						showToast("There are no email clients installed.");
					    CommonGui.getInstance().log(2, "ERROR, newusereg onActivityResult There are no email clients installed.");
					}

				} catch (Throwable t) {
					CommonGui.getInstance().logError(2, "newusereg onActivityResult", t);
				}
			}
		}
	}

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable t) {
            CommonGui.getInstance().logError(2, "newusereg onConfigurationChanged", t);
        }
    }

    /**
     * instance is set right after super.onCreate because the progress dialog and the dynamic
     * builders use it as their Context. setContentView must come before the findViewById calls.
     * Provisioning is started in the background unless AutoProvisionThread is already running.
     */
    public void onCreate(Bundle savedInstanceState)
    {
    	try
    	{
    		super.onCreate(savedInstanceState);
            instance = this;
			// This flag is true while the screen is created, restarted or resumed, and false after
			// onPause, onStop and onDestroy.
			PhoneService.isWebRtcEnabled = true;
            CommonGui.getInstance();
			CommonGui.setWindowFeatures(this);
    		CommonGui.getInstance().setCurrentTheme(this, "");
    		setContentView(R.layout.new_user_reg);
			CommonGui.setActivityScreenOrientation(this);
			CommonGui.getInstance().setLogoActionbar(this);
            CommonGui.getInstance().log(5, "EVENT, newusereg created");
            PhoneService.isSipStackRestartPending=true;
            if (!AutoProvisionThread.started)
    			new AutoProvisionThread(null, true).start();

			TextView usernameTxt = (TextView) findViewById(R.id.username_label);
			TextView passwordTxt = (TextView) findViewById(R.id.password_label);
			TextView customDidTxt = (TextView) findViewById(R.id.customdid_label);
			TextView emailTxt = (TextView) findViewById(R.id.email_label);
			TextView fullNameTxt = (TextView) findViewById(R.id.full_name_label);
			TextView phoneNumberTxt = (TextView) findViewById(R.id.phone_number_label);
			TextView addressTxt = (TextView) findViewById(R.id.address_label);
			TextView pictureTxt = (TextView) findViewById(R.id.picture_label);
			TextView countryTxt = (TextView) findViewById(R.id.country_label);
			TextView birthdayTxt = (TextView) findViewById(R.id.birthday_label);
			TextView genderTxt = (TextView) findViewById(R.id.gender_label);
			TextView forgotPasswordQuestionTxt = (TextView) findViewById(R.id.forgotpasswordquestion_label);
			TextView forgotPasswordAnswerTxt = (TextView) findViewById(R.id.forgotpasswordanswer_label);
            privacyPolicyCheckBox = (CheckBox) findViewById(R.id.privacy_policy);

			usernameLabelLayout = (LinearLayout) findViewById(R.id.layout_username_label);
			usernameLayout = (LinearLayout) findViewById(R.id.layout_username);
			passwordLabelLayout = (LinearLayout) findViewById(R.id.layout_password_label);
			passwordLayout = (LinearLayout) findViewById(R.id.layout_password);
			customDidLabelLayout = (LinearLayout) findViewById(R.id.layout_customdid_label);
			customDidEdit = (EditText)findViewById(R.id.customdid);
			customDidSpinner = (Spinner)findViewById(R.id.customdid_spinner);
			emailLabelLayout = (LinearLayout) findViewById(R.id.layout_email_label);
			emailLayout = (LinearLayout) findViewById(R.id.layout_email);
			fullNameLabelLayout = (LinearLayout) findViewById(R.id.layout_fullname_label);
			fullNameLayout = (LinearLayout) findViewById(R.id.layout_fullname);
			phoneNrLabelLayout = (LinearLayout) findViewById(R.id.layout_phonenr_label);
			phoneNrLayout = (LinearLayout) findViewById(R.id.layout_phonenr);
			addressLabelLayout = (LinearLayout) findViewById(R.id.layout_address_label);
			addressLayout = (LinearLayout) findViewById(R.id.layout_address);
			pictureLabelLayout = (LinearLayout) findViewById(R.id.layout_picture_label);
			pictureLayout = (LinearLayout) findViewById(R.id.layout_picture);
			countryLabelLayout = (LinearLayout) findViewById(R.id.layout_country_label);
			countryLayout = (LinearLayout) findViewById(R.id.layout_country);
			birthdayLabelLayout = (LinearLayout) findViewById(R.id.layout_birthday_label);
			birthdayLayout = (LinearLayout) findViewById(R.id.layout_birthday);
			genderLabelLayout = (LinearLayout) findViewById(R.id.layout_gender_label);
			genderLayout = (LinearLayout) findViewById(R.id.layout_gender);
			forgotPasswordQuestionLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion_label);
			forgotPasswordQuestionLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion);
			forgotPasswordAnswerLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer_label);
			forgotPasswordAnswerLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer);
            privacyPolicyLayout = (LinearLayout) findViewById(R.id.layout_privacy_policy);
            formContentLayout = (LinearLayout) findViewById(R.id.form_content_layout);

			// The saved registration template. Its tokens decide which fixed rows are shown, and
			// the create handler later fills the same tokens with values.
			String url = CommonGui.getInstance().getParameter("new_user_reg_uri");

            // Dynamic mode. When a country-list URI longer than 4 characters exists, the country
            // list is requested first and the form fields 3.5 seconds later, so the select
            // spinners can be filled with country names. The order rests on that delay alone, not
            // on the country answer having arrived.
            if(PhoneCore.newUserFormFieldsUri!=null && PhoneCore.newUserFormFieldsUri.length()>0) {
            	if(PhoneCore.newUserCountryListUri!=null && PhoneCore.newUserCountryListUri.length()>4) {
            		progressDialog = ProgressDialog.show(instance, 
    						"", instance.getResources().getString(R.string.loading));
            		CommonGui.getInstance().parseUri(PhoneCore.newUserCountryListUri,"","","","","get_new_user_countrylist");
            		Handler handler = new Handler();
    				handler.postDelayed(new Runnable() {
    				    public void run() {
    				    	try
    				    	{
    				    		CommonGui.getInstance().parseUri(PhoneCore.newUserFormFieldsUri,"","","","","get_new_user_form_fields");
    				    		if(progressDialog!=null) {
                    				progressDialog.dismiss();
                    				progressDialog = null;
                    			}
    				    	}
    		                catch (Throwable t)
    		            	{
    		                    CommonGui.getInstance().logError(2, "newuser create inner run", t);
    		            	}
    				    }
    				}, 3500);
            	} else {
            		CommonGui.getInstance().parseUri(PhoneCore.newUserFormFieldsUri,"","","","","get_new_user_form_fields");
            	}
            } else {
	            // For brandId 57 the username, password and full-name rows are shown whatever the
	            // template contains.
	            if(PhoneCore.brandId == 57)
				{
					usernameLabelLayout.setVisibility(View.VISIBLE);
					usernameLayout.setVisibility(View.VISIBLE);
					passwordLabelLayout.setVisibility(View.VISIBLE);
					passwordLayout.setVisibility(View.VISIBLE);
					fullNameLabelLayout.setVisibility(View.VISIBLE);
					fullNameLayout.setVisibility(View.VISIBLE);
				}
	
				if(url!=null && url.length() > 0)
				{
					// Tokens are found by substring. "USERNAME" contains "NAME", so the full-name
					// row needs "=NAME": "...?u=USERNAME&n=NAME" shows both rows, while
					// "...?u=USERNAME" shows only the username row. "PASSWORD" also occurs inside
					// the forgot-password tokens, so either of those tokens also shows the
					// password row.
					if(url.indexOf("USERNAME")>=0)
					{
						usernameLabelLayout.setVisibility(View.VISIBLE);
						usernameLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("PASSWORD")>=0)
					{
						passwordLabelLayout.setVisibility(View.VISIBLE);
						passwordLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("MAIL")>=0)
					{
						emailLabelLayout.setVisibility(View.VISIBLE);
						emailLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("=NAME")>=0)
					{
						fullNameLabelLayout.setVisibility(View.VISIBLE);
						fullNameLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("PHONE")>=0)
					{
						phoneNrLabelLayout.setVisibility(View.VISIBLE);
						phoneNrLayout.setVisibility(View.VISIBLE);
					}
					// A SIM number longer than one character hides the phone row even when the
					// template asks for it. The create handler then uses the SIM number when the
					// phone number is empty.
					if(getSimNumber().length() > 1)
					{
						phoneNrLabelLayout.setVisibility(View.GONE);
						phoneNrLayout.setVisibility(View.GONE);
					}
					if(url.indexOf("ADDRESS")>=0)
					{
						addressLabelLayout.setVisibility(View.VISIBLE);
						addressLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("COUNTRY")>=0)
					{
						countryLabelLayout.setVisibility(View.VISIBLE);
						countryLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("BIRTHDAY")>=0)
					{
						birthdayLabelLayout.setVisibility(View.VISIBLE);
						birthdayLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("GENDER")>=0)
					{
						genderLabelLayout.setVisibility(View.VISIBLE);
						genderLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("FORGOTPASSWORDQUESTION")>=0)
					{
						forgotPasswordQuestionLabelLayout.setVisibility(View.VISIBLE);
						forgotPasswordQuestionLayout.setVisibility(View.VISIBLE);
					}
					if(url.indexOf("FORGOTPASSWORDANSWER")>=0)
					{
						forgotPasswordAnswerLabelLayout.setVisibility(View.VISIBLE);
						forgotPasswordAnswerLayout.setVisibility(View.VISIBLE);
					}
	
					if(PhoneCore.newUserDidUri != null)
					{
						int len = PhoneCore.newUserDidUri.length();
					}
					// The picture row appears only when PhoneCore.pictureEmail is longer than 2
					// characters, since the photo is sent to that address.
					if(PhoneCore.pictureEmail != null && PhoneCore.pictureEmail.length() > 2)
					{
						pictureLabelLayout.setVisibility(View.VISIBLE);
						pictureLayout.setVisibility(View.VISIBLE);
					}
				}
	        }

            // A non-empty privacy_policy_uri string shows the policy row with an HTML link.
            // LinkMovementMethod makes the link respond to taps. The create handler then refuses
            // to continue until the checkbox is ticked.
            String privacyPolicyURL = getResources().getString(R.string.privacy_policy_uri).trim();
            if(privacyPolicyURL!=null && privacyPolicyURL.length()>0) {
            	privacyPolicyLayout.setVisibility(View.VISIBLE);
            	String privacyPolicyHyperlink="<a href=\""+privacyPolicyURL+"\">"+
                        getResources().getString(R.string.privacy_policy)+"</a>";
            	TextView t = (TextView) findViewById(R.id.privacy_policy_label);
            	t.setMovementMethod(LinkMovementMethod.getInstance());
            	((TextView) findViewById(R.id.privacy_policy_label)).setText(Html.fromHtml(privacyPolicyHyperlink));
            }

			Button createButton = (Button) findViewById(R.id.create);
			CommonGui.getInstance().setButtonSelector(this, createButton);

			Button cancelButton = (Button) findViewById(R.id.cancel);
			CommonGui.getInstance().setButtonSelector(this, cancelButton);

			Button pictureButton = (Button) findViewById(R.id.picture);
			CommonGui.getInstance().setButtonSelector(this, pictureButton);
			
			// The asterisk marks the password and custom number labels as required, matching the
			// checks in the create handler.
			passwordTxt.setText("*" + getResources().getString(R.string.password));
			customDidTxt.setText("*" + getResources().getString(R.string.customdid));
			emailTxt.setText(getResources().getString(R.string.email));
			fullNameTxt.setText(getResources().getString(R.string.full_name));
			phoneNumberTxt.setText(getResources().getString(R.string.phone_number));
			addressTxt.setText(getResources().getString(R.string.address));
			pictureTxt.setText(getResources().getString(R.string.picture));
			countryTxt.setText(getResources().getString(R.string.country));
			birthdayTxt.setText(getResources().getString(R.string.birthday));
			genderTxt.setText(getResources().getString(R.string.gender));
			forgotPasswordQuestionTxt.setText(getResources().getString(R.string.forgotpasswordquestion));
			forgotPasswordAnswerTxt.setText(getResources().getString(R.string.forgotpasswordanswer));

			usernameEdit = (EditText) findViewById(R.id.username);
			passwordEdit = (EditText) findViewById(R.id.password);
			emailEdit = (EditText) findViewById(R.id.email);
			fullNameEdit = (EditText) findViewById(R.id.full_name);
			phoneNumberEdit = (EditText) findViewById(R.id.phone_number);
			addressEdit = (EditText) findViewById(R.id.address);
			countryEdit = (EditText) findViewById(R.id.country);
			birthdayEdit = (EditText) findViewById(R.id.birthday);
			genderEdit = (EditText) findViewById(R.id.gender);
			forgotPasswordQuestionEdit = (EditText) findViewById(R.id.forgotpasswordquestion);
			forgotPasswordAnswerEdit = (EditText) findViewById(R.id.forgotpasswordanswer);

			// When SMS verification is configured, the username field is labelled and hinted as a
			// number, since it carries the phone number.
			if(PhoneCore.smsVerifyUri != null && PhoneCore.smsVerifyUri.length() > 0)
			{
				usernameTxt.setText("*" + getResources().getString
						(R.string.newuser_label_number));
				usernameEdit.setHint(getResources().getString
						(R.string.newuser_hint_number));
			}
			else
			{
				usernameTxt.setText("*" + getResources().getString(R.string.username));
			}

			// A SIM number longer than one character prefills the username; the brandId and
			// forceUniqueNewUsername rules below may then overwrite or lock it.
			String simNumberStr = getSimNumber();
			if(simNumberStr.length() > 1)
			{
				usernameEdit.setText(simNumberStr);
			}

			// For brandId 29 the username starts with the local country prefix instead. The
			// password label and box are made INVISIBLE, which keeps their space in the layout.
			if(PhoneCore.brandId == 29){
				usernameEdit.setText(CommonGui.getInstance().getCountryPrefixLocal());
				passwordTxt.setVisibility(View.INVISIBLE);
				passwordEdit.setVisibility(View.INVISIBLE);
			}
			
			// Mode 1 locks the username to the SIM number only when a SIM number exists (any
			// length above zero). Mode 2 falls back to the device id when there is no SIM number,
			// and locks the field in every case, even if both values are empty.
			if(PhoneCore.forceUniqueNewUsername == 1) {
				if(simNumberStr.length() > 0) {
					CommonGui.getInstance().log(3, "EVENT,newusereg onCreate (forceuniquenewusername = 1) SIM number found and set: "+simNumberStr);
					usernameEdit.setText(simNumberStr);
					usernameEdit.setEnabled(false);
				    usernameEdit.setKeyListener(null);
					usernameEdit.setFocusable(false);
					usernameEdit.setFocusableInTouchMode(false);
				}
			}
			else if(PhoneCore.forceUniqueNewUsername==2) {
					if(simNumberStr.length() <= 0) {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if(tm!=null) {
							simNumberStr = tm.getDeviceId();
						}
						
						if(simNumberStr!=null && simNumberStr.length()>0) {
							usernameEdit.setText(simNumberStr);
						}
					}
					CommonGui.getInstance().log(3, "EVENT,newusereg onCreate (forceuniquenewusername = 2) SIM number found and set: "+simNumberStr);
					usernameEdit.setEnabled(false);
				    usernameEdit.setKeyListener(null);
					usernameEdit.setFocusable(false);
					usernameEdit.setFocusableInTouchMode(false);
			}
			
			// The generated password comes from the SIP stack's generatePassword(11,14). A value
			// above 1 also makes the box read-only, and an SMS verification URI longer than 3
			// characters hides the text with the password transformation.
			if(PhoneCore.autoGenPassword > 0) {
				String password = PhoneService.getSipStack().generatePassword(11,14);
				CommonGui.getInstance().log(4, "EVENT, newusereg autogenpassword set");
				passwordEdit.setText(password);
				if(PhoneCore.autoGenPassword>1) {
					passwordEdit.setEnabled(false);
					passwordEdit.setFocusable(false);
				}
				if(PhoneCore.smsVerifyUri!=null && PhoneCore.smsVerifyUri.length()>3) {
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
			// Prefills the email from the "email" parameter, which a previous fixed-form create
			// click stores.
			if(CommonGui.getInstance().getParameter("email")!=null && CommonGui.getInstance().getParameter("email").length()>0) {
				emailEdit.setText(CommonGui.getInstance().getParameter("email"));
			}
			
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, newusereg onCreate create onclick");
                    NewUserReg newUserReg = NewUserReg.this;
                    try
                    {                    	
                    	// Dynamic path: the first loop reads and validates each field and stores
                    	// its value in slot 3. The second loop turns the fields into a query
                    	// string. The first failing field stops the whole click with a toast, and
                    	// nothing is sent.
                    	if(PhoneCore.newUserFormFieldsUri!=null && PhoneCore.newUserFormFieldsUri.length()>0) {
                     	    for(int i=0;i<formFields.size();i++) 
                     	    {
                     	        String cName = "";
                     	        String cDisplayName = "";
                     	        String cType = "";
                     	        String cValidation = "";
                     	        String mandantoryStr = "";
                     	        
                     	        String cValue = "";
                     	        List<String> field = formFields.get(i);
                     	        
                     	        if(field!=null && field.size()>=4) 
                     	        {
                     	        	cName = field.get(0);
                     	        	cDisplayName = field.get(1);
                     	        	mandantoryStr = field.get(4);
                     	        	cValidation = field.get(5);
                     	        	cType = field.get(2);
                     	        	
                     	        	// Types other than text, email and select get no view; they
                     	        	// keep the value that stood in slot 3.
                     	        	if(cType!=null && cType.trim().length()>0 && !cType.equalsIgnoreCase("text") && !cType.equalsIgnoreCase("email"))
                     				{
                     	        		if(cType.equalsIgnoreCase("select"))
                     					{
                     	        			// The spinner is found by the same i+1000 id
                     	        			// populateDynamicFields gave it. For brandId 50 the
                     	        			// shown name is swapped for its code, so "France" is
                     	        			// sent as "FR". The blank first entry is skipped by
                     	        			// the length check and stays empty, which then trips
                     	        			// the mandatory test.
                     	        			Spinner spinner = (Spinner) newUserReg.findViewById(i+1000);
                     	        			String spinnerValue = spinner.getSelectedItem().toString();
                     	        			if(PhoneCore.brandId == 50) 
                     	        			{
	                     	        			for(int i2=0;i2<countryNames.size();i2++) 
	                     	        			{
	                     	        				if(countryNames.get(i2)!=null && countryNames.get(i2).length()>0 && countryNames.get(i2).equals(spinnerValue)) 
	                     	        				{
	                     	        					spinnerValue = countryCodes.get(i2);
	                     	        					break;
	                     	        				}
	                     	        			}
                     	        			}
                     	        			cValue = spinnerValue;
                     					}
                     	        		else
                     	        		{
                     	        			cValue = field.get(3);
                     	        		}
                     				}
                     	        	else 
                     	        	{
                     	        		// Text, email and blank-type fields were built as EditText
                     	        		// with id i+1000, so the cast matches what
                     	        		// populateDynamicFields created.
                     	        		EditText editText = (EditText) newUserReg.findViewById(i+1000);
                     	        		cValue = editText.getText().toString();
                     	        	}
                     	        	
                     	        	if(cValue==null)
                     	        	{
                     	        		cValue = "";
                     	        	}
                     	        	cValue = cValue.trim();
                     	        	
                     	        	// Uses the same "yes"/"true"/"1" substring rule as the label
                     	        	// asterisk. An empty mandatory field shows "please enter" text
                     	        	// followed by the field's display name, then stops.
                     	        	if(cValue.length()<=0 && mandantoryStr!=null && mandantoryStr.length()>0) 
	            					{
	            						mandantoryStr = mandantoryStr.toLowerCase();
	            						if(mandantoryStr.indexOf("yes")>=0 || mandantoryStr.indexOf("true")>=0 || mandantoryStr.indexOf("1")>=0)
	            						{
	            							Toast toast = Toast.makeText(newUserReg, 
                        							getResources().getString(R.string.newuser_pleaseenter)+" "+cDisplayName, Toast.LENGTH_LONG);
                							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                							toast.show();
                							return;
	            						}
	            					}
                     	        	if(cValue.length()>0 && cValidation!=null && cValidation.length()>0) 
	            					{
	            						cValidation = cValidation.toLowerCase();
	            						if(cValidation.indexOf("yes")>=0 || cValidation.indexOf("true")>=0 || cValidation.indexOf("1")>=0
	            								|| cValidation.indexOf("mail")>=0)
	            						{
	            							boolean valid = false;
	            							if(cValidation.indexOf("mail")>=0 || cName.indexOf("mail")>=0) 
	            							{
	            								if(cValue.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) 
		            							{
		            								valid = true;
		            							}
	            							}
	            							else if(cValidation.indexOf("user")>=0 || cName.indexOf("user")>=0
	            									|| cValidation.indexOf("password")>=0 || cName.indexOf("password")>=0) 
	            							{
	            								if(cValue.matches("^[A-Za-z0-9_-]{2,40}$")) 
		            							{
		            								valid = true;
		            							}
	            							}
	            							else
	            							{
	            								valid = true;
	            							}
	            							
	            							if(!valid) 
	            							{
	            								Toast toast = Toast.makeText(newUserReg, 
                        							getResources().getString(R.string.newuser_invalid)+" "+cDisplayName, Toast.LENGTH_LONG);
                								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                								toast.show();
                								return;
	            							}
	            						}
	            					}
                     	        	
                     	        	// The trimmed entry replaces the default in slot 3, and the
                     	        	// query loop below reads it from there.
                     	        	field.set(3, cValue);
                     	        	formFields.set(i, field);		            			
                     	        }
                     	    }
                        	
                        	String postParams = "";
                        	
                        	for(int i=0;i<formFields.size();i++) 
		                    {
                        		
                        		List<String> field = formFields.get(i);
                        		String key = "";
                        		String value = "";
                        		
                        		if(field!=null && field.size()>=4) 
                        		{
                        			key = field.get(0);
                        			value = field.get(3);
                        			
                        			if(key!=null && key.length()>0 && value!=null && value.length()>0) 
                        			{
                        				if(postParams.length()>0) 
                        				{
                        					postParams+="&";
                        				}
                        				value = URLEncoder.encode(value);
                        				postParams+=key+"="+value;
                        			}
                        		}
		                    }

                        	// For brandId 50, device details, "dialer=android" and the local IP
                        	// are appended. The version, make and model text is inserted without
                        	// URL encoding, for example
                        	// "&device=version_name:1.2-version_code:12-os_version:30-make:...-model:...".
                        	if(PhoneCore.brandId == 50) {
                        		String newPostParams = postParams;
                        		String versionName = CommonGui.getInstance().getVersionName();
        					    String versionCode = "" + CommonGui.getInstance().getVersionCode();
        					    String osVersion = Integer.toString(CommonGui.getApiLevel());
        					    String make = Build.MANUFACTURER;
        					    String model = Build.MODEL;
        					    newPostParams+="&device=version_name:"+versionName+
        					    		"-version_code:"+versionCode+"-os_version:"+osVersion
        					    		+"-make:"+make+"-model:"+model;
        					    newPostParams+="&dialer=android";
        					    String local_ip = "" + CommonGui.getInstance().getLocalIpAddress();
        					    newPostParams+="&client_ip="+local_ip;
        					    postParams=newPostParams;
                        	}
                        	
                        	String uri = PhoneCore.newUserUri;
                        	
                        	// PhoneCore.newUserUri must contain [DYNAMIC_PARAMS]. If a '?' appears
                        	// after the first character, the parameters go in as they are:
                        	// "reg?x=1&[DYNAMIC_PARAMS]" becomes "reg?x=1&email=...". Otherwise
                        	// they get a '?' prefix: "reg[DYNAMIC_PARAMS]" becomes
                        	// "reg?email=...".
                        	uri = uri.replace("[DYNAMIC_PARAMS]", (uri.indexOf("?")>0)?(postParams):("?"+postParams));
                        	// The answer comes back to handleHttpResponse under "newuser_dynamic",
                        	// which saves the returned login and closes the screen.
                        	CommonGui.getInstance().parseUri(uri,"","","","","newuser_dynamic");
                            return;
                    	} else {
                    		// Fixed path: all boxes are copied into the statics, whether or not
                    		// their rows are visible; visibility only decides which values are
                    		// checked.
                    		username = usernameEdit.getText().toString().trim();
	                        password = passwordEdit.getText().toString().trim();
	                        email = emailEdit.getText().toString().trim();
	                        fullName = fullNameEdit.getText().toString().trim();
	                        phoneNumber = phoneNumberEdit.getText().toString().trim();
	                        address = addressEdit.getText().toString().trim();
	                        country = countryEdit.getText().toString().trim();
	                        birthday = birthdayEdit.getText().toString().trim();
	                        gender = genderEdit.getText().toString().trim();
	                        forgotPasswordQuestion = forgotPasswordQuestionEdit.getText().toString().trim();
	                        forgotPasswordAnswer = forgotPasswordAnswerEdit.getText().toString().trim();
	
	                        // A visible custom number replaces the typed phone number. The spinner
	                        // is checked second, so it wins if both are visible.
	                        if(customDidEdit.getVisibility()==View.VISIBLE) {
	                        	phoneNumber = customDidEdit.getText().toString().trim();
	                        }
	                        if(customDidSpinner.getVisibility()==View.VISIBLE) {
	                        	String didStr = customDidSpinner.getSelectedItem().toString().trim();
	                        	phoneNumber = didStr;
	                        }
	                        
	                        // Checked only when the row is visible: the username must be
	                        // non-empty, at least 4 characters long, and made of A-Z, a-z, 0-9,
	                        // '_' or '-' up to 120 characters. "ab_1" passes, "abc" fails the
	                        // length test and "ab.c" fails the pattern.
	                        if(usernameLayout.getVisibility() == View.VISIBLE)
	                        {
	                            if (username == null || username.length() <= 0) {
	                            	Toast toast = Toast.makeText(newUserReg, 
	        							getResources().getString(R.string.err_msg_4), Toast.LENGTH_LONG);
	    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    							toast.show();
	                                return;
	                            }
	                            if (username.length() < 4) {
	                            	Toast toast = Toast.makeText(newUserReg, 
	        							getResources().getString(R.string.err_msg_9)+" "+Integer.toString(4), Toast.LENGTH_LONG);
	    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    							toast.show();
	                                return;
	                            }
	                            if (!username.matches("^[A-Za-z0-9_-]{2,120}$")) {
	                            	Toast toast = Toast.makeText(newUserReg, 
	        							getResources().getString(R.string.err_msg_10), Toast.LENGTH_LONG);
	    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    							toast.show();
	                                return;
	                            }
	                        }
	                        
	                        // Same three checks and the same limits as the username, each with its
	                        // own message.
	                        if(passwordLayout.getVisibility() == View.VISIBLE)
	                        {
	                            if (password == null || password.length() <= 0) {
	                            	Toast toast = Toast.makeText(newUserReg, 
	        							getResources().getString(R.string.err_msg_5), Toast.LENGTH_LONG);
	    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    							toast.show();
	                                return;
	                            }
	                            if (password.length() < 4) {
	                            	Toast toast = Toast.makeText(newUserReg, 
	        							getResources().getString(R.string.err_msg_11)+" "+Integer.toString(4), Toast.LENGTH_LONG);
	    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    							toast.show();
	                                return;
	                            }
	                            if (!password.matches("^[A-Za-z0-9_-]{2,120}$")) {
	                            	Toast toast = Toast.makeText(newUserReg, 
	        							getResources().getString(R.string.err_msg_12), Toast.LENGTH_LONG);
	    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    							toast.show();
	                                return;
	                            }
	                        }
	                        // A custom number must be 3 to 25 digits or '+' characters, so
	                        // "+4930123" passes and "030-123" does not.
	                        if(customDidEdit.getVisibility()==View.VISIBLE || customDidSpinner.getVisibility()==View.VISIBLE) {
	                        	if(phoneNumber == null || phoneNumber.length() <= 0 ||
		                    			!phoneNumber.matches("^[0-9+]{3,25}$")) {
		                    		Toast toast = Toast.makeText(newUserReg, 
		        							getResources().getString(R.string.err_msg_15), Toast.LENGTH_LONG);
		    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    							toast.show();
		    							return;
		                    	}
	                        }
	                        // Email is optional; it is matched against the pattern only when
	                        // something was typed.
	                        if (emailLayout.getVisibility() == View.VISIBLE && email != null && email.length() > 0) {
	                            if (!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
	                            	Toast toast = Toast.makeText(newUserReg, 
	        							getResources().getString(R.string.err_msg_8), Toast.LENGTH_LONG);
	    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    							toast.show();
	                                return;
	                            }
	                        }
	                        if (fullNameLayout.getVisibility() == View.VISIBLE && fullName == null) {
	                            fullName = "";
	                        }
	                        // On the visible phone row, an empty or malformed phone number is
	                        // cleared instead of rejected.
	                        if (phoneNrLayout.getVisibility() == View.VISIBLE && (phoneNumber == null || phoneNumber.length() <= 0 ||
	                    			!phoneNumber.matches("^[0-9+]{3,25}$"))) {
	                    		phoneNumber = "";
	                    	}
	                    	if (getSimNumber().length() > 1) {
	                    		if(phoneNumber == null || phoneNumber.length() <= 0)
	                    		{
	                    			// The SIM number stands in for the empty phone number when
	                    			// requestUri is built from the template further down.
	                    			phoneNumber = getSimNumber();
	                    		}
	                    	}
	                        if (addressLayout.getVisibility() == View.VISIBLE) {
	                        	if(address != null && address.length() > 0)
	                        	{
	                        		// The address is limited to 240 characters and to letters,
	                        		// digits, space and . , ; - . The words are rejoined with
	                        		// spaces here, and the URLEncoder call below encodes each
	                        		// space. For example "1 Main St" becomes "1+Main+St".
	                        		if(address.length() <= 240)
	                        		{
		                        		boolean valid = true;
		                        		for(int x=0; x < address.length();x++)
		                        		{
		                        			char cA = address.charAt(x);
		                        			if(!Character.isDigit(cA) 
		                        					&& !Character.isLetter(cA) 
		                        					&& cA!=' '
		                        					&& cA!='.'
		                        					&& cA!=','
		                        					&& cA!=';'
		                        					&& cA!='-')
		                        			{
		                        				valid = false;
		                        				break;
		                        			}
		                        		}
		                        		if(valid)
		                        		{
		                        			String addressString = "";
		                        			// split(" ") keeps empty pieces between repeated
		                        			// spaces, so "1  Main" splits into ["1","","Main"] and
		                        			// is rejoined as "1  Main", keeping both spaces.
		                        			String [] addressSpiltArray = address.split(" ");
		                        			for(int x = 0; x < addressSpiltArray.length; x++) 
		                        			{
		                        				addressSpiltArray[x] = addressSpiltArray[x].trim();
		                        			}
		                        			// split(" ") on a string that starts with a space
		                        			// yields a leading empty element, so the result begins
		                        			// with a space.
		                        			addressString = addressSpiltArray[0];
		                        			for(int x = 1; x < addressSpiltArray.length; x++) 
		                        			{
		                        				addressString += " "+addressSpiltArray[x].trim();
		                        			}
		                        			address = addressString;
		                        		}
		                        		else
		                        		{
		                        			Toast toast = Toast.makeText(newUserReg, 
		        									getResources().getString(R.string.err_msg_16), Toast.LENGTH_LONG);
		    								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    								toast.show();
		    								return;
		                        		}
	                        		}
	                        		else
	                        		{
	                        			Toast toast = Toast.makeText(newUserReg, 
	        									getResources().getString(R.string.err_msg_16), Toast.LENGTH_LONG);
	    								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    								toast.show();
	    								return;
	                        		}
	                        	}
	                        	else
	                        	{
	                        		// A visible but empty address row gives an empty value for the
	                        		// template.
	                        		address = "";	
	                        	}
	                        }
	                        if (countryLayout.getVisibility() == View.VISIBLE && country == null) {
	                            country = "";
	                        }
	                        if (birthdayLayout.getVisibility() == View.VISIBLE && birthday == null) {
	                            birthday = "";
	                        }
	                        if (genderLayout.getVisibility() == View.VISIBLE && gender == null) {
	                            gender = "";
	                        }
	                        if (forgotPasswordQuestionLayout.getVisibility() == View.VISIBLE && forgotPasswordQuestion == null) {
	                            forgotPasswordQuestion = "";
	                        }
	                        if (forgotPasswordAnswerLayout.getVisibility() == View.VISIBLE && forgotPasswordAnswer == null) {
	                            forgotPasswordAnswer = "";
	                        }
	                        // With the policy row visible, nothing is sent until the checkbox is
	                        // ticked.
	                        if (privacyPolicyLayout.getVisibility() == View.VISIBLE && !privacyPolicyCheckBox.isChecked()) {
	                        	Toast toast = Toast.makeText(newUserReg, 
	        							getResources().getString(R.string.err_msg_privacy_policy), Toast.LENGTH_LONG);
	    							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    							toast.show();
	                            return;
	                        }
	
	                        // The template is read again; a leading "*" in it is removed before
	                        // the tokens are replaced.
	                        String url = CommonGui.getInstance().getParameter("new_user_reg_uri");
	                        String url2 = url.trim();
	                        if(url2.indexOf("*")==0) {
	                        	url = url.substring(1);
	                        }
	                        // From here on fullName, phoneNumber and the other static fields hold
	                        // URL-encoded text; "displayname" below is saved from the raw copy.
	                        String rawFullName = fullName;
	                        fullName = URLEncoder.encode(fullName);
	                        phoneNumber = URLEncoder.encode(phoneNumber);
	                        address = URLEncoder.encode(address);
	                        country = URLEncoder.encode(country);
	                        birthday = URLEncoder.encode(birthday);
	                        gender = URLEncoder.encode(gender);
	                        forgotPasswordQuestion = URLEncoder.encode(forgotPasswordQuestion);
	                        forgotPasswordAnswer = URLEncoder.encode(forgotPasswordAnswer);
	
	                        String encodedUsername = URLEncoder.encode(username);
	                        String encodedPassword = URLEncoder.encode(password);
	                        String encodedEmail = URLEncoder.encode(email);

	                        // Order matters here. Bracketed tokens go before bare ones, or
	                        // "[USERNAME]" would become "[value]". The forgot-password tokens go
	                        // before PASSWORD, since "FORGOTPASSWORDQUESTION" contains "PASSWORD"
	                        // and would otherwise become "FORGOT<password>QUESTION". USERNAME goes
	                        // before NAME for the same reason.
	                        requestUri = url.replace("[USERNAME]", encodedUsername);
	                        requestUri = requestUri.replace("USERNAME", encodedUsername);
	                        
	                        requestUri = requestUri.replace("FORGOTPASSWORDQUESTION", forgotPasswordQuestion);
	                        requestUri = requestUri.replace("FORGOTPASSWORDANSWER", forgotPasswordAnswer);
	                        requestUri = requestUri.replace("[PASSWORD]", encodedPassword);
	                        requestUri = requestUri.replace("PASSWORD", encodedPassword);
	                        
	                        requestUri = requestUri.replace("[MAIL]", encodedEmail);
	                        requestUri = requestUri.replace("MAIL", encodedEmail);
	                        requestUri = requestUri.replace("[NAME]", fullName);
	                        requestUri = requestUri.replace("NAME", fullName);
	                        requestUri = requestUri.replace("[PHONE]", phoneNumber);
	                        requestUri = requestUri.replace("PHONE", phoneNumber);
	                        requestUri = requestUri.replace("[ADDRESS]", address);
	                        requestUri = requestUri.replace("ADDRESS", address);
	                        requestUri = requestUri.replace("COUNTRY", country);
	                        requestUri = requestUri.replace("BIRTHDAY", birthday);
	                        requestUri = requestUri.replace("GENDER", gender);
	                        // DEVICEID takes the SIP stack's device id, inserted without URL
	                        // encoding.
	                        requestUri = requestUri.replace("DEVICEID", PhoneService.getSipStack().getDeviceId());
	                        
	                        // For brandId 38, the [CREDIT] token gets the fixed value "0.1".
	                        if(PhoneCore.brandId == 38)
	        					requestUri = requestUri.replace("[CREDIT]", "0.1");
	                        
	                        // The email is saved raw, which is what onCreate prefills next time.
	                        // The display name is saved from the unencoded copy whenever the
	                        // encoded name is non-empty.
	                        if(email!=null && email.length()>0) 
	                        {
	                        	CommonGui.getInstance().saveParameter("email",email);
	                        }
	                        if(fullName!=null && fullName.length()>0) 
	                        {
	                        	CommonGui.getInstance().saveParameter("displayname",rawFullName);
	                        }
	                        
	                        // Without SMS verification the SIP credentials are saved now. With it,
	                        // they are not saved here; they go to SmsCodeVerify through
	                        // threadHandler instead.
	                        if(PhoneCore.smsVerifyUri == null || PhoneCore.smsVerifyUri.length() < 3)
	                        {
			                    if(username!=null && username.length()>0) 
			                    {
			                    	CommonGui.getInstance().saveParameter("sipusername",username);
			                    }
			                    if(password!=null && password.length()>0) 
			                    {
			                    	CommonGui.getInstance().saveParameter("password",password);
			                    }
	                        }
	                        if(PhoneCore.brandId == 57)
	        				{
	        					// For brandId 57 an XML-RPC createAccount call is appended to
	        					// PhoneCore.newUserUri. Its USERNAME and PASSWORD placeholders get
	        					// the raw, unencoded values. It is sent through parseUri with the
	        					// tag "newuser_sippy", and no worker thread is started on this
	        					// path.
	        					String uri = PhoneCore.newUserUri + "<?xml version=\"1.0\"?><methodCall><methodName>createAccount</methodName>" +
	        							"<params><param><value><struct>" +
	        							"<member><name>username</name><value><string>USERNAME</string></value></member>" +
	        							"<member><name>web_password</name><value><string>PASSWORD</string></value></member>" +
	        							"<member><name>authname</name><value><string>USERNAME</string></value></member>" +
	        							"<member><name>voip_password</name><value><string>PASSWORD</string></value></member>" +
	        							"<member><name>i_tariff</name><value><int>Nill</int></value></member>" +
	        							"</struct></value></param></params></methodCall>";
	        					uri = uri.replace("USERNAME", username);
	        					uri = uri.replace("PASSWORD", password);
	
	                            CommonGui.getInstance().log(4, "EVENT, NewUserReg uri sippy: "+maskPassword(uri));
	        					CommonGui.getInstance().parseUri(uri,"","","","","newuser_sippy");
	        					return;
	        				}
	                        else {
	                        	// Account creation runs on its own thread; its "finishactivity"
	                        	// action closes the screen once the answer arrives.
	                        	CreateUserThread createUserThread = new CreateUserThread();
	                            createUserThread.requestUri = requestUri;
	                            createUserThread.action = "finishactivity";
	                            createUserThread.start();

	                            // When a lock URI longer than 3 characters exists and a phone
	                            // number is known, a second thread requests it at the same time.
	                            // The phone number placed in the lock URI is the URL-encoded one,
	                            // and its "lockphonenumber" answer leaves the screen open.
	                            if(PhoneCore.lockPhoneNumberUri != null && PhoneCore.lockPhoneNumberUri.length() > 3) {
	                            	if(phoneNumber != null && phoneNumber.length() > 0) {
	                            		// The bracketed token is replaced first, then the bare one.
	                            		String lockNumberUri = PhoneCore.lockPhoneNumberUri.replace("[PHONE]", phoneNumber);
	                            		lockNumberUri = lockNumberUri.replace("PHONE", phoneNumber);
	                            		CreateUserThread lockNumberThread = new CreateUserThread();
	                            		lockNumberThread.requestUri = lockNumberUri;
	                            		lockNumberThread.action = "lockphonenumber";
	                            		lockNumberThread.start();
	                            	}
			                    }
	                        }
	                        
	                		// Settings.StartResultTimer is started only when a Settings screen
	                		// exists.
	                		if(Settings.instance!=null) {
	                			Settings.instance.StartResultTimer();
	                		}

	                        // Logged after the threads start, with the password masked.
	                        CommonGui.getInstance().log(4, "EVENT, NewUserReg uri: "+maskPassword(requestUri));
                    	}
                    }
                    catch (Throwable t)
                	{
                        CommonGui.getInstance().logError(2, "newusereg create", t);
                	}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // For brandId 56, cancelling also finishes the Settings screen if it exists;
                    // then this screen is closed.
                    if (PhoneCore.brandId == 56)
        			    if (Settings.instance != null)
        				    Settings.instance.finish();
                    finish();
                    CommonGui.getInstance().log(5, "EVENT, newusereg onCreate cancel onclick");
				}
			});
			
			final NewUserReg activity = this;
	
			// Shows a dialog that cannot be cancelled and has only an OK button. OK asks a camera
			// app to write its photo to the file from createImageFile, using request code 199,
			// which onActivityResult handles.
			pictureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
					    try
					    {
					    	// set the message to display
					    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					    	builder.setMessage(activity.getResources().getString(R.string.picture_msg));
					    	builder.setCancelable(false);
					    	builder.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					    		public void onClick(DialogInterface dialog, int id) {
					    			dialog.cancel();
					
					    			imageFile = NewUserReg.createImageFile();
					    			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					    			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
					    			activity.startActivityForResult(intent, 199);
					    		}
					    	});
					
					    	AlertDialog alert = builder.create();
					    				    	
					    	alert.setTitle(activity.getResources().getString(R.string.picture));
					    	alert.setIcon(R.drawable.dropdown);
					    	alert.show();
					    }
		                catch (Throwable t)
		            	{
		                    CommonGui.getInstance().logError(2, "newusereg TakePicture", t);
		            	}
						
					}
			});
    	}
        catch (Throwable t)
    	{
            CommonGui.getInstance().logError(2, "newusereg create", t);
    	}
    }

    /**
     * instance is cleared here, so a later threadHandler message finds it null, and that error is
     * caught and logged.
     */
    protected void onDestroy() {
        try {
            super.onDestroy();
            instance = null;
			PhoneService.isWebRtcEnabled = false;
            CommonGui.getInstance().logMessage("EVENT, newusereg destroyed", 5);
        } catch (Throwable t) {
            CommonGui.getInstance().logError(2, "newusereg onDestroy", t);
        }
    }

    protected void onPause() {
    	try
    	{
			super.onPause();
			PhoneService.isWebRtcEnabled = false;
			CommonGui.getInstance().logMessage("EVENT, newusereg paused",5);
    	}
        catch (Throwable t)
    	{
            CommonGui.getInstance().logError(2, "newusereg onPause", t);
    	}
    }

    protected void onRestart() {
    	try
    	{
			super.onRestart();
			PhoneService.isWebRtcEnabled = true;
			CommonGui.getInstance().logMessage("EVENT, newusereg restarted",5);
    	}
        catch (Throwable t)
    	{
            CommonGui.getInstance().logError(2, "newusereg onRestart", t);
    	}
    }

    protected void onResume() {
    	try
    	{
			super.onResume();
			PhoneService.isWebRtcEnabled = true;
			CommonGui.getInstance().logMessage("EVENT, newusereg resumed",5);
			
	        // For brandId 53, the account-type dialog is shown on every resume, including a return
	        // from the camera or mail app. Standard replaces COUNT with "1" and premium with "3"
	        // in PhoneCore.newUserDidUri. The answer is handled under "newuserdid", which fills
	        // the custom number box or spinner.
	        if(PhoneCore.brandId == 53)
    	    {
            	try
            	{
					String chooseaccounttypeTitle = getResources().getString(R.string.choose_account_type_title);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    View layout = inflater.inflate(R.layout.adialog_account_type, (ViewGroup)this.findViewById(R.id.root_layout));
				    
				    Button buttonStandard = (Button)layout.findViewById(R.id.btn_standard);
				    CommonGui.getInstance().setButtonSelector(this, buttonStandard);
				    Button buttonPremium = (Button)layout.findViewById(R.id.btn_premium);
				    CommonGui.getInstance().setButtonSelector(this, buttonPremium);

				    buttonStandard.setText(R.string.btn_account_type_standard);
				    buttonPremium.setText(R.string.btn_account_type_premium);

				    builder.setView(layout);
				    final AlertDialog dialog = builder.create();
				    dialog.setTitle(chooseaccounttypeTitle);
				    dialog.setIcon(R.drawable.dropdown);
					dialog.show();
	                // Taps outside the dialog do not close it; the two buttons close it through
	                // dialog.cancel().
	                dialog.setCanceledOnTouchOutside(false);

					buttonStandard.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						    dialog.cancel();
	                        CommonGui.getInstance().log(5, "EVENT, newusereg ChooseAccountType standard onclick");
	                        String uri = PhoneCore.newUserDidUri.replace("COUNT", "1");
	                        CommonGui.getInstance().parseUri(uri,"","","","","newuserdid");
						}
					});
					
					buttonPremium.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							premiumAccount = true;
						    dialog.cancel();
	                        CommonGui.getInstance().log(5, "EVENT, newusereg ChooseAccountType premium onclick");
	                        String uri = PhoneCore.newUserDidUri.replace("COUNT", "3");
	                        CommonGui.getInstance().parseUri(uri,"","","","","newuserdid");
						}
					});
            	}
	            catch (Throwable t)
	        	{
	    			CommonGui.getInstance().logError(2, "newusereg ChooseAccountType", t);
	        	}
        	}
    	}
        catch (Throwable t)
    	{
            CommonGui.getInstance().logError(2, "newusereg onResume", t);
    	}
    }

    protected void onStop() {
    	try
    	{
			super.onStop();
			PhoneService.isWebRtcEnabled = false;
			CommonGui.getInstance().logMessage("EVENT, newusereg stopped",5);
    	}
        catch (Throwable t)
    	{
            CommonGui.getInstance().logError(2, "newusereg onStop", t);
    	}
    }
	
	/**
	 * Memory-trim events are forwarded to the running PhoneService with "newusereg" as the source
	 * tag.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		if(PhoneService.instance!=null)
		{
			PhoneService.instance.handleTrimMemory(level, "newusereg");
		}
	}
    
	
    /**
     * Each touch or key event on this screen records the current time in
     * PhoneService.lastScreenOnTime.
     */
    public void onUserInteraction() {
		try {
			PhoneService.lastScreenOnTime=PhoneCore.getCurrentTime();
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3,"newusereg onUserInteraction", t);
		}
	}
        
    
}
