package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Uploads one local file by opening a URLConnection to an ftp-style URL. While uploadMode > 0, the
 * constructors queue the file in engine.pendingUploads as "name,path," pairs, and run removes them
 * after a successful upload.
 */
public final class FtpUploadThread extends Thread
{
    PhoneCore engine = null;
    int status = 3;
    String localPath = "";
    String fileName = "";
    boolean secure = false;
    String targetUrl = "";
  	String callId = "";
  	String userName = "";
  	String callerId = "";
  	String calledId = "";
    boolean userTriggered = false;
 
	public FtpUploadThread(String _localpath, String newFileName, PhoneCore _engine,int newStatus)
	{
        try
    	{
            setName("FTPUp");
            
            // Secure uploads may fall back to engine.defaultUploadUrl, and only they can delete
            // the local file when done.
            secure = true;
            engine = _engine;
            localPath = _localpath;
            fileName = newFileName;
            status = newStatus;
            engine.lastIoTime = PhoneCore.currentTime();
            if ( engine.uploadMode > 0 )
            {
                // This constructor queues fileName as given, without extractFileName, so a later
                // removal by name may not match this entry.
                engine.pendingUploads += fileName + "," + localPath + ",";
            	engine.pendingQueue.savedAt = PhoneCore.currentTime();
            }
        }
        catch (Throwable th)
        {
       		engine.log(2,"FTPUpload ctor",th);
        }
	}

	public FtpUploadThread(String _localpath, String newFileName, PhoneCore _engine,int newStatus, String callid, String username, String calleridX, String calledidX)
	{
        try
    	{
            setName("FTPUp4");
            
            secure = true;
            engine = _engine;
            localPath = _localpath;
            fileName = newFileName;
            status = newStatus;
            engine.lastIoTime = PhoneCore.currentTime();
            callId = callid;
            userName = username;
            callerId = calleridX;
            calledId = calledidX;
            if ( engine.uploadMode > 0 )
            {
                if ( fileName.length() <= 0 )
                    fileName = PhoneCore.extractFileName(localPath);
                else
                    fileName = PhoneCore.extractFileName(fileName);

            engine.pendingUploads += fileName + "," + localPath + ",";
            engine.pendingQueue.savedAt = PhoneCore.currentTime();
            }
        }
        catch (Throwable th)
        {
        	engine.log(2,"FTPUpload ctor",th);
        }
	}

	public FtpUploadThread(String newTargetUrl, String _localpath, String newFileName, PhoneCore _engine)
	{
        try
    	{
            setName("FTPUp2");
            
            secure = false;
            targetUrl = newTargetUrl;
            engine = _engine;
            localPath = _localpath;
            fileName = newFileName;
            engine.lastIoTime = PhoneCore.currentTime();
            if ( engine.uploadMode > 0 )
            {
                if ( fileName.length() <= 0 )
                    fileName = PhoneCore.extractFileName(localPath);
                else
                    fileName = PhoneCore.extractFileName(fileName);

                engine.pendingUploads += fileName + "," + localPath + ",";
                engine.pendingQueue.savedAt = PhoneCore.currentTime();
            }
        }
        catch (Throwable th)
        {
        	engine.log(2,"FTPUpload ctor2",th);
        }
	}

    /**
     * The byte parameter only tells this overload apart from the three-string one, and marks the
     * upload as user-triggered in the records.
     */
    public FtpUploadThread(String newTargetUrl, String _localpath, String newFileName, PhoneCore _engine, byte IGNORETHIS)
    {
        try
    	{
       		setName("FTPUp27");
          	
            userTriggered = true;
            secure = false;
            targetUrl = newTargetUrl;
            engine = _engine;
            localPath = _localpath;
            fileName = newFileName;
            engine.lastIoTime = PhoneCore.currentTime();
            if ( engine.uploadMode > 0 )
            {
                if ( fileName.length() <= 0 )
                    fileName = PhoneCore.extractFileName(localPath);
                else
                    fileName = PhoneCore.extractFileName(fileName);

                engine.pendingUploads += fileName + "," + localPath + ",";
                engine.pendingQueue.savedAt = PhoneCore.currentTime();
            }
        }
        catch (Throwable th)
        {
        	engine.log(2,"FTPUpload ctor2",th);
        }
    	}

