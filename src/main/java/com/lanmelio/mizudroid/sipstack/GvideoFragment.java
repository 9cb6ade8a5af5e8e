/*
 * Shows a WebRTC video-call web page inside a WebView and links that page to the native SIP stack
 * in both directions. onCreateView builds the view. onActivityCreated reads the destination,
 * builds the call URL through GUtility, registers this fragment with the SipStackApi singleton,
 * sets up the WebView and loads the page, then exposes WebphoneJsBridge to page scripts. Native
 * code sends script into the page through callJavascript, and the page sends events back through
 * the bridge to GUtility.handleJsEvent. The lifecycle callbacks keep the stack's registration and
 * the static instance in step with the fragment.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class GvideoFragment extends Fragment {
	/**
	 * Stays empty when the fragment has no arguments, so the URL is then built for an empty
	 * destination.
	 */
	String destination = "";
	String webphoneUrl = "";

	/**
	 * Null until onCreateView runs; callJavascript checks for this and refuses to run script while
	 * it is null.
	 */
	WebView webView = null;
	/**
	 * Assigned only in onActivityCreated; before that, onStart and onStop skip their registration
	 * work.
	 */
	SipStackApi sessionListener = null;

	private View rootView = null;
	Handler uiHandler = new Handler();

	public GvideoFragment() {
	}
	
	/**
	 * Returns the SipStackApi singleton's accessor; the one caller here ignores the result.
	 */
	public static GUtility getActiveCall() {
		return SipStackApi.getInstance().getAccessor();											
	}


	// the current instance (or null once destroyed)
	public static GvideoFragment instance = null;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			PhoneCore.getInstance().log(3, "EVENT, gvideo onCreateView", false);

			// Also set in onCreate; the bridge's delayed hangup task removes whatever fragment
			// this field points to.
			instance = this;

			LinearLayout layout = new LinearLayout(getActivity());
			webView = new WebView(getActivity());

			// FrameLayout parameters are set on the outer layout, and the WebView fills that
			// layout in both dimensions.
			FrameLayout.LayoutParams mainlayoutparams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			layout.setLayoutParams(mainlayoutparams);

			LinearLayout.LayoutParams vcparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(vcparams);
			webView.setScrollContainer(false);

			layout.addView(webView);

			rootView = layout;

		} catch (Throwable ex) {
			PhoneCore.getInstance().logException(3, "phone onCreateView", ex);
			// A null view means the fragment shows nothing and webView may stay null, so later
			// setup in onActivityCreated fails into its own catch.
			return null;
		}

		return rootView;
	}
	
	/**
	 * Returns true once the script has been queued, not once it has run; failures inside loadUrl
	 * are only logged. A null or empty function returns false.
	 */
	public final boolean callJavascript(final String function) {
		try
		{			
			if (webView == null)
			{
				PhoneCore.getInstance().log(2, "ERROR, call webphone function: "+function+"; webview is NULL", false);				
				return false;
			}
			
			if (function != null && function.length() > 0)
			{
				// The "javascript:" prefix makes loadUrl run the text as script in the page
				// already loaded, for example "javascript:hangup()".
				final String script = "javascript:" + function;

				PhoneCore.getInstance().log(2, "EVENT, call webphone function: "+script, false);
				
				// Posting moves the call onto the WebView's UI thread, so any thread may call this
				// method.
				webView.post(new Runnable() {

					@Override
					public void run() {
						try {							
							webView.loadUrl(script);							
						}
						catch (Throwable t) {
							PhoneCore.getInstance().logException(2, "gvideo call webphone function failed", t);
						}					
					}
					
				});
		
				return true;				
			}
			else
			{
				PhoneCore.getInstance().log(2, "ERROR, call webphone function, invalid function: "+function, false);				
				return false;
			}
			
		} catch (Throwable t) {
			PhoneCore.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", t);
			return false;
		}
		
	}


	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		PhoneCore.getInstance().log(5, "EVENT, gvideo created", false);
	}

    @Override
    public final void onResume() {
        try
        {
            super.onResume();

            PhoneCore.getInstance().log(5, "EVENT, gvideo resumed", false);
        }
        catch (Throwable t) {
            PhoneCore.getInstance().logException(2, "gvideo resume", t);
        }

    }

    @Override
    public final void onPause() {
        try
        {
            super.onPause();

            PhoneCore.getInstance().log(5, "EVENT, gvideo paused", false);
        }
        catch (Throwable t) {
            PhoneCore.getInstance().logException(2, "gvideo pause", t);
        }

    }

	@JavascriptInterface
	@SuppressLint("NewApi")
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);

			PhoneCore.getInstance().log(5, "EVENT, gvideo started", false);
			
			// Without arguments, destination keeps its earlier value, "" on a fresh fragment.
			if (getArguments() != null)
			{
				destination = getArguments().getString("destination", "");
			}

			SipStackApi.getInstance().getAccessor();
			webphoneUrl = GUtility.getVideoCallUrl(destination, true);				

			// the stack hands its call controls to this page (callVideoApi) and removes it from
			// this container on stop; the page tells it when it goes (clearVideoCall)
			sessionListener = SipStackApi.getInstance();
			sessionListener.videoCall = this;
			sessionListener.videoFragmentId = getId();
			sessionListener.videoActivity = getActivity();
			
			PhoneCore.getInstance().log(2, "EVENT, AjVoip SDK Initiate WebRTC video call to: " + destination, false);
			PhoneCore.getInstance().log(4, "EVENT, AjVoip SDK Initiate WebRTC video call with webphone url: " + webphoneUrl, false);
			
			
			// setup webview
			webView.clearCache(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setAllowContentAccess(true);
			webView.getSettings().setAllowFileAccess(true);
			
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// Lets the page start audio and video without a tap, which an incoming or outgoing
			// call needs.
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			webView.getSettings().setSupportMultipleWindows(true);

			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

					// Returning false for a null message leaves it to WebView's default handling.
					if (consoleMessage == null)
						return false;

					try {

						String message = "";
						String sourceId = "";

						if (consoleMessage.message() != null)
							message = consoleMessage.message();

						if (consoleMessage.sourceId() != null)
							sourceId = consoleMessage.sourceId();

						int line = consoleMessage.lineNumber();
						ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();

						if (sourceId != null)
						{
							int index = sourceId.lastIndexOf("/");
							
							if (index > 0)
							{
								sourceId = sourceId.substring(index + 1);
							}
						}


						if (level.equals(ConsoleMessage.MessageLevel.ERROR))
							PhoneCore.getInstance().log(5, "ERROR, " + message + "; line: " + Integer.toString(line) + "; sourceId: " + sourceId + "; [RTCONSOLE]", false);
						else
							PhoneCore.getInstance().log(5, "EVENT, " + message + "; line: " + Integer.toString(line) + "; sourceId: " + sourceId + "; [RTCONSOLE]", false);

						// Returning true marks the message as handled, so WebView does not log it
						// a second time.
						return true;

					} catch (Throwable t) {
						PhoneCore.getInstance().logException(2, "gvideo onConsoleMessage", t);
					}

					return false;
				}
				
				@Override
				public void onPermissionRequest(PermissionRequest request) {
				   
					try {
				        Log.v("Test", "gvideo onPermissionRequest called");
				        Uri origin = request.getOrigin();
				        Uri expected = Uri.parse(webphoneUrl);
				        // All requested resources, such as camera and microphone, are granted only
				        // when the requesting origin has the same host as the call URL, ignoring
				        // case; any other origin, or a URL with no host, is denied.
				        if (origin != null && expected.getHost() != null && expected.getHost().equalsIgnoreCase(origin.getHost()))
				        	request.grant(request.getResources());
				        else
				        	request.deny();
				        
					} catch (Throwable t) {
						PhoneCore.getInstance().logException(2, "gvideo onPermissionRequest", t);
					}
				
				}
				
			});
			
			if (webphoneUrl != null && webphoneUrl.length() > 0)
			{
				if (webphoneUrl.indexOf("http://") < 0 && webphoneUrl.indexOf("https://") < 0)
					webphoneUrl = "http://" + webphoneUrl;

				PhoneCore.getInstance().log(4, "EVENT, gvideo load url (GET): "+webphoneUrl, false);
				webView.loadUrl(webphoneUrl);			
			}

			PhoneCore.getInstance().log(4, "EVENT, gvideo Javascript interface added", false);
			
			// Page scripts call the bridge methods through the name "AndroidWebphoneJsInterface".
			webView.addJavascriptInterface(new WebphoneJsBridge(this.getActivity()), "AndroidWebphoneJsInterface");			

        } catch (Throwable t) {
            PhoneCore.getInstance().logException(2, "gvideo oncreate", t);
        }
	}

	final class WebphoneJsBridge
	{
		private Context context;

		WebphoneJsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void jstoandroidEvents(String Events) {
			try 
			{
				if (Events != null && Events.length() > 0)
				{
					PhoneCore.getInstance().log(3, "[JsToAdroid] "+ Events, false);

					// CDR events are written again at level 1, in addition to the level 3 line
					// above.
					if (Events.indexOf("CDR,") >= 0)
					{
						PhoneCore.getInstance().log(1, Events, false);
					}

					if (Events.indexOf("[HANGUP]_") >= 0)
					{

						// After 8000 ms the fragment is removed if it is still added, attached,
						// and showing a visible view that has a window token; a fragment already
						// gone or hidden is left as it is.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() { 
								try
								{
									// remove the fragment after hangup if it is still visible
									if (instance != null)
									{
										Fragment fragment = instance;
										// A visibility of 0 is View.VISIBLE.
										if (fragment.getActivity() != null && fragment.isAdded() && !fragment.isDetached() && fragment.getView() != null
												&& fragment.getView().getWindowToken() != null && fragment.getView().getVisibility() == 0)
										{
											PhoneCore.getInstance().log(2, "EVENT, Gvideo remove fragment from timer", false);
											GvideoFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(instance).commit();
										}
									}
								} catch (Throwable t) {
									PhoneCore.getInstance().logException(2, "Gvideo remove fragment from timer", t);
								}
							}
						}, 8000);					
						return;
					}

					getActiveCall();
					GUtility.handleJsEvent(Events);
				}
				else {
					PhoneCore.getInstance().log(3, "[JsToAdroid] WARNING, invalid notification: "+Events, false);									
				}
			} catch (Throwable t) {
				PhoneCore.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", t);
			}			
		}
		
		@JavascriptInterface
		public void jstoandroidPutToDebugLog(String Level, String Events) {
			try 
			{
				if (Events != null && Events.length() > 0 && Level != null)
				{
					// Only a one-character level is used, such as "4"; longer text is dropped, and
					// a non-digit makes Integer.valueOf throw into the catch below, so nothing is
					// logged.
					if (Level.length() != 1)
						return;
					
					int level = Integer.valueOf(Level);
					
					if (level < 0)
					{
						level = 3;
					}
					
					PhoneCore.getInstance().log(level, Events+"; [PTDBG]", false);					
				}
			} catch (Throwable t) {
				PhoneCore.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", t);
			}			
		}
	}
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		try 
		{
        	super.onConfigurationChanged(newConfig);
        	
		} catch (Throwable t) {
			PhoneCore.getInstance().logException(2, "gvideo onConfigurationChanged", t);
		}
	}

    @Override
    public final void onStart() {
        try
        {
            super.onStart();

            // Re-registers after onStop cleared it, so returning to the screen hands the call back
            // to this fragment.
            if (sessionListener != null)
            {
                sessionListener.videoCall = this;
                sessionListener.videoFragmentId = getId();
                sessionListener.videoActivity = getActivity();
            }
        }
        catch (Throwable t) {
            PhoneCore.getInstance().logException(2, "gvideo start", t);
        }

    }

    @Override
    public final void onStop() {
        try
        {
            super.onStop();

            // Unregisters while the fragment is not visible; onStart restores the registration.
            if (sessionListener != null)
                sessionListener.clearVideoCall(this);

            PhoneCore.getInstance().log(5, "EVENT, gvideo stopped", false);
        }
        catch (Throwable t) {
            PhoneCore.getInstance().logException(2, "gvideo stop", t);
        }

    }

	@Override
	public final void onDestroy() {
		try
		{
			super.onDestroy();

			// Cleared only when it still points here, so a newer fragment's reference survives
			// this one's destruction.
			if (instance == this)
				instance = null;

			// Repeats the onStop clearing in case the fragment is destroyed without a matching
			// stop.
			if (sessionListener != null)
				sessionListener.clearVideoCall(this);

			PhoneCore.getInstance().log(5, "EVENT, gvideo destroyed", false);
		}
		catch (Throwable t) {
			PhoneCore.getInstance().logException(2, "gvideo destroy", t);
		}

	}
}
