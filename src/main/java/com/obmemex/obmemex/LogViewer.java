/*
 * Activity that shows the app's log text and lets the user mail it to a support address. onCreate
 * builds the screen and, unless brand id is 59, switches CommonGui debug logging off and raises
 * LogDispatchThread.viewLogRequested. The static logHandler receives messages whose calledfrom
 * value selects PopulateData (ACTION_ViewLog) or SendLogOpenEmailClient (ACTION_SendEmail), and
 * reaches the screen only through the static instance that onCreate sets and onDestroy clears. The
 * send-log button opens a dialog that stores the user's text in problemDescription and raises
 * LogDispatchThread.emailLogRequested. PopulateData and SendLogOpenEmailClient both set
 * CommonGui.debugEnabled back to true.
 */
package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

//displays the app log file and lets the user send it to support
public class LogViewer extends MyBaseActivity
	{
	/**
	 * Set in onCreate and cleared in onDestroy; logHandler calls into the screen only through it
	 * and logs an error when it is null.
	 */
	public static LogViewer instance=null; //currently active
	/**
	 * Bound in onCreate; PopulateData appends to it and returns early while it is still null.
	 */
	TextView logTextArea=null;
    /**
     * Last text built by PopulateData, with the header and crash log included; emptied in
     * onDestroy so the possibly large string does not outlive the screen.
     */
    String logText="";

	@Override
    public void onCreate(Bundle savedInstanceState) 
	    {
		try
		    {
	        super.onCreate(savedInstanceState);
            instance = this;
            CommonGui.getInstance().setWindowFeatures(this);
            CommonGui.getInstance().setCurrentTheme(this,"");
	       	setContentView(R.layout.logviewer);
		    CommonGui.getInstance().setActivityScreenOrientation(this);
		    CommonGui.getInstance().setLogoActionbar(this);

            CommonGui.getInstance().logMessage("EVENT, logviewer created",5);

            logTextArea = (TextView) findViewById(R.id.textarealog);
            // Cleared first because PopulateData appends rather than replaces.
            logTextArea.setText("");
            // Lets the TextView scroll by itself, so a long log can be read without a surrounding
            // ScrollView.
            logTextArea.setMovementMethod(new ScrollingMovementMethod());

            LinearLayout sendlog =(LinearLayout)findViewById(R.id.layout_sendlog);
            // Shown only when PhoneCore.sendLogMode is above zero; otherwise the row keeps the
            // visibility given in the layout.
            if (PhoneCore.sendLogMode>0) sendlog.setVisibility(View.VISIBLE);

            Button button = (Button) findViewById(R.id.sendlog);
            button.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    final LogViewer viewer = LogViewer.this;
                    try
                        {
                        String email = CommonGui.getInstance().getPreference("email");
                        String title = viewer.getResources().getString(R.string.menu_send_log);
                        AlertDialog.Builder builder = new AlertDialog.Builder(viewer);
                        TextView emailLabel = new TextView(viewer);
                        TextView descriptionLabel = new TextView(viewer);
                        final EditText emailInput = new EditText(viewer);
                        final EditText descriptionInput = new EditText(viewer);
                        LinearLayout layout = new LinearLayout(viewer);
                        // One set of parameters, full width and content height, is shared by the
                        // container and all four child views.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layout.setLayoutParams(params);
                        boolean askEmail = true;
                        layout.setOrientation(LinearLayout.VERTICAL);
                        emailLabel.setLayoutParams(params);
                        descriptionLabel.setLayoutParams(params);
                        emailInput.setLayoutParams(params);
                        descriptionInput.setLayoutParams(params);
                        emailInput.setSingleLine();
                        layout.setPadding(10, 0, 10, 0);
                        descriptionLabel.setPadding(0, 10, 0, 0);
                        emailLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
                        descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
                        //ask for the email address only if none is saved yet
                        if (email != null && email.length() > 0)
                            {
                            askEmail = false;
                            }
                        else
                            {
                            layout.addView(emailLabel);
                            layout.addView(emailInput);
                            }
                        layout.addView(descriptionLabel);
                        layout.addView(descriptionInput);
                        builder.setView(layout);
                        emailLabel.setText(viewer.getResources().getString(R.string.sett_comment_email));
                        descriptionLabel.setText(viewer.getResources().getString(R.string.msg_send_log));
                        builder.setNegativeButton(viewer.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface di, int which)
                                {
                                // Cancel closes the dialog without touching problemDescription or
                                // the request flag.
                                di.cancel();
                                }
                            });
                        //replaced below, so the dialog stays open on invalid input
                        builder.setPositiveButton(viewer.getResources().getString(R.string.btn_continue), new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface di, int which)
                                {
                                }
                            });
                        final AlertDialog dialog = builder.create();
                        dialog.setTitle(title);
                        dialog.setIcon(R.drawable.dropdown);
                        dialog.show();
                        // AlertDialog creates its buttons only during show(), so the positive
                        // button can be fetched and re-wired only after that call. This listener
                        // never dismisses on its own, so the dialog stays up until a description
                        // is given.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                            {
                            @Override
                            public void onClick(View view)
                                {
                                // The trimmed address is saved as the email preference only if it
                                // matches the pattern; a blank or non-matching address is dropped
                                // without any message, and sending still goes ahead.
                                String newEmail = emailInput.getText().toString().trim();
                                if (emailInput.getVisibility() == View.VISIBLE && newEmail != null && newEmail.length() > 0
                                        && newEmail.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
                                    {
                                    CommonGui.getInstance().savePreference("email", newEmail);
                                    }
                                String description = descriptionInput.getText().toString().trim();
                                // Only a non-empty description leads to sending; an empty or
                                // whitespace-only one falls through to the toast and leaves the
                                // dialog open.
                                if (description != null && description.length() > 0)
                                    {
                                    String wpcrashlog = "";
                                    if (CommonGui.fileExists(PhoneCore.wpCrashLogFile)) wpcrashlog = CommonGui.readTextFile(PhoneCore.wpCrashLogFile);
                                    // Crash log text longer than two characters is added to the
                                    // description, so it ends up in both the email body and the
                                    // attachment footer.
                                    if (wpcrashlog != null && wpcrashlog.length() > 2) description = description + "\r\n\r\nwpcrashlog:\r\n" + wpcrashlog + "\r\n\r\n";
                                    problemDescription = description == null ? "" : description;
                                    // This click only stores problemDescription and raises the
                                    // flag; the mail itself is composed in SendLogOpenEmailClient,
                                    // which logHandler calls on an ACTION_SendEmail message.
                                    LogDispatchThread.emailLogRequested = true;
                                    dialog.dismiss();
                                    return;
                                    }
                                Toast toast = Toast.makeText(instance, viewer.getResources().getString(R.string.err_msg_26), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                                }
                            });
                        View.OnFocusChangeListener showKeyboard = null;
                        // The keyboard is forced visible when the first input in the dialog gains
                        // focus: the email field if it was added, otherwise the description field.
                        // The return keeps the second listener from being set.
                        if (askEmail)
                            {
                            emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
                                {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus)
                                    {
                                    if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                });
                            return;
                            }
                        descriptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
                            {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus)
                                {
                                if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            });
                        }
                    catch (Throwable e)
                        {
                        CommonGui.getInstance().logError(2, "CommonGui SendLogAndDescription", e);
                        }
                    }
                });

            // For brand id 59, creation stops here: debug logging stays on and the view request is
            // not raised.
            if (PhoneCore.brandId==59) return;
            // Debug logging is switched off before the view request is raised; PopulateData
            // switches it back on after reading the file.
            CommonGui.debugEnabled = false;
            LogDispatchThread.viewLogRequested=true;
            }
 	    catch (Throwable e) 
		    {
			CommonGui.getInstance().logError(2,"create logviewer",e);
		    }
  		}
 	
  	@Override
    protected void onDestroy() 
  	    {
    	try 
	        {
       	    super.onDestroy();
        	// Cleared so that logHandler reports a null instance instead of calling into a
        	// destroyed activity.
        	instance=null;
   		    logText="";
		    }
	    catch (Throwable e) 
		    {
    		CommonGui.getInstance().logError(2,"logviewer onDestroy",e);
		    }
   		}

  	@Override
    protected void onPause() 
  	    {
   		// Each lifecycle override only calls super inside a try and logs any Throwable rather than
   		// letting it propagate.
   		try 
  		    {
     	    super.onPause();
		    }
  		catch (Throwable e) 
  		    {
    		CommonGui.getInstance().logError(2,"logviewer onPause",e);
		    }
   		}

  	@Override
    protected void onRestart() 
  	    {
   		try 
  		    {
     	    super.onRestart();
		    }
  		catch (Throwable e) 
  		    {
    		CommonGui.getInstance().logError(2,"logviewer onRestart",e);
		    }
   		}
  	
	@Override
    protected void onResume() 
		{
    	try 
	        {
       	    super.onResume();
		    }
 	    catch (Throwable e) 
		    {
    	    CommonGui.getInstance().logError(2,"logviewer onResume",e);
		    }
  		}
    
  	@Override
    protected void onStop() 
  	    {
   		try 
  		    {
     	    super.onStop();
		    }
  		catch (Throwable e) 
  		    {
    		CommonGui.getInstance().logError(2,"logviewer onStop",e);
		    }
   		}
  	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
		{
   		try 
   		    {
  		    super.onConfigurationChanged(newConfig);
		    }
	    catch (Throwable e) 
		    {
			CommonGui.getInstance().logError(2,"logviewer onConfigurationChanged",e);
		    }
  		}

    @Override
    public void onTrimMemory(int level) 
        {
        super.onTrimMemory(level);
        // Passes memory pressure to the running PhoneService, tagged with this screen's name;
        // nothing happens when the service is not running.
        if (((PhoneService.instance)!=null))PhoneService.instance.handleTrimMemory(level,"logviewer");
        }

    @Override
    public void onUserInteraction()
        {
        try
            {
            // Any touch or key on this screen refreshes the service's last screen-on timestamp.
            PhoneService.lastScreenOnTime= PhoneCore.getCurrentTime();
            }
        catch(Throwable ex){CommonGui.getInstance().logError(3,"logviewer onUserInteraction",ex);}
        }

    //SENDLOG STUFFS
    @SuppressLint("NewApi")
	static String problemDescription="";
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first loads this class. Each message carries a Bundle whose calledfrom string picks the
     * action; logfileclosed_msg is only written to the log.
     */
    public static Handler logHandler = new Handler()
        {
        @Override
        public void handleMessage(Message msg)
            {
            try
               {
               String calledFrom, msg_text;

               Bundle b = msg.getData();
               if (b==null)
                    {
                    Log.e("SoftPhone", "LogViewer CloseLogfileHandlerView Bundle is NULL");
                    return;
                    }
                calledFrom = b.getString("calledfrom");
                msg_text = b.getString("logfileclosed_msg");

                Log.v("SoftPhone", "LogViewer CloseLogfileHandlerView calledFrom: " + calledFrom + "; close log file message: " + msg_text);

                // Other calledfrom values are ignored. If the key is missing, equals throws on
                // null, and the catch below only logs it.
                if (calledFrom.equals("ACTION_ViewLog"))
                    {
                    if (instance != null)
                        {
                        instance.PopulateData();
                        }
                    else
                        {
                        Log.e("SoftPhone", "ERROR, LogViewer CloseLogfileHandlerView PopulateData LogViewer.instance is NULL");
                        CommonGui.getInstance().log(2, "ERROR, LogViewer CloseLogfileHandlerView PopulateData LogViewer.instance is NULL");
                        return;
                        }
                    }
                else if (calledFrom.equals("ACTION_SendEmail"))
                    {
                    if (instance != null)
                        {
                        // Null becomes empty, so the mail text reads "Problem description: "
                        // instead of "Problem description: null".
                        if (problemDescription==null) problemDescription="";
                        instance.SendLogOpenEmailClient(problemDescription);
                        }
                    else
                        {
                        Log.e("SoftPhone", "ERROR, LogViewer CloseLogfileHandlerView SendLogOpenEmailClient LogViewer.instance is NULL");
                        CommonGui.getInstance().log(2, "ERROR, LogViewer CloseLogfileHandlerView SendLogOpenEmailClient LogViewer.instance is NULL");
                        return;
                        }
                    }

                }
            catch (Throwable e)
                {
                Log.e("SoftPhone", "CloseLogfileHandler", e);
                }
            }
        };


    public void PopulateData()
        {
        try
            {
            // Returns early if onCreate never got as far as looking up the text area.
            if (logTextArea == null)
                {
                CommonGui.getInstance().log(2,"ERROR, logviewer PopulateData mTextareaLog is NULL");
                return;
                }

            logText= CommonGui.getInstance().readLogTextFile("mizudroidlog.dat");

            CommonGui.debugEnabled = true;
            // Null or blank file content is replaced by an error line, so the view never shows
            // nothing.
            if (logText == null) logText="ERROR, log file content is NULL";
            if (logText.trim().length() == 0 ) logText="ERROR, log file content length is 0";

            // Above 250000 characters, the text keeps its first 200 characters, a trim notice and
            // its last 250000. For example, 300000 characters keep indexes 0-199 and 50000-299999,
            // dropping 200-49999. The crash log and header added below are not counted toward this
            // limit.
            if (logText.length()>250000) logText=logText.substring(0,200)+"\r\n Log was trimmed for display"+
                    logText.substring(logText.length()-250000);

            String wpcrashlog="";
            if (CommonGui.fileExists(PhoneCore.wpCrashLogFile))wpcrashlog=CommonGui.readTextFile(PhoneCore.wpCrashLogFile);
        	// The crash log, if any, goes before the log text, and the header below goes before
        	// both, so the final order is header, crash log, log.
        	if (wpcrashlog!=null && wpcrashlog.length()>0) logText="\r\n\r\nwpcrashlog:\r\n"+wpcrashlog+"\r\n\r\n"+logText;

            String brandname = SettingsCache.appName;

            logText = "Brandname: " + brandname + " " + CommonGui.getInstance().getVersionName() + " ("+CommonGui.getInstance().getVersionCode()+")\r\n\r\n" + logText;

    		// When vendor names are hidden, fixed vendor substrings are swapped for neutral ones.
    		// Order matters: the full names are replaced before their shorter stem, otherwise the
    		// stem replacement would break them up first.
    		if (PhoneCore.hideVendorNames && logText!=null && logText.length()>0)
                {
        		logText=logText.replace("lanmelio","acmevoip");
      		    logText=logText.replace("mizudroid","acmevoipdial");
                logText=logText.replace("MizuDroid","AcmeDial");
                logText=logText.replace("mizu","acmevoip");
                }

            // Appends rather than sets, so a second call on the same screen adds the whole text
            // again below the first.
            logTextArea.append(logText);

            }
        catch (Throwable e)
            {
            CommonGui.getInstance().logError(2, "logviewer PopulateData", e);
            }
        }//PopulateData

    //copies the log file to the external cache with the description added and opens an email client
    public void SendLogOpenEmailClient(String description)
        {
        try
            {
            // Declared outside the inner try so the closing code after it can still release a
            // channel left open by an exception.
            FileChannel src = null;
            FileChannel dst = null;
            try
                {
                CommonGui.getInstance().log(2, "EVENT, logviewer send log manually, user onclick");
                // Without the log file, a toast appears and nothing is sent. This return also
                // skips the debug flag reset and the brand 59 finish at the end.
                if (!CommonGui.fileExists("mizudroidlog.dat"))
                    {
                    CommonGui.getInstance().log(2, "ERROR, logviewer send log manually: Cannot find log file");
                    Toast toast = Toast.makeText(instance, "Cannot find log file", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                    }

                // Footer written after the copied log: the description, the output of
                // CommonGui.getAdditionalInfo, then a separator line.
                String additionalInfo = "Problem description: " + description + "\r\n\r\n" + CommonGui.getAdditionalInfo("", -2)
                        + "\r\n\r\n##############################################\r\n\r\n";

                File logFile = MyApplication.getAppContext().getFileStreamPath("mizudroidlog.dat");
                logFile.length();
                // Each call creates a new, uniquely named file in the app's external cache
                // directory.
                File tmpFile = File.createTempFile("androidlog", ".dat", MyApplication.getAppContext().getExternalCacheDir());
                if (!tmpFile.getParentFile().exists()) tmpFile.getParentFile().mkdirs();
                if (!tmpFile.exists()) tmpFile.createNewFile();

                src = new FileInputStream(logFile).getChannel();
                dst = new FileOutputStream(tmpFile).getChannel();
                // Copies the log as it stands at this moment, from position 0, into the temp file.
                dst.transferFrom(src, 0L, src.size());
                try
                    {
                    // Positional write at the current end of the copy, so the footer follows the
                    // log. If it fails, the error is logged and the log is still sent without the
                    // footer.
                    dst.write(ByteBuffer.wrap(additionalInfo.getBytes()), dst.size());
                    }
                catch (Throwable e)
                    {
                    CommonGui.getInstance().logError(2, "logviewer SendLogOpenEmailClient AddLogAditionalInfo FAILED", e);
                    }

                // Closed and nulled before mailing, so the attachment is complete and the closing
                // code after the outer try skips these channels.
                if (src != null)
                    {
                    try
                        {
                        src.close();
                        src = null;
                        }
                    catch (Throwable e) {}
                    }
                if (dst != null)
                    {
                    try
                        {
                        dst.close();
                        dst = null;
                        }
                    catch (Throwable e) {}
                    }

                String emailText = "Attached you can find the android logs.\n\nProblem description: " + description;
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type steers the chooser toward email apps.
                intent.setType("message/rfc822");
                // EXTRA_EMAIL takes a String array, even for one recipient.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{PhoneCore.supportEmail});
                intent.putExtra(Intent.EXTRA_SUBJECT, PhoneCore.supportEmailSubject);
                intent.putExtra(Intent.EXTRA_TEXT, emailText);
                // Attaches the temp copy as a file URI; the body repeats only the description, not
                // the footer.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
                try
                    {
                    // The chooser lists apps that accept the send intent; if none can, the
                    // ActivityNotFoundException branch shows a toast instead.
                    startActivity(Intent.createChooser(intent, "Send email to support"));
                    }
                catch (ActivityNotFoundException ex)
                    {
                    Toast toast = Toast.makeText(instance, "There are no email clients installed.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    CommonGui.getInstance().log(2, "ERROR, logviewer send log manually, There are no email clients installed.");
                    }
                }
            catch (Throwable e)
                {
                CommonGui.getInstance().logError(2, "logviewer send log button", e);
                }

            // Also reached after an exception in the inner block, and closes any channel that is
            // still open.
            if (src != null)
                {
                try { src.close(); } catch (Throwable e) {}
                }
            if (dst != null)
                {
                try { dst.close(); } catch (Throwable e) {}
                }
            // Runs after success or a caught failure. Debug logging is turned back on, and brand
            // 59 leaves this screen once the mail app has been started or has failed to start.
            CommonGui.debugEnabled = true;
            if (PhoneCore.brandId == 59 && !isFinishing()) finish();
            }
        catch (Throwable e)
            {
            CommonGui.getInstance().logError(2, "logviewer SendLogOpenEmailClient", e);
            }
        }//SendLogOpenEmailClient

}
