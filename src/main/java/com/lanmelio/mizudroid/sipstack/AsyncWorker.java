/*
 * Runs one background task against a shared PhoneCore on its own thread, which starts itself as
 * soon as it is constructed. The task is picked by taskType: process a request, re-register,
 * answer an API request, look up server contacts, start a license check, or do a DNS SRV or A
 * lookup. Results go back either through engine.sendAnswer or by writing fields on the engine. The
 * finished and running flags record the thread's progress for other code that holds this object.
 */
package com.lanmelio.mizudroid.sipstack;

public final class AsyncWorker extends Thread {
    /**
     * The shared engine; every task reads from or writes to it, so it must be set before start()
     * is called.
     */
    PhoneCore engine = null;
    boolean finished = false;
    boolean running = false;

    /**
     * Default 1 matches no switch case, so such a worker only logs its start and finish.
     */
    int taskType = 1;
    /**
     * Defaults to empty; the three-argument constructor leaves option empty, which keeps the
     * option.equals calls from seeing null.
     */
    String request = "";
    String option = "";

    public AsyncWorker(PhoneCore engine, int taskType, String request) {
        // request and option are assigned before startTask, because startTask calls start() and
        // run() reads both fields.
        this.request = request;
        startTask(engine, taskType);
    }

    public AsyncWorker(PhoneCore engine, int taskType, String request, String option) {
        this.request = request;
        this.option = option;
        startTask(engine, taskType);
    }

    private void startTask(PhoneCore engine, int taskType) {
        this.setName("MAsyncTask");
        this.engine = engine;
        this.taskType = taskType;
        this.start();
    }

    // collects the local contacts that are missing from the server answer
    private void handleContactListExist(String contactsexist) {
        try {
            // Wrapping in commas lets matches use delimited forms; for example, an answer
            // "a:1,b:2" becomes ",a:1,b:2:,", so a local contact c fails the ",c:" search, while a
            // contact a matches.
            String enginecontacts2 = "," + contactsexist + ":,", exlist = "," + this.engine.contacts + ",", nextvalue = "";
            int p;
            // The loop takes tokens from exlist through extractToken and shortens it through
            // removeToken. It stops after 5000 passes or once fewer than two characters remain.
            for (p = 0; p < 5000; p++) {
                nextvalue = this.engine.extractToken(exlist, "," , false);
                exlist = this.engine.removeToken(exlist, ",", false);
                if (nextvalue.length() > 0 && enginecontacts2.indexOf("," + nextvalue + ":") < 0) {
                    // Skips contacts already recorded, so repeated answers never add duplicates.
                    if (this.engine.existingContacts.indexOf("," + nextvalue + ",") < 0) {
                        // Starts the list with a comma so the ",name," search above also matches
                        // the first entry.
                        if (this.engine.existingContacts.length() <= 0) this.engine.existingContacts = ",";
                        this.engine.existingContacts += nextvalue + ",";
                    }
                }
                if (exlist.length() < 2) break;
            }
        } catch (Throwable err) {
            this.engine.logError(3, "HandleContactlistExistAnswera", err);
        }

        try {
            // Command 27 is sent only when the list is marked ready, the snapshot holds more than
            // one character and a call session exists; its own catch keeps failures here separate
            // from the merge step.
            if (this.engine.contactListReady && this.engine.contactListSnapshot.length() > 1 && this.engine.callSession != null)
                this.engine.callSession.sendCommand(27, null, -1, "", "");

        } catch (Throwable err) {
            this.engine.logError(3, "HandleContactlistExistAnswerb", err);
        }
    }


