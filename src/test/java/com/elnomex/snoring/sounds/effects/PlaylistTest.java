/*
 * Unit checks of playlist navigation, track identity and parceling, and time formatting. The
 * playlist helper builds three tracks, a, b and c, with the fixed shuffle order 2, 0, 1 and a
 * chosen current index. play turns a string of moves into a string of the indices reached, so a
 * whole sequence of moves is checked in one assertion.
 */
package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int current) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        builder.setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[3],
                new String[] {"ASSET", "ASSET", "ASSET"});
        Playlist playlist = builder.build();
        // The shuffle order is set after build, so shuffle always plays indices 2, 0, 1.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(current);
        return playlist;
    }

    /** Makes moves (n next, a track ended, p previous); notes each new index, or x for none. */
    private static String play(Playlist p, String moves) {
        StringBuilder out = new StringBuilder();
        for (char move : moves.toCharArray()) {
            // 'p' moves back, 'n' is a manual next, and any other character counts as an automatic
            // next, as when a track ends.
            boolean moved = move == 'p' ? p.previous()
                    : p.next(move == 'n' ? Playlist.ChangeSource.MANUAL : Playlist.ChangeSource.AUTOMATIC);
            out.append(moved ? String.valueOf(p.getCurrentIndex()) : "x");
        }
        return out.toString();
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeatModes() {
        // Starting at 0: p fails, n goes to 1, n goes to 2, n fails at the end, and p goes back to
        // 1.
        assertEquals("x12x1", play(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 0), "pnnnp"));
        // Starting at 2: the track ends and wraps to 0, p wraps back to 2, and n wraps to 0 again.
        assertEquals("020", play(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, 2), "apn"));
        // Repeating one track, an automatic next stays on 1 twice, but a manual next still moves
        // to 2.
        assertEquals("112", play(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, 1), "aan"));
        Playlist p = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, 1);
        p.autoAdvance = false;
        // With autoAdvance off, a track ending moves nowhere, while a manual next still goes from
        // 1 to 2.
        assertEquals("x2", play(p, "an"));
        // Shuffle plays 2, 0, 1.
        assertEquals("01x0", play(playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, 2), "nnnp"));
        p = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, 2);
        // With repeat all, p from the first shuffled track (2) wraps to the last (1), and n wraps
        // back to 2.
        assertEquals("12", play(p, "pn"));
        // A new order holds every track once and starts with the current one.
        p.shuffle();
        assertEquals(2, (int) p.shuffleOrder.get(0));
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new TreeSet<>(p.shuffleOrder)));
        assertEquals("x", play(new Playlist(), "n"));
        // Index 3 is past the end, and both lookups return null instead of throwing.
        assertNull(p.getItem(3));
        p.setCurrentIndex(3);
        assertNull(p.getCurrentItem());
    }

    @Test
    public void tracksCompareByUriAndTravelInParcels() {
        AudioItem remote = new AudioItem("B", null, "http://host/b.mp3", AudioItem.Type.REMOTE);
        remote.artist = "Artist";
        // Spaces around the URI, the scheme's letter case and a trailing slash make no difference
        // to the match.
        assertTrue(AudioItem.isSameTrack(remote, new AudioItem(null, null, " HTTP://host/b.mp3/ ", AudioItem.Type.REMOTE)));
        assertFalse(AudioItem.isSameTrack(remote, AudioItem.empty()));
        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        // The parcel is rewound to the start so the copy reads what was just written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(remote, copy);
        copy.artist = null;
        // equals also compares the artist, so clearing it breaks equality even though isSameTrack
        // would still match.
        assertFalse(remote.equals(copy));
    }

    @Test
    public void timesFormatAsMinutesAndSecondsWithHoursWhenNeeded() {
        // A negative time shows as "0:00". 65999 ms is 65 whole seconds, or "1:05". 3661000 ms is
        // one hour, one minute and one second.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }
}
