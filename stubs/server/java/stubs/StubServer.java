/*
 * Serves files, an endless tone stream and a status page from one HttpServer whose handlers run on
 * a cached thread pool. The stream handler changes the listener counts under the server's lock,
 * and the status handler reads them under the same lock. Unlike a SHOUTcast server, the status
 * line always reports the stream as on air, and MAX_LISTENERS is only reported, never enforced, so
 * listeners beyond 32 still get the stream.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts that the app's data names (README): a small HTTP server on this
 * machine. It serves the files of a folder (tracks and remote playlists) and one endless live
 * stream, /live/stream, with a SHOUTcast-style status page, /live/7.html, computed from its own
 * state: listeners now, unique and at peak, the limit, the bitrate and the tone now on air.
 */
public class StubServer
{
	/** The port that the app's data names: http://localhost:8765/. */
	public static final int PORT = 8765;
	public static final int MAX_LISTENERS = 32;
	private static final int SAMPLE_RATE = 8000;
	private static final int[] TONES = {440, 523, 659};
	private static final int TONE_MILLIS = 10000;

	private final File root;
	private final int bytesPerSecond;
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final long started = System.currentTimeMillis();
	private final Set<InetAddress> uniqueListeners = new HashSet<InetAddress>();
	private int listeners;
	private int peakListeners;

	/**
	 * Starts serving root on localhost:port; bytesPerSecond above 0 paces the files, as a slow link
	 * would.
	 */
	public StubServer(File root, int port, int bytesPerSecond) throws IOException
	{
		this.root = root;
		this.bytesPerSecond = bytesPerSecond;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(threads);
		server.createContext("/", this::serveFile);
		server.createContext("/live/stream", this::serveStream);
		server.createContext("/live/7.html", this::serveStatus);
		server.start();
	}

	/** Starts a server of the folder stubs/server/files on PORT. */
	public static StubServer start() throws IOException
	{
		return new StubServer(new File("stubs/server/files"), PORT, 0);
	}

	public void stop()
	{
		server.stop(0);
		threads.shutdownNow();
	}

	public String url(String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + "/" + path;
	}

	private void serveFile(HttpExchange exchange) throws IOException
	{
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, file.length());
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody())
		{
			byte[] buffer = new byte[bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : 8192];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
				out.flush();
				if (bytesPerSecond > 0)
				{
					sleep(100);
				}
			}
		}
	}

	private static String contentType(String name)
	{
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (extension)
		{
			case "wav": return "audio/wav";
			case "m3u": return "audio/x-mpegurl";
			case "html": return "text/html";
			default: return "application/octet-stream";
		}
	}

	/** Endless 8-bit mono WAV at 8 kHz (64 kbit/s), paced in real time; a new tone every 10 s. */
	private void serveStream(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress());
		}
		try (OutputStream out = exchange.getResponseBody())
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			out.write(wavHeader());
			byte[] block = new byte[SAMPLE_RATE / 10];
			for (long sample = 0; ; )
			{
				int tone = currentTone();
				for (int i = 0; i < block.length; i++, sample++)
				{
					block[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * tone * sample / SAMPLE_RATE));
				}
				out.write(block);
				out.flush();
				sleep(100);
			}
		} catch (IOException | RuntimeException e)
		{
			// the listener went away
		} finally
		{
			synchronized (this)
			{
				listeners--;
			}
			exchange.close();
		}
	}

	private void serveStatus(HttpExchange exchange) throws IOException
	{
		String status;
		synchronized (this)
		{
			// current, on air, peak, max, unique, bitrate, song title
			status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
				+ "," + (SAMPLE_RATE * 8 / 1000) + ",Stub tone " + currentTone() + " Hz";
		}
		byte[] page = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(page);
		}
	}

	private int currentTone()
	{
		return TONES[(int) ((System.currentTimeMillis() - started) / TONE_MILLIS % TONES.length)];
	}

	private static byte[] wavHeader()
	{
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
		header.putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return header.array();
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
