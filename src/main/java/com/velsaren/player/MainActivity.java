/*
 * Hosts the radio player: it binds to PlayerService, which does the playback, and swaps the
 * player, stations, options and feedback fragments in one window. Playback state lives in the
 * static radiostatus, which RadioPlay and RadioStop change and the service's callbacks update. The
 * UI helpers then redraw the play button and track names, but only while the player fragment is on
 * top. Fragments call back through LibInterface, the service through PlayerInterface, and the
 * startup update check through CheckForUpdateInterface. A phone listener stops playback when a
 * call rings and can restart it when the call ends.
 */
package com.velsaren.player;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velsaren.player.http.CheckForUpdate;
import com.velsaren.player.http.CheckForUpdateInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.un4seen.bass.BASS;

public class MainActivity extends FragmentActivity 
                                                             	implements PlayerInterface, LibInterface, CheckForUpdateInterface
{
	/**
	 * Keys for the saved instance state: whether the radio was playing or loading, and whether the
	 * menu was enabled.
	 */
	private final String instance_PLAY = "play";
	private final String instance_MENU = "menu";
		
	/**
	 * Static, so it outlives a single activity instance; RadioPlay treats it as a switch between
	 * stop, loading and play.
	 */
	public static RadioPlayerStatus radiostatus = RadioPlayerStatus.stop;
	/**
	 * Last names received; kept so the player fragment can read them through the getters when it
	 * is shown again.
	 */
	public String artistName = "Artist Name";
	public String songName = "Song Name";
	/**
	 * False while a pushed fragment covers the player, and onPrepareOptionsMenu then keeps the
	 * menu from showing.
	 */
	boolean menuavailable = true;
	/**
	 * Kept so onDestroy can unregister the same listener.
	 */
	private PhoneStateListener listener;
	
	/** called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//first thing - setup ads!
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		//init config data
		RadioStations.cloud_update_file = getResources().getString(R.string.app_config_update_file);
		RadioStations.cloud_data_file = getResources().getString(R.string.app_config_data_file);
		
		// The config file names must be set before the data file is installed and read; a failure
		// here is only printed, and startup continues.
		try {
			//install the radio stations data file
			RadioStations.InstallStationsDataFile(this);
			
			//read the installed stations data
			RadioStations.ReadStationsData(this);
		} catch (Exception e) {
			e.printStackTrace();			
		}

		// Binding is asynchronous: mBoundService stays null until onServiceConnected runs, which
		// is why RadioPlay and the level getters check it.
		bindService(new Intent(MainActivity.this, PlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
				
		initMusicStopOnCall();
		
		// On recreation the FragmentManager brings back the fragments that were shown.
		if (savedInstanceState==null)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			PlayerFragment fragment = new PlayerFragment();
			fragmentTransaction.add(R.id.FragmentWindow, fragment);
			fragmentTransaction.commit();
		}
		
		// Settings are loaded after the stations list is read, so the stored index can be checked
		// against the list size on the next line.
		AppSettings.LoadSettings(this);	
		
		// Clamps a stored index that no longer exists; for example, index 7 with a 5-station list
		// becomes 0.
		if (RadioStations.selectedStation>=RadioStations.stationslist.size()) RadioStations.selectedStation = 0;
		
		// The update check runs only on a fresh start, not after recreation.
		if (savedInstanceState==null)
		{
			checkforstationlistupdate();
		}
		
		//make the default volume controls to control the music channel
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// This preferences file is separate from the activity preferences that AppSettings uses.
		final SharedPreferences settings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
		
		// Only the dialog's button clears the flag, so closing the dialog any other way shows it
		// again on the next start.
		if (settings.getBoolean("isFirstRun", true))
		{
			new AlertDialog.Builder(this)
			.setTitle("Cookies")
			.setMessage("We use device identifiers to personalise ads. We also share such identifiers to advertising and analytics partners. Please visit out website for more details.")
			.setNeutralButton("Close message", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					settings.edit().putBoolean("isFirstRun", false).commit();				
				}
			})
			.show();
		}
	}
	// manage fragments
	 @Override
	 protected void onSaveInstanceState (Bundle outState)
	 {
		 super.onSaveInstanceState(outState);
		 
		 // Loading counts as playing.
		 if (radiostatus == RadioPlayerStatus.play || radiostatus == RadioPlayerStatus.loading)
		 {
			 outState.putBoolean(instance_PLAY, true);
		 }
		 else
		 {
			 outState.putBoolean(instance_PLAY, false);
		 }
		 
		 outState.putBoolean(instance_MENU, menuavailable);
	 }
	 
	 @Override
	 protected void onRestoreInstanceState(Bundle savedInstanceState)
	 {
		 super.onRestoreInstanceState(savedInstanceState);
		 menuavailable = savedInstanceState.getBoolean(instance_MENU);
		 // A saved playing state puts the shared status back to stop, so RadioPlay starts from the
		 // stop branch again.
		 if (savedInstanceState.getBoolean(instance_PLAY))
		 {
			 radiostatus = RadioPlayerStatus.stop;
		 }
	 }
	 
	 public void initMusicStopOnCall()
	 {
		 TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 listener = new PhoneStateListener()
		 {
			 // Per-listener flag: set when a ringing call stops playback, and cleared only when
			 // playback is resumed.
			 private boolean requestPlay = false;
			 
			 @Override
			 public void onCallStateChanged(int state, String incomingNumber)
			 {
				 // Only a ringing call during play stops the radio; a call while loading or
				 // stopped leaves the flag as it was.
				 if (state == TelephonyManager.CALL_STATE_RINGING && radiostatus == RadioPlayerStatus.play)
				 {
					 //remember that the music was stopped because of the incoming call
					 requestPlay = true;
					 RadioStop();
				 }
					 
				 // When the phone returns to idle, playback resumes only if this listener stopped
				 // it and the radio is still stopped; with resumeAfterCall off, the flag stays
				 // set.
				 if (state == TelephonyManager.CALL_STATE_IDLE && radiostatus == RadioPlayerStatus.stop && requestPlay)
				 {					
					 if (Options.resumeAfterCall)
					 {
						 requestPlay = false;
						 RadioPlay();
					 }
				 }					 
			 }
		 };
		 
		 // Without a telephony manager, no call handling is registered.
		 if (telephonyManager != null) { telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE); }
	 }
	 
	 public void setRadioButtonTexture()
	 {
		 setRadioButtonTexture(radiostatus);
	 }
	 
	 /**
	  * Redraws the play button for the given status; a status other than the three tested below
	  * leaves it unchanged.
	  */
	 public void setRadioButtonTexture(RadioPlayerStatus radiostatus)
	 {
		 // A back stack entry means another fragment has replaced the player, so there is no play
		 // button to update; the other UI helpers use the same check.
		 if (getSupportFragmentManager().getBackStackEntryCount()>0)
			 return;
		 
		 PlayerFragment playerfragment = (PlayerFragment)getSupportFragmentManager().findFragmentById(R.id.FragmentWindow);
		 if (playerfragment==null) return;
		 
		 Button playbutton = (Button)playerfragment.getView().findViewById(R.id.buttonPlay);
		 if (playbutton==null) try {
			throw new Exception("button cannot be null");
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		 // The button shows the action it will perform: a stop icon while playing and a play icon
		 // while stopped.
		 if (radiostatus == RadioPlayerStatus.play)
			 playbutton.setBackgroundResource(R.drawable.button_stop);
		 
		 if (radiostatus == RadioPlayerStatus.stop)
			 playbutton.setBackgroundResource(R.drawable.button_play);

		 if (radiostatus == RadioPlayerStatus.loading)
			 playbutton.setBackgroundResource(R.drawable.button_loading);
	 }

	 public void startLoadingAnimation()
	 {
		 if (getSupportFragmentManager().getBackStackEntryCount()>0)
			 return;
		 
		 PlayerFragment playerfragment = (PlayerFragment)getSupportFragmentManager().findFragmentById(R.id.FragmentWindow);
		 if (playerfragment==null) return;
		 
		 Button playbutton = (Button)playerfragment.getView().findViewById(R.id.buttonPlay);
		 if (playbutton==null) try {
			throw new Exception("cannot be null");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The animation resource is loaded again on each call; stopLoadingAnimation clears it from
		// the same button.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
		playbutton.startAnimation(animation);
	 }
	 
	 public void stopLoadingAnimation()
	 {
		 if (getSupportFragmentManager().getBackStackEntryCount()>0)
			 return;
		 
		 PlayerFragment playerfragment = (PlayerFragment)getSupportFragmentManager().findFragmentById(R.id.FragmentWindow);
		 if (playerfragment==null) return;
		 
		 Button playbutton = (Button)playerfragment.getView().findViewById(R.id.buttonPlay);
		 playbutton.clearAnimation();		 
	 }
	 
	 /**
	  * Puts back the placeholder names; RadioPlay calls this when a new stream starts loading.
	  */
	 public void resetArtistAndSongName()
	 {
		 setArtistName("Artist Name");
		 setSongName("Song Name");
	 }
	 
	 public void setArtistName(String name)
	 {
		 // The name is stored first; while another fragment is shown the player is not touched,
		 // and it shows the stored name when it comes back.
		 artistName = name;
		 
		 if (getSupportFragmentManager().getBackStackEntryCount()>0)
			 return;
		 
		 PlayerFragment playerfragment = (PlayerFragment)getSupportFragmentManager().findFragmentById(R.id.FragmentWindow);
		 if (playerfragment==null) return;

		 TextView txtv = (TextView)playerfragment.getView().findViewById(R.id.TextViewArtist);
		 txtv.setText(name);
	 }

	 public void setSongName(String name)
	 {
		 songName = name;
		 
		 if (getSupportFragmentManager().getBackStackEntryCount()>0)
			 return;
		 
		 PlayerFragment playerfragment = (PlayerFragment)getSupportFragmentManager().findFragmentById(R.id.FragmentWindow);
		 if (playerfragment==null) return;

		 TextView txtv = (TextView)playerfragment.getView().findViewById(R.id.TextViewSong);
		 txtv.setText(name);
	 }
	 
	 /**
	  * Replaces the player with the stations list and records the change on the back stack, so
	  * Back or popPlayerFragment returns to the player; the menu stays disabled until the fragment
	  * re-enables it.
	  */
	 public void pushStationsFragment()
	 {
		 FragmentManager fragmentManager = getSupportFragmentManager();
		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		 StationsFragment fragment = new StationsFragment();
		 fragmentTransaction.replace(R.id.FragmentWindow, fragment);
		 fragmentTransaction.addToBackStack("");
		 fragmentTransaction.commit();
		 menuavailable = false;
	 }

	 /**
	  * Same pattern as pushStationsFragment; OptionsFragment re-enables the menu and saves the
	  * settings when it is destroyed.
	  */
	 public void pushOptionsFragment()
	 {
		 FragmentManager fragmentManager = getSupportFragmentManager();
		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		 OptionsFragment fragment = new OptionsFragment();
		 fragmentTransaction.replace(R.id.FragmentWindow, fragment);
		 fragmentTransaction.addToBackStack("");
		 fragmentTransaction.commit();
		 menuavailable = false;
	 }
	 
	 /**
	  * Same pattern as pushStationsFragment; FeedbackFragment re-enables the menu when it is
	  * destroyed.
	  */
	 public void pushFeedbackFragment()
	 {
		 FragmentManager fragmentManager = getSupportFragmentManager();
		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		 FeedbackFragment fragment = new FeedbackFragment();
		 fragmentTransaction.replace(R.id.FragmentWindow, fragment);
		 fragmentTransaction.addToBackStack("");
		 fragmentTransaction.commit();
		 menuavailable = false;
	 }
	 
	 /**
	  * Returns to the player. When changestation is true, the stream restarts with the newly
	  * selected station and the settings are saved.
	  */
	 public void popPlayerFragment(boolean changestation)
	 {
		 FragmentManager fragmentManager = getSupportFragmentManager();
		 fragmentManager.popBackStack();//return to the player fragment
		 // Runs the pop now, so the player fragment is back before RadioStop and RadioPlay look up
		 // its button.
		 fragmentManager.executePendingTransactions();
		 menuavailable = true;

		 if (changestation)
		 {
			 // Stopping first makes RadioPlay find status stop, so it starts the new URL instead
			 // of toggling playback off.
			 RadioStop();
			 RadioPlay();
			 
			 AppSettings.SaveSettings(this);
		 }
	 }
	 
	 /**
	  * Shows an alert with the message and the last BASS error code; because the alert is posted
	  * to the UI thread, this can be called from any thread.
	  */
	 void Error(String es)
	 {
		 // For example, "Can't connect" with code 40 becomes "Can't connect" followed by "(error
		 // code: 40)" on the next line.
		 String s=String.format("%s\n(error code: %d)",es,BASS.BASS_ErrorGetCode());
		 class RunnableParam implements Runnable
		 {
			 Object param;
			 RunnableParam(Object p)
			 {
				 param = p;
			 }
			 public void run() 
			 {
				 new AlertDialog.Builder(MainActivity.this)
				 .setMessage((String) param)
				 .setPositiveButton("OK", null)
				 .show();
			 }
		 }
		 runOnUiThread(new RunnableParam(s));
	 }

	 /**
	  * Toggles playback: ignored while loading, starts loading from stop, and stops from play.
	  */
	 public void RadioPlay()
	 {
		 if (radiostatus == RadioPlayerStatus.loading)
			 return;
		 if (radiostatus == RadioPlayerStatus.stop)
		 {
			 // The status moves to loading before start_playing, so the play branch below does not
			 // fire in the same call; the service later reports play or stop through the
			 // PlayerInterface status callbacks.
			 radiostatus = RadioPlayerStatus.loading;

			 setRadioButtonTexture();

			 startLoadingAnimation();

			 resetArtistAndSongName();
			 
			 if (mBoundService == null) try {
				throw new Exception("null service");
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing can play without the service, so the player goes back to stop.
				stopLoadingAnimation();
				RadioStop();
				return;
			}
			// Streams the URL of the currently selected station.
			mBoundService.start_playing(RadioStations.getSelectedStationURL());
		 }

		 if (radiostatus == RadioPlayerStatus.play)
		 {
			 RadioStop();
		 }
	 }
	 
	 /**
	  * Works whether or not the service is bound; the status and the button are reset either way.
	  */
	 public void RadioStop()
	 {
		 if (mBoundService != null) mBoundService.stop_playing();
		 radiostatus = RadioPlayerStatus.stop;
		 setRadioButtonTexture();
	 }

	 /**
	  * Stops playback, unbinds the service and unregisters the phone listener, so that listener no
	  * longer receives call states.
	  */
	 @Override
	 public void onDestroy()
	 {
		 RadioStop();
		 
		 unbindService(mConnection);
		 TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 if (telephonyManager != null) { telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE); }
		 
		 super.onDestroy();
	 }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		 getMenuInflater().inflate(R.menu.activity_main, menu);
		 return true;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {

		 // Unknown items fall through to the superclass.
		 boolean ret = true;

		 int itemid = item.getItemId();

		 if (itemid==R.id.menu_stations) pushStationsFragment();
		 else if (itemid==R.id.menu_settings) pushOptionsFragment();
		 else if (itemid==R.id.menu_feedback) pushFeedbackFragment();
		 else ret = super.onOptionsItemSelected(item);

		 return ret;
	 }

	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) 
	 {
		 // Returning false keeps the menu from showing while a pushed fragment covers the player.
		 if (menuavailable==false) return false;

		 return super.onPrepareOptionsMenu(menu);
	 }

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
		 // Keeps the player's volume seek bar in step with the music stream volume; the key still
		 // goes on to super.onKeyDown.
		 if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		 {
			 AudioManager audioMan = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));

			 Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.FragmentWindow);
			 // Only the player fragment has the seek bar.
			 if (fragment instanceof PlayerFragment)
			 {
				 SeekBar sb = (SeekBar)fragment.getView().findViewById(R.id.SeekBarVolume);
				 sb.setProgress(audioMan.getStreamVolume(AudioManager.STREAM_MUSIC));
			 }
		 }

		 return super.onKeyDown(keyCode, event);
	 }

	 /////////////////////////// PlayerService Connection ///////////////////////////////////

	 private PlayerService mBoundService = null;
	 private ServiceConnection mConnection = new ServiceConnection()
	 {
		 @Override
		 public void onServiceConnected(ComponentName className, IBinder service)
		 {
			 // This is called when the connection with the service has been
			 // established, giving us the service object we can use to
			 // interact with the service.
			 mBoundService = ((PlayerService.PlayerServiceBinder)service).getService();
			 // The service is handed this activity and initialised as soon as the binding exists.
			 onBassServiceConnected();
		 }

		 @Override
		 public void onServiceDisconnected(ComponentName className)
		 {
			 // This is called when the connection with the service has been
			 // unexpectedly disconnected.
			 mBoundService = null;
		 }
	 };

	 ////////////////////////////// PlayerInterface callback methods /////////////////////////////

	 public void onBassError(String error)
	 {
		 Error(error);
	 }

	 /**
	  * Track info from the service updates both stored names and, when the player is shown, its
	  * labels.
	  */
	 public void onBassInfo(String name, String title) 
	 {
		 setArtistName(name);
		 setSongName(title);
	 }

	 public void onBassRequestStopLoadingAnimation() 
	 {
		 stopLoadingAnimation();
	 }

	 public void onBassRequestStartLoadingAnimation() 
	 {
		 startLoadingAnimation();
	 }

	 public void onBassRequestRadioTextureUpdate() 
	 {
		 setRadioButtonTexture();		
	 }

	 /**
	  * The status callbacks only set the shared status; the button is redrawn through
	  * onBassRequestRadioTextureUpdate.
	  */
	 public void onBassStatusPlay() 
	 {
		 radiostatus = RadioPlayerStatus.play;		
	 }

	 public void onBassStatusStop()	
	 {
		 radiostatus = RadioPlayerStatus.stop;				 
	 }
	 
	 public void onBassStatusLoading() 
	 {
		 radiostatus = RadioPlayerStatus.loading;				 
	 }

	 ////////////////////////////// PlayerService callback methods //////////////////
	 public void onBassServiceConnected()
	 {
		 // The activity and the app name are handed over before the player is initialised.
		 mBoundService.setActivity(this, getResources().getString(R.string.app_name));
		 mBoundService.initPlayer();		 
	 }

	 ////////////////////////////// PlayerInterface and LibInterface callback methods ////////////////
	 public void onUIThread(Runnable r)
	 {
		 // Lets the service run code on the UI thread.
		 runOnUiThread(r);
	 }
	 
	 public String getArtistName()
	 {
		 return artistName;
	 }

	 public String getSongName()
	 {
		 return songName;
	 }

	 public void onRequestStations()
	 {
		 pushStationsFragment();
	 }

	 public void onRequestPlayer(boolean changestation)
	 {
		 popPlayerFragment(changestation);
	 }

	 public void onRequestPlay()
	 {
		 RadioPlay();
	 }
	 
	 /**
	  * Called by the pushed fragments when they are destroyed.
	  */
	 public void onRequestEnableMenu()
	 {
		 menuavailable = true;
	 }
	 
	 public RadioPlayerStatus getRadioPlayerStatus()
	 {
		return radiostatus;
	 }
	 
	 public float getRadioBufferLevel()
	 {
		 // The meter getters return 0 until the service is bound.
		 return (mBoundService!=null)?mBoundService.getRadioBufferLevel():0f;		 
	 }

	 public int getRadioLeftChannelLevel()
	 {
		 return (mBoundService!=null)?mBoundService.getRadioLeftChannelLevel():0;		 
	 }	 
	 
	 public int getRadioRightChannelLevel()
	 {
		 return (mBoundService!=null)?mBoundService.getRadioRightChannelLevel():0;		 
	 }	 
	 
	 ///////////////////////////////////// Update code ////////////////////////////////////////
	 private void checkforstationlistupdate()
	 {
		 //this check may take time. It is started in background, so if the update file is available,
		 //then TOAST the user to let him know that he can go and check the options
		 CheckForUpdate check = new CheckForUpdate(this);
		 check.StartCheckForUpdate();
	 }
	 
	 public void onCheckForUpdateOK(String updatestring)
	 {
		 //test the update string against existing:
		 // Drops 9 characters from each end, e.g. a 30-character string keeps characters 9 to 20.
		 // A string shorter than 18 characters makes substring throw.
		 String updatestr = updatestring.substring(9,updatestring.length()-9);

		 //if theres change, toast:
		 if (updatestr.compareTo(RadioStations.lastupdate)!=0)
		 {
			 // new Handler() binds to the calling thread's looper; the toast appears 500 ms later.
			 Handler handler = new Handler();
			 handler.postDelayed(new Runnable()
			 {
				 @Override
				 public void run()
				 {	
					 Toast.makeText(getApplicationContext(), R.string.text_toast_UpdateAvailable, Toast.LENGTH_SHORT).show();
				 }
			 }, 500);
		 }
	 }
	 
	 /**
	  * A failed check at startup is not reported.
	  */
	 public void onCheckForUpdateFailed()
	 {
	 }

}
