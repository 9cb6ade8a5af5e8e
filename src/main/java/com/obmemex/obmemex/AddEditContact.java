/*
 * Screen for creating or editing an address-book contact with up to ten phone numbers and five SIP
 * addresses, stored through the platform contacts provider via ContactsContract (SDK 5 and later,
 * reached by reflection) or the older Contacts API. A static block resolves provider names and
 * type codes once per class load; onCreate binds fixed view slots, reads the action extra and, for
 * edit, fills slots from CommonGui lookups. Each slot keeps its provider row id and a change flag
 * set by click handlers and text watchers, which saveContact turns into provider writes. Lifecycle
 * callbacks toggle PhoneService.isSplashRequested and the static current pointer.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;

/**
 * Every phone and SIP slot is a fixed group of views rather than a list, so any change to the slot
 * count means touching the field declarations, the view binding in onCreate, the add and remove
 * handlers, both form readers and the per-slot save calls in saveContact.
 */
public class AddEditContact extends MyBaseActivity {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so other code sees null whenever no instance of
	 * this screen is alive; if two instances overlap, it holds whichever was created last until
	 * the first one is destroyed.
	 */
	public static AddEditContact current = null; //pointer to the single instance

    /**
     * Read once at class load and used throughout to choose between the ContactsContract path (5
     * and above) and the older Contacts path, including in the static block below, which is why it
     * is declared before it.
     */
    static int sdkVersion = new Integer(Build.VERSION.SDK_INT);

    //static fields for android 2.x, and initialized from variables for android 1.x
    private static int phoneTypeHome = 0;
    /**
     * These type codes are compared against stored type values and button labels; on SDK 5 and
     * later they come from reflection, on older releases from the fixed values in the else branch.
     * If reflection fails they all stay 0, so every comparison against them matches the first case
     * tested.
     */
    private static int phoneTypeMobile = 0;
    private static int phoneTypeWork = 0;
    private static int phoneTypeOther = 0;
    private static int  phoneTypeFaxHome = 0;
    private static int phoneTypeFaxWork = 0;
    private static int phoneTypePager = 0;
    /**
     * Column names, MIME types and content URIs for the newer contacts API, all filled by
     * reflection in the static block; on older releases most stay empty or null and only the
     * handful assigned in the else branch are set.
     */
    private static String phoneContentItemType = "";
    private static String phoneNumberColumn = "";
    private static String phoneTypeColumn = "";
    private static Uri phoneContentUri = null;
    private static String rawAccountType = "";
    private static String rawAccountName = "";
    private static Uri rawContactsUri = null;
    private static String rawContactIdColumn = "";
    private static String rawIdColumn = "";
    private static Uri dataUri = null;
    private static String dataRawContactIdColumn = "";
    private static String dataMimeTypeColumn = "";
    private static String nameItemType = "";
    private static String displayNameColumn = "";
    private static Uri contactMethodsUri = null;
    private static String dataContactIdColumn = "";
    private static String imDataColumn = "";
    private static String legacyDataMimeTypeColumn = "";
    private static String contactsDataDirectory = "";
    private static String imTypeColumn = "";
    private static String imProtocolColumn = "";
    private static String contactsIdColumn = "";
    private static Uri contactsUri = null;
    private static String imItemType = "";
    private static int imTypeOther = 0;
    private static int imProtocolJabber = 0;
    private static int legacyImKindValue = 0;
    static {

    	// ContactsContract classes are looked up by name through reflection so this class still
    	// loads on releases that do not ship them; a direct reference would fail to resolve on SDK
    	// levels below 5.
    	if (sdkVersion>=5) {
    		
            // One try covers every lookup, so a missing field stops the sequence at that point:
            // fields assigned earlier keep their reflected values and all later ones keep their
            // defaults of 0, empty string or null.
            try {
                //init android 2.0 Phone related static fields
                Class<?>  phoneClass=Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                // The fields are static, so the object argument passed to getInt and get is
                // ignored by reflection; passing the Class object itself is just a placeholder for
                // that parameter.
                phoneTypeHome = phoneClass.getField("TYPE_HOME").getInt(phoneClass);
                phoneTypeMobile = phoneClass.getField("TYPE_MOBILE").getInt(phoneClass);
                phoneTypeWork = phoneClass.getField("TYPE_WORK").getInt(phoneClass);
                phoneTypeOther = phoneClass.getField("TYPE_OTHER").getInt(phoneClass);
    			phoneTypeFaxHome = phoneClass.getField("TYPE_FAX_HOME").getInt(phoneClass);
    			phoneTypeFaxWork = phoneClass.getField("TYPE_FAX_WORK").getInt(phoneClass);
    			phoneTypePager = phoneClass.getField("TYPE_PAGER").getInt(phoneClass);
                phoneContentItemType = (String)phoneClass.getField("CONTENT_ITEM_TYPE").get(phoneClass);
                phoneNumberColumn = (String)phoneClass.getField("NUMBER").get(phoneClass);
                phoneTypeColumn = (String)phoneClass.getField("TYPE").get(phoneClass);
                phoneContentUri = (Uri)phoneClass.getField("CONTENT_URI").get(phoneClass);
            
                //init android 2.0 RawContacts related static fields
                Class<?>  rawContactsClass=Class.forName("android.provider.ContactsContract$RawContacts");
                // RawContacts supplies the account columns used when a new raw contact is inserted
                // with no account, the table URI, and the two columns used to map a contact id to
                // its raw contact id in the insert paths.
                rawAccountType = (String)rawContactsClass.getField("ACCOUNT_TYPE").get(rawContactsClass);
                rawAccountName = (String)rawContactsClass.getField("ACCOUNT_NAME").get(rawContactsClass);
                rawContactsUri = (Uri)rawContactsClass.getField("CONTENT_URI").get(rawContactsClass);
                rawContactIdColumn = (String)rawContactsClass.getField("CONTACT_ID").get(rawContactsClass);
                rawIdColumn = (String)rawContactsClass.getField("_ID").get(rawContactsClass);
            
                //init android 2.0 Data related static fields
                Class<?>  dataClass=Class.forName("android.provider.ContactsContract$Data");
                // Data columns used to write the structured name row for a new contact and to
                // address SIP rows by id for update and delete.
                dataUri = (Uri)dataClass.getField("CONTENT_URI").get(dataClass);
                dataRawContactIdColumn = (String)dataClass.getField("RAW_CONTACT_ID").get(dataClass);
                dataMimeTypeColumn = (String)dataClass.getField("MIMETYPE").get(dataClass);

                //init android 2.0 Data related static fields
                Class<?>  contactDataClass=Class.forName("android.provider.ContactsContract$Data");
                // The same Data class is read a second time, so on SDK 5 and later
                // contactMethodsUri holds the same URI as dataUri and dataContactIdColumn names
                // the contact-id column used in the name update's where clause.
                contactMethodsUri = (Uri)contactDataClass.getField("CONTENT_URI").get(contactDataClass);
                dataContactIdColumn = (String)contactDataClass.getField("CONTACT_ID").get(contactDataClass);
                legacyDataMimeTypeColumn = (String)contactDataClass.getField("MIMETYPE").get(contactDataClass);
            
                //init android 2.0 Contacts.Data related static fields
                Class<?>  contactsDataClass=Class.forName("android.provider.ContactsContract$Contacts$Data");
                // The directory segment appended to a raw contact URI so that inserted data rows
                // are attached to that raw contact without setting the raw contact id column by
                // hand.
                contactsDataDirectory = (String)contactsDataClass.getField("CONTENT_DIRECTORY").get(contactsDataClass);
            
                //init android 2.0 StructuredName related static fields
                Class<?>  structuredNameClass=Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
                // StructuredName supplies the MIME type and display-name column for the name row
                // written on add and updated on edit.
                nameItemType = (String)structuredNameClass.getField("CONTENT_ITEM_TYPE").get(structuredNameClass);
                displayNameColumn = (String)structuredNameClass.getField("DISPLAY_NAME").get(structuredNameClass);
            
                //init android 2.0 Contacts related static fields
                Class<?>  contactsClass=Class.forName("android.provider.ContactsContract$Contacts");
                // Contacts-table URI and id column, filled here for the newer API; the save and
                // load paths in this class address rows through RawContacts and Data instead.
                contactsUri = (Uri)contactsClass.getField("CONTENT_URI").get(contactsClass);
                contactsIdColumn = (String)contactsClass.getField("_ID").get(contactsClass);
            
                //init android 2.0 Im related static fields
                Class<?>  imClass=Class.forName("android.provider.ContactsContract$CommonDataKinds$Im");
                // Im columns and constants used to store each SIP address as an instant-messaging
                // data row with type TYPE_OTHER and protocol PROTOCOL_JABBER, both when adding a
                // contact and when inserting a SIP entry during edit.
                imDataColumn = (String)imClass.getField("DATA").get(imClass);
                imTypeColumn = (String)imClass.getField("TYPE").get(imClass);
                imTypeOther = imClass.getField("TYPE_OTHER").getInt(imClass);
                imItemType = (String)imClass.getField("CONTENT_ITEM_TYPE").get(imClass);
                imProtocolColumn = (String)imClass.getField("PROTOCOL").get(imClass);
                imProtocolJabber = imClass.getField("PROTOCOL_JABBER").getInt(imClass);
            } catch (Throwable e) {
            	// A failure is only logged; the activity still loads, but provider calls built
            	// from the unset names will then fail inside their own try blocks and be logged
            	// there.
            	CommonGui.getInstance().log(3,"ERROR, contactdetails Throwable at contacts class loader: "+e.toString());
            }
            
    	}
       	else {//if android 1.x
        	//init android 1.x phone related static fields
        	phoneTypeHome = 1;
        	// On older releases the codes are fixed literals that the older Contacts.Phones table
        	// stores directly; the same fields are used for matching, so the rest of the class
        	// treats both releases alike.
        	phoneTypeMobile = 2;
        	phoneTypeWork = 3;
        	phoneTypeOther = 7;
        	phoneTypeFaxHome = 5;
        	phoneTypeFaxWork = 4;
        	phoneTypePager = 6;
			
            //init android 1.x contact methods related static fields
			contactMethodsUri=Contacts.ContactMethods.CONTENT_URI;
			// On older releases only these few names are set; the remaining newer-API fields stay
			// at their defaults and the older branches elsewhere use literal column names such as
			// "number", "type" and "data" instead.
			dataContactIdColumn="person";
			imDataColumn="data";
			imTypeColumn="type";
			legacyImKindValue=3;
       	}

	}

