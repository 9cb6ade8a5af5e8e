package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.CrashHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Inbox screen listing stored chat and SMS conversations of the current user; the conversation
 * list is built off the UI thread by PopulateTask and bound through SpecialAdapter.
 */
public class ChatInboxList extends ListActivity
{
    public static ChatInboxList instance;

    public static List<String> inboxFiles;
    public static List<String> inboxTypes;

    SpecialAdapter adapter=null;

    TextView emptyView=null;
    Button newMessageButton=null;
    public String action="";

    final int clearHistoryMenuId=0;

	public ChatInboxList() {}

	// ************************************** Populate List ***************************************
    final String populateList()
	{
	    try
		{
    		CommonGui.getInstance().logMessage("EVENT, smsinboxlist populateList START", 5);
			
			String[] list;
			list=getFilesDir().list();
			if (list!=null)
			{
				inboxFiles=new ArrayList<String>();
				inboxTypes=new ArrayList<String>();
				
				for (int i=0;i<list.length;i++)
				{
					if (list[i]!=null && list[i].length()>0)
	    			{
						// A file qualifies only if it carries a chat or sms prefix and the current
						// user's name appears after position 0, so a file starting with the user
						// name is skipped.
						if ( (list[i].indexOf("chata___")>=0 || list[i].indexOf("smsa___")>=0) && list[i].indexOf(PhoneService.currentUser)>0 )
						{
    						inboxFiles.add(list[i]);
	    				}
	    			}
				}

				if (inboxFiles==null)
					return "no";
				
				int msgcount=inboxFiles.size();
				if (msgcount>0)
				{
					String[] tofrom = new String[msgcount];
					if (inboxFiles==null)
						return "no";
					
					for (int i=0;i<msgcount;i++)
					{
						// Derives the peer id from the file name, e.g. "smsa___alice___bob.txt"
						// with current user "alice" becomes "bob" and is typed "sms".
						tofrom[i]=inboxFiles.get(i).replace(".txt", "");
						if ( tofrom[i].indexOf("smsa___")>=0 )
						{
							tofrom[i]=tofrom[i].replace("smsa___", "");
							// inboxTypes gets exactly one entry per file because the filter
							// guarantees one of the two prefixes; index i here must stay aligned
							// with inboxFiles and tofrom.
							inboxTypes.add("sms");
						} 
						if ( tofrom[i].indexOf("chata___")>=0 )
						{
							tofrom[i]=tofrom[i].replace("chata___", "");
							inboxTypes.add("chat");
						} 

						// Both orders are stripped because the current user may be either the
						// first or the second part of the name.
						tofrom[i]=tofrom[i].replace(PhoneService.currentUser+"___", "");
						tofrom[i]=tofrom[i].replace("___"+PhoneService.currentUser, "");
					}

					boolean cacheChanged=false;
			        if (CommonGui.chatNameCache==null) CommonGui.getInstance().readChatNameCache();			
					String contactername;
					String callername;
					String savedata;
					String new_msg_count;
					HashMap<String, Object> item;
					
					for(int i=0; i<msgcount; i++)
					{
						contactername=CommonGui.chatNameCache.get(tofrom[i]);
						
						if (contactername==null || contactername.length()==0) 
						{
							callername=Call.getContactNameFromNumber(tofrom[i], true);
							if (callername!=null && callername.length()>0)
							{
								// The trailing " - " lets the name be prefixed straight onto the
								// number in the "name" column.
								contactername=callername+" - ";

				    			if (tofrom[i] != null && tofrom[i].length()>0 && contactername != null && contactername.length()>0)
								{
				    				// Only non-empty keys and names are cached, and the cache is
				    				// written back once after the loop, not per entry.
				    				CommonGui.chatNameCache.put(tofrom[i], contactername);
				    				cacheChanged=true;
				    			}
							} else 
								contactername="";
						}
						
						item=new HashMap<String, Object>();
						savedata="";
						
						if (inboxTypes.get(i).equals("sms"))
						{
							// A count of zero or a missing entry leaves the label empty, so no "(0
							// new)" text is shown.
							if (PhoneService.missedSmsCounts.get(tofrom[i])!=null && PhoneService.missedSmsCounts.get(tofrom[i])>0)
								savedata="("+Integer.toString(PhoneService.missedSmsCounts.get(tofrom[i]))+" "+getResources().getString(R.string.new_msg)+")";
							new_msg_count=savedata;
							savedata=getResources().getString(R.string.msg_type_sms);
							
							item.put("name", contactername+tofrom[i]);
							item.put("new_msg_count", new_msg_count);
						} else
						{
							// Chat conversations take their unread count from presenceIndex rather
							// than missedSmsCounts.
							if (PhoneService.presenceIndex.get(tofrom[i])!=null && PhoneService.presenceIndex.get(tofrom[i])>0)
								savedata="("+Integer.toString(PhoneService.presenceIndex.get(tofrom[i]))+" "+getResources().getString(R.string.new_msg)+")";
							new_msg_count=savedata;
							savedata=getResources().getString(R.string.msg_type_chat);
							
							item.put("name", contactername+tofrom[i]);
							item.put("new_msg_count", new_msg_count);
						}
						item.put("msg_type", savedata);
						// This runs on the background thread and fills the same list the adapter
						// reads, so items must not be touched by the UI while the task runs.
						items.add(item);
					}

					if (cacheChanged) CommonGui.getInstance().saveChatNameCache();
					
					// "ok" means at least one conversation was listed; "no" means none or a
					// failure, which makes onPostExecute open a new chat instead.
					return "ok";
				}
			}

	    	CommonGui.getInstance().logMessage("EVENT, smsinboxlist populateList FINISHED", 5);
    	}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist populateList", e);}
    	
    	// The FINISHED log above is only reached when getFilesDir().list() returned null, since
    	// every other path returns earlier.
    	return "no";
    }

