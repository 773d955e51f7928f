package com.velsaren.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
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
		MainActivity.radiostatus = RadioPlayerStatus.stop;	// static: a new process starts stopped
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

	static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		return waitFor(condition, 10000);
	}

	/**
	 * Waits up to the given time for an answer from another thread, running what it posts to the
	 * main thread; the main thread's clock runs five times as fast, so the app's delays pass quickly.
	 */
	static boolean waitFor(BooleanSupplier condition, int millis) throws InterruptedException
	{
		for (int i = 0; i < millis / 20 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return condition.getAsBoolean();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	static void menu(Activity activity, int item)
	{
		shadowOf(activity).clickMenuItem(item);
		idle();
	}

	/** The drawable resource that a view's background was made from. */
	static int background(Activity activity, int id)
	{
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
