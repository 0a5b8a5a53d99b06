/*
 * Wraps obtainStyledAttributes lookups and recycles each TypedArray after a single read. Toolbar
 * colours take two steps: getThemeStyle reads a style's two text-colour attributes, then exactly
 * one of getPrimaryColor or getSecondaryColor reads from that array and recycles it.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads theme attributes: colours of the screen's theme, and the text colours of the toolbar
 * style that the theme names in toolbar_theme.
 */
public class ThemeUtils
{
	/**
	 * The position in this array is the index that getColor uses: 0 for the primary colour, 1 for
	 * the secondary one.
	 */
	private static final int[] TOOLBAR_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

	public static int resolveColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// Black when the theme does not set the attribute.
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/** The style that the theme attribute names, or 0 when the theme sets none. */
	public static int resolveThemeRes(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int style = values.getResourceId(0, 0);
		values.recycle();
		return style;
	}

	/**
	 * The toolbar colours of a style, for one call of getPrimaryColor or getSecondaryColor, which
	 * recycles it.
	 */
	public static TypedArray getThemeStyle(Context context, int themeRes)
	{
		// The caller owns the array until it passes it to one getter; each colour needs its own
		// getThemeStyle call, since the getter recycles the array.
		return context.obtainStyledAttributes(themeRes, TOOLBAR_COLORS);
	}

	/** The style's text colour. */
	public static int getPrimaryColor(TypedArray style)
	{
		// Black when the style sets no primary text colour.
		int color = style.getColor(0, Color.BLACK);
		style.recycle();
		return color;
	}

	/** The style's secondary text colour, or fallback when it sets none. */
	public static int getSecondaryColor(TypedArray style, int fallback)
	{
		int color = style.getColor(1, fallback);
		style.recycle();
		return color;
	}
}
