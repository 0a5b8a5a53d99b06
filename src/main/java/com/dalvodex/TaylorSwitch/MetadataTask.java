/*
 * Opens the first URL given, reads its tags with TrackInfo.read on the background side of the
 * task, and hands the result to the listener in onPostExecute. Any I/O failure, including a bad
 * URL, becomes a null result rather than an exception.
 */
package com.dalvodex.TaylorSwitch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Reads the tags of a remote track from the start of the file. */
public class MetadataTask extends TrackInfoTask<String, TrackInfo>
{
	private final MetadataListener listener;

	public MetadataTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		try
		{
			try (InputStream in = new URL(urls[0]).openStream())
			{
				return TrackInfo.read(in);
			}
		} catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
