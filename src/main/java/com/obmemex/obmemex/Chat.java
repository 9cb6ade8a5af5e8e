/*
 * Shows one SMS or chat conversation as a list screen and lets the user send replies. The
 * conversation lives in the static messages list, where each row is a list of strings: number,
 * name, text, time, a sent flag of "1" or "0", and sometimes a sixth field. That list is read from
 * and written back to a text file named by prefix, current user and number. onCreate wires the
 * views and, after a short delay, createChatList loads the history, adds any message carried by
 * the intent and binds the adapter. sendMessage and showIncomingChat append rows through
 * addMessage and redraw with refreshList, while onPause may write a changed history back and
 * release it, and onResume rebuilds it.
 */
package com.obmemex.obmemex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A ListActivity, so the rows are fed through setListAdapter and reached through getListView; the
 * static instance field lets other code and the row adapter reach the live screen.
 */
public class Chat extends ListActivity {
	public TextView statusView = null;
	public TextView titleView = null;
	public EditText messageInput = null;

	public TableRow pickContactRow = null;
	public EditText toNumberInput = null;
	public ImageButton pickContactButton = null;

	public ScrollView scrollView = null;
	public ImageButton sendButton = null;
	public TextView charCountView = null;

	/**
	 * Set in onCreate and cleared in onDestroy; ChatRowAdapter passes it as the context for row
	 * selectors.
	 */
	public static Chat instance = null;
	/**
	 * Rows of the open conversation, shared by the static and instance methods; null until a
	 * history is loaded or a first message added, and set back to null by onPause after writing it
	 * out.
	 */
	public static List<List<String>> messages = null;
	/**
	 * Set by every addMessage call; onPause writes the history file only while this is true.
	 */
	public static boolean messagesChanged = false;
	/**
	 * Number of the open conversation, taken from the intent's tofrom extra; onPause empties it
	 * after saving.
	 */
	public static String currentNumber = "";
	public static String previousNumber = "";
	/**
	 * Last status text and kind given to showStatus; kept across calls so a status of Initialized
	 * redisplays the previous text.
	 */
	private static String lastStatus = "";
	private static String lastStatusKind = "";
	/**
	 * Header background color read in onCreate; showStatus uses grey status text when it is -1,
	 * which as an ARGB int is opaque white, and white text otherwise.
	 */
	int headerColor = 0;

	/**
	 * Compared against sms and chat; picks the history file prefix, the send path and the menu
	 * labels.
	 */
	public String action = "";
	public String messageType = "";
	/**
	 * Outcome of the last sendMessage, deciding whether the echoed row gets status 1 or 0.
	 */
	public boolean messageSent = false;

	private ChatRowAdapter adapter = null;
	/**
	 * Backing rows of the adapter, one map per message with keys name, text, date and sent_status;
	 * cleared and refilled from messages.
	 */
	final ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();

	/**
	 * Menu item ids; onMenuItemSelected switches on them, so they must stay distinct compile-time
	 * constants.
	 */
	final int closeItemId = 0;
	final int clearItemId = 1;
	final int fileItemId = 2;
	final int callItemId = 3;
	final int pickItemId = 4;

	public Chat() {
	}


