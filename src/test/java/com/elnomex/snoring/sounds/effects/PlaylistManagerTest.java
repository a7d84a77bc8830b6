/*
 * Tests the playlist manager service through its action intents and the local broadcasts it sends.
 * An instance initializer clears the shared current playlist and registers a receiver that records
 * each broadcast in heard as a short string. send clears heard, starts the service and waits for
 * one expected entry, so a test can assert the exact order of broadcasts. The tests cover
 * first-run expansion from resource arrays, reloading the saved JSON, a save and load round trip,
 * stale or broken files, expansion that saves nothing or fails, the refresh menu item, and
 * cancelling a queued load.
 */
package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.";
    private static final String EXTRA = "com.elnomex.snoring.sounds.effects.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final SystemHost host = new SystemHost();
    private final Application app = host.app;
    /** The manager's broadcasts: action, then the status or else the playlist id. */
    private final List<String> heard = new ArrayList<>();

    {
        // The current playlist is held statically and outlives each test, so every test sets it
        // back to none before anything else runs.
        Audio212896_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter matches only if it lists every category an intent carries, so the default
        // category is added to let such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra(EXTRA + "STATUS");
                // A status such as NOT_FOUND is recorded when present; otherwise the playlist id
                // is recorded.
                extra = extra != null ? extra : intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // PREFIX plus "broadcast." is skipped; "broadcast." is 10 characters, which leaves
                // names like "PLAYLIST_LOADED".
                String action = intent.getAction().substring(PREFIX.length() + 10);
                // An example entry is "PLAYLIST_NOT_LOADED NOT_FOUND", or just "PLAYLIST_SAVED"
                // when the broadcast has no extra.
                heard.add(extra != null ? action + " " + extra : action);
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // The intent is explicit, addressed to the manager class, with an action such as PREFIX +
        // "action.LOAD".
        return new Intent(PREFIX + "action." + action, null, app, Audio212896_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private void send(Intent intent, String until) {
        heard.clear();
        app.startService(intent);
        // The wait ends as soon as the named entry appears. Entries heard before it stay in the
        // list, so the test can check their order.
        host.waitFor(() -> heard.contains(until));
    }

    private static Playlist playlist(String id) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.key = id;
        // There are two tracks: an asset with a description and a remote track without one.
        builder.setTracks(new String[] {"a.wav", "http://host/b.mp3"}, new String[] {"A", "B"},
                new String[] {"one", null}, new String[] {"ASSET", "REMOTE"});
        return builder.build();
    }

    /** Starts the screen: the manager broadcasts these until it saves; the rows are the bundled tracks. */
    private void startScreen(String... broadcasts) {
        heard.clear();
        ActivityController<Audio212896> controller = Robolectric.buildActivity(Audio212896.class).setup();
        // Starting the screen ends with a save, so the test waits for that save before comparing
        // broadcasts.
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList(broadcasts), heard);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // measure(0, 0) passes unspecified sizes. The layout at 480 by 800 then makes the list
        // create a view for each row, and each row view is read as a TextView.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int n = 0; n < list.getChildCount(); n++) {
            rows.add(((TextView) list.getChildAt(n)).getText().toString());
        }
        assertEquals(Arrays.asList("Soft snoring", "Loud snoring", "Whistling snore"), rows);
        heard.clear();
        // Destroying the screen saves again. Waiting for that save keeps it out of what the next
        // call hears.
        controller.pause().stop().destroy();
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
    }

    @Test
    public void screenShowsBundledTracksByExpandingFirstThenFromTheSavedJson() {
        // On the first start no file exists, so the manager reports NOT_FOUND, expands the bundled
        // tracks and saves. On the second start it loads that saved file.
        startScreen("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED Audio212896/playlist_0", "PLAYLIST_SAVED");
        startScreen("PLAYLIST_LOADED Audio212896/playlist_0", "PLAYLIST_SAVED");
    }

    @Test
    public void saveWritesTheJsonThatLoadReadsBack() {
        Playlist saved = playlist("id-1");
        // Every field gets a value that differs from a fresh playlist, so the round trip shows
        // that each one is written and read back.
        saved.items.get(1).artist = "Artist";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        saved.setCurrentIndex(1);
        Audio212896_PlaylistManager.setCurrentPlaylist(saved);
        send(intent("SAVE", "p.json"), "PLAYLIST_SAVED");
        send(intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_LOADED id-1");
        assertEquals(Audio212896_PlaylistManager.Status.FRESH, Audio212896_PlaylistManager.getStatus(app));
        Playlist loaded = Audio212896_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object that holds equal items.
        assertNotSame(saved, loaded);
        assertEquals(saved.items, loaded.items);
        assertEquals("1 SHUFFLE ALL_TRACKS [1, 0]", loaded.getCurrentIndex() + " " + loaded.shuffleMode + " "
                + loaded.repeatMode + " " + loaded.shuffleOrder);
    }

    @Test
    public void loadOfAStaleOrBrokenCopyIsRefusedAndTheScreenExpands() throws Exception {
        // The screen loads this name when it starts, as the final step of this test shows.
        File file = new File(app.getFilesDir(), "Audio212896_playlist.json");
        new Playlist.FileHandler(playlist("id-2")).save(app, file.getName());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // A copy from the future is as stale as one older than the maximum age.
        json.put("timestamp", System.currentTimeMillis() + DAY);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        send(intent("LOAD", file.getName()).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_NOT_LOADED STALE");
        // An empty JSON object cannot be read as a playlist. This load sets no maximum age and
        // still fails with ERROR_LOADING.
        Files.write(file.toPath(), "{}".getBytes("UTF-8"));
        send(intent("LOAD", file.getName()), "PLAYLIST_NOT_LOADED ERROR_LOADING");

        // A copy that is two days old is also refused by the screen's own load at start, which
        // then expands the tracks instead.
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        startScreen("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED Audio212896/playlist_0", "PLAYLIST_SAVED");
    }

    @Test
    public void expandSavesOnlyWhenAskedAndNeedsACurrentPlaylist() {
        Audio212896_PlaylistManager.setCurrentPlaylist(playlist("id-3"));
        send(intent("EXPAND", "e.json").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio212896_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio212896_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio212896_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio212896_track_types), "PLAYLIST_EXPANDED id-3");
        // playlist("id-3") held two tracks. Index 2 now holding the third bundled track shows that
        // expansion replaced the items with the resource arrays while keeping the id.
        AudioItem last = Audio212896_PlaylistManager.getCurrentPlaylist().getItem(2);
        assertEquals("snore_whistle.wav Whistling snore A snore with a whistle. ASSET",
                last.uri + " " + last.title + " " + last.description + " " + last.type);
        Audio212896_PlaylistManager.setCurrentPlaylist(null);
        // The service is started directly rather than through send, so heard keeps the earlier
        // expand broadcast and the assertion below sees both.
        app.startService(intent("EXPAND", "e.json"));
        host.waitFor(() -> heard.contains("ERROR ERROR_EXPANDING"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED id-3", "ERROR ERROR_EXPANDING"), heard);
        // Neither expansion saved to e.json, because neither intent asked for a save.
        assertFalse(new File(app.getFilesDir(), "e.json").exists());
    }

    @Test
    public void refreshMenuItemExpandsAgain() {
        ActivityController<Audio212896> controller = Robolectric.buildActivity(Audio212896.class).setup();
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
        Playlist shown = Audio212896_PlaylistManager.getCurrentPlaylist();
        heard.clear();
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED Audio212896/playlist_0", "PLAYLIST_SAVED"), heard);
        // Refresh builds a new playlist object instead of reusing the one on screen.
        assertNotSame(shown, Audio212896_PlaylistManager.getCurrentPlaylist());
        controller.pause().stop().destroy();
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        new Playlist.FileHandler(playlist("id-4")).save(app, "c.json");
        // The service's worker looper is read by reflection and paused, so the load intent waits
        // in its queue.
        Looper worker = ReflectionHelpers.getField(host.service(Audio212896_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        app.startService(Audio212896_PlaylistManager.createLoadIntent(app, "c.json"));
        app.startService(intent("CANCEL", null));
        // The worker stays paused until after this idle, so the cancel has to take effect before
        // the queued load starts.
        host.idle();
        shadowOf(worker).unPause();
        host.waitFor(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        // The cancelled load leaves no current playlist behind.
        assertNull(Audio212896_PlaylistManager.getCurrentPlaylist());
    }
}
