/*
 * Background consumer that writes queued log entries to a file and turns four static request flags
 * into handler messages. The pending list is the queue, and takeEntry waits on its monitor. Each
 * taken entry's message goes through CommonGui.logToFile. When any flag is set, the loop closes
 * the log file, clears every flag and sends a message carrying the closed log's text to the log
 * sender's handler or to LogViewer. shutdown sets stopRequested and wakes the waiter; the loop
 * then finishes its current pass and exits.
 */
package com.obmemex.obmemex;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LogDispatchThread extends Thread {
	/**
	 * Request flags polled by run and by takeEntry. A set flag ends the wait in takeEntry, at the
	 * latest when the current waitMillis timeout elapses.
	 */
	public static boolean uploadLogRequested = false;
	public static boolean viewLogRequested = false;
	public static boolean emailLogRequested = false;
	public static boolean exitRequested = false;

 	/**
 	 * Synchronized LinkedList consumed from index 0. Its own monitor also serves as the wait and
 	 * notifyAll lock.
 	 */
 	public List pending = null;
	public List processed = null;

	boolean stopRequested = false;
	boolean finished = false;

		CommonGui logger = null;
	/**
	 * Upper bound in milliseconds on each wait in takeEntry, so the flags are rechecked at least
	 * this often even without a notify.
	 */
	int waitMillis = 6000;
	boolean running = false;

	long lastActivity = 0;

	public final void shutdown() {
		try {
			stopRequested = true;
			if (pending != null) {
				synchronized(pending) {
					pending.notifyAll();
				}
			}
			CommonGui.debugEnabled = false;
			CommonGui.getInstance().closeLogFile();
		}
		catch (Throwable e) {
		}
	}
	@Override
	public final void run() {
		try {
			try {
				this.setPriority(Thread.MIN_PRIORITY);
			}
			catch (Throwable e) {
			}

			int countEntries = 0;
			running = true;
			while ( !finished ) {
				// The stop is noted here, but this pass still completes, so one more entry can be
				// taken and written before the loop ends.
				if (stopRequested) finished = true;
				try {
					LogEntry entry = takeEntry();

					if (uploadLogRequested||viewLogRequested||exitRequested||emailLogRequested) {
						CommonGui.getInstance().closeLogFile();
						// Later checks override earlier ones. With several flags set, exit wins,
						// then email, then view; upload is chosen only when it is alone.
						String what = "ACTION_UploadLog";
						if(viewLogRequested){
							what = "ACTION_ViewLog";
						}
						if(emailLogRequested){
							what = "ACTION_SendEmail";
						}
						if (exitRequested) {
							what = "ACTION_Exit";
						}
						// Flags are cleared before the message is built, so a request set during
						// the sleeps below is handled on a later pass.
						uploadLogRequested = false;
						viewLogRequested = false;
						emailLogRequested = false;
						exitRequested = false;
						sleep(50);

						// The string returned by this second close is what the receiver gets under
						// logfileclosed_msg.
						String logFileContents = CommonGui.getInstance().closeLogFile();

						sleep(50);
						CommonGui.getInstance().lastActivityTime = 0;
						Message msg = new Message();
						Bundle bundle = new Bundle();
						msg.what = 0;
						bundle.putString("logfileclosed_msg", logFileContents);
						bundle.putString("calledfrom", what);
						msg.setData(bundle);

						// An exit request builds the message but matches neither branch. Upload
						// goes to the log sender, and view or email goes to LogViewer.
						if (what.equals("ACTION_UploadLog")) {
							try{
								if (PhoneService.instance == null) {
									CommonGui.getInstance().log(2, "ERROR, LoggerGUI send thread message: Phoneservice instance is NULL");
								} else {
									if (PhoneService.instance.logSender != null) {
										PhoneService.instance.logSender.handler.sendMessage(msg);
									} else {
										CommonGui.getInstance().log(2, "ERROR, LoggerGUI send thread message: workerThread instance is NULL");
									}
								}
							} catch (Throwable e) {
								Log.e("MizuDroid","LoggerGUI send thread message to WorkerThread",e);
							}
						}
						else if(what.equals("ACTION_ViewLog") || what.equals("ACTION_SendEmail")) {
							try {
								LogViewer.logHandler.sendMessage(msg);

							}catch (Throwable e) {
								Log.e("MizuDroid","LoggerGUI send thread message to LogViewer",e);
							}
						}
					}

					if (entry != null) {
						logger.logToFile(entry.message);

						countEntries++;
						// After 1001 consecutive entries the counter resets and the thread pauses
						// briefly, so a long burst yields the CPU.
						if (countEntries > 1000) {
							countEntries = 0;
							Thread.sleep(0);
							Thread.sleep(1);
						}
					}
					else {
						countEntries = 0;
						// Null means the wait returned with nothing queued, for example on a
						// timeout or a request flag; the short sleep keeps the loop from spinning.
						Thread.sleep(10);
					}
					// the pause and queue cleanup below only run after a failure
					continue;
				}
				catch (Throwable e) {
				}

				// Both queues are emptied here, so everything still queued after a failure is
				// discarded rather than retried.
				if (!stopRequested) PhoneCore.sleep(20L);

				try {
					if (!processed.isEmpty()) {
						processed.clear();
					}
					if (!pending.isEmpty()) {
						synchronized(pending) {
							pending.clear();
						}
					}
				}
				catch (Throwable e) {
				}
			}

	        // Runs after the loop even when the stop came from shutdown, closing the log file
	        // again and turning debug logging off.
	        shutdown();
		}
		catch (Throwable e) {
			PhoneCore.logFatal("FATALCATCH: y4f35344randroid");
		}
		running = false;
	}

	/**
	 * Blocks until an entry arrives, a request flag is set or the loop is finished, looking at
	 * the flags every waitMillis; returns null when the queue is missing, empty or interrupted.
	 */
	private LogEntry takeEntry() {
		try {
			if (this.pending == null) return null;
			synchronized (this.pending) {
				while ( this.pending.isEmpty() && !finished && !stopRequested && !(uploadLogRequested||viewLogRequested||exitRequested||emailLogRequested) ) {
					this.pending.wait(waitMillis);
				}

				if ( !this.pending.isEmpty() ) {
					return (LogEntry) this.pending.remove(0);
				} else return null;
			}
		}
		catch (Throwable e) {
			this.logger.logError(2, "LoggerGetData", e);
		}
		return null;
	}

	public LogDispatchThread(CommonGui logger) {
		this.logger = logger;

		// Both lists are synchronized wrappers; pending additionally relies on its own monitor for
		// wait and notify.
		this.pending = Collections.synchronizedList(new LinkedList());
		this.processed = Collections.synchronizedList(new LinkedList());
	}
}
