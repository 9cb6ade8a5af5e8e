package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

// ------------------------------------------------------------------
// CLASS udpchannel
//
// real-time send / receive sockets
// ------------------------------------------------------------------
public final class UdpChannel extends Thread {

	/**
	 * Static, so every channel shares it. bindport with no preferred port takes this value and
	 * adds 2, so successive channels try 19856, 19858, 19860 and so on.
	 */
	static  int 			nextport=19856;	// first udp port trying to be used
	boolean			initialized=false;
	/**
	 * Stays 0 until a bind succeeds. bindport returns early when it is positive and the socket is
	 * bound, and reinit zeroes it to force a new port.
	 */
	public int 		localport=0;	// udp port used for receiving
	public DatagramSocket socket=null;
	InetAddress     remoteaddress=null;

	//CallLeg
	CallLine		ep=null;
	
	//CallSession
	CallSession 	sipHandler=null;
	
	/**
	 * Set only after a DatagramSocket exists for localport. While it is false, run keeps
	 * rebinding, and sendudp and sendText try to bind before sending.
	 */
	boolean 		bound=false;
	/**
	 * Set by shutdown. It ends the run loop and the bindport retry loop, and it makes reinit skip.
	 */
	boolean 		stop=false;
	/**
	 * Once set by shutdown, sendudp and sendText return false, and the run loop exits.
	 */
	boolean 		closed=false;
	boolean 		initialize=false;
	PhoneCore 		core=null;
	RtspHandler 	relayHandler=null;
	PortMap mediaHandler=null;
	/**
	 * Remembers the port bindport first tried, so run can rebind to it after the socket is lost
	 * and reinit can fall back to it when rebinding fails.
	 */
	int         	desiredport=0;
	/**
	 * Scratch output buffer for the encrypted and keyed-header send paths, reused across sends.
	 * bufftransLength is the size it is checked against.
	 */
	byte[] 			bufftrans=null;
	int 			bufftransLength=0;
	String			remotehost="";
	int 			remoteport=0;
	/**
	 * Options for connecting the socket to a fixed peer, either when it binds or on the first
	 * send. connectAttempt is set before any connect and this class never clears it, so a connect
	 * is tried at most once per channel.
	 */
	boolean 		connectonInit=false;
	boolean			connectonSend=false;
	boolean 		connected=false;
	boolean 		connectAttempt=false;
	/**
	 * Counts local address probes across bind, send and receive. Probing stops once it reaches
	 * core.maxLocalAddressChecks or once core.localAddress is known.
	 */
	int 			publicHasCheckCount=0;
	/**
	 * lastPacketReceiveTime is stamped just before each blocking receive. lastPacketTime is
	 * stamped only when a non-empty packet arrives, and the keepalive check in run reads it.
	 */
	public long 	lastPacketReceiveTime=0;
	public long 	lastPacketTime=0;
	int 			mode=0; //0=signaling 1=rtp 2=rtcp 3=videormp 4=relayrtsp 5=lll
	// 6=tunneling server media 7=multi rtp 8=multi videortp
	// 9=multi otherrtp
	// 10=multi rtcp 11=multi videortcp 12=multi otherrtcp
	// 13=tunneling client media 14=udpother 
	
	long 			pausetime=0;
	/**
	 * Changes only the last flag that logevent passes to core.addLog, and it is required for the
	 * loopback api handshake in mode 14.
	 */
	public boolean 	skipsendreceive=false;
	long 			startTime=0;
	/**
	 * These fields limit socket re-creation after "not permitted" send errors. sendudp's catch
	 * arms mizudroidunreachabletime, run calls reinit while it is armed, reinit counts each
	 * attempt, and each successful send lowers the count by one.
	 */
	long 			mizudroidunreachabletimeLastReinit=0;
	long 			mizudroidunreachabletimeReinitCount=0;
	boolean 		wasnotWorkingLongAgo=false;
	long 			mizudroidunreachabletime =0;
	/**
	 * True while reinit rebinds. It stops bindport from calling start() on a thread that is
	 * already running, which Thread would reject.
	 */
	boolean doNotReinit =false;

	/**
	 * The directly reachable peer found by p2p path discovery. bindport clears it, and sendudp
	 * encrypts with the line's p2p key only for packets sent to exactly this host and port.
	 */
	public String 	foundPublicHost="";
	public int 		foundPublicPort=0;
	/**
	 * Public address reported by the first accepted stun answer on this socket. stunWorkingCount
	 * rises with each matching answer and drops to -100 on a conflicting one. stunnotworkingvalues
	 * collects responder addresses so each responder is counted once.
	 */
	public String 	stunWorkingIp="";
	public int 		stunWorkingPort=0;
	/**
	 * isRouteAlive trusts the stun result only while this equals localport.
	 */
	public int 		stunWorkingLocalPort=0;
	int 			stunWorkingCount=0;
	public long 	stuntlastcontacttime=0;
	public String 	stunnotworkingvalues="";
	
	private int 	lastportcounter=0;
	private int 	lastportcounter2=0;
	/**
	 * Time of the last successful send or tunnel hand-off. The keepalive timer and isRouteAlive
	 * measure idleness from it.
	 */
	long 			lastOkActivity=0;

	int 			zomborcount=1;
	public int		keepAliveCount=0;	// NAT keep-alives sent on the signalling channel
	public boolean	keepAliveActive=false;

	/**
	 * Set when the remote SDP puts audio on port 0. From then on, sends with an invalid target
	 * return false without logging, until the next bindport clears it.
	 */
	boolean 		temporaryonhold=false;
	/**
	 * One packet object is reused for every send. outpacketHost caches the host string, so the
	 * host is resolved again only when that string changes.
	 */
	DatagramPacket 	outpacket=null;
	String 			outpacketHost="";
	/**
	 * Last send target, refreshed when the port changes. run sends keepalives to it.
	 */
	String 			lastvalidrecaddr="";
	int 			lastvalidrecport=0;
	/**
	 * Source of the most recently received packet, updated when its port differs. sendudp falls
	 * back to it when asked to send to an invalid target.
	 */
	String 			goodremotehost="";
	int 			goodremoteport=0;
	int 			recCount=0;
	String 			localaddress = "";
	/**
	 * Counters for the simulated packet loss in run. Every sleepcntMax-th packet is dropped.
	 */
	int 			sleepcnt=0;
	int				sleepcntMax =0;
	/**
	 * Which core.setConnection* state this channel last reported: 0 none yet, 1 idle, 2 active, 3
	 * media. It keeps each state from being reported twice in a row.
	 */
	int 			connectiontracker=0;
	/**
	 * True after a receive error and false after a packet of acceptable size arrives. logevent
	 * shows it as "err" or "ok".
	 */
	boolean 		connlast=false;

	
	/**
	 * Called by every constructor. startTime is the base for the "since" seconds that logevent
	 * appends.
	 */
	private void resetVariables() {
		localport=0;
		bound=false;
		stop=false;
		startTime=PhoneCore.now();		
	}

	/**
	 * Signaling channel: mode 0 delivers packets to the session's onPacket and shares the
	 * session's core.
	 */
	public UdpChannel(CallSession sh) {
		setName("UDPmain");
		mode=0;
		sipHandler=sh;
		core=sipHandler.core;
		resetVariables();
	}

	/**
	 * General channel in mode 14. The only packets it routes are the loopback api packets.
	 */
	public UdpChannel(PhoneCore sc) {
		setName("UDPmain");
		mode=14;
		core=sc;
		resetVariables();
	}
	

	/**
	 * Media channel in mode 1. Received RTP goes to the line's onRtp, and sends may use the line's
	 * p2p encryption.
	 */
	public UdpChannel(CallLine endp) {
		setName("UDPep");
		ep = endp;
		mode=1;
		core=ep.core;
		resetVariables();
	}

	/**
	 * Clears connected and bound, then closes the socket and nulls it, ignoring every failure. The
	 * next send or run iteration then sees no bound socket and binds again.
	 */
	private void closeSocket() {
		try {
			if (bound) {
				if (connected && socket!=null) {
					try {
						connected=false;
					} catch (Throwable e) {
						core.logException(5, "udp disconnect final", e);
					}
				}
				bound=false;
			}
			try {
				if (socket!=null) socket.close();
			}catch  (Throwable e12){}
			socket=null;
		} catch (Throwable e) {}
	}

