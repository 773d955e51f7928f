/*
 * Declares what fragments may ask of the hosting activity: meter levels, player status and track
 * names to read, and requests to switch screens, play or re-enable the menu.
 */
package com.velsaren.player;

/**
 * For communication between fragments and activity.
 *
 */
public interface LibInterface
{
	public float getRadioBufferLevel();
	public int getRadioLeftChannelLevel();
	public int getRadioRightChannelLevel();
	public RadioPlayerStatus getRadioPlayerStatus();
	
	public void onRequestStations();
	public void onRequestPlayer(boolean changeStation);
	public void onRequestPlay();
	public void onRequestEnableMenu();
	
	public String getArtistName();
	public String getSongName();
}
