/*
 * Thread that, when run, raises the server's chatState to at least 8 and then calls stop2(1),
 * ignoring any error.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ShutdownHook extends Thread
{
    SipApi server;

    public ShutdownHook(SipApi _server)
    {
        server = _server;
    }

    @Override
    public final void run()
    {
        try
        {
            CrashHandler.install();
            setName("ShutDownHook");

            if (server.chatState<8) server.chatState=8;
            server.stop2(1);
        }
        catch (Throwable e)
        {
        }
    }

}
