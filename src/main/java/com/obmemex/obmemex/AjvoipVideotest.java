/*
 * Test screen that starts a video call to a fixed destination by adding a GvideoFragment to the
 * fragment_container layout. Its other buttons remove that fragment and hang up through a
 * JavaScript call into it. The hang-up button is enabled after a call is started and disabled
 * again when the fragment is removed. When state is restored, the fragment manager's existing
 * fragment is picked up so hang-up still reaches it.
 */
package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lanmelio.mizudroid.sipstack.GvideoFragment;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class AjvoipVideotest extends FragmentActivity {
	
	/**
	 * Lets the anonymous click listener pass this activity, since "this" inside the listener is
	 * the listener.
	 */
	AjvoipVideotest self = null;
	int selectedId = -1;
	FragmentActivity fragmentActivity = null;
	GvideoFragment videoFragment = null;
	
	/**
	 * Returns false for a blank destination or a null activity. A null destination throws on trim,
	 * is logged and also returns false. Otherwise it returns true once the add transaction is
	 * committed, before the fragment is actually attached.
	 */
	public final boolean startVideoCall(String phonenumber, FragmentActivity activity)
	{
		try {

			if (phonenumber.trim().length() <= 0)
			{
				PhoneCore.getInstance().log(2, "ERROR, API_VideoCall invalid destination number", false);
				return false;
			}
			String callee = phonenumber.trim();

			if (activity == null)
			{
				PhoneCore.getInstance().log(2, "ERROR, API_VideoCall invalid FragmentActivity instance", false);
				return false;
			}

			fragmentActivity = activity;

			videoFragment = new GvideoFragment();	

			// The fragment reads the trimmed destination from its arguments under the key
			// "destination".
			Bundle args = new Bundle(); //pass arguments to video fragment
			args.putString("destination",callee);
			videoFragment.setArguments(args);

			activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, videoFragment).commit(); //add fragment to layout
		} catch (Throwable ex) { PhoneCore.getInstance().logError(2, "API_VideoCall", ex); return false; }
		return true;		
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		CommonGui.getInstance().log(3, "EVENT, AjvoipVideotest started");	
		
		self = this;
		
		setContentView(R.layout.ajvoip_videotest);		
		final FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
		final Button btn_videocall = (Button) findViewById(R.id.btn_video_call);
		final Button btn_remove_video = (Button) findViewById(R.id.btn_remove_video);
		final Button btn_hangup_call = (Button) findViewById(R.id.btn_hangup_call);
	    btn_hangup_call.setEnabled(false);

		// When state is being restored the fragment manager brings back the video fragment, so keep
		// a reference to it for hangup.
		if (fragmentContainer != null && savedInstanceState != null)
		{
			videoFragment = (GvideoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
			
		btn_videocall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The destination is a fixed test string. The hang-up button is enabled even if
				// startVideoCall returned false.
				startVideoCall("4444", self);
				btn_hangup_call.setEnabled(true);
			}
		});

	    btn_remove_video.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
				 // Removes whatever fragment currently sits in the container, if any.
				 if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null)
				 getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragment_container)).commit(); //removes fragment from layout
				 btn_hangup_call.setEnabled(false);
	            }
	        });

	    btn_hangup_call.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	// Does nothing when no fragment was started or restored; otherwise it runs the
	            	// hang-up script inside the fragment.
	            	if (videoFragment != null) videoFragment.callJavascript("webphone_api.hangup();");
	            }
	        });


	}
	

}
