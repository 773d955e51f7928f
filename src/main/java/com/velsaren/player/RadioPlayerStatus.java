/*
 * The three states of the radio player; each selects the play button's image.
 */
package com.velsaren.player;

public enum RadioPlayerStatus 
{
	play,
	stop,
	loading
}
