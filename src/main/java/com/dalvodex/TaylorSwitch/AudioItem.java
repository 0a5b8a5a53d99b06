/*
 * Holds one playlist track as public fields and can travel between components as a Parcelable.
 * Track identity is decided by URL alone. The TrackType decides where playback and downloading
 * look for the data.
 */
package com.dalvodex.TaylorSwitch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name under the playlist's asset folder for a packaged
 * track, else the address of a remote file or stream.
 */
public class AudioItem implements Parcelable
{
	/** The track types of the *_track_types arrays, written there in lower case. */
	public enum TrackType
	{
		/** Packaged with the app, under assets/<playlist folder>/. */
		ASSET,
		/** A remote file, which can be downloaded to the cache. */
		REMOTE,
		/** A live stream: no end, nothing to download. */
		LIVE,
		/** A remote playlist, which the playlist manager expands into its tracks. */
		PLAYLIST;

		public boolean isLive()
		{
			return this == LIVE;
		}
	}

	public String title;
	public String description;
	public String url;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	public AudioItem(String title, String description, String url, TrackType type)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	/** An item that matches no track. */
	public static AudioItem empty()
	{
		// The null url makes isSameTrack false against every other item, including another empty
		// one.
		return new AudioItem("", "", null, TrackType.ASSET);
	}

	public boolean isDownloadable()
	{
		return type == TrackType.REMOTE;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** Played from the network: a remote file or a live stream. */
	public boolean isRemote()
	{
		return type == TrackType.REMOTE || type == TrackType.LIVE;
	}

	public boolean isSameTrack(AudioItem other)
	{
		// Titles, types and other fields are ignored. A null url on this side never matches, so
		// empty() items match nothing.
		return other != null && url != null && url.equals(other.url);
	}

	public static boolean sameTrack(AudioItem a, AudioItem b)
	{
		// Null-safe form: sameTrack(null, x) and sameTrack(x, null) are both false.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// All seven fields go into one string array in a fixed order, and createFromParcel reads
		// them by the same indices, so a new field must be added in both places. type must be
		// non-null because name() is called on it.
		out.writeStringArray(new String[] {title, description, url, album, artist, year, type.name()});
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] fields = in.createStringArray();
			// valueOf throws for a name that is not a TrackType constant.
			AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[6]));
			item.album = fields[3];
			item.artist = fields[4];
			item.year = fields[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
