/*
 * Background task that parses the tags of one packaged file and passes the result, or null after a
 * read error, to the listener in onPostExecute.
 */
package com.dalvodex.TaylorSwitch;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a packaged track and closes its descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final MetadataListener listener;

	public AssetInfoTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		// Only files[0] is read; try-with-resources closes the stream and the descriptor even when
		// parsing fails.
		try (AssetFileDescriptor file = files[0]; InputStream in = file.createInputStream())
		{
			return TrackInfo.read(in);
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
