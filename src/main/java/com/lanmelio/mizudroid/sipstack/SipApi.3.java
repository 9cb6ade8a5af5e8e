package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

public final class SipApi  {

	static ToneGenerator toneGenerator;
	
	TransportHolder transport= null;
	
	String username="";
	
	Context context= null;
	SipStackApi settings=null;
	
    public String callTarget="";
    public String authName = "";
    public String callId2 = "";
    public String password = "";
    public String domain = "";
    public int port = 0;
    public String contactRoute = "";
    public String contactHost="";
 	public int authAlgorithm = 0;
 	
    public long callTimeout = 0;
    
    public PhoneCore engine = null;
    boolean autoRegisterPending=false;
    boolean pendingRingTimeout=false;
    
	public CallSession callManager = null;
	boolean inCall=false;
	boolean resetPending=false;
	Ringtone ringtone=null;
	RingtoneManager ringtoneManager=null;
	Vibrator vibrator=null;
	MediaPlayer mediaPlayer=null;

    private void playRingToneOut(int event)
    {
    	try
    	{
    		if(engine.ringMode<=0)return;
        	
            // resetPending is true only while a ring is being started; any stop event (event <= 0)
            // clears it.
            if(event>0) resetPending=true; else resetPending=false;
    		
    		log(5 , "EVENT, play ringtone out 0");
    		// The generator is static and shared, so any earlier tone is stopped and released
    		// before a new one is made. Otherwise an old instance would keep sounding and would
    		// never be released.
    		if(toneGenerator!=null)
    		{
    			log(5 , "EVENT, try play ringtone out 1");
    			try 
    			{
    				toneGenerator.stopTone();
				} 
    			catch (Throwable err) 
    			{
				}
    			try 
    			{
    				toneGenerator.release();
				} 
    			catch (Throwable err) 
    			{
				}
    			toneGenerator=null;
    		}
    		    		
    		// Only a positive event starts a tone. Zero or negative events only tear down the
    		// current one.
    		if(event>0)
    		{
                log(4 , "EVENT,play ringtone out" );
        		int ISTREAM_TYPE =1;
        		int oSTREAM_TYPE =-99;

        		// Event 1 picks the stream from the configured ringStream code. Higher events use
        		// the engine's in-call or normal stream, so the tone plays where call audio goes.
        		if(event<=1)
        		{
		    		switch(engine.ringStream)
		    		{
	    	    		case 0:ISTREAM_TYPE =0; break;//VOICE_CALL
		    			case 1:ISTREAM_TYPE =1; break;//SYSTEM
		    			case 2:ISTREAM_TYPE =2; break;//RING
		    			case 3:ISTREAM_TYPE =3; break;//MUSIC
		    			case 4:ISTREAM_TYPE =4; break;//ALARM
		    			case 5:ISTREAM_TYPE =5; break;//NOTIFICATION
		    			default:ISTREAM_TYPE =4; break;//ALARM
		    		}
		    		oSTREAM_TYPE =ISTREAM_TYPE; 
        		} 
        		else
        		{
        			int stream=0;
        			if(engine.audioSetting==2) stream= engine.getInCallStream();
        			else stream=engine.getStreamType(false);
        			
        			ISTREAM_TYPE=stream;
        			oSTREAM_TYPE=stream;
        		}
        		
        		// oSTREAM_TYPE is always set on both branches above, so this is a guard that keeps
        		// the volume lookup on a real stream.
        		if(oSTREAM_TYPE==-99)oSTREAM_TYPE=ISTREAM_TYPE;
    			
          		AudioManager audiomanager=null;
          		if(context!=null) audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    			int streamMaxVolume=100;
    			int streamVolume=50;
    			if(audiomanager!=null)
    			{
    				streamVolume=audiomanager.getStreamVolume(oSTREAM_TYPE);
    				streamMaxVolume=audiomanager.getStreamMaxVolume(oSTREAM_TYPE);
    			}
    			// Volume is scaled to the 0–100 range that ToneGenerator takes; for example, a
    			// stream volume of 7 with a maximum of 15 gives 7*100/15 = 46. With no
    			// AudioManager, the defaults give 50.
    			int pct=streamVolume*100/streamMaxVolume;
    			
    			if(engine.logLevel>=4)log(4 , "EVENT, play ringtone4 "+PhoneCore.toStr(event)+" "+PhoneCore.toStr(streamVolume)+" "+PhoneCore.toStr(streamMaxVolume)+" "+PhoneCore.toStr(pct));
    			
    			toneGenerator = new ToneGenerator(ISTREAM_TYPE,pct);
    			toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    			if(engine.logLevel>=5)log(5 , "EVENT, play ringtone out started");
    		}
    		else
    		{
                if(engine.logLevel>=5)log(5 , toneGenerator!=null?"EVENT, stop ringtone out":"EVENT, stop ringtone out nothing to do" );
        		try 
        		{
        			if(toneGenerator!=null) toneGenerator.stopTone();
    			} 
        		catch (Throwable err) 
        		{
    			}
        		try 
        		{
        			if(toneGenerator!=null)toneGenerator.release();
    			} 
        		catch (Throwable err) 
        		{
    			}
        		toneGenerator=null;
                if(engine.logLevel>=5)log(5 , "EVENT, stop ringtone out finished");
    		}
    	}
    	catch(Throwable err)
        {
        	engine.onError(3,"PlayRingToneOut",err);
        }
    }    

    
    /**
     * Stops whatever incoming ring is active (MediaPlayer, Ringtone, vibration) and, only for
     * event 1, starts a new one. The stage value is put into error messages so a logged failure
     * shows which step it reached.
     */
    private void playRingToneIn(int event)
    {
    	int stage=0;
    	try
    	{
    		if(engine.ringMode<=0)return;
    		
    		log(5 , "EVENT, try play ringtone in 1");
            if(event>0) resetPending=true; else resetPending=false;
            stage=1;
            try	
            {
        		// The manager is created only when a ring is about to start. A failure here is
        		// reported but does not stop the cleanup below.
        		if(ringtoneManager==null && event>0)
        		{
        			stage=2;
        			log(5 , "EVENT, try play ringtone in 2");
        			ringtoneManager =new RingtoneManager(context);
        			log(5 , "EVENT, try play ringtone in 21");
        		}
        	}
        	catch(Throwable err)
            {
            	engine.onError(3,"PlayRingToneIn1",err);
            }

        	stage=3;
    		if(mediaPlayer!=null)
    		{
    			log(5 , "EVENT, try play ringtone in 3");
    			try 
    			{
    				mediaPlayer.stop();
    			} 
    			catch (Throwable e2) 
    			{
    			}
    			try 
    			{
    				mediaPlayer.release();
    			} 
    			catch (Throwable e2) 
    			{
    			}
    			mediaPlayer=null;
    		}
        	stage=4;

    		try	
        	{
        		if(ringtone!=null)
        		{
        			log(5 , "EVENT, try play ringtone in 4");
        			try	
        	    	{
        	    		ringtone.stop();
        	    	}
        	    	catch(Throwable err)
        	        {
        	    		stage=6;
        	    		engine.onError(3,"PlayRingToneIn2",err);
        	        }
        			stage=7;
        			ringtone=null;
        			if(ringtoneManager!=null)
        			{
        				stage=8;
        				ringtoneManager.stopPreviousRingtone();
        			}
        		}
        	}
        	catch(Throwable err)
            {
            	engine.logError(3,"PlayRingToneIn3 ("+PhoneCore.toStr(stage)+")",err);
            }    	

        	stage=10;
            try	
        	{
        		if(vibrator!=null)
        		{
        			log(5 , "EVENT, try play ringtone in 5");
        			stage=11;
        	        vibrator.cancel();
            		vibrator= null;
        		}
        	}
        	catch(Throwable err)
            {
            	engine.onError(3,"PlayRingToneIn4",err);
            }
            
            log(5 , "EVENT, try play ringtone in 44 ("+PhoneCore.toStr(event)+")");
            	
        	stage=12;
            // Cleanup has already run, so any event other than 1 ends here as a pure stop.
            if (event!=1) 
            {
            	log(5 , "EVENT, try play ringtone nothing to do");
            	return;
            }
            
            stage=13;
            log(4 , "EVENT,play ringtone inX " + engine.ringtoneUri);

            // No ring at all while a phone call is active on the device, so the ring does not play
            // over it.
            if(engine.isNativeCallActive())
            {
                log(4 , "EVENT,ringtone skipped on phone native call");
                return;
            }

            AudioManager oAudioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            stage=14;
        	int mode=oAudioManager.getRingerMode();
        	stage=15;
        	int vibrate=oAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

        	stage=16;
            // Silent mode suppresses both sound and vibration, because this return comes before
            // the vibration step.
            if(mode==AudioManager.RINGER_MODE_SILENT)
            {
                log(4 , "EVENT,ringtone skipped on phone silent");
            	return;
            }
            
            // vibrateMode 2 always vibrates and 1 never does. Any other value follows the phone:
            // vibrate mode, or normal mode with ringer vibration switched on.
            if (engine.vibrateMode==2 || (engine.vibrateMode!=1 && (mode==AudioManager.RINGER_MODE_VIBRATE || (mode==AudioManager.RINGER_MODE_NORMAL && vibrate==AudioManager.VIBRATE_SETTING_ON))))
            {
                try	
            	{
	                log(4 , "EVENT,play ringtone with wibrate");
	            	vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	            	// The pattern alternates off and on times in ms: no delay, buzz 100, pause
	            	// 250, buzz 1000, pause 250, buzz 500. Repeat index 1 loops from the first
	            	// buzz, so the 0 ms lead-in happens only once.
	            	long[] pattern = { 0, 100, 250, 1000, 250, 500 };
	            	vibrator.vibrate( pattern, 1 );
            	}
            	catch(Throwable err)
            	{
            	   	stage=17;
            		engine.onError(3,"PlayRingToneIn7",err);
            	}
            }

            int ISTREAM_TYPE=AudioManager.STREAM_RING;
    		stage=18;
    		
            switch(engine.ringStream)
    		{
    	    	case 0:ISTREAM_TYPE =AudioManager.STREAM_VOICE_CALL; break;
    			case 1:ISTREAM_TYPE =AudioManager.STREAM_SYSTEM; break;
    			case 2:ISTREAM_TYPE =AudioManager.STREAM_RING; break;
    			case 3:ISTREAM_TYPE =AudioManager.STREAM_MUSIC; break;
    			case 4:ISTREAM_TYPE =AudioManager.STREAM_ALARM; break;
    			case 5:ISTREAM_TYPE =AudioManager.STREAM_NOTIFICATION; break;
    			default:ISTREAM_TYPE =AudioManager.STREAM_RING; break;
    		}
            	
    		// A muted ring stream ends the sound path here. Any vibration started above keeps
    		// running until the next stop event.
    		if(oAudioManager.getStreamVolume(ISTREAM_TYPE)<=0)
    		{
    			log(5 , "EVENT, ringtone stream volume is zero");
    			return;
    		}
    		stage=102;
            
            boolean used=false;
            try
            {
                Uri uri=null;
                // A custom ringtone string is tried first. A parse failure is reported and leaves
                // uri null, which falls through to the defaults.
                if(engine.ringtoneUri.length() > 0)
                {
                	 try
                     {
    	                 uri = Uri.parse(engine.ringtoneUri);
                     }
                     catch(Throwable err)
                     {
                     	engine.onError(3,"Cannot get uri from ring string ("+engine.ringtoneUri+")", err);
                     }
                }
                else
                {
                	log(5 , "EVENT, no custom ringtone is set");
                }

                // The default fallback order is ringtone, then alarm, then notification. The first
                // non-null default URI wins.
                if(uri==null)
                {
                	if(engine.ringtoneUri.length() > 0)log(5 , "WARNING,user ringtone not loaded " + engine.ringtoneUri);
                	uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                	stage=103;
                    if(uri==null)
                    {
                       stage=104;
                       uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                       if(uri==null)
                       {
                    	   stage=106;
                    	   uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                       }
                       else
                       {
                    	   stage=105;
                       }
                    } 
                } 
                
                if(uri==null)
                {
             	    log(5 , "WARNING,not playing ringtone " + engine.ringtoneUri);
                }
                else
                {
                    if(engine.ringtoneUri.length() > 0) log(5 , "EVENT,playing user ringtone " + engine.ringtoneUri);
                    
                    stage=107;
                    mediaPlayer = new MediaPlayer();

                    if(mediaPlayer==null)
                    {
                 	    log(5 , "WARNING,cannot start ringtone media player " + engine.ringtoneUri);
                    }
                    else
                    {
                        // If the chosen URI cannot be loaded, one retry is made with the default
                        // ringtone URI. A failure there goes to the catch below and leaves used
                        // false.
                        try 
                        {
                        	mediaPlayer.setDataSource(context, uri);
                    	} 
                        catch (Throwable e) 
                        {
                    		stage=108;
                         	engine.logError(4,"PlayRingToneIn91 ("+PhoneCore.toStr(stage)+")",e);
                          	//if failed to set, try default
                   		  	stage=1081;
                       	    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                   		  	stage=1082;
                        	mediaPlayer.setDataSource(context, uri);
                    	}
                        
                		stage=109;
                    	mediaPlayer.setAudioStreamType(ISTREAM_TYPE);
                		stage=110;
                    	// Looping keeps the ring going until a later call to this method stops and
                    	// releases the player.
                    	mediaPlayer.setLooping(true);
                		stage=111;
                    	mediaPlayer.prepare();
                		stage=112;
                    	mediaPlayer.start();
                    	used=true;
                    }
                }
       		} 
            catch(Throwable err) 
	        {
            	engine.logError(3,"PlayRingToneIn9 ("+PhoneCore.toStr(stage)+")",err);
	        }
            
            // used is true only after MediaPlayer.start() succeeded. In every other case the
            // Ringtone path below is tried.
            if(used)return;
            
            stage=121;
            log(4 , "EVENT, failback to ringtone mode"); 
            if(ringtone==null)
            {
            	stage=123;
                try
                {
                	ringtone = RingtoneManager.getRingtone(context,Settings.System.DEFAULT_RINGTONE_URI);
                }
                catch(Throwable err1)
                {
                	engine.onError(3,"PlayRingToneIn8", err1);
                }
            }
            
            // This fallback order differs from the MediaPlayer one: alarm, then notification, then
            // ringtone.
            if(ringtone==null)
            {
       		    stage=124;
                Uri alterUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if(alterUri==null)
                {
              	   stage=126;
              	   alterUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
              	   if(alterUri==null)
              	   {
                	   stage=127;
              	       alterUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
              	   }
                }
                stage=128;   
                if(alterUri==null)
                {
                	log(4 , "WARNING, failback to ringtone mode failed on no alteruri");
                } 
                else
                {
                  	 ringtone = RingtoneManager.getRingtone(context,alterUri);
                }
            }
            
            if(ringtone!=null)
            {
            	stage=201;
                // The Ringtone is put on the same stream whose volume was checked above.
                ringtone.setStreamType(ISTREAM_TYPE);
            	stage=130;
            	ringtone.play();
       		    stage=131;
           	    log(5 , "EVENT, play ringtone in started" );
            }
            else
            {
                   log(4,"WARNING, failback to ringtone mode failed on no oRingtone");
            }
            
    	}
    	catch(Throwable err)
        {
        	engine.onError(3,"PlayRingToneIn ("+PhoneCore.toStr(stage)+")",err);
        }
    	
    }
    
