/*
 * Callbacks from the player service to its host: track info, errors, status and animation changes,
 * and UI-thread execution.
 */
package com.velsaren.player;

public interface PlayerInterface 
{
	void onBassInfo(String artist,String song);
	void onBassError(String error);
	void onBassStatusPlay();	
	void onBassStatusStop();	
	void onBassRequestStartLoadingAnimation();
	void onBassRequestStopLoadingAnimation();
	void onBassStatusLoading();
	void onBassRequestRadioTextureUpdate();	
	void onUIThread(Runnable r);		
}
