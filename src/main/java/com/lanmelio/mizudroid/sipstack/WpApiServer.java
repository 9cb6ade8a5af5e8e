package com.lanmelio.mizudroid.sipstack;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public final class WpApiServer extends Thread
{
	/**
	 * Engine that supplies settings, logging and string helpers; its sipApi field receives every
	 * dispatched command.
	 */
	PhoneCore stack;

	/**
	 * Listening socket for transport 2, either the TLS server socket or a plain ServerSocket; run
	 * accepts clients from it.
	 */
	ServerSocket tcpServer;

	/**
	 * The single accepted TCP client; run accepts no other client until closeConnections sets this
	 * back to null.
	 */
	Socket clientSocket;
	/**
	 * Outgoing connection used by transport 1; run reconnects it whenever it or its streams are
	 * missing.
	 */
	Socket outSocket;

	/**
	 * Socket for transport 3; replies go to remoteHost and remotePort, which follow the sender of
	 * the latest datagram.
	 */
	DatagramSocket udpSocket;

	/**
	 * Streams of the current client or outgoing socket; run treats a null stream as a lost
	 * connection, and sendBytes refuses to write when outStream is null.
	 */
	InputStream inStream;
	OutputStream outStream;        


	/**
	 * Set by startTransport and zeroed by closeTransport; sendBytes refuses every send while it is
	 * 0 or below.
	 */
	int transport; //0: none     1: outgoing tcp     2: tcp/tls server     3: udp
	/**
	 * closeConnections puts this back to -1, so each new TCP client is probed again on its first
	 * GET request.
	 */
	int wsState; //0: no websocket      -1:not detected        1: ok
	/**
	 * Set by closeTransport before the server socket is closed, so the accept that fails because
	 * of it is not logged as an error.
	 */
	boolean closing;   
	/**
	 * Checked by run's loop, by the sleeps between retries and by every send path; a stopped
	 * server neither reads nor writes.
	 */
	boolean stopped;

	/**
	 * Created once a WebSocket upgrade request is seen; it decodes frames in place in run's read
	 * buffer and frames every reply.
	 */
	WebSocketFramer webSocket;

	/**
	 * Count of bytes held in run's read buffer; error paths and processReceived set it to 0 so the
	 * next read starts at the buffer start.
	 */
	int readPos;

	/**
	 * Decided again for every command by processCommandExtern; closeConnections resets it to -1.
	 */
	int httpMode; //0: no     1: http/1.1     2: http/1.0
	/**
	 * Set once a peer sends usable data or a new UDP sender appears; nothing in this class clears
	 * it.
	 */
	public boolean connected;

	/**
	 * UDP reply target; it starts from the connect address or loopback and then follows the sender
	 * of incoming datagrams.
	 */
	String remoteHost;
	int remotePort;

	long lastActivity;
	/**
	 * Reused for WebSocket replies and grown to at least 11024 bytes, always with 10 spare bytes
	 * after the payload for framing.
	 */
	byte wsBuffer[];  //tx buffer for websocket

	/**
	 * Set after a close or a failed send; the next successful sendMain then replays the cached
	 * notifications.
	 */
	private boolean pendingResend;

	/**
	 * Received text not yet split into commands; a partial command stays here until its terminator
	 * arrives.
	 */
	String inBuffer;

	// Made by the engine's services start (PhoneCore.startServices). The settings hold the ports and the outbound
	// address under the wpapi* names (SettingsLoader); the "not decided" states start at -1.
	WpApiServer(PhoneCore stack)
	{
		this.stack = stack;
		// param1 and param2 start empty rather than null because the response builders call
		// length() on them even before any command has set them.
		wsState = -1; commandMode = -1; paramStyle = -1; param1 = ""; param2 = ""; remoteHost = "";
		// Where the settings give no port, the platform's ones that WebPhoneMainThread picks: A for
		// TCP (the web platform's, a browser's WebSocket), B for UDP, C the wpapiconnectport.
		PhoneCore.udpApiPort = PhoneCore.wpApiUdpListenPort > 0 ? PhoneCore.wpApiUdpListenPort : PhoneCore.connectPortB;
		PhoneCore.tcpApiPort = PhoneCore.wpApiListenPort > 0 ? PhoneCore.wpApiListenPort : PhoneCore.connectPortA;
		// The TLS port has no fallback; a value of 1 or less leaves TLS off, since startTransport
		// only tries it when the port is above 1.
		stack.tlsApiPort = stack.wpApiListenPortTls;
		// An address of 2 characters or fewer disables the outgoing connection; with UDP it also
		// decides the first reply target.
		stack.apiConnectAddress = stack.wpApiConnectToAddress;
		PhoneCore.apiConnectPort = PhoneCore.wpApiConnectPort > 0 ? PhoneCore.wpApiConnectPort : PhoneCore.connectPortC;
	}

	/**
	 * Opens the first transport that works and returns true after announcing START,api to the
	 * engine; when none opens, everything is closed again and false is returned. The stage counter
	 * only tells the exception logs how far a failing step got.
	 */
	private boolean startTransport(){

		int stage=1;
		try
		{  		
			stopped = false;
			closing = false;
			transport = 0;
			// Activity time is stamped before any socket work so the start counts as activity.
			lastActivity=PhoneCore.currentTime();

			stage=2;
			// UDP comes first; with it open, transport becomes 3 and every later option is skipped
			// because each checks transport <= 0.
			if(PhoneCore.udpApiPort>1)
			{
				stage=3;
				try 
				{
					boolean ok=false;
					// Tries up to 15 ports in steps of 20; with udpApiPort 5000 it tries 5000,
					// 5020 and so on up to 5280 and keeps the first that binds.
					for(int i=PhoneCore.udpApiPort;i<PhoneCore.udpApiPort+300;i+=20)
					{
						try 
						{
							udpSocket = new DatagramSocket(i);
							// The port actually bound is written back to the shared static so logs
							// and later code see the real port.
							PhoneCore.udpApiPort=i;
							ok=true;
						} catch (Throwable ex)
						{
							stack.logException(3, "wpapi udp bind",ex);
						}
						if(ok)
							break;
						// A stop requested while the ports are probed ends the probing early.
						if(stopped)
                            break;
					}

					if(ok){
						transport = 3;
						logLevel(5, "EVENT,wpapi udp listen on "+PhoneCore.intToStr(PhoneCore.udpApiPort));
                        logLevel(5, "EVENT, wpapiconnectport get at gx "+PhoneCore.intToStr(PhoneCore.apiConnectPort)+" "+PhoneCore.intToStr(remotePort));

						stage=5;
						// With a connect address configured, the first reply target is its host
						// part, resolved, and its port part, with apiConnectPort as the default
						// port.
						if(stack.apiConnectAddress.length()>0)
						{
							stage=6;
							remoteHost=stack.resolveAddress(PhoneCore.getHostPart(stack.apiConnectAddress),8445,true);
							remotePort=PhoneCore.getPortPart(stack.apiConnectAddress,PhoneCore.apiConnectPort);
                            logLevel(5, "EVENT, wpapiconnectport set to g1 "+PhoneCore.intToStr(PhoneCore.apiConnectPort)+" "+PhoneCore.intToStr(remotePort));
						}

						stage=7;
						// Falls back to loopback and to apiConnectPort, so sendBytes, which needs
						// remotePort above 2, can send notifications before the first datagram
						// arrives.
						if(remoteHost.length()<=0 || !stack.isValidAddress(remoteHost))
							remoteHost = "127.0.0.1";
						if(remotePort<3)
						{
							remotePort = PhoneCore.apiConnectPort;
                            logLevel(5, "EVENT, wpapiconnectport set to g2 "+PhoneCore.intToStr(PhoneCore.apiConnectPort)+" "+PhoneCore.intToStr(remotePort));
						}

						stage=8;

						// The chosen reply port is written back to the shared static that other
						// code reads.
						PhoneCore.apiConnectPort = remotePort;
                        logLevel(5, "EVENT, wpapiconnectport set to g4 "+PhoneCore.intToStr(PhoneCore.apiConnectPort)+" "+PhoneCore.intToStr(remotePort));

						// Buffer sizes come from the engine's settings, not from the platform
						// defaults.
						udpSocket.setReceiveBufferSize(stack.getReceiveBufferSize());
						udpSocket.setSendBufferSize(stack.getSendBufferSize());
					}
					else
					{
						logLevel(3, "WARNING, wpapi udp failed to listen");
					}

				}
				catch (Throwable ex)
				{
					// A failure after binding nulls the socket, but transport may already be 3, so
					// run would start with no UDP socket.
					udpSocket = null;
					stack.logException(4, "(wpapi) udp listen (" + PhoneCore.intToStr(stage) + ")", ex);
				}
			}

			stage=9;
			// TLS is tried only when UDP did not open. It loads a JKS keystore file from the
			// working directory, builds key managers from it and opens an SSL server socket on
			// tlsApiPort; a failure at any stage leaves tcpServer null and the plain TCP option is
			// tried next.
			if(stack.tlsApiPort>1)
			{
				if(transport<=0)
				{
					stage=10;
					try 
					{
						char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
						stage=11;
						KeyStore ks = KeyStore.getInstance("JKS");
						stage=12;
						FileInputStream keyStoreReader=new FileInputStream("webvoipphone.jks");
						stage=13;
						ks.load(keyStoreReader, passphrase); 
						stage=14;
						KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
						stage=15;
						kmf.init(ks, passphrase);
						stage=16;
						SSLContext sc = SSLContext.getInstance("TLS");
						stage=17;		
						KeyManager km[] = kmf.getKeyManagers();
						stage=18;		
						sc.init(km, null, null);
						stage=19;		
						SSLServerSocketFactory ssf = sc.getServerSocketFactory();
						stage=20;		
						tcpServer = ssf.createServerSocket(stack.tlsApiPort);
						try {
							keyStoreReader.close();
						} catch (Throwable ex)
						{

						}

						stage=22;		
						transport = 2;
						logLevel(5, "EVENT,wpapi tls listen on "+PhoneCore.intToStr(stack.tlsApiPort));
					} catch (Throwable ex)
					{
						tcpServer = null;
						stack.logException(4, "(wpapi) tls listen (" + PhoneCore.intToStr(stage) + ")", ex);
					}
				}
			}

			stage=23;
			// Plain TCP also sets transport 2, so run handles TLS and plain TCP clients through
			// the same accept and read path.
			if(PhoneCore.tcpApiPort>1)
			{
				if(transport<=0)
				{
					stage=24;
					try 
					{
						tcpServer = new ServerSocket(PhoneCore.tcpApiPort);
						transport = 2;
						logLevel(5, "EVENT,wpapi tcp listen on " + PhoneCore.intToStr(PhoneCore.tcpApiPort));
					} catch(Throwable ex)
					{
						tcpServer = null;
						stack.logException(4, "(wpapi) tcp listen (" + PhoneCore.intToStr(stage) + ")", ex);
					} 
				}
			}

			stage=26;
			// The outgoing connection is the last resort and needs a connect address longer than 2
			// characters.
			if(stack.apiConnectAddress.length()>2)
			{
				if(transport<=0)
				{
					stage=27;
					try 
					{

						// These locals hide the fields of the same name, so the outgoing connect
						// leaves the UDP reply target untouched.
						String remoteHost;
						int remotePort;
						{
							remoteHost=stack.resolveAddress(PhoneCore.getHostPart(stack.apiConnectAddress),8445,true);
							remotePort=PhoneCore.getPortPart(stack.apiConnectAddress,PhoneCore.apiConnectPort);
						}

						stage=28;
						outSocket = new Socket();
						// No timeout is passed, so this blocks until the connection is made or the
						// operating system gives up.
						outSocket.connect(new InetSocketAddress(remoteHost, remotePort));

						stage=29;
						inStream=outSocket.getInputStream();
						outStream=outSocket.getOutputStream();

						stage=30;
						transport = 1;
						logLevel(5, "EVENT,wpapi connected to  " + stack.apiConnectAddress);
					} catch(Throwable ex)
					{
						stack.logException(4, "(wpapi) connect (" + PhoneCore.intToStr(stage) + ") "+stack.apiConnectAddress, ex);
					} 
				}
			}			

			// Every option failed; the warning names all configured ports and the address, and
			// control falls through to closeTransport.
			if(transport <= 0)
			{
				logLevel(2, "WARNING, failed to start wpapi "+PhoneCore.intToStr(PhoneCore.tcpApiPort)+" "+PhoneCore.intToStr(stack.tlsApiPort)+" "+PhoneCore.intToStr(PhoneCore.udpApiPort)+" "+stack.apiConnectAddress);
			}
			else
			{
				stage=31;
				logLevel(3, "EVENT, wpapi started successfully "+PhoneCore.intToStr(transport));

				// Cleared again so a stop flag left from an earlier run does not end the new read
				// loop.
				stopped = false;

				stack.notifyEvent("START,api");
				return true;
			}		
		} catch(Throwable ex)
		{
			stack.logException(4, "wpapi init (" + PhoneCore.intToStr(stage) + ") ", ex);
		} 

		// Reached on failure or on any unexpected exception; closeTransport zeroes transport so no
		// half-open state is left.
		closeTransport();		
		return false;
	} 

	/**
	 * Shuts down the whole transport: first the current client through closeConnections, then the
	 * framer, the UDP socket and the server socket. Afterwards transport is 0, so sendBytes
	 * refuses sends and sendMain keeps notifications for a later peer.
	 */
	void closeTransport()
	{
		try
		{        
			logLevel(3, "EVENT wpapi closing");
			
			// Must be set before tcpServer is closed, because closing it makes a blocked accept in
			// run throw.
			closing = true;
			
			// The framer's state moves from 1 to 2 on the first close, so the second call made by
			// closeConnections sends nothing more.
			sendWebSocketClose();

			closeConnections();

			if(webSocket!=null){
				try {
					webSocket.close();
				}
				catch (Throwable ex) {
				}
			}

			if(udpSocket!=null){
				try {
					udpSocket.close();
				}
				catch (Throwable ex) {
				}
			}

			if(tcpServer!=null){
				try {
					tcpServer.close();
				}
				catch (Throwable ex) {
				}
			}

			webSocket = null;
			tcpServer = null;
			udpSocket = null;  
			transport=0;
			// The next peer should get the cached notifications, so a replay is armed.
			pendingResend = true;
		} catch(Throwable ex)
		{

		} 
	} 

	/**
	 * Ends the current client or outgoing connection but keeps the listening sockets open, and
	 * resets parse state so the next peer starts clean.
	 */
	public final void closeConnections()
	{        
		try
		{  
			// Partial data of the old peer must not be prefixed to the first command of the next
			// one.
			readPos = 0;
			inBuffer = "";

			// Sent before the streams are closed, as it writes to outStream.
			sendWebSocketClose();

			if(outStream!=null){
				try {
					outStream.close();
				}
				catch (Throwable ex) {
				}
			}
			if(inStream!=null){
				try {
					inStream.close();
				}
				catch (Throwable ex) {
				}
			}
			if(clientSocket!=null){
				try {
					clientSocket.close();
				}
				catch (Throwable ex) {
				}
			}      
			// If this close throws, the outer catch skips it, but the separate block below still
			// clears every field.
			if(outSocket!=null)     
				outSocket.close();
		} catch(Throwable ex)
		{

		} 
		// The null streams are what run checks to notice a lost peer; wsState -1 and httpMode -1
		// make the next peer be probed anew. The framer object itself is kept, but sendOut stops
		// using it once wsState is -1.
		try {
			wsState = -1;
			httpMode = -1;
			outStream = null;
			inStream = null;
			clientSocket = null;
			outSocket = null;
			pendingResend = true;
		}
		catch (Throwable ex) {
		}
	} 

	public final void sendWebSocketClose() 
	{
		try
		{
			// Only while a WebSocket is in use and the framer is still in state 1; a null
			// outStream makes write throw, and that exception is swallowed.
			if(wsState > 0 && webSocket!=null && webSocket.state==1)
			{
				webSocket.state = 2;//set so only one packet is sent
				//send web socket close packet
				byte[] bs = new byte[1];

				bs[0] = (byte)0x88;//FIN + opcode close
				outStream.write(bs,0,1);
			}
		} catch (Throwable ex) {
		}
	}

	@Override
	public final void run()
	{
		// Starts the transport if none is open, then loops until stopped; each pass either takes
		// one datagram (UDP) or makes sure a TCP stream exists and reads into the shared buffer.
		// An exception in a pass drops partial data, closes the peer and waits briefly before the
		// next pass.
		try
		{
			if(stopped)
				return;
			int len;

			lastActivity=PhoneCore.currentTime();
			String threadname="wpapi";
			stack.onThreadStart(threadname);
			stack.registerThreadName(threadname);
			CrashHandler.install();

			if(transport<=0)
				startTransport();

			if(transport <= 0)
				return;


			// Sized above the read limits (40000 for UDP, 39980 for TCP) so a full read always
			// fits.
			byte buffer[] = new byte[41024];

			readPos = 0;
			inBuffer = "";

			lastActivity=0;

			while(!stopped)
			{  
				try
				{
					if(transport == 3)
					{
						// At most 40000 bytes are taken from a datagram; DatagramSocket drops the
						// rest of a larger one.
						DatagramPacket datagramPacket = new DatagramPacket(buffer, 40000);
						udpSocket.receive(datagramPacket);

						// Empty datagrams skip processing and reach the 1 ms sleep at the end of
						// the pass.
						if(datagramPacket.getLength()<=40002 && datagramPacket.getLength()>0)
						{
							String remoteHost = stack.addressToString(datagramPacket.getAddress());
							int remotePort = datagramPacket.getPort();
							if(remotePort>2 && remoteHost.length()>0 && ((remotePort!=this.remotePort) || !remoteHost.equals(this.remoteHost)) && stack.isValidAddress(remoteHost))
							{
								this.remoteHost = remoteHost;
								this.remotePort = remotePort;

								// The shared static follows the peer so other code sees the
								// current reply port.
								PhoneCore.apiConnectPort = remotePort;
                                logLevel(5, "EVENT, wpapiconnectport set to f "+PhoneCore.intToStr(PhoneCore.apiConnectPort));
								logLevel(5, "EVENT,wpapi remote address set to "+this.remoteHost+":"+PhoneCore.intToStr(this.remotePort));
								connected = true;                
								resendNotifications();
							}

							// A datagram is processed as one complete unit; the true flag lets
							// processCommandExtern accept a command without a trailing CRLF.
							String req=PhoneCore.bytesToString(datagramPacket.getData(),0,datagramPacket.getLength());

							processReceived(true, req);
							continue;
						}
					} else
					{
						if(transport == 2)
						{
							// An accepted client that lost a stream or is not connected is dropped
							// before reading again.
							if(clientSocket!=null && (!clientSocket.isConnected() || outStream == null || inStream == null ))
							{
								logLevel(5, "EVENT,wpapi disconnect detected");                
								closeConnections();
								if(!stopped)
									PhoneCore.sleep(100);
								continue;
							}
							if(clientSocket == null)
							{
								try
								{
									// Blocks until a client arrives; one exists at a time, so
									// further clients wait in the backlog.
									clientSocket = tcpServer.accept();
								}
								catch (Throwable ex)
								{
									if( !closing )
										stack.logException(4, "(wpapi) tcp accept", ex);
								}

								if(clientSocket == null )
								{
									if(!stopped)
										PhoneCore.sleep(100);
									continue;
								}
							}

							// A new client with no streams yet starts reading at the buffer start.
							if(inStream == null)
								readPos = 0;                

							inStream=clientSocket.getInputStream();
							outStream=clientSocket.getOutputStream();
							if(clientSocket==null || outStream==null || inStream==null)
							{
								logLevel(7, "EVENT,wpapi disconnected a");
								closeConnections();
								if(!stopped)
									PhoneCore.sleep(100);
								continue;
							}

							logLevel(5, "EVENT,wpapi client connected from "+clientSocket.getRemoteSocketAddress().toString());
						}
						else
						{
							// Transport 1 reconnects after a 100 ms pause and resolves the address
							// again each time, so a changed address setting is picked up.
							if(outSocket==null || (!outSocket.isConnected() || outStream == null || inStream == null))
							{
								if (!stopped)
									PhoneCore.sleep(100);

								readPos = 0;                

								logLevel(5, "EVENT,wpapi client reconnecting to "+stack.apiConnectAddress);
								closeConnections();

								String remoteHost;
								int remotePort;
								{
									remoteHost=stack.resolveAddress(PhoneCore.getHostPart(stack.apiConnectAddress),8445,true);
									remotePort=PhoneCore.getPortPart(stack.apiConnectAddress,PhoneCore.apiConnectPort);
								}
								outSocket = new Socket();
								outSocket.connect(new InetSocketAddress(remoteHost, remotePort));

								inStream=outSocket.getInputStream();
								outStream=outSocket.getOutputStream();
								if(outSocket==null || !outSocket.isConnected() || outStream == null || inStream == null)
								{
									if (!stopped)
										PhoneCore.sleep(100);

									closeConnections();
									continue;
								}
							}          
						}
						// When fewer than 20 bytes of room are left, the held data is discarded
						// and reading restarts at 0; with readPos 39970 only 10 bytes remain, so
						// the buffer is reset.
						if(39980 - readPos < 20)
							readPos = 0;

						// Reads append after the bytes already held, so a command split over
						// several TCP segments is joined before parsing.
						len=inStream.read(buffer,readPos,39980 - readPos);
						// -1 means the peer closed the stream; the loop drops it and, for
						// transport 2, waits for the next client.
						if(len == -1)
						{
							logLevel(5, "EVENT,wpapi disconnect detected");                
							closeConnections();
							if(!stopped)
								PhoneCore.sleep(100);
							continue;
						}

						// Lengths outside 1 to 40000 are clamped or skipped, so readPos stays
						// inside the buffer.
						if(len>40000 && len<40400)
							len=39980;
						if(len<=0 || len>40000)
						{
							logLevel(5, "EVENT,readlen problem a "+PhoneCore.intToStr(len)+" "+PhoneCore.intToStr(readPos));
							continue;
						}
						readPos += len;                
						if(readPos>40000 && readPos<40400)
							readPos=39980;
						if(readPos<=0 || readPos>40000)
						{
							logLevel(5, "EVENT,readlen problem b "+PhoneCore.intToStr(len)+" "+PhoneCore.intToStr(readPos));
							continue;
						}

						String req;
						// The whole held buffer is turned into text on every pass, not only the
						// newest read.
						req=PhoneCore.bytesToString(buffer,0,readPos);

						// WebSocket detection runs only for accepted TCP clients, and only while
						// the kind of connection is undecided or already WebSocket.
						if(wsState != 0 && transport == 2)
						{
							// Waits for the full HTTP header before deciding; a GET with an
							// Upgrade: websocket header switches to WebSocket mode, and any other
							// GET marks the connection as plain HTTP for its lifetime. Data not
							// starting with GET leaves the decision open.
							if(wsState < 0 && req.indexOf("GET ")==0)
							{
								if(req.indexOf("\r\n\r\n")<0)
								{
									logLevel(7, "EVENT, waiting for http header eof");
									continue;
								}
								if(req.indexOf("Upgrade: websocket")>0)
								{
									logLevel(5, "EVENT, websocket detected");
									wsState = 1;
									webSocket = new WebSocketFramer(stack);
								}
								else
								{
									wsState = 0;
								}
							}

							if(wsState > 0)
							{
								// The framer gets the raw bytes and returns a new count: 0 asks
								// for more data, a negative value is an error, and a positive
								// value is the length of decoded text that the code then reads
								// from the start of the buffer.
								readPos = webSocket.parseReceived(buffer,readPos);
								// The handshake reply is written once and cleared, before any
								// command is processed.
								if(webSocket.responseReady)
								{
									String resp = (webSocket.responseReady ? webSocket.pendingResponse : "");
									webSocket.responseReady=false;
									webSocket.pendingResponse="";
									byte bs[]=PhoneCore.stringToBytes(resp);
									outStream.write(bs,0,bs.length);
								}
								if(readPos == 0)
								{
									logLevel(7, "EVENT, websocket waiting for more data");
									continue;
								}

								// A framing error closes the client after 10 ms; the next pass
								// accepts a new one.
								if(readPos < 0)
								{
									logLevel(7, "EVENT, websocket err "+PhoneCore.intToStr(readPos));
									if(!stopped)
										PhoneCore.sleep(10);
									closeConnections();
									continue;
								}
								else
								{
									req=PhoneCore.bytesToString(buffer,0,readPos);
								}

							}
						}

						// processReceived resets readPos to 0, as the text now lives in inBuffer.
						processReceived(false, req);
						continue;
					}
					// Reached only after an empty datagram; the short sleep keeps the loop from
					// spinning.
					PhoneCore.sleep(1);
				} catch(Throwable ex)
				{
					// Full exception logs are written only while the engine's error count is below
					// 3; later failures log one short line.
					if(stack!=null && !stack.shuttingDown){
						if(stack.errorLogCount<3)
							stack.logException(4, "(wpapi) runInner", ex);
						else
							stack.log(5, "EVENT,ctch on (wpapi) runInner", false);
					}
					readPos=0;                
					inBuffer="";
					closeConnections();
					if (!stopped)
					{
						// UDP retries after 1 ms, TCP after 10 ms.
						if(transport == 3)
							PhoneCore.sleep(1);
						else
							PhoneCore.sleep(10);
					}
				} 
			}
		} catch(Throwable ex)
		{
			stack.logException(4, "(wpapi) runExtern", ex);
		} 

		// The thread always ends by closing the transport, whether the loop stopped or failed.
		closeTransport();
	}


	/**
	 * Set by processApiCommand for a missing API, missing or unknown function, or an exception;
	 * processCommandExtern then answers HTTP 404 instead of 200.
	 */
	boolean notFound;


	/**
	 * Positional index used by getParam; processApiCommand resets it to 0 after reading the
	 * function name, so the n-th argument lookup falls back to the key "param" plus n.
	 */
	int paramCounter;

	/**
	 * Reused map of the current command's arguments, filled from BOFLINE lines or a comma list;
	 * bare values are stored as "function" or "param" plus their position.
	 */
	HashMap<String, String> params;

	/**
	 * Text of the current command after framing; getParamEx searches it for named values.
	 */
	String request;
	String functionName;
	/**
	 * The first two argument values, echoed as RPARAM1 and RPARAM2 in every wrapped reply.
	 */
	String param1;
	String param2;

	int paramStyle; //1: function=...       0: FUNCTION
	int commandMode; //1: BOF,EOF 0:RAW  -1:not decided
	/**
	 * Counts the values getParamEx finds; its first and second hits fill param1 and param2 when
	 * those are still empty.
	 */
	int paramCount;


	private boolean getBoolParam(String name,boolean defaultval)
	{
		// A missing value comes back as "", so strToBool falls to defaultval.
		String boolparam=getParam(name,"");
		return PhoneCore.strToBool(boolparam,defaultval);
	}

	private int getIntParam(String name,int defaultval)
	{
		// A missing value comes back as "", so strToInt falls to defaultval.
		String intparam=getParam(name,"");
		return PhoneCore.strToInt(intparam,defaultval);
	}

	/**
	 * Each call advances paramCounter, then looks up the named key in params, the name in the raw
	 * request, the positional key in params and the positional key in the request, stopping at the
	 * first non-empty value. For "API_Call,3,5551234" params hold function, param1 "3" and param2
	 * "5551234"; after the reset, getIntParam("line") finds no "line" and falls to param1, giving
	 * 3, and getParam("peer") falls to param2.
	 */
	private String getParam(String param,String defaultval)
	{
		paramCounter++;
		String result="";
		if(param==null)
			param="";
		param=param.trim();

		if(params!=null && !params.isEmpty())
		{
			if(param.length()>0) {
				result = params.get(param);
			}

			if(result==null || result.length()<=0)
				result=getParamEx(param);

			if(result==null || result.length()<=0)
				result = params.get("param"+PhoneCore.intToStr(paramCounter));

			if(result==null || result.length()<=0)
				result=getParamEx("param"+PhoneCore.intToStr(paramCounter));
		}
		else
		{
			if(param.length()>0) {
				result = getParamEx(param);
			}

			if(result==null || result.length()<=0)
				result=getParamEx("param"+PhoneCore.intToStr(paramCounter));
		}

		// Both null and empty results give the caller's default.
		if(result==null)
			return defaultval;

		if(result.length()<=0)
			return defaultval;

		result=result.trim();

		// One pair of surrounding double quotes, then one pair of single quotes, is removed;
		// "\"abc\"" becomes abc.
		if((result.length()>1) && (result.charAt(0)=='"') && (result.charAt(result.length()-1)=='"'))
			result=result.substring(1,result.length()-1).trim();
		if((result.length()>1) && (result.charAt(0)=='\'') && (result.charAt(result.length()-1)=='\''))
			result=result.substring(1,result.length()-1).trim();

		if(result==null)
			return defaultval;
		if(result.length()<=0)
			return defaultval;

		// Every value passes through stack.decrypt before it is used, with the default as the
		// second argument.
		result=stack.decrypt(result, defaultval);

		return result;
	}

	/**
	 * Builds the reply APIREQUEST:<function>RPARAM1:<p1>RPARAM2:<p2>APIRESULT:<number>, with the
	 * markers joined without separators. Each echoed parameter is cut at its first carriage return
	 * so the reply stays on one line; API_GetLine with no arguments and result 2 gives
	 * APIREQUEST:API_GetLineRPARAM1:RPARAM2:APIRESULT:2.
	 */
	private String buildApiResponseInt
	(
			String functionName,
			int resnum
	)
	{
		String par1=param1;
		if(par1.length()>140)
			par1=param1.substring(1,120);
		if(par1.indexOf((char)13)>=0)
			par1=par1.substring(0,par1.indexOf((char)13));
		String par2=param2;
		if(par2.length()>100)
			par2=param2.substring(1,100);
		if(par2.indexOf((char)13)>=0)
			par2=par2.substring(0,par2.indexOf((char)13));

		String result="APIREQUEST:"+functionName+"RPARAM1:"+par1+"RPARAM2:"+par2+"APIRESULT:"+PhoneCore.intToStr(resnum);
		return result;
	}

	/**
	 * Same layout with a text result; the echoed parameters are cut to their first 100 characters
	 * and at the first carriage return.
	 */
	private String buildApiResponseText
	(
			String functionName,
			String resultext
	)
	{
		String par1=param1;
		if(par1.length()>100)
			par1=param1.substring(0,100);
		if(par1.indexOf((char)13)>=0)
			par1=par1.substring(0,par1.indexOf((char)13));
		String par2=param2;
		if(par2.length()>100)
			par2=param2.substring(0,100);
		if(par2.indexOf((char)13)>=0)
			par2=par2.substring(0,par2.indexOf((char)13));

		String result="APIREQUEST:"+functionName+"RPARAM1:"+par1+"RPARAM2:"+par2+"APIRESULT:"+resultext;
		return result;
	}

	/**
	 * Same layout, ending in APIRESULT:true or APIRESULT:false.
	 */
	private String buildApiResponseBool
	(
			String functionName,
			boolean resbool
	)
	{
		String resultext;
		String par1=param1;
		if(par1.length()>140)
			par1=param1.substring(1,120);
		if(par1.indexOf((char)13)>=0)
			par1=par1.substring(0,par1.indexOf((char)13));
		String par2=param2;
		if(par2.length()>100)
			par2=param2.substring(1,100);
		if(par2.indexOf((char)13)>=0)
			par2=par2.substring(0,par2.indexOf((char)13));

		if(!resbool)
			resultext="APIREQUEST:"+functionName+"RPARAM1:"+par1+"RPARAM2:"+par2+"APIRESULT:false";
		else
			resultext="APIREQUEST:"+functionName+"RPARAM1:"+par1+"RPARAM2:"+par2+"APIRESULT:true";

		return resultext;
	}
    
    /**
     * Searches the raw request for a value of the lowercased name, trying XML, JSON, query string,
     * form field, key=value and key:value patterns in a fixed order; the first non-empty hit wins.
     * For "?function=API_Hangup&line=2&reasontext=busy", the name line matches the "&line="
     * pattern and gives 2. The hit is then cleaned and URL-decoded.
     */
    private String getParamEx (String param)
    {
		String res="";
		try
		{			
			param=param.trim().toLowerCase();
			if(param.length()<=0)
				return "";

			if(res.length()<=0)
				res=stack.extractBetween(request,"<"+param+">","</"+param+">", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,param+">","<", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,"\""+param+"\":\"","\"", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,"&"+param+"=","&", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,"/"+param+"=","&", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,"?"+param+"=","&", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,"&"+param+"="," ", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,"name=\""+param+"\" value=\"","\"", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,param+"=","&", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,param+"=","\r", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,param+":","\r", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,"?"+param+"="," ", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,"/"+param+"="," ", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,param+"="," ", false);
			if(res.length()<=0)
				res=stack.extractBetween(request,param+":"," ", false);
			// A value taken from a GET line loses the trailing HTTP version text.
			if(res.indexOf(" HTTP/")>=0)
				res=res.substring(0,res.indexOf(" HTTP/"));
			// The literal token CRLF inside a value stands for a real line break.
			if(res.indexOf("CRLF")>=0)
				res=stack.replaceText(res,"CRLF","\r\n", true);

			res=res.trim();

            //"ddf" -> ddf
            if(res.length()>1 
				&& res.charAt(0)=='"'
				&& res.charAt(res.length()-1)=='"'
				)
            {
				res=res.substring(1,res.length()-1);
				res=res.trim();
            }

            //'ddf' -> ddf
            if(res.length()>1 
				&& res.charAt(0)=='\''
				&& res.charAt(res.length()-1)=='\''
				)
            {
				res=res.substring(1,res.length()-1);
				res=res.trim();
            }

			// A trailing semicolon, as left by script-style requests, is removed.
			if(res.length()>0 && res.charAt(res.length()-1)==';')
            {
				res=res.substring(0,res.length()-1);
				res=res.trim();
            }
            
			// Decoding turns %XX escapes and '+' into text; a malformed escape throws, the catch
			// logs it, and the undecoded text is returned.
			res=URLDecoder.decode(res,"UTF-8");

			// The function name itself never counts as a positional argument.
			if(res.length()>0 && !param.equalsIgnoreCase("function"))
            {
				paramCount++;
                if(paramCount==1 && param1.length()<=0)
                    param1=res;
                if(paramCount==2 && param2.length()<=0)
                    param2=res;
            }
		} catch(Throwable ex)
		{
			readPos = 0;
			stack.logException(4, "(wpapi) GetParamEx", ex);
		} 

		return res;
    }

    /**
     * Appends new text to inBuffer and, once at least 10 characters are held, marks the peer
     * connected and lets processCommandExtern take off up to 99 commands. The loop continues only
     * while a command leaves text behind it in the buffer.
     */
    private void processReceived(boolean xUDP, String s)
    {
		try
		{
			// The bytes now live in inBuffer, so run's next read starts at the buffer start.
			readPos = 0;

			if(s.length() <= 0)
				return;  

			inBuffer = inBuffer+s;

            // At API log level 5 poll and keepalive traffic is not logged; level 6 logs
            // everything.
            if(stack.apiLogLevel>=5 && ( stack.apiLogLevel>=6 || (s.indexOf("API_Poll")<0 && s.indexOf("API_HTTPKeepAlive")<0)))
                logLevel(6, "EVENT,wpapi receivedin ("+PhoneCore.intToStr(s.length())+") "+s);

			if(inBuffer.length()<10)
			{
				if(stack.apiLogLevel>=5)
					logLevel(5,"EVENT,wpapi wait for more "+inBuffer);
				return;
			}

			if(!connected)
				connected = true;
			
			// Moves the engine's API connection state from 1 to 2 once real data arrives.
			if(stack.apiConnectionState == 1)
				stack.apiConnectionState = 2;
			
			// This check runs for each received chunk that gets this far, not only the first; the
			// log buffer is emptied under its own lock.
			if(stack.logMode<0 && PhoneCore.clearLogOnConnect)
			{
				stack.errorLogCount = 0;
				synchronized(stack.logBuffer)
				{
					stack.logBuffer.setLength(0);
				}
			}

            // processCommandExtern returns true only when text follows an EOFCOMMAND, so one chunk
            // holding several framed commands is answered command by command.
            for (int i=0;i<99 && processCommandExtern(xUDP);i++)
            {
				if(inBuffer.length()<=0)
					return;
            }

		} catch(Throwable ex)
		{
			readPos = 0;
			stack.logException(4, "(wpapi) ProcessReceived", ex);
		} 
    }

    /**
     * Sends START lines for the API and SIP state, then the cached notifications, and flags the
     * ringing and active lines so the line manager reports them again. It runs when a new UDP peer
     * appears, on the first successful send after a failure, and from the
     * API_IsNewBrowserConnection branch through api.callbackHandler.
     */
    final void resendNotifications()
	{
		try 
		{
			if(stopped)
				return;

			if(stack.logLevel>=5)
				logLevel(5, stack.pendingNotifications!=null ? "EVENT,resending cached notifications "+PhoneCore.intToStr(stack.pendingNotifications.length()) : "EVENT,resending cached notifications");

			StringBuilder late = new StringBuilder();

			// Both START lines go out in one send.
			if(stack!=null && stack.sipApi!=null && stack.sipApi.autoRegisterOnStart)
				late.append("WPNOTIFICATION,START,api,NEOL\r\n");

			if(stack!=null && stack.sipApi!=null && stack.sipStarted)
				late.append("WPNOTIFICATION,START,sip,NEOL\r\n");

			if(late.length() > 0)
            {
				byte bs[]=PhoneCore.stringToBytes(late.toString());
				sendOut(bs);
				
				pendingResend=false;
            }

			if(stack.pendingNotifications != null && (stack.pendingNotifications.length()>0))
			{ 
				if(stack.logLevel >=5)
					logLevel(5, "EVENT,resending cached notifications inner "+PhoneCore.intToStr(stack.pendingNotifications.length()));
				byte bs0[]=PhoneCore.stringToBytes(stack.pendingNotifications.toString());
				sendOut(bs0);
				// The cache is dropped after this single send attempt, whatever sendOut returned.
				stack.pendingNotifications = null;
			}
            
			if(stack!=null && stack.lineManager!=null)
			{
				if(stack.sipStarted)
				{
					CallLine cl;
					// A ringing line is handed to the line manager as its pending notification;
					// the active line gets lastNotifyTime 0.
					cl = stack.lineManager.findRingingLine(true);
					if(cl!=null)
					{
                        stack.lineManager.notifyPending=true;
                        stack.lineManager.notifyLine=cl;
					}

					cl = stack.lineManager.findActiveLine();
					if(cl!=null)
					{
                        cl.lastNotifyTime=0;
					}
				}
			}
            
            pendingResend=false;
		} catch(Throwable ex)
		{
			logLevel(3, "ERROR on wpapi FirstResend "+ex.toString());
		} 
	}  

	/**
	 * Drops messages above the engine's log level; levels below 2 go out untagged while the
	 * engine's level is 5 or less, all others get the [wpapi] tag.
	 */
	private void logLevel(int level, String msg)
	{
		if (stack != null)
		{
			if (level > stack.logLevel) return;

			if ((level < 2) && (stack.logLevel <= 5))
				stack.log(level, msg,true);
			else
				stack.log(level, msg + " [wpapi]",true);
		}
	}

	/**
	 * Takes one command off inBuffer, answers it and returns true only when text remains after an
	 * EOFCOMMAND marker, so processReceived calls it again. It returns false while a command is
	 * incomplete, after a fully consumed command and after an exception.
	 */
	private boolean processCommandExtern(boolean xUDP)
	{  
		int buffpos;
		int step = 1;
		boolean extraleft = false;
		try{
			// Fewer than 10 characters can hold no command, so the text stays buffered.
			if(inBuffer.length()<10)
            {
				if(stack.apiLogLevel>=5)
					logLevel(5,"EVENT,wpapi wait for moreb "+inBuffer+" ("+PhoneCore.intToStr(inBuffer.length())+")");
				return false;
            }

			step = 2;
			// The framing style is decided once from the buffered text and kept: BOFCOMMAND, or
			// API_ together with BOFLINE, gives 1; API_ alone gives 0; 250 characters without API_
			// give 0. An EOFCOMMAND seen later forces 1.
			if (commandMode<0) 
			{
				if(inBuffer.indexOf("BOFCOMMAND")<0)
				{
					if(inBuffer.indexOf("API_")>=0)
					{
						if(inBuffer.indexOf("BOFLINE")>=0)
							commandMode = 1;
						else
							commandMode = 0;
					}
					else
					{
						if(inBuffer.length()>250)
							commandMode = 0;
					}
				}
				else
				{
					commandMode = 1;
				}
			}

			step = 3;
			// function= anywhere in the text gives 1; otherwise 0 is chosen once API_ appears or
			// 250 characters arrive.
			if (paramStyle<0) 
			{
				if(inBuffer.indexOf("function=")<0)
				{
					if(inBuffer.indexOf("API_")>=0)
					{
						if(inBuffer.indexOf("function=")>=0)
							paramStyle = 1;
						else
							paramStyle = 0;
					}
					else
					{
						if(inBuffer.length()>250)
							paramStyle = 0;
					}
				}
				else
				{
					paramStyle = 1;
				}
			}

			step = 4;
			// Only the start of inBuffer is checked, so an HTTP request is recognized only when it
			// comes first; HTTP/1.0 without HTTP/1.1 selects mode 2 so the status line matches the
			// request.
			if(inBuffer.indexOf("GET ")==0 || inBuffer.indexOf("POST ")==0 || inBuffer.indexOf("PUT ")==0)
            {
				httpMode = 1;
            }
			else
            {
				httpMode = 0;
            }

			if(httpMode>0)
            {
				if(inBuffer.indexOf("HTTP/1.0")>=0 && inBuffer.indexOf("HTTP/1.1")<0)
					httpMode=2;
            }

			step = 5;
			// Without an EOFCOMMAND, framed mode waits; TCP text needs a CRLF and HTTP needs the
			// blank line ending its header. The whole buffer then becomes the request, with a CRLF
			// added so patterns ending at a carriage return also match the last value.
			buffpos = inBuffer.indexOf("EOFCOMMAND");
			if (buffpos<0) 
			{
				step = 6;
				if (commandMode>0)
				{
					if(stack.apiLogLevel>=5)
						logLevel(5,"EVENT,wpapi wait for EOFCOMMAND "+inBuffer);
					return false;
				}
				if(inBuffer.indexOf("\r\n")<0 && !xUDP)
				{
					if(stack.apiLogLevel>=5)
						logLevel(5,"EVENT,wpapi wait for eol "+inBuffer);
					return false;
				}
				if(httpMode>0 && inBuffer.indexOf("\r\n\r\n")<0)
				{ 
					if(stack.apiLogLevel>=5)
						logLevel(5,"EVENT,wpapi wait for http eol "+inBuffer);
					return false;
				}

				request = inBuffer+"\r\n";
				inBuffer = "";
				extraleft = false;
			}
			else
			{
				step = 7;
				commandMode = 1;
				
				// Text after the marker is kept when more than one character follows it. With the
				// marker at 40 in a 52-character buffer, the request is characters 0 to 49 (10 is
				// the marker length) and the trailing CRLF stays in inBuffer, to be prefixed to
				// the next data.
				if(buffpos < (inBuffer.length()-11))
                {
					request = inBuffer.substring(0,buffpos+10);
					inBuffer = inBuffer.substring(buffpos+10);
					extraleft = true;
                }
				else
                {
					request = inBuffer+"\r\n";
					inBuffer = "";
					extraleft = false;
                }
			}
            
			step = 8;
			// Cleared so the first bare value of this command is taken as the function name.
			functionName = "";

			if(stack.apiLogLevel>=5 && ( stack.apiLogLevel>=6 || (request.indexOf("API_Poll")<0 ) ))
                logLevel(6, "EVENT,wpapi process ext ("+PhoneCore.intToStr(request.length())+") "+request);

			step = 9;
			String nres = "";

			boolean rawResponse=false;

			// A cross-domain policy request outside BOFCOMMAND framing gets a fixed policy
			// document allowing every domain, sent as text/xml.
			if(request.indexOf("crossdomain.xml")>0 && request.indexOf("BOFCOMMAND")<0)
			{
				step = 10;
				String frame="";

				frame = frame+"<?xml version=\"1.0\"?>\r\n";
				frame = frame+"<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";

				frame = frame+"<cross-domain-policy>\r\n";

				frame = frame+"<site-control permitted-cross-domain-policies=\"all\"/>\r\n";

				frame = frame+"<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";

				frame = frame+"<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";

				frame = frame+"</cross-domain-policy>\r\n";

				frame = frame+"\r\n"; 

				nres = frame;

				rawResponse = true;
			}

			if(nres.length() <= 0)
			{
				step = 11;
				//decrypt
				if(request.indexOf("encrypted__")==0)
                {
					request = stack.decrypt(request,request)+"\r\n";
                }

				if(request.indexOf("BOFCOMMAND")>=0 && request.indexOf("EOFCOMMAND")>0)
				{
					step = 12;
					request = stack.extractBetween(request,"BOFCOMMAND","EOFCOMMAND", false);
					if(request.length() <= 0)
					{
						if(stack.apiLogLevel>=5)
							logLevel(5, "EVENT,wpapi no command content "+request);
						return false;
					}

					//decrypt
					if(request.indexOf("encrypted__")==0)
						request = stack.decrypt(request,request);

					// The map is reused; clearing it and the echoed parameters keeps values of the
					// previous command out of this one.
					if(params==null)
						params = new HashMap<String, String>();
					params.clear();
					String line, key, value;
					param1="";
					param2="";
					step = 13;
					int count=0;
					int keyCount=0;
					// The added EOFLINE gives the last line an end marker even when the sender
					// left it out; at most 100 lines are read.
					request = request + "EOFLINE";
					for(int i=0;i<100;i++)
					{   
						// Each pass drops everything up to and including the next BOFLINE; the
						// loop ends when nothing is left.
						request = stack.substringAfter(request,"BOFLINE", false);
						if(request.length() <= 0)
							break;

						line = stack.substringBefore(request,"EOFLINE", false);

						if(line.length() > 0)
						{
							count++;
							if(line.indexOf("=")<0)
							{
								if(count==1 && functionName.length()<=0)
                                    key="function";
								else
                                    key="param"+(PhoneCore.intToStr(count-1));

								value=line;
							}
							else
							{
								key=stack.substringBefore(line,"=", false).trim();
								value=stack.substringAfter(line,"=", false).trim();
							}

							if(key.length()>0)
                            {
								keyCount++;
								params.put(key, value);
								// The second and third keys, the first two after the function,
								// become the echoed param1 and param2.
								if(keyCount==2)
                                {
									param1=value;
									if(param1.length()>100)
										param1 = param1.substring(1,100);
                                }
								else if(keyCount==3)
                                {
									param2=value;
									if(param2.length()>100)
										param2 = param2.substring(1,100);
                                }
                            }
						}
					}
					if (params.isEmpty() && stack.apiLogLevel>=5)
						logLevel(5, "EVENT,wpapi no command content b "+request);
				}
				else if (commandMode==0) 
				{
					step = 14;
					if(request.indexOf("GET ")==0)
                    {
						request = stack.extractBetween(request,"GET "," HTTP/", true)+ "\r\n";  
                    }
                    //decrypt
					if(request.indexOf("encrypted__")==0)
                    {
						request = stack.decrypt(request,request)+ "\r\n";                     
                    }

					if(params==null)
						params = new HashMap<String, String>();
					String line, key, value;
					params.clear();
					param1="";
					// The added comma closes the last field, so the final value is split off like
					// the others.
					String rest = request + ",";
					int count=0;
					int keyCount=0;
					for(int i=0;i<100;i++)
					{                
						if(rest.length()<=0)
							break;
						line = stack.substringBefore(rest,",", false);
						rest = stack.substringAfter(rest,",", false);
						if(line.length() > 0)
						{
							count++;
							if(line.indexOf("=")<0)
                            {
								if(count==1 && functionName.length()<=0)
                                    key="function";
								else
                                    key="param"+(PhoneCore.intToStr(count-1));

								value=line;
                            }
							else
                            {
								key=stack.substringBefore(line,"=", false).trim();
								value=stack.substringAfter(line,"=", false).trim();
                            }

							if(key.length()>0)
                            {
								keyCount++;
                                
								// The literal CRLF token inside a value becomes a real line break.
								if(value.indexOf("CRLF")>=0)
                                {
									value=stack.replaceText(value,"CRLF","\r\n", true);
                                }
                            
								params.put(key, value);
								if(keyCount==2)
                                {
									param1=value;
									if(param1.length()>100)
										param1 = param1.substring(1,100);
                                }
                            }
						}
					}              

					if (params.isEmpty() && stack.apiLogLevel>=5)
						logLevel(5, "EVENT,wpapi no command content b "+request);
				}

				// Dispatches the parsed command; the cross-domain case skips this.
				nres = processApiCommand();
			}

			step = 15;
			if(nres == null)
				nres = "";

			// The reply format is chosen from the request text itself, lowercased, not from a
			// parsed header.
			String ns = request.toLowerCase();

            String resentype;
            int httpCode = 200;
            int rescode;
            // A non-empty result not starting with ERROR gives code 200, anything else 499, but
            // the HTTP status stays 200 unless notFound is set. "ERROR: no such function API_Foo"
            // therefore gives 404 Not found, while the empty result of API_Exit gives code 499
            // with HTTP 200.
            if(nres.length() > 0 && nres.indexOf("ERROR")!=0)
                rescode = 200; //OK
            else
                rescode = 499;

            resentype = "text/plain";
			String reshdr = "OK";
			if(rescode != 200 && notFound)
			{
				httpCode = 404;
				reshdr = "Not found";
			}

			step = 16;
            String body;
            // Order of checks: the policy document first, then SOAP when the request names
            // soap+xml or soapaction and has tags, then XML for /xml with tags or RDF, then JSON
            // when /json, braces, colons and quotes appear, else the bare result.
            if(rawResponse)
            {
                resentype = "text/xml";
                body = nres;
            }
            else if(
					(ns.indexOf("/soap+xml")>=0 || ns.indexOf("soapaction")>=0)
					&& ns.indexOf("</")>=0 && ns.indexOf(">")>=0)
            {
				body = "";
				body = body + "<?xml version=\"1.0\"?>\r\n";
				body = body + "<soap:Envelope\r\n";
				body = body + "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
				body = body + "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
				body = body + "<soap:Body xmlns:m=\"http://www."+stack.domainName+"/mvapi\">\r\n";
				body = body + "  <m:mvapianswer>\r\n";
				body = body + "\t<m:code>"+PhoneCore.intToStr(rescode)+"</m:code>\r\n";
				body = body + "\t<m:text>"+nres+"</m:text>\r\n";
				body = body + "\t<m:frequest>"+functionName+"</m:frequest>\r\n";
				body = body + "  </m:mvapianswer>\r\n";
				body = body + "</soap:Body>\r\n";
				body = body + "</soap:Envelope>\r\n";
				resentype = "application/soap+xml";
            }
            else if((ns.indexOf("/xml")>=0 && ns.indexOf("</")>=0 && ns.indexOf(">")>=0) ||
					(ns.indexOf("</rdf:")>=0 && ns.indexOf(">")>=0))
            {
				body = "";
				body = body + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
				body = body + "<mvapianswer>\r\n";
				body = body + "  <code>"+PhoneCore.intToStr(rescode)+"</code>\r\n";
				body = body + "  <text>"+nres+"</text>\r\n";
				body = body + "  <frequest>"+functionName+"</frequest>\r\n";
				body = body + "</mvapianswer>\r\n";
				resentype = "text/xml";
            }
            else if(ns.indexOf("/json")>=0 && ns.indexOf("{")>=0 && ns.indexOf(":")>=0 && ns.indexOf("\"")>=0)
			{
				body = "";
				body = body + "{\r\n";
				body = body + "  \"code\": "+PhoneCore.intToStr(rescode)+",\r\n";
				// JSON strings go through SipStackApi.jsString.
				body = body + "  \"text\": "+SipStackApi.jsString(nres)+",\r\n";
				body = body + "  \"frequest\": "+SipStackApi.jsString(functionName)+"\r\n";
				body = body + "}\r\n";
				resentype = "application/json";
            }
            else
            {
				body = nres;
            }

			step = 17;
			// WebSocket peers get the body UTF-8 encoded and framed in the reused wsBuffer, with
			// no HTTP header; the return value still reports leftover text when framing fails.
			if (wsState > 0)//websocket answer
            {
				byte bs[]=PhoneCore.toBytes(body, "UTF-8");
				if(bs!=null && bs.length>0)
				{
                    if(wsBuffer==null || wsBuffer.length < bs.length + 10)
                        wsBuffer = new byte [Math.max(11024, bs.length + 10)];

					System.arraycopy(bs, 0, wsBuffer, 0, bs.length);
                
					int len1= webSocket.frameSendData(wsBuffer, bs.length);
					if(len1>0)
					{
						sendBytes(wsBuffer, len1);
						return extraleft;
					}
					if(stack.apiLogLevel>=5)
						logLevel(5, "WARNING, (websocket) send size ret "+PhoneCore.intToStr(len1));
                }
                else
                {
					if(stack.apiLogLevel>=5)
						logLevel(5, "WARNING, (websocket) cannot convert send buff");
                }
				return extraleft;
            }

			if(httpMode>0)
            {
				step = 18;
                String httphdr="";
                // The status line uses the HTTP version the request used.
                if(httpMode == 2)
                {
                    httphdr=httphdr+"HTTP/1.0 "+PhoneCore.intToStr(httpCode)+" "+reshdr+"\r\n";
                }
                else
                {
                    httphdr=httphdr+"HTTP/1.1 "+PhoneCore.intToStr(httpCode)+" "+reshdr+"\r\n";
                }                            

                httphdr=httphdr+"Server: ExampleSoft"+"\r\n";
				
                try 
                {
					// The Date header is written in GMT in the HTTP date style; a formatting
					// failure just leaves the header out.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					httphdr=httphdr+"Date: "+sdf.format(cal.getTime())+" GMT"+"\r\n";
				}
                catch (Throwable ex) { }

                httphdr=httphdr+"Access-Control-Allow-Origin: *"+"\r\n";
				
                httphdr=httphdr+"Content-Type: "+resentype+"\r\n";
                httphdr=httphdr+"Content-Length: "+PhoneCore.intToStr(body.length())+"\r\n";
                httphdr=httphdr+"\r\n";
                
                body=httphdr+body;
                
                step = 19;
                
                if(stack.apiLogLevel>=6)
                    logLevel(5, "EVENT,wpapi answer http: "+body);

				// sendMain keeps the reply in the notification cache when it cannot be sent.
				sendMain(body);
				return extraleft;
            }

			step = 20;
			if(stack.apiLogLevel>=6)
				logLevel(5, "EVENT,wpapi answer raw: "+nres);
			// Raw replies are ended with a CRLF so line-based clients can split them.
			sendMain(body+"\r\n");

			return extraleft;
		} catch(Throwable ex)
		{
			// The buffered text is thrown away so the same bad input is not retried, and false
			// stops processReceived's loop.
			readPos = 0;
			inBuffer = "";
			stack.logException(4, "(wpapi) ProcessCommandExtern ("+PhoneCore.intToStr(step)+")", ex);
		}
		return false;
    }

    /**
     * Sends text to the current peer and reports success. While the server runs, a failed send is
     * kept in stack.pendingNotifications for the next peer, and the first successful send after
     * such a failure or a reconnect triggers resendNotifications.
     */
    private boolean sendMain(String body)
    {
    	boolean res=false;
        try 
        {
			if(stopped || body==null)
				return false;

			if(body.length()<=0)
				return false;

			byte bs[]=PhoneCore.stringToBytes(body);
			res = sendOut(bs);

			if(!res && !stopped)
			{
				//keep the notification until a client is connected again
				if(stack.pendingNotifications==null)
					stack.pendingNotifications = new StringBuilder();
				// The cache is capped by clearing it, not trimming: with 90001 characters held it
				// is emptied and then only this body is appended.
				if(stack.pendingNotifications.length()>90000)
					stack.pendingNotifications.setLength(0);
				stack.pendingNotifications.append(body);
				// Every cached entry ends with CRLF so the replayed notifications stay separate
				// lines.
				if(body.charAt(body.length()-1)!='\n')
				{
					stack.pendingNotifications.append((char)0x0D);
					stack.pendingNotifications.append((char)0x0A);
				} 
				
				pendingResend=true;
				return res;
			}

			if(res && pendingResend)
			{
				pendingResend=false;
				resendNotifications();

				byte bs1[]=PhoneCore.stringToBytes(body);
				sendOut(bs1);
				return res;
			}
		} catch(Throwable ex)
		{
			logLevel(3, "ERROR on wpapi send a "+ex.toString());
		} 
		return res;
    }

    // The engine hands each of its events on here (PhoneCore.addEvent): a WPNOTIFICATION line to
    // the client, as resendNotifications sends them; sendMain keeps it while no client is there.
    final void sendNotification(String event)
    {
		sendMain("WPNOTIFICATION,"+event+",NEOL\r\n");
    }

    // A WebSocket client takes each send in a frame of its own, as processCommandExtern frames its answers.
    private boolean sendOut(byte bs[])
    {
		if(wsState <= 0 || webSocket == null)
			return sendBytes(bs, bs.length);
		// The frame buffer has 10 spare bytes for framing; frameSendData returns the framed
		// length, and 0 or less means nothing is sent.
		byte frame[] = new byte[bs.length + 10];
		System.arraycopy(bs, 0, frame, 0, bs.length);
		int len = webSocket.frameSendData(frame, bs.length);
		return len > 0 && sendBytes(frame, len);
    }

    /**
     * Writes the first size bytes to the peer. Sends are refused with no transport, when stopped
     * or with size 0. With UDP and a known reply port above 2 a datagram goes to remoteHost;
     * otherwise, or if that send throws, the stream is used, and false comes back when outStream
     * is null.
     */
    private boolean sendBytes(byte bs[], int size)
    {
		try 
		{
			if(transport>0 && (!stopped) && (size>0))
			{
				if(bs==null)
					return false;

				if(transport==3 && udpSocket!=null && remotePort > 2)
				{
					try
					{
						int len = bs.length;
						DatagramPacket datagramPacket = new DatagramPacket(bs, len, InetAddress.getByName(remoteHost), remotePort);
						udpSocket.send(datagramPacket);
						return true;
					}
					catch (Throwable ex) 
					{
						logLevel(3, "ERROR on wpapi send c "+ex.toString());
					}
				}

				if(outStream == null)
					return false;

				outStream.write(bs,0,size);
				return true;
			}
			else
				return false;
        } catch(Throwable ex)
		{
			logLevel(3, "ERROR on wpapi send b "+ex.toString());
			return false;
        } 

    }

    /**
     * Dispatches the function name, compared case-insensitively, through one if-else chain to
     * stack.sipApi. Each branch reads its arguments with getParam in a fixed order, and that order
     * decides which positional value each argument falls back to; most results are wrapped by a
     * buildApiResponse method. Error texts starting with ERROR cover a missing API, a missing or
     * unknown function and exceptions, and all of them set notFound.
     */
    private String processApiCommand()
    {
		boolean res0;
		int res1;
		String res2="";
		int step=1;
		notFound = false;
		try 
		{
			SipApi api = stack.sipApi;
			if(api==null)
			{
				notFound = true;
				if(stack.apiLogLevel>=5)
					logLevel(5, "WARNING,wpapi wp not initialized");
				return "ERROR: not initialized"; 
			}

			step=2;
			// Read before paramCounter is reset, so its positional fallback uses whatever count
			// the previous command left; the named function key normally matches first.
			functionName = getParam("function","");
			if(functionName.length()<=0)
			{
				notFound = true;
				if(stack.apiLogLevel>=5)
					logLevel(5, "WARNING,wpapi no function name");
				return "ERROR: no function name parameter"; 
			}

			step=3;
			res0 = false;
			res1 = 0;
			res2 = "";

			int i;
			int j;

			// From here the first argument lookup falls back to param1, the second to param2, and
			// so on.
			paramCounter=0;

			if(stack.apiLogLevel>=5)
				logLevel(5,"EVENT,wpapi process command ("+PhoneCore.intToStr(request.length())+") "+functionName);

			step = 4;
			// Stamped for every command with a name, known or not.
			stack.lastApiActivity = PhoneCore.currentTime();

			if(functionName.equalsIgnoreCase("API_Test"))
			{
				res0 = api.checkApiReady();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_LcExpired"))
			{
				res2 = api.getLicenseExpiry();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_EnterLicKey"))
			{
				String lickey=getParam("lickey","");
				res0 = api.enterLicenseKey(lickey);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput"))
			{
				res0=api.canShowLicenseInput();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetDIDChange"))
			{
				String did1=getParam("did1","");
				String did2=getParam("did2","");
				res0=api.notifyDidChange(did1, did2);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_IsNewBrowserConnection"))
			{
				// Resets the engine's browser bookkeeping, marks a call manager reset, and asks
				// api.callbackHandler to replay notifications when its transport is up and not
				// stopped. Exceptions are swallowed, and the empty result yields code 499 with
				// HTTP status 200.
				try
				{
					if(api.engine!= null)
					{
						api.lastChatStatus = "";
	                    api.engine.lastBrowserActivity = PhoneCore.currentTime();
	                    api.engine.lastBrowserPoll = PhoneCore.currentTime(); 
						api.engine.connectionLost = false;
						api.engine.failCount = 0;
						if(api.callManager!=null)
							api.callManager.resetPending = true;
						api.callWaiting = true;
						if(api.callbackHandler!=null && api.callbackHandler.transport>0 && !api.callbackHandler.stopped)
						{
							api.callbackHandler.resendNotifications();
						}
			            api.log(5, "EVENT,new websocket connection detected");                
					}
				} catch(Throwable ex)
				{
				}
				return "";
			}
			else if(functionName.equalsIgnoreCase("API_SetLineEx"))
			{               
				// The Ex form passes the line as text; API_SetLine parses an integer and uses -1
				// when it is missing.
				String sline=getParam("line","");
				res0=api.setLine(sline);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetLine"))
			{
				i=getIntParam("line",-1);
				res0=api.setLine(i);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetLine"))
			{
				res1 = api.getLine();
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_SetParameters"))
			{
				String parlist=getParam("parameters","");
				res0=api.setParameters(parlist);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetParameter"))
			{
				String param=getParam("param","");
				String val=getParam("value","");
				res0=api.setParameter(param,val);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetCredentialsMD5"))
			{
				String server=getParam("server","");
				String username=getParam("username","");
				String md5=getParam("md5","");
				String realm=getParam("realm","");
				res0=api.setCredentialsMD5(server,username,md5,realm);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetCredentials"))
			{
				String server=getParam("server","");
				String username=getParam("username","");
				String password=getParam("password","");
				String authname=getParam("authname","");
				String displayname=getParam("displayname","");
				api.log(5, "EVENT,apicall API_SetCredentials "+server+","+username+","+authname+","+displayname);
				boolean ok=false;
				// Accepted only when the engine exists and its license level is above 20; the five
				// values are stored in fields of api and busy2 is set. The answer is false when
				// there is no engine or the level is too low.
				if(api.engine!= null)
				{
					if(api.engine.licenseLevel>20)
					{
						api.engine.lastApiActivity = PhoneCore.currentTime();
						api.callId = "";
						api.fromTag = server;
						api.pendingUsername = username;
						api.branchId = password;
						api.cseqNumber = authname;
						api.contactHeader = displayname;
						api.busy2 = true;
						ok=true;
					}
					else
						api.log(1, "ERROR,api not allowed");
				}
				return buildApiResponseBool(functionName,ok);
			}
			else if(functionName.equalsIgnoreCase("API_StartStack"))
			{
				res0=api.startStack();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Start"))
			{
				res0=api.startApi(false);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_ReStart"))
			{
				res0=api.startApi(true);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_RegisterNoParam"))
			{
				res0=api.register();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_RegisterEx"))
			{
				String phoneline=getParam("accounts","");
				res0=api.registerEx(phoneline);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Register"))
			{
				String server=getParam("server","");
				String username=getParam("username","");
				String password=getParam("password","");
				String authname=getParam("authname","");
				String displayname=getParam("displayname","");
				res0=api.register3(server, username, password, authname, displayname);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Unregister"))
			{
				res0=api.unregister();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_CheckVoicemail"))
			{
				i=getIntParam("line",-1);
				res0=api.checkVoicemail(i);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_CallEx"))
			{
				i=getIntParam("line",-1);
				String phone=getParam("peer","");
				j=getIntParam("calltype",0);
				res0 = api.callEx(i, phone, j);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Call"))
			{
				i=getIntParam("line",-1);
				String phone=getParam("peer","");
				res0 = api.apiCall(i, phone);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Hangup"))
			{
				i=getIntParam("line",-1);
				String reasontext=getParam("reasontext","");
				res0 = api.apiHangup(i,reasontext);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Accept"))
			{
				i=getIntParam("line",-1);
				res0=api.acceptCall(i);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SoftphoneVideoCall"))
			{
				// Reads peer only so the argument order is kept, and always answers true.
				getParam("peer","");
				return buildApiResponseBool(functionName,true);
			}
			else if(functionName.equalsIgnoreCase("API_SoftphoneScreenshare"))
			{
				getParam("peer","");
				return buildApiResponseBool(functionName,true);
			}
			else if(functionName.equalsIgnoreCase("API_Reject"))
			{
				i=getIntParam("line",-1);
				res0=api.rejectCall(i);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_RejectEx"))
			{
				i=getIntParam("line",-1);
				String reasontext=getParam("reasontext","");
				res0=api.rejectCall(i,reasontext);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Ignore"))
			{
				i=getIntParam("line",-1);
				res0=api.ignoreCall(i);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Forward"))
			{
				i=getIntParam("line",-1);
				String phone=getParam("peer","");
				res0=api.forward(i, phone);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_TransferDialog"))
			{
				if(api.engine!= null)
					api.log(5, "EVENT,apicall API_TransferDialog");
				boolean ok = false;
				// Allowed only while transferEnabled is above 0; otherwise the answer is false and
				// a log line is written.
				if(PhoneCore.transferEnabled<=0)
					api.log(1, "EVENT,Transfer not allowed");
				else
					ok = api.transfer();
				return buildApiResponseBool(functionName, ok);
			}
			else if(functionName.equalsIgnoreCase("API_Transfer"))
			{
				i=getIntParam("line",-1);
				String phone=getParam("peer","");
				res0=api.transferCall(i, phone);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_ScreenShareAccept"))
			{
				String peer=getParam("peer","");
				boolean ok=false;
				// Needs license level above 30 and screen sharing enabled; an empty peer falls
				// back to the stored screenSharePeer, and the accept goes out as a chat message to
				// that peer.
				if(api.engine.licenseLevel>30 && PhoneCore.screenShareEnabled>0)
				{
					if(peer.length()<=0)
						peer=PhoneCore.screenSharePeer;
					if(peer.length()>0)
						ok=api.sendChat(-1, peer, "SCREEN SHARING ACCEPTED");
					else
						api.log(1, "ERROR,no screensharing request pending");
				}
				else
					api.log(1, "ERROR,screensharing not available with this license");
				return buildApiResponseBool(functionName, ok);
			}
			else if(functionName.equalsIgnoreCase("API_ScreenShareReject"))
			{
				String peer=getParam("peer","");
				boolean ok=false;
				// The reject checks only the license level, not whether screen sharing is enabled.
				if(api.engine.licenseLevel<=30)
					api.log(1, "ERROR,screensharing not available with this license");
				else
				{
					if(peer.length()<=0)
						peer=PhoneCore.screenSharePeer;
					if(peer.length()>0)
						ok=api.sendChat(-1, peer, "SCREEN SHARING REJETED");
					else
						api.log(1, "ERROR,no screensharing request pending");
				}
				return buildApiResponseBool(functionName, ok);
			}
			else if(functionName.equalsIgnoreCase("API_ScreenShare"))
			{
				String peer=getParam("peer","");
				boolean ok=false;
				if(api.engine.licenseLevel<=30 || PhoneCore.screenShareEnabled<=0)
					api.log(1, "ERROR,screensharing not available with this license");
				else
				{
					if(peer.length()>0)
						ok=api.sendChat(-1, peer, "SCREEN SHARING REQUEST");
					else
						api.log(1, "ERROR,no peer specified");
				}
				return buildApiResponseBool(functionName, ok);
			}
			else if(functionName.equalsIgnoreCase("API_AddVideo"))
			{
				i=getIntParam("line",-1);
				j=getIntParam("calltype",1);
				boolean res=false;
				// Needs an engine, a license level of at least 40 and video enabled; it sets the
				// engine's video start flags and stores the call type in api.apiResult and the
				// line in api.lastErrorCode.
				if(api.engine != null)
				{
					if(api.engine!= null)
						api.log(5, "EVENT,apicall API_Video "+PhoneCore.intToStr(i));
					if(api.engine.licenseLevel < 40)
						api.log(1,"ERROR,api not allowed");
					else if(!PhoneCore.videoEnabled)
						api.log(1,"WARNING, video is not enabled1");
					else
					{
						PhoneCore.videoRequested = true;
						api.engine.videoDisabled=false;
						api.engine.videoStartTime=PhoneCore.currentTime();
						api.engine.videoStopTime=0;
						api.engine.videoStartPending = true;
						api.engine.stateChanged=true;
						api.engine.stateChangeTime=PhoneCore.currentTime();
						api.apiResult=j;
						api.lastErrorCode=i;
						res=true;
					}
				}
				return buildApiResponseBool(functionName,res);
			}
			else if(functionName.equalsIgnoreCase("API_StopVideo"))
			{
				i=getIntParam("line",-1);
				if(api.engine != null)
				{
					api.log(5, "EVENT,apicall API_StopVideo "+PhoneCore.intToStr(i));
					api.engine.stateChanged=true;
					api.engine.stateChangeTime=PhoneCore.currentTime();
				}
				// The line is stored even without an engine, and the answer is always true.
				api.pendingStateB = i;
				return buildApiResponseBool(functionName,true);
			}
			else if(functionName.equalsIgnoreCase("API_MuteEx"))
			{
				i=getIntParam("line",-1);
				// Mute defaults to true and direction to 4 when the arguments are missing.
				boolean b=getBoolParam("mute",true);
				j=getIntParam("direction",4);
				res0 = api.muteEx(i, b, j);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Mute"))
			{
				i=getIntParam("line",-1);
				boolean b=getBoolParam("mute",true);
				res0 = api.mute(i, b);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_IsMuted"))
			{
				i=getIntParam("line",-1);
				res1 = api.isMuted(i,false);
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_IsOnHold"))
			{
				i=getIntParam("line",-1);
				res1 = api.isOnHold(i,false);
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_HoldChange"))
			{
				i=getIntParam("line",-1);
				res0 = api.holdCall(i);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Hold"))
			{
				i=getIntParam("line",-1);
				boolean b=getBoolParam("hold",true);
				res0 = api.apiHold(i, b);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_ConfEx"))
			{
				i=getIntParam("line",-1);
				String phone=getParam("peer","");
				boolean add=getBoolParam("add",true);
				res0 = api.conference(i,phone,add);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Conf"))
			{
				String conf=getParam("peer","");
				res0 = api.postMessage(conf);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Chat"))
			{
				String peer=getParam("peer","");
				res0 = api.startChat(peer);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Dtmf"))
			{
				i=getIntParam("line",-1);
				String dtmf=getParam("dtmf","");
				res0=api.sendDtmf(i, dtmf);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SendChat"))
			{
				i=getIntParam("line",-1);
				String peer=getParam("peer","");
				String message=getParam("message","");
				res0=api.sendChat(i, peer, message);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SendChatIsComposing"))
			{
				i=getIntParam("line",-1);
				String peer=getParam("peer","");
				res0=api.sendChatComposing(i, peer);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_VoiceRecord"))
			{
				i=getIntParam("startstop",3);
				j=getIntParam("now",0);
				String filename=getParam("filename","");
				res0=api.voiceRecord(i, j, filename);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_AudioDevice"))
			{
				res0=api.setAudioDevice();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetAudioDeviceList"))
			{
				i=getIntParam("line",-1);
				res2 = SipApi.blankString();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetAudioDevice"))
			{
				i=getIntParam("line",-1);
				if(api.engine == null)
				{					
					res2="ERROR: not initialised";
					return buildApiResponseText(functionName,res2);
				}

				api.engine.lastApiActivity = PhoneCore.currentTime();
				res2=api.engine.primaryAudioDevice;
				// Device 0 is the selected device, 1 the primary, 2 the secondary; any other value
				// keeps the primary set just above.
				switch(i)
				{
				case 0:
					res2=api.engine.selectedAudioDevice;
					break;
				case 1:
					res2=api.engine.primaryAudioDevice;
					break;
				case 2:
					res2=api.engine.secondaryAudioDevice;
					break;
				}

				api.log(5, "EVENT,apicall API_GetAudioDevice "+PhoneCore.intToStr(i)+": "+res2);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_SetAudioDevice"))
			{
				i=getIntParam("dev",-1);
				String devname=getParam("devicename","");
				j=getIntParam("immediate",0);
				res0=api.setAudioDevice(i,devname,j);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetVolume"))
			{
				i=getIntParam("dev",1);
				j=getIntParam("volume",50);
				res0=api.setVolume(i,j);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetVolume"))
			{
				i=getIntParam("dev",-1);
				res1=api.getVolume(i);
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_GetVersion"))
			{
				res2 = api.getVersion();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_NumExists"))
			{
				res0=api.checkRegistrationState();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetSSID"))
			{
				String v=getParam("ssidval",new String());
				res0=api.setSecretKey(v);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetPresenceStatus"))
			{
				String param=getParam("status","");
				res0=api.setPresenceStatus(param);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetPresenceStatus"))
			{
				res2 = "";
				// The status is reported only when presence is enabled; otherwise the text stays
				// empty.
				if(api.engine != null)
				{
					if(api.engine.isPresenceEnabled())
						res2 = api.engine.presenceStatus;
				}
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_NewUser"))
			{
				String xrecv=getParam("user","");
				res0=api.newUser(xrecv);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_CheckPresence"))
			{
				String xrecv=getParam("userlist","");
				res0=api.checkPresence(xrecv);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_CheckBLF"))
			{
				String xrecv=getParam("userlist","");
				res0=api.checkBLF(xrecv);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Unsubscribe"))
			{
				res0=api.unsubscribe();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetContactName"))
			{
				String contact_name=getParam("name","");
				String contact_value=getParam("param","");
				res0=api.setContactName(contact_name,contact_value);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetContactSIP"))
			{
				String contact_name=getParam("name","");
				String contact_value=getParam("param","");
				res0=api.setContactSip(contact_name,contact_value);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetContactPhone"))
			{
				String contact_name=getParam("name","");
				String contact_value=getParam("param","");
				res0=api.setContactPhone(contact_name,contact_value);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetContactSpeedDial"))
			{
				String contact_name=getParam("name","");
				String contact_value=getParam("param","");
				res0=api.setContactSpeedDial(contact_name,contact_value);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetContactName"))
			{
				String contact_name=getParam("name","");
				res2=api.getContactName(contact_name);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetContactSIP"))
			{
				String contact_name=getParam("name","");
				res2=api.getContactSip(contact_name);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetContactPhone"))
			{
				String contact_name=getParam("name","");
				res2=api.getContactPhone(contact_name);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetContactSpeedDial"))
			{
				String contact_name=getParam("name","");
				res2=api.getContactSpeedDial(contact_name);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetContactPresenceStr"))
			{
				String contact_name=getParam("name","");
				res2=api.getContactPresenceText(contact_name);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetContactPresence"))
			{
				String contact_name=getParam("name","");
				res2=api.getContactPresence(contact_name);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_SetContacts"))
			{
				String contacts=getParam("contacts","");
				res0=api.saveContacts(contacts);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetContacts"))
			{
				res2=api.getContacts();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_DelContact"))
			{
				String contact_name=getParam("name","");
				res0=api.removeContact(contact_name);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_AddContact"))
			{
				String contact=getParam("params","");
				res0=api.addContact(contact);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetContact"))
			{
				String contact_name=getParam("name","");
				String contact_value=getParam("params","");
				res0=api.setContact(contact_name,contact_value);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetContact"))
			{
				String contact_name=getParam("name","");
				res2=api.getContactInfo(contact_name);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetContact"))
			{
				String contact_name=getParam("name","");
				res2=api.getContactInfo(contact_name);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_ServerInit"))
			{
				String adr=getParam("address","");
				if(api.engine != null)
					api.log(5, "EVENT,apicall API_ServerInit "+adr);
				// Stores the address in api.pendingHost and marks the engine state changed; the
				// answer is always true.
				api.pendingHost = adr;
				if(api.engine != null)
					api.engine.stateChanged=true;
				return buildApiResponseBool(functionName,true);
			}
			else if(functionName.equalsIgnoreCase("API_CapabilityRequest"))
			{
				String server=getParam("server","");
				String username=getParam("username","");
				res0=api.requestCapabilities(server,username);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetSIPHeader"))
			{
				i=getIntParam("line",-1);
				String hdr=getParam("hdr","");
				res0=api.setSipHeader(i,hdr);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetSIPHeader"))
			{
				i=getIntParam("line",-1);
				String hdr=getParam("hdr","");
				res2=api.getSipHeader(i,hdr);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetSIPMessage"))
			{
				i=getIntParam("line",-1);
				j=getIntParam("dir",0);
				int k=getIntParam("type",0);
				res2=api.getSipMessage(i,j,k);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_SendSIP"))
			{
				String msg=getParam("msg","");
				res0=api.sendSip(msg);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetRegFailReason"))
			{
				// The extended flag is passed through to getRegFailReason; without an engine a
				// fixed text is returned.
				boolean html = getBoolParam("extended",false);
				if(api.engine != null)
				{
					res2=api.engine.getRegFailReason(html);
				}
				else
					res2="No initialized / sip stack not started";
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetDiscReasonText"))
			{
				String line=getParam("line","");
				res2=api.getDiscReasonText(line);
				return buildApiResponseText(functionName,res2);
			}          
			else if(functionName.equalsIgnoreCase("API_HTTPGet"))
			{
				String url=getParam("url","");
				res2=api.httpGet(url);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_HTTPPost"))
			{
				String url=getParam("url","");
				String data=getParam("data","");
				res0=api.httpPost(url, data);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone"))
			{
				String url=getParam("url","");
				String data=getParam("data","");
				res0=api.httpRequestAsync2(url, data);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_HTTPReqAsync"))
			{
				String url=getParam("url","");
				String data=getParam("data","");
				res0=api.httpRequestAsync(url, data);    
				return buildApiResponseBool(functionName,res0);
			}          
			else if(functionName.equalsIgnoreCase("API_HTTPReq"))
			{
				String url=getParam("url","");
				String data=getParam("data","");
				res2=api.httpRequest(url, data);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetLastRecSIPMessage"))
			{
				String line=getParam("line","");
				res2=api.getLastRecSipMessage(line);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_IsRegistered"))
			{
				if(api.engine!=null)
				{
					res0=api.engine.isRegistered();
				}
				else
					res0=false;

				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_IsRegisteredEx"))
			{
				// Without an engine the result stays 0, the value res1 was given before dispatch.
				if(api.engine!=null)
				{
					res1=api.engine.getRegistrationState();
				}
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_IsEncrypted"))
			{
				res1=api.getCallState();
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_IsOnline"))
			{
				res0=api.isReady();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_ClearCredentials"))
			{
				res0=api.requestRefresh();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_DelSettings"))
			{
				// Passes the level argument to api.setSpeaker; the empty result gives code 499
				// with HTTP status 200.
				int xAudio=getIntParam("level",-1);
				api.setSpeaker(xAudio);
				return "";
			}
			else if(functionName.equalsIgnoreCase("API_GetConfigHash"))
			{
				// Returns the version text without the APIREQUEST wrapper, so the reply body is
				// the bare text.
				return api.getVersion();
			}
			else if(functionName.equalsIgnoreCase("API_Exit"))
			{
				// Both exit branches return an empty result, so an HTTP peer still gets a reply
				// with code 499.
				api.exitApp();
				return "";
			}
			else if(functionName.equalsIgnoreCase("API_ExitEx"))
			{
				api.exitNow();
				return "";
			}
			else if(functionName.equalsIgnoreCase("API_GetCallerID"))
			{
				i=getIntParam("line",-1);
				res2=api.getCallerId(i);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetIncomingDisplay"))
			{
				i=getIntParam("line",-1);
				res2=api.getIncomingDisplay(i);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_LineToCallID"))
			{
				i=getIntParam("line",-1);
				res2=api.getCallId(i);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_CallIDToLine"))
			{
				String callid=getParam("callid","");
				res1=api.callIdToLine(callid);
				return buildApiResponseInt(functionName,res1);
			}       
			else if(functionName.equalsIgnoreCase("API_GetLineStatus"))
			{
				i=getIntParam("line",-1);
				res1=api.getLineStatus(i);
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_IsInCall"))
			{
				res1=api.getRegState();
				return buildApiResponseInt(functionName,res1);
			}      
			else if(functionName.equalsIgnoreCase("API_NeedRatingRequest"))
			{
				res0=api.needRatingRequest();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_IsSpeaking"))
			{
				if(api.engine!=null)
				{
					// Without an engine the answer stays false, the value res0 was given before
					// dispatch.
					res0=api.engine.isSpeaking();
				}
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetLineStatusText"))
			{
				i=getIntParam("line",-1);
				res2=api.getLineStatusText(i);
				return buildApiResponseText(functionName,res2);
			}       
			else if(functionName.equalsIgnoreCase("API_GetLineDetails"))
			{
				i=getIntParam("line",-1);
				res2=api.getCallStatus(i);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_VAD"))
			{
				res2=api.getVadStats(true);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_SetBChange"))
			{
				api.setModeB();
				return "";
			}
			else if(functionName.equalsIgnoreCase("API_SetAChange"))
			{
				api.setModeA();
				return "";
			}
			else if(functionName.equalsIgnoreCase("API_HasLicenseLimit"))
			{
				res1=api.getLicenseLimit();
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount"))
			{
				res1=api.getCurrentConnectedCallCount();
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_GetLastCallDetails"))
			{
				res2=api.pollCommandData();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_ShowLog"))
			{        
				res0=api.showLog();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SaveFileRemote"))
			{
				String filename=getParam("filename","");
				String content=getParam("content","");
				res0=api.saveRemoteFile(filename, content);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_LoadFileRemote"))
			{
				String filename=getParam("filename","");
				res0=api.loadFileRemote(filename);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_LoadFileRemoteSync"))
			{
				String filename=getParam("filename","");
				res2=api.loadFileRemoteSync(filename);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_SaveFile"))
			{
				String filename=getParam("filename","");
				String content=getParam("content","");
				res0=api.saveFile(filename, content);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_LoadFile"))
			{
				String filename=getParam("filename","");
				res2=api.loadFile(filename);
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_PushContactlist"))
			{
				String userlist=getParam("userlist","");
				res0=api.pushContactlist(userlist);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_AddLog"))
			{
				i=getIntParam("level",1);//loglevel
				String param=getParam("text","");
				res0=api.logMessage(i, param);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_ShouldResetBeforeCall"))
			{
				res0=api.shouldResetBeforeCall();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetBindir"))
			{
				res2=SipApi.emptyValue();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetWorkdir"))
			{
				res2=api.getLocalPath();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetAltWorkdir"))
			{
				res2=api.getStatusText2();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetStatus"))
			{
				i=getIntParam("line",-1);
				j=getIntParam("strict",0);
				res2=api.getStatusX(i, j);
				return buildApiResponseText(functionName, res2);
			}
			else if(functionName.equalsIgnoreCase("API_GetLastRecInvite"))
			{ 
				res2=api.engine.lastReceivedInvite;
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_IsIncomingVideo"))
			{
				res0=api.hasVideo();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_SetBlacklist"))
			{
				String str=getParam("str","");
				res0=api.setBlacklist(str);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_GetBlacklist"))
			{
				res2=api.getStatusText();
				return buildApiResponseText(functionName,res2);
			}
			else if(functionName.equalsIgnoreCase("API_AddToBlacklist"))
			{
				String str=getParam("str","");
				res0=api.addToBlacklist(str);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_RecFiles_UploadEx"))
			{
				String filelist=getParam("filelist","");
				String server=getParam("ftp","");
				res0=api.uploadRecordings(filelist,server);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_RecFiles_Upload"))
			{
				res0=api.uploadRemaining();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_RecFiles_Clear"))
			{
				res0=api.clearRemaining();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_RecFiles_Del"))
			{
				res0=api.delRecFiles();
				return buildApiResponseBool(functionName,res0);
			}


			else if(functionName.equalsIgnoreCase("API_ShouldReset"))
			{
				res1=api.getLineCount();
				return buildApiResponseInt(functionName,res1);
			}
			else if(functionName.equalsIgnoreCase("API_Poll"))
			{
				// Poll traffic is left out of the level 5 logs in processReceived and
				// processCommandExtern.
				res2=api.poll();
				return buildApiResponseText(functionName, res2);
			}
			else if(functionName.equalsIgnoreCase("API_TestEcho"))
			{
				String echo=getParam("echo","");
				res2=api.testEcho(echo);
				return buildApiResponseText(functionName, res2);
			}
			else if(functionName.equalsIgnoreCase("API_TestEx"))
			{
				res1=api.init();
				return buildApiResponseInt(functionName, res1);
			}
			else if(functionName.equalsIgnoreCase("API_JSSendTest"))
			{
				// The count defaults to 1000 when missing.
				int count=getIntParam("count",1000);
				res1=api.logEvent(count);
				return buildApiResponseInt(functionName, res1);
			}
			else if(functionName.equalsIgnoreCase("API_HTTPKeepAlive"))
			{
				res0=api.keepAlive();
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_NATKeepAlive"))
			{
				String server=getParam("server","");
				res0=api.natKeepAlive(server);
				return buildApiResponseBool(functionName,res0);
			}
			else if(functionName.equalsIgnoreCase("API_Record"))
			{
				j=getIntParam("record",1);
				res0=api.startRecording(j);
				return buildApiResponseBool(functionName,res0);
			}
			else
			{
				// Unknown names set notFound, so HTTP peers get 404 Not found.
				notFound = true;
				if(stack.apiLogLevel>=5)
					logLevel(5,"WARNING,wpapi invalid command "+functionName);
				return "ERROR: no such function "+functionName;
			}
		} catch(Throwable ex)
		{
			// Any exception inside a branch becomes an error text and sets notFound; the step in
			// the log shows how far dispatch got.
			notFound = true;
			stack.logException(4, "(wpapi) ProcessCommand ("+PhoneCore.intToStr(step)+")", ex);
			return "ERROR: exception occured";
		}
    }
}
