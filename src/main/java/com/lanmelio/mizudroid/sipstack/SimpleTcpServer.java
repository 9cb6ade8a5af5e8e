/*
 * Runs a TCP listener on the loopback address on its own thread, serves one client at a time and
 * passes each request to an RtspHandler. listen binds the first port it can in a stepped range and
 * starts the thread. run accepts a client, gathers lines until a blank line, and hands the
 * collected text to the handler, which replies through send on the same writer. stopServer only
 * sets flags that the loop checks between connections and between lines, and the thread closes its
 * sockets when the loop ends.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class SimpleTcpServer extends Thread
{

    PhoneCore engine = null;
    CallLine context = null;
    ServerSocket serverSocket = null;
    /**
     * Only the current client; writer and reader belong to it, and closeClient sets all three to
     * null after each connection.
     */
    Socket clientSocket = null;
    PrintWriter writer = null;
    BufferedReader reader = null;
    /**
     * Created on the first request and reused for every later client, so its CSeq and session id
     * carry over between connections.
     */
    RtspHandler handler = null;
    /**
     * Zero means not listening: run leaves its loop, and send writes nothing.
     */
    int listenPort = 0;
    boolean stopped = false;
    int retries = 5;
    int serverType = 0; // what the server carries, set by its creator (4: RTSP video)

    public SimpleTcpServer(PhoneCore _engine, CallLine context)
    {
        engine = _engine;
        this.context = context;
    }

    /** Closes the current client's streams and socket, each step guarded on its own. */
    private void closeClient()
    {
        try { if (writer != null) writer.close(); } catch (Throwable e) { }
        writer = null;
        try { if (reader != null) reader.close(); } catch (Throwable e) { }
        reader = null;
        try { if (clientSocket != null) clientSocket.close(); } catch (Throwable e) { }
        clientSocket = null;
    }

    private void close()
    {
        engine.log(5, "EVENT,simpletcp close", false);
        try
        {
            closeClient();
            // The listening socket is closed only after the client, and listenPort is zeroed so
            // send stops writing.
            try { if (serverSocket != null) serverSocket.close(); } catch (Throwable e) { }
            serverSocket = null;
            listenPort = 0;
        }
        catch (Throwable e)
        {
        }
    }

    public final int listen(int port)
    {
        try
        {
            int mp;

            listenPort = 0;

            // Tries port, port+2, and so on up to port+58, thirty attempts; e.g. from 5000, if
            // 5000 is taken, 5002 is tried next.
            for (mp = port; mp < port + 60; mp+=2) {
                try {
                    // Backlog of 50, bound to the loopback address so only local processes can
                    // connect.
                    serverSocket = new ServerSocket(mp, 50, InetAddress.getLoopbackAddress());

                    listenPort = mp;
                    engine.log(5, "EVENT,simpletcp listen on "+ PhoneCore.toText(listenPort), false);
                    break;
                }
                catch(Throwable e)
                {
                    // A failed bind is logged and the next candidate is tried.
                    engine.logError(4, "(SimpleTCP) listen", e);
                }
            }

            stopped = false;
            // The thread starts even when no port was bound; run then finds listenPort 0 and
            // closes at once. A Thread can start only once, so a second listen fails here and
            // returns 0.
            start();

            return listenPort;
        }
        catch (Throwable e)
        {
            engine.logError(4, "(SimpleTCP) init", e);
            close();
        }
        return 0;
    }


    public final void stopServer()
    {
        // Nothing is closed or interrupted here; run sees the flags once a blocked accept or
        // readLine returns.
        stopped = true;
        listenPort = 0;
    }

    public final boolean send(String data)
    {
        try
        {
            if (listenPort > 0)
            {
                // Nothing is written unless a client is connected at this moment.
                if (writer == null) return false;

                writer.write(data);
                writer.flush();
            }
        }
        catch (Throwable e)
        {
            engine.logError(4, "(SimpleTCP) send", e);
        }
        return false;
    }

    @Override
    public final void run()
    {
        String cont;
        String line;

        try
        {
            // A stopServer call made before the thread runs ends it here, without reaching close.
            if (stopped) return;

            engine.markThreadStarted("SimpleTCP");
            engine.setThreadTag("tcp333");

            CrashHandler.install();

            while (!stopped) {
                try {
                    if (listenPort<=0) break; // stopped

                    // Blocks until a local client connects; while one client is served, others
                    // wait in the backlog.
                    clientSocket = serverSocket.accept();
                    if (clientSocket != null) {
                        writer = new PrintWriter(clientSocket.getOutputStream(), true);
                        reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        if (writer != null && reader != null) {
                            engine.log(5, "EVENT,simpletcp client connected from " + clientSocket.getRemoteSocketAddress().toString(), false);

                            cont = "";
                            // Lines are joined with CRLF, restoring the line ends that readLine
                            // removed, until a blank line ends one request.
                            while ((line = reader.readLine()) != null) {
                                // an empty line ends the request headers
                                if (line.length() == 0) {
                                    if (handler == null) handler = new RtspHandler(engine, null);

                                    if (this != null) {
                                        // Linking the handler to this server makes its replies go
                                        // back over this connection rather than a UDP channel.
                                        handler.tcpServer = this;
                                        handler.context = handler.tcpServer.context;
                                    }

                                    // Blank lines with no gathered text, such as extra line breaks
                                    // between requests, are skipped.
                                    if (handler.tcpServer != null && cont != null && cont.length() > 0) {
                                        handler.handleRequest(cont);
                                    }
                                    cont = "";
                                } else cont += line + "\r\n";

                                if (stopped) break;
                            }
                            // When the client disconnects, readLine returns null and the loop goes
                            // to the next accept without the one-second pause; the finally block
                            // still closes the client.
                            continue;
                        }
                    }
                    // Reached only when accept or the streams yield null; waits a second before
                    // accepting again.
                    PhoneCore.sleepMs(1000L);
                } catch (Throwable e) {
                    // An error on one connection is logged, and the loop goes on to accept again.
                    engine.logError(4, "(SimpleTCP) runInner", e);
                } finally {
                    closeClient();
                }
            }
        }
        catch (Throwable e)
        {
            // If even logging fails, the failure is reported as fatal and run returns without
            // closing.
            try { engine.logError(4, "(SimpleTCP) runExtern", e); } catch (Throwable e1) { PhoneCore.fatal("FATALCATCH: SimpleTCP.runex"); return; }
        }
        try { close(); } catch (Throwable f) { PhoneCore.fatal("FATALCATCH: SimpleTCP.runex"); }
    }
}
