/*
 * Runs one stage of an audio pipeline on its own thread: producers hand PacketInfo objects to
 * enqueue, and run takes them in FIFO order and passes each to a player or recorder method chosen
 * by queueType. The packet list is a synchronized LinkedList whose monitor also carries the
 * wait/notify signalling between enqueue, clearQueue, stopQueue and takePacket. clearQueue and
 * dropQueued only set flags that the run loop acts on, and lastClearTime lets callers ask whether
 * a flush just happened. stopQueue ends the loop; per-packet timing is gathered only at log level
 * 5 or above and is published to the stack when the queue stops.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AudioQueue extends Thread {
    /**
     * Counter shared by all queues that gives each new one its queueId; the first queue gets 1.
     */
    static int instanceCount = 0;

    public List packets = null;
    boolean stopped = false;
    PhoneCore stack = null;
    boolean running = false;
    AudioPlayer player = null;
    AudioRecorder recorder = null;
    int queueId = 0;
    int queueType = 0; 	//0 play decode, 1 play output, 2 rec. preprocess, 3 rec. encode, 4 rec. send
    /**
     * Set by clearQueue and consumed by the run thread, which empties the list at the top of its
     * next pass.
     */
    boolean clearRequested = false;
    /**
     * Set by dropQueued; the run thread discards the next packet it takes instead of sending it,
     * then resets this flag.
     */
    boolean dropRequested = false;
    /**
     * Time of the last clear or drop, read by isRecentlyCleared; 0 means none has happened yet.
     */
    long lastClearTime = 0;

    long statCount = 0;
    long statBytes = 0;
    long statTime = 0;

    long sendStartTime = 0;
    long sendDuration = 0;

    /**
     * Fallback for averagePacketSize when no stats exist; enqueue overwrites it with the length of
     * the last non-empty packet.
     */
    int defaultPacketSize = 64;

    //----------------------------------------------------
    public AudioQueue(AudioPlayer p, AudioRecorder re, int t) {
        try {
            queueType = t;
            // A non-null player takes precedence and the recorder argument is then ignored; the
            // engine of whichever one is used becomes stack.
            if (p != null) {
                player = p;
                stack = player.engine;
            } else {
                recorder = re;
                stack = recorder.engine;
            }

            // The wrapper's own monitor is the lock that every method here holds for wait and
            // notifyAll.
            packets = Collections.synchronizedList(new LinkedList());

            instanceCount++;
            queueId = instanceCount;
            if (stack.logLevel >= 5) log(5, "EVENT, create new audio queue " + PhoneCore.intToStr(queueId));
        } catch (Throwable e) {
            PhoneCore.logFatal("FATALCATCH: gh45ftttwff");
        }
    }
    
    //----------------------------------------------------
    public static String typeName(int queueType) {

        // Indices match the queueType values and the slots of stack.queueAvgTimes.
        switch (queueType) {

            case 0: return "PlayDecode";

            case 1: return "PlayIO";

            case 2: return "RecPreprocess";

            case 3: return "RecEncode";

            case 4: return "RecSend";

            default: return "Unknown";
        }
    }

    //----------------------------------------------------
    private void log(int l, String s) {
        if (stack != null) {
            // Levels 0 and 1 always pass; higher levels are dropped when above the stack's
            // configured level.
            if (l > 1 && l > stack.logLevel) return;
            // The queue-state suffix is added for levels 2 and up, or for any level when logging
            // is above 5; above 7 it also names the player or recorder and its counters.
            if (l >= 2 || stack.logLevel > 5) {
                if (stack.logLevel > 7) {
                    if (player != null) {
                        s += " [audioqueue " + typeName(queueType) + " size: " + PhoneCore.intToStr(size()) + " audioplayer " + PhoneCore.intToStr(player.playerId) + " avail: " + PhoneCore.intToStr(player.available) + " abruption: " + PhoneCore.intToStr(player.abruptions) + ", sequencenumber: " + PhoneCore.intToStr(player.sequenceNumber) + "]";
                    } else if (recorder != null) {
                        s += " [audioqueue " + typeName(queueType) + " size: " + PhoneCore.intToStr(size()) + " audiorecorder " + PhoneCore.intToStr(recorder.recorderId) + "]";
                    }
                    else s += " [audioqueue " + typeName(queueType) + " size: " + PhoneCore.intToStr(size()) + "]";
                }
                else s += " [audioqueue " + typeName(queueType) + " size: " + PhoneCore.intToStr(size()) + "]";
            }
            stack.log(l, s, false);
        }
    }
    
    //----------------------------------------------------
    private boolean sendPacket(PacketInfo packet) {
        try {
            boolean ret= true;
            // Returns false without calling any stage once stopQueue has run.
            if (stopped) return false;
            sendStartTime = PhoneCore.now();

            // Only the decode stage reports a result; the other stages give true once their target
            // is called, and a missing player or recorder gives false.
            switch (queueType) {
                case 0:
                    if (player != null) {
                        ret = player.playDecode(packet.data, packet.length, packet.active, packet.enabled, packet.name,packet.state);
                    } else return false;
                    break;

                case 1:
                    if (player != null) {
                        player.playOutput(packet.data, packet.length, packet.state);
                    } else return false;
                    break;

                case 2:
                    if (recorder != null) {
                        recorder.processCapturedFrame(packet.data, packet.length);
                    } else return false;
                    break;

                case 3:
                    if (recorder != null) {
                        recorder.encodeRecorded(packet.data, packet.length);
                    } else return false;
                    break;

                case 4:
                    if (recorder != null) {
                        recorder.sendRtpFrame(packet.data, packet.length);
                    } else return false;
                    break;

                default:
                    log(3, "WARNING, invalid audioqueue type " + PhoneCore.intToStr(queueType));
                    break;

            }

            // Timing is kept only at log level 5 and above. Example: three sends of 320 bytes
            // taking 2, 3 and 4 ms leave statCount 3, statBytes 960, statTime 9.
            if (stack.logLevel >= 5) {
                sendDuration = PhoneCore.now() - sendStartTime;
                if (sendDuration > 800)
                    log(3, "WARNING, AudioQueue send took " + PhoneCore.longToStr(sendDuration) + " msec for " + PhoneCore.intToStr(packet.length) + " bytes");

                statCount++;
                statBytes += packet.length;
                statTime += sendDuration;
            }

            return ret;
        } catch (Throwable e) {
            stack.reportException(3, "AudioQueueProcess", e);
            return false;
        }
    }
    
    //----------------------------------------------------
    private int averagePacketSize() {
        int ret = 0;
        try {
            // Example: statBytes 960 over statCount 3 gives 320; with no stats the last enqueued
            // length is used instead.
            if (statCount > 0) ret = (int) (statBytes / statCount);
            if (ret <= 0) ret = defaultPacketSize;
        } catch (Throwable e) {
            ret = defaultPacketSize;
        }
        return ret;
    }
    
    //----------------------------------------------------
    private PacketInfo takePacket() {
        PacketInfo ret= null;
        try {
        	if (packets == null ) return null;
	        synchronized (packets) {
	            // Loops rather than waiting once, so a wakeup from clearQueue with the list still
	            // empty just waits again; after stopQueue's notify, null is returned if nothing is
	            // left.
	            while (packets != null && packets.isEmpty() && !stopped) {
					packets.wait();
				}
	            if (packets != null && !packets.isEmpty()) ret = (PacketInfo) packets.remove(0);
			}
        } catch (Throwable e) {
        	// An interruption or other failure yields null, and is reported only while the stack
        	// is not exiting.
        	if (! stack.exiting) stack.reportException(3, "AudioQueueGetData", e);
        }
       	return ret;
    }

    //----------------------------------------------------
    public final void stopQueue() {
        try{
            if (!stopped) {
                try {
                    // Stores this queue's mean send time in ms into the stack's shared five-slot
                    // table, indexed by queueType; unwritten slots stay -1. Example: statTime 9
                    // over statCount 3 stores 3.
                    if (stack.logLevel >= 5 && statCount > 0) {
                        if (stack.queueAvgTimes == null) {
                            stack.queueAvgTimes = new int[5];
                            for (int k = 0; k < 5; k++)
                                stack.queueAvgTimes[k] = -1;
                        }

                        stack.queueAvgTimes[queueType] = (int) (statTime / statCount);
                        if (stack.logLevel >= 5) log(5, "EVENT, audio queue stats avglength: " + PhoneCore.longToStr(statBytes / statCount) + " avgtime: " + PhoneCore.longToStr(statTime / statCount));

                        statCount = 0;
                        statBytes = 0;
                        statTime = 0;
                    }
                } catch (Throwable e) {	}
            }
            // The notifyAll frees a run thread blocked in takePacket so that it sees stopped and
            // leaves its loop.
            stopped = true;
            if (packets != null) {
                synchronized (packets) {
                    packets.notifyAll();
                }
            }
        } catch (Throwable e) { }
    }
    
    //----------------------------------------------------
    public final boolean enqueue(PacketInfo packet) {
    	if (packets == null ) return false;
        if (packet.length > 0) defaultPacketSize = packet.length;
        synchronized (packets) {
            // With more than 20 packets waiting, everything pending is discarded and the list
            // restarts at the new packet, rather than blocking the producer.
            if (packets.size() > 20) {
                if (stack.logLevel >= 3) log(3, "WARNING," + typeName(queueType) + " queue size overflow");
                packets.clear();
            }
            packets.add(packet);
            packets.notifyAll();
        }
        return true;
    }

    //----------------------------------------------------
    public final void clearQueue() {
        try {
            if (stack.logLevel >= 9) log(9, "EVENT, audio queue clear all a");
            // Only flags the request; the list is emptied on the run thread, and the notify merely
            // wakes a waiting thread, which waits again if the list is still empty.
            clearRequested = true;
            lastClearTime = PhoneCore.now();
            synchronized (packets) {
                packets.notifyAll();
            }
        } catch (Throwable e) { }
    }
    
    //----------------------------------------------------
    public final void dropQueued() {
        if (stack.logLevel >= 9) log(9, "EVENT, audio queue dropp all a");
        // Unlike clearQueue, this neither empties the list nor notifies; the run thread throws
        // away the next packet it takes.
        dropRequested = true;
        lastClearTime = PhoneCore.now();
    }
	
    //----------------------------------------------------
    public final boolean isRecentlyCleared() {
        if (lastClearTime == 0) return false;
        // True for 100 ms after the last clear or drop. Example: cleared at 5000, true at 5099,
        // false at 5100; a negative gap from the clock stepping back also gives false.
        return (PhoneCore.now() - lastClearTime) < 100 && (PhoneCore.now() - lastClearTime) >= 0;
    }
	
    //----------------------------------------------------
    public final int size() {
        int ret = 0;
        try {
            ret = packets.size();
        } catch (Throwable e) {
            // A failed read counts as one queued packet rather than zero.
            ret = 1;
        }
        return ret;
    }
    
    //----------------------------------------------------
    public final int queuedBytes() {
        // Estimate only: for example, 4 queued packets with an average of 320 bytes report 1280.
        return size() * averagePacketSize();
    }

    //----------------------------------------------------
    @Override
    public final void run() {
        try {
            // Registration and crash-handler setup happen here, so they apply to the queue thread
            // rather than to the thread that created the queue.
            stack.registerThread("AudioQueue_" + typeName(queueType));
            if (stack.logLevel >= 5) log(5, "EVENT, start audio queue");
            CrashHandler.install();
            running = true;

            PacketInfo packet = null;
            // location records the step reached, so that an exception report names where the
            // iteration failed; st records that the one-time state report below has already been
            // made.
            int location = 0;
            int st= 0;
            while(true) {
                if (stopped) break;
                try {
                    location = 17;
                    // Clearing happens before the next take, so packets queued before the request
                    // are never sent.
                    if (clearRequested) {
                        clearRequested = false;
                        if (stack.logLevel >= 9) log(9, "EVENT, audio queue clear all b");
                        location = 101;
                        if (! packets.isEmpty()) {
                            location = 102;
                            synchronized (packets) {
                                packets.clear();
                            }
                        }
                        lastClearTime = PhoneCore.now();
                        if (stopped) break;
                    }

                    packet = takePacket();

                    location=18;
                    // A packet taken while a drop or clear was pending is thrown away; the clear
                    // flag stays set, so the list is emptied on the next pass.
                    if (dropRequested || clearRequested) {
                        if (stack.logLevel >= 9) log(9, "EVENT, audio queue dropp b");
                        lastClearTime = PhoneCore.now();
                        dropRequested = false;
                    }
                    else if (packet != null) {
                        // Checked again because stopQueue may have run while this thread was
                        // waiting.
                        if (stopped) break;
                        // once per queue, report to the stack when the active endpoint state is in 12..14
                       	if ( st != 3 && player != null && player.activeEp != null && player.activeEp.state>=12 && player.activeEp.state<15) {
	                        location = 104;
	                        st=3;
	                        stack.markThreadState("audioqueue2");
                       	}
                       	else if ( st != 3 && recorder != null && recorder.activeEp !=null && recorder.activeEp.state>=12 && recorder.activeEp.state<15) {
	                        location = 104;
	                        st=3;
	                        stack.markThreadState("audioqueue3");
                       	}
                    	location=19;
                        sendPacket(packet);
                    }                
                    
                } catch (Throwable e) {
                    stack.reportException(3, "AudioQueuethread " + PhoneCore.intToStr(location), e);
                    // A failing iteration is reported, and the loop resumes after a 20 ms pause so
                    // that a repeating fault does not spin the thread.
                    if (!stopped) PhoneCore.sleepMs(20L);
                }
            }
            
            if (!stack.exiting) if (stack.logLevel >= 5) log(5, "EVENT, stop audio queue " + PhoneCore.intToStr(queueId));
            // Publishes the stats and wakes any remaining waiters on the way out.
            stopQueue();
        } catch (Throwable e) {
            PhoneCore.logFatal("FATALCATCH: gh45fff");
        }
        // Cleared even after a fatal error, so anyone polling running sees that the thread has
        // ended.
        running = false;
    }
}
