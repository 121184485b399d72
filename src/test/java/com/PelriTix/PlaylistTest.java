/*
 * Checks the static Playlist.isExpandable against two stations' resource arrays, and how next and
 * previous move the current index under each RepeatMode. The playlist is built from Radio249325's
 * arrays, and index 1 is its last item, as the wrap to 0 shows.
 */
package com.PelriTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the stations and the service rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyStationsWithAPlaylistEntryAreExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Radio249324_track_types, R.array.Radio249324_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio249325_track_types, R.array.Radio249325_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Radio249325_track_files, R.array.Radio249325_track_titles,
                R.array.Radio249325_track_descriptions, R.array.Radio249325_track_types).build();
        playlist.setCurrentIndex(1);

        // With repeat off, a MANUAL next from the last item returns false and leaves the index
        // unchanged.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK with TRACK_ENDED returns true and stays on the same index.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps to index 1.
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, the first previous goes from 1 to 0 and the second stays at 0.
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }
}
