/*
 * Runs the app headless so its screen can be looked at. The stub server lives exactly as long as
 * show(), which goes through Launch to the chosen screen, prints the text of each list row and
 * draws the window into a PNG.
 */
package com.dalvodex.TaylorSwitch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program in Robolectric, its host here (README), with the stand-in server of the remote
 * hosts and the app's services run by a ServiceHost: launches the launcher as Android does, opens
 * the screen whose entry shows the title given as -Dscreen and waits for its list, prints what the
 * screen shows and saves a picture of it to -Dpicture (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// The server starts before the try, so stop() runs whenever show() was reached. It binds
		// the fixed port 8765, so a server already on that port makes this line throw.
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
		ServiceHost host = new ServiceHost();
		Activity activity = Launch.launcher(host);
		// The empty default opens no screen, so the launcher itself is printed and drawn.
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty())
		{
			ActivityController<? extends Activity> opened = Launch.screen(activity, screen);
			if (opened == null)
			{
				throw new IllegalArgumentException("The launcher lists no screen titled " + screen);
			}
			activity = opened.get();
			Launch.rowsShown(host, activity);
		}
		View content = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getTitle());
		View list = Launch.find(content, AbsListView.class);
		// A screen without an AbsListView falls back to a RecyclerView. With neither, list stays
		// null and no rows are printed.
		list = list != null ? list : Launch.find(content, RecyclerView.class);
		for (int i = 0; list != null && i < ((ViewGroup) list).getChildCount(); i++)
		{
			System.out.println("  " + Launch.texts(((ViewGroup) list).getChildAt(i)));
		}
		// The decor view must already have a size, because a zero width or height makes
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(picture));
		String path = System.getProperty("picture", "target/screen.png");
		try (OutputStream out = new FileOutputStream(path))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + path);
	}
}