    /**
     * Adds the given entry to the front of the comma-separated presence list and sends a presence
     * request if the stack can send one now. It returns true only when the request was sent.
     * Otherwise it returns false and the updated list is kept for later.
     */
    public final boolean checkPresence(String presencecontactlist)
    {
        if (engine==null) return false;

        boolean ret=false;
        
        try
        {
        	engine.apiUsed=true;
        	engine.lastApiCall=PhoneCore.getTickCount();

        	if (!engine.isPresenceAllowed())
        	{
        		log(3,"EVENT,presence not allowed on checkpresence "+PhoneCore.toStr(PhoneCore.presenceSupport)+" "+PhoneCore.toStr(PhoneCore.presenceMode)+" "+PhoneCore.toStr(engine.presenceEnabled));
        		return false;
        	}

        	// An empty argument means re-checking the stored list, so it is not added again.
        	if(presencecontactlist.length() <= 0) presencecontactlist=engine.presenceUserList;

        	if(presencecontactlist.length() <= 0)
        	{
        	    log(3,"WARNING,missing userlist");
        		return false; //nemeni sa, nic nerobi  						
        	}

            if (presencecontactlist.equals(engine.presenceUserList))
            {
            	log(5,"EVENT,apicall API_CheckPresence same: "+presencecontactlist);
        	}
        	else 
        	{
            	log(5,"EVENT,apicall API_CheckPresence new: "+presencecontactlist);
        		
        		//vymazat, ak tam uz je elementem
                if ((engine.presenceUserList.length() > 0) && (engine.presenceUserList.indexOf(","+presencecontactlist+",")>=0)) engine.presenceUserList=engine.replace(engine.presenceUserList,","+presencecontactlist+",",",");
                
                // The new entry goes first with one comma between parts. ",a," with "b" gives
                // ",b,a,", and "a,b" with "c" gives ",c,a,b".
                if((engine.presenceUserList.length()>0) && (engine.presenceUserList.charAt(0)==','))
                {
                	engine.presenceUserList=","+presencecontactlist+engine.presenceUserList; 
                }
                else
                {
                	engine.presenceUserList=","+presencecontactlist+","+engine.presenceUserList; 
                }
                if(engine.presenceUserList.length()>0 && engine.presenceUserList.indexOf(",")>0) engine.saveSetting("presenceuserlist", engine.presenceUserList);
        	}

        	// Checked again after the list update, so the list change stays even when this returns
        	// false.
        	if (!engine.isPresenceAllowed())
            {
        		log(3,"WARNING,presence was disabled "+PhoneCore.toStr(PhoneCore.presenceSupport)+" "+PhoneCore.toStr(PhoneCore.presenceMode)+" "+PhoneCore.toStr(engine.presenceEnabled));
            	return false;
            }

            // Presence modes below 2 do not send while a call is in progress.
            if (PhoneCore.presenceMode<2 && engine.inCall)
            {
            	log(3,"EVENT,skip presence because in call");
            	return false;
            }

            if(engine.serverType == 1 && engine.isGateway && engine.gateway!=null)
            {
                log(3,"EVENT,skip presence  for gateways");
                return false;
            }
            
        	if ((callManager != null) && (engine.presenceUserList.length() > 0) && engine.canSendRequests())
        	{
                log(5,"EVENT,apicall API_CheckPresence check: "+engine.presenceUserList);
                callManager.sendRequest(27,null,-1,"","");
                return true; 
        	}
            log(5,"EVENT,apicall API_CheckPresence will be handled later: "+engine.presenceUserList);
        }
        catch (Throwable err)
        {
        	engine.onError(1,"API_CheckPresence",err);
        }
        
    	return ret;
    }
    