	/**
	 * Two constant section indices declared alongside the slot views.
	 */
	final int phoneSectionIndex = 0;
	final int sipSectionIndex = 1;
    /**
     * Views of the form: one name field, ten phone slots and five SIP slots, all bound in onCreate
     * by resource id.
     */
    public EditText nameEdit = null;
    public Button phoneTypeButton0 = null;
    public Button phoneTypeButton1 = null;
    public Button phoneTypeButton2 = null;
    public Button phoneTypeButton3 = null;
    public Button phoneTypeButton4 = null;
    public Button phoneTypeButton5 = null;
    public Button phoneTypeButton6 = null;
    public Button phoneTypeButton7 = null;
    public Button phoneTypeButton8 = null;
    public Button phoneTypeButton9 = null;
    public ImageButton removePhoneButton0 = null;
    public ImageButton removePhoneButton1 = null;
    public ImageButton removePhoneButton2 = null;
    public ImageButton removePhoneButton3 = null;
    public ImageButton removePhoneButton4 = null;
    public ImageButton removePhoneButton5 = null;
    public ImageButton removePhoneButton6 = null;
    public ImageButton removePhoneButton7 = null;
    public ImageButton removePhoneButton8 = null;
    public ImageButton removePhoneButton9 = null;
    public ImageButton removeSipButton0 = null;
    public ImageButton removeSipButton1 = null;
    public ImageButton removeSipButton2 = null;
    public ImageButton removeSipButton3 = null;
    public ImageButton removeSipButton4 = null;
    /**
     * Phone number text fields; the entered value is trimmed before it is saved or collected by
     * the form readers.
     */
    public EditText phoneEdit0 = null;
    public EditText phoneEdit1 = null;
    public EditText phoneEdit2 = null;
    public EditText phoneEdit3 = null;
    public EditText phoneEdit4 = null;
    public EditText phoneEdit5 = null;
    public EditText phoneEdit6 = null;
    public EditText phoneEdit7 = null;
    public EditText phoneEdit8 = null;
    public EditText phoneEdit9 = null;
    public EditText sipEdit0 = null;
    public EditText sipEdit1 = null;
    public EditText sipEdit2 = null;
    public EditText sipEdit3 = null;
    public EditText sipEdit4 = null;
    /**
     * Per-slot provider row id of the loaded phone entry; empty for slots added in this session,
     * and the update and delete paths skip any slot whose id is empty.
     */
    public TextView phoneIdView0 = null;
    public TextView phoneIdView1 = null;
    public TextView phoneIdView2 = null;
    public TextView phoneIdView3 = null;
    public TextView phoneIdView4 = null;
    public TextView phoneIdView5 = null;
    public TextView phoneIdView6 = null;
    public TextView phoneIdView7 = null;
    public TextView phoneIdView8 = null;
    public TextView phoneIdView9 = null;
    /**
     * Per-slot change flag holding "insert", "update", "delete" or nothing; savePhoneEntry and
     * saveSipuriEntry read it to decide which provider operation to run, and an empty flag runs
     * none.
     */
    public TextView phoneFlagView0 = null;
    public TextView phoneFlagView1 = null;
    public TextView phoneFlagView2 = null;
    public TextView phoneFlagView3 = null;
    public TextView phoneFlagView4 = null;
    public TextView phoneFlagView5 = null;
    public TextView phoneFlagView6 = null;
    public TextView phoneFlagView7 = null;
    public TextView phoneFlagView8 = null;
    public TextView phoneFlagView9 = null;
    public TextView sipIdView0 = null;
    public TextView sipIdView1 = null;
    public TextView sipIdView2 = null;
    public TextView sipIdView3 = null;
    public TextView sipIdView4 = null;
    public TextView sipFlagView0 = null;
    public TextView sipFlagView1 = null;
    public TextView sipFlagView2 = null;
    public TextView sipFlagView3 = null;
    public TextView sipFlagView4 = null;
    /**
     * A slot counts as in use only while its layout is VISIBLE: the add buttons pick the first
     * GONE layout, and both form readers collect only VISIBLE ones.
     */
    public LinearLayout phoneLayout0 = null;
    public LinearLayout phoneLayout1 = null;
    public LinearLayout phoneLayout2 = null;
    public LinearLayout phoneLayout3 = null;
    public LinearLayout phoneLayout4 = null;
    public LinearLayout phoneLayout5 = null;
    public LinearLayout phoneLayout6 = null;
    public LinearLayout phoneLayout7 = null;
    public LinearLayout phoneLayout8 = null;
    public LinearLayout phoneLayout9 = null;
    public LinearLayout sipLayout0 = null;
    public LinearLayout sipLayout1 = null;
    public LinearLayout sipLayout2 = null;
    public LinearLayout sipLayout3 = null;
    public LinearLayout sipLayout4 = null;
    /**
     * Provider contact id and name passed in the intent for edit; contactId is the key for every
     * raw contact lookup and every row URI built during save.
     */
    public String contactId = "";
    public String contactName = "";
    /**
     * Optional number passed for add, prefilled into the first phone slot.
     */
    public String numberToAdd = "";
    /**
     * Display name as loaded, kept so the edit save can find the existing name row by its old
     * value even after the user has changed the name field.
     */
    public String originalName = "";
    public Button saveButton = null;
    public Button revertButton = null;
    /**
     * The open type-picker dialog; kept as a field so the item listener created in chooseType can
     * dismiss it, and reset to null afterwards.
     */
    private AlertDialog dialog = null;
    public ImageButton addPhoneButton = null;
    public ImageButton addSipButton = null;
    
