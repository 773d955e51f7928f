/*
 * Builds the player screen: it shows the selected station's name and the artist and song supplied
 * by the hosting activity, sets the play button's image from the player status, and binds a seek
 * bar to the music stream volume. A timer invalidates the two level views every 100 ms on the UI
 * thread, so they redraw from live values. Button clicks are forwarded to the activity through its
 * LibInterface methods.
 */
package com.velsaren.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerFragment extends Fragment implements View.OnClickListener,SeekBar.OnSeekBarChangeListener
{
	
	/**
	 * Ticks every 100 ms; it is replaced in each onCreateView and cancelled in onDestroy.
	 */
	Timer mTimer;

	RadioBufferLevel mRadioBufferLevel;
	RadioChannelsLevel mRadioChannelsLevel;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
        // With no parent container nothing is inflated and the timer is not started.
        if (container==null) return null;
     		
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        
		Button b;
		
		b = (Button) view.findViewById(R.id.buttonChangeStation);
		b.setOnClickListener(this);
						
		b = (Button) view.findViewById(R.id.buttonPlay);
		b.setOnClickListener(this);
		
		TextView tw = (TextView) view.findViewById(R.id.TextViewStation);
		// Reads the shared static list at selectedStation, so the list must already be filled or
		// get throws for an out-of-range index.
		tw.setText(RadioStations.stationslist.get(RadioStations.selectedStation).name);

		
		tw = (TextView) view.findViewById(R.id.TextViewArtist);
		tw.setText(((LibInterface)getActivity()).getArtistName());

		tw = (TextView) view.findViewById(R.id.TextViewSong);
		tw.setText(((LibInterface)getActivity()).getSongName());
		
		SeekBar seek = (SeekBar) view.findViewById(R.id.SeekBarVolume);
		seek.setOnSeekBarChangeListener(this);
		AudioManager audioMan = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The bar's range matches the device's music stream steps, so a progress value can go to
		// setStreamVolume unchanged.
		seek.setMax(audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		seek.setProgress(audioMan.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		RadioPlayerStatus status = ((LibInterface)getActivity()).getRadioPlayerStatus();
		
		final Button playButton = (Button) view.findViewById(R.id.buttonPlay);
		
		// Each status picks its own drawable: the playing state shows the stop image, the stopped
		// state the play image.
		if(status==RadioPlayerStatus.play)
			playButton.setBackgroundResource(R.drawable.button_stop);
		
		if(status==RadioPlayerStatus.stop)
			playButton.setBackgroundResource(R.drawable.button_play);
			
		if(status==RadioPlayerStatus.loading)
			playButton.setBackgroundResource(R.drawable.button_loading);
	
		if (mTimer!=null) mTimer.cancel();	// the timer of the view this one replaces
		mTimer = new Timer();
		// This runs on the timer's own thread, so the redraw is posted to the UI thread.
		// getActivity is null once the fragment is detached, and then the tick does nothing.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				MainActivity act = (MainActivity) getActivity();
				if (act!=null) act.runOnUiThread(new Runnable() {
					public void run() {
						 UpdateVisualLevels();
					}
				});
			}
		}, 0, 100);
		
		mRadioBufferLevel = (RadioBufferLevel) view.findViewById(R.id.viewBufferLeveL);
		mRadioChannelsLevel = (RadioChannelsLevel) view.findViewById(R.id.viewChannelsLeveL);
				
		return view;
    }
    
    /**
     * invalidate only schedules onDraw; each level view then reads the current values itself.
     */
    public void UpdateVisualLevels()
    {
    	mRadioBufferLevel.invalidate();
    	mRadioChannelsLevel.invalidate();
    }
    
	public void onClick(View v)  
	{
		// A view's findViewById returns the view itself when its id matches, so this tests which
		// button was clicked. A station change is refused while a stream is loading.
		if (v==v.findViewById(R.id.buttonChangeStation)) 
			if (((LibInterface)getActivity()).getRadioPlayerStatus()!=RadioPlayerStatus.loading) ((LibInterface) getActivity()).onRequestStations();
		
		if (v==v.findViewById(R.id.buttonPlay)) 
			((LibInterface) getActivity()).onRequestPlay();
	}

	
	public void onDestroy() 
	{
		super.onDestroy();
		// Stops the redraw ticks so the timer thread does not keep running after the fragment is
		// gone.
		if (mTimer!=null) mTimer.cancel();
	}	
	
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar) 
	{
	}

	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
	{
		// Only user drags change the system volume. The setProgress call in onCreateView also
		// reaches here, with fromUser false, and is ignored.
		if(fromUser==true)
		{
			AudioManager audioMan = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
			audioMan.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);			
		}
	}
	
}
