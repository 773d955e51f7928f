package com.velsaren.player;

/**
 * this class stores application settings
 */
public class Options {

	/**
	 * Shared static flags, filled by AppSettings.LoadSettings and stored by SaveSettings. They are
	 * false until loaded.
	 */
	public static boolean showChannelsLevel;
	public static boolean showBufferLevel;
	public static boolean resumeAfterCall;
}
