/*
 * Shows the shared PhoneService.callLog as a list of call rows and lets the user open an entry,
 * save or edit its contact, or delete it. Each callLog entry is a list of strings read by index (0
 * name, 1 number, 2 date stamp, 3 call type, 4 duration, 5 recording). populateCallLogList turns
 * each entry into one map in callLogItems, and CallLogAdapter binds those maps to row views. Maps
 * are added one per entry and in order, so a row position is used directly as an index into
 * PhoneService.callLog by the click handlers and the adapter. onViewCreated builds the list first,
 * onResume rebuilds it after a short delay (loading the log from file at most once), and onPause
 * empties it.
 */
package com.obmemex.obmemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogFragment extends ListFragment {
  /**
   * Looked up in createCallLogList and filled by populateCallLogList, so it is null until the
   * first build.
   */
  TextView emptyView = null;
  public ImageView recordImage = null;
  /**
   * Static handle to the live instance, set in onCreate and cleared in onDestroy.
   */
  public static CallLogFragment currentFragment = null;
  /**
   * Set from the host activity in onCreateView; used as the Intent context in the long-click menu
   * and by the adapter for row selectors.
   */
  public static TabAct tabActivity = null;
  private View rootView = null;
  /**
   * Row maps keyed call_type, name, number, date, recording, duration, in the same order as
   * PhoneService.callLog; final so every adapter built here reads the same list.
   */
  final ArrayList<HashMap<String, Object>> callLogItems = new ArrayList<HashMap<String, Object>>();
  /**
   * Set to 0, not -1, in onDestroy().
   */
  int selectedPosition = -1;
  boolean needsRefresh = true;
  Handler handler = null;

   Runnable recordImageUpdater = new Runnable() {
     public final void run() {
       try {
        recordImage.setImageResource(R.drawable.btn_callrec);
       } catch (Throwable e) {
         com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist on UiTimer2 run", e);
       }
     }
   };

   /**
    * Returns the inflated root view, or null before inflation or after onDestroyView(); a null result is only
    * logged.
    */
   private View getRootView() {
     try {
       if (rootView == null) {
         com.obmemex.obmemex.CommonGui.getInstance().log(2, "ERROR, calloglist getFview main view is NULL");
       } else {
         return rootView;
       }
     } catch (Throwable e) {
       com.obmemex.obmemex.CommonGui.getInstance().logError(3, "calloglist getFview", e);
     }
     return rootView;
   }

   @SuppressWarnings("boxing")
   private void populateCallLogList() {
     try {
       // The empty view shows the no_call_log text only when there are no entries, and is blanked
       // otherwise.
       if (PhoneService.callLog.size() > 0) {
         emptyView.setText("");
       } else {
         emptyView.setText(getResources().getString(R.string.no_call_log));
       }

       for (int i = 0; i < PhoneService.callLog.size(); i++) {
         final HashMap<String, Object> item = new HashMap<String, Object>();
         String callLogType = PhoneService.callLog.get(i).get(3);
         String callLogDuration = PhoneService.callLog.get(i).get(4);
         String callLogRecording = PhoneService.callLog.get(i).get(5);
         String name = PhoneService.callLog.get(i).get(0);
         String number = PhoneService.callLog.get(i).get(1);
         String dateStamp = PhoneService.callLog.get(i).get(2);
         // Missing fields get defaults so the equals, length and parse calls below never see null;
         // duration and date default to "0" so they still parse as numbers.
         if (callLogType == null) callLogType = "";
         if (callLogDuration == null) callLogDuration = "0";
         if (callLogRecording == null) callLogRecording = "";
         if (name == null) name = "";
         if (number == null) number = "";
         if (dateStamp == null) dateStamp = "0";

         // Type "0" gets the outgoing icon and "1" the incoming one; "2", "3", empty or any other
         // value all get the missed icon.
         if (callLogType.equals("0")) {
           item.put("call_type", R.drawable.icon_call_outgoing);
         } else if (callLogType.equals("1")) {
           item.put("call_type", R.drawable.icon_call_incoming);
         } else if (callLogType.equals("2")) {
           item.put("call_type", R.drawable.icon_call_missed);
         } else if (callLogType.equals("3")) {
           item.put("call_type", R.drawable.icon_call_missed);
         } else {
           item.put("call_type", R.drawable.icon_call_missed);
         }

         int duration = 0;
         if (callLogDuration.length() > 0) {
           // Colons are stripped before parsing, so "00:00" becomes "0000", with 0 as the fallback
           // when parsing fails.
           duration = com.obmemex.obmemex.CommonGui.parseIntFlag(callLogDuration.replace(":", ""), 0);
         }

         // The recording icon needs both a duration above zero and a non-empty recording field;
         // otherwise a spacer keeps the column width.
         if (duration > 0 && callLogRecording.length() > 0) {
           item.put("recording", R.drawable.btn_callrec);
         } else {
           item.put("recording", R.drawable.spacer);
         }

         // The duration label is prefixed with the call_duration string; only an entry stored as
         // "" leaves the text empty, because null was already replaced by "0".
         if (callLogDuration.length() > 0) {
           callLogDuration = getResources().getString(R.string.call_duration) + " " + callLogDuration;
         } else {
           callLogDuration = "";
         }
         item.put("duration", callLogDuration);

         // When no contact name was resolved the name equals the number, so the number line is
         // blanked to avoid showing it twice.
         if (name.equals(number)) {
           number = "";
         }

         item.put("name", name);
         item.put("number", number);
         // An unparsable date stamp falls back to 0 before conversion to a date string.
         item.put("date","" + com.obmemex.obmemex.CommonGui.timestampToDate(com.obmemex.obmemex.CommonGui.parseLong(dateStamp, 0)));

         callLogItems.add(item); //Die generierte HashMap in die ArrayList einfügen
       }
     } catch (Throwable e) {
       com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist populateList", e);
     }
   }

   /**
    * Clears and rebuilds the call history list and sets up its long-click options menu.
    */
   @SuppressWarnings("boxing")
   public final void createCallLogList() {
     try {

       // Set on every rebuild; onPause() and onDestroy() later clear the same flag.
       PhoneService.isPresenceEnabled = true;
       // If the root view is gone, this lookup throws and the outer catch logs it, so nothing
       // below runs.
       this.emptyView = (TextView) getRootView().findViewById(R.id.call_log_empty);

       // Opening the call history hides any pending call notifications shown by the service.
       if (PhoneService.isCallNotificationShown == true && PhoneService.instance != null) {
         PhoneService.instance.hideCallNotifications();
       }

       com.obmemex.obmemex.CommonGui.getInstance().logMessage("EVENT, calloglist created", 5);

       //Array-Adapter "verbindet" den vom Nutzer ausgewählten Datenbereich mit dem ListView
       final CallLogAdapter adapter = new CallLogAdapter(this.getActivity(), this.callLogItems,
                                          new String[] { "call_type", "name", "number", "date", "recording", "duration"}, //Liste der Datenzuweisungen
                                             new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration}); //Liste der Feldzuweisungen

       if (this.callLogItems != null) {
         this.callLogItems.clear();
       }
       populateCallLogList();
       ListView listView = this.getListView();
       this.setListAdapter(adapter);

       this.getListView().setOnCreateContextMenuListener(this);
       listView.setTextFilterEnabled(false);

       // Long-pressing a row opens a dialog with two options for that entry; the title is the
       // entry's name.
       listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         @Override
         public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
           try {
             AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
             builder.setTitle(PhoneService.callLog.get(position).get(0));
             final String number = PhoneService.callLog.get(position).get(1);
             // The first option offers editing when a contact name exists for the number, and
             // saving a new contact when it does not.
             final CharSequence[] sequences = { ((Call.getContactNameFromNumber(number, false).length() > 0) ? getResources().getString(R.string.calllog_edit_ct).trim() : getResources().getString(R.string.calllog_save_to_ct).trim()), getResources().getString(R.string.calllog_delete).trim()};
             builder.setItems(sequences, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, final int which) {
                 com.obmemex.obmemex.CommonGui.getInstance().log(5, "EVENT, calloglist ListItemOptionsMenu onclick");

                 // The chosen option is found by comparing its trimmed label with the same trimmed
                 // string resources used to build the dialog.
                 final String action = sequences[which].toString().trim();

                 if (action.equals(getResources().getString(R.string.calllog_save_to_ct).trim())) {
                   Intent saveIntent = new Intent(tabActivity, AddEditContact.class);
                   saveIntent.putExtra("action", "add");
                   saveIntent.putExtra("numbertoadd", number);
                   startActivity(saveIntent);
                 } else if (action.equals(getResources().getString(R.string.calllog_edit_ct).trim())) {
                   Intent editIntent = new Intent(tabActivity, AddEditContact.class);
                   editIntent.putExtra("action", "edit");
                   editIntent.putExtra("id", Call.getContactIdFromNumber(PhoneService.callLog.get(position).get(1)));
                   editIntent.putExtra("name", Call.getContactNameFromNumber(PhoneService.callLog.get(position).get(0), true));
                   editIntent.putExtra("numbertoadd", "");
                   startActivity(editIntent);
                 } else if (action.equals(getResources().getString(R.string.calllog_delete).trim())) {
                   // Removes the entry from the shared log, rebuilds the rows so positions line up
                   // again, and flags the log as changed.
                   PhoneService.callLog.remove(position);
                   refreshCallLogList();
                   PhoneService.isCallLogDirty = true;
                 } else {
                   com.obmemex.obmemex.CommonGui.getInstance().log(3, "ERROR, ListItemOptionsMenu - Undefined action for this value");
                 }
               }});
            AlertDialog dialog = builder.create();
            dialog.show();
            // Returning true consumes the long press, so onListItemClick is not also fired for it.
            return true;
          } catch (Throwable e) {
            com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist ListItemOptionsMenu", e);
            return true;
          }
        }
      }); //item onlongclick

    } catch (Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist CreateCallLogList", e);
    }
  }

  /**
   * Rebuilds only the rows; the empty view and the long-click listener come from an earlier
   * createCallLogList and stay on the same ListView. If emptyView is still null,
   * populateCallLogList throws and the error is logged.
   */
  public final void refreshCallLogList() {
     try {
       final CallLogAdapter adapter = new CallLogAdapter(this.getActivity(), this.callLogItems,
                                          new String[] { "call_type", "name", "number", "date", "recording", "duration"}, //Liste der Datenzuweisungen
                                             new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration}); //Liste der Feldzuweisungen
       this.callLogItems.clear();
       this.setListAdapter(adapter);
       populateCallLogList();
       // The same adapter is set again after the items are filled, so the ListView rebinds to the
       // new row count.
       this.setListAdapter(adapter);
       this.getListView().setOnCreateContextMenuListener(this);
       this.getListView().setTextFilterEnabled(false);
     } catch (Throwable e) {
       com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist list refresh", e);
     }
   }

   // Inflates the call log layout
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     try {
       // Not attached to the container; the returned view is the fragment's root and is cached for
       // getRootView.
       rootView = inflater.inflate(R.layout.call_log_list, container, false);
       com.obmemex.obmemex.CommonGui.getInstance().log(3, "EVENT, calloglist onCreateView");
       // A host that is not a TabAct throws here, and the catch returns a null view.
       tabActivity = (TabAct) this.getActivity();
       return rootView;
     } catch (Throwable e) {
       com.obmemex.obmemex.CommonGui.getInstance().logError(3, "calloglist onCreateView", e);
       return null;
     }
   }

   // Called once the view has been created
   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState)
   {
     try {
       com.obmemex.obmemex.CommonGui.getInstance().log(3, "EVENT, calloglist onViewCreated");
       // The list is built here rather than in onCreateView because getListView needs the view
       // onCreateView returned.
       createCallLogList();
     } catch (Throwable e) {
       com.obmemex.obmemex.CommonGui.getInstance().logError(3, "calloglist onViewCreated", e);
     }

   }
  /**
   * Called when callLog entry is clicked
   */
  @Override
  public final void onListItemClick(ListView listView, View v, int position, long id) {
    try {
      super.onListItemClick(listView, v, position, id);
      com.obmemex.obmemex.CommonGui.getInstance().log(4, "EVENT, calloglist onListItemClick");

      // Guards against rows left over after the shared log shrank.
      if (position >= PhoneService.callLog.size()) {
        com.obmemex.obmemex.CommonGui.getInstance().log(2, "ERROR, calloglist onListItemClick ArrayOutOfBounds, position: " + Integer.toString(position) + "; callLog.length: " + PhoneService.callLog.size());
        return;
      }

      // The details screen receives name, number, date and type; duration and recording are not
      // passed.
      Intent intent = new Intent(this.getActivity(), CallLogDetails.class);
      intent.putExtra("name", PhoneService.callLog.get(position).get(0));
      intent.putExtra("number", PhoneService.callLog.get(position).get(1));
      intent.putExtra("date", PhoneService.callLog.get(position).get(2));
      intent.putExtra("type", PhoneService.callLog.get(position).get(3));
      startActivity(intent);
    } catch (final Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(3, "calloglist onListItemClick", e);
    }
  }

  // Fragment creation
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      // Set before the theme call, so it is already set even if that call fails.
      currentFragment = this;
      com.obmemex.obmemex.CommonGui.getInstance().setCurrentTheme(this.getActivity(), "");
    } catch (Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist onCreate", e);
    }
  }

  // Fragment resumed: reloads the call log after a short delay
  @SuppressWarnings("boxing")
