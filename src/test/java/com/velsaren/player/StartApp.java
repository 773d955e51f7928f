package com.velsaren.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints what the player screen shows (README: how to run it). */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		MainActivity activity = App.start().get();
		System.out.println("Station: " + App.text(activity, R.id.TextViewStation));
		System.out.println("Artist:  " + App.text(activity, R.id.TextViewArtist));
		System.out.println("Song:    " + App.text(activity, R.id.TextViewSong));
		System.out.println("Button:  " + activity.getResources().getResourceEntryName(App.background(activity, R.id.buttonPlay)));
	}
}
