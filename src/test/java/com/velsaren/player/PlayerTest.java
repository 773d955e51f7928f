/*
 * Drives MainActivity and PlayerService under Robolectric with no station site reachable, starting
 * each test through App.start, which resets the radio status, binds the service and launches the
 * activity. Results are read from static state the app shares across starts
 * (MainActivity.radiostatus, RadioStations, Options) and from the preferences and stations file it
 * saves, so a later App.start within one test sees what the earlier one left behind. Clicks and
 * menu picks go through App helpers that idle the main looper, so posted work has run before each
 * assertion.
 */
package com.velsaren.player;

import static com.velsaren.player.App.background;
import static com.velsaren.player.App.click;
import static com.velsaren.player.App.idle;
import static com.velsaren.player.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's screens and settings, with no station site answering. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	/**
	 * Kept so tests can recreate the activity, save its state or run it through pause, stop and
	 * destroy; activity is its current instance and is replaced whenever a test calls App.start
	 * again.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start()
	{
		controller = App.start();
		activity = controller.get();
	}

	/**
	 * onPrepareOptionsMenu's return tells whether the options menu may show; an empty RoboMenu is
	 * enough because only that boolean is checked.
	 */
	boolean menuShown()
	{
		return activity.onPrepareOptionsMenu(new RoboMenu(activity));
	}

	/**
	 * On the first start, the bundled stations file is copied into the files folder and its three
	 * stations are read. Station 0's name shows with placeholder artist and song, the button shows
	 * play, and the service is already in the foreground with its notification title set.
	 */
	@Test
	public void startShowsTheSelectedStationAndRunsTheServiceInTheForeground()
	{
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertTrue(new File(activity.getFilesDir(), "stations.xml").exists());
		assertEquals(3, RadioStations.stationslist.size());
		assertEquals("Velsaren FM", text(activity, R.id.TextViewStation));
		assertEquals("Artist Name", text(activity, R.id.TextViewArtist));
		assertEquals("Song Name", text(activity, R.id.TextViewSong));
		assertEquals(R.drawable.button_play, background(activity, R.id.buttonPlay));
		assertEquals("Radio Romania", shadowOf(shadowOf(App.service.get()).getLastForegroundNotification()).getContentTitle());
	}

	/**
	 * The cookies notice comes back on every start until its neutral button is pressed; a plain
	 * dismiss does not count as seen.
	 */
	@Test
	public void cookiesNoticeComesBackUntilItsButtonIsPressed()
	{
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cookies", shadowOf(notice).getTitle());
		notice.dismiss();

		// Clears the recorded dialogs, so getLatestAlertDialog reflects only what the next start
		// shows.
		ShadowAlertDialog.reset();
		App.start();
		notice = ShadowAlertDialog.getLatestAlertDialog();
		notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		ShadowAlertDialog.reset();
		App.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void volumeBarSetsTheMusicVolumeAndVolumeKeysMoveTheBar()
	{
		SeekBar bar = (SeekBar) activity.findViewById(R.id.SeekBarVolume);
		AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
		// Called as a user change with progress 3, which sets the music stream's volume to 3.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The volume is set to 5 from outside the bar; after the volume-up key, the bar shows the
		// stream's volume as read back, not its old 3.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(5, bar.getProgress());

		// With the station list on screen the bar is not in the view; the test passes as long as
		// the volume-down key is handled without throwing.
		App.menu(activity, R.id.menu_stations);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
	}

	@Test
	public void stationListChecksTheCurrentStationAndItsButtonSwitchesAndSaves()
	{
		// While loading, the change-station button does nothing, so no list appears.
		MainActivity.radiostatus = RadioPlayerStatus.loading;
		click(activity, R.id.buttonChangeStation);
		assertNull(activity.findViewById(R.id.ListViewStation));	// ignored while loading

		MainActivity.radiostatus = RadioPlayerStatus.stop;
		RadioStations.selectedStation = 1;
		// The first click opens the list with the selected station checked; the next click closes
		// it and applies whatever is checked.
		click(activity, R.id.buttonChangeStation);
		ListView list = (ListView) activity.findViewById(R.id.ListViewStation);
		assertEquals(1, list.getCheckedItemPosition());
		click(activity, R.id.buttonChangeStation);	// no tap: the current station stays
		assertEquals("Velsaren Ogg", text(activity, R.id.TextViewStation));

		click(activity, R.id.buttonChangeStation);
		list = (ListView) activity.findViewById(R.id.ListViewStation);
		// Choosing position 2 and closing the list shows that station and saves its index under
		// "selected" in the activity's preferences.
		shadowOf(list).performItemClick(2);
		click(activity, R.id.buttonChangeStation);
		assertEquals("Velsaren Playlist", text(activity, R.id.TextViewStation));
		assertEquals(2, activity.getPreferences(0).getInt("selected", -1));
	}

	@Test
	public void optionsApplyAtOnceAndAreRememberedAcrossStarts()
	{
		App.menu(activity, R.id.menu_settings);
		CheckBox channels = (CheckBox) activity.findViewById(R.id.checkBoxShowChannelsLevel);
		assertTrue(channels.isChecked());
		// Each checkbox writes its Option the moment it is clicked, with no confirm step.
		channels.performClick();
		activity.findViewById(R.id.checkResumeAfterCall).performClick();
		assertFalse(Options.showChannelsLevel);
		assertFalse(Options.resumeAfterCall);
		activity.onBackPressed();
		idle();

		// Setting the statics back to true means a restart that reads false proves the values come
		// from saved settings, not from memory; showBufferLevel was left alone and stays true.
		Options.showChannelsLevel = true;
		Options.resumeAfterCall = true;
		activity = App.start().get();
		assertFalse(Options.showChannelsLevel);
		assertTrue(Options.showBufferLevel);
		assertFalse(Options.resumeAfterCall);
		App.menu(activity, R.id.menu_settings);
		assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxShowChannelsLevel)).isChecked());
	}

	@Test
	public void feedbackButtonOpensTheFeedbackPage()
	{
		// The feedback button starts a VIEW intent for the feedback page, to be handled by a
		// browser.
		App.menu(activity, R.id.menu_feedback);
		click(activity, R.id.button_feedback_form);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.radio-player.example/p/feedback.html", browser.getDataString());
	}

	@Test
	public void settingsDefaultWhenNeverSavedAndASavedIndexPastTheListFallsBackToZero()
	{
		// Nothing has been saved yet, so a start overwrites these statics with defaults: station 0
		// and all three options on.
		Options.showChannelsLevel = Options.showBufferLevel = Options.resumeAfterCall = false;
		RadioStations.selectedStation = 2;
		activity = App.start().get();
		assertEquals(0, RadioStations.selectedStation);
		assertTrue(Options.showChannelsLevel && Options.showBufferLevel && Options.resumeAfterCall);

		RadioStations.selectedStation = 2;
		Options.showBufferLevel = false;
		AppSettings.SaveSettings(activity);
		activity = App.start().get();
		assertEquals("Velsaren Playlist", text(activity, R.id.TextViewStation));
		assertFalse(Options.showBufferLevel);

		// The list holds three stations (indices 0 to 2), so a saved 3 is out of range and the
		// start falls back to station 0.
		RadioStations.selectedStation = 3;
		AppSettings.SaveSettings(activity);
		activity = App.start().get();
		assertEquals("Velsaren FM", text(activity, R.id.TextViewStation));
	}

	@Test
	public void menuIsHiddenOnEachSecondaryScreenAndBackBringsThePlayerAndMenu()
	{
		// Each of the three menu screens replaces the player, so buttonPlay is gone and the menu
		// is refused; Back restores both.
		for (int item : new int[] {R.id.menu_stations, R.id.menu_settings, R.id.menu_feedback})
		{
			App.menu(activity, item);
			assertNull(activity.findViewById(R.id.buttonPlay));
			assertFalse(menuShown());
			activity.onBackPressed();
			idle();
			assertTrue(activity.findViewById(R.id.buttonPlay) != null && menuShown());
		}
	}

	@Test
	public void recreationKeepsTheScreenTheMenuStateAndSavesLoadingAsPlaying()
	{
		App.menu(activity, R.id.menu_stations);
		controller.recreate();
		// The second recreate checks that an activity which only ever showed the list still saves
		// that the list is the screen.
		controller.recreate();	// the player behind the list was never shown by the last activity
		idle();
		activity = controller.get();
		assertFalse(menuShown());
		assertTrue(activity.findViewById(R.id.ListViewStation) != null && activity.findViewById(R.id.buttonPlay) == null);
		activity.onBackPressed();
		idle();
		assertTrue(menuShown());
		assertEquals(R.drawable.button_play, background(activity, R.id.buttonPlay));

		// A stream still loading is saved as playing, so "play" is true in the bundle.
		MainActivity.radiostatus = RadioPlayerStatus.loading;
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertTrue(state.getBoolean("play"));
	}

	@Test
	public void leavingStopsPlaybackAndUnbindsAndTheServiceLeavesTheForeground()
	{
		// Playing with the phone ringing, then leaving: the status ends at stop and exactly one
		// connection is unbound.
		MainActivity.radiostatus = RadioPlayerStatus.play;
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		controller.pause().stop().destroy();
		// A call that ends after the activity is gone must not start playback again; the status
		// checked next stays stop.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);	// a call that ends after leaving
		assertEquals(RadioPlayerStatus.stop, MainActivity.radiostatus);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		App.service.destroy();	// Android's part: no client is left
		assertTrue(shadowOf(App.service.get()).isForegroundStopped());
	}

	@Test
	public void aStreamThatCantBeOpenedOrALostServiceEndsInStop() throws InterruptedException
	{
		// Captured first so waitFor counts only a dialog shown after this one, the cookies notice.
		final AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.buttonPlay).performClick();
		assertEquals(RadioPlayerStatus.loading, MainActivity.radiostatus);
		// The stream fails on another thread; waitFor lets it finish and runs the error dialog it
		// posts to the main thread.
		assertTrue(App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("Can't play the stream\n\\(error code: \\d+\\)"));
		assertEquals(RadioPlayerStatus.stop, MainActivity.radiostatus);
		assertEquals(R.drawable.button_play, background(activity, R.id.buttonPlay));

		// Disconnecting every bound connection acts as a lost service; after that, play leaves the
		// status at stop and the button at play.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
			connection.onServiceDisconnected(null);
		click(activity, R.id.buttonPlay);
		assertEquals(RadioPlayerStatus.stop, MainActivity.radiostatus);
		assertEquals(R.drawable.button_play, background(activity, R.id.buttonPlay));
		controller.pause().stop().destroy();
	}

	@Test
	public void shoutcastTitleSplitsOnOneDashOnlyAndNoTitleIsUnknown()
	{
		// A title with more than one " - " is not split: the whole title goes to the artist and
		// the song is left empty.
		App.service.get().extractShoutcastNames("StreamTitle='A - B - C';");
		assertEquals("A - B - C", text(activity, R.id.TextViewArtist));
		assertEquals("", text(activity, R.id.TextViewSong));
		// Metadata without StreamTitle shows the unknown-artist and unknown-song texts.
		App.service.get().extractShoutcastNames("StreamUrl='';");
		assertEquals("unknown artist", text(activity, R.id.TextViewArtist));
		assertEquals("unknown song", text(activity, R.id.TextViewSong));
	}

	/**
	 * Overwrites the files-folder copy and rereads it directly, with no restart.
	 */
	void writeStations(String xml) throws Exception
	{
		try (FileWriter out = new FileWriter(new File(activity.getFilesDir(), "stations.xml")))
		{
			out.write(xml);
		}
		RadioStations.ReadStationsData(activity);
	}

	@Test
	public void stationsFileIsKeptOnceCopiedAndReadOnlyUnderOneRoot() throws Exception
	{
		// A missing Name or URL reads as an empty string, and the root's date attribute becomes
		// lastupdate. The restart that follows keeps this copy rather than copying the bundled
		// list over it.
		writeStations("<RadioStations date='d'><Station><Name>Only</Name></Station><Station><URL>u</URL></Station></RadioStations>");
		activity = App.start().get();	// the copy in the files folder is not overwritten
		assertEquals(2, RadioStations.stationslist.size());
		assertEquals("", RadioStations.getStationURL(0));
		assertEquals("", RadioStations.getStationName(1));
		assertEquals("d", RadioStations.lastupdate);

		// Stations are read only under a RadioStations root; a List wrapping RadioStations
		// elements, or a Stations root, gives an empty list.
		writeStations("<List><RadioStations/><RadioStations><Station><Name>n</Name></Station></RadioStations></List>");
		assertEquals(0, RadioStations.stationslist.size());
		writeStations("<Stations><Station><Name>n</Name></Station></Stations>");
		assertEquals(0, RadioStations.stationslist.size());
	}
}