	public final boolean isIdle()
	{
		// With no engine there is nothing running, so it counts as idle.
		if(engine==null)return true;
		
		// A queued call target counts as busy even during shutdown, so this check comes before the
		// shutdown check.
		if(engine.pendingCallTarget.length() >0) return false;
		if(PhoneCore.shutdown)return true;
        return !engine.hasActiveCalls();
	}

    
	/**
	 * Same list handling as checkPresence, for the BLF list. It returns true only when the BLF
	 * request was sent right away.
	 */
	public final boolean checkBLF(String blfcontactlist)
	{
		if(engine==null)return false;

		boolean ret=false;
		 
		try 
		{
			engine.apiUsed=true;
	    	engine.lastApiCall=PhoneCore.getTickCount();
	    	    	
			if(PhoneCore.blfMode<=0)
			{
		    	log(3,"WARNING,blf not allowed");
		    	return false;
			}
			
			// An empty argument re-checks the stored BLF list without changing it.
			if(blfcontactlist.length() <=0) blfcontactlist=engine.blfUserList;
	    	if(blfcontactlist.length() <=0)
	    	{
		    	log(3,"WARNING,missing userlist");
	        	return false; //nemeni sa, nic nerobi  						
	    	}
	    	
			//test na zmenu
	        log(5,"EVENT,apicall API_CheckBLF: "+blfcontactlist);
	        	
	        if((!blfcontactlist.equals(engine.blfUserList)))
	        {
	           //vymazat, ak tam uz je elementem
	           if((engine.blfUserList.length() > 0) && (engine.blfUserList.indexOf(","+blfcontactlist+",")>=0)) engine.blfUserList=engine.replace(engine.blfUserList,","+blfcontactlist+",",",");
	           
	           if((engine.blfUserList.length() > 0) && (engine.blfUserList.charAt(0)==','))         	
	           {
	           		engine.blfUserList=","+blfcontactlist+engine.blfUserList; 
	           }
	           else
	           {
	           		engine.blfUserList=","+blfcontactlist+","+engine.blfUserList; 
	           }
	           
	           if((engine.blfUserList.length() > 0) && (engine.blfUserList.indexOf(",")>0)) engine.saveSetting("blfuserlist", engine.blfUserList);
	        }

	        if((callManager != null) && (engine.blfUserList.length()>0) && engine.canSendRequests())
	        { 
	            callManager.sendRequest(35,null,-1,"","");         		 
	            return true; 
	        }  
	      
		} 
		catch (Throwable err) 
		{
        	engine.onError(1,"API_CheckBLF",err);
		}
		 return ret;
	}
	
