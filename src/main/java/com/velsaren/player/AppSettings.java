/*
 * Persists the selected station index and the three Options flags in the calling activity's
 * private preferences, and loads them back into the static RadioStations and Options state. Both
 * methods must get the same activity, because getPreferences keeps one file per activity.
 */
package com.velsaren.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

	private static final String PREFS_SELECTEDSTATION = "selected";
	private static final String PREFS_SHOWCHANNELSLEVEL = "channelslevel";
	private static final String PREFS_SHOWBUFFERLEVELS = "bufferlevel";
	private static final String PREFS_RESUMEAFTERCALL = "resumeaftercall";
	
	public static void LoadSettings(Activity activity)
	{
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);

		// The station key marks whether anything was ever saved; on a first run station 0 is
		// selected and all three options default to true.
		if (!settings.contains(PREFS_SELECTEDSTATION))
		{
			//default settings
			RadioStations.setSelectedStation(0);
			Options.showChannelsLevel = true;
			Options.showBufferLevel = true;
			Options.resumeAfterCall = true;
		}
		else
		{
			RadioStations.setSelectedStation(settings.getInt(PREFS_SELECTEDSTATION, 0));
			Options.showChannelsLevel = settings.getBoolean(PREFS_SHOWCHANNELSLEVEL, true);
			Options.showBufferLevel = settings.getBoolean(PREFS_SHOWBUFFERLEVELS, true);
			Options.resumeAfterCall = settings.getBoolean(PREFS_RESUMEAFTERCALL, true);
		}
	}
	
	public static void SaveSettings(Activity activity)
	{
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFS_SELECTEDSTATION, RadioStations.getSelectedStation());
		editor.putBoolean(PREFS_SHOWCHANNELSLEVEL, Options.showChannelsLevel);
		editor.putBoolean(PREFS_SHOWBUFFERLEVELS, Options.showBufferLevel);
		editor.putBoolean(PREFS_RESUMEAFTERCALL, Options.resumeAfterCall);
		// commit writes synchronously before returning.
		editor.commit();
	}
}
