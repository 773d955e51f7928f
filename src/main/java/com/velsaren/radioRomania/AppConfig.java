/*
 * Holds a single private constant flag, library_enabled, set to true.
 */
package com.velsaren.radioRomania;

public class AppConfig
{
	private static final boolean library_enabled = true;
}