	/**
	 * Replaces the socket with one on a new port after repeated send failures. It does nothing
	 * when the channel is stopped, closed, unbound, on a port below 10 or paused.
	 */
	private void reinit() {
		try {
			mizudroidunreachabletime=0;
			mizudroidunreachabletimeLastReinit=PhoneCore.now();
			mizudroidunreachabletimeReinitCount++;
			if(stop || closed || !bound || localport<10 || pausetime!=0) { 
				if(core.traceLevel>=8){
					logevent(8, "EVENT,reinit skipped");
				}
				return;
			}

			logevent(5, "EVENT,reinit, close");

			// Records whether the core was busy. sendudp's catch uses this to decide how soon
			// another reinit may be armed.
			if(core.isIdle()) {
				wasnotWorkingLongAgo=false;
			}else wasnotWorkingLongAgo=true;
			doNotReinit=true;
			
			// doNotReinit is raised first, so the bindport below binds without starting this
			// already running thread a second time.
			closeSocket();

			logevent(5, "EVENT,reinit, init");
			core.onNetworkError(false);
			
			// With localport at 0, bindport skips its unpause shortcut and draws a fresh port from
			// nextport.
			localport=0;
			bindport(localport);

			// A signaling channel publishes its new port to core.signalingPort.
			if(mode==0) {
				if(localport>9) core.signalingPort=localport;				 
			}
			// If binding failed, bound stays false, so run will try desiredport again after a
			// one-second wait.
			if(localport<=0) {localport=desiredport;}
			logevent(5, "EVENT,reinit, done");
		} catch (Throwable e) {}
		doNotReinit=false;
	}

	/**
	 * Label for log lines. Modes 1 and 3 need a line and mode 0 needs a session, otherwise they
	 * report "unknown". Any exception gives an empty string.
	 */
	private String modestr() {
		try {
			if(mode==1 && ep!=null) return "audio";
			else if(mode==3 && ep!=null) return "video";
			else if(mode==2) return "rtcp";
			else if(mode==0 && sipHandler!=null) return "signaling";
			else if(mode==14) return "udpother";
			else if(mode==5) return "udplll";
			else if(mode==6) return "udptunnelserver";
			else if(mode==7) return "udptunnelserverRTP";
			else if(mode==8) return "udptunnelserverVideoRTP";
			else if(mode==9) return "udptunnelserverOtherRTP";
			else if(mode==10) return "udptunnelserverRTCP";
			else if(mode==11) return "udptunnelserverVideoRTCP";
			else if(mode==12) return "udptunnelserverOtherRTCP";
			else if(mode==13) return "udptunnelclient";
			return "unknown";
		}catch (Throwable e){}
		return "";
	}

	/**
	 * Binds to a free port and starts the receive thread, returning the port or -1. It tries up to
	 * 60 candidates, starting at prefportx, or at nextport when prefportx is not positive. The
	 * step between candidates grows from 2 to 102 after 40 tries and to 1102 after 50. From 19856,
	 * try 40 is 19936, try 50 is 20956 and try 51 is 22058.
	 */
	public final int bindport(int prefportx) {
		try {
			int stepcount=5;
			logevent(5, "EVENT,udp init");
			// Each bind forgets the discovered direct peer and the hold state, so p2p encrypted
			// sends stop until discovery succeeds again.
			foundPublicHost="";foundPublicPort=0;
			temporaryonhold=false;
			recCount=0;
			// An already bound channel is only unpaused and keeps its port.
			if(localport>0 && bound && !stop ) {		// pause is cleared			
				logevent(3, "EVENT,udp unpausing on port "+PhoneCore.intToStr(localport));
				setPause(false);
				return localport;
			}	
			int tryCount=0;
			int portcounter = -1;

			if(prefportx<=0) {
				prefportx=nextport;
				nextport+=2;
			}
			portcounter=prefportx;

			desiredport=prefportx;
			for(int r=0; r<60 && !stop; r++)
			{
				try{
					tryCount++;
					if (stop) break;

					if (r>0) {
						portcounter+=2;
					}
					if (r>40) {
						portcounter+=100;
					}
					if (r>50) {
						portcounter+=1000;
					}

					// A port above 65530 wraps down by 60000. If it is still outside 20..65530, a
					// random port from 1000 to 50000 is used.
					if (portcounter > 65530) {
						portcounter -= 60000;
					}


					if (portcounter > 65530 || portcounter < 20) {
						portcounter = core.random(1000, 50000);
					}


					try {
						logevent(3, "EVENT,udp bind to port "+PhoneCore.intToStr(portcounter)+" ("+modestr()+")");
						stepcount=6;
						// Binds the wildcard address, so the socket receives on every local
						// interface.
						InetSocketAddress laddr2=new InetSocketAddress(portcounter);
						socket = new DatagramSocket(laddr2);
						stepcount=7;
						if(connectonInit) {
							if(!connectAttempt && remoteport>0) {
								stepcount=7;
								try {
									connectAttempt=true;
									socket.connect(InetAddress.getByName(remotehost), remoteport);
									logevent(5, "EVENT, udp connected on init to "+remotehost+":"+PhoneCore.intToStr(remoteport));
									// After connecting, the socket's local address shows which
									// interface routes to the peer. It becomes core.localAddress
									// only if it is valid, longer than 3 characters, not loopback
									// and does not start with '0'. On the first probe, a valid
									// cached localaddress is kept without asking the socket.
									if(publicHasCheckCount<core.maxLocalAddressChecks && core.localAddress.length()<3) {
										try {
											publicHasCheckCount++;
											if(localaddress.length()>0 && publicHasCheckCount<=1 && core.isValidIp(localaddress)) {
												// leave it unchanged

											}else {
												localaddress=core.localAddrToStr(socket.getLocalAddress());
											}	
											if(localaddress.length()>3 && localaddress.charAt(0)!='0' &&
													!localaddress.equals("127.0.0.1") &&
													core.isValidIp(localaddress)) {
												core.localAddress=localaddress;
												core.localAddressLast=core.localAddress;
												core.addressFound(localaddress);
												logevent(3, "EVENT,udplocaladdress(1) is " + core.localAddress);
											}
										}catch (Throwable e) {}
									}
									connected=true;
								}catch (Throwable ec) {
									core.logException(3, "udp set connected", ec);
								}
								stepcount=8;
							}
						}

						localport=portcounter;
						if(localport<=0) localport=10000;
						stepcount=9;

						bound=true;

						try {
							// A traffic class of 1 is turned into 16. Values of 2 or more are
							// applied only to the media and tunnel modes listed here.
							if(core.TrafficClass==1) {
								core.TrafficClass=16;
							}
							if(core.TrafficClass>=2) {
								if(mode==1 || mode==3 || mode==6 || mode==7 || mode==8 
										|| mode==9 || mode==13 || mode==1 || mode==1
										|| mode==1 || mode==1 || mode==1 || mode==1) {
									socket.setTrafficClass(core.TrafficClass);
								}
							}
						}catch (Throwable e) {
							core.logException(5, "udp set parameters", e);
						}

						try{
							// A positive socketTimeout makes receive throw at intervals, so run
							// rechecks stop, pause and the keepalive timer even when no traffic
							// arrives.
							if(core.socketTimeout>0)
								socket.setSoTimeout(core.socketTimeout);
							socket.setReceiveBufferSize(core.getReceiveBufferSize());
							socket.setSendBufferSize(core.getSendBufferSize());
						}catch (Throwable e) {
							core.logException(5, "udp set timeout", e);
						};

						if(localport>0)
						{
							stepcount=10;
							setPause(false);
							// The thread is started on the first successful bind. During reinit
							// the thread is already running, so start is skipped.
							if(!doNotReinit) start();
							stepcount=10;
						}
						else stepcount=9;

						return localport;
					}catch (Throwable e) {
						// Signaling bind failures are always logged. For other modes, an "address
						// already in use" message is only a warning, because the next candidate
						// port is tried anyway.
						if(mode==0) {
							core.logException(3, "udp signaling bind", e);
						}
						else if (e.getMessage()==null || e.getMessage().indexOf("ddress already in us")<0) {
							core.logException(5, "udp bind", e);
						}
						else {
							logevent(5, "WARNING, udp port already used");
						}
					}

					// Drops a socket left over from a failed bind before the next candidate is
					// tried.
					try {
						if(socket!=null) socket.close();
					}catch  (Throwable e12){}
					socket=null;
					try {

						if(stop) break;

						// After 20 failed tries each further try pauses briefly, and the 40th try
						// also pauses 200 ms, so the bind loop does not spin.
						if(tryCount > 20) {
							sleep(0, 1);
							if(tryCount == 40) sleep(200);
						}

					}catch (Throwable e) {
						core.logException(3, "udp init sleep", e);
					}

				}catch (Throwable e) {
					return -1;
				}
			}

			// After 60 failed candidates, this static delay is set for all channels, and the error
			// is logged unless the core is stopping.
			PhoneCore.bindFailDelay=60000;

			if(core!=null && !core.stopping){
				logevent(0, "ERROR,udp cannot bind on "+PhoneCore.intToStr(prefportx)+" ("+PhoneCore.intToStr(stepcount)+")");
			}

			return -1;
		} catch (Throwable e) {}
		return -1;
	} 
	
	/**
	 * Sets stop and a pause time, closes the socket and marks the channel closed. Closing makes a
	 * receive that is blocked in run throw, and stop and closed then end the loop.
	 */
	public final void shutdown() {
		try {
			stop = true;
			pausetime=PhoneCore.now();
			closeSocket();
			socket=null;
			closed=true;
		}catch (Throwable e) {} 
	}

