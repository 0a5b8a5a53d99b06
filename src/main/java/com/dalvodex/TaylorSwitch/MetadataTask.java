package com.dalvodex.TaylorSwitch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** Reads the tags of a remote track from the start of the file. */
public class MetadataTask extends TrackInfoTask<String, TrackInfo>
{
	private static final int TIMEOUT_MILLIS = 15000;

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
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try (InputStream in = connection.getInputStream())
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
