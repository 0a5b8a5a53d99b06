/*
 * Gives each screen a fixed start-up order: the content view is set, the up arrow follows
 * isParentReachable, the theme's colorPrimary goes to onToolbarSwatchReady, and the ad hook runs
 * last from a posted callback. Up navigation and ParentChecker both rely on getParentIntent, which
 * turns the names from getParentClassNamesArray into the first intent whose activity the package
 * manager knows. The defaults here leave the hooks empty and up navigation off, so a subclass
 * changes behaviour only by overriding them.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook and sets
 * up the action bar, with up navigation to the parent screen when it is reachable. Once the
 * subclass has built its views, it hands on the toolbar colours and then the delayed ad load.
 */
public class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether the first parent screen that an activity names can be opened: its class is
	 * declared in the manifest.
	 */
	public static class ParentChecker
	{
		/**
		 * Only a context of this activity type can pass; any other Context gives false without
		 * asking the package manager.
		 */
		public boolean isReachable(Context context, String style)
		{
			return context instanceof AndromoActivity
				&& ((AndromoActivity) context).getParentIntent() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// The up arrow is set only when the toolbar is enabled and the theme provides an action
		// bar; otherwise it keeps the framework default.
		if (isToolbarEnabled() && actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		TypedValue primary = new TypedValue();
		// resolveAttribute returns false when the theme has no colorPrimary, and -1 then tells the
		// hook there is no swatch color.
		boolean hasPrimary = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
		onToolbarSwatchReady(hasPrimary ? primary.data : -1, -1);
		// Posting moves onDelayedAdLoad to a later message on the main thread, after the current
		// lifecycle callbacks return; isFinishing skips it for a screen that is already closing.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Sets the screen's content view; called by onCreate.
	 */
	protected void setContentView()
	{
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShared)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			// With CLEAR_TOP and SINGLE_TOP on this intent, an existing parent instance is brought
			// forward, and finish then removes this screen from the stack.
			startActivity(getParentIntent());
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called once the screen is up, to load its ads.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Hands on the toolbar's background and text colours; -1 means none.
	 */
	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Activity";
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The intent that brings back the first parent screen declared in the manifest, or null.
	 */
	Intent getParentIntent()
	{
		// Names are tried in array order, so an empty array returns null at once.
		for (String className : getParentClassNamesArray())
		{
			Intent intent = new Intent().setClassName(this, className);
			try
			{
				getPackageManager().getActivityInfo(intent.getComponent(), 0);
			} catch (PackageManager.NameNotFoundException e)
			{
				continue;
			}
			return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		return null;
	}
}
