/*
 * Handles each intent on the service's worker thread. The extras give the item, its asset folder
 * and the sound type. The item is copied into the public folder for that type, inserted into the
 * media store with matching flags and set as the default. Any failure swaps the success intent for
 * an ERROR intent with a message, and one local broadcast goes out at the end.
 */
package com.elnomex.snoring.sounds.effects;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder for its kind of sound, registers the copy with the media
 * store and makes it the default ringtone, notification or alarm sound. Reports RINGTONE_SET, or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.elnomex.snoring.sounds.effects.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.elnomex.snoring.sounds.effects.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        try {
            // Thrown so that this problem reaches the ERROR broadcast the same way as other
            // failures.
            if (item == null || item.uri == null) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other value,
            // the ringtone type included, goes to Ringtones.
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The result is not checked; a folder that still does not exist makes FileOutputStream
            // throw below.
            directory.mkdirs();
            // Only the last path segment is kept, e.g. "snores/deep.mp3" gives "deep.mp3", and a
            // file of that name already there is overwritten.
            File file = new File(directory, new File(Uri.parse(item.uri).getPath()).getName());
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag for the requested type is set, and IS_MUSIC is cleared.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the external or internal audio table from the file path.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_copy_sound));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            // An exception without a message falls back to the generic copy error.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : getString(R.string.unable_to_copy_sound));
        }
        // A receiver's filter must include CATEGORY_DEFAULT to match, since every category on the
        // intent must be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed, e.g. folder "snores" and uri "deep.mp3" open the
            // asset "snores/deep.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.type == AudioItem.Type.FILE) {
            // The uri of a FILE item is used directly as a file-system path.
            return new FileInputStream(item.uri);
        }
        // Anything else is opened as a URL stream.
        return new URL(item.uri).openStream();
    }
}
