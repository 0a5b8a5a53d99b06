/*
 * Holds an ordered list of AudioItems and a current index, and moves that index through previous,
 * advance and shuffle under the repeat mode. Lists come from two places. PlaylistExpander reads a
 * screen's four parallel resource arrays, fetching any M3U entries, and build() copies its items
 * and modes into a new Playlist. PlaylistStore writes a Playlist, including its current index, as
 * JSON to an app-private file and reads it back. The nested classes reach the private items list
 * directly, so Playlist's own methods are not its only writers.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, in playing order, with the current track and the shuffle and repeat
 * modes. The screen, its playlist manager and the AudioService hand it on to each other.
 */
public class Playlist
{
	/** Kept by name in the screens' preferences. */
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/** Kept by name in the screens' preferences. */
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** A playlist with remote playlists in it is expanded as its screen opens. */
	public enum ExpansionMode
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		/** Next asked for: moves on whatever the repeat mode. */
		MANUAL,
		/** The track played to its end: a track that repeats alone plays again. */
		TRACK_ENDED
	}

	/**
	 * Shared by all lists and made lazily; shuffle calls init itself, so nothing else has to run
	 * first.
	 */
	private static Random random;

	/** The owner screen's class name: the list is the same one whether built, loaded or expanded. */
	public String id;
	/** The key that the screen gives its list, "folder/name". */
	public String name;
	/** The asset sub-folder of the packaged tracks. */
	public String folder;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Carried with the list; nothing here reads or changes it, and PlaylistStore does not save it,
	 * so a loaded list starts Stopped.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * Only the nested classes add to it, and no method here removes items; shuffle only reorders
	 * them.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means none. setCurrentIndex and fromJson take any int unchecked, so readers go through
	 * getItem, which turns a bad index into null.
	 */
	private int currentIndex = -1;

	/** Makes the random source of shuffle(). */
	public static void init()
	{
		// The check keeps the first Random for every later call.
		if (random == null)
		{
			random = new Random();
		}
	}

	/** True when the arrays name a remote playlist, which only the playlist manager can expand. */
	public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId)
	{
		// A single PLAYLIST entry is enough; an unknown type name makes trackType throw
		// IllegalArgumentException out of this method.
		for (String type : context.getResources().getStringArray(trackTypesArrayId))
		{
			if (trackType(type) == AudioItem.TrackType.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	private static AudioItem.TrackType trackType(String name)
	{
		// Case and surrounding spaces are ignored, so " playlist " and "PLAYLIST" both give
		// PLAYLIST; any other text makes valueOf throw IllegalArgumentException.
		return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
	}

	public int size()
	{
		return items.size();
	}

	/** The same list, maybe another copy of it. */
	public boolean isSameAs(Playlist other)
	{
		// Compares ids only, so a list loaded from file and one freshly built for the same screen
		// match even when their tracks or order differ; a null id matches nothing.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Object other)
	{
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// List.equals compares the items pairwise in order with AudioItem.equals.
		return other != null && items.equals(other.items);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	/** Moves to the track before, from the first to the last only when all tracks repeat. */
	public boolean previous()
	{
		// Example with 3 tracks at index 0: index becomes -1, which wraps to 2 under ALL_TRACKS;
		// otherwise the move fails and the index stays 0. An empty list gives -1 even with
		// ALL_TRACKS, which is rejected.
		int index = currentIndex - 1;
		if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS)
		{
			index = items.size() - 1;
		}
		if (!isValidIndex(index))
		{
			return false;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Moves to the next track, from the last to the first only when all tracks repeat. False when
	 * there is no track to go on with.
	 */
	public boolean advance(AdvanceReason reason)
	{
		// Repeating one track keeps the index and only reports whether there is a current track to
		// replay; a MANUAL advance skips this branch and moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
		{
			return isValidIndex(currentIndex);
		}
		// From -1, with no current track, this starts at 0. Example with 3 tracks at index 2: 3
		// wraps to 0 under ALL_TRACKS; otherwise the method returns false and the index stays 2.
		int index = currentIndex + 1;
		if (index >= items.size() && repeatMode == RepeatMode.ALL_TRACKS)
		{
			index = 0;
		}
		if (!isValidIndex(index))
		{
			return false;
		}
		currentIndex = index;
		return true;
	}

	/** Puts the tracks in a random order; the current track stays the current one. */
	public void shuffle()
	{
		init();
		// The current item is taken before shuffling and found again with indexOf, which uses
		// equals, so with equal items the index lands on the first of them; with no current track
		// the index ends as -1.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		currentIndex = items.indexOf(current);
	}

	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	public int indexOfUrl(String url)
	{
		// The first match wins. Entries without a url are skipped, and a null url argument matches
		// nothing.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).url != null && items.get(i).url.equals(url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist from a screen's four track arrays. A screen builds a list without remote
	 * playlists itself; else it hands an empty one that carries its key and modes to its playlist
	 * manager, which expands the arrays on its worker thread: each remote playlist (M3U) is
	 * fetched and its entries become tracks.
	 */
	public static class PlaylistExpander
	{
		/**
		 * cacheKey becomes the built list's name and, up to its last slash, its folder; playlistId
		 * becomes its id.
		 */
		public String cacheKey;
		public String playlistId;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that another thread can read the progress and set cancelled while expand
		 * runs on a worker thread.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean failed;
		private volatile boolean cancelled;

		/**
		 * Leaves the id and the key null, so build() gives a list with a null id, name and folder.
		 */
		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			playlistId = id;
			cacheKey = name;
		}

		/**
		 * The four ids must name arrays in the same track order; their contents go to expand as
		 * files, titles, descriptions and types.
		 */
		public PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(files), resources.getStringArray(titles),
				resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/**
		 * Runs on the calling thread and blocks on each fetch. It is meant to run once, since
		 * started and finished are never reset and items only accumulate.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			started = true;
			try
			{
				// titles, descriptions and trackTypes must be at least as long as files. A cancel
				// stops before the next entry, and the items added so far stay.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem.TrackType type = trackType(trackTypes[i]);
					if (type == AudioItem.TrackType.PLAYLIST)
					{
						// A remote playlist's entries take its place, each with this entry's
						// description; the title given in the arrays for it is not used.
						fetch(files[i], descriptions[i]);
					} else
					{
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				failed = true;
			}
			// Set after a failure or a cancel too, so isRunning turns false whenever expand
			// returns normally.
			finished = true;
			return this;
		}

		/**
		 * Adds the entries of the M3U playlist at url, each after its "#EXTINF:seconds,artist -
		 * title" line; -1 seconds marks a live stream. Relative entries are taken from url.
		 */
		private void fetch(String url, String description) throws IOException
		{
			// Also the base against which relative entries are resolved; an absolute entry
			// replaces it entirely.
			URL base = new URL(url);
			BufferedReader in = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
			try
			{
				// Holds the text after the latest "#EXTINF:" and is cleared after each entry, so
				// an EXTINF line applies only to the entry that follows it.
				String info = "";
				for (String line; !cancelled && (line = in.readLine()) != null; )
				{
					line = line.trim();
					// Other lines starting with "#", such as "#EXTM3U", and blank lines are
					// skipped.
					if (line.startsWith("#EXTINF:"))
					{
						info = line.substring(8);
					} else if (line.length() > 0 && !line.startsWith("#"))
					{
						// Example: "#EXTINF:-1,Artist - Song" leaves info "-1,Artist - Song", so
						// comma is 2, credit is ["Artist", "Song"] and the entry is live. With no
						// EXTINF, the entry "music/a.mp3" gives credit ["a.mp3"].
						int comma = info.indexOf(',');
						// an entry without its title is named after its file
						String[] credit = (comma >= 0 ? info.substring(comma + 1) : line.substring(line.lastIndexOf('/') + 1)).split(" - ", 2);
						// comma > 0 requires a duration before the comma, so "#EXTINF:,x" is never
						// live.
						boolean live = comma > 0 && info.substring(0, comma).trim().equals("-1");
						// The last part of the split is the title and the first, when there are
						// two, the artist; the limit of 2 keeps any further " - " inside the
						// title.
						AudioItem item = new AudioItem(credit[credit.length - 1], description, new URL(base, line).toString(),
							live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE);
						item.artist = credit.length > 1 ? credit[0] : null;
						items.add(item);
						info = "";
					}
				}
			} finally
			{
				// Closes the stream even when a bad entry makes new URL throw
				// MalformedURLException partway through the file.
				in.close();
			}
		}

		/** The playlist, or null when a remote playlist could not be had. */
		public Playlist build()
		{
			if (failed)
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = cacheKey;
			// Example: the key "music/list" gives the folder "music", and a key without a slash
			// gives an empty folder.
			playlist.folder = cacheKey == null ? null : cacheKey.substring(0, Math.max(0, cacheKey.lastIndexOf('/')));
			playlist.expansionMode = expansionMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Copies the list, so the expander and the new playlist hold separate lists; the
			// AudioItem objects in them are the same ones.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			// True only between the start and the end of expand; false both before and after it.
			return started && !finished;
		}

		public boolean isPending()
		{
			return !started;
		}
	}

	/**
	 * Keeps a playlist in an app-private JSON file. The timestamp is the time the file was written.
	 * The state is set to CANCELLED from the main thread while a load runs on a worker thread.
	 */
	public static class PlaylistStore
	{
		public enum StoreState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * load and save only move PENDING to RUNNING and RUNNING to DONE, so a CANCELLED set
		 * meanwhile survives a successful run; a failure overwrites it with FAILED.
		 */
		public volatile StoreState state = StoreState.PENDING;
		/**
		 * Set only by load, from the file's last-modified time; save leaves it unchanged.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
		public void load(Context context, String filename) throws IOException
		{
			// A store used once already stays DONE through a later load, since only PENDING
			// becomes RUNNING.
			if (state == StoreState.PENDING)
			{
				state = StoreState.RUNNING;
			}
			try
			{
				File file = context.getFileStreamPath(filename);
				DataInputStream in = new DataInputStream(context.openFileInput(filename));
				// The buffer is sized from the file's length, so readFully must fill exactly that
				// many bytes; a file that shrank meanwhile raises EOFException, an IOException.
				byte[] data = new byte[(int) file.length()];
				try
				{
					in.readFully(data);
				} finally
				{
					in.close();
				}
				timestamp = file.lastModified();
				// Malformed JSON, a missing key or an unknown enum name all end in the IOException
				// below with the state FAILED, and playlist keeps its earlier value.
				playlist = fromJson(new JSONObject(new String(data, "UTF-8")));
			} catch (IOException e)
			{
				state = StoreState.FAILED;
				throw e;
			} catch (JSONException | IllegalArgumentException e)
			{
				state = StoreState.FAILED;
				throw new IOException(filename + " holds no playlist", e);
			}
			// Reached only when the file was read and parsed.
			finish();
		}

		public void save(Context context, String filename) throws IOException
		{
			if (state == StoreState.PENDING)
			{
				state = StoreState.RUNNING;
			}
			try
			{
				// The JSON is built before the file is opened, so a JSONException leaves an
				// existing file as it was.
				byte[] data = toJson(playlist).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				} finally
				{
					out.close();
				}
			} catch (IOException e)
			{
				state = StoreState.FAILED;
				throw e;
			} catch (JSONException e)
			{
				state = StoreState.FAILED;
				throw new IOException(e);
			}
			finish();
		}

		/**
		 * Only a run in progress becomes DONE; a CANCELLED state set during the run is kept.
		 */
		private void finish()
		{
			if (state == StoreState.RUNNING)
			{
				state = StoreState.DONE;
			}
		}

		/** The playlist that load read. */
		public Playlist read(Context context)
		{
			// Returns whatever playlist the store holds: the one given to the constructor, the
			// last one loaded, or null. The context is not used.
			return playlist;
		}

		public boolean isFailed()
		{
			return state == StoreState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == StoreState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == StoreState.PENDING;
		}

		public boolean isRunning()
		{
			return state == StoreState.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				items.put(new JSONObject().put("title", item.title).put("description", item.description)
					.put("url", item.url).put("type", item.type.name()).put("album", item.album)
					.put("artist", item.artist).put("year", item.year));
			}
			// JSONObject.put with a null value stores no key, so null fields are left out of the
			// file; playbackState is not written at all.
			return new JSONObject().put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
				.put("expansionMode", playlist.expansionMode.name()).put("shuffleMode", playlist.shuffleMode.name())
				.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
				.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			// optString with a null fallback turns the keys left out for null fields back into
			// null. The modes, the index, the items and each item's type are required, and a
			// missing one throws.
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.folder = json.optString("folder", null);
			playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// Read back unchecked; an index beyond the items makes getCurrentItem return null.
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
					entry.optString("url", null), AudioItem.TrackType.valueOf(entry.getString("type")));
				item.album = entry.optString("album", null);
				item.artist = entry.optString("artist", null);
				item.year = entry.optString("year", null);
				playlist.items.add(item);
			}
			return playlist;
		}
	}
}
