/*
 * Runs the app's services under Robolectric, which only records started services. Services are
 * kept by class name, each created on its first intent; run delivers started intents with rising
 * start ids and idles the main looper between them. await repeats run until a condition holds, and
 * bindable creates a service and registers its binder. The constructor installs hooks on
 * Robolectric's DataSource and ShadowMediaPlayer, so the media info of every player's source is
 * read from its WAV header.
 */
package com.dalvodex.TaylorSwitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part in running the app's services, for the tests and the start: Robolectric only
 * records the services that the app starts. Each started intent goes to its service, created on
 * first use, and a service made bindable answers a bind with its own binder. Robolectric's
 * MediaPlayer stands in for the decoder: it learns each source's duration from its WAV header.
 */
final class ServiceHost
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services =
		new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Shared by all services and incremented before each delivery, so the first start id is 1.
	 */
	private int startId;

	ServiceHost()
	{
		// A file descriptor source (an asset) is known by the duration read at its offset.
		DataSource.setFileDescriptorTransform((fd, offset) ->
		{
			// The header must lie within the first 4096 bytes at the offset; otherwise the parse
			// runs out of bytes, throws EOFException and yields the "unreadable" source.
			ByteBuffer header = ByteBuffer.allocate(4096);
			try
			{
				new FileInputStream(fd).getChannel().read(header, offset);
				// header.position() is the number of bytes read; the source becomes "duration N",
				// which mediaInfo parses back.
				return "duration " + duration(new ByteArrayInputStream(header.array(), 0, header.position()));
			} catch (IOException e)
			{
				return "unreadable " + fd + offset;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(ReflectionHelpers.getField(source, "dataSource")));
	}

	/** A file, a URL or a known duration; a source that cannot be read fails as it plays. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(String source)
	{
		int duration;
		try
		{
			if (source.startsWith("duration "))
			{
				// Skips the nine characters of "duration ".
				duration = Integer.parseInt(source.substring(9));
			} else
			{
				// http sources are fetched from their server; any other string, an "unreadable"
				// one included, is opened as a file path.
				try (InputStream in = source.startsWith("http") ? new URL(source).openStream() : new FileInputStream(source))
				{
					duration = duration(in);
				}
			}
		} catch (IOException | RuntimeException e)
		{
			// Any failure, such as a missing file, a bad number, no data chunk or a division by
			// zero, schedules an I/O error 1 ms into playback.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo();
			// the shadow fires no event at offset 0
			info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		}
		// The second argument is the preparation delay, 0 here.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
		if (duration < 0)
		{
			// a live stream: no end
			info.events.clear();
			info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		}
		return info;
	}

	/** Milliseconds of a WAV's data; -1 for a stream, whose data size is 0xFFFFFFFF. */
	private static int duration(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		// Skips the RIFF header: chunk id, size and format.
		in.skipBytes(12);
		long bytesPerSecond = 0;
		for (byte[] id = new byte[4]; ; )
		{
			in.readFully(id);
			// WAV sizes are unsigned little-endian, but readInt reads big-endian, so the bytes are
			// reversed and masked to a long.
			long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
			String name = new String(id, StandardCharsets.US_ASCII);
			if (name.equals("data"))
			{
				// Example: a data size of 88200 bytes at 44100 bytes per second gives 2000 ms; a
				// data chunk before any fmt chunk divides by zero.
				return size == 0xFFFFFFFFL ? -1 : (int) (size * 1000 / bytesPerSecond);
			}
			// Chunks are padded to an even length, so a chunk of 5 bytes takes 6.
			byte[] chunk = new byte[(int) (size + (size & 1))];
			in.readFully(chunk);
			if (name.equals("fmt "))
			{
				// The fmt chunk stores the byte rate, little-endian, at offset 8.
				bytesPerSecond = ByteBuffer.wrap(chunk, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * Creates the service now, so that a bind to it connects with its binder. Robolectric tells
	 * binds apart by their intents alone: a bind with one of the actions given connects to this
	 * service, any other bind to the service made bindable last.
	 */
	<T extends Service> T bindable(Class<T> type, String... actions)
	{
		// Created through the same map as started intents, so later starts reach this very
		// instance.
		T service = type.cast(controller(new Intent(app, type)).get());
		ComponentName name = new ComponentName(app, type);
		// onBind is called once and its binder is given to every bind.
		IBinder binder = service.onBind(new Intent(app, type));
		// Sets the component's default binder; a later bindable call replaces it.
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		for (String action : actions)
		{
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), name, binder);
		}
		return service;
	}

	/** The running service of that type, or null. */
	<T extends Service> T get(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : type.cast(controller.get());
	}

	/** Delivers the intents started so far, idling the main looper, until none is left. */
	void run()
	{
		// Idles first so posted work runs, which may start more services, before the queue is
		// drained.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			// Flags are 0 for every start.
			controller(intent).withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the services and the main looper until the condition holds; fails after 10 seconds. */
	void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		// run goes first and again after each failed check; the 10 ms sleeps give other threads,
		// such as downloads and the stub server, time to work.
		for (run(); !condition.getAsBoolean(); run())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for the services");
			}
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	private ServiceController<? extends Service> controller(Intent intent)
	{
		// The intent must name its component; its class name keys the map.
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null)
		{
			try
			{
				// create() runs onCreate with the first intent that named the class.
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e)
			{
				throw new IllegalArgumentException("no service " + name, e);
			}
			services.put(name, controller);
		}
		return controller;
	}
}