	/**
	 * Levels 0 and 1 always pass, and higher levels pass only up to core.logLevel. Errors are
	 * logged bare when logLevel is 5 or less; every other line gets a suffix with the port, the
	 * seconds since start and the connlast state. For example, at logLevel 6 a level 3 line ends
	 * "[udp localport: 19856 since: 12 ok]".
	 */
	final void logevent(int lvl,String sx)  {
		if(core == null) return;
		if(lvl>1 && lvl>core.logLevel) return;
		if(skipsendreceive) {
			if(lvl<2 && core.logLevel<=5){
				core.addLog(lvl,sx,true);
			}else{
				core.addLog(lvl, sx + " [udp localport: "+PhoneCore.intToStr(localport)+" since: "+PhoneCore.longToStr((PhoneCore.now()-startTime)/1000)+(connlast?" err":" ok")+"]",true);
			}
		}
		else {
			if(lvl<2 && core.logLevel<=5){
				core.addLog(lvl,sx,false);
			}else{
				core.addLog(lvl, sx + " [udp localport: "+PhoneCore.intToStr(localport)+" since: "+PhoneCore.longToStr((PhoneCore.now()-startTime)/1000)+(connlast?" err":" ok")+"]",false);
			}
		}	
	}

	/**
	 * A nonzero pausetime marks the channel paused, and it holds the moment the pause began. run
	 * drops what it receives while paused and stops receiving after 35 seconds.
	 */
	public final void setPause(boolean val)  {
		
		if(val) pausetime=PhoneCore.now();
		else pausetime=0;
	}



	/**
	 * Binds if needed, turns the text into bytes and sends them with no line attached. Exceptions
	 * are logged, stamped in core.lastSendErrorTime and reported through onNetworkError.
	 */
	public final boolean sendText(String targetHost,int iPort,String text) {

		try {
			if(closed) return false;
			if(socket==null || !bound) {
				bindport(localport);
			}

			byte[] iout=PhoneCore.strToBytes(text);
			return sendudp(targetHost,iPort,iout,iout.length,null);
		}catch (Throwable e) {
			core.logError(2, "udp send buff1 "+targetHost+":"+PhoneCore.intToStr(iPort), e);
			core.lastSendErrorTime=PhoneCore.now();
			core.onNetworkError(false);
		}

		return false;
	}
	
	
	/**
	 * Sends one datagram and returns whether it was handed to the socket or tunnel. It first
	 * repairs or rejects an invalid target. It then tries p2p encryption for RTP to the discovered
	 * peer, or forwards through the tunnel. Otherwise it sends on the socket encrypted, with the
	 * keyed header, or plain, and it may repeat media packets. A non-null line becomes this
	 * channel's ep.
	 */
	public final boolean sendudp(String targetHost,int iPort,byte[] inp_buff,int inp_buff_length,CallLine line)  {
		int stepcount=4;
		try {
			if(closed) return false;
			if(line!=null && ep!=line) {
				ep = line;
			}

			// An invalid target is a host that is null or shorter than 2 characters, or a port
			// outside 2..70000.
			if(targetHost==null || iPort<2 || iPort>70000 || targetHost.length()<2) {
				if(temporaryonhold) return false;

				// A remote audio port of 0 in the line's SDP means the call is on hold. This is
				// noted once, and later bad-target sends fail silently.
				if(iPort==0 && line!=null && line.sdp.content.indexOf("audio 0 RTP")>0) {
					temporaryonhold=true;
					logevent(5, "EVENT,no RTP send because remote port is set to 0 -call hold");
					return false;
				}

				// With no received source to fall back on, the send fails. It logs nothing while
				// the line is outside states 12..14.
				if(goodremoteport<=0) {
					if(targetHost==null) {
						logevent(2, "ERROR,null udp send address");
						return false;
					}
					if(ep!=null && (ep.state<12 || ep.state>=15)) {
						return false; // endpoint is not in a media state
					}
					if(line!=null && line.sdp!=null) {
						logevent(2, "ERROR,invalid udp send address "+targetHost+":"+PhoneCore.intToStr(iPort)+" "+line.sdp.info);
						return false;
					}
					logevent(2, "ERROR,invalid udp send address "+targetHost+":"+PhoneCore.intToStr(iPort));
					return false;
				}

				if(core.traceLevel>=5){
					logevent(5, "WARNING, udp target not set ("+targetHost+":"+PhoneCore.intToStr(iPort)+"). correcting to recv "+goodremotehost+":"+PhoneCore.intToStr(goodremoteport));
				}
				// Otherwise the packet goes to whoever last sent to this socket. Port 0 with a
				// last source of host H, port 4000 becomes a send to H:4000.
				iPort = goodremoteport;
				targetHost=goodremotehost;
			}
			else stepcount=1;

			int packetLength = 0;

			if(core.logLevel>=9) logevent(9, "EVENT, udp send to "+targetHost+":"+PhoneCore.intToStr(iPort)+" "+PhoneCore.intToStr(inp_buff_length) + " bytes" );

			// send to direct p2p endpoint
			if(PhoneCore.p2pEncryption>0 && iPort>9 && ep!=null && iPort==foundPublicPort && targetHost.equals(foundPublicHost) && foundPublicHost.length()>0 && PhoneCore.isRtpPacket(inp_buff,inp_buff_length) && this != core.bypassChannel) {
				stepcount=60011;
				packetLength = ep.encryptP2p(inp_buff, inp_buff_length);
			}

			// send through the tunnel
			if(packetLength <= 0
			&& core.tunnelMode>0 && core.tunnel!=null && mode<=4 && this != core.bypassChannel) {

				stepcount=60012;
				lastOkActivity=PhoneCore.now();

				return core.tunnel.send(15, inp_buff, inp_buff_length);
			}

			stepcount=2;
			// A bind that fails here leaves bound false, and the send returns false.
			if (socket==null || !bound) {
				bindport(localport);
			}

			stepcount=2;
			if(!bound) return false;
			stepcount=3;

			// remote host/port is changed so socket must be disconnected and reopened
			if(connected) {
				if(iPort!=remoteport || !remotehost.equals(targetHost)) {
					stepcount=5;
					try {
						connected=false;
						socket.close();
						socket=null;
						socket = new DatagramSocket(localport);
					} catch (Throwable e) {
						core.logException(5, "udp disconnect on send", e);
					}
				}
			}

			if(connectonSend && !connected && !connectAttempt) {
				stepcount=6;
				try {
					connectAttempt=true;
					socket.connect(core.resolve(targetHost), iPort);
					logevent(5, "EVENT, udp connected on send to "+targetHost+":"+PhoneCore.intToStr(iPort));
					connected=true;
				}catch (Throwable ec) {
					core.logException(3, "udp set connected on send", ec);
				}
			}

			// Remembers the target for the keepalives that run sends.
			if(lastvalidrecport!=iPort) {
				lastvalidrecport=iPort;
				lastvalidrecaddr=targetHost;
			}

			// Sends the ciphertext that encryptP2p left in the line's p2p buffer.
			if(packetLength > 0) {
				stepcount=6009;

				if (outpacket==null) {
					outpacket=new DatagramPacket(ep.p2pBuffer, packetLength, core.resolve(targetHost), iPort);
				} else {
					if(!outpacketHost.equals(targetHost)) {
						outpacketHost=targetHost;
						outpacket.setAddress(core.resolve(targetHost));
					}
					outpacket.setPort(iPort);
					outpacket.setData(ep.p2pBuffer, 0, packetLength);
					outpacket.setLength(packetLength);
				}

				stepcount=60010;
				socket.send(outpacket);

				lastOkActivity=PhoneCore.now();
			}

			else if(
					(core.encryptEnabled && core.encryptKey!=null && core.encryptKey.length>8 && inp_buff_length>0 && !core.isEncrypted(inp_buff,inp_buff_length) && this != core.bypassChannel)
					||
					(core.encryptHostMode>0 && core.encryptKey!=null && core.encryptKey.length>8 && inp_buff_length>0 && PhoneCore.encryptHost.length()>0 && PhoneCore.encryptHost.equals(targetHost) && !core.isEncrypted(inp_buff,inp_buff_length) && this != core.bypassChannel)
					) {
				stepcount=777;

				// The buffer gets payload plus 128 bytes but records payload plus 100, so it is
				// reused while new payloads are at least 28 bytes shorter than the one it was
				// sized for. After a 200-byte send it holds 328 and records 300; a 172-byte
				// payload reuses it, a 180-byte payload reallocates.
				if(bufftrans==null || bufftransLength<(inp_buff_length+128)) {
					bufftrans=new byte[inp_buff_length+128];
					bufftransLength=inp_buff_length+100;
				}
				packetLength = core.encrypt(inp_buff, inp_buff_length, bufftrans);

				if (outpacket==null) {
					outpacket=new DatagramPacket(bufftrans, packetLength, core.resolve(targetHost), iPort);
				} else {
					if(!outpacketHost.equals(targetHost)) {
						outpacketHost=targetHost;
						outpacket.setAddress(core.resolve(targetHost));
					}
					outpacket.setPort(iPort);
					outpacket.setData(bufftrans, 0, packetLength);
					outpacket.setLength(packetLength);
				}

				stepcount=8;	
				socket.send(outpacket);

				lastOkActivity=PhoneCore.now();

			}

			else if(PhoneCore.obfuscateUdp && core.tunnelMode<=0 && inp_buff_length>0 && !core.isObfuscated(inp_buff,inp_buff_length) && this != core.bypassChannel &&			    	
					!(inp_buff[0]==68 && inp_buff[1]==97 && inp_buff[2]==54 && inp_buff[3]==65) &&
					!((inp_buff[0]==46 || inp_buff[0]==core.obfsMarker) && inp_buff[2]==(inp_buff[1]^core.obfsKey1) && inp_buff[3]==(inp_buff[1]^core.obfsKey2) && inp_buff[4]==(inp_buff[1]^core.obfsKey3)
						&& inp_buff[5]==(inp_buff[1]^core.obfsKey4))
					){

				// obfuscate packet:
				stepcount=7;
				if(bufftrans==null || bufftransLength<(inp_buff_length+128)) {
					bufftrans=new byte[inp_buff_length+128];
					bufftransLength=inp_buff_length+100;
				}
				packetLength = core.obfuscate(bufftrans, 0, inp_buff, inp_buff_length, true);

				if (outpacket==null) {
					outpacket=new DatagramPacket(bufftrans, packetLength, core.resolve(targetHost), iPort);
				} else {
					if(!outpacketHost.equals(targetHost)) {
						outpacketHost=targetHost;
						outpacket.setAddress(core.resolve(targetHost));
					}
					outpacket.setPort(iPort);
					outpacket.setData(bufftrans, 0, packetLength);
					outpacket.setLength(packetLength);
				}

				stepcount=8;	
				socket.send(outpacket);

				lastOkActivity=PhoneCore.now();
			}

			else {
				// The plain path wraps the caller's array without copying. send completes before
				// returning, so the caller may reuse it afterwards.
				stepcount=9;
				if (outpacket==null) {
					outpacket=new DatagramPacket(inp_buff, inp_buff_length, core.resolve(targetHost), iPort);
				} else {
					if(!outpacketHost.equals(targetHost)) {
						outpacketHost=targetHost;
						outpacket.setAddress(core.resolve(targetHost));
					}
					outpacket.setPort(iPort);
					outpacket.setData(inp_buff, 0, inp_buff_length);
					outpacket.setLength(inp_buff_length);
				}

				stepcount=10;
				socket.send(outpacket);

				lastOkActivity=PhoneCore.now();
			}

			stepcount=10101;
			// Audio and video channels repeat each packet core.extraSendCount more times, except
			// within 60 seconds after core.extraSendBlockTime. A clock that went backwards also
			// lifts the block.
			if(core.extraSendCount>0 && (mode==1 || mode==3) && 
					(core.extraSendBlockTime==0 || PhoneCore.now()-core.extraSendBlockTime>60000 || PhoneCore.now()-core.extraSendBlockTime<0) && this != core.bypassChannel){
				stepcount=11;

				// resend the same packet extra times
				for(int ix64=0; ix64<core.extraSendCount; ix64++) {
					socket.send(outpacket);
				}

			}
			stepcount=10102;
			
			// Same local address probe as in bindport, but a valid cached address is kept for the
			// first two probes.
			if(publicHasCheckCount<core.maxLocalAddressChecks && core.localAddress.length()<3 && this != core.bypassChannel) {
				try {
					publicHasCheckCount++;
					if(localaddress.length()>0 && publicHasCheckCount<=2 && core.isValidIp(localaddress)) {
						// leave it unchanged
					}else {
						localaddress=core.localAddrToStr(socket.getLocalAddress());
					}	
					if(localaddress.length()>3 && localaddress.charAt(0)!='0' &&
							!localaddress.equals("127.0.0.1") &&
							core.isValidIp(localaddress)) {
						core.localAddress=localaddress;
						core.localAddressLast=core.localAddress;
						core.addressFound(localaddress);
						logevent(3, "EVENT,udplocaladdress(2) is " + core.localAddress);
					}
				}catch (Throwable e) {}
			}
			
			// Each successful send cancels one earlier reinit and disarms any pending one.
			if(mizudroidunreachabletimeReinitCount>0) mizudroidunreachabletimeReinitCount--;
			mizudroidunreachabletime=0;	
			return true;
		} catch (Throwable e) {
			String errorstr="";
			if(e.getMessage()!=null) errorstr=(e.getMessage());
			if(core.getState()==2 && core.isIdle())
				core.addLog(5, "EVENT,(ctch) udp cannot send in idle ("+PhoneCore.intToStr(stepcount)+") "+targetHost+":"+PhoneCore.intToStr(iPort)+" "+errorstr, false);
			else
				core.logError(5, "udp send buff5 ("+PhoneCore.intToStr(stepcount)+") "+targetHost+":"+PhoneCore.intToStr(iPort)+"", e);
			core.lastSendErrorTime=PhoneCore.now();
			if(core.lastSendErrorLogTime==0 || PhoneCore.now()-core.lastSendErrorLogTime>2000){
				core.logError(2, "udp send buff "+targetHost+":"+PhoneCore.intToStr(iPort)+"", e);
				core.lastSendErrorLogTime=PhoneCore.now();
				// On a "not permitted" error, reinit is armed unless the core is idle in state 2.
				// It also needs one of these: no earlier reinit, count below 1, a busy core before
				// the last reinit and now, over an hour since the last reinit, fewer than 5
				// reinits and over 10 minutes, or fewer than 3 and over a minute. For example, 4
				// reinits with the last 20 minutes ago qualifies; at 5 minutes ago only the
				// earlier tests could.
				if(mizudroidunreachabletime == 0 && errorstr.indexOf("peration not permitte")>0) {
					core.notPermittedTime=PhoneCore.now();
					if((core.getState()!=2 || !core.isIdle()) && (mizudroidunreachabletimeLastReinit==0 || mizudroidunreachabletimeReinitCount<1 || 
							((!wasnotWorkingLongAgo && !core.isIdle()) || ((PhoneCore.now()-mizudroidunreachabletimeLastReinit)>3600000) || (mizudroidunreachabletimeReinitCount<5 && (PhoneCore.now()-mizudroidunreachabletimeLastReinit)>(10l*60l*1000l)) || (mizudroidunreachabletimeReinitCount<3 && (PhoneCore.now()-mizudroidunreachabletimeLastReinit)>(60l*1000l))))) {
						mizudroidunreachabletime=PhoneCore.now();
					}
				}else if(errorstr.indexOf("cess deni")>0) {
					// Records that the system refused UDP access, for the core to act on.
					core.udpAccessDenied=true;
				}else{
					if(core.lastSendErrorLogTime==0 || PhoneCore.now()-core.lastSendErrorLogTime>30000) {
						if(errorstr.indexOf("etwork is unreachable")>0) {
							logevent(1, "ERROR,No network connection");
							if(core.noNetwork<=0) core.noNetwork=1;
						}
					}
				}
				core.onNetworkError(false);
			}
			
		}

		return false;	
	} 
	

