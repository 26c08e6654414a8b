package com.gartefen.Sharma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the phone's ringtone, notification sound or alarm: copies its audio (the asset
 * from the playlist's folder, the downloaded copy of a remote episode, or the local file) into the
 * public folder of that kind, registered with the media store, and sets it as the default through
 * RingtoneManager. Broadcasts RINGTONE_SET or ERROR with CATEGORY_DEFAULT.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.gartefen.Sharma.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.gartefen.Sharma.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.gartefen.Sharma.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.gartefen.Sharma.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.gartefen.Sharma.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = BROADCAST_ERROR;
		if (item != null) {
			try {
				final Uri ringtoneUri = save(item, folder, type);
				if (ringtoneUri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
					action = BROADCAST_RINGTONE_SET;
				}
			} catch (IOException | SecurityException e) {
				// SecurityException: the user has not let the app change the settings
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/** Copies the item's audio into the media store as a sound of the type; returns its uri, or null. */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		final String uri = item.getUri();
		final InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		} else if (item.isRemote()) {
			in = new FileInputStream(new AudioCacheMap().getTargetPath(uri));
		} else {
			in = new FileInputStream(Uri.parse(uri).getPath());
		}
		try {
			final String name = Uri.parse(uri).getLastPathSegment();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the type's folder
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
				final Uri ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (ringtoneUri != null) {
					copy(in, getContentResolver().openOutputStream(ringtoneUri));
				}
				return ringtoneUri;
			}
			final File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
			directory.mkdirs();
			final File file = new File(directory, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	private static String directoryOf(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