	/**
	 * Records a message that arrived while its conversation is not open: loads the existing
	 * history file for the number if there is one, appends a row, rewrites the file and raises the
	 * unread counter. utype must be sms or chat; for any other value the row is built but nothing
	 * is written or counted. Any failure, including a null utype, is caught and logged.
	 */
	public static void saveMissedChat(String utype, String unumber, String uname, String umsg, String usent) {
		try {
			List<List<String>> cmsgs = new ArrayList<List<String>>();
			String smsfilename = "";
			if (utype.equals("sms") && CommonGui.fileExists("smsa___" + PhoneService.currentUser + "___" + unumber + ".txt")) {
				smsfilename = "smsa___" + PhoneService.currentUser + "___" + unumber + ".txt";
				cmsgs = CommonGui.readListFromFile(smsfilename);
			} else if (utype.equals("chat") && CommonGui.fileExists("chata___" + PhoneService.currentUser + "___" + unumber + ".txt")) {
				smsfilename = "chata___" + PhoneService.currentUser + "___" + unumber + ".txt";
				cmsgs = CommonGui.readListFromFile(smsfilename);
			}

			// The non-greedy pattern removes each tag from < to the next >, so "<b>hi</b> "
			// becomes "hi " and then "hi" after trim.
			String umsg2 = umsg.replaceAll("\\<.*?>", "");
			umsg2 = umsg2.trim();

			String utime2 = CommonGui.timestampToDate(CommonGui.getCurrentTimeMillis());
			String uname2 = uname;
			// A missing name, or one that is just the number, is replaced by the contact lookup.
			if (uname == null || uname.trim().length() <= 0 || unumber.equals(uname2)) {
				uname2 = Call.getContactNameFromNumber(unumber, true);
			}

			// add message to message list
			List<String> line = new ArrayList<String>();
			line.add(0, unumber);
			line.add(1, uname2);
			line.add(2, umsg2);
			line.add(3, utime2);
			// Index 4 is the sent flag, always 1 for a received message here; index 5 keeps the
			// caller's usent value as given.
			line.add(4, "1");
			line.add(5, usent);
			cmsgs.add(line);

			// write message list to file
			if (utype.equals("sms")) {
				// The file is deleted first and then written from cmsgs, which already holds the
				// earlier rows plus the new one.
				if (CommonGui.fileExists("smsa___" + PhoneService.currentUser + "___" + unumber + ".txt")) {
					CommonGui.deleteFile2("smsa___" + PhoneService.currentUser + "___" + unumber + ".txt");
				}
				smsfilename = "smsa___" + PhoneService.currentUser + "___" + unumber + ".txt";
				CommonGui.writeListToFile(cmsgs, smsfilename);
			} else if (utype.equals("chat")) {
				if (CommonGui.fileExists("chata___" + PhoneService.currentUser + "___" + unumber + ".txt")) {
					CommonGui.deleteFile2("chata___" + PhoneService.currentUser + "___" + unumber + ".txt");
				}
				smsfilename = "chata___" + PhoneService.currentUser + "___" + unumber + ".txt";
				CommonGui.writeListToFile(cmsgs, smsfilename);
			}

			if (utype.equals("sms")) {
				// A missing or non-positive count restarts at 1, otherwise it grows by one: absent
				// or 0 gives 1, and 2 gives 3.
				if (PhoneService.missedSmsCounts.get(unumber)!=null && PhoneService.missedSmsCounts.get(unumber)>0) PhoneService.missedSmsCounts.put(unumber, PhoneService.missedSmsCounts.get(unumber)+1);
				else PhoneService.missedSmsCounts.put(unumber, 1);
			} else if (utype.equals("chat")) {
				if (PhoneService.presenceIndex.get(unumber)!=null && PhoneService.presenceIndex.get(unumber)>0) PhoneService.presenceIndex.put(unumber, PhoneService.presenceIndex.get(unumber)+1);
				else PhoneService.presenceIndex.put(unumber, 1);
			}
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat SaveMissedIncomingChat", t);
		}
	}


	/**
	 * Appends one row to the static messages list, creating the list when null. i records how far
	 * the method got and goes into the error log if anything throws, so a logged (12) points at
	 * the message id step.
	 */
	private static void addMessage(String unumber, String uname, String utime, String umsg, String usent) {
		int i = 0;
		try {
			messagesChanged = true;
			CommonGui.getInstance().log(3, "DEBUG, AddMessage__Begin");
			if (umsg == null) {
				CommonGui.getInstance().log(3, "ERROR, Chat AddMessage message is empty (null)");
				return;
			}

			i = 1;
			// An empty time is filled with the current time formatted by CommonGui.
			if (utime == null || utime.trim().length() <= 0) utime = CommonGui.timestampToDate(CommonGui.getCurrentTimeMillis());
			i = 2;
			// The lookup runs only for a nonempty number; otherwise the name ends up empty after
			// the next null check.
			if (uname == null || uname.trim().length() <= 0 || unumber.equals(uname)) {
				if (unumber!=null && unumber.length()>0) uname = Call.getContactNameFromNumber(unumber, true);
			}
			i = 4;
			if (uname == null) uname = "";
			if (currentNumber==null) currentNumber = "";
			List<String> line = new ArrayList<String>();
			i = 5;
			// The first field is taken from currentNumber; the unumber argument only feeds the
			// name lookup.
			line.add(0, currentNumber);
			i = 8;
			line.add(1, uname);
			i = 9;
			line.add(2, umsg);
			i = 10;
			line.add(3, utime);

			i = 11;
			// Only a nonempty usent other than 1 marks the row as failed: "0" gives 0, while ""
			// and "1" give 1.
			String fristatus = "1";
			if (usent.length()>0 && !usent.equals("1")) fristatus = "0";
			line.add(4, fristatus);

			i = 12;
			// For this brand each row gets a running id in field 5: the last row's id plus one, so
			// a last id of 2 leads to 3, and an empty list starts at 0. A last row without a sixth
			// field makes get(5) throw, and the catch logs step 12 without adding the row.
			if (PhoneCore.brandId==39) {
				String messageid = "0";
				if (messages!=null && messages.size()>0) {
					messageid = Integer.toString(CommonGui.parseIntFlag(messages.get(messages.size() - 1).get(5), 0)+1);
				}
				line.add(5, messageid);
			}

			if (messages == null) messages = new ArrayList<List<String>>();
			i = 13;
			messages.add(line);

			i = 14;
			CommonGui.getInstance().log(3, "DEBUG, AddMessage__END");
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat AddMessage (" + Integer.toString(i) + ")", t);
		}
	}