	//------------------------common------------------------------------------------------------------------------------------------
	

    public static String emptyValue() 
    {
        return PhoneCore.resolve(""); 
    } 
	
    public final int getCurrentConnectedCallCount() 
    {
    	try
        {
        
	    	if(callManager==null)return 0;
	    	return callManager.getConnectedCallCount();
    	} 
    	catch (Throwable err) 
		{
        	PhoneCore.reportError("ERROR: API_GetCurrentConnectedCallCount",err);
        	return 0;
		}
    }
    
	/**
	 * Creates the engine on first use and clears the shutdown, suspend, terminate and stop flags
	 * so the stack can run again. If engine creation fails, the next line throws, and the outer
	 * catch returns false.
	 */
	public final boolean startStack() 
	{
		try
		{
	    	log(5 ,"EVENT,apicall API_StartStack");
	    	
	    	try
	    	{
		        if (engine==null) 
		        {
		        	engine=new PhoneCore(context,settings);
		        	engine.setApi(this);
		        	log(4 , "EVENT,common initialized1");
		        }
	    	}
	        catch (Throwable err)
	        {
	       		PhoneCore.reportError("err7478",err);
	        }
	        
	        engine.shutdownPending=false;
	    	
	        // The API is refused only when both the license level is 30 or lower and API
	        // restriction is on.
	        if (engine.licenseLevel <=30 && PhoneCore.restrictApi)
	    	{
	            log(1,"ERROR,api not allowed");
	    		return false;
	    	}
	        
	        engine.suspended=false;
	        engine.terminated=false;
	    	engine.apiUsed=true;

	        engine.stopPending=false;
	    	engine.startRequestTime=PhoneCore.getTickCount();
	    	engine.lastApiCall=PhoneCore.getTickCount();

	    	// Marks that ring-timeout handling is due after a start.
	    	pendingRingTimeout=true;
	        
		} 
		catch (Throwable err) 
		{
			PhoneCore.reportError("ERROR: err545435",err);
			return false;
		}
        
		return true;
	}

