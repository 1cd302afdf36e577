/*
 * Copies a track's audio into a public sound folder and makes it a default system sound, one
 * intent at a time on the service's worker thread. onHandleIntent reads the item, its asset folder
 * and the RingtoneManager type from extras. It calls copy for a media store uri, sets that uri as
 * the default for the type, and always sends exactly one local broadcast naming the outcome.
 */
package com.norlavan.chineselovesong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies its audio (the
 * asset under the playlist's folder, or the remote file) into the shared folder for that kind of
 * sound, registers the copy with the media store and makes it the default. It broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.norlavan.chineselovesong.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR when copy gives null or any step throws.
		String result = "ERROR";
		try {
			Uri sound = copy(item, folder, type);
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Copies the track into the shared folder for its kind of sound, through the media store, and
	 * gives the media store's uri of the copy.
	 */
	private Uri copy(AudioItem item, String folder, int type) throws IOException {
		// Any type other than ringtone or notification goes to the alarms folder.
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_ALARMS;
		// The file name is the uri's last path segment. The MIME type is guessed from its
		// extension and is null for an unknown one.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri sound;
		OutputStream out;
		// From Android 10 a row is inserted with a relative path and written through the resolver.
		// Before that, the file is written directly and its path is registered in the DATA column.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = sound != null ? getContentResolver().openOutputStream(sound) : null;
		} else {
			File sounds = Environment.getExternalStoragePublicDirectory(directory);
			File file = new File(sounds, name);
			if (!sounds.isDirectory() && !sounds.mkdirs()) {
				throw new IOException("Unable to make " + sounds);
			}
			out = new FileOutputStream(file);
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
		}
		// Only the resolver branch can give no stream, when insert returns null.
		if (out == null) {
			return null;
		}
		InputStream in;
		// Assets are opened under the folder when one is set: folder songs and uri a.mp3 open
		// songs/a.mp3.
		if (item.isLocalAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			in = new URL(item.uri).openStream();
		}
		try (InputStream source = in; OutputStream target = out) {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read reports the end of the stream.
			for (int n; (n = source.read(buffer)) > 0; ) {
				target.write(buffer, 0, n);
			}
		}
		return sound;
	}
}