	/**
	 * Asks before erasing a conversation; the dialog is not cancelable, so the user must pick OK
	 * or Cancel. OK deletes the file named by finalfname, empties the shared messages list and
	 * closes the screen; Cancel only closes the dialog.
	 */
	private void showClearHistoryDialog(final String finalfname) {
		try {
			String confirm = getResources().getString(R.string.menu_chat_clear_history);
			String msg = getResources().getString(R.string.delete_chat_alert);

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setMessage(msg);
			dlgBuilder.setCancelable(false);
			dlgBuilder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					CommonGui.getInstance().log(5, "EVENT, chat ClearHistoryAlert ok onclick");
					CommonGui.deleteFile2(finalfname);
					messages.clear();
					finish();
				}
			});

			dlgBuilder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					CommonGui.getInstance().log(5, "EVENT, chat ClearHistoryAlert cancel onclick");
				}
			});

			AlertDialog dlg = dlgBuilder.create();
			dlg.setTitle(confirm);
			dlg.setIcon(R.drawable.icon_warning);

			dlg.show();
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat ClearHistoryAlert", t);
		}
	}


	/**
	 * Appends one adapter map per message to listItems without clearing it first, so callers clear
	 * listItems beforehand as refreshList does. Does nothing when messages is null.
	 */
	private void populateList() {
		int i = 0;
		try {
			CommonGui.getInstance().log(3, "DEBUG, Chat populateList__START");

			if (messages == null) return;

			i = 1;
			for (int pos = 0; pos < messages.size(); pos++) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				//process links
				i = 2;
				String txt = messages.get(pos).get(2);
				// Only the first anchor is flattened: the text before the first <a and the text
				// after the first /a> are kept, and the anchor between them is replaced by its
				// visible text. Example: "see <a href='x'>site</a> now" gives "see site now";
				// later anchors stay as raw markup.
				if (txt.indexOf("<a")>=0) {
					//split message to pieces separated with links
					int start = txt.indexOf("<a");
					if (start>=0) {
						i = 3;
						String head = txt.substring(0, start);
						if (head==null) head = "";
						int end = txt.indexOf("/a>");
						if (end>0) {
							end += "/a>".length();
							i = 4;
							String tail = txt.substring(end);
							if (tail==null) tail = "";
							String link = txt.substring(start, end);
							if (link!=null && link.length()>3) {
								// Single quotes become double so the anchor parses as HTML;
								// Html.fromHtml then keeps only its text, dropping the href.
								link = link.replace("'","\""); //convert to HTML valid quotes

								//process link
								link = Html.fromHtml(link).toString();
								txt = head + link + tail;
							}
						}
					}
				}

				i = 6;
				map.put("name", messages.get(pos).get(1) + ": ");
				i = 7;
				map.put("text", txt);
				i = 8;
				map.put("date", "" + messages.get(pos).get(3) );

				i = 9;
				// Rows whose field 4 is 0 show the warning icon; all others show the spacer
				// drawable.
				if (messages.get(pos).get(4).equals("0")) {
					map.put("sent_status", R.drawable.icon_warning);
				} else {
					map.put("sent_status", R.drawable.spacer);
				}
				i = 15;
				listItems.add(map);
			}

			CommonGui.getInstance().log(3, "DEBUG, Chat populateList__END");
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat populateList (" + Integer.toString(i) + ")", t);
		}
	}


	/**
	 * Rebuilds the visible rows from messages: clears listItems, refills it through populateList,
	 * binds the adapter and scrolls to the last message. i counts the steps reached and goes into
	 * the error log.
	 */
	private void refreshList() {
		int i = 0;
		try {
			CommonGui.getInstance().log(3, "DEBUG, RefreshList__Begin");
			i++;
			listItems.clear();
			i++;
			// The adapter is bound before and after refilling; both bindings use the same
			// listItems object that the adapter reads from.
			setListAdapter(adapter);
			i++;
			populateList();
			i++;
			setListAdapter(adapter);
			i++;
			registerForContextMenu(getListView());
			i++;
			ListView lv = getListView();
			i++;
			// Selecting index size-1 puts the newest message in view.
			lv.setSelection(messages.size() - 1);
			i++;
			lv.setTextFilterEnabled(false);

			i++;
			CommonGui.getInstance().log(3, "DEBUG, RefreshList__End");
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat RefreshList (" + Integer.toString(i) + ")", t);
		}
	}


	/**
	 * Sends the typed text to the number in the to-field and echoes it into the conversation as a
	 * row from R.string.me. An empty number shows a toast that depends on the action, and an empty
	 * message returns silently with the input untouched; neither adds a row.
	 */
	public final void sendMessage() {
		try {
			String msg = messageInput.getText().toString();
			String number = toNumberInput.getText().toString().trim();

			if (number==null || number.length()<=0) {
				if (action.equals("sms")) showToast(getResources().getString(R.string.err_msg_15));
				else showToast(getResources().getString(R.string.err_msg_16));
				return;
			}

			if (PhoneCore.brandId==39) {
				//normalize send numbers
				number = CommonGui.normalizeNumber2(number);
			}

			if (msg != null && msg.length() > 0) {
				if (action.equals("sms")) {
					messageInput.setText("");

					// SMS goes out through CommonGui.parseUri with the configured smsUri template,
					// the current user, the number and the text; this path sets messageSent to
					// true without checking a result.
					CommonGui.getInstance().parseUri(SettingsCache.smsUri, "", PhoneService.currentUser, number, msg, "Chat");

					messageSent = true;

					PhoneService.creditCheckCounter = 11950;
				} else {
					// Without a running SIP stack nothing is sent, and the message is shown as
					// failed.
					if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) {
						PhoneService.instance.sipStack.sendChat(number, msg);
						messageSent = true;
					} else {
						messageSent = false;
					}
					messageInput.setText("");
				}
			} else {
				return;
			}

			// Every path reaching this point has set messageSent; a chat without a running SIP
			// stack takes the "0" branch.
			if (messageSent) {
				addMessage(PhoneService.currentUser, getResources().getString(R.string.me), "", msg, "1");

				refreshList();
			} else {
				addMessage(PhoneService.currentUser, getResources().getString(R.string.me), "", msg, "0");

				refreshList();
			}
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat SendMessage", t);
		}
	}


	/**
	 * Shows a message that arrived while this screen is open: tags are stripped and the row is
	 * added as received. If no conversation number is set yet, the number typed in the to-field is
	 * used, and a failure reading it is logged on its own so the message is still added.
	 */
	public final void showIncomingChat(String data) {
		try {
			String msg = data.replaceAll("\\<.*?>","");
			if (currentNumber==null || currentNumber.length()<=0) {
				try {
					if (toNumberInput!=null) {
						String number = toNumberInput.getText().toString().trim();
						if (number!=null && number.length()>0) currentNumber = number;
					}
				} catch (Throwable t) {
					CommonGui.getInstance().logError(2, "chat ShowIncommingChat inner", t);
				}
			}
			addMessage(currentNumber, "", "", msg, "1");

			refreshList();
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat ShowIncommingChat", t);
		}
	}


	/**
	 * Updates the status line text and color; a null view, status or type leaves everything
	 * unchanged. Text is translated through PhoneService.translateGui, but for call duration and
	 * credit messages only the fixed prefix is translated, so in "Call duration: 00:12" the
	 * "00:12" stays as it is.
	 */
	public final void showStatus(String status, String statusType) {
		try {
			if (statusView == null || status == null) return;
			if (statusType == null) return;

			lastStatusKind = statusType;
			// Initialized is not stored, so it displays the previous status instead of itself.
			if (!status.equals("Initialized")) lastStatus = status;
			String lstat = lastStatus;
			String lstat2 = "";
			if (lstat.toLowerCase().indexOf("call duration:")>=0) {
				lstat2 = lstat.replace("Call duration: ", PhoneService.translateGui("Call duration: "));
			} else {
				if (lstat.toLowerCase().indexOf("registered. credit:")>=0 || lstat.toLowerCase().indexOf("registered credit:")>=0) {
					lstat2 = lstat.replace("Registered. Credit: ", PhoneService.translateGui("Registered. Credit: "));
				} else {
					lstat2 = PhoneService.translateGui(lstat);
				}
			}
			statusView.setText(lstat2);
			// Connected and registered states take the theme's status color; Registered anywhere
			// in the text, as in "Registered. Credit: 5", also matches.
			if (lastStatus.equals("Registered") || lastStatus.equals("Registered.")
					|| lastStatus.equals("InProgress") || lastStatus.equals("Ringing") || lastStatus.equals("InCall") || lastStatus.equals("Speaking")
					|| lastStatus.equals("MidCall") || lastStatus.indexOf("Speaking")>=0
					|| lastStatus.equals("Chat") || lastStatus.indexOf("Registered")>=0) {
				statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getStatusColor(this)));
			} else if (PhoneCore.brandId!=58 && lastStatus.toLowerCase().indexOf("success")>=0) {
				statusView.setTextColor(Color.parseColor("#4EC200"));
			} else {
				// Remaining cases go by kind. STATUS and EVENT get grey text on a white header and
				// white text otherwise, with this brand using the theme color instead. WARNING
				// gets its own color, and ERROR or failed-registration texts are red. A kind
				// matching none of these keeps the current color.
				if (lastStatusKind.equals("STATUS") || lastStatusKind.equals("EVENT")) {
					if (headerColor==-1) statusView.setTextColor(Color.parseColor("#888888")); else statusView.setTextColor(Color.parseColor("#FFFFFF"));
					if (PhoneCore.brandId==58) statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getStatusColor(this)));
				} else if (lastStatusKind.equals("WARNING")) {
					statusView.setTextColor(Color.parseColor("#D28F00"));
				} else if (lastStatusKind.equals("ERROR") || lastStatus.indexOf("Register Failed")>=0 || lastStatus.indexOf("Not registered")>=0) {
					statusView.setTextColor(Color.parseColor("#FF0000"));
				}
			}
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat DisplayStatus", t);
		}
	}


	/**
	 * Loads and shows the conversation for currentNumber; number is the display name, and utime
	 * and msg are an optional message to add. It clears the unread counter, stores the resolved
	 * name in the chat name cache and reads the history file for the action, showing the
	 * pick-contact row when there is none. It then adds msg, sets focus, attaches the input
	 * listeners and binds a new adapter over listItems.
	 */
	public final void createChatList(String number, String utime, String msg) {
		try {
			//remove notifications and missed counts
			if (currentNumber!=null && currentNumber.length()>0) {
				if (action.equals("sms")) {
					if (PhoneService.missedSmsCounts.get(currentNumber)!=null) PhoneService.missedSmsCounts.remove(currentNumber);
				} else if (action.equals("chat")) {
					if (PhoneService.presenceIndex.get(currentNumber)!=null) PhoneService.presenceIndex.remove(currentNumber);
				}
			}

			//get name for number
			if ( (currentNumber!=null && currentNumber.length()>0) &&
					(number == null || currentNumber.equals(number)) ) number = Call.getContactNameFromNumber(currentNumber, true);

			//store name for number
			if ((currentNumber!=null && currentNumber.length()>0) && (number!=null && number.length()>0)) {
				// The cache is loaded on first use, then the mapping is added and saved.
				if (CommonGui.chatNameCache == null) CommonGui.getInstance().readChatNameCache();
				CommonGui.chatNameCache.put(currentNumber, number);
				CommonGui.getInstance().saveChatNameCache();
			}

			// messages is replaced, so rows from an earlier conversation are dropped; with no file
			// it stays an empty list.
			messages = new ArrayList<List<String>>();

			if (action.equals("sms")) {
				messageType = getResources().getString(R.string.msg_type_sms);

				if (CommonGui.fileExists("smsa___" + PhoneService.currentUser + "___" + currentNumber + ".txt")) {
					messages = CommonGui.readListFromFile("smsa___" + PhoneService.currentUser + "___" + currentNumber + ".txt");
				} else {
					// With no history file the pick-contact row becomes visible, which also adds
					// the pick entry to the options menu.
					pickContactRow.setVisibility(View.VISIBLE);
				}
			} else {
				messageType = getResources().getString(R.string.msg_type_chat);

				if (CommonGui.fileExists("chata___" + PhoneService.currentUser + "___" + currentNumber + ".txt")) {
					messages = CommonGui.readListFromFile("chata___" + PhoneService.currentUser + "___" + currentNumber + ".txt");
				} else {
					pickContactRow.setVisibility(View.VISIBLE);
				}
			}

			titleView.setText(messageType);
			if (msg != null && msg.length() > 0) {
				// The message from the intent or caller is added after the history, as received.
				addMessage(currentNumber, number, utime, msg, "1");
			}

			// Focus goes to the message field when the recipient is known, else to the number
			// field.
			if (currentNumber != null && currentNumber.length() > 0) {
				toNumberInput.setText(currentNumber);
				messageInput.setFocusable(true);
				messageInput.requestFocus();
			} else {
				toNumberInput.setFocusable(true);
				toNumberInput.requestFocus();
			}

			CommonGui.getInstance().log(5, "EVENT, chat created");

			sendButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					CommonGui.getInstance().log(5, "EVENT, chat CreateChatList send onclick");
					sendMessage();
				}
			});

			pickContactButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(final View v) {
					CommonGui.getInstance().log(5, "EVENT, chat CreateChatList pick onclick");
					// Picking a contact closes the inbox list if it is open, closes this screen,
					// sets PhoneService flags and opens the contacts tab of TabAct; instance is
					// still set at this point because finish() does not run onDestroy right away.
					if (PhoneService.isInboxOpen && ChatInboxList.instance!=null) {
						ChatInboxList sms = ChatInboxList.instance;

						try {sms.finish();} catch (Throwable t) {
							CommonGui.getInstance().logError(3, "smsinboxlist CloseChatInboxList", t);
						}
					}

					finish();

					PhoneService.isCdrPending = true;
					PhoneService.lastNotice = "chatsms";
					Intent i = new Intent(instance, TabAct.class);
					i.putExtra("tab", "contacts");
					startActivity(i);
				}
			});

			messageInput.addTextChangedListener(new TextWatcher() {
				public final void afterTextChanged(Editable s) {
				}

				public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public final void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s != null) {
						// The counter shows the trimmed length, so "  hi " shows 2.
						String txt = s.toString().trim();
						int len = txt.length();
						if (len>=0) charCountView.setText(Integer.toString(len));
					}
				}
			});

			// Only when the sendchatonenter setting is on do Done or a pressed Enter key send;
			// returning false leaves the editor's own handling in place.
			if (CommonGui.getInstance().getParameterBool("sendchatonenter", false)) {
				messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId==EditorInfo.IME_ACTION_DONE || (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_DOWN)) {
							CommonGui.getInstance().log(5, "EVENT, chat send onclick from softkeyboard enter");
							sendMessage();
						}
						return false;
					}
				});
			}

			// Keys map in order to the row views: name, message text, date and status icon.
			adapter = new ChatRowAdapter(this, listItems, new String[]{"name", "text", "date", "sent_status"},
					new int[]{R.id.name, R.id.one_meg_text, R.id.date, R.id.sent_status});

			populateList();

			ListView lv = getListView();

			// ALWAYS_SCROLL keeps the list at the bottom when rows are added.
			lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);


			setListAdapter(this.adapter);
			registerForContextMenu(getListView());
			lv.setSelection(messages.size() - 1);
			lv.setTextFilterEnabled(false);
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat CreateChatList", t);
		}
	}


	/**
	 * Long toast, centered vertically; a failure is only logged.
	 */
	public final void showToast(String msg) {
		try {
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat ShowToast", t);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onConfigurationChanged", t);
		}
	}


	/**
	 * Sets up the screen in two guarded stages so a failure in window setup still lets the layout
	 * load. It reads the views, marks the chat screen open for PhoneService and hides chat
	 * notifications. It takes action, number, name, date and message from the intent, shows a
	 * loading status and builds the list with createChatList 110 ms later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			instance = this;

			CommonGui.getInstance().setWindowFeatures(this);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "chat create config window", e);
		}

		try {
			CommonGui.getInstance().setCurrentTheme(this, "");

			setContentView(R.layout.chat_list);

			TableRow header = (TableRow) findViewById(R.id.chat_row_header);
			try {
				// The header color is read only from API 11 on and only for a plain color
				// background; otherwise headerColor stays 0.
				if (CommonGui.getApiLevel()>=11) {
					Drawable background = header.getBackground();
					if (background instanceof ColorDrawable) {
						headerColor = ((ColorDrawable) background).getColor();
					}
				}
			} catch (Throwable t) {
				CommonGui.getInstance().logError(2, "chat create set header background color", t);
			}

			CommonGui.setActivityScreenOrientation(this);
			CommonGui.getInstance().setLogoActionbar(this);
			PhoneService.isChatActivityOpen = true;
			PhoneService.missedChatCount = 1;

			if (PhoneService.isChatNotificationShown) {
				if (PhoneService.instance!=null) PhoneService.instance.hideChatNotifications();
			}

			statusView = (TextView) this.findViewById(R.id.status);
			titleView = (TextView) this.findViewById(R.id.title);
			messageInput = (EditText) this.findViewById(R.id.message);

			pickContactRow = (TableRow) this.findViewById(R.id.layout_pick_ct);
			toNumberInput = (EditText) this.findViewById(R.id.to_number);
			pickContactButton = (ImageButton) this.findViewById(R.id.pick_contact);
			CommonGui.getInstance().setImageButtonSelector(this, pickContactButton, 0);

			scrollView = (ScrollView) findViewById(R.id.msg_scroll);
			sendButton = (ImageButton) this.findViewById(R.id.send);
			charCountView = (TextView) this.findViewById(R.id.char_count);


			if (PhoneCore.brandId==49) {
				//set theme text color
				toNumberInput.setTextColor(getResources().getColor(R.color.text_color_theme_13));
			}

			if (PhoneCore.brandId==26) {
				messageInput.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			messageInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

			String number = "";
			String date = "";
			String msg = "";

			// The number shown before is kept in previousNumber before the intent's number
			// replaces it.
			previousNumber = currentNumber;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				action = extras.getString("action");
				currentNumber = extras.getString("tofrom");
				number = extras.getString("tofromname");
				date = extras.getString("date");
				msg = extras.getString("message");
				// The intent message is stripped of tags and trimmed before it becomes a row.
				msg = msg.replaceAll("\\<.*?>","");
				msg = msg.trim();
			}

			// Starts from TabAct's current status; the showStatus call then records the loading
			// text as the last status.
			lastStatus = TabAct.statusText;
			lastStatusKind = TabAct.statusType;
			showStatus(getResources().getString(R.string.loading), "EVENT");
			final String finalnumber = number;
			final String finaldate = date;
			final String finalmsg = msg;
			// The runnable goes through a Handler on the creating thread and reapplies lastStatus
			// and lastStatusKind as they stand when it runs.
			new Handler().postDelayed(new Runnable() {
				public final void run() {
					try {
						createChatList(finalnumber, finaldate, finalmsg);
						showStatus(lastStatus, lastStatusKind);
					} catch (Throwable t) {
						CommonGui.getInstance().logError(2, "chat create inner run", t);
					}
				}
			}, 110);
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "chat create initialize", e);
		}
	}

	/**
	 * Clears the static instance and marks the chat screen closed for PhoneService.
	 */
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();

			instance = null;
			PhoneService.isChatActivityOpen = false;

			CommonGui.getInstance().log(5, "EVENT, chat destroyed");
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onDestroy", t);
		}
	}


	/**
	 * Handles the items added by onPrepareOptionsMenu and returns true when one was handled;
	 * unknown ids go to the superclass, and an exception returns false.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		try {
			switch (item.getItemId()) {
				case clearItemId :
					try {
						// The file to clear is named from the number in the to-field, the same
						// name onPause writes to.
						String number = toNumberInput.getText().toString().trim();
						if (number!=null && number.length()>0) {
							String smsfilename = "";
							if (action.equals("sms")) {
								smsfilename = "smsa___" + PhoneService.currentUser + "___" + number + ".txt";
							} else {
								smsfilename = "chata___" + PhoneService.currentUser + "___" + number + ".txt";
							}

							showClearHistoryDialog(smsfilename);
						}
					} catch (Throwable t) {
						CommonGui.getInstance().logError(3, "chat ClearHistory", t);
					}
				break;

				case closeItemId :
					finish();
				break;

				case fileItemId :{
					try {
						// File transfer opens with the to-field number as destination when it is
						// nonempty.
						String destination = toNumberInput.getText().toString();
						if (destination == null) destination = "";
						destination = destination.trim();

						Intent myIntent = new Intent(this, FileTransfer.class);
						if (destination.length() > 0) myIntent.putExtra("destination", destination);
						startActivity(myIntent);
					} catch (Throwable t2) {
						CommonGui.getInstance().logError(2, "chat FileTransfer", t2);
					}
				}
				break;

				case callItemId :{
					// Calling needs the phone tab's number input to exist; it dials currentNumber
					// through PhoneFragment, not the to-field text.
					if (PhoneFragment.instance != null && PhoneFragment.instance.numberInput != null) {
						String number = toNumberInput.getText().toString();
						if (number != null) number = number.length()>0?number:"";

						CommonGui.getInstance().log(2, "EVENT, Call from chat page menu: " + currentNumber);

						PhoneFragment.instance.numberInput.setText(currentNumber);
						PhoneFragment.instance.placeCall();
					}
				}
				break;

				case pickItemId: {
					// Reuses the pick button's handler, so it also closes this screen.
					if (pickContactButton!=null) pickContactButton.performClick();
				}
				break;

				default :
					return super.onMenuItemSelected(featureId, item);
			}
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onMenuItemSelected", t);
			return false;
		}
		return true;
	}

	/**
	 * Switches the open screen to the conversation of a new intent: updates action and
	 * currentNumber, clears its unread counter, resolves the display name and rebuilds the list.
	 * An intent without extras changes nothing.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);

			previousNumber = currentNumber;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				action = extras.getString("action");
				currentNumber = extras.getString("tofrom");
				String number = extras.getString("tofromname");
				String date = extras.getString("date");
				String msg = extras.getString("message");

				//remove notifications and missed counts
				if (currentNumber!=null && currentNumber.length()>0) {
					if (action.equals("sms")) {
						if (PhoneService.missedSmsCounts.get(currentNumber)!=null) PhoneService.missedSmsCounts.remove(currentNumber);
					} else if (action.equals("chat")) {
						if (PhoneService.presenceIndex.get(currentNumber)!=null) PhoneService.presenceIndex.remove(currentNumber);
					}
				}

				//get name for number
				if ( (currentNumber!=null && currentNumber.length()>0) &&
						(number == null || currentNumber.equals(number)) ) number = Call.getContactNameFromNumber(currentNumber, true);

				// the list is rebuilt for the same and for a different conversation
				if (previousNumber.equals(currentNumber)) {
					createChatList(number, date, msg);
				} else {
					createChatList(number, date, msg);
				}
			}
		} catch (Throwable t) {
			CommonGui.getInstance().logError(2, "chat onNewIntent", t);
		}
	}

	/**
	 * Empties the visible rows. When the history changed and a number is typed, it writes messages
	 * to the file for the action, then releases the list and clears currentNumber so onResume
	 * reloads from the file.
	 */
	@Override
	protected void onPause() {
		try {
			super.onPause();

			PhoneService.isChatActivityOpen = false;

			listItems.clear();
			setListAdapter(adapter);

			String number = toNumberInput.getText().toString().trim();
			// With an empty number or empty list nothing is written, the list stays in memory and
			// onResume only refreshes it.
			if (messagesChanged && number!=null && number.length()>0 && messages!=null && messages.size()>0) {
				String smsfilename = "";
				if (action.equals("sms")) {
					// The old file is deleted before the whole list is written.
					if (CommonGui.fileExists("smsa___" + PhoneService.currentUser + "___" + number + ".txt")) {
						CommonGui.deleteFile2("smsa___" + PhoneService.currentUser + "___" + number + ".txt");
					}
					smsfilename = "smsa___" + PhoneService.currentUser + "___" + number + ".txt";
					CommonGui.writeListToFile(messages, smsfilename);
				} else if (action.equals("chat")) {
					if (CommonGui.fileExists("chata___" + PhoneService.currentUser + "___" + number + ".txt")) {
						CommonGui.deleteFile2("chata___" + PhoneService.currentUser + "___" + number + ".txt");
					}
					smsfilename = "chata___" + PhoneService.currentUser + "___" + number + ".txt";
					CommonGui.writeListToFile(messages, smsfilename);
				}

				if (messages !=null) messages.clear();
				messages = null;
				currentNumber="";
			}

			CommonGui.getInstance().log(5, "EVENT, chat paused");
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onPause", t);
		}
	}


	/**
	 * Rebuilds the menu each time it opens. It adds close, labeled by action, and clear history
	 * when there are rows. File transfer appears when enabled, call when a number is known, and
	 * pick contact while the pick row is visible. The order values 0, 90, 100 and 110 set their
	 * placement.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		try {
			super.onPrepareOptionsMenu(menu);
			menu.clear();
			CommonGui.getInstance().log(3, "EVENT, chat onPrepareOptionsMenu called");

			if (action.equals("chat")) {
				menu.add(0, closeItemId, 0, R.string.menu_close_chat).setIcon(null);
			} else {
				menu.add(0, closeItemId, 0, R.string.menu_close_sms).setIcon(null);
			}

			if (messages!=null && messages.size()>0) menu.add(0, clearItemId, 0, R.string.menu_chat_clear_history).setIcon(null);

			if (PhoneCore.fileTransferEnabled) menu.add(0, fileItemId, 90, R.string.menu_filetransfer).setIcon(null);

			if ((currentNumber != null && currentNumber.length()>0) ||
					(toNumberInput!=null && (toNumberInput.getText().toString()!=null && toNumberInput.getText().toString().length()>0))) {
				menu.add(0, callItemId, 100, R.string.menu_call).setIcon(null);
			}

			if (pickContactRow!=null && pickContactRow.getVisibility()==View.VISIBLE) {
				menu.add(0, pickItemId, 110, R.string.menu_pick_ct).setIcon(null);
			}
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onPrepareOptionsMenu", t);
			return false;
		}
		return true;
	}


	@Override
	protected void onRestart() {
		try {
			super.onRestart();

			PhoneService.isChatActivityOpen = true;

			CommonGui.getInstance().log(5, "EVENT, chat restarted");
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onRestart", t);
		}
	}


	@Override
	protected void onResume() {
		try {
			super.onResume();

			PhoneService.isChatActivityOpen = true;

			// The rows were dropped on pause (and a changed history written back and let go):
			// back in a chat with a number, they are built again.
			String number = toNumberInput == null ? "" : toNumberInput.getText().toString().trim();
			if (number.length() > 0) {
				// No list in memory means onPause saved and dropped it: the typed number becomes
				// the conversation again and createChatList reloads its file, replacing the name
				// argument with the contact name because it equals the number.
				if (messages == null) {
					currentNumber = number;
					createChatList(number, "", "");
				} else {
					refreshList();
				}
			}

			CommonGui.getInstance().log(5, "EVENT, chat resumed");
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onResume", t);
		}
	}


	@Override
	protected void onStop() {
		try {
			super.onStop();

			PhoneService.isChatActivityOpen = false;

			CommonGui.getInstance().log(5, "EVENT, chat stopped");
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onStop", t);
		}
	}


	/**
	 * Forwards memory trim levels to the running PhoneService, if any, with chat as the source.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		if (PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level, "chat");
	}


	/**
	 * Every touch or key records the current time in PhoneService.lastScreenOnTime.
	 */
	@Override
	public void onUserInteraction() {
		try {
			PhoneService.lastScreenOnTime = PhoneCore.getCurrentTime();
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "chat onUserInteraction", t);
		}
	}


	/**
	 * Adapter over the chat_row layout that also styles each row and turns URLs, e-mail addresses,
	 * phone numbers and map addresses in the message text into links.
	 */
	public static final class ChatRowAdapter extends SimpleAdapter {

		public ChatRowAdapter(final Context context, final List<HashMap<String, Object>> items, final String[] from, final int[] to) {
			super(context, items, R.layout.chat_row, from, to);
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			try {
				View row = super.getView(position, convertView, parent);
				if (row != null) {
					LinearLayout ll = ((LinearLayout) row.findViewById(R.id.chat_row_layout));
					// The selector is applied with the static instance as context.
					CommonGui.getInstance().setLinearLayoutSelector(instance, ll, 3);

					if (ll!=null) {
						TextView tv = ((TextView) ll.findViewById(R.id.one_meg_text));
						if (tv!=null) {
							Linkify.addLinks(tv, Linkify.ALL);
						}
					}
				}
				return row;
			} catch (Throwable t) {
				CommonGui.getInstance().logError(2, "chat SpecialAdapter getView", t);
				// On failure null is returned to the list.
				return null;
			}
		}
	}
}
