/*
 * Runs the app against an HTTP site served from stubs/site on port 8080, started before each test
 * and stopped after it, once the activity has been paused, stopped and destroyed. BASS reads each
 * stream on its own thread and the app posts results to the main thread, so tests wait with
 * waitFor, which sleeps and advances the main looper in turn. Tests that stop the site start it
 * again before they end, so the After step has a running server to stop.
 */
package com.velsaren.player;

import static com.velsaren.player.App.background;
import static com.velsaren.player.App.click;
import static com.velsaren.player.App.idle;
import static com.velsaren.player.App.text;
import static com.velsaren.player.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StationServer;

/** Playback, now playing, meters, updates and calls, with the stand-in station site on localhost:8080. */
@RunWith(RobolectricTestRunner.class)
public class StationSiteTest
{
	/**
	 * Reassigned whenever a test restarts the site, so stop() always acts on the current server.
	 */
	HttpServer site;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** The app's strings name localhost:8080 for the update site and its stations. */
	static HttpServer startSite() throws IOException
	{
		return StationServer.start(new File("stubs/site"), 8080);
	}

	@Before
	public void start() throws Exception
	{
		// The site must be up before App.start, since the start checks it for a newer stations
		// list.
		site = startSite();
		controller = App.start();
		activity = controller.get();
	}

	@After
	public void stop()
	{
		// The activity is shut down first, which stops playback and unbinds before its stream's
		// server goes away.
		controller.pause().stop().destroy();
		site.stop(0);
	}

	boolean playing()
	{
		return MainActivity.radiostatus == RadioPlayerStatus.play;
	}

