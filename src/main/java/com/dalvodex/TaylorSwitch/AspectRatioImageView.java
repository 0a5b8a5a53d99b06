/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. It can first cap the
 * available space at a fraction of an ancestor view that it finds by id. The constructor reads the
 * match flags, target id and ratios once from XML attributes into final fields. On each pass,
 * onMeasure uses them to build EXACTLY specs for the matched axis or axes and hands those to
 * ImageView's own measuring. It falls back to the incoming specs when there is no drawable or no
 * positive intrinsic size.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that can preserve its aspect ratio relative to a
 * specified other view (ex. a <code>ScrollView</code>).
 */

public class AspectRatioImageView extends ImageView
{

	/**
	 * Set only in the constructor from styled attributes, so changing behaviour at runtime means
	 * inflating a new view.
	 */
	private final boolean	matchWidth;
	private final boolean	matchHeight;
	private final int		targetViewId;
	private final double	widthRatio;
	private final double	heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attributes)
	{
		this(context, attributes, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attributes,
		final int defaultStyle)
	{
		super(context, attributes, defaultStyle);
		// The array must be recycled after use, which happens once all five attributes are read.
		final TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.AspectRatioImageView,
			defaultStyle, 0);
		// aspectMatch holds a flag set: bit 1 matches width, bit 2 matches height.
		matchWidth =
			(typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0)
				& 1) == 1;
		matchHeight =
			(typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0)
				& 2) == 2;
		// With no target view the target clamp in onMeasure is skipped.
		targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor clamp is skipped even if
		// a target id is set.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		// Only the spec sizes are used, never their modes, so both values are the content area
		// left after padding.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// Scale down total image size is affixed to a target view.
		if (this.targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up the parent chain until a parent is not a View, stopping at the first
			// ancestor whose id matches.
			for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor =
				ancestor.getParent())
			{
				final View parent = (View) ancestor;
				if (parent.getId() == targetViewId)
				{
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null)
					{
						// An explicit layout size is preferred; MATCH_PARENT or WRAP_CONTENT
						// (negative values) fall back to the ancestor's last measured size.
						// Example: params.width 400, widthRatio 0.5, paddingX 20 gives lW = 180.
						double lW =
							(params.width > 0 ? (double) params.width : parent.getMeasuredWidth())
								* widthRatio - paddingX;
						double lH =
							(params.height > 0 ? (double) params.height : parent.getMeasuredHeight())
								* heightRatio - paddingY;
						// The limit only shrinks the available size, never enlarges it, and a
						// non-positive limit is ignored.
						if (lW > 0.0 && width > lW) width = lW;
						if (lH > 0.0 && height > lH) height = lH;
					}
					break;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (matchWidth && matchHeight)
			{
				// Size both X, and Y.
				double iW = drawable.getIntrinsicWidth();
				double iH = drawable.getIntrinsicHeight();
				if (iW > 0.0 && iH > 0.0)
				{
					// Takes the smaller scale so the image fits both axes. Example: intrinsic
					// 100x50 in 300x120 gives scales 3 and 2.4, so 2.4 yields 240x120 plus
					// padding. abs keeps the result non-negative when padding exceeds the spec
					// size.
					double scale = Math.min(Math.abs(width / iW), Math.abs(height / iH));
					int w = (int) (iW * scale + 0.5) + paddingX;
					int h = (int) (iH * scale + 0.5) + paddingY;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchWidth)
			{
				double iW = drawable.getIntrinsicWidth();
				if (iW > 0.0)
				{
					// Keep the width spec; scale Y to match the available width.
					int h = (int) (0.5 + width * drawable.getIntrinsicHeight() / iW) + paddingY;
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(h,
							MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchHeight)
			{
				double iH = drawable.getIntrinsicHeight();
				if (iH > 0.0)
				{
					// Keep the height spec; scale X to match the available height.
					int w = (int) (0.5 + height * drawable.getIntrinsicWidth() / iH) + paddingX;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w,
						MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// Neither flag set: the view measures like a plain ImageView, although the target
				// clamp above was still computed.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