	/**
	 * Returns true when the stack should be reset before placing a call, and records that reset.
	 * All the throttles below must pass first.
	 */
	public final boolean shouldResetBeforeCall()
	{
        try
    	{
        	if(engine==null)return false;

        	if(!PhoneCore.resetRequested)
        	{
        		if(!engine.isResetNeeded(true,false))return false;  
        	}
    		
        	// After an hour with no reset, the counter starts over, so the cap applies per hour.
        	if(engine.lastResetTime!=0 && PhoneCore.getTickCount() - engine.lastResetTime > 60*60*1000)
          	{
          		engine.resetCount=0;
          	}

        	//stop after 25 resets per hour
          	if(engine.resetCount > 25)
          	{
          		return false;
          	}
          	
        	// At least 20 seconds between resets. After a failed reset, 10 seconds must pass
        	// before another try.
        	if(engine.lastResetTime!=0 && PhoneCore.getTickCount() - engine.lastResetTime < 20*1000)
        	{
        		return false;
        	}
        	
          	if(engine.lastResetFailTime!=0 && PhoneCore.getTickCount() - engine.lastResetFailTime < 10*1000)
          	{
          		return false;//no resets on resetfailed
          	}

          	if(engine.inCall)return false ; //no resets during call
         
          	if(engine.hasPendingCalls())return false ; //no resets when calls pending

          	log(2 , "EVENT, need sipstack reset before call");

          	// Once a reset is decided, calls are blocked for 7 seconds, the request flag is
          	// consumed and the stack is marked not ready. The order matters for the next call of
          	// this method, which then sees the new lastResetTime.
          	engine.callsDisabledUntil=PhoneCore.getTickCount() + 7000;//disable calls 7 second by now
          	
    		PhoneCore.resetRequested=false;
    		engine.resetCount++;
    		engine.lastResetTime=PhoneCore.getTickCount();
    		engine.stackReady=false;

    		return true;
    	}
    	catch (Throwable err) 
		{
        	PhoneCore.reportError("ERROR: API_ShouldResetBeforeCall",err);
        	return false;
		}
 	
	}
	
