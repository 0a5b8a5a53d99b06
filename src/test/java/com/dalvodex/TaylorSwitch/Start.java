package com.dalvodex.TaylorSwitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program in Robolectric, its host here (README), with the stand-in server of the remote
 * hosts: launches the launcher as Android does, opens the screen whose entry shows the title given
 * as -Dscreen, prints what the screen shows and saves a picture of it to -Dpicture
 * (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		StubServer server = StubServer.start();
		try
		{
			show();
		} finally
		{
			server.stop();
		}
	}

	private void show() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty())
		{
			AbsListView entries = (AbsListView) find(activity.getWindow().getDecorView(), AbsListView.class);
			for (int i = 0; i < entries.getChildCount(); i++)
			{
				if (screen.equals(texts(entries.getChildAt(i))))
				{
					entries.performItemClick(entries.getChildAt(i), i, i);
				}
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null)
			{
				throw new IllegalArgumentException("The launcher lists no screen titled " + screen);
			}
			activity = launch(next);
		}
		View content = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getTitle());
		View list = find(content, AbsListView.class);
		list = list != null ? list : find(content, RecyclerView.class);
		for (int i = 0; list != null && i < ((ViewGroup) list).getChildCount(); i++)
		{
			System.out.println("  " + texts(((ViewGroup) list).getChildAt(i)));
		}
		Bitmap picture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(picture));
		String path = System.getProperty("picture", "target/screen.png");
		try (OutputStream out = new FileOutputStream(path))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + path);
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static View find(View view, Class<?> type)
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
	private static String texts(View view)
	{
		if (view instanceof TextView)
		{
			return ((TextView) view).getText().toString();
		}
		StringBuilder joined = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View child = ((ViewGroup) view).getChildAt(i);
			String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
			if (!text.isEmpty())
			{
				joined.append(joined.length() > 0 ? " | " : "").append(text);
			}
		}
		return joined.toString();
	}
}
