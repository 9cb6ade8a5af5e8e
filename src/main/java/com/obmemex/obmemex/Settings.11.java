package com.obmemex.obmemex;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.s;
import com.lanmelio.mizudroid.sipstack.y;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

/**
 * List screen for editing account settings. It keeps a static instance so nested helpers can reach
 * the live activity.
 */
public class Settings extends ListActivity { 
	public static Settings  instance;

	public Button firstButton=null;
	public Button actionButton=null;
	public EditText passwordField=null;
	public Button actionButton2=null;
	public String currentSettingKey="";
	public String source="";
	public boolean dirty=false;
	public boolean active=false;
	public TextView statusText=null;
	public ProgressDialog progressDialog;

	/**
	 * Comma-separated list of the setting keys the screen deals with.
	 */
	public static String settingKeys="serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,chatsms,voicemailnum,callback_accessnumber,loglevel"; 

	public static final class SettingsAdapter extends SimpleAdapter{

		public SettingsAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to) {
			super(context, data, R.layout.settings_row, from, to );
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			try{

				View v=super.getView(position, convertView, parent);
				if(v != null){
					LinearLayout ll=(LinearLayout) v.findViewById(R.id.settings_row_layout);
					// Every row gets the background pattern, with the current Settings instance as
					// the context.
					CommonGui.getInstance().setBackgroundPattern(Settings.instance, ll,3);
				}
				return v;
			}catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings SpecialAdapter getView",e); 
			}
			// Reached only when building the row throws; the list then gets a null view for that
			// position.
			return null;

		}

	}			

	

	/**
	 * Runs one GET request off the UI thread and posts the body to threadHandler with what=0,
	 * under the keys "result" and "action".
	 */
	public final class BasicAuthThread extends Thread{

		public String url="";
		public String action="";
		public String headerName="";
		public String headerValue="";


		@Override
		public final void run(){

			HttpsURLConnection secureConn = null;
			HttpURLConnection conn = null;
			BufferedReader br = null;
			StringBuffer sb = null;
			int i=0;
								
			if(this.url.indexOf("https://")>=0){
				setName("SettingsHttpsRequest");
				CommonGui.getInstance().log(Log.VERBOSE,"EVENT, settings HttpRequest secure https: "+this.url);
				Settings.prepareHttpsRequest();
				// i records the last step reached, so the error log shows where the request
				// failed.
				i=2;
				try{
					URL url = new URL(this.url);
					i=3;
					secureConn = (HttpsURLConnection)url.openConnection();  
					i=4;
					// The secure branch waits longer (20 s connect, 40 s read) than the plain
					// branch (12 s, 25 s).
					secureConn.setConnectTimeout(20000);
					i=5;
					secureConn.setReadTimeout(40000);
					i=6;
					if(this.headerName!=null && this.headerName.length()>0)
						if(this.headerValue!=null && this.headerValue.length()>0)
							secureConn.setRequestProperty(this.headerName, this.headerValue);

					if (secureConn != null) {

						i=7;
					    secureConn.connect();
						
					    i=8;
						br = new BufferedReader(new InputStreamReader( secureConn.getInputStream()));
					    
						i=9;
						sb = new StringBuffer("");

						String s_line_sep=System.getProperty("line.separator");
						String line;

						i=10;
						while ((line = br.readLine()) != null){
							sb.append(line + s_line_sep);
						}     

						i=11;
						br.close(); br=null;
						if(secureConn != null) secureConn.disconnect(); secureConn=null;

						i=13;
						Message returnMsg = new Message(); 
						i=14;
						Bundle b = new Bundle();
						i=15;
						returnMsg.what = 0;
						i=16;
						b.putString("result",sb.toString());
						i=17;
						b.putString("action",this.action);
						returnMsg.setData(b);
						i=18;
						threadHandler.sendMessage(returnMsg);
					}
				}catch (Throwable e) {
					// On failure the error goes to the main handler, not threadHandler, under
					// "requestresponse" instead of "result".
					CommonGui.getInstance().logError(3, "WorkerThread HttpsRequest "+"("+Integer.toString(i)+") "+this.url, e);
					try{
						// report the failure to the main handler
						Message errorMsg = new Message();
						Bundle b = new Bundle();
						errorMsg.what = 0;
						b.putString("requestresponse","ERROR, HttpsRequest exception");
						b.putString("action",this.action);
						errorMsg.setData(b);
						CommonGui.getInstance().getMainHandler().sendMessage(errorMsg);
					}catch (Throwable e1) {}
				}
			}
			else{
				try{

					setName("SettingsHttpRequest");
					CommonGui.getInstance().log(Log.DEBUG,"EVENT, settings HttpRequest = "+this.url);
					i=3;
					URL url = new URL(this.url);
					i=4;
					conn=(HttpURLConnection)url.openConnection();
					i=5;
					conn.setConnectTimeout(12000);
					conn.setReadTimeout(25000);

					i=6;
					if(this.headerName!=null && this.headerName.length()>0)
						if(this.headerValue!=null && this.headerValue.length()>0)
							conn.setRequestProperty(this.headerName, this.headerValue);

					conn.setDefaultUseCaches(false);
					conn.setUseCaches(false);
					i=8;
					conn.setAllowUserInteraction(false);
					i=9;
					conn.setInstanceFollowRedirects(true);

					i=10;
					conn.setDoOutput(false);
					conn.setDoInput(true);
					i=12;
					conn.setRequestMethod("GET");

					i=13;
					// getResponseCode already opens the connection, and HttpURLConnection ignores
					// the later connect() once it is connected.
					conn.getResponseCode();
					i=15;
					conn.connect();
					
					i=16;
					br = new BufferedReader(new InputStreamReader( conn.getInputStream()));
					i=21;
					sb = new StringBuffer("");

					String s_line_sep=System.getProperty("line.separator");
					// Reading stops after 1000000 lines. The part read so far is still posted as a
					// normal result, and only a warning is logged.
					int max=1000000;

					String line;
					i=22;
					while ((line = br.readLine()) != null){
						if(max--<=0){
							i=23;
							CommonGui.getInstance().log(Log.WARN, "EVENT, settings HttpRequest max read exceeded");
							break;
						}
						//blank a file soha nem kerulhet be a sb-be !
						if(line!=null && line.length()>0) sb.append(line + s_line_sep);
						i=24;
					}     
					try{
						br.close(); br=null;
					}catch(Throwable e){}
					try{
						if(conn != null) conn.disconnect(); conn=null;
					}catch(Throwable e){}
					i=26;
					CommonGui.getInstance().log(Log.INFO, "EVENT, settings HttpRequest result: "+sb.toString());
					Message returnMsg = new Message(); 
					Bundle b = new Bundle();
					returnMsg.what = 0;
					b.putString("action",this.action);
					b.putString("result",sb.toString());					
					returnMsg.setData(b);
					threadHandler.sendMessage(returnMsg);

				}catch (Throwable e) {
					// Failures on the plain branch are only logged, so no message is posted for
					// them.
					CommonGui.getInstance().logError(2, "settings HttpRequest "+"("+Integer.toString(i)+") "+this.url, e);
				}
			}

			// Final cleanup. Success paths null these out first, so this only closes what an
			// exception left open.
			try{
				if(br!=null)br.close();br=null;
			}
			catch(Throwable e){}
			try{
				if(secureConn != null) { secureConn.disconnect(); };
				if(conn != null) conn.disconnect();
			}
			catch(Throwable e){}

		}

	}
	
	/**
	 * Saves the edited settings in the background, then hands over to the phone activity. act must
	 * be set before execute.
	 */
	private static final class SaveSettingsTask extends  AsyncTask {
		Settings act=null;

		private SaveSettingsTask() {}

		@Override
		protected final void onPreExecute() {
			int state=0;
			try {
				Log.v("ASYNCTASK", "SaveTask onPreExecute");
				TextView title=(TextView) Settings.instance.findViewById(R.id.settings_title);
				// Any open dialog is dismissed before a new one is shown, so only one progress
				// dialog is visible at a time.
				if(Settings.instance!=null && Settings.instance.progressDialog!=null){
					Settings.instance.progressDialog.dismiss();				
					state=1;
					if(s.zf==25){
						state=2;
						title.setText(act.getResources().getString(R.string.kc_auth_progress));					
						Settings.instance.progressDialog=ProgressDialog.show(act, "", act.getResources().getString(R.string.kc_auth_progress));
					}else{
						state=3;
						title.setText(act.getResources().getString(R.string.saving));
						Settings.instance.progressDialog=ProgressDialog.show(act, "", act.getResources().getString(R.string.saving));
					}
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked onPreExecute "+"("+Integer.toString(state)+")",e);  
			}
		}

		private String saveSettings() {
			int outerState=0;
			try {

				Thread.currentThread().setName("AsyncTask SaveTask");
				y.a();
				
				Log.v("ASYNCTASK", "SaveTask doInBackground");

				// Without an activity nothing is saved and an empty result is returned.
				if(act==null) return "";
				
				Settings.saveSettMapFromTemp(); //settings-eket atmasolja settMap-ba

				int state=0;
				try {
					String password=getParameter("password");  
					// The password is encrypted before being put back into the parameters, so the
					// settings file at step 28 holds only the encrypted form.
					password=CommonGui.getInstance().encryptStringPrivate(password, "34");
					state=1;
					saveParameter("password",password);
					
					state=2;
					// The account check runs only when the active account has no settings file
					// yet.
					if(!CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())){ // elozo belepeskor keszult .ser fajl

						state=3;
						boolean accIsValid=false;
						if(CommonGui.accounts==null || CommonGui.accounts.size()==0){ 
							 accIsValid=false;
						}else{
							state=5;
							int i;
							for(i=0;i<CommonGui.accounts.size();i++)
								if(CommonGui.accounts.get(i).get(1)!=null && CommonGui.accounts.get(i).get(1).equals("true"))
									break;
							// If no row has "true" in column 1, row 0 is used. The list is known
							// to be non-empty here, because the empty case was handled above.
							int tmpI=i;
							if(tmpI==CommonGui.accounts.size()) tmpI=0; // hiba, egyik sem aktiv az elvileg, hát a  0.... piszkosoz kvázi
							state=6;
							String accName=CommonGui.accounts.get(tmpI).get(0);  
							state=7;
							String accEnabled=CommonGui.accounts.get(tmpI).get(1);
							state=8;
							// A row with no stored name counts as matching the current
							// sipusername.
							if(accName!=null){ // ha van bejegyezve korabban sipusername is
								if(!accName.equals(Settings.getParameter("sipusername"))){ 
									accIsValid=false;
								}else{
									accIsValid=true;
								}
							}else{ 
								accIsValid=true;
							}
							
							if(accIsValid){
								// Any enabled value other than "true" marks the account invalid,
								// so a new row is added.
								if(accEnabled!=null){ // ha tiltott korabban az acc
									if(!accEnabled.equals("true")){
										accIsValid=false;
									}
								}
							} // ha az acc letezik mar korabban
							
						}
						//row letrehozasa, ha szukseges (meg nem letezoszukseges), errol lehet lementes
						if(!accIsValid){ 
							state=15;
							String sipUsername=Settings.getParameter("sipusername");
							Settings.getParameter("password");
							String domain=Settings.getParameter("serveraddress_user");
	         				CommonGui.addAccount(sipUsername, CommonGui.getInstance().getActiveAccSettingsFileName(),CommonGui.getInstance().getActiveAccCallLogFileName(), domain, "", "");
						}
						
					}
					
					state=25;
					// Accounts are saved before the settings file is written, and both come after
					// the temp values are copied in.
					CommonGui.saveAccounts();
					state=28;
					CommonGui.writeHashMapToFile(CommonGui.getInstance().getActiveAccSettingsFileName());

				} catch (Throwable e) {
					// Errors here are logged but not rethrown, so the busy flag and
					// currentSettingKey below are still updated.
					outerState=1;
					CommonGui.getInstance().logError(2, "settings SaveSettings "+"("+Integer.toString(state)+")",e); 
				}
				outerState=8;
				if(PhoneService.isServiceRunning){
					PhoneService.isNetworkBusy=false;
				}
				outerState=9;
				act.currentSettingKey=getParameter("sipusername");
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked doInBackground "+"("+Integer.toString(outerState)+")",e); 
			}
			return "";
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			return saveSettings();
		}
		
		
		@Override
		protected final void onPostExecute(Object result) {
			int state=10;
			try {
				Log.v("ASYNCTASK", "SaveTask onPostExecute");
				if(act==null) return;
				act.startPhoneActivity();
				
				state=11;
				PhoneService.isStartRequested=true;
				
				// An error result is expected as "prefix, message". Only the text after the first
				// comma is shown to the user.
				if(result!=null && ((String)result).length()>0 && ((String)result).toLowerCase().indexOf("error")>=0){
					state=1;
					act.active=false;
					state=2;
					if(Settings.instance!=null && Settings.instance.progressDialog!=null){
						Settings.instance.progressDialog.dismiss();
					}
					state=3;
					act.showToast(((String)result).substring(((String)result).indexOf(",")+1).trim());
					return;
				}
				
				state=5;
				if(s.zf==25){ 
					state=6;
					if(PhoneService.isServiceRunning){
						PhoneService.isNetworkBusy=false;
					}
					state=7;
					act.currentSettingKey=getParameter("sipusername");
				}
				
				state=8;
				// dirty is set before finish() so that whoever reads it afterwards knows the
				// settings were changed.
				act.dirty=true;
				state=9;
				act.finish();
				CommonGui.getInstance().log(Log.INFO, "EVENT, settings SaveTask finishing activity");
				state=10;
				if(s.zf==25){ 
					act.startPhoneActivity();
				}
			} catch (Throwable e) {
				CommonGui.getInstance().logError(2, "settings OnSaveSettingsClicked onPostExecute "+"("+Integer.toString(state)+")",e);  
			}
		}	
		
	}
	
}