	//------------------------contacts------------------------------------------------------------------------------------------
	
    
    public final String getContactName(String id) 
    {
        try 
        {
            if(engine==null) return "";
            // The contact getters return an empty string when the engine or the contact is
            // missing, or when the lookup throws.
            Contact cc=engine.findContact(id);
            if(cc!=null) return (cc.name); 
        } 
        catch (Throwable err) 
        {
        	engine.onError(3,"API_GetContactName",err);
        }
        return "";    	
    }

    public final String getContactPhone(String id) 
    {
        try 
        {
            if(engine==null) return "";
            Contact cc=engine.findContact(id);
            if(cc!=null) return (cc.phone); 
        } 
        catch (Throwable err) 
        {
        	engine.onError(3,"API_GetContactPhone",err);
        } 
        return "";    	
    }

    public final String getContactSpeedDial(String id) 
    {
        try 
        {
            if(engine==null) return "";
            Contact cc=engine.findContact(id);
            if(cc!=null) return (cc.speedDial); 
        } 
        catch (Throwable err) 
        {
        	engine.onError(3,"API_GetContactSpeedDial",err);
        } 
        return "";    	
    }
    
    public final String getContactSip(String id) 
    {
        try 
        {
            if(engine==null) return "";
            Contact cc=engine.findContact(id);
            if(cc!=null) return (cc.sipUri); 
        } 
        catch (Throwable err) 
        {
        	engine.onError(3,"API_GetContactSIP",err);
        } 
        return "";    	
    }

