/*
 * Tests the playback service and the player screen together under Robolectric. start makes every
 * media source report a chosen length, launches the screen and waits until its list holds the
 * three bundled tracks. The tap, menu and passTime helpers each call host.idle afterwards, so
 * queued work has settled before any assertion runs. The tests cover play, pause, resume and stop,
 * track changes under each repeat mode, seeking with keys, error text in the title, and a play
 * intent that names another playlist and carries the intent that loads it.
 */
package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private SystemHost host;
    private Audio212896 activity;
    private AudioService service;

    /**
     * Starts the screen with its three bundled tracks; the device plays each as a sound of the
     * given length.
     */
    private void start(int durationMillis) {
        host = new SystemHost();
        // The provider has to be in place before any player opens a source, because
        // ShadowMediaPlayer asks it for the info of each data source. The second MediaInfo
        // argument is the preparation delay, and 0 means players prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        // The test takes the service from the host before the screen starts, so it can ask that
        // service for its playing, paused or stopped state.
        service = host.service(AudioService.class);
        activity = Robolectric.buildActivity(Audio212896.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list fills only after the playlist arrives, so the adapter can still be null here.
        // Three is the number of bundled tracks.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    private void tapRow(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.idle();
    }

    private void passTime(int millis) {
        // idleFor moves the main looper's clock forward and runs whatever was delayed until then,
        // such as time updates, the blinking of a paused track and the simulated end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapRowPlaysThenPauseBlinksPlayResumesAndStopResets() {
        start(3000);
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Loud snoring", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // A 3000 ms track shows "0:03", and the seek bar's maximum is the length in milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        passTime(1500);
        // 1500 ms shows "0:01", so seconds are truncated, not rounded.
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        passTime(500);
        // Half a second after the pause, the blinking current time has switched to hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousNextAndTrackEndFollowRepeatMode() {
        // Each track lasts 1000 ms, so passTime(1100) always goes past a track's end.
        start(1000);
        tapRow(0);
        tap(R.id.next);
        assertEquals("Loud snoring", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Soft snoring", text(R.id.track_title));
        assertTrue(service.isPlaying());

        // Repeat off: the last track ends and playback stops.
        tapRow(2);
        passTime(1100);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));

        // Repeat all: the last track is followed by the first.
        menu(R.id.repeat_mode_all);
        tapRow(2);
        passTime(1100);
        assertTrue(service.isPlaying());
        assertEquals("Soft snoring", text(R.id.track_title));
        // Index 0 shows that the last track wrapped around to the first, rather than playing a
        // different track with the same title.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Repeat one: the track that ends starts again.
        menu(R.id.repeat_mode_single);
        passTime(1100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // A position under 500 ms, after 1100 ms have passed, shows the track started again from
        // zero instead of running on.
        assertTrue(service.getPosition() < 500);
    }

    @Test
    public void seekBarMovesPlayerAndTimeText() {
        // With a 90000 ms track each key step is 90000 / 20 = 4500 ms. Three steps reach 13500 ms,
        // which is 13 whole seconds, or "0:13".
        start(90000);
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Three steps of a twentieth of the track with the keyboard's right key.
        for (int n = 0; n < 3; n++) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // One idle after all three keys lets the seek bar's listener pass the final position to
        // the player.
        host.idle();
        assertEquals(13, service.getPosition() / 1000);
        assertEquals("0:13", text(R.id.time_current));
    }

    @Test
    public void trackThatFailsShowsErrorInTitle() {
        start(1000);
        // The device reports an error half way through the track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(0);
        passTime(600);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Soft snoring", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // The device cannot open the source at all.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        tapRow(1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Loud snoring", text(R.id.track_title));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        // This test never opens the screen. The service alone receives the play intent and has to
        // load the named playlist by itself.
        host = new SystemHost();
        service = host.service(AudioService.class);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.key = "downloads";
        builder.setTracks(new String[] {"snore_soft.wav", "snore_loud.wav"}, new String[] {"Soft", "Loud"},
                new String[] {"", ""}, new String[] {"ASSET", "ASSET"});
        // The playlist is written to the app's files folder under the name the load intent below
        // reads.
        new Playlist.FileHandler(builder.build()).save(host.app, "downloads.json");

        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.elnomex.snoring.sounds.effects.extra.TRACK_INDEX", 1);
        play.putExtra("com.elnomex.snoring.sounds.effects.extra.PLAYLIST_ID", "downloads");
        // The manager's load intent for downloads.json travels inside an immutable PendingIntent,
        // so the service can start it when the requested playlist id differs from the one it
        // holds.
        play.putExtra("com.elnomex.snoring.sounds.effects.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio212896_PlaylistManager.createLoadIntent(host.app, "downloads.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        // Playback begins only after the playlist has loaded. Waiting on isPlaying therefore
        // covers both steps.
        host.waitFor(() -> service.isPlaying());
        assertEquals("downloads", service.getPlaylist().id);
        // Track index 1 of the saved playlist is the one titled "Loud".
        assertEquals("Loud", service.getCurrentItem().title);
    }
}
