package com.obmemex.obmemex;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;

import com.lanmelio.mizudroid.sipstack.s;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Settings list screen. Its menu depends on flags read from the SIP stack, and it toggles
 * PhoneService.isNetworkBusy between pause and restart.
 */
public class Settings extends ListActivity
{
	/**
	 * Comma-separated keys with no spaces. Any parsing that splits on the comma depends on this
	 * format.
	 */
	public static String settingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,chatsms,voicemailnum,callback_accessnumber,loglevel";
	
	public Button firstButton  = null;
	public Button actionButton  = null;
	public TableRow settingsRow = null;
	public String currentSettingKey = "";

	public String source="";
	
	
	public static final class SettingsAdapter extends SimpleAdapter 
	{
		
		public SettingsAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to)
		{
			super(context, data,  R.layout.settings_row, from, to);        
		}

		@Override  
		public final View getView(int position, View convertView, ViewGroup parent) 
		{
			try
			{
				View row = super.getView(position, convertView, parent);       

				if (row != null)
				{
					LinearLayout ll = (LinearLayout) row.findViewById(R.id.settings_row_layout);
					// Pattern 3 is applied to every recycled or new row, so reused views get it
					// again.
					CommonGui.getInstance().setBackgroundPattern(instance,ll, 3);
				}
				
				return row;
			}
			catch (Throwable e)
			{
				CommonGui.getInstance().log(2,"settings SpecialAdapter getView",e);
			}            
			
			// A failure while building the row returns null to the list view.
			return null;
		}

	}	

	final ArrayList<HashMap<String, Object>> rows;	
	

	public boolean enabled = true;
	public int menuLevel = 20;
	boolean advancedMode;
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		try
		{
			// Ids 4–7 are added by hand in onPrepareOptionsMenu, while the others come from
			// inflated menu resources.
			switch (item.getItemId())
			{
				case R.id.savesettings:
					CommonGui.getInstance().log(5,"EVENT, settings menu save onclick");
					onSaveSettingsClicked();
					return true;
			    case R.id.new_user:
					onNewUserClicked();
			    	return true;
				case 6:
					showSettings();
					return true;
				case 4:
					toggleBasicAdvanced();
					return true;
				case 7:
					CommonGui.getInstance().showExitDialog(this);
					return true;
				case 5:
					CommonGui.getInstance().showHelpWindow(this);
					return true;
		        default:
		            return super.onMenuItemSelected(featureId, item);
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings onMenuItemSelected",e);
			// On an exception, false tells the framework the item was not handled.
			return false;
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			CommonGui.trace();
			super.onPause();
			
			// This resets the busy flag that onRestart sets, but only while the service is
			// running, so a stopped service keeps its last value.
			if (PhoneService.isServiceRunning) PhoneService.isNetworkBusy=false;
			
			CommonGui.trace();
			// The adapter is built over rows and then rows is cleared, so the list is left empty
			// while paused. This shares the list and does not copy it.
			SettingsAdapter adapter = new SettingsAdapter(Settings.this, rows, 
					new String[] {"display_name", "display_name_bold", "comment", "type", "sett_name"}, 
					new int[] {R.id.display_name, R.id.display_name_bold, R.id.comment, R.id.type, R.id.sett_name});		

			CommonGui.trace();
			rows.clear();

			CommonGui.trace();
            setListAdapter(adapter);
            
			CommonGui.trace();
			if (footerView != null)
			{
				CommonGui.trace();
            	getListView().removeFooterView(footerView);
			}
            
			CommonGui.trace();
		    CommonGui.getInstance().logMessage("EVENT, settings paused", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings pause",e);
		}
		CommonGui.trace();
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{
		try
		{
			super.onNewIntent(intent);
			
		    CommonGui.getInstance().log(5,"EVENT, settings onNewIntent");
		    
		    if (intent!=null) CommonGui.getInstance().log(5,"EVENT, settings onNewIntent Flags: " + Integer.toString(intent.getFlags()));
		    if (intent!=null && intent.getClass()!=null)
		    {
		    	String classname="";
		    	String simpleName=intent.getClass().getSimpleName();
				if (simpleName!=null) classname = simpleName;
				else classname="NULL";
			    CommonGui.getInstance().log(5,"EVENT, settings onNewIntent Starter class: "+classname);
		    }	
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings onNewIntent",e);
		}
	}	
	
	
	public View footerView = null;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
        {
			CommonGui.trace();
			// The menu is rebuilt from scratch on every prepare, because items depend on state
			// that can change (mode, menuLevel, flags). Without the clear, items would pile up.
			menu.clear();
						
			MenuInflater mi = getMenuInflater();

			CommonGui.trace();
			// The new-user entry is not shown when the screen was opened from the menu. A null
			// source also counts as not from the menu.
			if (s.zk && (source==null || source.equals("frommenu")==false))
			{
				String new_user_reg_uri=Settings.getParameter("new_user_reg_uri");
				// A registration URI of four characters or fewer counts as unset, so the item is
				// hidden.
				if (new_user_reg_uri!=null && new_user_reg_uri.length()>4)
					mi.inflate(R.menu.menu_new_user, menu);
			}
				
			CommonGui.trace();
			mi.inflate(R.menu.menu_settings, menu);

			CommonGui.trace();
			// When s.zf is 34 or 53, no basic/advanced or show-settings item is added.
			boolean enablesettingswindow = (s.zf!=34) && (s.zf!=53);
			if  (enablesettingswindow) 
			{
				// menuLevel starts at 20. At that level only "show settings" (id 6) is offered,
				// and the mode toggle (id 4) appears at any other level while enabled.
				if (menuLevel == CommonGui.parseIntFlag("20",0))
				{
					if (s.yY>5)
					{
						MenuItem mitem = menu.add(0, 6, 0, com.obmemex.obmemex.R.string.menu_showsettings);
						mitem.setIcon(null);
					}
				}
				else if (enabled)
				{
					// The caption names the mode being left or entered, based on the advancedMode
					// flag. Ids 4–7 here must match the cases in onMenuItemSelected.
					String caption = (advancedMode ? getResources().getString(R.string.menu_switchtoadvanced) :  getResources().getString(R.string.menu_switchtobasic) );
					if (s.yY>5)
					{
						MenuItem mitem = menu.add(0, 4, 0, caption);
						mitem.setIcon(null);
					}
				}
			}
			
			CommonGui.trace();
			// The exit item appears when s.pd is 0 or s.zf is 26. Help (id 5) is always added.
			if ((s.pd==0) || (s.zf==26))
				menu.add(0, 7, 0, R.string.menu_exit).setIcon(null);

			menu.add(0, 5, 0, R.string.menu_help).setIcon(null);
			CommonGui.trace();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings onCreateOptionsMenu",e);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
	    switch (requestCode) 
	    {
		case 15:
		    try
		    {
		        // An empty grantResults array, which happens when the request is interrupted, is
		        // treated as a denial. Each case only logs the result.
		        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        {
	        	    CommonGui.getInstance().log(2,"EVENT, settings User allowed permission for read phone state");
		        }
		        else 
		        {
	        	    CommonGui.getInstance().log(2,"ERROR, settings User denied permission for read phone state");
		        }
		    }
	    	catch (Throwable e)
	    	{
	    		CommonGui.getInstance().log(2,"settings onRequestPermissionsResult read phone state",e);
	    	}
	    	return;
	    case 16:
		    try
		    {
		        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        {
	        	    CommonGui.getInstance().log(2,"EVENT, settings User allowed permission for external storage");
		        }
		        else 
		        {
	        	    CommonGui.getInstance().log(2,"ERROR, settings User denied permission for external storage");
		        }
		    }
	    	catch (Throwable e)
	    	{
	    		CommonGui.getInstance().log(2,"settings onRequestPermissionsResult external storage",e);
	    	}
	    	return;
	    default:
	    	return;
	    }
	}


	@Override
	protected void onRestart()
	{
		try
		{
			super.onRestart();
			
			// This mirrors onPause. Returning to this screen marks the network busy again for the
			// running service.
			if (PhoneService.isServiceRunning) PhoneService.isNetworkBusy=true;
			
			CommonGui.getInstance().logMessage("EVENT, settings restarted", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().log(2,"settings restart",e);
		}
	}	

}
