/*
 * Downloads one file over a URL connection on its own thread, which the constructor starts. run
 * fills in any missing remote path, local path and URL from each other and from stack defaults. It
 * then streams the data in 1 KB reads, either to the local file or, when stack.ftpCapture is
 * nonzero, into a running checksum in stack.ftpCaptured. If bytes arrive it calls
 * stack.onFileReady; otherwise it logs and reports an error, and both outcomes reset ftpCapture to
 * 0.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class FtpDownloadThread extends Thread
{
    PhoneCore stack = null;
    String url = "";
    String remotePath = "";
    String localPath = "";
    /**
     * Kept at 0 here, which lets a successful download reach onFileReady.
     */
    int overwrite = 0;
    
    public FtpDownloadThread(PhoneCore stack, String url, String remotePath, String localPath)
    {
	this.stack = stack;
	this.url = url;
	this.remotePath = remotePath;
	this.localPath = localPath;
	this.overwrite = 0;	
	start();	// the stack's only caller (loadFileRemote) constructs the download and does not start it
    }
    
    public final void run()
    {
	int count = 0;
	int stage = 1;		// progress marker, reported in the error logs
	try
	{
	    try
	    {
		stack.beginThread("FTPDownload");
		CrashHandler.install();
		setName("FTPDown");
		stack.setStage("ftp8");
		stage = 2;
		
		if (remotePath.length() <= 0)											// no remote file given: take the last part of the url
		    remotePath = url.length() > 0 && url.lastIndexOf(stack.pathSeparator) >= 0 ? url.substring(url.lastIndexOf(stack.pathSeparator) + 1) : url;
		if (localPath.length() <= 0)											// no local file given: take the last part of the remote file
			localPath = remotePath.length() > 0 && remotePath.lastIndexOf(stack.pathSeparator) >= 0 ? remotePath.substring(remotePath.lastIndexOf(stack.pathSeparator) + 1) : remotePath;

		// The path defaults above used the url as passed in, before this fallback, so an empty url
		// leaves remotePath empty.
		if (url.length() <= 0)													// if the user does not specify a url
			url = stack.defaultUrl;

		// Only when authLevel is 2 or more; the built url points at port 27 of stack.serverHost
		// and ends with the FILENAME placeholder.
		if (url.length() <= 0 && stack.authLevel >= 2)								// still no url: build one for the server host
		{
			String decoded = stack.unpackString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
			url = stack.unpackString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + decoded + "@" + stack.serverHost + ":27/FILENAME";
		}
		
		// the FILENAME placeholder in the url is replaced by the remote file
		int pos = url.indexOf("FILENAME");
		if (pos > 0)
		{
			stage = 5;
			url = url.substring(0, pos) + remotePath + url.substring(pos + 8);
		}
		else
			url = url.length() > 0 ? url + "/" + remotePath : remotePath;

		if(url.indexOf("type=")<=0)
		  url += ";type=i";
		
		stack.log(stack.eventLevel, "EVENT, ftp download from: " + url + " to file: " + localPath, false);

		stage = 7;
		FileOutputStream fos = null;
		BufferedInputStream bin = null;
		try
		{
		        URL urlo = new URL(url);
        	        stage = 8;
	                URLConnection hc = urlo.openConnection();
	                stage = 9;
	                // Connecting and each read are limited to ten seconds.
	                hc.setConnectTimeout(10000);
        	        hc.setReadTimeout(10000);
	                hc.setAllowUserInteraction(false);
  			stage = 10;
        	        bin = new BufferedInputStream(hc.getInputStream());
	     	        stage = 11;
        	        
                        // In capture mode no file is opened, so localPath is not written.
                        if (stack.ftpCapture == 0)
	                    fos = new FileOutputStream(localPath);
                        stage = 12;
		
			byte[] data = new byte[1024];
			
			while (true)
			{
        	            int len = bin.read(data);
	                    if(len < 0)
				break;
	
	                    // in capture mode only a checksum of the data is kept
	                    if (stack.ftpCapture != 0)
		            {
		                // One checksum is added per read, so the total depends on how the stream
		                // splits into reads.
		                stack.ftpCaptured += PhoneCore.checksum(data, 0, len);
		            }
		            else if(fos != null)
		                fos.write(data, 0, len);
		
			    count += len;
			}
			stage = 13;
	  	}
		catch (Throwable ex)
		{
		    stack.log(2, "ftp dowload error A (" + PhoneCore.formatInt(stage) + ")", ex);
		    // Any failure, even after some data arrived, resets count to 0, so the download counts
		    // as failed.
		    count = 0;
		}
		
        	try
                {
		    if (fos != null) 
			fos.close();
		    if (bin != null) 
		    	bin.close();
		}
		catch (Throwable ex2) {}
		    
		// Capture mode lasts for a single download only.
		stack.ftpCapture = 0;
	
		if(count > 0)
		{
		    stack.log(stack.eventLevel, "EVENT, ftp download finished successfully " + PhoneCore.formatInt(count) + " bytes from " + url + " to file: " + localPath, false);
		}
		else
		{
		    stack.log(2, "WARNING, ftp download failed from " + url + " to file: " + localPath, false);
		}
		
		// count > 0 is the only success test, so a zero-byte file is treated as a failure.
		if (count > 0 && overwrite == 0)
			stack.onFileReady(localPath);
	
	    }
	    catch (Throwable ex)
	    {
		stack.log(2, "ftp dowload error B (" + PhoneCore.formatInt(stage) + ")", ex);
	    }
	    try
	    { 
		stack.ftpCapture = 0;
		// This also runs if the block above threw, and reports the local path when nothing was
		// received.
		if(count<=0) stack.reportError("ERROR: download failed", localPath); 
	    }
	    catch (Throwable ex)
	    {
		stack.log(2, "ftp dowload error B (" + PhoneCore.formatInt(stage) + ")", ex);
	    }
	}
	catch (Throwable ex)
	{
	    PhoneCore.logFatal("FATALCATCH: hv99955aadsd");
	}
    } 
}
