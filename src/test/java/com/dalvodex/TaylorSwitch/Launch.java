/*
 * Opens screens the way Android does under Robolectric. launcher registers both services with
 * their START actions and builds the activity named by the package's launch intent. screen
 * searches the launcher's first AbsListView for rows whose visible texts equal the title, clicks
 * them and builds the activity the click started; rowsShown then waits for the screen's
 * RecyclerView to lay out rows. find and texts walk the view tree depth-first.
 */
package com.dalvodex.TaylorSwitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the app's screens as Android does, for the start and the tests: the launcher from the
 * package's launch intent, and a screen by clicking the launcher entry that shows its title.
 */
final class Launch
{
	/** Makes the playback and cache services bindable, as the screens bind them, and starts the launcher. */
	static Activity launcher(ServiceHost host) throws ClassNotFoundException
	{
		// The cache service goes first so that AudioService, made bindable last, also takes binds
		// whose action was not registered.
		host.bindable(AudioCacheService.class, "com.dalvodex.TaylorSwitch.AudioCache.action.START");
		host.bindable(AudioService.class, "com.dalvodex.TaylorSwitch.audio.action.START");
		Context context = RuntimeEnvironment.getApplication();
		// get() returns the built activity; its controller is not kept.
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
	}

	/** Clicks the launcher's entry titled title and builds the screen it starts; null when none is. */
	static ActivityController<? extends Activity> screen(Activity launcher, String title) throws ClassNotFoundException
	{
		AbsListView entries = (AbsListView) find(launcher.getWindow().getDecorView(), AbsListView.class);
		for (int i = 0; i < entries.getChildCount(); i++)
		{
			if (title.equals(texts(entries.getChildAt(i))))
			{
				// The loop does not stop at the first match, so every matching row is clicked;
				// getNextStartedActivity below takes the earliest start.
				entries.performItemClick(entries.getChildAt(i), i, i);
			}
		}
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// null when no row matched or the click started nothing.
		return next == null ? null : start(next);
	}

	/** Runs the services until the screen's list shows rows: its playlist manager may load or expand it. */
	static RecyclerView rowsShown(ServiceHost host, Activity screen)
	{
		final RecyclerView list = (RecyclerView) find(screen.getWindow().getDecorView(), RecyclerView.class);
		host.await(() -> list.getChildCount() > 0);
		return list;
	}

	private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException
	{
		// The class comes from the intent's component name; asSubclass throws if it is not an
		// Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible; idling afterwards runs the
		// work those steps posted.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * Pre-order search that returns the first view of the type, the root included; null when none
	 * is found.
	 */
	static View find(View view, Class<?> type)
	{
		if (type.isInstance(view))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The texts a view shows, joined by " | ". */
	static String texts(View view)
	{
		if (view instanceof TextView)
		{
			return ((TextView) view).getText().toString();
		}
		StringBuilder joined = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View child = ((ViewGroup) view).getChildAt(i);
			// Hidden and gone children add nothing, and empty texts are skipped, so a row showing
			// "A" beside a hidden "B" gives "A", not "A | ".
			String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
			if (!text.isEmpty())
			{
				joined.append(joined.length() > 0 ? " | " : "").append(text);
			}
		}
		return joined.toString();
	}
}