    @Override
    public final void run() {
        try {
            String ansstr = "";
            String sipcmd = "";
            long stime = 0;
            running = true;
            engine.markTaskStart("MAsyncTask");

            // For the DNS tasks 7 and 8, markTaskEnd is not called here, while every other task
            // type ends its mark right after starting it.
            if (taskType != 7 && taskType != 8)
                engine.markTaskEnd("MAsyncTask");

            CrashHandler.install();

            engine.logEvent(5, "EVENT,async task start " + PhoneCore.taskName(taskType), false);

            stime = PhoneCore.now();
            // Returns early, clearing running, if finished was already set before the work began.
            if (this.finished) {
                try {
                    finished = true;
                } catch (Throwable err) {
                }
                this.running = false;
                return;
            }

            switch (taskType) {
                case 2:
                    engine.processRequest(this.request);
                    break;
                case 3:
                    engine.reRegister(false);
                    break;
                case 4:
                    ansstr = engine.answerRequest(this.request, this.option);
                    // An empty answer is replaced so the ANSWER message always carries a RESULT
                    // value.
                    if (ansstr.length() <= 0) ansstr = "ERROR: no answers";
                    sipcmd = "ANSWER,RESULT:" + ansstr + ", REQUEST:" + this.request + ",EOFANSWER";
                    engine.sendAnswer(sipcmd);
                    engine.logEvent(5, "EVENT,http async api req answer is " + ansstr, false);
                    break;
                case 5:
                    ansstr = engine.lookupContacts(this.request);
                    if (ansstr.length() <= 0) ansstr = "noneexists";
                    sipcmd = "SERVERCONTACTS:" + ansstr;
                    engine.sendAnswer(sipcmd);
                    // The log is cut to 100 characters, while handleContactListExist receives
                    // the full server answer.
                    String logstr = ansstr;
                    if (logstr.length() > 100) logstr = logstr.substring(0, 100);
                    engine.logEvent(5, "EVENT,api req answer is " + logstr, false);
                    handleContactListExist(ansstr);
                    break;
                // Uses local copies so the catch can still log through licEngine if checkLicense
                // throws.
                case 6: {
                    PhoneCore licEngine = engine;
                    String licRequest = this.request;
                    try {
                        if (licRequest == null) licRequest = "";
                        // Caps the shared static licCheckLevel at 2 before the check runs; lower
                        // values are left unchanged.
                        if (PhoneCore.licCheckLevel > 2) PhoneCore.licCheckLevel = 2;
                        licEngine.licCheckRequest = licRequest;
                        licEngine.checkLicense("", false, true);
                    } catch (Throwable err) {
                        licEngine.logEvent(1, "ERROR,failed to init lic check", false);
                    }
                    break;
                }

                case 7:
                    if (this.request != null && this.request.length() > 0) {
                        // The pending count is raised before the lookup and lowered after it, so
                        // it stays above zero while this lookup runs.
                        engine.dnsSrvPending++;
                        String resultsrv = "-";
                        boolean forcegoodandbad = false;
                        if (this.option.equals("forced")) forcegoodandbad = true;

                        resultsrv = engine.dnsSrvLookup(this.request, forcegoodandbad);
                        // A null or empty lookup result is stored as "-".
                        if (resultsrv == null || resultsrv.length() <= 0) resultsrv = "-";
                        engine.logEvent(5, "EVENT,async task dns srv finished for " + this.request + ": " + resultsrv, false);

                        // The guard keeps the counter from going negative if another path has
                        // already lowered it.
                        if (engine.dnsSrvPending > 0) engine.dnsSrvPending--;
                        engine.dnsSrvHost = this.request;
                        engine.dnsSrvResult = resultsrv;

                    } else
                        engine.logEvent(5, "EVENT,async task no dns lookup parameter a", false);
                    break;

                case 8:
                    if (this.request != null && this.request.length() > 0) {
                        engine.dnsAPending++;
                        String resultsrv = "-";
                        boolean forcegoodandbad = false;
                        if (this.option.equals("forced")) forcegoodandbad = true;

                        resultsrv = engine.dnsALookup(this.request, forcegoodandbad);
                        if (resultsrv == null || resultsrv.length() <= 0) resultsrv = "-";
                        engine.logEvent(5, "EVENT,async task dns a finished for " + this.request + ": " + resultsrv, false);

                        if (engine.dnsAPending > 0) engine.dnsAPending--;
                        engine.dnsAHost = this.request;
                        engine.dnsAResult = resultsrv;

                    } else
                        engine.logEvent(5, "EVENT,async task no dns lookup parameter a", false);
                    break;
            }

            // elapsed covers only the switch and its work, measured from stime.
            long elapsed = PhoneCore.now() - stime;
            engine.logEvent(5, "EVENT,async task " + PhoneCore.taskName(taskType) + " finished in " + PhoneCore.longToString(elapsed) + " msec", false);

            try {
                finished = true;
            } catch (Throwable err) {
            }
            this.running = false;
        } catch (Throwable err) {
            try {
                engine.log(2, "MAsyncTask", err);
            } catch (Throwable err1) {
            }
        }
    }
}
