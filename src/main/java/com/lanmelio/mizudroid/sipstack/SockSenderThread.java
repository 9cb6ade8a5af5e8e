/*
 * Background sender that drains a queue of AudioPacket objects and sends them through its
 * TunnelClient's sendWithFlags to that client's remote host and port. Producers call enqueue,
 * which appends under the pending list's monitor and wakes the thread. run moves the whole queue
 * into batch under that lock and sends outside it, so network sends do not hold up producers. Each
 * pass also reports idle, active or fallback mode changes to PhoneCore. requestStop sets a flag
 * and wakes the thread, which then exits without sending what is still queued.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class SockSenderThread extends Thread {
	/**
	 * Producer queue; its own monitor guards it and also carries the wait/notify signalling.
	 */
	public List pending = null;
	/**
	 * Working copy filled and drained only by run, so sends happen without holding pending's lock.
	 */
	public List batch = null;
	boolean running = false;
	boolean stopRequested = false;
    /**
     * Ends the while loop; it is set only after a stop has been requested.
     */
    boolean finished = false;
	TunnelClient owner = null;
	PhoneCore stack = null;
	CallSession transport = null;
    UdpChannel connection = null;
	long sendStartTime = 0;
	/**
	 * Timestamp of the packet currently being handled; it is 0 while waiting for work or after an
	 * error reset.
	 */
	long lastItemTime = 0;

	public SockSenderThread(TunnelClient dispatcher)
    {
		owner = dispatcher;
		stack = owner.stack;
		transport = stack.callSession;
    connection = stack.callSession2;
		pending = Collections.synchronizedList(new LinkedList());
		batch = Collections.synchronizedList(new LinkedList());
	}

	/**
	 * Times one send; with traceLevel above 3, a send over 900 ms is logged in whole seconds (1500
	 * ms shows as 1), and the logged size is the array length rather than size.
	 */
	private boolean sendPacket(int channel, byte buff[], int size)
    {
		sendStartTime = PhoneCore.now();
		boolean result = owner.sendWithFlags(owner.getRemoteHost(), owner.getRemotePort(), buff, size, channel);
		if(stack.traceLevel > 3 && PhoneCore.now() - sendStartTime > 900)
        {
			stack.lastWarnTime = PhoneCore.now();
			stack.logMessage(4, "WARNING, sock sender send took " + PhoneCore.format((PhoneCore.now() - sendStartTime) / 1000L) + " sec for " + PhoneCore.format(buff.length) + " bytes", false);
		}
		sendStartTime = PhoneCore.now();
		return result;
	}

	/**
	 * Sets the flag before notifying under the lock, so a run loop blocked in wait wakes and sees
	 * it; errors are ignored.
	 */
	public final void requestStop()
    {
		try
        {
			stopRequested = true;
			if(pending != null)
				synchronized(pending)
                {
                    pending.notifyAll();
                }
		} catch(Throwable t) {
		}
	}

	/**
	 * Returns false only when no queue exists; the notify wakes run if it is waiting on an empty
	 * queue.
	 */
	public final boolean enqueue(AudioPacket buffer )
    {
        if(pending == null) return false;

		synchronized(pending)
        {
			pending.add(buffer);
			pending.notifyAll();
		}
        return true;
	}

	@Override
	public final void run()
    {
        try {
            // Installs the crash handler for this thread before anything else runs.
            CrashHandler.install();

            setName("socksender");
            running = true;
            lastItemTime = 0;

            int state = 0;
            int traceCode = 1;

            while(!finished)
            {
                    try
                    {
                        // on stop, the loop ends after this pass
                        if(stopRequested)
                        {
                            // Packets still queued at stop are never sent: both paths reach the
                            // break further down, because the send block runs only while no stop
                            // is requested.
                            finished = true;
                            if(pending.isEmpty()) break;
                        }

                        traceCode = 2;

                        // notify the stack only when the idle/fallback state changes
                        if(state!=1 && stack.isIdle() && !stack.wantsFallback)
                        {
                            // state starts at 0, so the first pass reports whichever mode applies;
                            // because this check runs once per wake-up, a mode change while the
                            // queue is empty is reported only when the next packet or a stop
                            // arrives.
                            state = 1;
                            stack.applyMode1("tss1");
                        }
                        else if(state!=3 && stack.wantsFallback)
                        {
                            state = 3;
                            stack.applyMode2("tss2");
                        }
                        else if(state!=2 && !stack.isIdle() && !stack.wantsFallback)
                        {
                            state = 2;
                            stack.applyMode3("tss3");
                        }

                        if(!stopRequested)
                        {
                            long initialTime = PhoneCore.now();
                            synchronized(pending)
                            {

                                traceCode = 6;
                                // The loop guards against spurious wake-ups, and lastItemTime
                                // stays cleared while idle.
                                while(pending.isEmpty() && !stopRequested) {
                                    lastItemTime = 0;
                                    pending.wait();
                                }

                                traceCode = 2501;
                                // Restarted after the wait, so the 400 ms warning measures the
                                // copy and not the idle time.
                                initialTime = PhoneCore.now();
                                batch.clear();
                                // Copies every pending packet in order and then clears pending,
                                // all under the lock, so a packet enqueued meanwhile cannot slip
                                // between copy and clear.
                                for(int ix = 0; ix < pending.size(); ++ix)
                                {
                                    AudioPacket buffer = (AudioPacket)pending.get(ix);
                                    batch.add(buffer);
                                }
                                traceCode = 2502;
                                pending.clear();
                            }
                            traceCode = 2502;
                            if(PhoneCore.now() - initialTime > 400)
                            {
                                stack.lastWarnTime = PhoneCore.now();
                                if(stack.logLevel >= 5) stack.logMessage(5, "WARNING,delayed oop socksender synchronized list get2 " + PhoneCore.format(PhoneCore.now() - initialTime), false);
                            }

                            int mmax = batch.size();

                            // set once a large batch holds a stale item; from then on channel 5 packets are skipped
                            boolean dropRtp = false;

                            for(int ix2 = 0; ix2 < mmax; ++ix2)
                            {
                                traceCode = 8;
                                AudioPacket buffer = (AudioPacket)batch.get(ix2);
                                if(buffer == null)
                                {
                                    traceCode = 9;
                                    if(stack.logLevel >= 4) stack.logMessage(4, "WARNING, socksender buff null", false);
                                } else
                                {
                                    traceCode = 8002;
                                    // Example: in a batch of 20 whose fourth item is 2.5 s old,
                                    // the first three are sent, then channel 5 items among the
                                    // remaining 17 are skipped while other channels are still
                                    // sent; batches of 15 or fewer are never trimmed.
                                    if(!dropRtp && mmax>15 && PhoneCore.now() - buffer.timestamp > 2000)
                                    {
                                        traceCode = 8019;
                                        stack.lastWarnTime = PhoneCore.now();
                                        if(stack.logLevel >= 5) stack.logMessage(5, "WARNING,delayed oop for socksender buff item r " + PhoneCore.format(PhoneCore.now()-buffer.timestamp) + " " + PhoneCore.format(mmax) + ". drop all rtp" , false);

                                        dropRtp = true;
                                    }

                                    lastItemTime = buffer.timestamp;

                                    if(!dropRtp || buffer.channel!=5)
                                        sendPacket(buffer.channel, buffer.data, buffer.length);
                                    // Zeroed for every handled item, whether it was sent or
                                    // skipped.
                                    buffer.length = 0;

                                    // The age includes the send just made, so a slow send can
                                    // trigger this warning even for a fresh packet.
                                    if(PhoneCore.now() - buffer.timestamp > 900)
                                    {
                                        traceCode = 8011;
                                        stack.lastWarnTime = PhoneCore.now();
                                        if(stack.logLevel >= 5) stack.logMessage(5, "WARNING,delayed oop for socksender buff item a " + PhoneCore.format(PhoneCore.now()-buffer.timestamp) + " "+PhoneCore.format(mmax), false);
                                    }
                                }
                            }
                            traceCode = 8018;
                            batch.clear();
                            traceCode = 16;
                            continue;
                        }
                        break;

                    }catch(Throwable ex)
                    {
                        // traceCode names the last step reached, which shows the part that threw.
                        stack.logException(3, "tsocksenderthread "+PhoneCore.format(traceCode), ex);
                        // The short pause keeps errors from looping tightly; after it, everything
                        // queued or batched is discarded, so packets pending at an error are lost.
                        if(!stopRequested) PhoneCore.pause(20L);
                        try
                        {
                            lastItemTime = 0;
                            if(!pending.isEmpty())
                            {
                                stack.logMessage(5, "EVENT, socksender reset a", false);
                                synchronized(pending)
                                {
                                    pending.clear();
                                }
                            }
                            if(!batch.isEmpty())
                            {
                                stack.logMessage(5, "EVENT, socksender reset b", false);
                                batch.clear();
                            }
                            lastItemTime = 0;
                        } catch(Throwable t2)
                        {
                            stack.logException(3, "SockSenderReset", t2);
                        }
                        try {
                            batch.clear();
                        } catch(Throwable t2)
                        {
                        }
                    }

            }

            // Sets the flag again and wakes any other thread waiting on pending.
            requestStop();

        }catch(Throwable t)
        {
            // A failure outside the loop ends the thread through PhoneCore.fatal with a fixed tag.
            PhoneCore.fatal("FATALCATCH: jhf5fdssd56gf");
        }

		// Cleared after the loop ends or after the outer catch returns.
		running = false;
	}
}