    //------------------------sw reg api------------------------------------------------------------------------------------------
    

	public final boolean register()
	{
		try 
		{
	    	log( 5,"EVENT,apicall API_Register");

	        if (engine==null) return false;
	        
	    	// Registration needs a license level above 20.
	    	if (engine.licenseLevel<=20)
	    	{
	            log(1,"ERROR,api not allowed");
	    		return false;
	    	}

	        engine.stopPending=false;
	        // Forces the configuration to be read again before the pending registration runs.
	        engine.configReload=true;//config needs reload
	    	engine.startRequestTime=PhoneCore.getTickCount();

	    	engine.apiUsed=true;
	    	engine.lastApiCall=PhoneCore.getTickCount();

	    	// Registration is only flagged here; it happens later, and true means the request was
	    	// accepted, not that registration succeeded.
	    	autoRegisterPending=true;
		} 
    	catch (Throwable err) 
		{
    		PhoneCore.reportError( "ERROR: err5445115",err);
    		return false;
		}
		return true;
	}

	//------------------------stack identity------------------------------------------------------------------------------------------
    
	public final String getLocalAddress() 
	{
		try
		{
	        // This getter also creates the engine on first use, so it works before startStack.
	        if (engine==null)
	        {
	        	engine=new PhoneCore(context,settings);
	        	engine.setApi(this);
	        	log(4 , "EVENT,common initialized1");
	        }
		} 
		catch (Throwable err) 
		{
    		PhoneCore.reportError("yu45ft34b",err);
		}
        
        if(engine==null) return "";
        
    	engine.lastApiCall=PhoneCore.getTickCount();
    	engine.apiUsed=true;
    	
    	// A non-empty suffix is appended after a single space.
    	if (PhoneCore.addressSuffix.length()>0)
    	{
    		return engine.localAddress + " " + PhoneCore.addressSuffix;
    	}
    	else return engine.localAddress;
    }

	public final int getLineCount() 
	{
    	if(engine!=null)  return engine.lineCount;
    	else return 0;
     }

}
