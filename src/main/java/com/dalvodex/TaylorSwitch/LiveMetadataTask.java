/*
 * Fetches the status page of a live stream on a background thread and parses it into a StreamInfo.
 * The page is resolved against the stream URL, its tags are stripped, and the rest is split into
 * seven comma fields. A failed fetch or a page that does not parse gives StreamInfo.empty() and
 * sets error. onPostExecute then calls onError before onStreamInfo.
 */
package com.dalvodex.TaylorSwitch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast-style status page of a live stream, 7.html beside the stream, whose body
 * reads "current,status,peak,max,unique,bitrate,song title".
 */
public class LiveMetadataTask extends TrackInfoTask<String, StreamInfo>
{
	/** The status page could not be fetched: no connection, or an HTTP error. */
	public static final int ERROR_UNREACHABLE = -1;
	/** The page fetched is no status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	/** Receives the result on the main thread. */
	public interface DownloadListener
	{
		/** The status, or StreamInfo.empty() after an error. */
		void onStreamInfo(StreamInfo info);

		/** Comes before onStreamInfo; url is the stream's URL. */
		void onError(String url, int code);
	}

	private final DownloadListener listener;
	private String url;
	/**
	 * 0 while no error occurred; otherwise one of the ERROR_ codes, read in onPostExecute.
	 */
	private int error;

	public LiveMetadataTask(DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		url = urls[0];
		String page;
		try
		{
			page = fetch(new URL(new URL(url), "7.html"));
		} catch (IOException e)
		{
			error = ERROR_UNREACHABLE;
			return StreamInfo.empty();
		}
		// the title may hold commas
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try
		{
			// Fewer than seven fields, or any non-numeric count, falls through to
			// ERROR_NOT_STATUS_PAGE.
			if (fields.length == 7)
			{
				return new StreamInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
					Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
			}
		} catch (NumberFormatException e)
		{
			// falls through to the error
		}
		error = ERROR_NOT_STATUS_PAGE;
		return StreamInfo.empty();
	}

	private static String fetch(URL statusUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
		// SHOUTcast servers give the status page to browsers only
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try
		{
			// Any status other than 200, redirects included, counts as unreachable.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream())
			{
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					page.write(buffer, 0, n);
				}
			}
			// The bytes are decoded as UTF-8 only after the whole body has been read.
			return new String(page.toByteArray(), StandardCharsets.UTF_8);
		} finally
		{
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		// onError always comes first, so the listener can act on the failure before it gets the
		// empty info.
		if (error != 0)
		{
			listener.onError(url, error);
		}
		listener.onStreamInfo(info);
	}
}