	/**
	 * Adapter that applies the shared row selector to every row view.
	 */
	public static final class SpecialAdapter extends SimpleAdapter
	{
		public SpecialAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to)
		{
			super(context, data, R.layout.chat_inbox_row, from, to);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			try {
				View v=super.getView(position, convertView, parent);
				if (v!=null)
				{
					LinearLayout ll=(LinearLayout)v.findViewById(R.id.chat_inbox_row_layout); 
					CommonGui.getInstance().setLinearLayoutSelector(instance, ll, 3);
				}
				return v;
			}
			catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist SpecialAdapter getView", e);}
			// On any failure getView returns null to the list.
			return null;
		}
	}

    // ********************************* Start Chat Activity ***********************************
    public final void startChatActivity(String dName,String dNumber,boolean goOut)
	{
    	try 
		{
	    	CommonGui.getInstance().log(4,"EVENT, smsinboxlist StartChatActivity");
	    	
	    	Intent startnewsmsactivity=new Intent(this, Chat.class);
	        startnewsmsactivity.putExtra("action", action);
	        startnewsmsactivity.putExtra("tofrom", dName);
	        startnewsmsactivity.putExtra("tofromname", dName);
	        startnewsmsactivity.putExtra("message", dNumber);
	        startActivity(startnewsmsactivity);
	        
	        if (goOut) this.finish();
		}
    	catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist StartChatActivity", e);}
    }

    public final void startChat(final boolean goOut)
	{
    	try
		{
    		// When s.zk is false the choice is skipped and chat is always used.
    		if (PhoneCore.serverPreconfigured)
    		{
		    	// With no SMS uri configured only chat is possible, so the chat type dialog is not
		    	// offered.
		    	if (SettingsCache.smsUri==null || SettingsCache.smsUri.length()<=0)
		    	{
		    		action="chat";
		    		startChatActivity("","",goOut);
		    	} else 
		    	{
		    		// chatSms "1" forces SMS, "2" forces chat, "0" asks the user; any other value
		    		// does nothing.
		    		if (SettingsCache.chatSms.equals("1"))
		    		{
		    			action="sms";
		    			startChatActivity("", "", goOut);
		    		}	else if (SettingsCache.chatSms.equals("2"))
		    		{
		    			action="chat";
		    			startChatActivity("", "", goOut);
		    		} else if (SettingsCache.chatSms.equals("0"))
		    		{
				    	try 
						{
					        String item = getResources().getString(R.string.chat_sms_title);
					        
					        AlertDialog.Builder builder = new AlertDialog.Builder(this);

					    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                View view = inflater.inflate(R.layout.adialog_chat_sms,(ViewGroup)findViewById(R.id.root_layout));
			                
			                Button bC=(Button)view.findViewById(R.id.btn_chat);
			                CommonGui.getInstance().setButtonSelector(this, bC);
			                Button bS=(Button)view.findViewById(R.id.btn_sms);
			                CommonGui.getInstance().setButtonSelector(this, bS);
			                if (PhoneCore.whatsappMode==1) bC.setText(R.string.btn_whatsupp);  
			                
					        builder.setView(view);
					        
					        final AlertDialog dialog = builder.create();
					        
							dialog.setTitle(item);
							dialog.setIcon(R.drawable.dropdown);
			    			dialog.show();

			    			// Listeners are attached after show(); each one sets action before
			    			// starting Chat because startChatActivity reads that field.
			    			bC.setOnClickListener(new View.OnClickListener()
                            {
								@Override
								public final void onClick(View view) 
								{
							    	CommonGui.getInstance().log(5, "EVENT, smsinboxlist ChooseChatOrSms chat onclick");	

									action="chat";
					        		startChatActivity("","",goOut);
					        		
					    			dialog.cancel();
								}
                            });
			    			
			    			bS.setOnClickListener(new View.OnClickListener()
                            {
								@Override
								public final void onClick(View view) 
								{
							    	CommonGui.getInstance().log(5, "EVENT, smsinboxlist ChooseChatOrSms sms onclick");	

									action="sms";
					        		startChatActivity("","",goOut);
					        		
					    			dialog.cancel();
								}
                            });
						}
				    	catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist ChooseChatOrSms",e);}
				    } 
		    	}
    		} else
    		{
    			action="chat";
        		startChatActivity("","",goOut);
    		}
    	}
    	catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist StartChat", e);}
    }

    // ********************************* Activity Lifecycle ***********************************
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try {
			super.onConfigurationChanged(newConfig);
		}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist onConfigurationChanged", e);}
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

		    setContentView(R.layout.chat_inbox_list);
		    
		    CommonGui.setActivityScreenOrientation(this);
		    
			CommonGui.getInstance().setLogoActionbar(this);
		    
		    this.emptyView = (TextView)findViewById(R.id.sms_list_empty);
		    	        		    
		    ChatInboxList.instance=this;
	        // Set to 1 each time the inbox is created.
	        PhoneService.missedChatCount=1;

	        newMessageButton=(Button)findViewById(R.id.new_message);
	        CommonGui.getInstance().setButtonSelector(this, newMessageButton);
	        newMessageButton.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public final void onClick(View view) 
				{
			    	CommonGui.getInstance().log(5, "EVENT, smsinboxlist onCreate newmessage onclick");	

	        		startChat(false);
				}
            });
		}
        catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist onCreate", e);}
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
            menu.add(0, 0, 0, R.string.menu_chat_clear_history).setIcon(null);
		}
		catch (Throwable e) {CommonGui.getInstance().logError(3, "smsinboxlist onCreateOptionsMenu", e);}

		return super.onCreateOptionsMenu(menu);  
	}

	@Override
    protected void onDestroy()
	{
		try
		{
			super.onDestroy();
			
			ChatInboxList.instance=null;
			PhoneService.isInboxOpen=false;
			
			CommonGui.getInstance().logMessage("EVENT, smsinboxlist destroyed", 5);
		}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist onDestroy", e);}
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	try
		{
	    	super.onListItemClick(l, v, position, id);
	    	CommonGui.getInstance().log(4,"EVENT, smsinboxlist onListItemClick");	   	
            String tofrom=inboxFiles.get(position).replace(".txt", "");
			// The peer id is the part after the last "___", which assumes the current user is the
			// first name in the file; when it is second this yields the user's own name.
			String dName=tofrom.substring( tofrom.lastIndexOf("___")+3  );

            // Opening a conversation clears its unread count in the matching counter map.
            if (inboxTypes.get(position).equals("sms"))
                if(PhoneService.missedSmsCounts.get(dName)!=null)
                    PhoneService.missedSmsCounts.remove(dName);
            if (inboxTypes.get(position).equals("chat"))
                if(PhoneService.presenceIndex.get(dName)!=null)
                    PhoneService.presenceIndex.remove(dName);

            Intent startnewsmsactivity=new Intent(this, Chat.class);
            startnewsmsactivity.putExtra("action", inboxTypes.get(position));
	        startnewsmsactivity.putExtra("tofrom", dName);
	        startnewsmsactivity.putExtra("tofromname", dName);
	        startnewsmsactivity.putExtra("message", "");
	        startActivity(startnewsmsactivity);
	    }
    	catch (Throwable e) {CommonGui.getInstance().logError(3, "smsinboxlist onListItemClick", e);}
   }

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try
		{
            switch (item.getItemId())
			{
            case 0:
            {
        	    try
        		{
        			// inboxFiles is static and keeps the last scan, so it can still hold entries
        			// from an earlier pass.
        			if (inboxFiles==null || inboxFiles.size()<=0)
           			{
        		        String msg=getResources().getString(R.string.err_msg_24);  
        		        try
        		        {
  		        	        Toast toast=Toast.makeText(this, msg, Toast.LENGTH_LONG);
  		        	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
  		        	        toast.show();
        		        }
        		        catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist ShowToast", e);}
           			} else
        			{
                        final String item1 = getResources().getString(R.string.menu_chat_clear_history);
        		        String msg = getResources().getString(R.string.delete_all_chat_alert);
        		        
        		        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		        
        		    	builder.setMessage(msg);
        		    	builder.setCancelable(false);
        		    	builder.setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener()
        		        {
        					@Override
        					public final void onClick(final DialogInterface dialog, final int which)
        		    		{
        				    	CommonGui.getInstance().log(5, "EVENT, smsinboxlist ClearAllHistory ok onclick");

        				    	// Every listed conversation file is deleted, then the list is
        				    	// rebuilt on the UI thread.
        				    	for (int i=0;i<inboxFiles.size();i++) CommonGui.deleteFile2(inboxFiles.get(i));

        				    	try
        				    	{
									items.clear();
									setListAdapter(adapter);
        		    				populateList();
        		    			    setListAdapter(adapter);
        		    			    registerForContextMenu(getListView());
        		    				getListView().setTextFilterEnabled(true);
        				    	}
        				    	catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist list refresh", e);}
        		    		}
        		    	});
        		    	builder.setNegativeButton(getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener()
        		        {
        					@Override
        					public final void onClick(final DialogInterface dialog, final int which)
        		    		{
        				    	dialog.cancel();
           		    			CommonGui.getInstance().log(5, "EVENT, smsinboxlist ClearAllHistory cancel onclick");
        		    		}
        		    	});
        		    	
        		        AlertDialog alert=builder.create();
        		        alert.setTitle(item1);
        		        alert.setIcon(R.drawable.icon_warning);

        		        alert.show();
        			}
        		}
        	    catch (Throwable e) {CommonGui.getInstance().logError(3, "smsinboxlist ClearHistoryAlert", e);}
        	    
            	return true;
            }
            default:
                return super.onMenuItemSelected(featureId, item);
            }
        }
		catch (Throwable e) {CommonGui.getInstance().logError(3, "smsinboxlist onMenuItemSelected", e);}
		return false;
    }

	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();

			// The flag is kept true in all lifecycle callbacks except onDestroy, which clears it.
			PhoneService.isInboxOpen=true;

			CommonGui.getInstance().logMessage("EVENT, smsinboxlist paused", 5);

			// Emptying items here avoids duplicate rows, because onResume repopulates the same
			// list from scratch.
			items.clear();
			setListAdapter(adapter);

			CommonGui.getInstance().logMessage("EVENT, smsinboxlist destroyed", 5);
		}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist destroy", e);}
	}

	@Override
	protected void onRestart()
	{
		try
		{
			super.onRestart();

			PhoneService.isInboxOpen=true;

			CommonGui.getInstance().logMessage("EVENT, smsinboxlist restarted", 5);
		}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist onRestart", e);}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();

			PhoneService.isInboxOpen=true;

			CommonGui.getInstance().logMessage("EVENT, smsinboxlist resumed", 5);

			// Rebuilds the adapter and rescans files on every resume.
			CreateSmsInboxList();
		}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist resume", e);}
	}

	@Override
    protected void onStop()
    {
		try
		{
			super.onStop();

			PhoneService.isInboxOpen=true;

			CommonGui.getInstance().logMessage("EVENT, smsinboxlist stopped", 5);
		}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist stop", e);}
    }

    @Override
    public void onTrimMemory(int level)
    {
		super.onTrimMemory(level);

		if (PhoneService.instance!=null)
			PhoneService.instance.handleTrimMemory(level,"smsinboxlist");
    }

    @Override
    public void onUserInteraction()
    {
        try 
    	{
        	PhoneService.lastScreenOnTime=PhoneCore.now();
    	}
        catch (Throwable e) {CommonGui.getInstance().logError(3, "smsinboxlist onUserInteraction", e);}
    }
    
    /**
     * Shared backing list of the adapter; each entry maps "name", "new_msg_count" and "msg_type"
     * to the row views.
     */
    final ArrayList<HashMap<String, Object>> items=new ArrayList<HashMap<String, Object>>();

	private void CreateSmsInboxList()
	{
		try
		{
			PhoneService.isInboxOpen=true;

			CommonGui.getInstance().logMessage("EVENT, smsinboxlist created", 5);

			adapter=new SpecialAdapter(this, items, new String[]{"name", "new_msg_count","msg_type"}, new int[]{R.id.name, R.id.new_msg_count,R.id.msg_type});

			PopulateTask aTask = new PopulateTask();
			aTask.execute(new String[]{""});
			CommonGui.getInstance().logMessage("EVENT, smsinboxlist created FINISHED", 5);
		}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist CreateSmsInboxList", e);}
	}

	@SuppressWarnings("rawtypes")
	private final class PopulateTask extends AsyncTask
	{
        private String loadInbox()
        {
	        try
	    	{
				Thread.currentThread().setName("AsyncTask CreateSmsInboxList");
				Log.v("ASYNCTASK", "PopulateTask doInBackground");
				CrashHandler.install();

				// A cancelled task returns null, which onPostExecute treats as neither "ok" nor
				// "no".
				if (isCancelled()) return null;
				return populateList();
	    	}
	        catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist PopulateTask doInBackground", e);}
	        // Reached only after an exception, so a failed scan does not trigger the automatic
	        // new-chat start.
	        return "ok";
        }
		
        @Override
        protected final Object doInBackground(Object... paramObjects)
        {
    	   return loadInbox();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
        	final String res=(String) result;
        	try
	    	{
				Log.v("ASYNCTASK", "PopulateTask onPostExecute");

				if (res!=null && res.equals("no"))
				{
					emptyView.setText("");
					// With no conversations the inbox is closed and a new chat is started in its
					// place.
					startChat(true);
				}
	    		
				// The adapter is set only after population so the list shows the completed items.
				setListAdapter(adapter);
				registerForContextMenu(getListView());
				getListView().setTextFilterEnabled(true);
	       	
	        	CommonGui.getInstance().log(5,"EVENT, smsinboxlist PopulateTask list populated");
	    	}
	    	catch (Throwable e) {CommonGui.getInstance().logError(2, "smsinboxlist PopulateTask onPostExecute", e);}
        }

		@Override
		protected final void onPreExecute()
		{
		}
	}
}
