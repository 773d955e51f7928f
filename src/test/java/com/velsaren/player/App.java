package com.velsaren.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the app under Robolectric, and no more: answers MainActivity's
 * bindService with a PlayerService, gives the app a native library folder (a device gives the
 * APK's lib folder) and launches MainActivity.
 */
class App
{
	static ServiceController<PlayerService> service;

	static ActivityController<MainActivity> start()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nativeLibraryDir = app.getDir("lib", 0).getAbsolutePath();
		service = Robolectric.buildService(PlayerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.get().onBind(null));
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return activity;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s for an answer from another thread, running what it posts to the main thread. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			idle();
		}
		return condition.getAsBoolean();
	}
}