	/**
	 * Binds only to exactly prefportx, with a single attempt. It returns the port, prefportx
	 * itself when that is not positive, or 0 on failure. Unlike bindport, it sets no traffic class
	 * or buffer sizes and does not check doNotReinit before starting the thread.
	 */
	public  final int bindport2(int prefportx) {
		int stepcount=4;
		try {
			if(localport>0 && bound && !stop ) {		// pause is cleared			
				logevent(3, "EVENT,udp unpausing strict on port "+PhoneCore.intToStr(localport));
				setPause(false);
				return localport;
			}	

			if(prefportx<=0) return prefportx;

			desiredport=prefportx;
		} catch (Throwable e) {
			return 0;
		}
		try {
			int tryCount=0;
			for(int r=0; r<2 && tryCount<1 && !stop; r++)
			{
				try {
					tryCount++;
					if (stop) break;
					logevent(3, "EVENT,udp strict bind to port "+PhoneCore.intToStr(prefportx)+" ("+PhoneCore.intToStr(r)+")");
					stepcount=5;
					socket = new DatagramSocket(prefportx);
					stepcount=6;
					if(connectonInit) {
						if(!connectAttempt && remoteport>0) {
							try {
								connectAttempt=true;
								stepcount=7;
								socket.connect(core.resolve(remotehost), remoteport);
								logevent(5, "EVENT, udp connected on initb to "+remotehost+":"+PhoneCore.intToStr(remoteport));
								if(publicHasCheckCount<core.maxLocalAddressChecks && core.localAddress.length()<3) {
									try {
										publicHasCheckCount++;
										// A valid cached address is kept for the first two probes,
										// and later probes read it from the connected socket.
										if(localaddress.length()>0 && publicHasCheckCount<=2 && core.isValidIp(localaddress)) {
											// leave it unchanged

										}else {
											localaddress=core.localAddrToStr(socket.getLocalAddress());
										}	
										if(localaddress.length()>3 && localaddress.charAt(0)!='0' &&
												!localaddress.equals("127.0.0.1") &&
												core.isValidIp(localaddress)) {
											core.localAddress=localaddress;
											core.localAddressLast=core.localAddress;
											core.addressFound(localaddress);
											logevent(3, "EVENT,udplocaladdress(7) is " + core.localAddress);
										}
									}catch (Throwable e) {}
								}
								connected=true;
							}catch (Throwable ec) {
								core.logException(3, "udp set connectedb", ec);
							}
						}
					}

					try{
						if(core.socketTimeout>0)
							socket.setSoTimeout(core.socketTimeout);
					}catch (Throwable e) {
						core.logException(5, "udp set timeout", e);
					};

					localport=prefportx;
					bound=true;
					if(localport>0)
					{
						stepcount=8;
						setPause(false);
						start();
					}
					return localport;
				}catch (Throwable e) {
					core.logError(3, "udp strict bind ("+PhoneCore.intToStr(stepcount)+")", e);
				}
			}

			logevent(0, "ERROR,udp cannot strict bind on "+PhoneCore.intToStr(prefportx));
		} catch (Throwable e) {}


		return 0;
	}