    /**
     * Either "add" or "edit" after onCreate; it selects the population path, the watcher behaviour
     * and the save path.
     */
    private String action = "";
    
    
    /** Called when the activity is first created. */
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Everything runs in one try so a missing view or extra is logged instead of crashing; a
	// failure part-way leaves later fields null and later listeners unset.
	try {
		super.onCreate(savedInstanceState);
		// Published before anything else so other code can reach this screen as soon as creation
		// starts.
		current = this;
		
		CommonGui.getInstance().setWindowFeatures(this);
		CommonGui.getInstance().setCurrentTheme(this,"");
		setContentView(R.layout.add_edit_contacts);
		CommonGui.setActivityScreenOrientation(this);
		CommonGui.getInstance().setLogoActionbar(this);
		
		CommonGui.getInstance().logMessage("EVENT, addeditcontact created",5);
		// Set on every visible-state callback (create, restart, resume) and cleared on pause, stop
		// and destroy.
		PhoneService.isSplashRequested = true;
	
	    final TextView titleView = (TextView) findViewById(R.id.add_edit_contact_title);
	    nameEdit = (EditText) findViewById(R.id.contactname);
	    phoneTypeButton0 = (Button) findViewById(R.id.btn_type_0);
	        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton0);	    
	    phoneTypeButton1 = (Button) findViewById(R.id.btn_type_1);
	        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton1);	    
	    phoneTypeButton2 = (Button) findViewById(R.id.btn_type_2);
        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton2);	    
	    phoneTypeButton3 = (Button) findViewById(R.id.btn_type_3);
        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton3);	    
	    phoneTypeButton4 = (Button) findViewById(R.id.btn_type_4);
        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton4);	    
	    phoneTypeButton5 = (Button) findViewById(R.id.btn_type_5);
        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton5);	    
	    phoneTypeButton6 = (Button) findViewById(R.id.btn_type_6);
        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton6);	    
	    phoneTypeButton7 = (Button) findViewById(R.id.btn_type_7);
        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton7);	    
	    phoneTypeButton8 = (Button) findViewById(R.id.btn_type_8);
        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton8);	    
	    phoneTypeButton9 = (Button) findViewById(R.id.btn_type_9);
        CommonGui.getInstance().setButtonSelector(this,phoneTypeButton9);	    
	    removePhoneButton0 = (ImageButton) findViewById(R.id.remove_nr_field_0);
	    removePhoneButton1 = (ImageButton) findViewById(R.id.remove_nr_field_1);
	    removePhoneButton2 = (ImageButton) findViewById(R.id.remove_nr_field_2);
	    removePhoneButton3 = (ImageButton) findViewById(R.id.remove_nr_field_3);
	    removePhoneButton4 = (ImageButton) findViewById(R.id.remove_nr_field_4);
	    removePhoneButton5 = (ImageButton) findViewById(R.id.remove_nr_field_5);
	    removePhoneButton6 = (ImageButton) findViewById(R.id.remove_nr_field_6);
	    removePhoneButton7 = (ImageButton) findViewById(R.id.remove_nr_field_7);
	    removePhoneButton8 = (ImageButton) findViewById(R.id.remove_nr_field_8);
	    removePhoneButton9 = (ImageButton) findViewById(R.id.remove_nr_field_9);
	    removeSipButton0 = (ImageButton) findViewById(R.id.remove_sipuri_field_0);
	    removeSipButton1 = (ImageButton) findViewById(R.id.remove_sipuri_field_1);
	    removeSipButton2 = (ImageButton) findViewById(R.id.remove_sipuri_field_2);
	    removeSipButton3 = (ImageButton) findViewById(R.id.remove_sipuri_field_3);
	    removeSipButton4 = (ImageButton) findViewById(R.id.remove_sipuri_field_4);
	    phoneEdit0 = (EditText) findViewById(R.id.phone_0);
	    phoneEdit1 = (EditText) findViewById(R.id.phone_1);
	    phoneEdit2 = (EditText) findViewById(R.id.phone_2);
	    phoneEdit3 = (EditText) findViewById(R.id.phone_3);
	    phoneEdit4 = (EditText) findViewById(R.id.phone_4);
	    phoneEdit5 = (EditText) findViewById(R.id.phone_5);
	    phoneEdit6 = (EditText) findViewById(R.id.phone_6);
	    phoneEdit7 = (EditText) findViewById(R.id.phone_7);
	    phoneEdit8 = (EditText) findViewById(R.id.phone_8);
	    phoneEdit9 = (EditText) findViewById(R.id.phone_9);
	    sipEdit0 = (EditText) findViewById(R.id.sipuri_0);
	    sipEdit1 = (EditText) findViewById(R.id.sipuri_1);
	    sipEdit2 = (EditText) findViewById(R.id.sipuri_2);
	    sipEdit3 = (EditText) findViewById(R.id.sipuri_3);
	    sipEdit4 = (EditText) findViewById(R.id.sipuri_4);
	    phoneIdView0 = (TextView) findViewById(R.id.id_phone0);
	    phoneIdView1 = (TextView) findViewById(R.id.id_phone1);
	    phoneIdView2 = (TextView) findViewById(R.id.id_phone2);
	    phoneIdView3 = (TextView) findViewById(R.id.id_phone3);
	    phoneIdView4 = (TextView) findViewById(R.id.id_phone4);
	    phoneIdView5 = (TextView) findViewById(R.id.id_phone5);
	    phoneIdView6 = (TextView) findViewById(R.id.id_phone6);
	    phoneIdView7 = (TextView) findViewById(R.id.id_phone7);
	    phoneIdView8 = (TextView) findViewById(R.id.id_phone8);
	    phoneIdView9 = (TextView) findViewById(R.id.id_phone9);
	    phoneFlagView0 = (TextView) findViewById(R.id.flag_phone0);
	    phoneFlagView1 = (TextView) findViewById(R.id.flag_phone1);
	    phoneFlagView2 = (TextView) findViewById(R.id.flag_phone2);
	    phoneFlagView3 = (TextView) findViewById(R.id.flag_phone3);
	    phoneFlagView4 = (TextView) findViewById(R.id.flag_phone4);
	    phoneFlagView5 = (TextView) findViewById(R.id.flag_phone5);
	    phoneFlagView6 = (TextView) findViewById(R.id.flag_phone6);
	    phoneFlagView7 = (TextView) findViewById(R.id.flag_phone7);
	    phoneFlagView8 = (TextView) findViewById(R.id.flag_phone8);
	    phoneFlagView9 = (TextView) findViewById(R.id.flag_phone9);
	    sipIdView0 = (TextView) findViewById(R.id.id_sipuri0);
	    sipIdView1 = (TextView) findViewById(R.id.id_sipuri1);
	    sipIdView2 = (TextView) findViewById(R.id.id_sipuri2);
	    sipIdView3 = (TextView) findViewById(R.id.id_sipuri3);
	    sipIdView4 = (TextView) findViewById(R.id.id_sipuri4);
	    sipFlagView0 = (TextView) findViewById(R.id.flag_sipuri0);
	    sipFlagView1 = (TextView) findViewById(R.id.flag_sipuri1);
	    sipFlagView2 = (TextView) findViewById(R.id.flag_sipuri2);
	    sipFlagView3 = (TextView) findViewById(R.id.flag_sipuri3);
	    sipFlagView4 = (TextView) findViewById(R.id.flag_sipuri4);
	    phoneLayout0 = (LinearLayout) findViewById(R.id.layout_phone_0);
	    phoneLayout1 = (LinearLayout) findViewById(R.id.layout_phone_1);
	    phoneLayout2 = (LinearLayout) findViewById(R.id.layout_phone_2);
	    phoneLayout3 = (LinearLayout) findViewById(R.id.layout_phone_3);
	    phoneLayout4 = (LinearLayout) findViewById(R.id.layout_phone_4);
	    phoneLayout5 = (LinearLayout) findViewById(R.id.layout_phone_5);
	    phoneLayout6 = (LinearLayout) findViewById(R.id.layout_phone_6);
	    phoneLayout7 = (LinearLayout) findViewById(R.id.layout_phone_7);
	    phoneLayout8 = (LinearLayout) findViewById(R.id.layout_phone_8);
	    phoneLayout9 = (LinearLayout) findViewById(R.id.layout_phone_9);
	    sipLayout0 = (LinearLayout) findViewById(R.id.layout_sipuri_0);
	    sipLayout1 = (LinearLayout) findViewById(R.id.layout_sipuri_1);
	    sipLayout2 = (LinearLayout) findViewById(R.id.layout_sipuri_2);
	    sipLayout3 = (LinearLayout) findViewById(R.id.layout_sipuri_3);
	    sipLayout4 = (LinearLayout) findViewById(R.id.layout_sipuri_4);
	    addPhoneButton = (ImageButton) findViewById(R.id.add_nr_field);
	    addSipButton = (ImageButton) findViewById(R.id.add_sipuri_field);
	    saveButton = (Button) findViewById(R.id.contact_save);
        CommonGui.getInstance().setButtonSelector(this,saveButton);
	    revertButton = (Button) findViewById(R.id.contact_revert);
        CommonGui.getInstance().setButtonSelector(this,revertButton);
	    // Reveals the first hidden phone slot, defaults its type to "other" and opens the type
	    // picker; with all ten slots visible the click does nothing.
	    addPhoneButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate addphone onclick");
	            // The label must be set before chooseType is called because the picker preselects
	            // the entry matching the button's current text, here index 3 ("other"). The
	            // "insert" flag tells savePhoneEntry to create a new row for this slot.
	            if (phoneLayout0.getVisibility()==View.GONE) {
	                phoneTypeButton0.setText(getResources().getString(R.string.other));
	                chooseType(phoneTypeButton0);
	                phoneLayout0.setVisibility(View.VISIBLE);
	                phoneFlagView0.setText("insert");
	            }
	            else if (phoneLayout1.getVisibility()==View.GONE) {
	                phoneTypeButton1.setText(getResources().getString(R.string.other));
	                chooseType(phoneTypeButton1);
	                phoneLayout1.setVisibility(View.VISIBLE);
	                phoneFlagView1.setText("insert");
	            }
		        else if (phoneLayout2.getVisibility()==View.GONE) {
		            phoneTypeButton2.setText(getResources().getString(R.string.other));
		            chooseType(phoneTypeButton2);
		            phoneLayout2.setVisibility(View.VISIBLE);
		            phoneFlagView2.setText("insert");
		        }
		        else if (phoneLayout3.getVisibility()==View.GONE) {
		            phoneTypeButton3.setText(getResources().getString(R.string.other));
		            chooseType(phoneTypeButton3);
		            phoneLayout3.setVisibility(View.VISIBLE);
		            phoneFlagView3.setText("insert");
		        }
		        else if (phoneLayout4.getVisibility()==View.GONE) {
		            phoneTypeButton4.setText(getResources().getString(R.string.other));
		            chooseType(phoneTypeButton4);
		            phoneLayout4.setVisibility(View.VISIBLE);
		            phoneFlagView4.setText("insert");
		        }
		        else if (phoneLayout5.getVisibility()==View.GONE) {
		            phoneTypeButton5.setText(getResources().getString(R.string.other));
		            chooseType(phoneTypeButton5);
		            phoneLayout5.setVisibility(View.VISIBLE);
		            phoneFlagView5.setText("insert");
		        }
		        else if (phoneLayout6.getVisibility()==View.GONE) {
		            phoneTypeButton6.setText(getResources().getString(R.string.other));
		            chooseType(phoneTypeButton6);
		            phoneLayout6.setVisibility(View.VISIBLE);
		            phoneFlagView6.setText("insert");
		        }
		        else if (phoneLayout7.getVisibility()==View.GONE) {
		            phoneTypeButton7.setText(getResources().getString(R.string.other));
		            chooseType(phoneTypeButton7);
		            phoneLayout7.setVisibility(View.VISIBLE);
		            phoneFlagView7.setText("insert");
		        }
		        else if (phoneLayout8.getVisibility()==View.GONE) {
		            phoneTypeButton8.setText(getResources().getString(R.string.other));
		            chooseType(phoneTypeButton8);
		            phoneLayout8.setVisibility(View.VISIBLE);
		            phoneFlagView8.setText("insert");
		        }
		        else if (phoneLayout9.getVisibility()==View.GONE) {
		            phoneTypeButton9.setText(getResources().getString(R.string.other));
		            chooseType(phoneTypeButton9);
		            phoneLayout9.setVisibility(View.VISIBLE);
		            phoneFlagView9.setText("insert");
		        }
	        }
	    });
	    // Same first-hidden-slot search for the five SIP slots, without a type picker; a sixth
	    // click does nothing.
	    addSipButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate addsipuri onclick");
	            if (sipLayout0.getVisibility()==View.GONE) {
	                sipLayout0.setVisibility(View.VISIBLE);
	                sipFlagView0.setText("insert");
	            }
	            else if (sipLayout1.getVisibility()==View.GONE) {
	                sipLayout1.setVisibility(View.VISIBLE);
	                sipFlagView1.setText("insert");
	            }
		        else if (sipLayout2.getVisibility()==View.GONE) {
		            sipLayout2.setVisibility(View.VISIBLE);
		            sipFlagView2.setText("insert");
		        }
		        else if (sipLayout3.getVisibility()==View.GONE) {
		            sipLayout3.setVisibility(View.VISIBLE);
		            sipFlagView3.setText("insert");
		        }
		        else if (sipLayout4.getVisibility()==View.GONE) {
		            sipLayout4.setVisibility(View.VISIBLE);
		            sipFlagView4.setText("insert");
		        }
	        }
	    });
		
	    // Each remove handler clears and hides its slot and flags it "delete". The flag is written
	    // after setText because clearing the text fires the change watcher, which in edit mode
	    // would set "update"; the later write overrides it. A slot with no stored id is then
	    // skipped at save time.
	    removePhoneButton0.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit0.setText("");
	            phoneLayout0.setVisibility(View.GONE);
	            phoneFlagView0.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 0 onclick");
	        }
	    });
	    removePhoneButton1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit1.setText("");
	            phoneLayout1.setVisibility(View.GONE);
	            phoneFlagView1.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 1 onclick");
	        }
	    });
	    removePhoneButton2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit2.setText("");
	            phoneLayout2.setVisibility(View.GONE);
	            phoneFlagView2.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 2 onclick");
	        }
	    });
	    removePhoneButton3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit3.setText("");
	            phoneLayout3.setVisibility(View.GONE);
	            phoneFlagView3.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 3 onclick");
	        }
	    });
	    removePhoneButton4.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit4.setText("");
	            phoneLayout4.setVisibility(View.GONE);
	            phoneFlagView4.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 4 onclick");
	        }
	    });
	    removePhoneButton5.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit5.setText("");
	            phoneLayout5.setVisibility(View.GONE);
	            phoneFlagView5.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 5 onclick");
	        }
	    });
	    removePhoneButton6.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit6.setText("");
	            phoneLayout6.setVisibility(View.GONE);
	            phoneFlagView6.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 6 onclick");
	        }
	    });
	    removePhoneButton7.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit7.setText("");
	            phoneLayout7.setVisibility(View.GONE);
	            phoneFlagView7.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 7 onclick");
	        }
	    });
	    removePhoneButton8.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit8.setText("");
	            phoneLayout8.setVisibility(View.GONE);
	            phoneFlagView8.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 8 onclick");
	        }
	    });
	    removePhoneButton9.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            phoneEdit9.setText("");
	            phoneLayout9.setVisibility(View.GONE);
	            phoneFlagView9.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 9 onclick");
	        }
	    });
	    removeSipButton0.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            sipEdit0.setText("");
	            sipLayout0.setVisibility(View.GONE);
	            sipFlagView0.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 10 onclick");
	        }
	    });
	    removeSipButton1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            sipEdit1.setText("");
	            sipLayout1.setVisibility(View.GONE);
	            sipFlagView1.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 11 onclick");
	        }
	    });
	    removeSipButton2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            sipEdit2.setText("");
	            sipLayout2.setVisibility(View.GONE);
	            sipFlagView2.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 12 onclick");
	        }
	    });
	    removeSipButton3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            sipEdit3.setText("");
	            sipLayout3.setVisibility(View.GONE);
	            sipFlagView3.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 13 onclick");
	        }
	    });
	    removeSipButton4.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            sipEdit4.setText("");
	            sipLayout4.setVisibility(View.GONE);
	            sipFlagView4.setText("delete");
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate remove 14 onclick");
	        }
	    });
	
	    // Watchers are attached before the edit-mode fields are filled below, so loading a stored
	    // entry into a field fires onTextChanged and flags that entry "update"; saving an edit
	    // therefore rewrites every loaded row that still has a non-empty value.
	    addChangeFlagWatcher(phoneEdit0,phoneFlagView0);
	    addChangeFlagWatcher(phoneEdit1,phoneFlagView1);
	    addChangeFlagWatcher(phoneEdit2,phoneFlagView2);
	    addChangeFlagWatcher(phoneEdit3,phoneFlagView3);
	    addChangeFlagWatcher(phoneEdit4,phoneFlagView4);
	    addChangeFlagWatcher(phoneEdit5,phoneFlagView5);
	    addChangeFlagWatcher(phoneEdit6,phoneFlagView6);
	    addChangeFlagWatcher(phoneEdit7,phoneFlagView7);
	    addChangeFlagWatcher(phoneEdit8,phoneFlagView8);
	    addChangeFlagWatcher(phoneEdit9,phoneFlagView9);
	    addChangeFlagWatcher(sipEdit0, sipFlagView0);
	    addChangeFlagWatcher(sipEdit1, sipFlagView1);
	    addChangeFlagWatcher(sipEdit2, sipFlagView2);
	    addChangeFlagWatcher(sipEdit3, sipFlagView3);
	    addChangeFlagWatcher(sipEdit4, sipFlagView4);
	
	    // Save and revert share the actions of the options menu; revert closes the screen without
	    // writing anything.
	    saveButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate save onclick");
	            saveContact();
	        }
	    });
	    revertButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            finish();
	            CommonGui.getInstance().log(5,"EVENT, addeditcontact onCreate revert onclick");
	        }
	    });
	    
	    // getExtras and the "action" string are assumed present; a missing bundle throws into the
	    // outer catch, and a null action makes the equals calls below throw into the inner catch,
	    // which also skips attaching the type button listeners.
	    Bundle extras = getIntent().getExtras();
	    action = extras.getString("action");
	    if (action!=null && action.length()>0) {
	        if (action.equals("add")) {
	            titleView.setText(getResources().getString(R.string.add_edit_ct_add_title));
	            numberToAdd = extras.getString("numbertoadd");
	        }
	        else if (action.equals("edit")) {
	            titleView.setText(getResources().getString(R.string.add_edit_ct_edit_title));
	            contactId = extras.getString("id");
	            contactName = extras.getString("name");
	            originalName = contactName;
	        }
	        else {
	            // An unknown action only requests finish; the code below still runs, matches
	            // neither branch and attaches the type button listeners.
	            finish();
	        }
	    }
	    try {
			// For add, slot 0 is shown with the type "mobile"; its flag stays empty because the
			// add path reads visible slots instead of flags.
			if (action.equals("add")) {
			    phoneLayout0.setVisibility(View.VISIBLE);
			    phoneTypeButton0.setText(getResources().getString(R.string.mobile));
			    if (numberToAdd!=null && numberToAdd.length()>0) {
			        phoneEdit0.setText(numberToAdd);
			    }
			}
			else if (action.equals("edit")) {
			    nameEdit.setText(contactName);
			    // Each phone row holds number, type code and row id in that order; at most ten
			    // rows are shown, each placed in the first slot still hidden, so rows beyond the
			    // tenth are ignored.
			    String[][] phoneArray = CommonGui.getContactPhones(contactId);
			    if (phoneArray!=null && phoneArray.length>0) {
			        for (int j=0; j<(phoneArray.length)&&(j<10); j++) {
			            if (phoneLayout0.getVisibility()==View.GONE) {
			                fillPhoneLayout(phoneLayout0,phoneEdit0,phoneTypeButton0,phoneIdView0,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
			            }
			            else if (phoneLayout1.getVisibility()==View.GONE) {
			                fillPhoneLayout(phoneLayout1,phoneEdit1,phoneTypeButton1,phoneIdView1,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
			            }
					    else if (phoneLayout2.getVisibility()==View.GONE) {
					        fillPhoneLayout(phoneLayout2,phoneEdit2,phoneTypeButton2,phoneIdView2,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
					    }
					    else if (phoneLayout3.getVisibility()==View.GONE) {
					        fillPhoneLayout(phoneLayout3,phoneEdit3,phoneTypeButton3,phoneIdView3,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
					    }
					    else if (phoneLayout4.getVisibility()==View.GONE) {
					        fillPhoneLayout(phoneLayout4,phoneEdit4,phoneTypeButton4,phoneIdView4,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
					    }
					    else if (phoneLayout5.getVisibility()==View.GONE) {
					        fillPhoneLayout(phoneLayout5,phoneEdit5,phoneTypeButton5,phoneIdView5,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
					    }
					    else if (phoneLayout6.getVisibility()==View.GONE) {
					        fillPhoneLayout(phoneLayout6,phoneEdit6,phoneTypeButton6,phoneIdView6,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
					    }
					    else if (phoneLayout7.getVisibility()==View.GONE) {
					        fillPhoneLayout(phoneLayout7,phoneEdit7,phoneTypeButton7,phoneIdView7,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
					    }
					    else if (phoneLayout8.getVisibility()==View.GONE) {
					        fillPhoneLayout(phoneLayout8,phoneEdit8,phoneTypeButton8,phoneIdView8,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
					    }
					    else if (phoneLayout9.getVisibility()==View.GONE) {
					        fillPhoneLayout(phoneLayout9,phoneEdit9,phoneTypeButton9,phoneIdView9,phoneArray[j][0],phoneArray[j][1],phoneArray[j][2]);
					    }
				    }
					
				}
			    // SIP rows hold address and row id; at most five are shown, filling hidden slots
			    // in order.
			    String[][] sipArray = CommonGui.getContactSipUris(contactId);
			    if (sipArray!=null && sipArray.length>0) {
			        for (int j=0; j<(sipArray.length)&&(j<5); j++) {
			            if (sipLayout0.getVisibility()==View.GONE) {
			                sipLayout0.setVisibility(View.VISIBLE);
			                sipEdit0.setText(sipArray[j][0]);
			                sipIdView0.setText(sipArray[j][1]);
			            }
			            else if (sipLayout1.getVisibility()==View.GONE) {
			                sipLayout1.setVisibility(View.VISIBLE);
			                sipEdit1.setText(sipArray[j][0]);
			                sipIdView1.setText(sipArray[j][1]);
			            }
					    else if (sipLayout2.getVisibility()==View.GONE) {
					        sipLayout2.setVisibility(View.VISIBLE);
					        sipEdit2.setText(sipArray[j][0]);
					        sipIdView2.setText(sipArray[j][1]);
					    }
					    else if (sipLayout3.getVisibility()==View.GONE) {
					        sipLayout3.setVisibility(View.VISIBLE);
					        sipEdit3.setText(sipArray[j][0]);
					        sipIdView3.setText(sipArray[j][1]);
					    }
					    else if (sipLayout4.getVisibility()==View.GONE) {
					        sipLayout4.setVisibility(View.VISIBLE);
					        sipEdit4.setText(sipArray[j][0]);
					        sipIdView4.setText(sipArray[j][1]);
					    }
				    }
					
				}
			    
			}
			
		    // Type buttons open the picker on click; these listeners are inside the population
		    // try, so an exception there leaves the buttons without handlers.
		    phoneTypeButton0.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		            chooseType(phoneTypeButton0);
		        }
		    });
	        phoneTypeButton1.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                chooseType(phoneTypeButton1);
	            }
	        });
            phoneTypeButton2.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                chooseType(phoneTypeButton2);
	            }
	        });
			phoneTypeButton3.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			                chooseType(phoneTypeButton3);
			            }
			});
			phoneTypeButton4.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
				                chooseType(phoneTypeButton4);
				            }
			});
			phoneTypeButton5.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					                chooseType(phoneTypeButton5);
					            }
			});
			phoneTypeButton6.setOnClickListener(new View.OnClickListener() {
						            public void onClick(View v) {
						                chooseType(phoneTypeButton6);
						            }
			});
			phoneTypeButton7.setOnClickListener(new View.OnClickListener() {
							            public void onClick(View v) {
							                chooseType(phoneTypeButton7);
							            }
			});
            phoneTypeButton8.setOnClickListener(new View.OnClickListener() {
						            public void onClick(View v) {
						                chooseType(phoneTypeButton8);
						            }
			});
		    phoneTypeButton9.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					                chooseType(phoneTypeButton9);
					            }
			});
			} catch (Throwable e) {
			// Population errors are logged separately so the screen stays open with whatever was
			// filled before the failure.
			CommonGui.getInstance().logError(2,"addeditcontact PopulateData",e);
			}
	    
    } catch (Throwable e) {
        CommonGui.getInstance().logError(2,"addeditcontact create",e);
    }
    }
    
    /**
     * Marks a slot "update" whenever its text changes in edit mode, unless it is already "insert",
     * so newly added slots still get inserted rather than updated; in add mode flags are left
     * alone because saving ignores them. A "delete" flag is overwritten by a later change to the
     * same slot's text.
     */
    private void addChangeFlagWatcher(EditText editField , final TextView viewToSet) {
        try {
            editField.addTextChangedListener(new TextWatcher() {
                public final void afterTextChanged(Editable s) {
                }
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                // Only onTextChanged is used; it fires for programmatic setText as well as typing,
                // which is what flags loaded entries during population.
                public final void onTextChanged (CharSequence s, int start, int before, int count) {
                    String currentFlag = viewToSet.getText().toString();
                    if (action.equals("edit")) {
	                    if (currentFlag==null || !currentFlag.equals("insert")) {
	                        viewToSet.setText("update");
	                    }
                    }
                }
            });
        }
        catch (Throwable e) {
	        CommonGui.getInstance().logError(2,"addeditcontact SetFlagForFields",e);
        }
    }
    
    /**
     * Shows a phone slot and fills its number, stored row id and type label. Example on an older
     * release: type code "2" equals phoneTypeMobile, so the button reads the mobile label; a code
     * matching none of the seven constants falls to "other".
     */
    private void fillPhoneLayout(LinearLayout layout ,EditText editField , Button button , TextView viewToSet , String phoneNr , String typeCode , String id) {
        try {
            layout.setVisibility(View.VISIBLE);
            editField.setText(phoneNr);
            viewToSet.setText(id);
            String typeTitle = "";
            try {
                // The chain compares in a fixed order, so when several constants share a value, as
                // when reflection failed and all are 0, the first case tested (home) wins.
                int typeFlag = CommonGui.parseIntFlag(typeCode,0);
                if (typeFlag==phoneTypeHome) {
                    typeTitle = getResources().getString(R.string.home);
                }
                else if (typeFlag==phoneTypeMobile) {
                    typeTitle = getResources().getString(R.string.mobile);
                }
                else if (typeFlag==phoneTypeWork) {
                    typeTitle = getResources().getString(R.string.work);
                }
                else if (typeFlag==phoneTypeOther) {
                    typeTitle = getResources().getString(R.string.other);
                }
		        else if (typeFlag==phoneTypeFaxHome) {
		            typeTitle = getResources().getString(R.string.fax_home);
		        }
		        else if (typeFlag==phoneTypeFaxWork) {
		            typeTitle = getResources().getString(R.string.fax_work);
		        }
		        else if (typeFlag==phoneTypePager) {
		            typeTitle = getResources().getString(R.string.pager);
		        }
                else {
                	typeTitle = getResources().getString(R.string.other);
                }
            	
            } catch (Throwable e) {
    			CommonGui.getInstance().logError(3,"addeditcontact FillPhoneLayout inner",e);
    			// Any parsing or resource failure still leaves the button showing "other", so
    			// getPhoneTypeCode can map it back to a valid code at save time.
    			typeTitle = getResources().getString(R.string.other);
            }
            button.setText(typeTitle);
            } catch (Throwable e) {
				CommonGui.getInstance().logError(2,"addeditcontact FillPhoneLayout",e);
            }
    }
    
    
    /**
     * Applies one phone slot's change flag to the provider. typeCode is computed by the caller
     * from the slot's button label. Each branch has its own try, so a failed slot is logged and
     * the caller moves on to the next slot.
     */
    private void savePhoneEntry(TextView changeFlagView , TextView idView , EditText numberView , String typeCode) {
        ContentResolver cr = null;
        try {
            cr = this.getContentResolver();
            String currentFlag = changeFlagView.getText().toString();
            String currentId = idView.getText().toString();
    	    // getText().toString() returns a non-null string in practice, so an empty flag passes
    	    // this check and simply matches no branch below, leaving the row untouched.
    	    if (currentFlag==null) {
    	        return;
    	    }
            // New phones are only written when the trimmed number is non-empty; an inserted slot
            // left blank creates nothing.
            if (currentFlag.equals("insert")) {
		      Cursor c1 = null;
            try { 
                String phoneNr = numberView.getText().toString().trim();
                if (phoneNr!=null && phoneNr.length()>0) {
			        if (sdkVersion>=5) {
					      String rawContactId = "";
					      // The newer API attaches data to a raw contact, so the contact id is
					      // first mapped to a raw contact id; only the first raw contact returned
					      // is used, and with none found nothing is inserted.
					      c1 = cr.query(rawContactsUri,
				                    new String[] { rawIdColumn }, 
	                              rawContactIdColumn+" = ?", 
	                              new String[] {
	                                contactId
	                              }, null);
			              if (c1!=null) {
					        if (c1.moveToFirst()) {
					        	rawContactId = c1.getString(c1.getColumnIndex(rawIdColumn));
					        }
                          }
			              // The cursor is closed as soon as the id is read and nulled so the close
			              // after the catch below does not run twice; that later close covers the
			              // path where the query succeeded but a later step threw.
			              if (c1!=null) {
		                    try {
		                      c1.close();
		                      c1 = null;
		                    } catch (Throwable e) { 
		                    }
			              }
					      // The row is inserted under rawContact/<id>/data, so the provider links
					      // it to that raw contact; the MIME type column marks it as a phone row.
					      if (rawContactId!=null && rawContactId.length()>0) {
						      Uri rawContactUri = ContentUris.withAppendedId(rawContactsUri,CommonGui.parseLong(rawContactId,0)); 
						      Uri contactsDataUri = Uri.withAppendedPath(rawContactUri,contactsDataDirectory);
						    
						      ContentValues values = new ContentValues();
						      values.clear();
						      values.put(dataMimeTypeColumn,phoneContentItemType);
						      // A type code that cannot be used as a number falls back to
						      // phoneTypeOther here, unlike fillPhoneLayout, which passes 0.
						      int typeFlag = CommonGui.parseIntFlag(typeCode,phoneTypeOther);
						      values.put(phoneTypeColumn,typeFlag);
						      values.put(phoneNumberColumn,phoneNr);
						      cr.insert(contactsDataUri,values);
					      }
	                }//if Build>=5
                    else {//if android 1.x
			            //--Insert a new phone
		  	            ContentValues values = new ContentValues();
			            values.clear();
			            values.put("number",phoneNr);
			            values.put("type",CommonGui.parseIntFlag(typeCode,phoneTypeOther));
		    	
			            // Older API: phones are a sub-directory of the person row,
			            // People/<contactId>/phones.
			            Uri phoneUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI,CommonGui.parseLong(contactId,0)),"phones");
			            cr.insert(phoneUri, values);
	                } //if Build<5
                }
                } catch (Throwable e) {
                	CommonGui.getInstance().logError(3,"addeditcontact EditInsertPhone",e);
                }
                if (c1!=null) {
                    try {
                        c1.close();
                        c1 = null;
                    } catch (Throwable e) { 
                    }
                }
            }
            else if (currentFlag.equals("update")) {
                // Updates need the stored row id, and a cleared number is not written, so emptying
                // a field without pressing remove leaves the stored number as it was.
                if (currentId!=null && currentId.length()>0) {
                    try {
                        String phoneNr = numberView.getText().toString().trim();
                        if (phoneNr!=null && phoneNr.length()>0) {
                            if (sdkVersion>=5) {
  	                           ContentValues values = new ContentValues();
	                           values.clear();
  	                           values.put(phoneNumberColumn,phoneNr);
	                           int typeFlag = CommonGui.parseIntFlag(typeCode,phoneTypeOther);
	                           values.put(phoneTypeColumn,typeFlag);
	                           Uri phoneUri = ContentUris.withAppendedId(phoneContentUri,CommonGui.parseLong(currentId,0));
	                           cr.update(phoneUri, values, null, null);
                            }
                            else {//if android 1.x
                               ContentValues values = new ContentValues();
 	                           values.clear();
                               values.put("number",phoneNr);
                               values.put("type",CommonGui.parseIntFlag(typeCode,phoneTypeOther));
                               Uri phoneUri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI,CommonGui.parseLong(currentId,0));
                               cr.update(phoneUri, values, null, null);
                            }
                        }
                    } catch (Throwable e) {
                    	CommonGui.getInstance().logError(3,"addeditcontact EditUpdatePhone",e);
                    }
                }
            }
            else if (currentFlag.equals("delete")) {
                // Deletes need a stored row id; slots added and removed in the same session have
                // none and are skipped. Both SDK branches address the row through the same URI
                // built from Contacts.Phones.
                if (currentId!=null && currentId.length()>0) {
			        try { 
			            if (sdkVersion>=5) {
                           Uri phoneUri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI,CommonGui.parseLong(currentId,0));
                           cr.delete(phoneUri,null,null);
	                    }
	                    else {
	                       Uri phoneUri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI,CommonGui.parseLong(currentId,0));
	                       cr.delete(phoneUri, null, null);
	                    }
                    } catch (Throwable e) {
                    	CommonGui.getInstance().logError(3,"addeditcontact EditDeletePhone",e);
                    }
                }
            }
        } catch (Throwable e) {
			CommonGui.getInstance().logError(3,"addeditcontact ChooseDbOperationOnEditPhone",e);
    	}
    }
    
   	
    /**
     * Non-cancelable warning with one OK button; used when a save has nothing to write. The dialog
     * is not stored, unlike the type picker.
     */
    private void showAlertDialog(String title , String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
				}
			});
			final AlertDialog dlg = builder.create();
			dlg.setTitle(title);
			dlg.setIcon(R.drawable.icon_warning);
			dlg.show();
		} catch (Throwable e) {
		   CommonGui.getInstance().logError(2,"addeditcontact AlertWindow",e);
		}
    }
    
    /**
     * Older-API add path: creates a person row, then attaches each phone and SIP row under that
     * person's URI. Nothing is attached when the person insert returns null, and any failure stops
     * the remaining inserts and is only logged.
     */
    private void insertContactLegacy(String name , String[][] phoneArray , String[][] sipArray) {
        ContentResolver cr = null;
        try {
            cr = this.getContentResolver();
            if (cr==null) {
                CommonGui.getInstance().log(3,"ERROR, addeditcontact SaveNewContact cannot create ContentResolver");
                return;
            }

			Uri cUri = null;
            ContentValues values = new ContentValues();
	        values.put("name",name);
	        values.put("starred",0);
	        // The person is created unstarred; the returned URI is the parent for the phones and
	        // contact_methods sub-directories below.
	        cUri = cr.insert(Contacts.People.CONTENT_URI, values);
            if (cUri!=null) {
				// Phone rows are [number, type code, id]; only the first two are used because
				// every row is new.
				if (phoneArray!=null && phoneArray.length>0) {
					for (int j=0; j<phoneArray.length; j++) {
						ContentValues pValues = new ContentValues();
						Uri pUri = Uri.withAppendedPath(cUri,"phones");
						pValues.put("number",phoneArray[j][0]);
						pValues.put("type",CommonGui.parseIntFlag(phoneArray[j][1],phoneTypeOther));
						cr.insert(pUri,pValues);
						pValues.clear();
					}
				}
				// Each SIP address becomes a contact_methods row; only the address column of each
				// SIP row is read.
				if (sipArray!=null && sipArray.length>0) {
						for (int j=0; j<sipArray.length; j++) {
							ContentValues sValues = new ContentValues();
							ContentValues pValues = new ContentValues();
							Uri pUri = Uri.withAppendedPath(cUri,"contact_methods");
							pValues.put("kind",3);
							pValues.put("type",3);
							pValues.putNull("label");
							pValues.put("",Contacts.ContactMethods.encodePredefinedImProtocol(7));
							pValues.put("data","" + sipArray[j][0]);
							cr.insert(pUri,pValues);
							pValues.clear();
						}
				}
            }
            
         } catch (Throwable e) {
			CommonGui.getInstance().logError(3,"addeditcontact InsertContactOldApi",e);
		}
    }
    
    /**
     * Collects visible, non-empty phone slots in slot order as rows of [trimmed number, type code,
     * stored id]. Returns null when nothing qualifies or an exception occurs, so callers treat
     * both alike as "no phones".
     */
    private String[][] getPhoneFormData(boolean addCurrentSipuris) {
        String[][] retVal = null;
        ArrayList<String> phoneList = new ArrayList<String>();
        ArrayList<String> typeList = new ArrayList<String>();
        ArrayList<String> idList = new ArrayList<String>();
        try {
           if (phoneLayout0.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit0.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton0));
	               idList.add(phoneIdView0.getText().toString());
               }
           }
           if (phoneLayout1.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit1.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton1));
                   idList.add(phoneIdView1.getText().toString());
               }
           }
           if (phoneLayout2.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit2.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton2));
                   idList.add(phoneIdView2.getText().toString());
               }
           }
           if (phoneLayout3.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit3.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton3));
                   idList.add(phoneIdView3.getText().toString());
               }
           }
           if (phoneLayout4.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit4.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton4));
                   idList.add(phoneIdView4.getText().toString());
               }
           }
           if (phoneLayout5.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit5.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton5));
                   idList.add(phoneIdView5.getText().toString());
               }
           }
           if (phoneLayout6.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit6.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton6));
                   idList.add(phoneIdView6.getText().toString());
               }
           }
           if (phoneLayout7.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit7.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton7));
                   idList.add(phoneIdView7.getText().toString());
               }
           }
           if (phoneLayout8.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit8.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton8));
                   idList.add(phoneIdView8.getText().toString());
               }
           }
           if (phoneLayout9.getVisibility()==View.VISIBLE) {
               String phoneNr = phoneEdit9.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
	               phoneList.add(phoneNr);
	               typeList.add(getPhoneTypeCode(phoneTypeButton9));
                   idList.add(phoneIdView9.getText().toString());
               }
           }
           
           // With the flag set, SIP entries accepted by CommonGui.isNumeric are moved into the
           // phone list with type phoneTypeOther and no id, and their slot is hidden. This side
           // effect is why saveContact calls this before getSipuriFormData: the hidden slot is
           // then skipped there, so the value is stored once, as a phone.
           if (addCurrentSipuris) {
	           String sipType = Integer.toString(phoneTypeOther); 
	           if (sipLayout0.getVisibility()==View.VISIBLE) {
		            String sipuri = sipEdit0.getText().toString().trim();
		            if (sipuri!=null && sipuri.length()>0) {
		                //only numeric sip uris are moved to the phone number list
		        		if (CommonGui.getInstance().isNumeric(sipuri,new char[]{})) {
				            phoneList.add(sipuri);
				            typeList.add(sipType);
				            idList.add("");
				            // Example: phone slot 0 holds "123" and SIP slot 0 holds "5550", which
				            // isNumeric accepts; the result gains a second row ["5550", other
				            // code, ""] and SIP slot 0 is no longer visible.
				            sipLayout0.setVisibility(View.GONE);
		        		}
		            }
	            }
	            if (sipLayout1.getVisibility()==View.VISIBLE) {
		            String sipuri = sipEdit1.getText().toString().trim();
		            if (sipuri!=null && sipuri.length()>0) {
		        		if (CommonGui.getInstance().isNumeric(sipuri,new char[]{})) {
				            phoneList.add(sipuri);
				            typeList.add(sipType);
				            idList.add("");
				            sipLayout1.setVisibility(View.GONE);
		        		}
	                }
	            }
	            if (sipLayout2.getVisibility()==View.VISIBLE) {
		            String sipuri = sipEdit2.getText().toString().trim();
		            if (sipuri!=null && sipuri.length()>0) {
		        		if (CommonGui.getInstance().isNumeric(sipuri,new char[]{})) {
				            phoneList.add(sipuri);
				            typeList.add(sipType);
				            idList.add("");
		                    sipLayout2.setVisibility(View.GONE);
		        		}
		            }
	            }
	            if (sipLayout3.getVisibility()==View.VISIBLE) {
		            String sipuri = sipEdit3.getText().toString().trim();
		            if (sipuri!=null && sipuri.length()>0) {
		        		if (CommonGui.getInstance().isNumeric(sipuri,new char[]{})) {
				            phoneList.add(sipuri);
				            typeList.add(sipType);
				            idList.add("");
		                    sipLayout3.setVisibility(View.GONE);
		        		}
		            }
	            }
	            if (sipLayout4.getVisibility()==View.VISIBLE) {
		            String sipuri = sipEdit4.getText().toString().trim();
		            if (sipuri!=null && sipuri.length()>0) {
		        		if (CommonGui.getInstance().isNumeric(sipuri,new char[]{})) {
				            phoneList.add(sipuri);
				            typeList.add(sipType);
				            idList.add("");
		                    sipLayout4.setVisibility(View.GONE);
		        		}
		            }
	            }
           }                
           
           // The three lists grow together, so index j of each belongs to the same slot.
           int listSize = phoneList.size();
           if (listSize > 0) {
               retVal = new String[listSize][3];
               for (int j=0; j<listSize; j++) {
        	       retVal[j][0] = phoneList.get(j);
        	       retVal[j][1] = typeList.get(j);
        	       retVal[j][2] = idList.get(j);
               }
           }
        
        } catch (Throwable e) {
		   CommonGui.getInstance().logError(2,"addeditcontact GetFormPhoneData",e);
		}
        // Null rather than an empty array when nothing was collected.
        return retVal;
    }
    
    
    /**
     * Maps the button's visible label back to a type code string by comparing it with the same
     * seven localized strings chooseType offers. An empty or unknown label gives the "other" code;
     * an exception gives "", which the save paths then parse with phoneTypeOther as the fallback.
     * Example on an older release: the work label gives "3".
     */
    private String getPhoneTypeCode(Button typeButton) {
        String retVal = "";
        try {
            String type = typeButton.getText().toString().trim();
            if (type!=null && type.length()>0) {
                if (type.equals(getResources().getString(R.string.home))) {
                	retVal = Integer.toString(phoneTypeHome);
                }
                else if (type.equals(getResources().getString(R.string.mobile))) {
                	retVal = Integer.toString(phoneTypeMobile);
                }
                else if (type.equals(getResources().getString(R.string.work))) {
                	retVal = Integer.toString(phoneTypeWork);
                }
                else if (type.equals(getResources().getString(R.string.other))) {
                	retVal = Integer.toString(phoneTypeOther);
                }
		        else if (type.equals(getResources().getString(R.string.fax_home))) {
		        	retVal = Integer.toString(phoneTypeFaxHome);
		        }
		        else if (type.equals(getResources().getString(R.string.fax_work))) {
		        	retVal = Integer.toString(phoneTypeFaxWork);
		        }
		        else if (type.equals(getResources().getString(R.string.pager))) {
		        	retVal = Integer.toString(phoneTypePager);
		        }
                else {
                	retVal = Integer.toString(phoneTypeOther);
                }
            }
            else {
                retVal = Integer.toString(phoneTypeOther);
            }
        
        } catch (Throwable e) {
		   CommonGui.getInstance().logError(2,"addeditcontact GetPhoneType",e);
        }
        return retVal;
    }
    
    
    
    
    /**
     * Applies one SIP slot's change flag to the provider and first refreshes CommonGui's
     * SIP-address cache with the contact's display name for inserted or updated entries. Each
     * branch has its own try so a failure affects only this slot.
     */
    private void saveSipuriEntry(TextView changeFlagView , TextView idView , EditText sipuriEdit , String ctDisplayName) {
        ContentResolver cr = null;
        try {
            cr = this.getContentResolver();
            String currentFlag = changeFlagView.getText().toString();
            String currentId = idView.getText().toString();
            if (currentFlag==null) {
                return;
            }
            String sipuri = sipuriEdit.getText().toString();
    	    // The cache is updated only when both the address and the display name are non-empty;
    	    // the emptiness check uses the untrimmed text while the cached value is trimmed.
    	    if (sipuri!=null && sipuri.length()>0 && ctDisplayName!=null && ctDisplayName.length()>0) {
    	        if (currentFlag.equals("insert") || currentFlag.equals("update")) {
		           CommonGui.getInstance().addSipUriToCache(sipuri.trim(),ctDisplayName);
    	        }
    		}
            // Insert follows the same raw contact lookup as savePhoneEntry; without a raw contact
            // id nothing is written.
            if (currentFlag.equals("insert")) {
	    	  Cursor c1 = null;
              try { 
                  String sipuri2 = sipuriEdit.getText().toString().trim();
                  if (sipuri2!=null && sipuri2.length()>0) {
				      if (sdkVersion>=5) {
					      String rawContactId = "";
					      c1 = cr.query(rawContactsUri,
				                        new String[] { rawIdColumn }, 
		                                rawContactIdColumn+" = ?", 
		                                new String[] {
		                                    contactId
		                                }, null);
				          if (c1!=null) {
							  if (c1.moveToFirst()) {
							       rawContactId = c1.getString(c1.getColumnIndex(rawIdColumn));
							  }
				          }
						  if (c1!=null) {
		                      try {
		                            c1.close();
		                            c1 = null;
		                      } catch (Throwable e) { 
		                      }
				          }
						  if (rawContactId!=null && rawContactId.length()>0) {
						      Uri rawContactUri = ContentUris.withAppendedId(rawContactsUri,CommonGui.parseLong(rawContactId,0)); 
						      Uri contactsDataUri = Uri.withAppendedPath(rawContactUri,contactsDataDirectory);
						    
						      // The address is stored as an Im row with type TYPE_OTHER and
						      // protocol PROTOCOL_JABBER, the same values used when adding a whole
						      // contact.
						      ContentValues values = new ContentValues();
						      values.clear();
						      values.put(dataMimeTypeColumn,imItemType);
						      values.put(imTypeColumn,imTypeOther);
						      values.put(imProtocolColumn,imProtocolJabber);
						      values.put(imDataColumn,"" + sipuri2);
						      cr.insert(contactsDataUri,values);
						  }
				      } else { //if android 1.x
		                  //--Insert new sip address
		                  ContentValues values = new ContentValues();
		                  values.clear();

		                  // Older API: SIP rows live in the person's contact_methods
		                  // sub-directory, People/<contactId>/contact_methods.
		                  Uri methodsUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI,CommonGui.parseLong(contactId,0)),"contact_methods");
                          
		                  values.put("kind",3); 
		                  values.put("type",3); 
		                  values.putNull("label"); 
		                  values.put("",Contacts.ContactMethods.encodePredefinedImProtocol(7)); 
		                  values.put("data","" + sipuri2);
		    	   
		                  cr.insert(methodsUri, values);
					}
	              }
              } catch (Throwable e) {
                 	CommonGui.getInstance().logError(3,"addeditcontact EditInsertSipuri",e);
               }
               if (c1!=null) {
                 try {
                    c1.close();
                    c1 = null;
                 } catch (Throwable e) { 
                 }
               }
            }
            else if (currentFlag.equals("update")) {
                // Update needs the stored row id and a non-empty trimmed address; only the data
                // column is rewritten, so type and protocol stay as stored.
                if (currentId!=null && currentId.length()>0) {
                    try {
                        String sipuri2 = sipuriEdit.getText().toString().trim();
                        if (sipuri2!=null && sipuri2.length()>0) {
                            if (sdkVersion>=5) {
  	                           ContentValues values = new ContentValues();
  	                           values.clear();
  	                           values.put(imDataColumn,"" + sipuri2);
  	                           // Newer API rows are addressed directly as Data/<rowId>; the older
  	                           // path nests the row id under the person's contact_methods
  	                           // directory.
  	                           Uri sipuriUri = ContentUris.withAppendedId(dataUri,CommonGui.parseLong(currentId,0));
	                           cr.update(sipuriUri, values, null, null);
                            }
                            else {//if android 1.x
                               ContentValues values = new ContentValues();
 	                           values.clear();
                               Uri sipuriUri = ContentUris.withAppendedId(Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI,CommonGui.parseLong(contactId,0)),"contact_methods"),CommonGui.parseLong(currentId,0));
 	                           values.put("data","" + sipuri2);
                               cr.update(sipuriUri, values, null, null);
                            }
                        }
                    } catch (Throwable e) {
		               CommonGui.getInstance().logError(3,"addeditcontact EditUpdateSipuri",e);
                    }
                }
            }
            else if (currentFlag.equals("delete")) {
                // Delete uses the same row URIs as update and is skipped when no stored id exists.
                if (currentId!=null && currentId.length()>0) {
                    try {
                        if (sdkVersion>=5) {
                           Uri sipuriUri = ContentUris.withAppendedId(dataUri,CommonGui.parseLong(currentId,0));
	                       cr.delete(sipuriUri, null, null);
	                    }
	                    else {
	                       Uri sipuriUri = ContentUris.withAppendedId(Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI,CommonGui.parseLong(contactId,0)),"contact_methods"),CommonGui.parseLong(currentId,0));
	                       cr.delete(sipuriUri, null, null);
	                    }
                    } catch (Throwable e) {
		               CommonGui.getInstance().logError(3,"addeditcontact EditDeleteSipuri",e);
                    }
                }
            }
        } catch (Throwable e) {
		   CommonGui.getInstance().logError(3,"addeditcontact ChooseDbOperationOnEditSipuri",e);
		}
    }
    
    
    /**
     * Collects visible, non-empty SIP slots as rows of [trimmed address, stored id], or null when
     * none. Slots hidden by getPhoneFormData(true) are not seen here.
     */
    private String[][] getSipuriFormData() {
        String[][] retVal = null;
        ArrayList<String> sipuriList = new ArrayList<String>();
        ArrayList<String> idList = new ArrayList<String>();
        try {
           if (sipLayout0.getVisibility()==View.VISIBLE) {
               String phoneNr = sipEdit0.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
                   sipuriList.add(phoneNr);
                   idList.add(sipIdView0.getText().toString());
               }
           }
           if (sipLayout1.getVisibility()==View.VISIBLE) {
               String phoneNr = sipEdit1.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
                   sipuriList.add(phoneNr);
                   idList.add(sipIdView1.getText().toString());
               }
           }
           if (sipLayout2.getVisibility()==View.VISIBLE) {
               String phoneNr = sipEdit2.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
                   sipuriList.add(phoneNr);
                   idList.add(sipIdView2.getText().toString());
               }
           }
           if (sipLayout3.getVisibility()==View.VISIBLE) {
               String phoneNr = sipEdit3.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
                   sipuriList.add(phoneNr);
                   idList.add(sipIdView3.getText().toString());
               }
           }
           if (sipLayout4.getVisibility()==View.VISIBLE) {
               String phoneNr = sipEdit4.getText().toString().trim();
               if (phoneNr!=null && phoneNr.length()>0) {
                   sipuriList.add(phoneNr);
                   idList.add(sipIdView4.getText().toString());
               }
           }

           // Same null-for-empty contract as getPhoneFormData.
           int listSize = sipuriList.size();
           if (listSize > 0) {
               retVal = new String[listSize][2];
               for (int j=0; j<listSize; j++) {
        	       retVal[j][0] = sipuriList.get(j);
        	       retVal[j][1] = idList.get(j);
               }
           }
        
        } catch (Throwable e) {
		   CommonGui.getInstance().logError(2,"addeditcontact GetFormSipuriData",e);
		}
        return retVal;
    }

	/**
	 * Two items whose ids, Menu.NONE and Menu.NONE+1, are matched by onMenuItemSelected to save
	 * and cancel; the ids must stay in step with that switch.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		try {
			
			MenuItem mi_save = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.menu_save);
			mi_save.setIcon(null);
			
			// Passed as the item id, so this item is the one onMenuItemSelected treats as cancel.
			MenuItem mi_revert = menu.add(Menu.NONE, Menu.NONE+1, Menu.NONE, R.string.btn_cancel);
			mi_revert.setIcon(null);	
			
			super.onCreateOptionsMenu(menu);
			return true;

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2,"addeditcontact onCreateOptionsMenu",e);
			return false;
		}
	}
    
    
	/** Handles item selections */
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
    		// Save may keep the screen open when there is nothing to store, because saveContact
    		// shows a dialog instead of finishing; cancel always finishes without writing.
    		switch (item.getItemId()) {
    		case Menu.NONE:
    			saveContact();
    			return true;
    		case Menu.NONE+1:
    			finish();
    			return true;
    		}
    		return super.onMenuItemSelected(featureId, item);	            
        } catch (Throwable e) {
			CommonGui.getInstance().logError(2,"addeditcontact onMenuItemSelected",e);
        }
        return false;
    }

	
	/* (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        // Restart counts as becoming visible again, so the flag is raised as on create and resume.
        try {
	        super.onRestart();
	        PhoneService.isSplashRequested = true;
            CommonGui.getInstance().logMessage("EVENT, addeditcontact restarted",5);
        } catch (Throwable e) {
	        CommonGui.getInstance().logError(2,"addeditcontact onRestart",e);
        }
    } 

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        try {
	        super.onPause();
	        // Cleared whenever the screen leaves the foreground; onResume raises it again.
	        PhoneService.isSplashRequested = false;
            CommonGui.getInstance().logMessage("EVENT, addeditcontact paused",5);
        } catch (Throwable e) {
	        CommonGui.getInstance().logError(2,"addeditcontact onPause",e);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        try {
	        super.onResume();
	        PhoneService.isSplashRequested = true;
            CommonGui.getInstance().logMessage("EVENT, addeditcontact resumed",5);
        } catch (Throwable e) {
	        CommonGui.getInstance().logError(2,"addeditcontact onResume",e);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        try {
	        super.onStop();
	        PhoneService.isSplashRequested = false;
            CommonGui.getInstance().logMessage("EVENT, addeditcontact stopped",5);
        } catch (Throwable e) {
	        CommonGui.getInstance().logError(2,"addeditcontact onStop",e);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        try {
	        super.onDestroy();
			// Cleared so current never points at a destroyed activity.
			current = null;
	        PhoneService.isSplashRequested = false;
            CommonGui.getInstance().logMessage("EVENT, addeditcontact destroyed",5);
        } catch (Throwable e) {
	        CommonGui.getInstance().logError(2,"addeditcontact onDestroy",e);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Only forwards to the superclass; incoming intents do not change the form or the action.
        try {
	        super.onNewIntent(intent);
        } catch (Throwable e) {
		    CommonGui.getInstance().logError(2,"addeditcontact onNewIntent",e);
        }
    }

	@Override
	public void onUserInteraction() {
	    try {
	    	// Every touch or key refreshes PhoneService's screen activity timestamp from
	    	// PhoneCore's clock.
	    	PhoneService.lastScreenOnTime = PhoneCore.getCurrentTime();
	    } catch (Throwable e) {
			CommonGui.getInstance().logError(3,"addeditcontact onUserInteraction",e);
	    }
	}

    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    try {
		    // Back on first press saves when the form holds a name, phone or SIP entry and
		    // otherwise just closes. getPhoneFormData(false) is used so checking does not hide
		    // numeric SIP slots; saveContact then collects the form again itself. In edit mode,
		    // clearing every field and pressing back closes without applying removals.
		    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	            String name = nameEdit.getText().toString();
		        if (name==null) {
		            name = "";
		        }

		        name = name.trim();
	            String[][] phoneArray = getPhoneFormData(false);
	            String[][] sipArray = getSipuriFormData();
		        if ((name==null || name.length()<1) 
		        	&& (phoneArray==null || phoneArray.length<1) 
		        	&& (sipArray==null || sipArray.length<1)
		        ) {
			        finish();
		        }
		        else {
		            saveContact();
		        }
	        }	    	
	    	// The key is passed on to the superclass in every case, after the save or finish above
	    	// has run.
	    	return super.onKeyDown(keyCode, event);
	        	    	
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2,"settings onKeyDown",e);
			return false;
		}
		
	}


    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	try {
		// Only forwards to the superclass, so the form is not reloaded here.
		super.onConfigurationChanged(newConfig);
	} catch (Throwable e) {
	CommonGui.getInstance().logError(2,"addeditcontact onConfigurationChanged", e);
	}
    }


    /**
     * Opens a single-choice dialog of the seven phone type labels with the button's current label
     * preselected and writes the chosen label back to that button. The label is the only record of
     * a slot's type; getPhoneTypeCode turns it into a code at save time.
     */
    public final void chooseType(Button btnToSet) {
        try {
            CommonGui.getInstance().log(5,"EVENT, addeditcontact ChooseType onclick");
            String title = getResources().getString(R.string.contact_alert_title);
	        // Order here defines the indices used for preselection and in the switch below, so all
	        // three must change together.
	        final CharSequence[] items = new CharSequence[] {
               getResources().getString(R.string.home),
               getResources().getString(R.string.mobile),
               getResources().getString(R.string.work),
               getResources().getString(R.string.other),
      		   getResources().getString(R.string.fax_home),
		       getResources().getString(R.string.fax_work),
               getResources().getString(R.string.pager)
            };            
            // An unrecognised label leaves index 0, so the picker preselects home.
            int currentIndex = 0;
            final Button typeButton = btnToSet;
            String currentType = typeButton.getText().toString().trim();
            if (currentType.equals(getResources().getString(R.string.home))) {
                currentIndex = 0;
            }
            else if (currentType.equals(getResources().getString(R.string.mobile))) {
                currentIndex = 1;
            }
            else if (currentType.equals(getResources().getString(R.string.work))) {
                currentIndex = 2;
            }
            else if (currentType.equals(getResources().getString(R.string.other))) {
                currentIndex = 3;
            }
		    else if (currentType.equals(getResources().getString(R.string.fax_home))) {
		        currentIndex = 4;
		    }
		    else if (currentType.equals(getResources().getString(R.string.fax_work))) {
		        currentIndex = 5;
		    }
		    else if (currentType.equals(getResources().getString(R.string.pager))) {
		        currentIndex = 6;
		    }
            
            // The listener dismisses through the dialog field, which is assigned after the builder
            // creates the dialog; opening a second picker replaces the field before the first is
            // closed.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setSingleChoiceItems(items , currentIndex , new DialogInterface.OnClickListener() {
            	public final void onClick(DialogInterface dialogInterface, int selectedItem) {
                    switch (selectedItem) {
                        case 0:
                            typeButton.setText(getResources().getString(R.string.home));
                            // Picking an item closes the dialog at once, so a single tap both
                            // chooses and confirms.
                            dialog.dismiss();
                            dialog = null;
                            break;
                        case 1:
                            typeButton.setText(getResources().getString(R.string.mobile));
                            dialog.dismiss();
                            dialog = null;
                            break;
                        case 2:
                            typeButton.setText(getResources().getString(R.string.work));
                            dialog.dismiss();
                            dialog = null;
                            break;
                        case 3:
                            typeButton.setText(getResources().getString(R.string.other));
                            dialog.dismiss();
                            dialog = null;
                            break;
			    		case 4:
			    			typeButton.setText(getResources().getString(R.string.fax_home));
                            dialog.dismiss();
                            dialog = null;
                            break;
			    		case 5:
			    			typeButton.setText(getResources().getString(R.string.fax_work));
                            dialog.dismiss();
                            dialog = null;
                            break;
			    		case 6:
			    			typeButton.setText(getResources().getString(R.string.pager));
                            dialog.dismiss();
                            dialog = null;
                            break;
                        default:
                    }
            	}
            });
            
	        // Stored in the field before showing so the item listener above can reach it.
	        dialog = builder.create();
	        dialog.setTitle(title);
	        dialog.setIcon(R.drawable.dropdown);
            dialog.show();
            
        } 
        catch (Throwable e) {
           CommonGui.getInstance().logError(2,"addeditcontact ChooseType",e);
   	    }
   }


    /**
     * Writes the form to the provider according to action: add creates a new contact from the
     * visible slots, edit applies each slot's change flag. On success it shows a toast and closes;
     * when the form lacks a usable name it shows a warning and stays open.
     */
    public final void saveContact() {
        try {
	        if (action.equals("add")) {//add new contact
	            try {
	                String name = nameEdit.getText().toString();
	                if (name==null) {
	                    name = "";
	                }
	                name = name.trim();
		            // Phones are collected first so numeric SIP entries move into the phone list
		            // and their slots are hidden before the SIP list is read.
		            String[][] phoneArray = getPhoneFormData(true);
		            String[][] sipArray = getSipuriFormData();
			        // Any one of name, phone or SIP entry is enough to add a contact; with all
			        // empty a warning dialog is shown instead.
			        if ((name!=null && name.length()>0) || 
			        	(phoneArray!=null && phoneArray.length>0) ||  
			        	(sipArray!=null && sipArray.length>0) 
			        ) {  
				        // With a typed name, each SIP address is cached under that name; without
				        // one, the contact is named after its first phone number, or else its
				        // first SIP address, and nothing is cached. Example: no name, phones
				        // ["123"] gives name "123".
				        if (name!=null && name.length()>0) {
				        	if (sipArray!=null) {
					            //add added sipuris to the cache
				                for (int j=0;j<sipArray.length;j++) {
					                CommonGui.getInstance().addSipUriToCache(sipArray[j][0],name);
				                }
				        	}
				        }
				        else if (phoneArray!=null && phoneArray.length>0) {
				        	name = phoneArray[0][0];
				        }
				        else if (sipArray!=null && sipArray.length>0) {
				        	name = sipArray[0][0];
				        }
				        
			        	// Newer API add: one raw contact, one name row, then one data row per
			        	// phone and SIP entry, all under that raw contact.
			        	if (sdkVersion>=5) {
			        		ContentResolver cr = null;
			                try {
			        	        cr = this.getContentResolver();
			        	        if (cr==null) {
			        	            CommonGui.getInstance().log(3,"ERROR, addeditcontact SaveNewContact cannot create ContentResolver");
			        	        }
			        	        else {
			        	
			        	        Uri insertedRawUri = null;
			        	        ContentValues values = new ContentValues();
			        	        // Null account type and name insert the raw contact without an
			        	        // account.
			        	        values.put(rawAccountType,(String)null);
			        	        values.put(rawAccountName,(String)null);
			        	        insertedRawUri = cr.insert(rawContactsUri, values);
			        	        // parseId takes the trailing id of the inserted URI; a null URI
			        	        // from a failed insert throws here and the inner catch logs it, so
			        	        // no data rows are added.
			        	        long rawContactId = ContentUris.parseId(insertedRawUri);
			        			
			        			values.clear();
			        			// The name row is inserted into the Data table with an explicit
			        			// raw contact id, while phone and SIP rows go under the raw
			        			// contact's data directory; both tie the row to the same raw
			        			// contact.
			        			values.put(dataRawContactIdColumn,rawContactId);
			        			values.put(dataMimeTypeColumn,nameItemType);
			        			values.put(displayNameColumn,name);
			        			cr.insert(dataUri, values);
			        	
			        	        // Appending the data directory to the inserted raw contact URI
			        	        // gives rawContact/<id>/data for the rows below.
			        	        Uri contactsDataUri = Uri.withAppendedPath(insertedRawUri,contactsDataDirectory);
			        			
			    		        if (phoneArray!=null && phoneArray.length>0) {
			    					for (int j=0; j<phoneArray.length; j++) {
			    	    			    values.clear();
			    	    			    values.put(dataMimeTypeColumn,phoneContentItemType);
			    	    			    values.put(phoneNumberColumn,phoneArray[j][0]);
			    	    			    int typeFlag = CommonGui.parseIntFlag(phoneArray[j][1],phoneTypeOther);
			    	    			    values.put(phoneTypeColumn,typeFlag);
			    	    				cr.insert(contactsDataUri,values);
			    					}
			    				}
			    				if (sipArray!=null && sipArray.length>0) {
			    						for (int j=0; j<sipArray.length; j++) {
								            values.clear();
								            values.put(dataMimeTypeColumn,imItemType);
								            values.put(imTypeColumn,imTypeOther);
								            values.put(imProtocolColumn,imProtocolJabber);
								            values.put(imDataColumn,"" + sipArray[j][0]);
								            cr.insert(contactsDataUri,values);
			    						}
			    				}
			        	        }
				            } catch (Throwable e) {
								CommonGui.getInstance().logError(3,"addeditcontact InsertContactNewApi",e);
							}
			        	} else {
			                insertContactLegacy(name , phoneArray , sipArray);
			        	}
			                    
			            // The toast and finish run after the add attempt whether or not the inner
			            // try logged a provider failure.
			            Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
			            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			            toast.show();
			             
			            finish();
			                    
			        }
			        else {
			            // Reached only when name, phones and SIP entries are all empty.
			            showAlertDialog(getResources().getString(R.string.name) , getResources().getString(R.string.contact_name));
			        }
			    } catch (Throwable e) {
			       CommonGui.getInstance().logError(3,"addeditcontact SaveNewContact",e); 
			    }
			}//if add
			else if (action.equals("edit")) {
			    try {
			        // Edit requires a non-empty name; it then updates the name and applies every
			        // slot's flag.
			        String name = nameEdit.getText().toString();
			        if (name==null) {
			            name = "";
			        }
			        name = name.trim();
			        // A null resolver returns without a message to the user, leaving the screen
			        // open.
			        ContentResolver cr = this.getContentResolver();
	  	    	    if (cr==null) {
	  	    		    CommonGui.getInstance().log(3,"ERROR, phoneservice GetContactSipUris cannot create ContentResolver");
	  	    	        return;
	  	    	    }
			        // The edited name is also stored in ContactDetails.contactName, outside this
			        // screen.
			        if ((name!=null && name.length()>0)) {
			            //first save contact name
			        	ContactDetails.contactName = name;
			        	
			        	if (sdkVersion>=5) {
	    	        	    ContentValues values = new ContentValues();
	            			values.clear();
	            			values.put(displayNameColumn,name);

	            			// Updates only Data rows whose display name equals originalName and
	            			// whose contact id equals contactId. Example: loaded as "Ann", renamed
	            			// to "Anna": the row with display name "Ann" for this contact becomes
	            			// "Anna".
	            			cr.update(dataUri,values,displayNameColumn+" = ? AND "+dataContactIdColumn+" = ?",  new String[] {originalName, contactId});
	
			        	} else { //if android 1.x
	    	        	    ContentValues values = new ContentValues();

	    	        	    values.put("name",name);
	           			    values.put("starred",0);
	    	        	    
	    	        	    // Older API: the person row itself holds the name, and saving also
	    	        	    // writes starred as 0.
	    	        	    cr.update(ContentUris.withAppendedId(Contacts.People.CONTENT_URI,CommonGui.parseLong(contactId,0)), values , "_id = ?" , new String[] {
		                            contactId
		                    });
			        	}
				   
			            //then save contact phone, and sipuris
			            savePhoneEntry(phoneFlagView0 , phoneIdView0 , phoneEdit0 , getPhoneTypeCode(phoneTypeButton0));
			            // All ten phone slots and five SIP slots are processed, visible or not;
			            // hidden slots still matter because removed entries carry the "delete"
			            // flag, while slots with an empty flag do nothing.
			            savePhoneEntry(phoneFlagView1 , phoneIdView1 , phoneEdit1 , getPhoneTypeCode(phoneTypeButton1));
			            savePhoneEntry(phoneFlagView2 , phoneIdView2 , phoneEdit2 , getPhoneTypeCode(phoneTypeButton2));
			            savePhoneEntry(phoneFlagView3 , phoneIdView3 , phoneEdit3 , getPhoneTypeCode(phoneTypeButton3));
					    savePhoneEntry(phoneFlagView4 , phoneIdView4 , phoneEdit4 , getPhoneTypeCode(phoneTypeButton4));
					    savePhoneEntry(phoneFlagView5 , phoneIdView5 , phoneEdit5 , getPhoneTypeCode(phoneTypeButton5));
					    savePhoneEntry(phoneFlagView6 , phoneIdView6 , phoneEdit6 , getPhoneTypeCode(phoneTypeButton6));
					    savePhoneEntry(phoneFlagView7 , phoneIdView7 , phoneEdit7 , getPhoneTypeCode(phoneTypeButton7));
					    savePhoneEntry(phoneFlagView8 , phoneIdView8 , phoneEdit8 , getPhoneTypeCode(phoneTypeButton8));
					    savePhoneEntry(phoneFlagView9 , phoneIdView9 , phoneEdit9 , getPhoneTypeCode(phoneTypeButton9));
					    // SIP saves receive the trimmed new name, so the cache is refreshed under
					    // the edited display name.
					    saveSipuriEntry(sipFlagView0 , sipIdView0 , sipEdit0 , name);
					    saveSipuriEntry(sipFlagView1 , sipIdView1 , sipEdit1 , name);
					    saveSipuriEntry(sipFlagView2 , sipIdView2 , sipEdit2 , name);
					    saveSipuriEntry(sipFlagView3 , sipIdView3 , sipEdit3 , name);
					    saveSipuriEntry(sipFlagView4 , sipIdView4 , sipEdit4 , name);				    
					    
					    // Shown after every slot has been processed; per-slot failures are only
					    // logged, so this also appears when some rows did not save.
					    Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
					    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					    toast.show();
					         
					    finish();
	    	        
				    } 
			        else {
				        showAlertDialog(getResources().getString(R.string.name) , getResources().getString(R.string.contact_name));
					}
				} catch (Throwable e) {
				CommonGui.getInstance().logError(2,"addeditcontact SaveEditedContact",e);
				}
			 } //if edit
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2,"addeditcontact SaveContact", e);
		}
	}//save			


    @Override
    public void onTrimMemory(int level) {
        // The superclass call runs first; the level is then forwarded with this screen's tag when
        // the PhoneService instance exists, and ignored otherwise.
        super.onTrimMemory(level);
        /*
  * TRIM_MEMORY_COMPLETE                    = Level for  : 80
  * TRIM_MEMORY_MODERATE                    = Level for  : 60
  * TRIM_MEMORY_BACKGROUND                  = Level for  : 40
  * TRIM_MEMORY_UI_HIDDEN                   = Level for  : 20
  * TRIM_MEMORY_RUNNING_CRITICAL            = Level for  : 15
  * TRIM_MEMORY_RUNNING_LOW                 = Level for  : 10
  * TRIM_MEMORY_RUNNING_MODERATE            = Level for  : 5
  */
        if( PhoneService.instance!=null) {
        	// PhoneService decides what to release for the given level; this screen frees nothing
        	// itself.
        	PhoneService.instance.handleTrimMemory(level, "addeditcontact");	
        }
    }

   
}
