/*
 * Reads the app's label resource id from its ApplicationInfo and turns a string id into its text.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Context;

public class AppNameProvider
{
	/** The string id of the app's label in the manifest. */
	public static int getAppLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int labelId)
	{
		return context.getString(labelId);
	}
}