@Override
  public final void onResume() {

    try {
      super.onResume();
      PhoneService.isPresenceEnabled = true;
      com.obmemex.obmemex.CommonGui.getInstance().logMessage("EVENT, calloglist resumed", 5);

      // The current status is saved so it can be restored after the temporary loading message.
      final String statusText = TabAct.statusText;
      final String statusType = TabAct.statusType;

      if (TabAct.instance != null) TabAct.instance.displayStatus(getResources().getString(R.string.loading_callhistory), "EVENT");
      // The Handler is created on the main thread in onResume, so the rebuild runs there after 110
      // ms.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            // The log file is read only while isRegisterTimerDone is false and the file exists;
            // setting the flag makes later resumes use the in-memory log.
            if (PhoneService.isRegisterTimerDone == false
                && com.obmemex.obmemex.CommonGui.fileExists(com.obmemex.obmemex.CommonGui.getInstance().getActiveAccCallLogFileName())) {
              PhoneService.callLog = com.obmemex.obmemex.CommonGui.readListFromFile(com.obmemex.obmemex.CommonGui.getInstance().getActiveAccCallLogFileName());
              PhoneService.isRegisterTimerDone = true;
            }
            createCallLogList();
            // The restored status comes from the values saved before the delay.
            if (TabAct.instance != null) TabAct.instance.displayStatus(statusText, statusType);
          } catch (Throwable e2) {
          com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist resume inner run", e2);
          }
        }
      }, 110);
    } catch (Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist resume", e);
    }
  }

  // Fragment paused
  @Override
  public final void onPause() {
    try {
      super.onPause();
      PhoneService.isPresenceEnabled = true;
      com.obmemex.obmemex.CommonGui.getInstance().logMessage("EVENT, calloglist paused", 5);
      // Calls the superclass onDestroy() from pause but not this class's, so currentFragment stays set
      // while the list is emptied.
      super.onDestroy();
      PhoneService.isPresenceEnabled = false;
      // A fresh adapter over the cleared list leaves the ListView empty while paused; onResume
      // rebuilds it.
      final CallLogAdapter adapter = new CallLogAdapter(this.getActivity(), this.callLogItems,
           new String[] { "call_type", "name", "number", "date", "recording", "duration"}, //Liste der Datenzuweisungen
           new int[] { R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration});
      this.callLogItems.clear();
      this.setListAdapter(adapter);
      com.obmemex.obmemex.CommonGui.getInstance().logMessage("EVENT, calloglist destroyed", 5);
    } catch (Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist destroy", e);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try {
      super.onConfigurationChanged(newConfig);
    } catch (Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist onConfigurationChanged", e);
    }
  }

  // Fragment stopped
  @Override
  public final void onStop() {
    try {
      super.onStop();
      // Sets the presence flag back to true after onPause left it false.
      PhoneService.isPresenceEnabled = true;
      com.obmemex.obmemex.CommonGui.getInstance().logMessage("EVENT, calloglist stopped", 5);
    } catch (Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist stop", e);
    }
  }

  // Fragment view destroyed
  @Override
  public final void onDestroyView() {
    try {
      super.onDestroyView();
      // After this, getRootView logs an error and createCallLogList fails until onCreateView runs
      // again.
      rootView = null;
    } catch (Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(3, "calloglist onDestroyView", e);
    }
  }

  // Fragment destroyed
  @Override
  public final void onDestroy() {
    try {
      super.onDestroy();
      // Clearing the static handle stops callers from reaching a destroyed fragment.
      currentFragment = null;
      this.selectedPosition = 0;
      this.needsRefresh = true;
      PhoneService.isPresenceEnabled = false;
      com.obmemex.obmemex.CommonGui.getInstance().logMessage("EVENT, calloglist destroyed", 5);
    } catch (Throwable e) {
      com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist onDestroy", e);
    }
  }

  /**
   * SimpleAdapter over the row maps using the call_log_row layout; it also marks missed calls as
   * seen while binding rows.
   */
  public static final class CallLogAdapter extends SimpleAdapter {

    public CallLogAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to) {
      super(context, data, R.layout.call_log_row, from, to);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      // Step marker included in the error log, so a failure can be traced to the last step
      // reached.
      int position2 = 0;
      try {
        View v = super.getView(position, convertView, parent);
        position2 = 1;
        // Rows beyond the shared log are returned as bound, without the missed-call check.
        if (position >= PhoneService.callLog.size()) {
          com.obmemex.obmemex.CommonGui.getInstance().log(2, "WARNING, calloglist SpecialAdapter getView position is bigger than PhoneService.callLogL.size()");
          return v;
        }
        position2 = 2;
        // A type "2" entry is rewritten to "3" in the shared log, so the highlight appears only
        // the first time the row is bound; both values map to the missed icon, so the icon stays
        // the same.
        if ("2".equals(PhoneService.callLog.get(position).get(3))) { //Missed Call
          position2 = 3;
          PhoneService.callLog.get(position).set(3, "3"); // Mark the missed call as seen
          position2 = 4;
          v.setBackgroundColor(822048000);
        }
        // Each bound row gets a selector on its layout, using tabActivity as the context.
        if (v != null) {
          position2 = 6;
          final LinearLayout layout = (LinearLayout) v.findViewById(R.id.call_log_row_layout);
          position2 = 7;
          com.obmemex.obmemex.CommonGui.getInstance().setLinearLayoutSelector(tabActivity, layout, 3);
        }
        return v;
      } catch (Throwable e) {
        com.obmemex.obmemex.CommonGui.getInstance().logError(2, "calloglist SpecialAdapter getView (" + Integer.toString(position2) + ")", e);
      }
      // Reached only after an exception, returning a null row view.
      return null;
    }
  }
}
