/*
 * An immutable snapshot of the counters on a stream's status page. Code in this package builds it
 * from the values in the page's order, and one shared instance stands for the case where there is
 * no status at all.
 */
package com.dalvodex.TaylorSwitch;

/** The status of a live stream, as its server's status page gives it. */
public class StreamInfo
{
	/**
	 * Every counter is zero, so serverStatus reads as off air.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** Not 0 while the stream is on air. */
	public final int serverStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/** In the order of the status page. */
	StreamInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners,
		int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for no status; callers compare it by reference. */
	public static StreamInfo empty()
	{
		return EMPTY;
	}

	/** The title now on air, or "". */
	public String getSongTitle()
	{
		return songTitle;
	}
}
