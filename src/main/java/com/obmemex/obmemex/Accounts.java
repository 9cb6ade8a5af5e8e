/*
 * Shows the saved accounts in CommonGui.accounts as a list with one row marked active, and lets
 * the user switch the active account by tapping a row, add an account through a dialog, or delete
 * one from a row button. Each account is a list of strings: index 0 is the username, index 1 is
 * "true" or "false" for the active flag, and indexes 2 and 3 are file names deleted with the
 * account. accountRows mirrors CommonGui.accounts for the list adapter and is rebuilt by
 * loadAccounts after every change. Changes to the active account set settingsChanged, and onPause
 * then saves the accounts and loads the active account's settings and call log.
 * PhoneService.isExitPending is true while this screen is in front and false once it is paused,
 * stopped or destroyed.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Accounts extends ListActivity
{
	private static String defaultText="";
	/**
	 * Set in onCreate and cleared in onDestroy; AccountRowAdapter and Settings.initializeSettings
	 * use it as their context.
	 */
	public static Accounts instance = null;
	/**
	 * Set when the active account changes or an account is added; onPause consumes it to reload
	 * the active account's settings and call log.
	 */
	private boolean settingsChanged = false;
	/**
	 * True when loadAccounts finds no accounts. The add dialog then prefills from the current
	 * settings, and the screen stays open after adding. onPause resets it so the next resume
	 * checks again.
	 */
	private boolean emptyListMode = false;
	
	/**
	 * One map per account with keys "radio_account" (Boolean active flag) and "account_username".
	 * Every adapter is built on this same list instance, so clearing and refilling it changes what
	 * the list shows.
	 */
	final ArrayList<HashMap<String, Object>> accountRows = new ArrayList<HashMap<String, Object>>();
	/**
	 * Scratch reference to the CommonGui.accounts entry that loadAccounts is currently converting.
	 */
	List<String> currentRow = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        try
        {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable ex){	CommonGui.getInstance().logError(2, "accounts onConfigurationChanged", ex); }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
	    {
	    	super.onCreate(savedInstanceState);
	    	CommonGui.getInstance();
	    	CommonGui.setWindowFeatures(this); 
	    	CommonGui.getInstance().setCurrentTheme(this, "");
	    	setContentView(R.layout.accounts_list);
	    	CommonGui.setActivityScreenOrientation(this);
	    	CommonGui.getInstance().setLogoActionbar(this);

			CommonGui.getInstance().logMessage("EVENT, accounts created", 5);
			instance = this;

	    	//footer button actions
	    	ImageButton btn_addaccount = (ImageButton) findViewById(R.id.add_account);
	    	btn_addaccount.setOnClickListener(new View.OnClickListener(){
	    		@Override
	    		public void onClick(View v) {
	        		CommonGui.getInstance().log(5,"EVENT, accounts onCreate addaccount onclick");
	    		  	showAddAccountDialog();
	    		}
	    	}); 			

	    	// Marks the screen as in front; onPause, onStop and onDestroy set it back to false,
	    	// and onResume and onRestart set it true again.
	    	PhoneService.isExitPending=true;
	    } catch (Throwable ex){	CommonGui.getInstance().logError(2, "create accounts", ex); }
	}

	/**
	 * Handles a row's delete button. The button's parent is the row view, so its list position is
	 * also the index into CommonGui.accounts, because loadAccounts adds rows in the same order.
	 * The dialog's OK handler uses that captured position.
	 */
	public void DeleteAccountClickHandle(View v)
	{
		try
		{
			int position = getListView().getPositionForView((View)v.getParent()); 

			String dialogtitle = getResources().getString(R.string.dialog_ac_deltitle);
			
			String dialogmessage = getResources().getString(R.string.dialog_ac_delmsg) + " " + CommonGui.accounts.get(position).get(0) + " ?";

	       	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(true);
	        builder.setMessage(dialogmessage);
	        builder.setIcon(R.drawable.icon_warning);
	        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int id) 
	            {
		        	// Progress marker included in the error log, so a failure shows which step of
		        	// the deletion threw.
		        	int crs = 0;
	            	try
	            	{
	            		List<String> accountdata = CommonGui.accounts.get(position); 
	            		CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle ok onclick, position: " + Integer.toString(position) + "; username: " + accountdata.get(0));

	            		crs=1;
			  			// Read before the row is removed, because the row is gone afterwards.
			  			boolean wasactive = accountdata.get(1).equals("true");

			  			crs=2;
		  				// Both files are deleted only if they exist, so an account whose files
		  				// were never written still deletes cleanly.
		  				if (CommonGui.fileExists(accountdata.get(2)))
		  				{ CommonGui.deleteFile2(accountdata.get(2)); CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle settings file also deleted: " + accountdata.get(2)); }

		  				if (CommonGui.fileExists(accountdata.get(3)))
		  				{ CommonGui.deleteFile2(accountdata.get(3)); CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle call history file also deleted: " + accountdata.get(3)); }
	            		
		  			    CommonGui.accounts.remove(position);
	            		CommonGui.saveAccounts();
	            		
	            		// Deleting the active account promotes the first remaining one. For
	            		// example, [A active, B, C] minus A becomes [B, C] with B active. The new
	            		// flag is saved later by onPause, and settingsChanged makes onPause load
	            		// B's settings. Deleting the last account leaves no active account.
	            		if (wasactive)
	            		{
	            			crs=9;
	            			if (CommonGui.accounts.size()>0) 
	            			{
	            				crs=10;
	            				List<String> row = CommonGui.accounts.get(0);
	            				row.set(1, "true");
	            				settingsChanged=true;
	            			}
	            		}

	            		crs=11;
	            		refreshList(0);
	            		
						crs=12;
						// Loads the settings of the account that is now active into memory, if its
						// file exists.
						if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName()))
						{
							crs=13;
							CommonGui.readHashMapFromFile(CommonGui.getInstance().getActiveAccSettingsFileName());
						}

	            		crs=14;
	            		refreshList(0);
	            	} catch (Throwable ex){	CommonGui.getInstance().logError(2, "accounts DeleteAccountClickHandle OK click (" + Integer.toString(crs) + ") ", ex); } 	            	
	            }
	        });
	        builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int id) 
	            {
	            	dialog.cancel();
	            	CommonGui.getInstance().log(5,"EVENT, accounts DeleteAccountClickHandle cancel onclick");
	            }
	        });
	        AlertDialog alertd = builder.create();
	        alertd.setTitle(dialogtitle);
	        alertd.setIcon(R.drawable.dropdown);
	        alertd.show();

		} catch (Throwable ex){	CommonGui.getInstance().logError(2, "accounts DeleteAccountClickHandle", ex); }
	}	
	
	/**
	 * Builds the add-account dialog. Its OK handler validates the fields, registers the new
	 * account, writes its settings file and reloads settings.
	 */
	final public void showAddAccountDialog() 
	{
		try
		{
			
			String dialogtitle = getResources().getString(R.string.add_account);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(true);

	        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.adialog_accounts, (ViewGroup) findViewById(R.id.root_layout));

	        TextView ac_server_label = (TextView) layout.findViewById(R.id.ac_server_label); 
	        final EditText ac_server = (EditText) layout.findViewById(R.id.ac_server_filed);
		  	final EditText ac_username = (EditText) layout.findViewById(R.id.ac_username_filed);
		  	final EditText ac_password = (EditText) layout.findViewById(R.id.ac_password_filed);
		  	final EditText ac_regival = (EditText) layout.findViewById(R.id.ac_regival_filed);
		  	final CheckBox cloneacc = (CheckBox) layout.findViewById(R.id.clone_acc);

		  	// Hiding the server field also skips the server length check in the OK handler,
		  	// because that check only runs when the field is visible.
		  	if (!CommonGui.getInstance().showServerInput() || PhoneCore.hideServerInput)
		  	{ 
		          ac_server_label.setVisibility(View.GONE);
		          ac_server.setVisibility(View.GONE);
		  	}

		  	// The register interval field starts with the current setting, so it only needs
		  	// changing when a different value is wanted.
		  	String ar = CommonGui.getInstance().getParameter("registerinterval");
			if (ar != null && ar.length() > 0) ac_regival.setText(ar);

			// When no account exists yet, the server, username and password fields are prefilled
			// from the current settings. The server is filled only when server input is shown.
			if (emptyListMode)
			{
			  	//ezek legyenek elotoltve
			  	String client_user = CommonGui.getInstance().getParameter("serveraddress_user");
				String client_username = CommonGui.getInstance().getParameter("sipusername");
				String client_password = CommonGui.getInstance().getParameter("password");
				if (CommonGui.getInstance().showServerInput() && client_user != null && client_user.length() > 0) ac_server.setText(client_user);
				if (client_username != null && client_username.length() > 0)
					ac_username.setText(client_username);
				if (client_password != null && client_password.length() > 0)
					ac_password.setText(client_password);
			}
		  	
		  	builder.setView(layout);
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int id) 
	            {
	            	try
	            	{
	            		CommonGui.getInstance().log(5,"EVENT, accounts AddAccount ok onclick");

	            		String cserver = ac_server.getText().toString().trim();
						String cusername = ac_username.getText().toString().trim();
						String cpassword = ac_password.getText().toString().trim();
						String cregival = ac_regival.getText().toString().trim();

						// The checks run in order and only the first failure shows a toast.
						// Nothing is saved, and the standard dialog button still closes the
						// dialog, so the user must reopen it.
						if (ac_server.getVisibility()==View.VISIBLE && (cserver==null || cserver.length()<3))
						{
							showToast(Accounts.this.getResources().getString(R.string.dialog_ac_srv_msg));
						}
			  			else if (cusername==null || cusername.length()<=0)
						{
							showToast(Accounts.this.getResources().getString(R.string.err_msg_4));
						}
						else if (cusername.length()<4)
						{
							showToast(Accounts.this.getResources().getString(R.string.err_msg_9)+" "+Integer.toString(4));
						}
						else if (!cusername.matches("^[A-Za-z0-9_-]{2,120}$"))
						{
							showToast(Accounts.this.getResources().getString(R.string.err_msg_10));
						}
						else if (cpassword==null || cpassword.length()<=0)
						{
							showToast(Accounts.this.getResources().getString(R.string.err_msg_5));
						}
						else if (cregival.length()<=0)
						{
							showToast(Accounts.this.getResources().getString(R.string.dialog_ac_regival_err1));
			  			}
						else if (!CommonGui.isNumber(cregival))
						{
							showToast(Accounts.this.getResources().getString(R.string.dialog_ac_regival_err2));
			  			}
			  			else
			  			{
			  				// The file names combine a timestamp with the username, so adding the
			  				// same username twice gives different files as long as the two times
			  				// differ.
			  				String timestring = Long.toString(PhoneCore.currentTime());
			  				
			  				String acsettingsfilename = "softphonesettings_" + timestring + "_" + cusername;
			  				String accalllogfilename = "softphonecalllog_" + timestring + "_" + cusername;
			  				if (CommonGui.accounts!=null)
			  				{
			  					// Clears the active flag of every existing account before the new
			  					// one is added.
			  					for (int ac=0;ac<CommonGui.accounts.size();ac++)
			  					{
			  						List<String> row = CommonGui.accounts.get(ac);
			  						row.set(1, "false");
			  					}
			  				}			  				
			  				
			  				CommonGui.addAccount(cusername, acsettingsfilename, accalllogfilename, cserver, "", "");
			  				settingsChanged=true;

			  				// Unchecked: settings are reset and only five counters and names are
			  				// carried over. Checked: the current settings are kept as a copy, but
			  				// the identity and server fields are blanked. In both cases the new
			  				// credentials are written afterwards.
			  				if (!cloneacc.isChecked())
			  				{
			  					// keep these values while the settings are reset
			  					String auliansw = CommonGui.getInstance().getParameter("auliansw"); 
			  					String auliansw2 = CommonGui.getInstance().getParameter("auliansw2"); 
			  					String allcallcount = CommonGui.getInstance().getParameter("allcallcount"); 
			  					String currtunneledcall = CommonGui.getInstance().getParameter("currtunneledcall");
			  					String aname = CommonGui.getInstance().getParameter("app_name");

								// The old map is cleared and replaced inside a lock on the old map
								// object, and Settings.initializeSettings then runs against the
								// new empty map.
								synchronized (CommonGui.settings)
								{
									CommonGui.settings.clear();
									CommonGui.settings = null;
									CommonGui.settings = new HashMap<>();
								}
								
								Settings.initializeSettings(Accounts.instance);
			  					
			  					// Each preserved value is written to CommonGui and, when the
			  					// Settings screen exists, to Settings as well, so both views
			  					// agree.
			  					CommonGui.getInstance().saveParameter("auliansw", auliansw); if (Settings.instance!=null) Settings.saveParameter("auliansw", auliansw);
			  					CommonGui.getInstance().saveParameter("auliansw2", auliansw2); if (Settings.instance!=null) Settings.saveParameter("auliansw2", auliansw2);
			  					CommonGui.getInstance().saveParameter("allcallcount", allcallcount); if (Settings.instance!=null) Settings.saveParameter("allcallcount", allcallcount);
			  					CommonGui.getInstance().saveParameter("currtunneledcall", currtunneledcall); if (Settings.instance!=null) Settings.saveParameter("currtunneledcall", currtunneledcall);
			  					CommonGui.getInstance().saveParameter("app_name", aname); if (Settings.instance!=null) Settings.saveParameter("app_name", aname);

				  			}
				  			else
				  			{
				  				// Blanks the copied account's identity and server fields, so the
				  				// new account doesn't inherit them.
				  				CommonGui.getInstance().saveParameter("sipusername",""); if (Settings.instance!=null) Settings.saveParameter("sipusername","");
								CommonGui.getInstance().saveParameter("username",""); if (Settings.instance!=null) Settings.saveParameter("username","");
								CommonGui.getInstance().saveParameter("password",""); if (Settings.instance!=null) Settings.saveParameter("password","");
								CommonGui.getInstance().saveParameter("serveraddress_user",""); if (Settings.instance!=null) Settings.saveParameter("serveraddress_user","");
								CommonGui.getInstance().saveParameter("serveraddress_orig",""); if (Settings.instance!=null) Settings.saveParameter("serveraddress_orig","");
								CommonGui.getInstance().saveParameter("proxyaddress",""); if (Settings.instance!=null) Settings.saveParameter("proxyaddress","");
				  			}


		  					// The server is saved only when non-empty. A hidden or blank field
		  					// leaves the reset or copied value in place.
		  					if (cserver.length()>0) { CommonGui.getInstance().saveParameter("serveraddress_user",cserver); if (Settings.instance!=null) Settings.saveParameter("serveraddress_user",cserver); }
			  				CommonGui.getInstance().saveParameter("sipusername",cusername); if (Settings.instance!=null) Settings.saveParameter("sipusername",cusername);
							CommonGui.getInstance().saveParameter("username",cusername); if (Settings.instance!=null) Settings.saveParameter("username",cusername);
							CommonGui.getInstance().saveParameter("password",cpassword); if (Settings.instance!=null) Settings.saveParameter("password",cpassword);
							CommonGui.getInstance().saveParameter("registerinterval",cregival); if (Settings.instance!=null) Settings.saveParameter("registerinterval",cregival);
							
							
			  				// Writes the in-memory settings, now holding the new credentials, to
			  				// the new account's own file. The active account's file is then read
			  				// back.
			  				CommonGui.writeHashMapToFile(acsettingsfilename);
											
							CommonGui.getInstance().logMessage("EVENT, Accounts Settings saved to file",5);
						
							CommonGui.readHashMapFromFile(CommonGui.getInstance().getActiveAccSettingsFileName());
							
							refreshList(0);
				  			
				  			showToast(Accounts.this.getResources().getString(R.string.accounts_created));
				  			
				  			if (Settings.instance != null) Settings.instance.menuLevel = CommonGui.parseIntFlag("20",0);

				  			PhoneService.registerExRequested = 1;

				  			// In the normal case the screen closes after adding. In empty-list
				  			// mode it stays open and shows the refreshed list.
				  			if (!emptyListMode) Accounts.this.finish();

				  			if (CommonGui.getAccountCount() > 0) emptyListMode=false;
			  			}
	            	  } catch (Throwable ex){	CommonGui.getInstance().logError(2, "accounts AddAccount OK click", ex); } 
	            }
	        });
	        builder.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) 
	            {
	            	dialog.cancel();
	            	CommonGui.getInstance().log(5,"EVENT, accounts AddAccount cancel onclick");
	            }
			});
	        AlertDialog alertd = builder.create();
	        alertd.setTitle(dialogtitle);
	        alertd.setIcon(R.drawable.dropdown);
	        alertd.show();
						
	  	}  catch (Throwable ex){	CommonGui.getInstance().logError(2, "accounts AddAccount", ex); }
	
	}
	
	@Override
	protected void onResume()
	{
		try
		{
	 		super.onResume();

	 		PhoneService.isExitPending=true;

	 		
	 		// The adapter holds a reference to accountRows, so loadAccounts can fill the list
	 		// before setListAdapter attaches it. With no accounts, loadAccounts opens the add
	 		// dialog instead and the list stays empty.
	 		SimpleAdapter adr = new AccountRowAdapter(this, accountRows, new String[] { "radio_account", "account_username" },
					new int[] { R.id.radio_account, R.id.account_username });


			loadAccounts();

			ListView lstView = getListView();

	 		setListAdapter(adr);
			registerForContextMenu(getListView());

			lstView.setTextFilterEnabled(false);
						
			CommonGui.getInstance().logMessage("EVENT, accounts resumed",5);
	 	} 
	 	catch (Throwable ex)
	 	{	CommonGui.getInstance().logError(2, "accounts resume", ex); }
	}

	@Override
	protected void onPause()
	{
		try
		{
	 		super.onPause();

	 		PhoneService.isExitPending = false;
	 		
	 		emptyListMode=false;

	 		SimpleAdapter adr = new AccountRowAdapter(this, accountRows, new String[] { "radio_account", "account_username" },
					new int[] { R.id.radio_account, R.id.account_username });

			// Empties the rows and attaches an adapter over the empty list. onResume rebuilds it
			// from CommonGui.accounts.
			accountRows.clear();
			this.setListAdapter(adr);
						
			// Persists active flags changed by list taps or deletion, which are not saved when
			// they are made.
			CommonGui.saveAccounts();
			
			// If the active account's settings file exists it is loaded and the Settings cache is
			// reset. Otherwise settings are initialized and "username" is set from the first row
			// flagged active, or to "" if none is.
			if (settingsChanged)
			{
				settingsChanged=false;
				if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName()))
				{
					CommonGui.readHashMapFromFile(CommonGui.getInstance().getActiveAccSettingsFileName());
		  			if (Settings.instance!=null) Settings.resetSettingsCache();
				}
				else 
				{
					Settings.initializeSettings(this);

					String username = "";
					if (CommonGui.accounts!=null)
						for (int ac=0;ac<CommonGui.accounts.size();ac++)
						{
							List<String> row = CommonGui.accounts.get(ac);
							if (row.get(1).equals("true")) { username = row.get(0); break; }
						}
					CommonGui.getInstance().saveParameter("username",username); if (Settings.instance!=null) Settings.saveParameter("username",username);
				}

				// The active account's call log replaces PhoneService.callLog only when its file
				// exists; otherwise the previous log stays.
				if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccCallLogFileName()))
				{
					PhoneService.callLog = CommonGui.readListFromFile(CommonGui.getInstance().getActiveAccCallLogFileName());
				}
			}
			
			CommonGui.getInstance().logMessage("EVENT, accounts paused",5);
 		} 
	 	catch (Throwable ex)
	 	{	CommonGui.getInstance().logError(2, "accounts pause", ex); }
	}

	@Override
	protected void onStop()
	{
		try
		{
	 		super.onStop();

	 		PhoneService.isExitPending=false;
	 		
			CommonGui.getInstance().logMessage("EVENT, accounts stopped",5);
	 	} 
	 	catch (Throwable ex)
	 	{	CommonGui.getInstance().logError(2, "accounts stop", ex); }
	} 


	@Override
	protected void onDestroy()
	{
		try 
		{
	 		super.onDestroy();

	 		// Cleared so the adapter and other classes stop using a destroyed activity.
	 		instance = null;
	 		
			CommonGui.getInstance().logMessage("EVENT, accounts destroyed",5);

			PhoneService.isExitPending = false;
		} 
		catch (Throwable ex)
		{	CommonGui.getInstance().logError(2, "accounts destroy", ex); }
	}

	@Override
	protected void onRestart()
	{
		try
		{
	 		super.onRestart();

	 		PhoneService.isExitPending = true;
	 		
			CommonGui.getInstance().logMessage("EVENT, accounts restarted",5);
	 	} 
	 	catch (Throwable ex)
	 	{	CommonGui.getInstance().logError(2, "accounts restart", ex); }
	}	

	/**
	 * Tapping an inactive row makes it the only active account. For example, [A true, B false]
	 * with a tap at 1 becomes [A false, B true]. Tapping the active row only refreshes the list.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		try
		{
		    super.onListItemClick(l, v, position, id);
	      	
		    if (CommonGui.accounts!=null) 
			{
		    	if (CommonGui.accounts.get(position).get(1).equals("false"))
			  	{
		    		for (int i=0; i<CommonGui.accounts.size(); i++)
	            	{
		    			if (i==position)
		    			{
		    				List<String> row = CommonGui.accounts.get(i);
		    				row.set(1, "true");
		    				
		    				CommonGui.getInstance().log(2,"EVENT, accounts, selected active account: " + row.get(0)); 
		    			}
		    			else
		    			{
		    				List<String> row = CommonGui.accounts.get(i);
		    				row.set(1, "false");
		    			}
	            	}
		    		settingsChanged=true;
		    	}		    	

		    	// Passing the tapped position lets refreshList keep the list scrolled near that
		    	// row.
		    	refreshList(position);
			}
		    
		} catch (Throwable ex){	CommonGui.getInstance().logError(2, "accounts list onclick", ex); }
	}
	
	/**
	 * Shows a long toast centred vertically; failures are only logged.
	 */
	public final void showToast(String s)
	{
		try
		{
			Toast t = Toast.makeText(this, s, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER_VERTICAL,0,0);
			t.show();

		} 
		catch (Throwable ex){
			CommonGui.getInstance().logError(2, "accounts ShowToast", ex);
		}
	}	

	/**
	 * Rebuilds accountRows from CommonGui.accounts in order. When there are no accounts, it enters
	 * empty-list mode, opens the add dialog and returns with no rows.
	 */
	private void loadAccounts()
	{
		try
		{
			accountRows.clear();

			if (CommonGui.getAccountCount()<=0) 
			{
				emptyListMode=true;
				showAddAccountDialog();
				return;
			}

			if (CommonGui.accounts!=null) 
			for (int i=0; i<CommonGui.accounts.size(); i++)
            {
				currentRow = null;
				currentRow = CommonGui.accounts.get(i);
				
				String label = currentRow.get(0);

				HashMap<String, Object> item = new HashMap<String, Object>();

				// The string flag "true" becomes Boolean true. SimpleAdapter uses the Boolean to
				// set the checked state when the bound view is Checkable.
				item.put("radio_account", (currentRow.get(1).equals("true") ? true : false) ); 
				item.put("account_username", label); 
				
				accountRows.add(item);

            }					
		} catch (Throwable ex){	CommonGui.getInstance().logError(2, "populate accounts page", ex); }
	}

	/**
	 * Rebuilds the list from CommonGui.accounts and scrolls only when index is greater than 3. For
	 * example, index 5 selects row 4 and index 2 leaves the scroll alone, so refreshList(0) never
	 * scrolls.
	 */
	public final void refreshList(int index)
	{
		try
		{
			SimpleAdapter adr = new AccountRowAdapter(this, accountRows, new String[] { "radio_account", "account_username" },
					new int[] { R.id.radio_account, R.id.account_username });

			// Detaches the stale rows before loadAccounts refills the shared list.
			accountRows.clear();
			this.setListAdapter(adr);
			
			loadAccounts();

			//apply all
			ListView lstView = getListView();

	 		setListAdapter(adr);
			registerForContextMenu(getListView());

			if (index>3) lstView.setSelection(index-1); //hack, hogy ne ugorjon fel

			lstView.setTextFilterEnabled(false);
			
		} catch (Throwable ex){	CommonGui.getInstance().logError(2, "accounts list refresh", ex); } 
	}

	/**
	 * Binds the two row keys to the views in R.layout.accounts_row and applies the common row
	 * selector to each row.
	 */
	public static final class AccountRowAdapter extends SimpleAdapter {
	        
		public AccountRowAdapter(Context context,
	                List<HashMap<String, Object>> data, String[] from, int[] to) {
	            
			super(context, data, R.layout.accounts_row, from, to);
			
	    }
	        
	    @Override
	    public final View getView(int position, View convertView, ViewGroup parent)
	    {
	    	try 
	    	{
	    		
	    		View view = super.getView(position, convertView, parent);
	    		if (view!=null)
	    		{
		    		LinearLayout row = (LinearLayout) view.findViewById(R.id.accounts_row_layout);
		    		// Uses the static Accounts.instance as context. If anything here throws, the
		    		// error is logged and getView returns null.
		    		CommonGui.getInstance().setLinearLayoutSelector(Accounts.instance, row, 3);
		    	}
		        return view;
		         
	    	} catch (Throwable ex){	CommonGui.getInstance().logError(2, "accounts SpecialAdapter getView", ex); } 
	    	return null;
	    }
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		// Forwards memory-trim events to the running PhoneService, tagged with this screen's name.
		if (PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level, "accounts");
	}

	@Override
	public void onUserInteraction() 
	{
        try
        {
			// Every touch or key event on this screen refreshes PhoneService.lastScreenOnTime.
			PhoneService.lastScreenOnTime = PhoneCore.currentTime();
		} 
        catch (Throwable ex){ CommonGui.getInstance().logError(3, "accounts onUserInteraction", ex); }
	}
}
