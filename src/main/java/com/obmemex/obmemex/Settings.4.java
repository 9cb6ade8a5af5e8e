package com.obmemex.obmemex;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Settings extends ListActivity {
    public static Settings instance =null;
    public ProgressDialog progressDialog;
    private String[] adapterFrom;
    boolean changing ;
    public static final class SettingsAdapter extends SimpleAdapter
    {
        public SettingsAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to)
        {
            super(context, data, R.layout.settings_row, from, to);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            try {
                View v = super.getView(position, convertView, parent);
                if (v != null){
                    LinearLayout lltop = (LinearLayout) v.findViewById(R.id.settings_row_layout);
                    CommonGui.getInstance().setBackgroundPattern(instance, lltop , 3);
                }

                return v;
            } catch (Throwable e) {
                CommonGui.getInstance().logError(2, "settings SpecialAdapter getView",e);
                return null;
            }
        }
    }

    public static void parseExtraOptions(String extraoption){
        try{
            if (extraoption != null && extraoption.trim().length()>1){
                String[] options = extraoption.trim().split(";");

                if (options != null && options.length > 0){
                    for(int i=0; i<options.length; i++)
                        if (options[i] != null && options[i].length()>0 && options[i].indexOf("=") > 0){
                            String paramname = options[i].substring(0,options[i].indexOf("=")).trim();
                            String paramvalue = options[i].substring(options[i].indexOf("=")+1).trim();
                            if (paramname != null && paramname.length() > 0 && paramvalue != null)
                               saveParameter(paramname, paramvalue);
                        }

                }
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings ParseExtraoption",e);
        }
    }

    private String getFormattedValue(String settname){
        String sdret="";

        try{
            if (settname != null && settname.length() > 0){

                    String settvalue ;
                    String settype ;
                    String settnames ;
                    String settvalues ;

                synchronized(CommonGui.settingsCache) {
                if (!CommonGui.settingsCache.containsKey(settname)) return "";

                settvalue = CommonGui.settingsCache.get(settname).get(0);
                if (settname.equals("password")&&settvalue.indexOf("encrypted__")>=0) settvalue = CommonGui.getInstance().decryptString(settvalue,"34");
                settype = CommonGui.settingsCache.get(settname).get(1);
                settnames = CommonGui.settingsCache.get(settname).get(3);
                settvalues = CommonGui.settingsCache.get(settname).get(4);
                }

                if (settvalue==null) settvalue = "";


                if (settname.equals("incomingcalls")){
                    if (settnames==null || settnames.length()<=0) return "";
                    if (settvalues==null || settvalues.length()<=0) return "";

                    String[] names = settnames.split(",");
                    String[] values = settvalues.split(",");
                    if (names==null || names.length<=0) return "";
                    if (values==null || values.length<=0) return "";

                    int rs = getParameterInt("runservice",-1);
                    int fcm = getParameterInt("enablefcm",-1);
                    boolean as = true;
                    if (rs==0 && fcm==0) as =false;

                    for(int i=0;i<values.length;i++){
                         if (as) {
                             if (!values[i].equals("0")) {
                                 sdret = names[i];
                                 break;
                             }
                         }
                         else{
                             if (values[i].equals("0")) {
                                 sdret = names[i];
                                 break;
                             }
                         }
                    }
                }
                else if (settname.equals("password") && settvalue.length()>0){
                    sdret = "*****";
                }
                else if (settname.equals("loglevel")){
                    if (!settvalue.equals("1")) sdret = getResources().getString(R.string.sett_enabled);
                    else sdret = getResources().getString(R.string.sett_disabled);
                }
                else if (settype.equals("0")){
                    if (settvalue.equals("true")||settvalue.equals("2")) sdret = getResources().getString(R.string.sett_enabled);
                    else sdret = getResources().getString(R.string.sett_disabled);
                }
                else if (settype.equals("1")){
                    if (settname.equals("ringtimeout")||settname.equals("calltimeout")) sdret = settvalue.substring(0,settvalue.length()-3);
                    else sdret = settvalue;
                }
                else if (settype.equals("2")){
                    if (settnames==null || settnames.length()<=0) return "";
                    if (settvalues==null || settvalues.length()<=0) return "";

                    String[] names = settnames.split(",");
                    String[] values = settvalues.split(",");
                    if (names==null || names.length<=0) return "";
                    if (values==null || values.length<=0) return "";

                    for(int i=0;i<values.length;i++)
                        if (values[i].equals(settvalue)){
                            sdret = names[i];
                            break;
                        }
                }
                else if (settype.equals("3")){         // multiple selection, comma separated
                    if (settnames==null || settnames.length()<=0) return "";
                    if (settvalues==null || settvalues.length()<=0) return "";

                    String[] names = settnames.split(",");
                    String[] values = settvalues.split(",");
                    if (names==null || names.length<=0) return "";
                    if (values==null || values.length<=0) return "";

                    String[] tempv;
                    if (settvalue.indexOf(",")>0) tempv = settvalue.split(",");
                    else {
                        tempv = new String[1];
                        tempv[0]=settvalue;
                    }
                    if (tempv==null || tempv.length<=0) return "";
                    sdret="";
                    for(int i=0;i<tempv.length;i++){
                        for(int j=0;j<values.length;j++){
                            if (values[j].equals(tempv[i])){
                                 if (sdret.length()>0) sdret = sdret + ", ";
                                 sdret = sdret + names[j] ;
                             }
                        }
                    }

                }
                else if (settype.equals("4")){
                    sdret = settvalue+"%";
                }
                else if (settype.equals("5")||settype.equals("6")||settype.equals("7")){
                    sdret = "";
                }
                else if (settype.equals("8")){
                    if (settname.equals("aec_orig")) {
                        if (settnames==null || settnames.length()<=0) return "";
                        if (settvalues==null || settvalues.length()<=0) return "";

                        String[] names = settnames.split(",");
                        String[] values = settvalues.split(",");
                        if (names==null || names.length<=0) return "";
                        if (values==null || values.length<=0) return "";

                        String[] tempv;
                        if (settvalue.indexOf(",")>0) tempv = settvalue.split(",");
                        else {
                            tempv = new String[1];
                            tempv[0]=settvalue;
                        }
                        if (tempv==null || tempv.length<=0) return "";
                        sdret="";
                        for(int i=0;i<tempv.length;i++){
                            for(int j=0;j<values.length;j++){
                                if (values[j].equals(tempv[i])){
                                    if (sdret.length()>0) sdret = sdret + ", ";
                                    sdret = sdret + names[j] ;
                                }
                            }
                        }
                    }
                    else if (settname.equals("serveraddress_user")) {
                        if (PhoneCore.upperServerMode && PhoneCore.serverIndex==0) sdret = getParameter("upperserver");
                        else sdret = settvalue;
                    }
                }


            }
            else  {
                CommonGui.getInstance().log(2,"WARNING, _settings: GetSettFormattedValue settname is NULL");
                return "";
            }

            if (sdret != null && sdret.length()>0){
                if (sdret.indexOf("(")>0) sdret = sdret.substring(0,sdret.indexOf("("));
                sdret = " [" + sdret + "]";
            }
            else sdret = "";

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings GetSettFormattedValue",e);
            return "";
        }

        return sdret;
    }

    private static int getStringResId(String idName){
        int stage=1;
        try {
            Field f = ResourceIds.StringIds.class.getField(idName);
            stage=2;
            return f.getInt(null);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings getResStrId ("+Integer.toString(stage)+")",e);
            return 0;
        }
    }

    public static boolean isPaid(){
        int stage=0;
        try {
            if (PhoneCore.paidOverride) return true;
            
            String sip_server ;
            if (instance!=null) sip_server = Settings.getParameter("serveraddress_user");
            else sip_server = CommonGui.getInstance().getParameter("serveraddress_user");
            if (sip_server.toLowerCase().indexOf("sipvendor.example")<0) {
                if (sip_server.toLowerCase().equals("sipvendor")) return true;

                if (PhoneCore.licenseLevel<3) {
                    CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret false");
                    return false;
                }
                else if (PhoneCore.licenseLevel>3) {
                    CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret true");
                    return true;
                }

                String twosw;
                if (instance!=null){
                    twosw = Settings.getParameter("auliansw2");
                }
                else{
                    twosw = CommonGui.getInstance().getParameter("auliansw2");
                }
                if (twosw!=null && twosw.equals("1")) {
                    stage=3;
                    CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret true 2");
                    return true;
                }
                stage=4;
                CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret false 2");
                return false;
            }
            else return true;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings IsPaid ("+Integer.toString(stage)+")",e);
            return false;
        }
    }

    private static int getArrayResId(String idName){
        int stage = 1;
        try {
            Field f = ResourceIds.ArrayIds.class.getField(idName);
            stage=2;
            return f.getInt(null);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings getResArrayId ("+Integer.toString(stage)+")",e);
            return 0;
        }
    }

     public static String getAutoCuUsername() {
        try {
            String un = CommonGui.getInstance().getDeviceIdNormalized();
            if (un==null) un="";
             return un;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings GetAutoCUUsername",e);
        }
        return "";
    }
     public static String getAutoCuPassword() {
         try {
             int rnd = CommonGui.getInstance().randomPort(999999);
             String rets = Integer.toString(rnd);
             rets = CommonGui.getInstance().md5Hash(getAutoCuUsername());
             return rets.substring(0,12>rets.length()?rets.length():12);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "settings GetAutoCUPassword",e);
        }
        return "";
    }

    // installs a default SSL socket factory that validates server certificates with the platform's trust store
    static void trustEveryone() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings TrustEveryone",e);
        }
    }


    public Button firstButton=null, actionButton=null;
    public EditText inputField = null, passwordField2 = null, emailField=null;
    public LinearLayout rootLayout=null;
    public Spinner countrySpinner=null;

    private void populateCountryList() {
        try {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_center);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(dataAdapter);
            adapterFrom = MyApplication.getAppContext().getResources().getStringArray(R.array.countrycode_array);

            if (adapterFrom != null && adapterFrom.length>0){
                String defaultLangauage = MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
                if (defaultLangauage==null || defaultLangauage.length()!=2){
                    CommonGui.getInstance().log(2, "ERROR, settings PopulateCountrylist locale is NULL");
                    return;
                }

                int def = 0;
                for(int i=0;i<adapterFrom.length;i++){
                    String desc=adapterFrom[i].substring(adapterFrom[i].indexOf(",")+1,adapterFrom[i].lastIndexOf(","));
                    String ccc = adapterFrom[i].substring(0,adapterFrom[i].indexOf(","));
                    if (ccc!=null && ccc.equalsIgnoreCase(defaultLangauage)){
                        def=i;
                    }
                    dataAdapter.add(desc);
                }
                if (def>=0 && def< adapterFrom.length){
                    countrySpinner.setSelection(def);
                    String dc = adapterFrom[def].substring(adapterFrom[def].lastIndexOf(",")+1).trim();
                    if (dc != null) {
                        String ph = emailField.getText().toString();
                        if (ph != null && ph.length()>0) {
                            ph = ph.trim();
                            if (ph.indexOf(dc) != 0 && ph.indexOf("+" + dc) != 0) dc = dc + ph;
                        }
                        emailField.setText("+" + dc);
                    }
                }

                for(int i=0;i<CommonGui.allLists.size();i++){
                    dataAdapter.add(CommonGui.allLists.get(i).get(4));
                }


                changing=false;
                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        if (changing && position>=0 && position<adapterFrom.length) {
                            String dc = adapterFrom[position].substring(adapterFrom[position].lastIndexOf(",")+1).trim();
                            if (dc != null && dc.length()>0) {
                                String dds = emailField.getText().toString();
                                if (dds != null && dds.length()>4) {
                                    dds = dds.trim();
                                    // strip the previous country prefix
                                    if (dds.indexOf("+") == 0) dds = dds.substring(3);
                                    else if (dds.length()>9) dds = dds.substring(2);
                                }
                                else dds="";
                                emailField.setText("+" + dc + dds);
                            }
                        }
                        changing = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });


                return;
            }
            else{
                countrySpinner.setVisibility(View.GONE);
                CommonGui.getInstance().log(2, "ERROR, settings PopulateCountrylist no available countries");
                return;
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings PopulateCountrylist",e);
        }
    }
}
