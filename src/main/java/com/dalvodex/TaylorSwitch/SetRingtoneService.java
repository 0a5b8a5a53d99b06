/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, the asset
 * folder and the sound type from the extras and picks that type's display name and shared
 * directory. store then opens the source through open, copies it out and registers a media entry,
 * and the URI it returns becomes the system default. finish sends the outcome as a local broadcast
 * and posts the toast through a Handler on the main looper, which onCreate makes because a toast
 * needs a looper thread.
 */
package com.dalvodex.TaylorSwitch;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (the packaged asset,
 * the file in the download cache, or else the remote file) to the shared folder of that kind of
 * sound, registers it as media and makes it the default sound of the kind. The screens have checked
 * the storage, the telephony and the write-settings grant before. The result goes out as the local
 * broadcast RINGTONE_SET or ERROR, and a toast tells the user, since the screens' receivers do
 * nothing with it.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of both the extra keys and the broadcast actions, so senders and receivers have to
	 * use the same string.
	 */
	private static final String PREFIX = "com.dalvodex.TaylorSwitch.SetRingtoneService.";

	private Handler handler;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing or unknown type falls to the ringtone case below, so typeName and directory
		// are always set.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName;
		String directory;
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			typeName = getString(R.string.ringtone);
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		}
		try
		{
			// store throws before the default is changed, so a failed copy leaves the current
			// sound in place.
			Uri uri = store(item, folder, type, directory);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			finish("RINGTONE_SET", getString(R.string.sound_set, item.title, typeName));
		} catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			finish("ERROR", getString(R.string.unable_to_set_sound, typeName));
		}
	}

	/**
	 * Copies the track to the shared folder and registers it as media; returns its media URI. The
	 * track is opened first, so a track that cannot be had leaves no empty copy behind.
	 */
	private Uri store(AudioItem item, String folder, int type, String directory) throws IOException
	{
		try (InputStream in = open(item, folder))
		{
			// The file name is the last segment of the track URL, for example "songs/ring.mp3"
			// gives "ring.mp3", and the MIME type is guessed from its extension.
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// For the three known types exactly one of these flags is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// shared storage is written through the media store
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = resolver.openOutputStream(uri);
			} else
			{
				// Before Q the file is written directly, replacing any file with the same name,
				// and DATA tells the media store where the file is.
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The result of mkdirs is ignored; a folder that still does not exist makes
				// FileOutputStream throw FileNotFoundException, an IOException.
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
			}
			// Closes the output even when reading the source fails; the input is closed by the
			// outer try.
			try (OutputStream to = out)
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					to.write(buffer, 0, n);
				}
			}
			return uri;
		}
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// Assets are opened under the screen's folder when one is given: the folder "songs" and
		// the url "a.wav" open "songs/a.wav". Without a folder, the url is opened as it is.
		if (item.isAsset())
		{
			return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
		}
		// the screens' cache, when it has the track
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// A cache that is not loaded, or one without this url, falls through to a network fetch.
		if (cache != null && cache.isCached(item.url))
		{
			return new FileInputStream(cache.getFilePath(item.url));
		}
		return new URL(item.url).openStream();
	}

	private void finish(String result, final String message)
	{
		// The action is PREFIX followed by RINGTONE_SET or ERROR, and the broadcast carries no
		// extras.
		Intent intent = new Intent(PREFIX + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// Posted to the main thread, since this method runs on the worker thread; message is final
		// so the Runnable can use it.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
