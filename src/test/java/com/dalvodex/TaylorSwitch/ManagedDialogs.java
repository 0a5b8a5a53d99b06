/*
 * A Robolectric shadow of Activity whose showDialog, dismissDialog and removeDialog call
 * Activity's own code through Robolectric's reflector, so the framework creates, removes, saves
 * and restores managed dialogs itself. Like any custom shadow, it applies only where a test's
 * Robolectric configuration lists it.
 */
package com.dalvodex.TaylorSwitch;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's managed dialogs, for the tests of the screens: Robolectric's ShadowActivity keeps the
 * dialogs of showDialog apart from the activity, so that removeDialog leaves its dialog showing and
 * a recreated activity brings back none. With this shadow they run as Android runs them.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		// realActivity is the shadowed activity; the call runs its own showDialog.
		return reflector(Dialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id)
	{
		reflector(Dialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(Dialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	public interface Dialogs
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
