package com.velsaren.player;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Starts the app under Robolectric and prints what the player screen shows (README: how to run it). */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		MainActivity activity = App.start().get();
		Button play = (Button) activity.findViewById(R.id.buttonPlay);
		System.out.println("Station: " + ((TextView) activity.findViewById(R.id.TextViewStation)).getText());
		System.out.println("Artist:  " + ((TextView) activity.findViewById(R.id.TextViewArtist)).getText());
		System.out.println("Song:    " + ((TextView) activity.findViewById(R.id.TextViewSong)).getText());
		System.out.println("Button:  " + activity.getResources().getResourceEntryName(Shadows.shadowOf(play.getBackground()).getCreatedFromResId()));
	}
}