    public FtpUploadThread(String _localpath, String newFileName, PhoneCore _engine,int newStatus, byte IGNORETHIS)
    {
        try
    	{
       		setName("FTPUp7");
          	
            userTriggered = true;
            secure = true;
            engine = _engine;
            localPath = _localpath;
            fileName = newFileName;
            status = newStatus;
            engine.lastIoTime = PhoneCore.currentTime();
            if ( engine.uploadMode > 0 )
            {
                engine.pendingUploads += fileName + "," + localPath + ",";
                engine.pendingQueue.savedAt = PhoneCore.currentTime();
            }
        }
        catch (Throwable th)
        {
        	engine.log(2,"FTPUpload ctor",th);
        }
    }

	public final void run()
	{
        boolean sucessUpload = false;
        int TheStep = -1;
		String masked = "";
		int bytes = 0;

        try
        {
        	BufferedInputStream istream= null;
            OutputStream ostream = null;

            try
            {

	            engine.enterSection("FTPUpload");
	            CrashHandler.install();

                // With an empty localPath, fileName is used as the path. If both are empty, the
                // method returns before any record is sent.
                if ( localPath.length() <= 0 )
                    localPath = fileName;
	            if ( localPath.length() <= 0 )
                   return ;

            engine.endStep("ftp9");

	            engine.lastIoTime = PhoneCore.currentTime();

                TheStep = 3;

	            URLConnection connection = null;
          
	            try
	            {
            		String uploadUrl= targetUrl;
            		// The URL is chosen in this order: targetUrl, then defaultUploadUrl for secure
            		// uploads only, then engine.uploadUrl, then a URL built from the ftpHost when
            		// ftpMode >= 2.
            		if ( uploadUrl.length() <= 0 && secure )
            			uploadUrl = engine.defaultUploadUrl;
            		if ( uploadUrl.length() <= 0  )
            			uploadUrl = engine.uploadUrl;
            		// This is set before the URL is built, so error records still have a
            		// destination to report.
            		masked = uploadUrl;
                	if ( uploadUrl.length() <= 0 && engine.ftpMode >= 2 )
                	{
                		String auth = engine.decryptParam(secure ? "encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==" : "encrypted__3__FiIQWVgCExRoAw8MVFYA");
                		uploadUrl = engine.decryptParam("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + auth + "@" + engine.ftpHost + ":27/FILENAME";
                	}

                    if ( fileName.length() <= 0 )
                    	fileName = PhoneCore.extractFileName(localPath);
                    else
                        fileName = PhoneCore.extractFileName(fileName);

                    TheStep = 4;

	            	int pos = uploadUrl.indexOf( "FILENAME");
                    if ( pos < 0 )
		            	pos = uploadUrl.indexOf("THEFILE");
		            if ( pos >=0 )
		            {
                        // The tag found is skipped: "FILENAME" has 8 characters, "THEFILE" 7.
                        uploadUrl = uploadUrl.substring(0,pos) + fileName + uploadUrl.substring(pos+(uploadUrl.startsWith("FILENAME",pos)?8:7));
                        TheStep = 5;
		            }
                    else
                    {
                    	if ( uploadUrl.length() > 0 )
                    		uploadUrl = uploadUrl + "/" + fileName;
                    	else if ( uploadUrl.length() <= 0 )
                    		uploadUrl = fileName;
                    }

                    // The order matters. DATETIME and DATE_TIME are replaced before DATE and TIME,
                    // otherwise DATE would consume part of DATETIME.
                    if ( uploadUrl.indexOf("DATETIME") >= 0 )
                    	uploadUrl=engine.replaceTag(uploadUrl,"DATETIME",PhoneCore.dateTimeString());
                    if ( uploadUrl.indexOf("DATE_TIME") >= 0 )
                    	uploadUrl=engine.replaceTag(uploadUrl,"DATE_TIME",PhoneCore.dateTimeString());
                    if ( uploadUrl.indexOf("DATE") >= 0 )
                    	uploadUrl=engine.replaceTag(uploadUrl,"DATE",PhoneCore.dateString());
                    if ( uploadUrl.indexOf("TIME") >= 0 )
                    	uploadUrl=engine.replaceTag(uploadUrl,"TIME",PhoneCore.timeString());
                    if ( uploadUrl.indexOf("SERVER") >= 0 )
                    	uploadUrl=engine.replaceTag(uploadUrl,"SERVER",PhoneCore.resolveServer(engine.getSetting(5343,true)));
                    // The counter is incremented on every upload. COUNTER is replaced in fileName
                    // after fileName has already been put into the URL, so it only shows up in
                    // logs and queue removal.
                    PhoneCore.fileCounter++;
                    if ( fileName.indexOf("COUNTER") >= 0 )
                        fileName = engine.replaceTag(fileName,"COUNTER", PhoneCore.intToString(PhoneCore.fileCounter));
                    if ( callId.length() > 0  && uploadUrl.indexOf("CALLID") >= 0 )
                        uploadUrl=engine.replaceTag(uploadUrl,"CALLID",callId);
                    if ( userName.length() > 0  && uploadUrl.indexOf("USER") >= 0 )
                        uploadUrl=engine.replaceTag(uploadUrl,"USER",userName);
                    if ( callerId.length() > 0  && uploadUrl.indexOf("CALLER") >= 0 )
                        uploadUrl=engine.replaceTag(uploadUrl,"CALLER",callerId);
                    if ( calledId.length() > 0  && uploadUrl.indexOf("CALLED") >= 0 )
                        uploadUrl=engine.replaceTag(uploadUrl,"CALLED",calledId);
                    
                    // A result of 0 also counts as absent, so ";type=i" is appended to request
                    // binary transfer unless "type=" appears after the first character.
                    if (uploadUrl.indexOf("type=") <= 0)
                    	uploadUrl = uploadUrl+";type=i";

                    masked = uploadUrl;
                    if (masked.indexOf("@")>0 && engine.verbosity<5)
                    	masked = masked.substring(masked.indexOf("@"));
                    engine.log(engine.infoLevel,"EVENT, ftp upload to: " + masked + " from file: " + localPath + " ("+fileName+")",false);

                    TheStep = 6;
	            	istream = new BufferedInputStream(new FileInputStream(localPath));
 	            	byte[] buffer = new byte[2048];
		            int len = 0;

	            	TheStep = 7;
	              
		            URL url = new URL(uploadUrl);
                    TheStep = 88;
	                connection = url.openConnection();	            
	                if (connection==null)
		            {
                        TheStep = 9;

		                String data= "VREC,-1,4,2," + PhoneCore.formatField(masked) +",cannot open connection," + (userTriggered?"USER":"AUTO");
			            engine.sendRecord(data);
				        String errcontext = "ERROR, cannot open ftp connection for  ftp upload to: " + masked + " from file: " + localPath + " ("+fileName+")";
				        engine.log(2,errcontext,false);
	                }
                    else
                    {
                        TheStep = 99;
    		            engine.lastIoTime = PhoneCore.currentTime();
                        TheStep = 99001;

    		            // With a 10 s connect timeout and a 30 s read timeout, a stalled server
    		            // cannot block the thread indefinitely.
    		            connection.setConnectTimeout(10000);
    		            connection.setReadTimeout(30000);
  		            
    		            connection.setAllowUserInteraction(false);

                        TheStep = 99002;

                        ostream = connection.getOutputStream();
                        if (ostream==null)
                        {
                        	TheStep = 99003;
    		                String data= "VREC,-1,4,2," + masked +",cannot open stream," + (userTriggered?"USER":"AUTO");
    			            engine.sendRecord(data);
    				        String errcontext = "ERROR, cannot open ftp stream for  ftp upload to: " + masked + " from file: " + localPath + " ("+fileName+")";
    				        engine.log(2,errcontext,false);
                        }
                        else
                        {
	                        TheStep = 10;

	        	            engine.lastIoTime = PhoneCore.currentTime();

	                    	TheStep = 11;
		                    while (true)  
		                    {
		                        len=istream.read(buffer);
		                        if ( len == -1 )
		                            break;
			                    TheStep = 111;
		                        ostream.write(buffer, 0, len);
		                        bytes += len;
                                // Success is decided only after the loop, from the total byte
                                // count.
                                sucessUpload = false;
			                    TheStep = 112;
			        	    	engine.lastIoTime = PhoneCore.currentTime();
			                    TheStep = 113;
		                    }
                            try { ostream.flush(); } catch (Throwable th) { } // flushing output stream.

                            TheStep = 12;
                            // A zero-byte file counts as failed and stays in, or returns to, the
                            // pending queue.
                            if ( bytes > 0 )
                            {
                            sucessUpload = true;
                            if ( engine.uploadMode > 0 && engine.pendingUploads.length() > 0 )
                            {
	                        	// Each replacement is run twice, because the constructor may have
	                        	// queued the same entry once and an earlier failure may have
	                        	// queued it again.
	                        	engine.pendingUploads = engine.pendingUploads.replace(localPath + ",", "");
	                        	engine.pendingUploads = engine.pendingUploads.replace(fileName + ",", "");
	                        	engine.pendingUploads = engine.pendingUploads.replace(localPath + ",", "");
	                        	engine.pendingUploads = engine.pendingUploads.replace(fileName + ",", "");
                                engine.pendingQueue.savedAt = PhoneCore.currentTime();
                            }

                            String data= "VREC,-1,3,2," + PhoneCore.formatField(masked) +",uploaded " + PhoneCore.intToString(bytes) + " bytes," + (userTriggered?"USER":"AUTO");
		                    engine.sendRecord(data);
		                    engine.log(engine.infoLevel,"EVENT, ftp upload finished successfully " + PhoneCore.intToString(bytes) + " bytes for ftp upload to: " + masked + " from xfile: " + localPath + " ("+fileName+")",false);
                                }
                                else
                                {
                                    sucessUpload = false;
                                    String data= "VREC,-1,4,2," + PhoneCore.formatField(masked) +",no upload data," + (userTriggered?"USER":"AUTO");
			                        engine.sendRecord(data);
				                    String errcontext = "WARNING, ftp upload error no data uploaded " + PhoneCore.intToString(bytes) + " bytes for ftp upload to: " + masked + " from xfile: " + localPath + " ("+fileName+")";
				                    engine.log(engine.infoLevel,errcontext,false);
                                }
                        }
                    }
		        }
		        catch (Throwable th)
		        {
                  String data= "VREC,-1,4,2," + PhoneCore.formatField(masked) +"," + PhoneCore.formatField("upload error " + th.getMessage()) + "," + (userTriggered?"USER":"AUTO");
		          engine.sendRecord(data);
		          String errcontext = "ftp upload error1 ("+fileName+" " + PhoneCore.intToString(TheStep) + ")";
		          if ( engine.verbosity >= 5 )
					  errcontext += " to " + masked;
		          engine.log(2,errcontext,th);
		        }
	        }
	        catch (Throwable th)
	        {
                  String data= "VREC,-1,4,2," + PhoneCore.formatField(masked) +"," + PhoneCore.formatField("upload error x " + th.getMessage()) + "," + (userTriggered?"USER":"AUTO");
		        engine.sendRecord(data);
	            engine.log(2,"ftp upload error4 " + fileName,th);
	        }
            finally
            {
                // If istream.close throws, ostream is not closed, because both closes share one
                // try block.
                try 
                { 
                    engine.lastIoTime = PhoneCore.currentTime();
                    if ( istream != null )
                        istream.close();
                    if ( ostream != null )
                        ostream.close();
                } 
                catch (Throwable th) 
                {
 		            engine.log(4,"ftp upload error3 " + fileName,th);
               }
            }

            try
            {
                // Local files, including the wav, mp3, ogg and gsm variants, are deleted only for
                // secure uploads with status 2, and only on success or when there is no upload
                // queue.
                if ( secure && status == 2 && ( sucessUpload || engine.uploadMode <= 0 ) )
                {
            		engine.log(5,"EVENT, removing local file " + localPath,false);
                    engine.deleteLocalFile(localPath);
            		engine.deleteLocalFile(PhoneCore.changeExtension(localPath,"wav"));
            		engine.deleteLocalFile(PhoneCore.changeExtension(localPath,"mp3"));
            		engine.deleteLocalFile(PhoneCore.changeExtension(localPath,"ogg"));
            		engine.deleteLocalFile(PhoneCore.changeExtension(localPath,"gsm"));
                    engine.lastUploadedFile = "";
                }    
                else if ( !sucessUpload && engine.uploadMode > 0 )
                {
                    engine.log(5,"EVENT, not removing local file a " + localPath,false);
                    // A failed upload is queued again. The constructor has already queued it once,
                    // so the entry can appear twice.
                    engine.pendingUploads += fileName + "," + localPath + ",";
                    engine.pendingQueue.savedAt = PhoneCore.currentTime();
                }
                else
                    engine.log(5,"EVENT, not removing local file b " + localPath,false);

                engine.lastIoTime = PhoneCore.currentTime();
            }
            catch (Throwable th)
            {
                engine.log(2,"ftp upload error5 " + fileName,th);
            }
        }
        catch (Throwable th)
        {
        	PhoneCore.fatalLog("FATALCATCH: hv564ddsd");
        }
 	}
}
