/*
 * Shows either a short HTML text or a web page with an OK button or an accept/decline pair, all
 * set up from intent extras. The page is loaded with GET or with POST. In dialog (splash) mode the
 * window is full screen, Back is ignored and the activity finishes itself after 10 seconds.
 * Outside dialog mode with operating mode 50, a JavaScript bridge named HtmlViewer receives a
 * same-host page's HTML, pulls login and password tags from it, saves them as parameters and
 * closes the activity. The lifecycle callbacks set PhoneService.isWebPhoneRunning while the
 * service runs.
 */
package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class StartPage extends MyBaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy. The decline handler and the bridge use it to reach
	 * the live activity, so it is null once the activity is destroyed.
	 */
	public static StartPage instance = null;

	String url = "";
	String title = "";
	String text = "";
	
	/**
	 * A missing extra leaves -1 until onCreate runs. A non-numeric extra is logged and replaced by
	 * 0, which shows the OK button.
	 */
	int type = -1;	// 1: accept and decline buttons, any other value: OK button only
	
	/**
	 * True only when the "issplashscreen" extra is exactly the string "true". It turns off the
	 * options menu, the Back key and the JavaScript bridge.
	 */
	private boolean isDialog = false;

	/**
	 * Written on the UI thread in onPageStarted and read in showHTML, which WebView invokes on a
	 * different thread, hence volatile.
	 */
	private volatile String currentPageUrl = "";

	final int initialValue = 0;
	
	WebView webView = null;
	LinearLayout webLayout = null;
	LinearLayout titleLayout = null;
	TextView titleView = null;
	ScrollView textScroll = null;
	TextView textView = null;
	Button acceptButton = null;
	Button declineButton = null;

	Handler handler = new Handler();

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage onConfigurationChanged", e);
		}
	}	

	@Override
	@JavascriptInterface
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);

			instance = this;

			final StartPage activity = this;
			
			// Without extras nothing is set up. The else branch logs and finishes the activity.
			Bundle extras = getIntent().getExtras();
			if (extras !=null)
			{
				url = extras.getString("url");
				if (url == null) url = "";
				
				title = extras.getString("title");
				if (title == null) title = ""; 
				text = extras.getString("text");
				if (text == null) text = ""; 
				// dialog mode, as InternalBrowser's splash mode: no title, no back, closes itself
				isDialog = "true".equals(extras.getString("issplashscreen"));

				String typef = extras.getString("type");
				// Only strings accepted by CommonGui.isNumber reach parseIntFlag, with 0 as its
				// fallback value.
				if (typef != null && CommonGui.isNumber(typef))
				{
					type = CommonGui.parseIntFlag(typef, 0);
				}
				else
				{
					CommonGui.getInstance().log(2, "WARNING, startpage oncreate incorrect type: " + typef);
					type = 0;
				}
				
				if (isDialog)	// if we are in dialog mode
				{
			    	// Window features must be requested before setContentView, so this call comes
			    	// ahead of the layout inflation below.
			    	requestWindowFeature(Window.FEATURE_NO_TITLE);

		        	if (CommonGui.getApiLevel() > 10 && getActionBar() != null) 
					{
			    		getActionBar().setTitle("");
			    		getActionBar().setIcon(R.drawable.spacer);
		        	}
			    	
					// Before API 16 the legacy fullscreen window flag is used. From 16 on, the
					// system UI visibility flag is used and the action bar is hidden.
					if (CommonGui.getApiLevel() < 16)
					{
			    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					else
					{
			    		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			    		if (getActionBar() != null) getActionBar().hide();
					}

					CommonGui.getInstance().setCurrentTheme(this, "");
			    	setContentView(R.layout.start_page);
			    	CommonGui.setActivityScreenOrientation(this);

			    	// the dialog closes itself after 10 seconds
			    	new Handler().postDelayed(new Runnable() {
			             @Override
			             public void run() {
			            	 try
			            	 {
			            		 finish();
			            	 }
			            	 catch (Throwable e)
			            	 {
			            		 CommonGui.getInstance().log(2, "startpage create inner run", e);
			            	 }
			             }
			        }, 10000);
				}
				else
				{
					// The icon is replaced by a spacer when the string resource is "true" or when
					// PhoneCore.hideActionbarIcon is set.
					if (CommonGui.getApiLevel() > 10)	// if is Android 3.0+ 
					{
						if ((getResources().getString(R.string.actionbar_hide_icon) != null && getResources().getString(R.string.actionbar_hide_icon).equals("true"))
							|| PhoneCore.hideActionbarIcon)
						{
							if (CommonGui.getApiLevel() > 10)	// if is Android 3.0+ 
							{
								getActionBar().setIcon(R.drawable.spacer);
							}
						}
					}

					getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

					CommonGui.getInstance().setCurrentTheme(this, "");
			    	setContentView(R.layout.start_page);
			    	CommonGui.setActivityScreenOrientation(this);
			    	setTitleColor(Color.parseColor(CommonGui.getInstance().getStatusColor(this)));
			    	
					if (CommonGui.getApiLevel() > 0)
					{
						if (CommonGui.getApiLevel() < 11)
						{
							Window window = getWindow();
							View title = window.findViewById(android.R.id.title);
							title.getParent();
						}
					}					
			        
				}
			    
			    
				// Marks the web phone as running only while the service runs. onPause, onStop and
				// onDestroy clear the flag, and onResume and onRestart set it again.
				if (PhoneService.isServiceRunning) PhoneService.isWebPhoneRunning = true;

				webView = (WebView) findViewById(R.id.sp_webview);
				webLayout = (LinearLayout) findViewById(R.id.sp_layout_webview);
				titleLayout = (LinearLayout) findViewById(R.id.sp_layout_title);
				titleView = (TextView) findViewById(R.id.sp_title);
				textScroll = (ScrollView) findViewById(R.id.sp_layout_text);
				textView = (TextView) findViewById(R.id.sp_text);
				acceptButton = (Button) findViewById(R.id.btn_sp_accept);
		        CommonGui.getInstance().setButtonSelector(this, acceptButton);
				declineButton = (Button) findViewById(R.id.btn_sp_decline);
		        CommonGui.getInstance().setButtonSelector(this, declineButton);
		        
				// The title bar is shown only for a non-empty title.
				if (title.length() > 0)
				{
					titleLayout.setVisibility(View.VISIBLE);
					titleView.setText(title);
				}

				// Type 1 shows Accept and Decline. Every other value shows a single OK button and
				// hides Decline.
				if (type == 1)
				{
					acceptButton.setText(R.string.btn_accept);
					declineButton.setText(R.string.btn_decline);
					declineButton.setVisibility(View.VISIBLE);
				}
				else
				{
					acceptButton.setText(R.string.btn_ok);
					declineButton.setVisibility(View.GONE);
				}

		    	acceptButton.setOnClickListener(new Button.OnClickListener() {
		        	@Override
		            public void onClick(View v) {
		        		// Each accept adds one to a persisted counter, stored as a string. Reading
		        		// 0 from a fresh install makes it 1.
		        		int count = CommonGui.getInstance().getParameterInt("startpage_disp_count", 0);
		        		count++;
		        		CommonGui.getInstance().saveParameter("startpage_disp_count", Integer.toString(count));
		        		if (!isFinishing()) finish();
		        	}
		        });
		    	declineButton.setOnClickListener(new Button.OnClickListener() {
		        	@Override
		            public void onClick(View v) {
		    			// The activity finishes first, and then the static instance is passed to
		    			// handleExit.
		    			if (!isFinishing()) finish();

		    			CommonGui.getInstance().handleExit(instance, "StartPage");
		        	}
		        });
		        
		        
		        
		        
				// Text longer than five characters wins over any URL. For example, "Hello" (5
				// chars) falls through to the web branch, while "Hello!" is rendered as HTML with
				// a trailing line break.
				if (text.length() > 5) 
				{
					webLayout.setVisibility(View.GONE);
					textScroll.setVisibility(View.VISIBLE);
					textView.setText(Html.fromHtml(text +"<br>"));
				}		        
				else
				{
					// With an empty URL neither layout's visibility is changed here, but the
					// WebView is still configured below.
					if (url != null && url.length() > 0)
					{
						textScroll.setVisibility(View.GONE);
						webLayout.setVisibility(View.VISIBLE);
					}

			        webView.getSettings().setJavaScriptEnabled(true);
			        webView.getSettings().setSupportZoom(true);  
			        webView.getSettings().setBuiltInZoomControls(true);  

			        webView.setWebViewClient(new WebViewClient() {
			        	
			            @Override
			            public void onPageStarted (WebView view, String url, Bitmap favicon) {
			            	currentPageUrl = url;
			            	super.onPageStarted(view, url, favicon);
			            }

			            @Override
			            public void onPageFinished (WebView view, String url) {

			            	// The page HTML is requested only in mode 50 and only for a page whose
			            	// host matches the opening URL, compared case-insensitively.
			            	if (PhoneCore.operatingMode != 50 || !isTrustedPage(StartPage.this.url, url))
			            		return;

			            	CommonGui.getInstance().log(3, "EVENT, startpage onPageFinished url: " + url );
			            	// Runs script in the loaded page that passes the html element's inner
			            	// markup to the HtmlViewer bridge's showHTML.
			            	String javaCall = "javascript:"+
			            			"window.HtmlViewer.showHTML('&lt;html&gt;'+" +
			            			"document.getElementsByTagName('html')[0].innerHTML+'&lt;/html&gt;');";

							webView.loadUrl(javaCall);
			            }

			        	@Override
			            public void onReceivedError(WebView view, int errorCode,
			                    String description, String failingUrl) {
			            	// Load errors are logged with their code and failing URL, and the
			            	// description is shown as a centered toast.
			            	String message = "ERROR, " + description + "; errorCode = " + errorCode + "; " + "\n\r failingUrl = " + failingUrl;
			                CommonGui.getInstance().log(3,message);
			        		Toast notification = Toast.makeText(activity, description, Toast.LENGTH_SHORT);
			        		notification.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			        		notification.show();
			            }

			        });
				    
					if (url != null && url.length() > 0)
					{
						String curl;
						String cdata;
						// the data must be concatenated to URL, separated by [POST]
						if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) url = "http://" + url;
						int pos = url.indexOf("[POST]");
						if (pos > 0)
						{
							curl = url.substring(0, pos).trim();
							cdata = url.substring(pos + 6);
							if (cdata == null) cdata = ""; else cdata = cdata.trim();

							CommonGui.getInstance().log(4, "EVENT, startpage load url (POST): "  + curl + "  \r\n(POST DATA): " + cdata);

				            // The body is sent as the bytes of cdata in the platform default
				            // charset.
				            webView.postUrl(curl, cdata.getBytes());
						}
						else
						{
							CommonGui.getInstance().log(4, "EVENT, startpage load url (GET): " + url);

							webView.loadUrl(url);
						}
					}

					// The bridge is attached only outside dialog mode and only in operating mode
					// 50, which is the same mode onPageFinished requires before calling it.
					if (!isDialog)	// only in non-dialog mode is supported the javascript
					{
						if (PhoneCore.operatingMode == 50)
						{
				            CommonGui.getInstance().log(4,"EVENT, startpage Javascript interface added");
							webView.addJavascriptInterface(new HtmlBridge(this), "HtmlViewer");
						}
					}

				}

			}
			else
			{
				CommonGui.getInstance().log(2, "ERROR, startpage oncreate has no Intent extras");
				if (!isFinishing()) finish(); 
				
				return;
			}

		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage oncreate", e);
		}
	}

	/** A page the bridge may read: one on the host of the URL the browser was opened on. */
	static boolean isTrustedPage(String url, String pageUrl) {
		// A missing URL on either side returns false. A URL with no parsable host, for example one
		// without a scheme, also yields false because host is then null.
		if (pageUrl == null || url == null) return false;
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
	}
	
	final class HtmlBridge {
        private Context context;

        /**
         * The context is kept but not read in showHTML.
         */
        HtmlBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public final void showHTML(String html) {  // public method, this is accessed by Javascript, it is called back with the HTML content of the site
        	try
        	{
        		CommonGui.getInstance().log(3,"EVENT, startpage showHTML called");

            	// Repeats the mode and host check against the page most recently started, so HTML
            	// from a page on another host is dropped.
            	if (PhoneCore.operatingMode != 50 || !isTrustedPage(url, currentPageUrl))
            		return;

        		// At least two characters are needed, and the mode is checked again.
        		if (html != null && html.length() >= 2 && PhoneCore.operatingMode == 50)
        		{
        			CommonGui.getInstance().log(3, "EVENT, startpage showHTML content length: " + html.length() );
        			
        			String username = "", password = "";
		            int pos;
		            int length;
		            String str;

		            // Both opening tags must occur after index 0. A document that starts with
		            // "<login>" is therefore ignored.
		            if (html.indexOf("<login>") > 0 && html.indexOf("<password>") > 0)			
		            {
		            	pos = html.indexOf("<login>");
		            	if (pos > 0)
		            	{
		            		// 7 is the length of "<login>". Without a closing "</login>",
		            		// everything after the tag becomes the username.
		            		pos += 7;
		            		str = html.substring(pos);
		            		length = str.indexOf("</login>");
		            		if (length >= 0)
            				{
		            			str = str.substring(0, length);
            				}
		            		username = str;		            		
		            	}
		            	
		            	pos = html.indexOf("<password>");
		            	if (pos > 0)
		            	{
		            		// 10 is the length of "<password>". Without "</password>", the rest of
		            		// the HTML becomes the password.
		            		pos += 10;
		            		str = html.substring(pos);
		            		length = str.indexOf("</password>");
		            		if (length >= 0)
            				{
		            			str = str.substring(0, length);
            				}
		            		password = str;		            		
		            	}
		            	
		            	if (username == null) username = ""; // not needed here
		            	if (password == null) password = ""; // not needed here
		            	
		            	username = username.trim();
		            	password = password.trim();
		            	
			            // The password is masked in the log, and only the username is written.
			            CommonGui.getInstance().log(3, "EVENT, startpage showHTML username " + username + ", password: ***" );

		            	// add account
			        	if (username.length()> 1 && password.length() > 1)
			        	{
			        		CommonGui.getInstance().saveParameter("sipusername", username);
			        		CommonGui.getInstance().saveParameter("password", password);

			        		if (instance != null) instance.finish();
			        	}
		            }
        		}
	        	
        	}
        	catch (Throwable e)
        	{
	        	CommonGui.getInstance().log(2, "startpage showHTML", e);
        	}
        }
        
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try 
		{
			// Dialog mode shows no menu but still reports the menu as handled.
			if (isDialog) return true;
			
			// Item id 0 is the one onMenuItemSelected treats as closing the browser.
			menu.add(0, 0, 0, R.string.menu_close_browser).setIcon(null);
		
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage onCreateOptionsMenu", e);
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		try 
		{
			super.onDestroy();
			
			// Cleared so that the decline handler and the bridge no longer reach a destroyed
			// activity.
			instance = null;
			CommonGui.getInstance().logMessage("EVENT, startpage destroyed",5);
			if (PhoneService.isServiceRunning) PhoneService.isWebPhoneRunning = false;
			
			// Emptying the text and hiding both content areas leaves nothing visible if the views
			// are still drawn briefly.
			if (textView != null) textView.setText("");
			if (textScroll != null) textScroll.setVisibility(View.GONE);
			if (webLayout != null) webLayout.setVisibility(View.GONE);
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage destroy", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try 
		{
			// Back is swallowed in dialog mode, so only a button or the 10-second timer closes it.
			if (keyCode == KeyEvent.KEYCODE_BACK && isDialog) return true;
			
		    return super.onKeyDown(keyCode, event);
	        
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage onKeyDown", e);
			return false;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			switch (item.getItemId()) 
			{
				case 0: 
					// close the browser
					finish();
					break;
				default:
					// Ids other than 0 go to the base class and return its result.
					return super.onMenuItemSelected(featureId, item);
			}
			return true;
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage onMenuItemSelected", e);
			return false;
		}
	}

	@Override
	protected void onPause() {
		try 
		{
			super.onPause();
			// Pausing counts as the web phone no longer running. onResume sets the flag again.
			if (PhoneService.isServiceRunning) PhoneService.isWebPhoneRunning = false;
			CommonGui.getInstance().logMessage("EVENT, startpage paused",5);
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage pause", e);
		}
	}

	@Override
	protected void onRestart() {
		try 
		{
			super.onRestart();
			if (PhoneService.isServiceRunning) PhoneService.isWebPhoneRunning = true;
			CommonGui.getInstance().logMessage("EVENT, startpage restarted",5);
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage restart", e);
		}
	}	
	
	@Override
	protected void onResume() {
		try 
		{
			super.onResume();
			if (PhoneService.isServiceRunning) PhoneService.isWebPhoneRunning = true;
			CommonGui.getInstance().logMessage("EVENT, startpage resumed",5);
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage resume", e);
		}
	}	

	@Override
	protected void onStop() {
		try 
		{
			super.onStop();
			if (PhoneService.isServiceRunning) PhoneService.isWebPhoneRunning = false;
			CommonGui.getInstance().logMessage("EVENT, startpage stopped",5);
		} catch (Throwable e) {
			CommonGui.getInstance().log(2, "startpage stop", e);
		}
	}	
	
    @Override
    public void onTrimMemory(int level) {
    	super.onTrimMemory(level);
    	// Memory trim levels are forwarded to the running service, tagged with this screen's name.
    	if (PhoneService.instance != null)
    		PhoneService.instance.handleTrimMemory(level, "startpage");
    }	
	
	@Override
	public void onUserInteraction()
	{
    	try 
    	{
    		// Each touch or key on this screen updates the service's last-activity timestamp.
    		PhoneService.lastScreenOnTime = PhoneCore.now(); 
		} catch (Throwable e) {
			CommonGui.getInstance().log(3, "startpage onUserInteraction", e);
		}
	}	
}
