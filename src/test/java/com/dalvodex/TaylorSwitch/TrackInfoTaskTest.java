/*
 * Drives the three lookup tasks against StubServer and gathers what their listeners report into
 * results, blocking on host.await until the expected entries arrive. The class-wide server answers
 * the live stream and the served track. A second server gives a status page without fields, and
 * packaged() puts a track behind 100 bytes of a temporary file to read it through an
 * AssetFileDescriptor.
 */
package com.dalvodex.TaylorSwitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track-info lookups: a live stream's status page, and the tags of a track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private static StubServer server;

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final ServiceHost host = new ServiceHost();
	/**
	 * The task callbacks fill this list and the await conditions read it. streamInfo and packaged
	 * clear it before each task.
	 */
	private final List<Object> results = new ArrayList<Object>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Test
	public void statusPageGivesTheListenersAndTheSongOnAir() throws Exception
	{
		try (InputStream listener = new URL(server.url("live/stream")).openStream())
		{
			// Once one byte arrives, the server has already counted this listener, because
			// serveStream raises the count before it sends headers. The status page therefore sees
			// one listener.
			listener.read();
			StreamInfo info = (StreamInfo) streamInfo(server.url("live/stream")).get(0);
			assertEquals(1, info.serverStatus);
			// These follow the stub's status line: one listener now, one unique and one at peak,
			// the limit of 32, and 8000 samples of 8 bits, which is 64 kbit/s.
			assertEquals(Arrays.asList(1, 1, 1, StubServer.MAX_LISTENERS, 64), Arrays.asList(info.currentListeners,
				info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
			// The tone changes every 10 seconds, so only the form of the title is fixed.
			assertTrue(info.getSongTitle(), info.getSongTitle().matches("Stub tone \\d+ Hz"));
		}
	}

	@Test
	public void statusPageFailuresNameTheStreamAndStillDeliverEmptyInfo() throws Exception
	{
		// Nothing listens on a port that was just free, so the connection fails. The task reports
		// the URL with code -1 and still delivers an empty StreamInfo.
		String unreachable = "http://localhost:" + freePort() + "/live/stream";
		assertEquals(Arrays.asList(unreachable + " -1", StreamInfo.empty()), streamInfo(unreachable));

		File page = new File(folder.newFolder("radio"), "7.html");
		Files.write(page.toPath(), "<html><body>Nothing on air</body></html>".getBytes("UTF-8"));
		// This server's root holds radio/7.html, whose body has no comma-separated fields, and the
		// task reports that as -3. The rate 0 serves the file unpaced.
		StubServer other = new StubServer(folder.getRoot(), freePort(), 0);
		try
		{
			String stream = other.url("radio/stream");
			assertEquals(Arrays.asList(stream + " -3", StreamInfo.empty()), streamInfo(stream));
		} finally
		{
			other.stop();
		}
	}

	@Test
	public void tagsAreReadFromAServedAndFromAPackagedTrack() throws Exception
	{
		new MetadataTask(this::add).execute(server.url("tracks/tone-330.wav"));
		host.await(() -> results.size() == 1);
		TrackInfo served = (TrackInfo) results.get(0);
		assertEquals(Arrays.asList("Remote Tone E", "Stub Ensemble", "Remote Tones", "2024"),
			Arrays.asList(served.title, served.artist, served.album, served.year));

		// a packaged track begins within the package, past other files
		byte[] wav = Files.readAllBytes(new File("stubs/server/files/tracks/tone-392.wav").toPath());
		assertEquals("Remote Tone G", ((TrackInfo) packaged(wav)).title);
	}

	@Test
	public void aTrackWithoutTagsGivesNull() throws Exception
	{
		byte[] wav = Files.readAllBytes(new File("stubs/server/files/tracks/tone-494.wav").toPath());
		// drops the LIST chunk, which follows the RIFF header and the fmt chunk
		int list = 12 + 24;
		// Only the low byte of the little-endian size is read, so this holds while the LIST body
		// is under 256 bytes. The 8 covers the chunk's id and size fields.
		int listEnd = list + 8 + (wav[list + 4] & 0xFF);
		byte[] untagged = new byte[wav.length - (listEnd - list)];
		System.arraycopy(wav, 0, untagged, 0, list);
		System.arraycopy(wav, listEnd, untagged, list, wav.length - listEnd);
		assertNull(packaged(untagged));
	}

	/** Runs a LiveMetadataTask; the results are "url code" for an error, then the StreamInfo. */
	private List<Object> streamInfo(String url)
	{
		results.clear();
		new LiveMetadataTask(new LiveMetadataTask.DownloadListener()
		{
			@Override
			public void onStreamInfo(StreamInfo info)
			{
				results.add(info);
			}

			@Override
			public void onError(String streamUrl, int code)
			{
				results.add(streamUrl + " " + code);
			}
		}).execute(url);
		// The wait is for the StreamInfo itself, so an error string that came first stays in front
		// of it, giving the two-element lists the tests compare.
		host.await(() -> results.size() > 0 && results.get(results.size() - 1) instanceof StreamInfo);
		return results;
	}

	/** Reads the tags of a track stored in a file behind 100 other bytes, as an asset is. */
	private Object packaged(byte[] track) throws Exception
	{
		File file = folder.newFile();
		byte[] content = new byte[100 + track.length];
		// The track sits at offset 100, and the descriptor names that offset and length, so the
		// expected tags come out only if the task reads just that window.
		System.arraycopy(track, 0, content, 100, track.length);
		Files.write(file.toPath(), content);
		results.clear();
		new AssetInfoTask(this::add).execute(new AssetFileDescriptor(
			ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, track.length));
		host.await(() -> results.size() == 1);
		return results.get(0);
	}

	private void add(TrackInfo info)
	{
		results.add(info);
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