	@Test
	public void freshStartToastsOnlyWhenTheSiteListsAnotherDate() throws Exception
	{
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals(activity.getString(R.string.text_toast_UpdateAvailable), ShadowToast.getTextOfLatestToast());

		// With the site's own file installed, the dates match and no toast comes within two
		// seconds.
		Files.copy(new File("stubs/site/stations.xml").toPath(), new File(activity.getFilesDir(), "stations.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		ShadowToast.reset();
		App.start();
		assertFalse(waitFor(() -> ShadowToast.getLatestToast() != null, 2000));

		// With the file gone, the start installs the bundled list again, but the site is down, so
		// the check fails without a toast.
		new File(activity.getFilesDir(), "stations.xml").delete();
		site.stop(0);
		App.start();
		assertFalse(waitFor(() -> ShadowToast.getLatestToast() != null, 2000));
		site = startSite();
	}

	@Test
	public void playButtonLoadsThenPlaysAndPressedAgainStops() throws Exception
	{
		// The click sets loading at once, with the loading drawable and an animation; only when
		// the stream plays does the button change to stop and the animation go.
		activity.findViewById(R.id.buttonPlay).performClick();
		assertEquals(RadioPlayerStatus.loading, MainActivity.radiostatus);
		assertEquals(R.drawable.button_loading, background(activity, R.id.buttonPlay));
		assertNotNull(activity.findViewById(R.id.buttonPlay).getAnimation());

		assertTrue(waitFor(this::playing));
		assertEquals(R.drawable.button_stop, background(activity, R.id.buttonPlay));
		assertNull(activity.findViewById(R.id.buttonPlay).getAnimation());

		click(activity, R.id.buttonPlay);
		assertEquals(RadioPlayerStatus.stop, MainActivity.radiostatus);
		assertEquals(R.drawable.button_play, background(activity, R.id.buttonPlay));
	}

	@Test
	public void shoutcastTitlesFillArtistAndSongAlsoBehindOptionsAndTheEndResetsThem() throws Exception
	{
		click(activity, R.id.buttonPlay);
		// With the options screen covering the player, the song name is still tracked in the
		// activity and shown after Back.
		App.menu(activity, R.id.menu_settings);
		assertTrue(waitFor(() -> activity.getSongName().equals("First Song")));
		activity.onBackPressed();
		idle();
		assertEquals("Velsaren Band", text(activity, R.id.TextViewArtist));
		assertEquals("First Song", text(activity, R.id.TextViewSong));

		// Later metadata without a dash fills only the artist; when the stream ends, artist and
		// song go back to the placeholders.
		assertTrue(waitFor(() -> text(activity, R.id.TextViewArtist).equals("Morning News")));
		assertEquals("", text(activity, R.id.TextViewSong));
		assertTrue(waitFor(() -> text(activity, R.id.TextViewArtist).equals("Artist Name")));
		assertEquals("Song Name", text(activity, R.id.TextViewSong));
	}

	@Test
	public void chosenStationRestartsPlaybackOnItsOggStreamWithItsComments() throws Exception
	{
		click(activity, R.id.buttonPlay);
		assertTrue(waitFor(this::playing));
		click(activity, R.id.buttonChangeStation);
		shadowOf((ListView) activity.findViewById(R.id.ListViewStation)).performItemClick(1);
		// Closing the list on a new station restarts playback at once, hence loading. The Ogg
		// stream's Vorbis comments, not ICY metadata, then give artist and song.
		activity.findViewById(R.id.buttonChangeStation).performClick();
		assertEquals(RadioPlayerStatus.loading, MainActivity.radiostatus);
		assertTrue(waitFor(() -> text(activity, R.id.TextViewArtist).equals("Velsaren Ogg Band")));
		assertEquals("Night Song", text(activity, R.id.TextViewSong));
		assertTrue(playing());
	}

	/** Records the right edge of each bar a meter draws. */
	static List<Float> bars(View meter)
	{
		final List<Float> bars = new ArrayList<Float>();
		// draw calls drawRect on this canvas, which needs no bitmap; each bar starts at the left,
		// so its right edge is its length and can be compared with the view's width.
		Canvas canvas = new Canvas()
		{
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint)
			{
				bars.add(right);
			}
		};
		meter.draw(canvas);
		return bars;
	}

	@Test
	public void metersAreRedrawnToThePlayersLevelsAndHiddenWhenTheirOptionIsOff() throws Exception
	{
		final View buffer = activity.findViewById(R.id.viewBufferLeveL);
		View channels = activity.findViewById(R.id.viewChannelsLeveL);
		click(activity, R.id.buttonPlay);
		// Waits until the buffer has filled past 5 and the left level reads 50; the test then
		// expects the left bar at half the width and the right at full width.
		assertTrue(waitFor(() -> playing() && activity.getRadioBufferLevel() > 5 && activity.getRadioLeftChannelLevel() == 50));
		float width = channels.getWidth();
		assertTrue(width > 0);
		assertEquals(List.of(width / 2, width), bars(channels));	// left at half, right at full scale
		float bar = bars(buffer).get(0);
		assertTrue(bar > 0 && bar < buffer.getWidth());
		// Clearing the flag and seeing it set again within a second shows the meters are redrawn
		// on their own while playing.
		shadowOf(buffer).clearWasInvalidated();
		assertTrue(waitFor(() -> shadowOf(buffer).wasInvalidated(), 1000));

		// With both options off the meters draw no bars, even while levels keep arriving.
		Options.showBufferLevel = false;
		Options.showChannelsLevel = false;
		assertTrue(bars(buffer).isEmpty() && bars(channels).isEmpty());
	}

	@Test
	public void optionsUpdateKeepsTheListOnAnErrorThenFetchesANewerOneThenFindsNoneAndFailsWithoutTheSite() throws Exception
	{
		App.menu(activity, R.id.menu_settings);
		final View update = activity.findViewById(R.id.buttonUpdate);
		// cloud_data_file is static; a missing file fails, and the installed list of three
		// stations is kept. The real address is restored before the next click.
		RadioStations.cloud_data_file = "http://localhost:8080/missing.xml";
		update.performClick();
		assertTrue(waitFor(update::isEnabled));
		assertEquals(activity.getString(R.string.text_options_Update_Failed), text(activity, R.id.updateStatus));
		RadioStations.ReadStationsData(activity);	// the installed list is kept
		assertEquals(3, RadioStations.stationslist.size());

		RadioStations.cloud_data_file = activity.getString(R.string.app_config_data_file);
		update.performClick();
		// The button is disabled while the update runs, and the status moves through Checking and
		// Updating to Done; the site's newer list has four stations.
		assertFalse(update.isEnabled());
		assertEquals(activity.getString(R.string.text_options_Update_Checking), text(activity, R.id.updateStatus));
		assertTrue(waitFor(() -> text(activity, R.id.updateStatus).equals(activity.getString(R.string.text_options_Update_Updating))));
		assertTrue(waitFor(update::isEnabled));
		assertEquals(activity.getString(R.string.text_options_Update_Done), text(activity, R.id.updateStatus));
		assertEquals("2026-12-01", RadioStations.lastupdate);
		assertEquals(4, RadioStations.stationslist.size());

		// A second update finds the same date, so NoUpdate is shown.
		update.performClick();
		assertTrue(waitFor(update::isEnabled));
		assertEquals(activity.getString(R.string.text_options_Update_NoUpdate), text(activity, R.id.updateStatus));

		// With the site down, the update fails; the site is started again for the After step.
		site.stop(0);
		update.performClick();
		assertTrue(waitFor(update::isEnabled));
		assertEquals(activity.getString(R.string.text_options_Update_Failed), text(activity, R.id.updateStatus));
		site = startSite();
	}

	@Test
	public void ringingCallStopsPlaybackAndItsEndResumesOnlyWithResumeAfterCall() throws Exception
	{
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(TelephonyManager.class);
		click(activity, R.id.buttonPlay);
		assertTrue(waitFor(this::playing));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Asserted right after setCallState with no wait, because the call-state change reaches
		// the app at once and stops playback.
		assertEquals(RadioPlayerStatus.stop, MainActivity.radiostatus);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(waitFor(this::playing));

		// With resumeAfterCall off, the end of the call leaves playback stopped.
		Options.resumeAfterCall = false;
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(RadioPlayerStatus.stop, MainActivity.radiostatus);
	}
}
