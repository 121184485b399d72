/*
 * onHandleIntent reads the item, folder and type extras and opens the track from the app's assets
 * or from its URL. It hands the stream to save, which writes the file and returns its media store
 * uri. Only a non-null uri leads to setting the default sound and the RINGTONE_SET reply. An
 * IOException or a null uri leaves the ERROR reply. Intents run one at a time on IntentService's
 * worker thread.
 */
package com.PelriTix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with the local broadcast RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra keys and of the reply actions; senders and receivers must use the same
     * strings.
     */
    private static final String PREFIX = "com.PelriTix.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as the failure action and changes only after the default sound has been set.
        String result = PREFIX + "ERROR";
        try {
            // Asset paths are relative to the asset root, so a folder is prefixed: folder "tones"
            // and uri "a.mp3" open "tones/a.mp3".
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                Uri uri = save(in, item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            } finally {
                // save never closes the input, so it is closed here on every outcome.
                in.close();
            }
        } catch (IOException e) {
            // The reply below is still sent, carrying the ERROR action.
            e.printStackTrace();
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies the track into the public folder of the ringtone type and enters it in the media
     * store: through the media store from Android 10 on, as a file before. Returns its media uri.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm, TYPE_RINGTONE included, goes to the Ringtones
        // folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // For example, "sounds/bell.mp3" gives the file name "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The MIME type is guessed from the extension and is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name)));
        // For a type outside the three known ones, all three flags are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // From Android 10 the row is inserted first and the bytes are written through its uri.
        // RELATIVE_PATH places the file in the chosen folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    OutputStream out = getContentResolver().openOutputStream(uri);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // Deletes the new row so no empty entry stays behind, then rethrows so the
                    // caller replies ERROR.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            }
            return uri;
        }
        // Before Android 10 the file is written straight into the public folder and registered
        // afterwards by its path.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // An existing file of the same name in that folder is overwritten.
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The row is inserted only after the copy finishes. Its uri, or null, is the result.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed here.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
