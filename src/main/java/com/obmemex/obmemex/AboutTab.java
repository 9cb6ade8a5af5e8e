/*
 * Shows a web page in a tab activity, loading the address from PhoneCore.aboutTabUrl into a
 * WebView with JavaScript and zoom enabled, and reporting load errors as a log line plus a
 * centered toast. Lifecycle callbacks set PhoneService.isCallActive true while the tab is created,
 * restarted or resumed, and false once it is paused, stopped or destroyed. Menu handling goes to
 * the parent activity when one exists, and the back key opens the exit dialog on TabAct.instance.
 * Most callbacks catch Throwable and log it through CommonGui.
 */
package com.obmemex.obmemex;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * @class  AboutTab
 * @brief  This class is general tab for showing webpage.
 */
public class AboutTab extends MyBaseActivity
{
  /**
   * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
   */
  public static AboutTab current;
  String url = "";
	
 	@Override
 	public void onConfigurationChanged(Configuration newConfig)
 	{
 	try{
   		super.onConfigurationChanged(newConfig);
 	}catch(Throwable e){CommonGui.getInstance().logError(2,"abouttab onConfigurationChanged",e);}
 	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    try{
        super.onCreate(savedInstanceState);
        current=this;
        
        CommonGui.getInstance().setCurrentTheme(this,"");
        
        // set the view
        setContentView(R.layout.about_tab);
          
      CommonGui.setActivityScreenOrientation(this);

      // Only sets the flag when the service is running, while onPause, onStop and onDestroy clear
      // it unconditionally.
      if(PhoneService.isServiceRunning)PhoneService.isCallActive=true;
      
        // load the webview
        WebView webview = (WebView)findViewById(R.id.abouttab_webview);
    		WebSettings webSettings = webview.getSettings();
    		webSettings.setJavaScriptEnabled(true);
    		webSettings.setSupportZoom(true);
    		webSettings.setBuiltInZoomControls(true);
    		
    		
        // A null or empty address skips loading, leaving the page blank.
        this.url = PhoneCore.aboutTabUrl;
        if(this.url!=null && this.url.length()>0){
       		// default to http when no scheme is given
       		if(this.url.indexOf("http://")<0 && this.url.indexOf("https://")<0)this.url = "http://" + this.url;
       		webview.loadUrl(this.url);
       		CommonGui.getInstance().log(3, "EVENT, abouttab load url: " + this.url);
        }
        
        // Captured because inside the anonymous WebViewClient, this refers to the client, but the
        // toast needs the activity as its context.
        final Activity aboutTab=this;
    	    webview.setWebViewClient(new WebViewClient() {
    	        @Override
    	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	              CommonGui.getInstance().log(3, "ERROR, " + description+ "; errorCode = "+errorCode +"; \n\r failingUrl = "+failingUrl);
    	              Toast toast=Toast.makeText(aboutTab, description, Toast.LENGTH_SHORT);
    	              toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
    	              toast.show();
    	        }  
    	    });
    }
    catch(Throwable e)
    {
    	CommonGui.getInstance().logError(2,"abouttab oncreate",e);
    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Inside a tab host, the parent builds the menu. Standalone, it returns true with no items
      // added.
      if(getParent()!=null) return getParent().onCreateOptionsMenu(menu);
      return true;
    }

    @Override
    protected void onDestroy() {
    	try{
      super.onDestroy();
      current=null;
      CommonGui.getInstance().logMessage("EVENT, abouttab destroyed",5);
      PhoneService.isCallActive = false;
    	}catch(Throwable e){CommonGui.getInstance().logError(2,"abouttab destroy",e);}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	try{
        // A repeat count of zero reacts only to the first press, so holding the key does not
        // reopen the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	CommonGui.getInstance().log(5, "EVENT, abouttab onKeyDown KEYCODE_BACK");
         	// Without a TabAct instance, the key falls through to default back handling.
         	if (TabAct.instance!=null){
         		CommonGui.getInstance().showExitDialog(TabAct.instance);
         		return true;
         	}
        }
        // The key is passed on to the default handling unless the exit dialog has been opened.
        return super.onKeyDown(keyCode, event);
    	}catch(Throwable e){CommonGui.getInstance().logError(2,"abouttab onKeyDown",e);}
        // Reached only after an exception, reporting the key as unhandled.
        return false;
    }    
    
    @Override
     public boolean onMenuItemSelected(int featureId, MenuItem item) {
    try{
        // Selection is routed to the parent so its menu handler acts on items it created in
        // onCreateOptionsMenu.
        if(getParent()!=null) return getParent().onMenuItemSelected(featureId, item);
        return super.onMenuItemSelected(featureId, item);
    }catch(Throwable e){CommonGui.getInstance().logError(2,"abouttab onMenuItemSelected",e);}
    return false;
    }
    
    @Override
    protected void onPause() {
    	try{
        super.onPause();
        PhoneService.isCallActive = false;
        CommonGui.getInstance().logMessage("EVENT, abouttab paused",5);
         }catch(Throwable e){CommonGui.getInstance().logError(2,"abouttab pause",e);}
  
    }

    @Override
    protected void onRestart() {
    	try{
       super.onRestart();
       // onResume follows and also sets the flag, so both paths leave a call marked active while
       // the tab is visible.
       PhoneService.isCallActive = true;
       CommonGui.getInstance().logMessage("EVENT, abouttab restarted",5);
      }catch(Throwable e){CommonGui.getInstance().logError(2,"abouttab restart",e);}
    }

    @Override
    protected void onResume() { //it is called when activity started
    	try{
        super.onResume();
        PhoneService.isCallActive=true;
       CommonGui.getInstance().logMessage("EVENT, abouttab resumed",5); 
      }catch(Throwable e){CommonGui.getInstance().logError(2,"abouttab resume",e);}
    } 

    @Override
    protected void onStop() {
    	try{
        super.onStop();
        PhoneService.isCallActive = false;
        CommonGui.getInstance().logMessage("EVENT, abouttab stopped",5);
       }catch(Throwable e){CommonGui.getInstance().logError(2,"abouttab stop",e);}
    }

    @Override
 	public void onTrimMemory(int level) {
 		super.onTrimMemory(level);
 		// The tab name is passed as a tag so the service can tell which screen reported the memory
 		// pressure.
 		if (PhoneService.instance!=null)PhoneService.instance.handleTrimMemory(level,"abouttab");
    }
    
    @Override
 	public void onUserInteraction() {
        try{
        	// Records the time of the latest touch or key press on this screen.
        	PhoneService.lastScreenOnTime=PhoneCore.currentTime();
        } catch (Throwable e) { CommonGui.getInstance().logError(3,"abouttab onUserInteraction",e);}
 	}
    
} // AboutTab
