package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class InternalBrowser extends MyBaseActivity {
	
	String url = "";
	String title = "";
	
	private boolean splashScreen = false;

	private volatile String currentPageUrl = "";
	
	final int layoutMode;
    public static InternalBrowser instance = null;  
    WebView webView = null;
    Handler handler = new Handler();

    public InternalBrowser() { 
    	this.layoutMode = 0;
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable ee) 
        {
            CommonGui.getInstance().logError(2,"internalbrowser onConfigurationChanged",ee);            	    
        }    	    	  
    }     
    
    @JavascriptInterface
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {       	        	
            super.onCreate(savedInstanceState);
            
            instance = this;            

    	    final Bundle b = this.getIntent().getExtras();
    	    if (b!=null) {
	    	   url = b.getString("url");
	    	   title = b.getString("title");
	    	   
	    	   final String sp = b.getString("issplashscreen");
            if (sp != null && sp.equals("true"))
            	splashScreen = true;
    	    }            

        if (splashScreen) 
        {
	   		if (CommonGui.getApiLevel() > 10)
	   		{
				getActionBar().setTitle("");
				getActionBar().setIcon(R.drawable.spacer);
	   		}
           
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			if (CommonGui.getApiLevel()<16)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				getActionBar().hide();
			}
				
			CommonGui.getInstance().setCurrentTheme(this,"");			    
        	setContentView(R.layout.internal_browser);     
        	
        	CommonGui.setActivityScreenOrientation(this);
							   		
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                try
	                {
	        			InternalBrowser.this.finish();
	                }
	                catch(Throwable ee) 
	                {
	                    CommonGui.getInstance().logError(2,"internalbrowser create inner run",ee);
	                }
	            }
	          }, 10000);                                        
        }
        else
        {
        	if ((CommonGui.getApiLevel()>10
        			&& getResources().getString(R.string.actionbar_hide_icon)!=null 
        			&& getResources().getString(R.string.actionbar_hide_icon).equals("true"))
        			|| PhoneCore.hideActionBarIcon)
        	{
        		if (CommonGui.getApiLevel()>10)
        		{
       				getActionBar().setIcon(R.drawable.spacer);
        		}
        	}
        	
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS , Window.PROGRESS_VISIBILITY_ON); 
			       
        	
        	CommonGui.getInstance().setCurrentTheme(this,"");			    
        	setContentView(R.layout.internal_browser);
        	
        	CommonGui.setActivityScreenOrientation(this);
				
	        setTitleColor(Color.parseColor(CommonGui.getInstance().getStatusColor(this)));
            if (CommonGui.getApiLevel()>0 && CommonGui.getApiLevel()<11)
            {
                getWindow().findViewById(android.R.id.title).getParent();
            }	        
            
        }
	        
        if (PhoneService.serviceStarted) PhoneService.browserVisible = true;        
        
        webView = (WebView)findViewById(R.id.browser_webview);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true); 
			webSettings.setBuiltInZoomControls(true); 
            
            final InternalBrowser browser = this;
		   final WebViewClient webClient = new WebViewClient() {		   
			   @Override
			   public void onPageStarted(WebView view, String url, Bitmap favicon) {
				        currentPageUrl = url;
				        super.onPageStarted(view, url, favicon);
			   }

			   @Override
			   public void onPageFinished(WebView view, String url) {

				        if (PhoneCore.brandId!=50 || !StartPage.isTrustedPage(browser.url, url)) return; //only for brand id 50, on the page it was opened on
				        
			    	    CommonGui.getInstance().log(3, "EVENT, internalbrowser onPageFinished url: "+url);			   					
			    	    
			    	    webView.loadUrl("javascript:window.HtmlViewer.showHTML('&lt;html&gt;'+document.getElementsByTagName('html')[0].innerHTML+'&lt;/html&gt;');");


			   }			   
		   
			   @Override
			   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			    	  CommonGui.getInstance().log(3, "ERROR, "+description+"; errorCode = "+errorCode+"; \n\r failingUrl = "+failingUrl);
			    	  Toast showStatus = Toast.makeText(browser, description, Toast.LENGTH_SHORT);
			    	  showStatus.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			    	  showStatus.show();
			   }
		   };
		   
		   
			webView.setWebViewClient(webClient);

            
            
            if(url!=null && url.length()>0) {            	
                if(url.indexOf("http://")<0 && url.indexOf("https://")<0) {
                    url = "http://"+url;
                }
                
                final int p = url.indexOf("[POST]");
                if(p>0) {//POST
                    String u = url.substring(0, p).trim();
                    String d = url.substring(p+6);
                    if(d==null) d="";
                    d=d.trim();
                    
            	    CommonGui.getInstance().log(4, "EVENT, internalbrowser load url (POST): "+u+"  \r\n(POST DATA): "+d);			   					
                    
                    webView.postUrl(u,d.getBytes());
                }
                else {//GET
                	CommonGui.getInstance().log(4, "EVENT, internalbrowser load url (GET): "+url);
                	webView.loadUrl(url);                
                }
            }

            if (splashScreen) return;

	        if (PhoneCore.brandId==50) { //only for brand id 50	        
        	    CommonGui.getInstance().log(4, "EVENT, internalbrowser Javascript interface added");			   					        	

	        	webView.addJavascriptInterface(new JavascriptBridge(this), "HtmlViewer");
                
	        }
            
            
        } catch (Throwable ee) 
        {
        	CommonGui.getInstance().logError(2,"internalbrowser oncreate", ee);	
        }
    }

    /**
     * This is the interface class that gets called from injected JS in the WebView
     * Note: This class handles callbacks from the WebView on a separate thread, 
     * so if you wish to interact with UI stuff,
     * you have to use (context) to run on the UI thread
     */
    final class JavascriptBridge {
        private Context context;

        /** Instantiate the interface and set the context */
        JavascriptBridge(Context c) {
            context = c;
        }

        /** Receives the page HTML and stores the login and password found in it */
        	@JavascriptInterface
            public void showHTML(final String html) { //runs in a separate thread
	         try
	         {        	        	
		        CommonGui.getInstance().log(3, "EVENT, internalbrowser showHTML called");
		        if (PhoneCore.brandId!=50 || html==null || html.length()<2 || !StartPage.isTrustedPage(url, currentPageUrl)) return; //only for brand id 50, on the page it was opened on
		        
		       if (PhoneCore.brandId==50) {
		        CommonGui.getInstance().log(3, "EVENT, internalbrowser showHTML content length: "+html.length());
				        
				        
				if (html.indexOf("<login>")>0 && html.indexOf("<password>")>0) {
				   				        
				           	 String username = "";
				           	 String password = ""; 
				           	
				           	 int p = html.indexOf("<login>");
				        	 if (p>0) {
				        		 username = html.substring(p+7);
				        		 p = username.indexOf("</login>");
				        		 if (p>=0) username = username.substring(0, p);
				        	 }
				        	 
				        	 p = html.indexOf("<password>");
				        	 if (p>0) {
				        		 password = html.substring(p+10);
				        		 p = password.indexOf("</password>");
				        		 if (p>=0) password = password.substring(0, p);
				        	 }				        	 
				        	 
				        	 
				        	 if (username==null) username = "";
				        	 if (password==null) password = ""; 
				        	 
				        	 username = username.trim(); 
				        	 password = password.trim();				        	 
				        	 	
				    	    CommonGui.getInstance().log(3, "EVENT, internalbrowser showHTML username "+username+", password: ***");
				        	 	
				        	 
				        	 
						     if (username.length()>1 && password.length()>1) { // Only if both are recv.
					    	      CommonGui.getInstance().saveParameter("sipusername", username);
					    	      CommonGui.getInstance().saveParameter("password", password);
					    	      
					    	      if (InternalBrowser.instance!=null) { 
					    	    	  InternalBrowser.instance.finish();				    	    	  
					    	      }
							      
				        	 }					       				    		
	               }
                   
				    	
	           }
	        	          	        	
	        }catch(Throwable ee) 
	        {
	            CommonGui.getInstance().logError(2,"internalbrowser showHTML",ee);
	        }
            
        }
    }	

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	try {
        	if (splashScreen && keyCode==KeyEvent.KEYCODE_BACK) return true; //ignore back button
        	
	        return super.onKeyDown(keyCode,event);            
    	} catch (Throwable ee) 
    	{
    		CommonGui.getInstance().logError(2,"internalbrowser onKeyDown", ee);	    
    	}    	
    	return false;
    }	    
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
			if (splashScreen) return true;
			
        	menu.add(0, 0, 0, R.string.menu_close_browser).setIcon(null);
        	  	
        return true;
        }
        catch(Throwable ee) 
        {
            CommonGui.getInstance().logError(2,"internalbrowser onCreateOptionsMenu",ee);
            return false;    
        }            	        
	}
	
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {
        try
        {		                
	       switch (item.getItemId()) {                		
		       case 0: 
		       this.finish();
		    return true;                
		       
	           default:
	           return super.onMenuItemSelected(featureId, item);
	       }
        }
        catch(Throwable ee) 
        {
            CommonGui.getInstance().logError(2,"internalbrowser onMenuItemSelected",ee);
            return false;    
        }
	}
	
	   @Override
	protected void onDestroy() {
       try
       {
       	    super.onDestroy();			    	
       	    
        instance = null;
        CommonGui.getInstance().logMessage("EVENT, internalbrowser destroyed", 5);
        

			if (PhoneService.serviceStarted) PhoneService.browserVisible = false;	        	        
       	      		
         }
         catch(Throwable ee) 
         {
               CommonGui.getInstance().logError(2,"internalbrowser destroy",ee);
         }
	}
	 
    @Override
	protected void onPause() {
        try
        {
    	super.onPause();
			if (PhoneService.serviceStarted) PhoneService.browserVisible = false;	        	        
        
           CommonGui.getInstance().logMessage("EVENT, internalbrowser paused", 5);  
        }
        catch(Throwable ee) 
        {
              CommonGui.getInstance().logError(2,"internalbrowser pause",ee);
        }
   
	}	

	@Override
	protected void onRestart() {
		 try
		 {
		super.onRestart();
		    if (PhoneService.serviceStarted) PhoneService.browserVisible = true;	  
            		   
            CommonGui.getInstance().logMessage("EVENT, internalbrowser restarted", 5);	    
		 }
		 catch(Throwable ee) 
		 {
			 CommonGui.getInstance().logError(2,"internalbrowser restart",ee);
		 } 
	
	}
    
    @Override
	protected void onResume() {
        try
        {
    	super.onResume();
			if (PhoneService.serviceStarted) PhoneService.browserVisible = true;	        	        
        
           CommonGui.getInstance().logMessage("EVENT, internalbrowser resumed", 5);
        }
        catch(Throwable ee) 
        {
               CommonGui.getInstance().logError(2,"internalbrowser resume",ee);
        }
   
	}	
    
    @Override
	protected void onStop() {
        try
        {
    	super.onStop();
			if (PhoneService.serviceStarted) PhoneService.browserVisible = false;	        	        
        
           CommonGui.getInstance().logMessage("EVENT, internalbrowser stopped", 5);
        }
        catch(Throwable ee) 
        {
               CommonGui.getInstance().logError(2,"internalbrowser stop",ee);
        }
   
	}	
    
	@Override
	public void onTrimMemory(int level) {		
	    super.onTrimMemory(level);	    
	    if (PhoneService.memoryHandler!=null)
          PhoneService.memoryHandler.handleTrimMemory(level,"internalbrowser");
	}	    
	
	@Override
	public void onUserInteraction() {
	    try
	    {
	        PhoneService.lastUserInteraction = PhoneCore.getCurrentTime();
	    } 
	    catch(Throwable ee) 
	    {
	        CommonGui.getInstance().logError(3,"internalbrowser onUserInteraction",ee);
	    }
	}           
}
