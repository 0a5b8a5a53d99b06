/*
 * An IntentService that downloads requests one at a time on its worker thread. onStartCommand runs
 * on the main thread before a request is queued, and there it records each URL in the shared
 * downloads map or flags it cancelled. The worker checks that flag before connecting and again
 * after each chunk it reads. Every stage (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) is
 * a local broadcast from result, carrying the request's extras.
 */
package com.dalvodex.TaylorSwitch;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time in the order asked, and tells how
 * it goes by local broadcasts that carry the request's extras. A refused type or an HTTP error
 * ends in ERROR; a CANCEL for a URL queued or on its way ends it in CANCELLED. A file that failed
 * or was cancelled is deleted.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST = "com.dalvodex.TaylorSwitch.FileDownloader.broadcast.";
	/** The URLs queued or downloading; true once cancelled. */
	private final Map<String, Boolean> downloads = new ConcurrentHashMap<String, Boolean>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String url = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
		// A cancel is marked at once, since the queue runs one request at a time.
		if ("com.dalvodex.TaylorSwitch.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// replace only marks a URL already in the map, so a cancel for an unknown or finished
			// URL adds nothing.
			downloads.replace(url, true);
		} else
		{
			// A new request for a URL clears any earlier cancel mark on it.
			downloads.put(url, false);
		}
		// super queues the intent for onHandleIntent, so a cancel is marked here while an earlier
		// download may still be running.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request.getAction() != null)
		{
			// a cancel, already marked
			return;
		}
		String url = request.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
		File file = new File(request.getStringExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH"));
		try
		{
			// without OVERWRITE a file that is there already is kept
			if ((request.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.OVERWRITE", false) || ! file.exists()) && ! download(request, url, file))
			{
				// Reached only when download returned false, that is when the URL was cancelled;
				// the partial file is removed.
				file.delete();
				send(result(BROADCAST + "CANCELLED", request));
				return;
			}
			send(result(BROADCAST + "DOWNLOADED", request));
		} catch (IOException e)
		{
			file.delete();
			send(result(BROADCAST + "ERROR", request).putExtra("com.dalvodex.TaylorSwitch.extra.ERROR_MESSAGE", e.getMessage()));
		} finally
		{
			// The entry goes in every outcome, so a later cancel for this URL finds nothing to
			// mark.
			downloads.remove(url);
		}
	}

	/**
	 * Returns false when the download was cancelled.
	 */
	private boolean download(Intent request, String url, File file) throws IOException
	{
		// Cancelled before connecting: no DOWNLOADING broadcast is sent and no connection is
		// opened.
		if (Boolean.TRUE.equals(downloads.get(url)))
		{
			return false;
		}
		send(result(BROADCAST + "DOWNLOADING", request));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setRequestProperty("Accept", request.getStringExtra("com.dalvodex.TaylorSwitch.extra.ACCEPT_HEADER"));
			// Any status of 400 or more becomes an error whose message goes out as ERROR_MESSAGE.
			if (connection.getResponseCode() >= 400)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// Keeps the bare media type, e.g. "audio/mpeg; charset=x" gives "audio/mpeg". A
			// missing header becomes "null", which matches no listed type unless that string is
			// listed.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dalvodex.TaylorSwitch.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type))
			{
				throw new IOException("Refused type " + type);
			}
			// -1 when the server gives no length; it is sent as TOTAL_BYTES as it is.
			long total = connection.getContentLength();
			// the system makes the app's own folder on external storage only when it is asked for
			getExternalFilesDir(null);
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				long lastProgress = 0;
				// The loop ends when read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// A cancel takes effect at most one 8 KB chunk later; the caller deletes the
					// partial file.
					if (Boolean.TRUE.equals(downloads.get(url)))
					{
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					// at most four progress broadcasts a second
					if (System.currentTimeMillis() - lastProgress >= 250)
					{
						lastProgress = System.currentTimeMillis();
						// lastProgress starts at 0, so the first chunk always reports. Example:
						// chunks read at 0, 100 and 260 ms after that report give broadcasts after
						// the first and the third.
						send(result(BROADCAST + "PROGRESS", request).putExtra("com.dalvodex.TaylorSwitch.extra.PROGRESS_BYTES", done).putExtra("com.dalvodex.TaylorSwitch.extra.TOTAL_BYTES", total));
					}
				}
			}
			return true;
		} finally
		{
			connection.disconnect();
		}
	}

	/**
	 * A result broadcast of the cache services: the action with the request's extras.
	 */
	static Intent result(String action, Intent request)
	{
		// The result action is set here, and putExtras copies every extra of the request onto it.
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent.putExtras(request);
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
