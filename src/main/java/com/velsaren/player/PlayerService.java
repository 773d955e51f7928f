/*
 * Plays internet radio streams through the BASS audio library inside a bound Android service.
 * setActivity must run first, because initPlayer uses the host for errors and for the notification
 * intent; initPlayer then opens the output device, loads plugins and moves the service to the
 * foreground. start_playing queues a PlayURL on a single player thread, which replaces the current
 * stream and reports the outcome through PlayerInterface callbacks posted to the UI thread. The
 * chan handle is shared: it is written on the player thread and read by the sync callbacks, DoMeta
 * and the level getters that feed the level views.
 */
package com.velsaren.player;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.un4seen.bass.BASS;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerService extends Service 
{
    /**
     * Handle of the current BASS stream; PlayURL writes it and every other method reads it.
     */
    private int chan;
    
    private PendingIntent pendIntent;
    private Notification notification;
    
	/**
	 * Both this field and activity refer to the same host object, set together by setActivity.
	 */
	private Activity appActivity = null;
	private PlayerInterface activity;	
		
	private String ServiceDisplayName = "Player Service"; 
	
	private final IBinder mBinder = new PlayerServiceBinder();
	
	Handler handler = new Handler();
	Runnable timer;
	
	/** Streams are opened one after another, so each frees the one before it. */
	private final ExecutorService player = Executors.newSingleThreadExecutor();
	
	public void setActivity(Activity activ,String servicedisplayname)
	{
		appActivity = activ;
	    activity = (PlayerInterface) activ;
	    ServiceDisplayName = servicedisplayname;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	@Override
	public void onCreate() 
	{
	    super.onCreate();
	};
	
	@Override
	public void onDestroy() 
	{
        // Frees the output device and the loaded plugins (0 selects all of them), then stops the
        // player thread from taking new streams.
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0);
        player.shutdown();
		stopForeground(true);
		super.onDestroy();
	}
	
	/**
	 * Opens the default output at 44100 Hz. On failure only the error callback runs, and the
	 * service is not moved to the foreground.
	 */
	public void initPlayer()
	{
		// setup output - "real" device
		if (!BASS.BASS_Init(-1,44100,0)) activity.onBassError("Can't initialize device");
		else
		{
			String plugins = "";
			
			// load all the plugins in the app's libs dir
			String path=getApplicationInfo().nativeLibraryDir;
			String[] list=new File(path).list();
			// Each file in the native library dir is tried as a plugin; BASS_PluginLoad returns 0
			// for files it cannot load, so only loaded names are collected.
			for (String lib : list)
			{
				int a=BASS.BASS_PluginLoad(path+"/"+lib,0);

				if(a!=0)
				{
					plugins += lib+"\n";
				}
			}
			if(plugins.isEmpty())
			{
			}
                
			// enable playlist processing for .m3u, .pls, and .asx files
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
        
			Intent notificationIntent = new Intent(this, appActivity.getClass());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With FLAG_ACTIVITY_SINGLE_TOP, tapping the notification reuses the activity already
			// on top instead of stacking a new one.
			pendIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
        
			notification = new NotificationCompat.Builder(getBaseContext()).setContentTitle(ServiceDisplayName).setContentText("Running..").setSmallIcon(R.drawable.ic_launcher).setContentIntent(pendIntent).build();			
			// FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
			notification.flags |= Notification.FLAG_NO_CLEAR;
        
			// start the service in the foreground
			startForeground(1,notification);
		}
    }
	
	/**
	 * BASS calls this on its own thread when stream metadata changes, so DoMeta is posted to the
	 * UI thread because it calls the host.
	 */
	BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() 
	{
		public void SYNCPROC(int handle, int channel, int data, Object user) 
		{
			activity.onUIThread(new Runnable() {
				public void run() {
					DoMeta();
				}
			});
		}
    };
	
    public class PlayerServiceBinder extends Binder 
    {
    	public PlayerService getService() 
    	{
            // Return this instance so clients can call public methods
            return PlayerService.this;
        }
    }
    
    /**
     * Extracts Shoutcast data about current playing multimedia stream.
     */
    public void extractShoutcastNames(String metadata)
    {
        // 13 is the length of the searched prefix. Example: "StreamTitle='A - B';" gives artist A
        // and song B, while "A - B - C" splits into three parts, so the whole title becomes the
        // artist and the song is empty.
        int ti=metadata.indexOf("StreamTitle='");
        if (ti>=0)
        {
            // The title ends with "';", so a quote inside it is kept; without that end, indexOf gives
            // -1 and substring throws.
            String artistandsong = metadata.substring(ti+13,metadata.indexOf("';", ti+13));

            String delimiter = " - ";
	         
            String[] parts = artistandsong.split(delimiter);
            
            if(parts.length==2)
            {
	        	activity.onBassInfo(parts[0],parts[1]);
            }
            
            if(parts.length!=2)
            {
	        	activity.onBassInfo(artistandsong,"");
            }
        }
        else
        {
        	// Metadata without a StreamTitle still reports placeholder names, which replace the
        	// previous track info.
        	activity.onBassInfo("unknown artist","unknown song");
        }
    }
    
	void DoMeta()
	{
		// Shoutcast metadata is tried first; OGG comment tags are read only when it is absent.
		String meta = (String)BASS.BASS_ChannelGetTags(chan,BASS.BASS_TAG_META);
		if (meta!=null)	// got Shoutcast metadata
		{
			extractShoutcastNames(meta);
		}
		else
		{
			// got Icecast/OGG tags
			String[] ogg=(String[])BASS.BASS_ChannelGetTags(chan,BASS.BASS_TAG_OGG);
			if (ogg!=null)
			{
				String artist=null,title=null;
				for (String s : ogg)
				{
					// Keys match case-insensitively, so ARTIST= and Artist= both count; a later
					// tag with the same key overwrites an earlier one.
					if	(s.regionMatches(true, 0, "artist=", 0, 7))	artist=s.substring(7);
					else if (s.regionMatches(true, 0, "title=", 0, 6)) title=s.substring(6);
				}
				// With no title nothing is reported; a lone title is passed as the artist, with an
				// empty song.
				if (title!=null)
				{
					if (artist!=null) activity.onBassInfo(artist, title);
					else activity.onBassInfo(title, "");
				}
			}
		}
	}
	
    BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() 
    {
		public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) 
		{
        }
    };
	
	/**
	 * When the stream ends, the displayed names are reset to placeholders on the UI thread.
	 */
	BASS.SYNCPROC EndSync = new BASS.SYNCPROC() 
	{
		public void SYNCPROC(int handle, final int channel,final  int data, Object user) 
		{
			activity.onUIThread(new Runnable() {
			    public void run() {   
						activity.onBassInfo("Artist Name","Song Name");
			        }
			    });
		}
    };
    
    public void stop_playing()
    {
    	BASS.BASS_ChannelStop(chan);
    }
    
    /**
     * Runs only on the single player thread, so stream switches happen in submission order and
     * never overlap.
     */
    public class PlayURL implements Runnable
    {
    	String url;
    	
    	public PlayURL(String address)
    	{
    		url = address;
    	}
    	
    	public void run()
    	{
    	   	
            // release the current stream
			BASS.BASS_StreamFree(chan);
             
            // open new stream; chan is 0 when the stream could not be opened, and the level
            // getters then read handle 0.
			chan = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK|BASS.BASS_STREAM_STATUS|BASS.BASS_STREAM_AUTOFREE, StatusProc, 0);
			
			BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_META, 0, MetaSync, 0); // Shoutcast sync
			BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, 0); // Icecast/OGG sync
			BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0); // stream sync
			
            // Play the Stream
            BASS.BASS_ChannelPlay(chan, false);

            // On failure the UI is reset to stopped with placeholder names; the error callback
            // below runs on the player thread, not the UI thread.
            if (chan==0)
            {
                activity.onUIThread(new Runnable() {
    				public void run() {
    					activity.onBassInfo("Artist Name","Song Name");
    					
    					BASS.BASS_ChannelStop(chan);
    					
    					activity.onBassRequestStopLoadingAnimation();		
    					activity.onBassStatusStop();
    					
    					activity.onBassRequestRadioTextureUpdate();					  
    				}
    			});

                activity.onBassError("Can't play the stream");
            }
            else
            {
                
                // On success the loading animation stops, the status becomes play, and any tags
                // already present are shown.
                activity.onUIThread(new Runnable() {
    				public void run() {
    					activity.onBassRequestStopLoadingAnimation();		
    					activity.onBassStatusPlay();
    					DoMeta();	// tags that came with the stream's start
    					activity.onBassRequestRadioTextureUpdate();
    				}
    			});
            }
    	} // play url
    }

	public void start_playing(String url)
	{		
		// Returns at once; the host learns the result through its callbacks.
		player.execute(new PlayURL(url));
	}
	
	public float getRadioBufferLevel()
	{    
        long len = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END);	// file length
        
        long buf = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER);	// amount buffered

        // A zero or -1 length, or a -1 buffer amount, is reported as an empty buffer.
        if (len==0 || len==-1 || buf==-1) return 0;	// something's gone wrong
        
        // The division is integer division before the float return: buf 30000 of len 120000 gives
        // 25, and 29999 of 120000 gives 24.
        return (100*buf/len);
	}
	
	public int getRadioLeftChannelLevel()
	{
		// The left level sits in the low 16 bits and the right level in the high 16 bits; -1 is
		// reported as 0.
		int level = BASS.BASS_ChannelGetLevel(chan);
		
		if(level==-1)
			return 0;
		else
			return (int) (((level&0xffff)/32768f)*100);
	}
	
	public int getRadioRightChannelLevel()
	{
		int level = BASS.BASS_ChannelGetLevel(chan);
		
		if(level==-1)
			return 0;
		else
			return (int) (((level>>>16)/32768f)*100);
	}
}
