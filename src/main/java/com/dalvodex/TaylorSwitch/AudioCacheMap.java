/*
 * Keeps a download record per key in memory and saves the records as a count-prefixed binary file
 * in app-private storage. Setters create a record on first use, while getters never do. Every map
 * access holds the instance lock, and status changes reach statusListener after the lock is
 * released.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache index: a CacheItem for each URL, kept in an app-private file. The services
 * read and save it while the main thread changes it, so every access holds the map's lock.
 */
public class AudioCacheMap
{
	public interface MapListener
	{
		void onFileDeleted(String key, String toPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Read once into a local before use, since other threads may replace or clear it.
	 */
	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile MapListener mapListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(MapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	/**
	 * The app's own folder on external storage, which needs no permission.
	 */
	public static String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalvodex.TaylorSwitch/files/audio").getPath();
	}

	public synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.inCache;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key yields CacheItem.empty() and stays untracked.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	/**
	 * The listener hears of every status change; the service saves the map on it.
	 */
	public void setStatus(String key, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			item(key).state = state;
		}
		// Copied once so a concurrent clear cannot strike between the check and the call; the
		// callback runs with the lock released.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setInCache(String key, boolean inCache)
	{
		item(key).inCache = inCache;
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setFilePath(String key, String filePath)
	{
		item(key).filePath = filePath;
	}

	/**
	 * A tracked key gives its item's path; anything else is taken as a stored path.
	 */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		// A tracked item with no path set gives null here, not the key.
		return item != null ? item.filePath : key;
	}

	/**
	 * The same key always gets the same file, named after the key, with the URL's extension.
	 */
	public String makeFilePath(String key)
	{
		int dot = key.lastIndexOf('.');
		String extension = dot > key.lastIndexOf('/') ? key.substring(dot) : "";
		// A name-based UUID, so the file name depends only on the key's bytes.
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes()) + extension).getPath();
	}

	/**
	 * Copies the other map's items in; where both have a key, the other's item wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		// The two locks are taken in turn, never nested, so two maps merging into each other
		// cannot deadlock; afterwards both maps share the same CacheItem objects.
		synchronized (other)
		{
			copy = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this)
		{
			items.putAll(copy);
		}
	}

	/**
	 * Callers already hold the lock; an unknown key gets a new stored CacheItem, so it becomes
	 * tracked.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Reads the items of the app-private file; a missing file throws FileNotFoundException.
	 */
	public synchronized void read(Context context, String fileName) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
		{
			// Entries already in the map stay unless the file repeats their key; a count of zero
			// or less reads nothing.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem();
				String key = in.readUTF();
				// An unknown state name throws IllegalArgumentException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.inCache = in.readBoolean();
				item.filePath = in.readUTF();
				item.progress = in.readInt();
				items.put(key, item);
			}
		}
	}

	public synchronized void write(Context context, String fileName) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			// The count tells read how many records follow, each in this field order.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.inCache);
				// writeUTF cannot take null, so a missing path is written empty and comes back
				// empty rather than null after read.
				out.writeUTF(item.filePath != null ? item.filePath : "");
				out.writeInt(item.progress);
			}
		}
	}
}
