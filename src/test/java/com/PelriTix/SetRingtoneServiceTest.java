/*
 * Runs SetRingtoneService once on a song served by a local RadioServer and checks the result
 * through the media store. The test expects exactly one RINGTONE_SET broadcast. It also expects a
 * new default notification sound whose row lies under the notifications directory, is named
 * song.mp3, is flagged as a notification, and whose content is as long as the served file.
 */
package com.PelriTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void downloadsTheFileAndSetsItAsNotificationSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.PelriTix.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.PelriTix.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);

        RadioServer server = RadioServer.start(0);
        int songLength;
        // The server is stopped in finally even if the service throws; handleIntent runs on this
        // thread, so the service's download is over by the time the server stops.
        try {
            AudioItem item = new AudioItem("http://localhost:" + server.getPort() + "/song.mp3",
                    "Station jingle", "", AudioItem.TrackType.FILE);
            // Reads the file once directly to learn its length for the final check.
            try (InputStream in = new URL(item.uri).openStream()) {
                songLength = in.readAllBytes().length;
            }
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_ITEM", item);
            // The cast selects putExtra(String, String), so AUDIO_FOLDER is stored as null.
            intent.putExtra("com.PelriTix.SetRingtoneService.AUDIO_FOLDER", (String) null);
            intent.putExtra("com.PelriTix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        } finally {
            server.stop();
        }
        // Delivers the local broadcasts queued while the service ran.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.PelriTix.SetRingtoneService.RINGTONE_SET"), replies);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Columns 0, 1 and 2 are RELATIVE_PATH, DISPLAY_NAME and IS_NOTIFICATION; reading the same
        // Uri as a stream checks that the bytes were written.
        try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
             InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals("song.mp3", row.getString(1));
            assertEquals(1, row.getInt(2));
            assertEquals(songLength, in.readAllBytes().length);
        }
    }
}
