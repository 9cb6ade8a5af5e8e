/*
 * Runs as a thread that sends one file to an HTTP or HTTPS URL as a multipart/form-data POST and
 * reports the result through sipStack. The first constructor uploads a local recording, and its
 * URL is resolved when the thread runs from sipStack.uploadUrl or defaultUploadUrl. The second
 * takes an explicit URL. run() fills placeholders in the URL and file name, writes a text part and
 * then the file part, and reads the response code. It then sends a VREC status and, in remove mode
 * 2, deletes the local file after a successful upload.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class HttpFileUploader extends Thread
{
	PhoneCore sipStack=null;
	String filePath="",fileName="";
	/**
	 * Only 2 triggers deletion, and only together with localFile and a successful upload; the
	 * default 3 keeps the file.
	 */
	int removeMode=3;	/*2: remove the local file after upload*/
	/**
	 * True only through the first constructor; it enables the sipStack URL fallbacks and local
	 * deletion.
	 */
	boolean localFile=false;
	String targetUrl="";
	String callId="",user="",caller="",called="";

	/**
	 * Call details given here fill the CALLID, USER, CALLER and CALLED placeholders and are also
	 * sent as X- headers.
	 */
	public HttpFileUploader(String p_filePath, String p_fileName,PhoneCore p_sipStack,int p_removeMode,String p_callId,String p_user,String p_caller,String p_called)
	{
		try
		{
			sipStack=p_sipStack;
			setName("HTTPU4p");
			localFile=true;
			filePath=p_filePath;
			fileName=p_fileName;
			removeMode=p_removeMode;
			callId=p_callId;
			user=p_user;
			caller=p_caller;
			called=p_called;
		}
		catch (Throwable e)
		{
			sipStack.logError(2,"HTTPFileUpload ctor",e);
		}
	}

	/**
	 * The explicit URL is used as given, with no fallback; the call fields stay empty, so their
	 * placeholders remain literal text and their headers go out empty.
	 */
	public HttpFileUploader(String p_targetUrl, String p_filePath, String p_fileName,PhoneCore p_sipStack)
	{
		try
		{
			sipStack=p_sipStack;
			setName("HTTPUp2");
			localFile=false;
			targetUrl=p_targetUrl;
			filePath=p_filePath;
			fileName=p_fileName;
		}
		catch (Throwable e)
		{
			sipStack.logError(2,"HTTPUpload ctor2",e);
		}
	}


	@Override
	public final void run()
	{
		try
		{
			boolean uploaded=false;
			try
			{
				int uploadedcount=0;
				sipStack.threadStarted("HTTPFileUpload");
				CrashHandler.install();


				// If both paths are empty the thread ends without any status or log entry.
				if (filePath.length()<=0)
					filePath=fileName;
				if (filePath.length()<=0)
					return;

				sipStack.checkpoint("http9");

				String charset = "UTF-8";
				String boundary = Long.toHexString(System.currentTimeMillis());
				String CRLF = "\r\n";
				// step records how far the upload got and is logged with any exception that
				// escapes the inner block.
				int step=3;
				BufferedInputStream bis=null;
				OutputStream ost=null;
				PrintWriter pw=null;

	 			try
	 			{
					String urlr=targetUrl;
					// Local uploads fall back first to sipStack.uploadUrl and then to
					// defaultUploadUrl; explicit-target uploads never fall back.
					if (urlr.length()<=0&&localFile)
						urlr=sipStack.uploadUrl;
					if (urlr.length()<=0&&localFile)
						urlr=sipStack.defaultUploadUrl;

					if (fileName.length()<=0)
						fileName = PhoneCore.getFileName(filePath);
	 				else
	 					fileName = PhoneCore.getFileName(fileName);
					
					step=4;
					// only the first file name placeholder is replaced
					int rr=urlr.indexOf("FILENAME");
					int tokenlen=8;
					if (rr<0)
					{
						rr=urlr.indexOf("THEFILE");
						tokenlen=7;
					}
					if (rr>=0)
					{
						step=5;
						urlr=urlr.substring(0,rr)+fileName+urlr.substring(rr+tokenlen);
					}
					
					// DATETIME and DATE_TIME are tested before DATE and TIME so the shorter tokens
					// do not consume part of the longer ones; the later DATE test fires only if
					// DATE still appears after the earlier replacements, and then inserts the
					// date-time.
					if (urlr.indexOf("DATETIME")>=0) urlr=sipStack.replaceToken(urlr,"DATETIME",PhoneCore.getDateTime());
					if (urlr.indexOf("DATE_TIME")>=0) urlr=sipStack.replaceToken(urlr,"DATE_TIME",PhoneCore.getDateTime());
					if (urlr.indexOf("DATE")>=0) urlr=sipStack.replaceToken(urlr,"DATE",PhoneCore.getDate());
					if (urlr.indexOf("TIME")>=0) urlr=sipStack.replaceToken(urlr,"TIME",PhoneCore.getTime());
					if (urlr.indexOf("SERVER")>=0) urlr=sipStack.replaceToken(urlr,"SERVER",PhoneCore.formatServer(sipStack.getSetting(5343,true)));
					if (urlr.indexOf("DATE")>=0) urlr=sipStack.replaceToken(urlr,"DATE",PhoneCore.getDateTime());
					// Call tokens are replaced only when the matching value is non-empty,
					// otherwise the token text stays in the URL.
					if (callId.length()>0&&urlr.indexOf("CALLID")>=0) urlr=sipStack.replaceToken(urlr,"CALLID",callId);
					if (user.length()>0&&urlr.indexOf("USER")>=0) urlr=sipStack.replaceToken(urlr,"USER",user);
					if (caller.length()>0&&urlr.indexOf("CALLER")>=0) urlr=sipStack.replaceToken(urlr,"CALLER",caller);
					if (called.length()>0&&urlr.indexOf("CALLED")>=0) urlr=sipStack.replaceToken(urlr,"CALLED",called);

					// The counter is a PhoneCore static shared by all uploads; it advances on
					// every run that gets here, even when the name has no COUNTER token.
					PhoneCore.uploadCounter++;
					if (fileName.indexOf("COUNTER")>=0) fileName=sipStack.replaceToken(fileName,"COUNTER",PhoneCore.intToStr(PhoneCore.uploadCounter));
					if (fileName.indexOf("DATETIME")>=0) fileName=sipStack.replaceToken(fileName,"DATETIME",PhoneCore.getDateTime());
					if (fileName.indexOf("DATE_TIME")>=0) fileName=sipStack.replaceToken(fileName,"DATE_TIME",PhoneCore.getDateTime());
					if (fileName.indexOf("DATE")>=0) fileName=sipStack.replaceToken(fileName,"DATE",PhoneCore.getDate());
					if (fileName.indexOf("TIME")>=0) fileName=sipStack.replaceToken(fileName,"TIME",PhoneCore.getTime());
					if (fileName.indexOf("SERVER")>=0) fileName=sipStack.replaceToken(fileName,"SERVER",PhoneCore.formatServer(sipStack.getSetting(5343,true)));
					if (fileName.indexOf("DATE")>=0) fileName=sipStack.replaceToken(fileName,"DATE",PhoneCore.getDateTime());
					if (callId.length()>0&&fileName.indexOf("CALLID")>=0) fileName=sipStack.replaceToken(fileName,"CALLID",callId);
					if (user.length()>0&&fileName.indexOf("USER")>=0) fileName=sipStack.replaceToken(fileName,"USER",user);
					if (caller.length()>0&&fileName.indexOf("CALLER")>=0) fileName=sipStack.replaceToken(fileName,"CALLER",caller);
					if (called.length()>0&&fileName.indexOf("CALLED")>=0) fileName=sipStack.replaceToken(fileName,"CALLED",called);

					sipStack.log(sipStack.eventLogLevel,"EVENT, http upload to: "+urlr+" from file: "+filePath+" ("+fileName+")",false);

					step=6;
					// Only an all-lower or all-upper "https" prefix triggers the HTTPS
					// preparation.
					if (urlr.indexOf("https")==0||urlr.indexOf("HTTPS")==0)
						sipStack.prepareHttps();

					URL url = new URL(urlr);
					URLConnection connection = url.openConnection();
					step=6001;
					connection.setDoOutput(true); // Triggers POST.
					step=6002;
					// Waits up to 10 s to connect and 20 s for each read.
					connection.setConnectTimeout(10000);
					connection.setAllowUserInteraction(false);
					connection.setReadTimeout(20000);
					connection.setRequestProperty("X-type","fileupload");
					connection.setRequestProperty("X-filename",fileName);
					connection.setRequestProperty("X-user",user);
					connection.setRequestProperty("X-caller", caller);
					connection.setRequestProperty("X-called", called);
					connection.setRequestProperty("X-callid", callId);
					connection.setRequestProperty("X-server", PhoneCore.formatServer(sipStack.getSetting(5343,true)));
					step=600210;
					// The boundary is the current millisecond time in hex; it separates the parts
					// and must not occur inside the file bytes.
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					step=60021;

					ost=connection.getOutputStream();
					step=6003;

					// Autoflush does not apply to append, so each block of header text is flushed
					// explicitly; without that, buffered text could reach ost after the raw file
					// bytes written directly to ost.
					pw = new PrintWriter(new OutputStreamWriter(ost, charset), true);
					step=6004;

					   // The first part is a plain form field named "param" whose value is the
					   // literal "filename".
					   pw.append("--" + boundary).append(CRLF);
					   pw.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
					   pw.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
					   pw.append(CRLF).append("filename").append(CRLF).flush();
					   step=6005;

					   File file = new File(filePath);
					   step=6006;
					   pw.append("--" + boundary).append(CRLF);
					   pw.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);
					   String contentType="";
					   // The type is matched by extension text anywhere after the first character
					   // of fileName; otherwise it is guessed from the local file's own name, not
					   // the renamed fileName.
					   if (fileName.indexOf(".wav")>0) contentType="audio/x-wav";
					   else if (fileName.indexOf(".mp3")>0) contentType="audio/mpeg";
					   else if (fileName.indexOf(".gsm")>0) contentType="audio/x-gsm";
					   else if (fileName.indexOf(".ogg")>0) contentType="audio/ogg";
					   if (contentType.length()<=0)
					   {
						try
						{
							contentType = URLConnection.guessContentTypeFromName(file.getName());
						}
						catch(Throwable e)
						{
						}
					   }
					   if (contentType!=null&&contentType.length()>0)
					   {
					   }
					   pw.append("Content-Type: "+ contentType).append(CRLF);
					   pw.append("Content-Transfer-Encoding: binary").append(CRLF);
					   pw.append(CRLF).flush();
					   step=6007;

					   // File bytes bypass the writer and go straight to ost in 2048-byte chunks;
					   // an empty file leaves uploadedcount at 0 and ends in the "no upload data"
					   // status.
					   bis=new BufferedInputStream(new FileInputStream(filePath));
					   step=11;

					   byte[] buffer = new byte[2048];
					   int readbytes;
					   while ((readbytes = bis.read(buffer)) != -1) {
						   ost.write(buffer, 0, readbytes);
						   uploadedcount+=readbytes;
					   }


					step=6009;
					try
					{
						ost.flush();
					}
					catch (Throwable e)
					{
						sipStack.logMinorError(5,"http uplopad flush a",e);
					}

					   pw.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.
					   // The closing delimiter is the boundary with a trailing "--".
					   pw.append("--" + boundary + "--").append(CRLF).flush();

					step=6010;
					try
					{
						pw.flush();
					}
					catch (Throwable e)
					{
						sipStack.logMinorError(5,"http uplopad flush b",e);
					}

					try
					{
						ost.flush();
					}
					catch (Throwable e)
					{
						sipStack.logMinorError(5,"http uplopad flush c",e);
					}
					
					// respCode stays 0 when the code cannot be read, including a non-HTTP
					// connection failing the cast, and 0 passes the below-400 test.
					int respCode=0;
					try
					{
						// Reading the response code sends the request; an HTTP error status makes
						// the upload count as failed.
						respCode=((HttpURLConnection)connection).getResponseCode();
						sipStack.log(5,"EVENT, http response: "+PhoneCore.intToStr(respCode),false);
					}
					catch (Throwable e)
					{
						sipStack.logMinorError(4,"http uplopad cannot obtain response code",e);
					}
					step=6011;

					// Success here means file bytes were written and the server returned no
					// error status.
					if (uploadedcount>0&&respCode<400)
					{
						uploaded=true;
						// The third status field is 3 on success and 4 on each failure path.
						sipStack.sendStatus("VREC,-1,3,3,"+urlr+",uploaded "+PhoneCore.intToStr(uploadedcount)+" bytes,AUTO");
						sipStack.log(sipStack.eventLogLevel,"EVENT, http upload finished successfully "+PhoneCore.intToStr(uploadedcount)+" bytes for http upload to: "+urlr+" from file: "+filePath+" ("+fileName+")",false);
					}
					else if (uploadedcount>0)
					{
						sipStack.sendStatus("VREC,-1,4,3,"+urlr+",upload rejected "+PhoneCore.intToStr(respCode)+",AUTO");
						sipStack.log(sipStack.eventLogLevel,"WARNING, http upload rejected with status "+PhoneCore.intToStr(respCode)+" for http upload to: "+urlr+" from file: "+filePath+" ("+fileName+")",false);
					}
					else
					{
						sipStack.sendStatus("VREC,-1,4,3,"+urlr+",no upload data,AUTO");
						sipStack.log(sipStack.eventLogLevel,"WARNING, http no data uploaded "+PhoneCore.intToStr(uploadedcount)+" bytes for http upload to: "+urlr+" from file: "+filePath+" ("+fileName+")",false);
					}


	 			}
	 			catch (Throwable x)
	 			{
					// urlr is out of scope here, so the status carries targetUrl, which is empty
					// for the first constructor.
					sipStack.sendStatus("VREC,-1,4,3,"+PhoneCore.escape(targetUrl)+","+PhoneCore.escape("upload error "+x.getMessage())+",AUTO");
	 				sipStack.logError(2,"http uplopad error1 ("+fileName+" "+PhoneCore.intToStr(step)+")",x);
	 			}

	 			// Streams close in the order file, output stream, writer; a failure closing one of
	 			// the first two skips the rest.
	 			try
	 			{
					if (bis!=null)
						bis.close();
					if (ost!=null)
						ost.close();
					if (pw!=null)
					{
						try
						{
							pw.close();
						}
						catch (Throwable e)
						{
						}
					}
	 			}
	 			catch (Throwable e)
	 			{
	 				sipStack.logMinorError(5,"http uplopad close err "+fileName,e);
	 			}
			}
			catch (Throwable e)
			{
				try
				{
					sipStack.sendStatus("VREC,-1,4,3,"+PhoneCore.escape(targetUrl)+","+PhoneCore.escape("upload error x "+e.getMessage())+",AUTO");
					sipStack.logError(2,"http uplopad error4 "+fileName,e);
				}
				catch (Throwable f)
				{
					PhoneCore.logFatal("FATALCATCH: hv564ddsdhhh");
					return;
				}
			}


			try
			{
 			// Deletion runs only after a successful upload; recordings with the same base name and
 			// other extensions go too.
 			if (localFile&&removeMode==2&&uploaded)
 			{
 				sipStack.log(5,"EVENT, removing local file "+filePath,false);
 				sipStack.deleteFile(filePath);
 				sipStack.deleteFile(PhoneCore.changeExtension(filePath, "wav"));
 				sipStack.deleteFile(PhoneCore.changeExtension(filePath, "mp3"));
 				sipStack.deleteFile(PhoneCore.changeExtension(filePath, "ogg"));
 				sipStack.deleteFile(PhoneCore.changeExtension(filePath, "gsm"));
 				// Clears sipStack.lastRecordFile once the recording and its siblings have been
 				// deleted.
 				sipStack.lastRecordFile="";
 			}
 			else
 			{
 				sipStack.log(5,"EVENT, not removing local file "+filePath,false);
 			}
			}
			catch (Throwable e)
			{
				sipStack.logError(2,"http uplopad error5 "+fileName,e);
			}
			
		}
		catch (Throwable e)
		{
			PhoneCore.logFatal("FATALCATCH: hv564ddsdhhh");
		}
			
	}

}
