/*
 * Hosts a WebRTC web phone page in a WebView and links it to the native SIP side. onCreate takes
 * the URL from the intent, sets up the WebView and loads the page. Microphone and camera requests
 * are granted only to the page's own origin. Page events arrive through the
 * "AndroidWebphoneJsInterface" bridge, which tracks call state and forwards each event to
 * JsEventHandler. After a hangup, a 10-second timer closes the screen unless a new call has
 * started, and onDestroy tears down the WebView and starts the SIP stack again. Lifecycle
 * callbacks keep PhoneService.isWebRtcActive true only while this screen is in the foreground.
 */
package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.JsEventHandler;

public class WebrtcBrowser extends MyBaseActivity {

    final int mode = 0;

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy; the hangup
     * timer checks it so it does nothing once the screen is gone.
     */
    public static WebrtcBrowser instance = null;

    String url = "", title = "";
    WebView webView = null;
    LinearLayout container = null;
    boolean ready = false;
    /**
     * Set by "Ringing" or "Speaking" page events and cleared by "[HANGUP]_" events; the delayed
     * close reads it to decide whether a new call has started in the meantime.
     */
    boolean inCall = false;
    Handler handler = new Handler();

    private boolean isPageOrigin(Uri origin) {
        if (origin == null || url == null || url.length() <= 0) return false;
        Uri page = Uri.parse(url);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(origin.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                && effectivePort(page) == effectivePort(origin);
    }

    /**
     * Fills in an explicit port, or 443 for https and 80 for http; other schemes with no port give
     * -1, so two such URIs with the same scheme and host compare equal.
     */
    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port >= 0) return port;
        if ("https".equalsIgnoreCase(uri.getScheme())) return 443;
        if ("http".equalsIgnoreCase(uri.getScheme())) return 80;
        return -1;
    }

    /**
     * Runs a JavaScript expression in the page by loading it as a "javascript:" URL. Returns true
     * once the call is queued on the WebView, not when the script has run. An empty string returns
     * false, and a null function throws inside the try and also ends in false.
     */
    private boolean callWebphoneApi(String function) {
        try {
            if (webView == null) {
                CommonGui.getInstance().log(2, "ERROR, call webphone function: " + function + "; webview is NULL");
                return false;
            }
            if (function.length() <= 0) {
                CommonGui.getInstance().log(2, "ERROR, call webphone function, invalid function: " + function);
                return false;
            }
            final String script = "javascript:" + function;
            CommonGui.getInstance().log(2, "EVENT, call webphone function: " + script);
            // Posting runs loadUrl on the WebView's own thread, so callers on any thread can use
            // this.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again here because destroyWebView may null the field between
                        // posting and running.
                        if (webView == null) {
                            CommonGui.getInstance().log(2, "WARNING, webrtcbrowser call webphone function failed, because webview is not running: " + script);
                            return;
                        }
                        webView.loadUrl(script);
                    } catch (Throwable e1) {
                        CommonGui.getInstance().log(2, "webrtcbrowser call webphone function failed", e1);
                    }
                }
            });
            return true;
        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser CallWebphoneAPI", e);
        }
        return false;
    }


    /**
     * Asks the page to stop the web phone, detaches the WebView from its container, wipes web
     * storage and blanks the page. A second call sees the field already null, logs that, and
     * returns, so the hangup timer, the menu and onDestroy can all call it.
     */
    @SuppressWarnings("deprecation")
    public final void destroyWebView(String msg) {
        try {
            CommonGui.getInstance().log(2, "EVENT, DestroyWebView called from: " + msg);
            // The stop call goes first, while the page is still loaded and attached.
            if (webView != null) webView.loadUrl("javascript:webphone_api.stop()");
            if (container != null) container.removeAllViews();
            if (webView == null) {
                CommonGui.getInstance().log(2, "EVENT, DestroyWebView already destroyed: " + msg);
                return;
            }
            // Deletes storage data held by WebStorage for every origin, not only the current page.
            WebStorage.getInstance().deleteAllData();
            webView.loadUrl("about:blank");
            int apiLevel = Build.VERSION.SDK_INT;
            webView = null;
            CommonGui.getInstance().log(2, "EVENT, DestroyWebView called from: " + msg + "; finished sucessfully");
        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser DestroyWebView", e);
        }
        // Runs after both normal completion and a caught exception, so the field is always null
        // when the method returns.
        webView = null; /* finally */
    }

    @SuppressLint("CutPasteId")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser onConfigurationChanged", e);
        }
    }

    @SuppressLint("NewApi")
	@JavascriptInterface
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            CommonGui.getInstance().logMessage("EVENT, webrtcbrowser started", 5);
            instance = this;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                url = extras.getString("url");
                title = extras.getString("title");
            }

            // The action bar icon is replaced by a spacer on API levels above 10 when the resource
            // flag reads "true" or PhoneCore.hideActionBarIcon is set.
            if (CommonGui.getApiLevel() > 10
                    && (getResources().getString(R.string.actionbar_hide_icon) != null
                            && getResources().getString(R.string.actionbar_hide_icon).equals("true")
                            || PhoneCore.hideActionBarIcon)
                    && CommonGui.getApiLevel() > 10) getActionBar().setIcon(R.drawable.spacer);

            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

            CommonGui.getInstance().setCurrentTheme(this, "");
            setContentView(R.layout.webrtc_browser);      /* must be called before we try to do findViewById stuff */

            setTitleColor(Color.parseColor(CommonGui.getInstance().getStatusColor(this)));

            if (CommonGui.getApiLevel() > 0 && CommonGui.getApiLevel() < 11) {
                this.getWindow().findViewById(android.R.id.title).getParent();
            }

            // Marks WebRTC as active only while the phone service is running; the lifecycle
            // callbacks below keep the flag in step with visibility.
            if (PhoneService.isServiceRunning) PhoneService.isWebRtcActive = true;

            webView = (WebView) findViewById(R.id.webrtc_browser_webview);
            container = (LinearLayout) findViewById(R.id.webrtc_browser_container);

            // JavaScript, DOM storage, pop-up windows and media autoplay are enabled so the web
            // phone script can run and play call audio without a user gesture.
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setSupportMultipleWindows(true);
            class VideoPosterChromeClient extends WebChromeClient {

                @Override
                public Bitmap getDefaultVideoPoster() {
                    // Returns a blank 10×10 ARGB_8888 bitmap as the video poster.
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                }

                /**
                 * Grants every resource the page asks for, such as microphone or camera, only when
                 * the request comes from the loaded page's origin; other origins are logged and
                 * denied.
                 */
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    try {
                        Log.v("Test", "webrtcbrowser onPermissionRequest called");
                        if (isPageOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            CommonGui.getInstance().log(2, "WARNING, webrtcbrowser permission request denied for origin: " + request.getOrigin());
                            request.deny();
                        }
                    } catch (Throwable e) {
                        CommonGui.getInstance().log(2, "webrtcbrowser onPermissionRequest", e);
                    }
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    if (cm == null) return false;
                    try {
                        String msg = "", sourceId = "";
                        if (cm.message() != null) msg = cm.message();
                        if (cm.sourceId() != null) sourceId = cm.sourceId();
                        int line = cm.lineNumber();
                        ConsoleMessage.MessageLevel lev = cm.messageLevel();
                        int x;
                        if(sourceId != null) {
                            x = sourceId.lastIndexOf("/");
                            if (x > 0) sourceId = sourceId.substring(x + 1);
                        }
                        if(lev.equals(ConsoleMessage.MessageLevel.ERROR)) {
                            CommonGui.getInstance().log(5, "ERROR, " + msg + "; line: " + Integer.toString(line) + "; sourceId: " + sourceId + "; [RTCONSOLE]");
                        }
                        else {
                            CommonGui.getInstance().log(5, "EVENT, " + msg + "; line: " + Integer.toString(line) + "; sourceId: " + sourceId + "; [RTCONSOLE]");
                        }
                        return true;
                    } catch (Throwable e) {
                        CommonGui.getInstance().log(2, "webrtcbrowser onConsoleMessage", e);
                    }
                    return false;
                }

            }

            ;

            webView.setWebChromeClient(new VideoPosterChromeClient());

            if (url != null && url.length() > 0) {
                if ((url.indexOf("http://") < 0) && (url.indexOf("https://") < 0)) {
                    url = "http://" + url;
                }
                CommonGui.getInstance().log(4, "EVENT, webrtcbrowser load url (GET): " + url);

                webView.loadUrl(url);
            }

            CommonGui.getInstance().log(4, "EVENT, webrtcbrowser Javascript interface added");
            webView.addJavascriptInterface(new WebphoneJsBridge(this), "AndroidWebphoneJsInterface");

        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser oncreate", e);
        }
    }


    /**
     * Object exposed to page JavaScript as AndroidWebphoneJsInterface. Its methods are called by
     * the page script through the WebView bridge.
     */
    class WebphoneJsBridge {

        private Context context;

        WebphoneJsBridge(Context context) {
            this.context = context;
        }

        /* You need to use @JavascriptInterface decorator before function making it callable from Javascript. */

        @JavascriptInterface
        public final void jstoandroidEvents(String evt) {
            try {
                if(evt == null || evt.length() <= 0) {
                    CommonGui.getInstance().log(3, "[JsToAdroid] WARNING, invalid notification: " + evt);
                    return;
                }
                CommonGui.getInstance().log(3, "[JsToAdroid] " + evt);

                if(evt.indexOf("CDR,") >= 0) CommonGui.getInstance().log(1, evt);


                if(evt.indexOf("Ringing") >= 0 || evt.indexOf("Speaking") >= 0) inCall = true;

                if (evt.indexOf("[HANGUP]_") >= 0) {
                    inCall = false;
                    // After 10000 ms the timer reads inCall again. A "Ringing" or "Speaking" event
                    // that arrived in between keeps the browser open.
                    new Handler().postDelayed(new Runnable() {    /* close the browser after 10 seconds unless a call is active again */
                        public void run() {
                            try {
                                if(!inCall) {
                                    // Closing is done on the UI thread because it touches views
                                    // and finishes the activity.
                                    if(WebrtcBrowser.instance != null) WebrtcBrowser.instance.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Skips the close if the activity is already
                                                // finishing, for example after the Close menu item
                                                // or the back key.
                                                if( !WebrtcBrowser.this.isFinishing() ) {
                                                    destroyWebView("Hangup");
                                                    finish();
                                                }
                                            } catch (Throwable e) {
                                                CommonGui.getInstance().log(2, "webrtcbrowser handler close webview inner MainThread", e);
                                            }
                                        }
                                    });
                                }
                                else {
                                    CommonGui.getInstance().log(2, "WARNING, webrtcbrowser do NOT close webphone webview becaus we are still in call");
                                }
                            } catch (Throwable e) {
                                CommonGui.getInstance().log(2, "webrtcbrowser handler close webview", e);
                            }
                        }
                    }, 10000);
                }
                PhoneService.getSipStackApi();
                JsEventHandler.handleJsEvent(evt);
            } catch (Throwable e) {
                CommonGui.getInstance().log(2, "webrtcbrowser MyJavaScriptInterface jstoandroidEvents", e);
            }
        }

        @JavascriptInterface
        public final void jstoandroidPutToDebugLog(String debugLevel, String evt) {
            try {
                if(evt == null || evt.length() <= 0 || debugLevel == null) return;
                if(debugLevel.length() != 1) return;
		        int dbgLevel= Integer.valueOf(debugLevel);
		        if (dbgLevel < 0) dbgLevel=3; /*safety*/
		        PhoneCore.getInstance().log(dbgLevel, evt + "; [PTDBG]", false);
            } catch(Throwable e) {
		        PhoneCore.getInstance().log(2, "gvideo MyJavaScriptInterface jstoandroidEvents", e);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Adds a single item with id 0, which onMenuItemSelected handles as "close browser".
            menu.add(0, 0, 0, R.string.menu_close_browser).setIcon(null);
            return true;
        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser onCreateOptionsMenu", e);
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Cleared first so a pending hangup timer finds no instance and does nothing.
            instance = null;
            CommonGui.getInstance().logMessage("EVENT, webrtcbrowser destroyed", 5);
            destroyWebView("onDestroy");
            if (PhoneService.isServiceRunning) PhoneService.isWebRtcActive = false;

            CommonGui.getInstance().logMessage("EVENT, webrtcbrowser destroyed Start SipStack", 5);
            // Starts the native SIP stack again when the browser goes away; if
            // PhoneService.instance is null the call throws and the catch logs it.
            PhoneService.instance.startSipStack();

        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser destroy", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {

            // The first back key press asks the page to hang up before the default back handling
            // runs; repeats from a held key are ignored.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {	/* back button */
                callWebphoneApi("webphone_api.hangup()");
            }
            return super.onKeyDown(keyCode, event);
        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser onKeyDown", e);
            return false;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Close item: the WebView is torn down before finish so the page's stop call runs
                // while it is still loaded.
                case 0:
                    destroyWebView("Menu");
                    finish();
                    return true;
            }

            return super.onMenuItemSelected(featureId, item);
        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser onMenuItemSelected", e);
            return false;
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // Leaving the foreground clears the active flag; onResume and onRestart set it again.
            if (PhoneService.isServiceRunning) PhoneService.isWebRtcActive = false;
            CommonGui.getInstance().logMessage("EVENT, webrtcbrowser paused", 5);

        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser pause", e);
        }
    }

    @Override
    protected void onRestart() {
        try {
            super.onRestart();
            if (PhoneService.isServiceRunning) PhoneService.isWebRtcActive = true;
            CommonGui.getInstance().logMessage("EVENT, webrtcbrowser restarted", 5);
        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser restart", e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            if (PhoneService.isServiceRunning) PhoneService.isWebRtcActive = true;
            CommonGui.getInstance().logMessage("EVENT, webrtcbrowser resumed", 5);

        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser resume", e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            if (PhoneService.isServiceRunning) PhoneService.isWebRtcActive = false;
            CommonGui.getInstance().logMessage("EVENT, webrtcbrowser stopped", 5);

        } catch (Throwable e) {
            CommonGui.getInstance().log(2, "webrtcbrowser stop", e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes memory pressure to the phone service, tagged with this screen's name, when the
        // service exists.
        if (PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level, "webrtcbrowser");
    }

    @Override
    public void onUserInteraction() {
        try {
            // Records the time of any touch or key input in PhoneService.lastScreenOnTime.
            PhoneService.lastScreenOnTime = PhoneCore.now();
        } catch (Throwable e) {
            CommonGui.getInstance().log(3, "webrtcbrowser onUserInteraction", e);
        }
    }


}