	/**
	 * The route counts as alive when stun returned the same public address at least twice for this
	 * local port and something was sent within the last 59 seconds. It also counts as alive when a
	 * tunnel is up and a public stun port is known.
	 */
	public final boolean isRouteAlive() {
	
		if(stunWorkingCount>1 && stunWorkingPort > 7 && stunWorkingLocalPort==localport && stunWorkingIp.length()>0 && (PhoneCore.now()-lastOkActivity)<59000) return true;
	
		if(core.tunnelMode>0 && core.tunnel!=null && core.stunPublicPort>6) return true;
		
		return false;
	}
	
	/**
	 * Prefers the cached address, then the socket's bound address, then core.getLocalIp(true).
	 * Invalid addresses and exceptions fall through to the next choice.
	 */
	final String getlocaladdress() {

		try {
			if(localaddress.length()>0 && core.isValidIp(localaddress)) return localaddress;
			else if(socket!=null) {
				String addr = core.localAddrToStr(socket.getLocalAddress());
				if(core.isValidIp(addr)) return addr;
			}
		}catch (Throwable e) {}
		return core.getLocalIp(true);
	}

	@Override
	public final void run() {

		// stepcount and errstep record how far the loop got, for the error and fatal log lines.
		int stepcount=1;
		int errstep=0;
		try {
			if(stop) return;

			core.threadStarted("TUDP");

			startTime=PhoneCore.now();


			// Audio and video channels report their state only once traffic shows it; other modes
			// report active at once.
			if(mode!=1 && mode!=3) {
				connectiontracker=2;
				core.setConnectionActive("udp111");
			}

			CrashHandler.install();


			int     p = 0;

			stepcount=2;


			// Receives use up to 3600 bytes of a 3800-byte array. The decoded output goes to a
			// second array of the same size.
			byte[] buffrecv=new byte[3800];
			byte[] buffread=new byte[3800];

			DatagramPacket packet = new DatagramPacket(buffrecv, 3700);

			stepcount=3;
			connlast=false;

			boolean paused=false;	// pause already reported
			boolean hadError=false;	// last loop ended with an error

			while(!stop && !closed)
			{
				try {
					// A lost socket is rebound to desiredport after a one-second wait, and then
					// the loop starts over.
					if(!bound) {
						stepcount=4;
						PhoneCore.sleepMs(1000);
						bindport(desiredport);
						stepcount=4;
						continue;
					}


					// reinit clears the armed time, so each arming causes at most one reinit.
					// Armings older than 60 seconds are ignored.
					if(mizudroidunreachabletime!=0 && PhoneCore.now()-mizudroidunreachabletime<60000){
						reinit();
					}


					// Keepalives run only without a tunnel, with a positive interval, a known send
					// target and a stun address confirmed twice. They fire after 2 intervals
					// without sends, or after 1 interval without sends or receives. With a 20000
					// ms interval: 41 s silent sends; 25 s since the last send and receive sends;
					// 25 s since the last send with a packet 5 s ago waits.
					if(lastOkActivity!=0 && core.tunnelMode<=0 && core.tunnel==null &&
							core.keepAliveIval > 0 && lastvalidrecport > 6 && stunWorkingCount > 1 && stunWorkingPort > 7) {
						if(PhoneCore.now()-lastOkActivity>(core.keepAliveIval*2) || (PhoneCore.now()-lastOkActivity>core.keepAliveIval && PhoneCore.now()-lastPacketTime>core.keepAliveIval)) {
							// no traffic for a long time: send a keepalive
							boolean sendkeepalive=true;
							// For transport modes up to 2, network info is refreshed and no
							// keepalive is sent while the core is idle.
							if(core.transportMode<=2) {
							
								PhoneCore.refreshNetworkInfo();
								
								sendkeepalive=!core.isIdle();
							}
							if (sendkeepalive) {
								stepcount=5;
								// Stamping first restarts the keepalive timer, so a failed send is
								// not retried on every iteration.
								lastOkActivity=PhoneCore.now();
								byte[] dat=PhoneCore.strToBytes("\r\n\r\n");
								socket.send(new DatagramPacket(dat, dat.length, InetAddress.getByName(lastvalidrecaddr), lastvalidrecport));
								stepcount=5;
							}
						}
					}

					// The first paused iteration reports idle. For the first 35 seconds paused
					// packets are still received and dropped; after that the loop just sleeps 100
					// ms per iteration. A clock that went backwards also counts as past 35
					// seconds.
					if(pausetime!=0) {
						if(!paused) {
							stepcount=7;
							paused=true;
							if(connectiontracker!=1) {
								connectiontracker=1;
								core.setConnectionIdle("udp11");
							}
						}
						else stepcount=6;
						if(PhoneCore.now()-pausetime>35000 || PhoneCore.now()-pausetime<0) {
							PhoneCore.sleepMs(100);			
							continue;
						}
					}
					else
					{
						// On resume, active is reported again, except for media channels that have
						// not reported any state yet.
						if(paused) {
							stepcount=8;
							paused=false;
							if(connectiontracker!=2 && connectiontracker!=0) {
								connectiontracker=2;
								core.setConnectionActive("udp12");
							}
						}
					}

					stepcount=9;

					// receive shrinks the packet length to what arrived, and path discovery swaps
					// in its own reply arrays. So the buffer and the full 3600-byte length are
					// restored before each receive.
					packet.setData(buffrecv, 0, 3600);
					packet.setLength(3600);

					lastPacketReceiveTime=PhoneCore.now();

					stepcount=10;
					socket.receive(packet);

					stepcount=11;

					if(core.logLevel>5 && (mode==0 && packet.getLength()>0)) logevent(6, "EVENT,signaling packet received "+PhoneCore.intToStr(packet.getLength()));

					// Datagrams that arrive while paused are discarded. Audio channels count them
					// in core.skippedPackets only when that counter is already positive and the
					// packet is longer than 11 bytes.
					if(pausetime!=0) {
						stepcount=12;
						if(core.logLevel>=6) logevent(6, "EVENT,skipping incoming packet on pause");
						if(mode==1 && core.skippedPackets>0 && packet.getLength()>11) {
							core.skippedPackets++;
						}
						continue;
					}

					// Drops every sleepcntMax-th packet and then picks a new period from 2 to 20.
					// With a period of 5, the 5th packet is dropped.
					if(core.simulatePacketLoss) {
						// randomly drop incoming packets
						stepcount=13;
						sleepcnt++;
						if(sleepcntMax <=0) sleepcntMax = core.random( 2, 20 );
						if(sleepcnt%sleepcntMax == 0){
							sleepcntMax = core.random( 2, 20 );
							continue;
						}	
					}

					// An empty datagram is skipped after a short sleep, which is longer in
					// power-save mode and shorter with fastPoll.
					if(packet.getLength()<=0){
						stepcount=14;
						if(core.logLevel>5)
							logevent(5, "WARNING,emtpy udp packet received");
						if(core.isPowerSave()) {
							if(core.fastPoll) sleep(70);
							else sleep(150);
						}else{
							if(core.fastPoll) sleep(0, 1);
							else sleep(5);
						}
						continue;
					}

					recCount++;

					lastPacketTime=PhoneCore.now();

					core.rawBytesReceived+=packet.getLength();

					if(mizudroidunreachabletime!=0) mizudroidunreachabletime=0;

					boolean udplog=false;
					// Counting starts at 1, so logLevel 4 logs packets 1 to 4, logLevel 5 and up
					// logs packets 1 to 9, and logLevel 9 logs every packet.
					if(core.logLevel>3 && recCount<5) udplog=true;
					if(core.logLevel>=5 && recCount<10) udplog=true;
					if(core.logLevel>=9) udplog=true;

					String packlen = PhoneCore.intToStr(packet.getLength());


					if( udplog )

					{
						stepcount=15;
						if(recCount==0) logevent(5, "EVENT,first udp packet received to "+ modestr() +" port "+ PhoneCore.intToStr(localport) +" from "+ core.addrToStr(packet.getAddress())+":"+ PhoneCore.intToStr(packet.getPort()) +". length is "+ packlen);
						else logevent(5, "EVENT,udp packet "+ PhoneCore.intToStr(recCount) +" received to "+ modestr() +" port "+ PhoneCore.intToStr(localport) +" from " + core.addrToStr(packet.getAddress())  +":"+ PhoneCore.intToStr(packet.getPort()) + ". length is "+ packlen);
						hadError=false;
					}
					else
					{
						if(hadError && core.logLevel>3) {
							logevent(5, "EVENT,udp resumed after error "+ PhoneCore.intToStr(recCount) +" received to "+ modestr() +" port "+ PhoneCore.intToStr(localport) +" from "+ core.addrToStr(packet.getAddress())  +":"+ PhoneCore.intToStr(packet.getPort()) + ". length is "+ packlen);
							hadError=false;
						}
					}
					// Datagrams over 2550 bytes are only logged and dropped.
					if(packet.getLength()<=2550){
						connlast = false;
						if(PhoneCore.storeLocalAddress) {
							if(core.localAddressDetected.length()<=0)
							{
								try {
									if(localaddress.length()>0 && core.isValidIp(localaddress)) {
										// leave it unchanged

									}else {
										localaddress=core.localAddrToStr(socket.getLocalAddress());
									}
									if(core.isValidIp(localaddress)) core.localAddressDetected=localaddress;
								}catch (Throwable e) {}
							}
						}

						// Same probe as in sendudp, but a valid cached address is kept for the
						// first three probes. The result is not copied to localAddressLast here.
						if(publicHasCheckCount<core.maxLocalAddressChecks && core.localAddress.length()<3) {
							try {
								publicHasCheckCount++;
								if(localaddress.length()>0 && publicHasCheckCount<=3 && core.isValidIp(localaddress)) {
									// leave it unchanged
								}else {
									try {
										localaddress=core.localAddrToStr(socket.getLocalAddress());
									}catch (Throwable e) {}
								}	
								if(localaddress.length()>3 && localaddress.charAt(0)!='0' &&
										!localaddress.equals("127.0.0.1") &&
										core.isValidIp(localaddress)) {
									core.localAddress=localaddress;
									core.addressFound(localaddress);
									logevent(3, "EVENT,udplocaladdress(3) is " + core.localAddress);
								}
							}catch (Throwable e) {}
						}

						stepcount=17;
						String recaddr=core.addrToStr(packet.getAddress());
						if(PhoneCore.p2pEncryption>0 && mode==1 && ep!=null && packet.getPort()==foundPublicPort && foundPublicPort>9  && recaddr.equals(foundPublicHost) && foundPublicHost.length()>0) {
							stepcount=18;
							p=ep.decryptP2p(packet.getData(), packet.getLength(), buffread);
							if(p<=0) {
								stepcount=19;
								if(core.logLevel>=9) logevent(8, "WARNING,xxxxx p2p ep cannot decrypt from "+recaddr+":"+PhoneCore.intToStr(packet.getPort()));
								p=packet.getLength();
								System.arraycopy(packet.getData(), 0, buffread, 0, packet.getLength());
							}
						}

						else if(core.tunnelMode>0 && core.tunnel!=null && recaddr.equals("127.0.0.1")) {
							stepcount=20;
							p=packet.getLength();
							System.arraycopy(packet.getData(), 0, buffread, 0, packet.getLength());
							
						}
						else if(core.encryptEnabled && core.encryptKey!=null && core.encryptKey.length>8 && core.isEncrypted(packet.getData(),packet.getLength())) {
							stepcount=21;
							p=core.decrypt(packet.getData(),packet.getLength(),buffread);
						}

						else if(core.encryptHostMode>0 && core.encryptKey!=null && core.encryptKey.length>8 && core.isEncrypted(packet.getData(),packet.getLength())) {
							stepcount=21555;
							p=core.decrypt(packet.getData(),packet.getLength(),buffread);
						}

						else if(core.tunnelMode>0 && core.tunnel!=null) {
							stepcount=22;
							p=packet.getLength();
							System.arraycopy(packet.getData(), 0, buffread, 0, packet.getLength());
						}

						else {
							stepcount=23;
							p=core.deobfuscate(buffread, 0, packet.getData(), packet.getLength());
						}

						if(p<=0) {
							if(core.logLevel>=5)
								logevent(5, "WARNING,decoded packet is empty");
							continue;
						}

						// From here on the packet counts as valid traffic, so the core's receive
						// time is refreshed and any no-network state is cleared.
						PhoneCore.decodedBytesReceived+=p;

						core.lastReceiveTime=PhoneCore.now();
						core.noNetwork=0;
						stepcount=24;

						// A payload over 15 bytes starting with this seven-byte pattern is treated
						// as a stun answer. It is consumed here and never dispatched, and on
						// non-media channels it is discarded.
						if(p>15 && (buffread[0]==82 && buffread[1]==97 && buffread[2]==100 && buffread[3]==100 && buffread[4]==114 && buffread[5]==32 && buffread[6]==102)) {
							// stun answers are only processed on media sockets
							if(mode!=1 && mode!=3) continue;
							stepcount=25;
							if(core.logLevel>=6) logevent(6, "EVENT, stun answer rec");

							String recin=PhoneCore.bytesToStr(buffread,0,p);
							int stx1=recin.indexOf(" is ");
							// Accepted only within 8 seconds of the last stun request, from a
							// responder not yet counted. The text after " is " is parsed as host
							// before ':' and port between ':' and ';', so "H:40000;..." gives host
							// H and port 40000. A missing ':' or ';' throws, which the loop's
							// catch handles.
							if(stx1>0 && stuntlastcontacttime!=0 && PhoneCore.now()-stuntlastcontacttime<8000
									&& stunnotworkingvalues.indexOf(","+recaddr+",")<0) {
								stepcount=26;
								String stunAnswer=recin.substring(stx1+4);
								String stunHost=stunAnswer.substring(0,stunAnswer.indexOf(":")).trim();
								int stunPort=PhoneCore.strToInt(stunAnswer.substring(stunAnswer.indexOf(":")+1,stunAnswer.indexOf(";")).trim(),0) ;
								if(stunPort>0 && stunHost.length()>3 && stunHost.charAt(0)!='0' &&
										!stunHost.equals("127.0.0.1") && !stunHost.equals("0.0.0.0") && 
										core.isValidIp(stunHost))
								{
									stunnotworkingvalues=stunnotworkingvalues+recaddr+",";
									// The first answer sets the public address for this socket and
									// the core. A matching later answer brings the count to 2,
									// which enables keepalives and isRouteAlive. A conflicting
									// answer sets -100 and marks stun unusable, so 102 more
									// matching answers would be needed to reach 2.
									if(stunWorkingCount==0) {
										stepcount=27;
										if(core.logLevel>=5) logevent(5, "EVENT, rtp stun first answer "+stunHost+":"+PhoneCore.intToStr(stunPort));
										stunWorkingIp=stunHost;
										stunWorkingPort=stunPort;
										core.stunPublicHost=stunHost;
										core.stunPublicPort=stunPort;
										core.publicHost=stunHost;						
										core.publicPort=stunPort;
										stunWorkingCount++;
										core.addressFound(stunHost);

									}else if(stunPort==stunWorkingPort && stunHost.equals(stunWorkingIp)) {
										stunWorkingCount++;
										if(core.logLevel>=5) logevent(5, "EVENT, rtp stun public address found as "+stunHost+":"+PhoneCore.intToStr(stunPort));
										core.addressFound(stunHost+":"+PhoneCore.intToStr(stunPort));
									}else {
										if(core.logLevel>=5) logevent(5, "EVENT, rtp stun public address is not stable");
										stunWorkingCount=-100;
										core.stunUsable=0;	
									}
								}
							}
							continue;
						}


						// The sender becomes the fallback target that sendudp uses for invalid
						// destinations.
						if(goodremoteport!=packet.getPort()) {
							stepcount=24655;
							if(core.logLevel>=5) logevent(5, goodremoteport<=0?("EVENT, udp start rec from "+recaddr+":"+PhoneCore.intToStr(packet.getPort()) + " ("+PhoneCore.intToStr(p)+")"):("EVENT, udp peer changed from  "+goodremotehost+":"+PhoneCore.intToStr(goodremoteport)+" to "+recaddr+":"+PhoneCore.intToStr(packet.getPort()) + " ("+PhoneCore.intToStr(p)+")"));
							goodremoteport=packet.getPort();
							goodremotehost=recaddr;
						}

						// p2p path discovery on audio channels: a fixed four-byte prefix, a type
						// byte at index 4 (48 to 51 map to types 0 to 3) and a fixed byte at index
						// 5. The id is the text from index 6 up to the first comma. Replies go
						// back to the sender, because the received packet still holds its address
						// and port.
						if(PhoneCore.pathDiscoveryState>0 && p>6 && ep!=null && mode==1 && (buffread[0]==73 && buffread[1]==73 && buffread[2]==67 && buffread[3]==44 && (buffread[4]==48 || buffread[4]==49 || buffread[4]==50 || buffread[4]==51) && buffread[5]==44)) {
							stepcount=30;
							int iicreceived = -1;
							if(buffread[4]==48) iicreceived=0;
							else if(buffread[4]==49) iicreceived=1;
							else if(buffread[4]==50) iicreceived=2;
							else if(buffread[4]==51) iicreceived=3;
							if(PhoneCore.pathDiscoveryState==1) PhoneCore.pathDiscoveryState=2;
							String iicstx = PhoneCore.bytesToStr(buffread, 6, p-6);

							String iic1=core.beforeSeparator(iicstx, ",", false).trim();
							int idfound=PhoneCore.toInt(iic1);
							stepcount=31;

							// only accepted from a peer which is not the server, before the path is found
							int iictype = -1;
							// The type is acted on only when the id is positive, the sender is not
							// a server address and no path is found yet. Otherwise iictype stays
							// -1 and the packet is consumed.
							if(idfound<=0) {
								if(core.logLevel>=4) logevent(4, "EVENT, wrong id received for p2p path discovery");
							}
							else if(core.isServerAddress(recaddr)) {
								if(core.logLevel>=4) logevent(4, "EVENT, p2p path discovery rec from server ip");
							}
							else if(!ep.p2pPathFound) {
								iictype=iicreceived;
							}

							// The local id is drawn once per line from 67000..999999 on first use.
							// Type 1 and 3 messages must echo it.
							if(ep.pathId<=0){
								ep.pathId=core.random(67000,999999);
							}
							// Type 0 carries the peer's id. Unless it conflicts with a known
							// remote id or equals our own, it is stored as peerPathId and echoed
							// back as type 1.
							if(iictype==0) {
								stepcount=32;
								if(ep.remotePathId>0 && ep.remotePathId!=idfound) {
									if(core.logLevel>=4) logevent(4, "EVENT, wrong id c for p2p path discovery "+PhoneCore.intToStr(ep.remotePathId)+" "+PhoneCore.intToStr(ep.pathId));
								}else if(ep.pathId==idfound) {
									if(core.logLevel>=4) logevent(4, "EVENT, wrong id d for p2p path discovery "+PhoneCore.intToStr(idfound)+" "+PhoneCore.intToStr(ep.pathId));
								}else {
									stepcount=33;
									ep.peerPathId=idfound;
									String iicset="IIC,1,"+PhoneCore.intToStr(idfound)+",";
									byte[] ddd=PhoneCore.strToBytes(iicset);
									packet.setData(ddd, 0, ddd.length);
									packet.setLength(ddd.length);

									socket.send(packet);
								}
							}
							else if(iictype==1) {
								// Type 1 echoing our id is answered with type 2 carrying our id. A
								// second copy is sent without a tunnel, or with one when
								// core.random(0,100) is above 30.
								if(idfound==ep.pathId) {
									stepcount=34;
									String iicset="IIC,2,"+PhoneCore.intToStr(ep.pathId)+",";
									byte[] ddd=PhoneCore.strToBytes(iicset);
									packet.setData(ddd, 0, ddd.length);
									packet.setLength(ddd.length);

									socket.send(packet); 
									if(core.tunnelMode<=0 || (core.random(0, 100)>30)) {
										byte[] dddb=PhoneCore.strToBytes(iicset);
										packet.setData(dddb, 0, dddb.length);
										packet.setLength(dddb.length);
										socket.send(packet);
									}

									if(core.logLevel>=4) logevent(4, "EVENT, p2p rtp path found tmp a "+packet.getAddress()+" "+PhoneCore.intToStr(packet.getPort()));
								}else {
									if(core.logLevel>=4) logevent(4, "EVENT, wrong id a for p2p path discovery "+PhoneCore.intToStr(idfound)+" "+PhoneCore.intToStr(ep.pathId));
								}
							}
							else if(iictype==2){
								// Type 2 must carry the id stored from type 0. Then the sender
								// becomes the direct route, relay use is cleared and type 3 is
								// sent: 3 times without a tunnel, and with one 1 or 2 times plus 1
								// when the random draw exceeds 50.
								if(ep.remotePathId>0 && ep.remotePathId!=idfound) {
									if(core.logLevel>=4) logevent(4, "EVENT, wrong id e for p2p path discovery "+PhoneCore.intToStr(ep.remotePathId)+" "+PhoneCore.intToStr(ep.pathId));
								}else if(ep.pathId==idfound) {
									if(core.logLevel>=4) logevent(4, "EVENT, wrong id f for p2p path discovery "+PhoneCore.intToStr(idfound)+" "+PhoneCore.intToStr(ep.pathId));
								}else if(idfound!=ep.peerPathId) {
									if(core.logLevel>=4) logevent(4, "EVENT, wrong id b for p2p path discovery "+PhoneCore.intToStr(idfound)+" "+PhoneCore.intToStr(ep.peerPathId));
								}else {
									stepcount=35;
									core.p2pActive=true;
									ep.p2pPathFound=true;
									foundPublicHost=recaddr;
									foundPublicPort=packet.getPort();
									ep.relayHost="";
									ep.relayPort=0;
									ep.directHost=foundPublicHost;
									ep.directPort=foundPublicPort;
								
									String iicset="IIC,3,"+PhoneCore.intToStr(idfound)+",";
									int numtimes;
									if(core.tunnelMode>0 && core.random(0, 100)<=30) {
										numtimes=1;
									}
									else numtimes=2;
									if(core.tunnelMode<=0 || core.random(0, 100)>50) {
										numtimes++;
									}

									stepcount=36;
									for(int kkk=0; kkk<numtimes; kkk++) {
										byte[] ddd=PhoneCore.strToBytes(iicset);
										packet.setData(ddd, 0, ddd.length);
										packet.setLength(ddd.length);
										socket.send(packet);
									}
									if(core.logLevel>=4) logevent(4, "EVENT, p2p rtp path final found b "+foundPublicHost+" "+PhoneCore.intToStr(foundPublicPort));
								}
							}
							else if(iictype==3){
								// Type 3 echoing our id completes discovery on this side, with the
								// sender as the direct route.
								if(idfound==ep.pathId) {
									stepcount=37;
									core.p2pActive=true;
									ep.p2pPathFound=true;
									foundPublicHost=recaddr;
									foundPublicPort=packet.getPort();
									ep.relayHost="";
									ep.relayPort=0;
									ep.directHost=foundPublicHost;
									ep.directPort=foundPublicPort;
									if(core.logLevel>=4) logevent(4, "EVENT, p2p rtp path final found j "+foundPublicHost+" "+PhoneCore.intToStr(foundPublicPort));
								}
								else{
									if(core.logLevel>=4) logevent(4, "EVENT, wrong id j for p2p path discovery "+PhoneCore.intToStr(idfound)+" "+PhoneCore.intToStr(ep.pathId));
								}
							}
							continue;
						}
						
						stepcount=38;
									
						// State reports: RTP on a line in states 12..14 without a tunnel means
						// media. rtcp means idle. Signaling and tunnel-server channels follow the
						// core's idle state, and the tunnel media modes report idle, media or
						// active to match whether the core is idle or busy.
						if(connectiontracker<3 && (mode==1 || mode==3) && ep!=null && ep.state>=12 && ep.state<15
								&& core.tunnelState==0 && PhoneCore.isRtpPacket(buffread,p)) {
							connectiontracker=3;
							if(mode==1) core.setConnectionMedia("udp1");
							else core.setConnectionVideo("udp111");
						}
						else if(connectiontracker!=1 && mode==2) {
							connectiontracker=1;
							core.setConnectionIdle("udp81");
						}
						else if(connectiontracker!=1 && (mode==0 || mode==6) && core.isIdle()) {
							connectiontracker=1;
							core.setConnectionIdle("udp2");
						}
						else if(connectiontracker==1 && (mode==0 || mode==6) && !core.isIdle() && !core.isBusy() && core.tunnelState==0) {
							connectiontracker=2;
							core.setConnectionActive("udp3");
						}
						else if(connectiontracker!=1 && (mode==7 || mode==8 || mode==13) && core.isIdle()) {
							connectiontracker=1;
							core.setConnectionIdle("udp5");
						}
						else if(connectiontracker!=3 && p>11 && (mode==7 || mode==8 || mode==13) && core.isBusy()) {
							connectiontracker=3;
							core.setConnectionMedia("udp6");
						}
						else if(connectiontracker!=2 && (mode==7 || mode==8 || mode==13) && !core.isIdle() && !core.isBusy()) {
							connectiontracker=2;
							core.setConnectionActive("udp7");
						}
								

						if(mode==1 && ep!=null) {
							// A 4-byte packet matching the fixed pattern, or a long packet with
							// bytes 12..18 all zero before any RTP has been counted, is not passed
							// to onRtp. It is answered with a short line break, and replies stop
							// once core.stunReplyCount passes 99000.
							if(!((p < 5) && (p > 3) && (buffread[0] == 13) && (buffread[1] == 10) && (buffread[2] == 13) && (buffread[3] == 10)) && !((p > 20) && (ep.rtpReceived < 1) && ((buffread[12] == 0) && (buffread[13] == 0) && (buffread[14] == 0) && (buffread[15] == 0) && (buffread[16] == 0) && (buffread[17] == 0) && (buffread[18] == 0))))
							{
								ep.onRtp(recaddr , packet.getPort(), buffread, p);
							}else if(core.stunReplyCount <= 99000L)
							{
								core.stunReplyCount += 1L;
								sendText(recaddr, packet.getPort(), "\r\n");
							}
						}
						else if(mode==3 && ep!=null) {
							ep.onVideoRtp(recaddr , packet.getPort(), buffread, p);
						}
						else if(mode==4 && ep!=null) {
							// Relay mode creates one RtspHandler per channel on first use and
							// feeds it every decoded packet.
							if(relayHandler==null) relayHandler=new RtspHandler(core, ep);
							relayHandler.handleBytes(this, buffread, p);
						}
						else if(mode==2) {
							// rtcp packets are not processed
						}
						else if(mode==0 && sipHandler!=null) {
							// Signaling receipt also refreshes the core's signaling and server
							// timestamps before the session parses the packet.
							core.signalingReceived=true;
							core.lastSignalingTime=PhoneCore.now();
							core.lastServerTime=PhoneCore.now();
							sipHandler.onPacket(recaddr, packet.getPort(), buffread, p, localport);
						}
						else if(mode==6 && core.tunnel!=null) {
							core.tunnel.onServerPacket(recaddr, packet.getPort(), buffread, p, localport, null);
						}

						else if(mode==7 && core.tunnel!=null) {
							core.tunnel.onMediaPacket(this, buffread, p, null, 1);
						}

						else if(mode==8 && core.tunnel!=null && PhoneCore.tunnelMultiMedia) {
							core.tunnel.onMediaPacket(this, buffread, p, null, 2);
						}

						else if(mode==9 && core.tunnel!=null && PhoneCore.tunnelMultiMedia) {
							core.tunnel.onMediaPacket(this, buffread, p, null, 3);
						}
						else if(mode==10 && core.tunnel!=null && PhoneCore.tunnelMultiMedia) {
							core.tunnel.onMediaPacket(this, buffread, p, null, 4);
						}

						else if(mode==11 && core.tunnel!=null && PhoneCore.tunnelMultiMedia) {
							core.tunnel.onMediaPacket(this, buffread, p, null, 5);
						}

						else if(mode==12 && core.tunnel!=null && PhoneCore.tunnelMultiMedia) {
							core.tunnel.onMediaPacket(this, buffread, p, null, 6);
						}
						else if(mode==13 && core.tunnel!=null) {
							core.signalingReceived=true;
						}

						else if(mode==5) {
							String ll = PhoneCore.bytesToStr(buffread, 0, p);
							// A comma is appended so that getBetween finds a terminator after the
							// last field. The update needs an "r:" prefix, r equal to core.llcaId,
							// and f, s and t each in 0..2; a missing field reads as -1 and fails.
							String lastllcaSection = core.decodeLlca(ll,PhoneCore.llcaKey)+",";
							if(lastllcaSection.length()>1 && lastllcaSection.charAt(0)=='r' && lastllcaSection.charAt(1)==':') {
								int rx=PhoneCore.strToInt(core.getBetween(lastllcaSection, "r:", ",", false),-1);
								int fx=PhoneCore.strToInt(core.getBetween(lastllcaSection, "f:", ",", false),-1);
								int sx=PhoneCore.strToInt(core.getBetween(lastllcaSection, "s:", ",", false),-1);
								int tx=PhoneCore.strToInt(core.getBetween(lastllcaSection, "t:", ",", false),-1);
								if(rx==core.llcaId && fx>=0 && fx<=2 && sx>=0 && sx<=2 && tx>=0 && tx<=2)
								{
									logevent(7, "EVENT,valid llca0 "+lastllcaSection);
									
									core.llcaF = fx;
									core.llcaS = sx;
									core.llcaT = tx;
								}else {
									logevent(6, "EVENT,invalid llca1 "+lastllcaSection);
								}
							}else {
								logevent(6, "EVENT,invalid llca2 "+lastllcaSection);
							}
						}else if(skipsendreceive && mode==14 && core.apiHandler!=null && !core.apiHandler.connected && recaddr.equals("127.0.0.1") && packet.getPort()>0)
						{
							// The first loopback packet from a new port adopts that port as the
							// api peer and the global api port, marks the handler connected and
							// resends pending notifications. A packet from the already known port
							// is only logged.
							if(packet.getPort() != core.apiHandler.remotePort) {
								logevent(5, "EVENT,first api packet received from "+PhoneCore.intToStr(packet.getPort()));
								core.apiHandler.remoteHost=recaddr;
								core.apiHandler.remotePort=packet.getPort();
								PhoneCore.apiPort=packet.getPort(); // local api udp port is changed
								core.apiHandler.connected=true;
								core.apiHandler.resendNotifications();
							}else {
								logevent(5, "EVENT,api packet received from "+PhoneCore.intToStr(packet.getPort()));
							}
						}
						else {
							logevent(4, "WARNING,unexpected udp packet received "+PhoneCore.intToStr(packet.getLength()));
						}

					}else {
						logevent(5, "WARNING, incoming packet length is too big "+PhoneCore.intToStr(packet.getLength()));
					}		

				}
				catch (Throwable e) {
					try {
						errstep=100;
						connlast=true;
						// The catch classifies the failure for logging. Errors within 2 seconds of
						// a network change are logged as a disconnect. Timeouts, which a socket
						// timeout produces routinely, are logged only at level 5, and errors on
						// core.ignoredPort are not logged.
						if(e.getMessage()!=null && e.getMessage().indexOf("etwork is unreachable")>0 && core.noNetwork<=0) core.noNetwork=1;

						if(core==null || core.closing) {
							errstep=101;
						}
						else if(core.lastNetworkChangeTime==0 || PhoneCore.now()-core.lastNetworkChangeTime>=2000) {
							errstep=103;
							if(e.getMessage()!=null && e.getMessage().indexOf("socket closed")>=0) logevent(4, "EVENT,udp rec event ("+PhoneCore.intToStr(stepcount)+" "+PhoneCore.intToStr(localport)+") "+e.getMessage());
							else {
								if(!core.closing && localport != core.ignoredPort) {
									errstep=105;
									if(e.getMessage()!=null) {
										errstep=106;
										if(e.getMessage().indexOf("timed out")>0) logevent(5, "EVENT,udp rec timeout ("+PhoneCore.intToStr(stepcount)+" "+PhoneCore.intToStr(localport)+") "+e.getMessage());
										else logevent(4, "WARNING,udp rec error ("+PhoneCore.intToStr(stepcount)+" "+PhoneCore.intToStr(localport)+") "+e.getMessage());
									}else {
										errstep=107;
										logevent(4, "WARNING,udp rec error ("+PhoneCore.intToStr(stepcount)+" "+PhoneCore.intToStr(localport)+") ");
									}
								}
							}
						}else {
							errstep=102;
							logevent(5, "EVENT,udp socket disconnected ("+PhoneCore.intToStr(stepcount)+" "+PhoneCore.intToStr(localport)+")");
						}
					} catch (Throwable e2) {
						core.log(4, "ERROR,udp rec error error "+PhoneCore.intToStr(stepcount)+" "+PhoneCore.intToStr(errstep));
					}

					// A connected socket is disconnected after any error, so later receives accept
					// any sender.
					if (connected && socket!=null) {
						try {
							socket.disconnect();
							connected=false;
						} catch (Throwable e128) {
							if (core!=null) {
								core.logException(5, "udp disconnect final", e128);
							}
						}
					}

					if(!stop) {
						try {
							sleep(0, 1);
						}catch (Throwable ee){}
					}
					// Makes the next logged packet carry a "resumed after error" note.
					hadError=true;
				}
			}
		} catch (Throwable e) {
			PhoneCore.logFatal("FATALCATCH: 8645fgsssss "+PhoneCore.intToStr(stepcount)+" "+PhoneCore.intToStr(errstep)); 
		}
		// The loop has ended, either normally or through the fatal catch, so the socket is closed
		// and the channel marked closed.
		shutdown();
	}
}
