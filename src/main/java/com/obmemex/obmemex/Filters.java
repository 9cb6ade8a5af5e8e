package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Filters extends ListActivity {
    public static Filters instance = null;
    
    public String[] origValues = null;
    public String[] replaceValues = null;
	
    public int pendingIndex = 0; 
	
    //------------- List Adapter -----------------------
    final ArrayList<HashMap<String, Object>> filterRows = new ArrayList<HashMap<String, Object>>();

    public static final class FilterAdapter extends SimpleAdapter {
        public FilterAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to) {
            super(context, data, R.layout.filters_row, from, to);
        }	

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try
            {
                View view = super.getView(position, convertView, parent);
                if(view!=null) {
                    LinearLayout rowLayout = (LinearLayout)view.findViewById(R.id.filters_row_layout);
                    CommonGui.getInstance().setBackgroundPattern(Filters.instance , rowLayout, 3);
                }
                return view;			
            }
            catch(Throwable ee) 
            {
                CommonGui.getInstance().logError(2,"filters SpecialAdapter getView",ee);
                return null;	
            }
        }				
    }

    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        	try
        	{
		    super.onCreate(savedInstanceState);
		    CommonGui.getInstance();
		    CommonGui.setWindowFeatures(this);
        	    CommonGui.getInstance().setCurrentTheme(this,"");			    
	            setContentView(R.layout.filters_list);  
	            
	            CommonGui.setActivityScreenOrientation(this);

                    CommonGui.getInstance().getVideoPriority(this);                                      
	        
		    CommonGui.getInstance().logMessage("EVENT, filters created", 5);			  

         		instance = this;
                
	                ImageButton addFilter = (ImageButton)findViewById(R.id.add_filter);
	                addFilter.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v){
		   CommonGui.getInstance().log(5, "EVENT, filters onCreate addfilter onclick");		                	  
	        	      showAddEditDialog("add", -1); 
	                    }
	                });
	                
					
	            //read start values ----------------------------------
        	    String filterValues;
					
            	    //Read from the open settings screen or from the stored parameter	    
            	    if (Settings.instance!=null) {
            	    	filterValues = Settings.getParameter("filters");
	            }
        	    else
        	    {
        	    	filterValues = CommonGui.getInstance().getParameter("filters");
        	    }
					
        	    String origvals = "";
        	    String replacevals = "";
        	    if (filterValues!=null && filterValues.length()>0){
        	        int pp = filterValues.indexOf(";");	
        	        if(pp<0){
        	            CommonGui.getInstance().log(2, "ERROR, filters start invalid value: "+filterValues);
        	        }
        	        else {
        	            origvals = filterValues.substring(0,pp).trim();
        	            replacevals = filterValues.substring(pp+1).trim();					    								   
        	        }
        	    }

        	    if(origvals!=null && origvals.length()>0 && replacevals!=null && replacevals.length()>0){
        	        origValues = origvals.split(",");
        	        replaceValues = replacevals.split(",");					    
        	    } 
					
            	    //populate listView
	            String from[] = { "filter_origval",
	                    "filter_replaceval"};
	            int to[] = { R.id.filter_origval, R.id.filter_replaceval};
					
        	    final FilterAdapter adapter = new FilterAdapter(this, (List<HashMap<String, Object>>) filterRows, from, to);
	            populateFilters();
	            final ListView filterList = getListView();    
	 
	            setListAdapter(adapter);
	           
	            registerForContextMenu(getListView());
	                
                filterList.setTextFilterEnabled(false);				
                
				if (PhoneService.serviceStarted) PhoneService.filtersVisible = true;			       

        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"create filters",ee);			    
        	}
        	
     	}
	  
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        try
	        {
	    	    MenuInflater inflater = getMenuInflater();
	    	    inflater.inflate(R.menu.menu_filters, menu);
	    	    super.onCreateOptionsMenu(menu);
	    	    return true;
	        }
	        catch(Throwable ee) 
	        {
	            CommonGui.getInstance().logError(2,"filters onCreateOptionsMenu",ee);
	            return false;
	        }            	        
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        	try
        	{
        	    super.onListItemClick(l, v, position, id);
        	    showAddEditDialog("edit", position);
	            CommonGui.getInstance().log(5, "EVENT, filters onListItemClick");
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters list onclick",ee);		    
        	}               
	}

	@Override
	protected void onDestroy() {
        	try
        	{
        	    super.onDestroy();
        	    
            instance = null;
      
            CommonGui.getInstance().logMessage("EVENT, filters destroyed", 5);
          
    			if (PhoneService.serviceStarted) PhoneService.filtersVisible = false;	        			
        	    
        	    
        	    final FilterAdapter adapter = new FilterAdapter(this, (List<HashMap<String, Object>>) filterRows, new String[]{ "filter_origval", "filter_replaceval"}, new int[]{ R.id.filter_origval, R.id.filter_replaceval});                 
        	    filterRows.clear();
        	    setListAdapter(adapter);
        	    //-------------------------------------------------------------------------       
        	    
        	    saveFilters();
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters destroy",ee);
        	}
	}
    
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {
        	try
        	{		                
        	    switch (item.getItemId()) {

        	    case R.id.add_filter:	                	
	                showAddEditDialog("add", -1);	                
        	        return true;   	         
              
        	    default:
        		return super.onMenuItemSelected(featureId, item);
        	    }
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters onMenuItemSelected",ee);
        	    return false;    
        	}
	}
    
	private void populateFilters() {
        	try
        	{
        	    if(origValues!=null && replaceValues!=null){
        	        for(int i=0;i<origValues.length;i++) {
        	            HashMap<String, Object> map = new HashMap<String, Object>();
        	            map.put("filter_origval", origValues[i]);
        	            map.put("filter_replaceval", replaceValues[i]);                    
        	            filterRows.add(map);
        	        }    	      
        	    }
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"populate filters page",ee);
        	}
	}

	public void RemoveFilterClickHandle(View v){
        	try
        	{
        	    View vwParentRow = (View)v.getParent();
        	    int position = getListView().getPositionForView(vwParentRow);
                    	    
        	    origValues[position]="";
                replaceValues[position]="";

                String[] origValues2 = origValues;
                String[] replaceValues2 = replaceValues;
                
                origValues = new String[origValues2.length-1];
                replaceValues = new String[replaceValues2.length-1];

                int z=0;
                for(int i=0;i<origValues2.length;i++){
                    if(z>=origValues.length || origValues2[i].length()<=0) continue;
                    origValues[z]=origValues2[i];
                    replaceValues[z]=replaceValues2[i];
                    z++;
                }
              
            	refreshList(0);	    
            	   
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters RemoveFilterClickHandle",ee);
        	}
	  
	}

	//show list with new data    
	public final void refreshList(int position) {
                try
                {
            	    //reset the list adapter and reload the rows
                        FilterAdapter adapter = new FilterAdapter(this, (List<HashMap<String, Object>>) filterRows, new String[]{ "filter_origval", "filter_replaceval"}, new int[]{ R.id.filter_origval, R.id.filter_replaceval});                 
                        filterRows.clear();
                        setListAdapter(adapter);
                        //-------------------------------------------------------------------------

                        populateFilters();

                        setListAdapter(adapter);					
                        registerForContextMenu(this.getListView());
         
                        final ListView filters = getListView();	
                 	if(position>3) filters.setSelection(position - 1);
                        filters.setTextFilterEnabled(false);

                }
                catch(Throwable ee) 
                {
                    CommonGui.getInstance().logError(2,"filters list refresh",ee);
                }
	}

	public final void showAddEditDialog(final String type, final int position) {
        	try
        	{
        	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	    builder.setCancelable(true);

        	    String title;

        	    if (type.equals("edit")) {
        		title = getResources().getString(R.string.dialog_title_edit_filter);
        	    } else if (type.equals("add")) {
        		title = getResources().getString(R.string.dialog_title_add_filter);
        	    } else return;

        	    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.adialog_filter,(ViewGroup) findViewById(R.id.root_layout));

            final EditText origValEdit = (EditText) layout.findViewById(R.id.origval);
            final EditText replaceValEdit = (EditText) layout.findViewById(R.id.replaceval);

        	    if (type.equals("edit")) {
        	        if(position>=0){
        	         
	                    origValEdit.setText(origValues[position]);
	                    replaceValEdit.setText(replaceValues[position]);
	                }
        	    }

        	    builder.setView(layout);
        	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int id) {                                                
        	            CommonGui.getInstance().log(5, "EVENT, filters AddEditFilter ok onclick");
        	            String origval = origValEdit.getText().toString().trim();
        	            String replaceval = replaceValEdit.getText().toString().trim();
										
        	            if(origval==null||replaceval==null) return;
				
				if(origval==null||origval.length()<=0){
        	                Toast showStatus = Toast.makeText(Filters.instance, getResources().getString(R.string.filter_toast), Toast.LENGTH_LONG);
        	                showStatus.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        	                showStatus.show();
        	                return;	    		
        	            }
				
		    			if(replaceval==null||replaceval.length()<=0){
        	                Toast showStatus = Toast.makeText(Filters.instance, getResources().getString(R.string.filter_toast2), Toast.LENGTH_LONG);
        	                showStatus.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        	                showStatus.show();
        	                return;	    		
        	            }				
				
        	            if(origval.indexOf(",")>=0||origval.indexOf(";")>=0||replaceval.indexOf(",")>=0||replaceval.indexOf(";")>=0){
        	                Toast showStatus = Toast.makeText(Filters.instance, getResources().getString(R.string.filter_toast3), Toast.LENGTH_LONG);
        	                showStatus.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        	                showStatus.show();
        	                return;	    		
        	            }
                        	    			
        	            if (type.equals("edit") && position>=0) {
									origValues[position] = origval;
									replaceValues[position] = replaceval;
        	            } 
        	            else {  	
        	                
        	                if(origValues!=null && origValues.length>0){
        	                    String[] origValues2 = origValues;
        	                    String[] replaceValues2 = replaceValues;
        	                    
        	                    origValues = new String[origValues2.length+1];
        	                    replaceValues = new String[replaceValues2.length+1];
        	                    
        	                    for(int i=0;i<origValues2.length;i++){
        	                        origValues[i]=origValues2[i];
        	                        replaceValues[i]=replaceValues2[i];
        	                    }
        	                }
        	                else {
        	                    origValues = new String[1];
        	                    replaceValues = new String[1];
        	                }	    		
        	                origValues[origValues.length-1] = origval;
        	                replaceValues[replaceValues.length-1] = replaceval;
        	            }        	            

        	            refreshList(position);
        	        }
        	    }); 
        	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int id) {
        	            dialog.cancel();
	            	            CommonGui.getInstance().log(5, "EVENT, filters AddEditFilter cancel onclick");
        	        }
        	    });

        	    AlertDialog dialog = builder.create();
                   dialog.setTitle(title);
                   dialog.setIcon(R.drawable.dropdown);
                   dialog.show();
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters AddEditFilter",ee);
        	}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
 	    try
 	    {
		super.onConfigurationChanged(newConfig);
 	    }
 	    catch(Throwable ee) 
 	    {
 	        CommonGui.getInstance().logError(2,"filters onConfigurationChanged", ee);            	    
 	    }
	 
	} 	
    

	@Override
	protected void onPause() {
        	try
        	{
		super.onPause();
		saveFilters();
    			if (PhoneService.serviceStarted) PhoneService.filtersVisible = false;
    	        
        	    CommonGui.getInstance().logMessage("EVENT, filters paused", 5);		
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters pause",ee);
        	}
    
	}

	/** Saves the filters as "o1,o2;r1,r2", the form the filters setting holds. */
	private void saveFilters() {
        	    if(origValues==null || replaceValues==null) return;
        	    
        	    String filterRes = "";
                String origs = "";
                String repls = "";
                for(int i=0;i<origValues.length;i++){
                    if(origValues[i]==null || origValues[i].length()<0||replaceValues[i]==null) continue;

                    if(origs.length()>0){
                        origs+=",";
                        repls+=",";
                    }
                    origs+=origValues[i];
                    repls+=replaceValues[i];
                }
                if(origs.length()>0)filterRes=origs+";"+repls;
        	    
                //register final values
                if (Settings.instance!=null) {
	                Settings.saveParameter("filters", filterRes);		
        	    }
        	    else
        	    {
	                CommonGui.getInstance().saveParameter("filters", filterRes);		
	            }
	}

	@Override
	protected void onRestart() {
        	try
        	{
		super.onRestart();
    			if (PhoneService.serviceStarted) PhoneService.filtersVisible = true;
    	        
        	    CommonGui.getInstance().logMessage("EVENT, filters restarted", 5);		
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters restart",ee);
        	}
    
	}

	@Override
	protected void onResume() {
        	try
        	{
		super.onResume();
    			if (PhoneService.serviceStarted) PhoneService.filtersVisible = true;
    	        
        	    CommonGui.getInstance().logMessage("EVENT, filters resumed", 5);		
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters resume",ee);
        	}
    
	}
	
	@Override
	public void onTrimMemory(int level) {		
	    super.onTrimMemory(level);
	    
	    if (PhoneService.memoryHandler!=null)
          PhoneService.memoryHandler.handleTrimMemory(level,"flters");
	}	

	@Override
	public void onUserInteraction() {
	    try
	    {
	        PhoneService.lastUserInteraction = PhoneCore.getCurrentTime();            
	    }
            catch(Throwable ee) 
            {
                CommonGui.getInstance().logError(3,"filters onUserInteraction",ee);
            }
	}


	@Override
	protected void onStop() {
        	try
        	{
		super.onStop();
    			if (PhoneService.serviceStarted) PhoneService.filtersVisible = false;
    	        
        	    CommonGui.getInstance().logMessage("EVENT, filters stopped", 5);		
        	}
        	catch(Throwable ee) 
        	{
        	    CommonGui.getInstance().logError(2,"filters stop",ee);
        	}
    
	}

	
}
