/*
 * Tests the track information dialog of Audio212896 under Robolectric. Each test first seeds data:
 * tags in the shadow metadata retriever, or a status page served over loopback HTTP. It then opens
 * the screen with start, long-presses a row through choose with group 6 and reads the views of the
 * dialog that trackInfo waits for. The HTTP handler counts down requested on each status request
 * and then blocks on answer for up to ten seconds, so a test can hold a lookup in flight.
 * stopServer releases that latch and stops the server after every test. Each test instance gets
 * its own SystemHost.
 */
package com.elnomex.snoring.sounds.effects;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A heading, a line and a text view for each of artist, album and year; an untagged track must
     * hide all nine.
     */
    private static final int[] TAG_VIEWS = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
            R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text};
    private final SystemHost host = new SystemHost();
    /**
     * Reaches zero when the server first receives a status request, so a test knows the lookup has
     * started.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Until a test counts this down, the handler holds its response for up to ten seconds.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // Releases any handler still waiting on answer, so it does not sit out its ten-second wait
        // after the test.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsTagsAndDescriptionUntaggedShowsPlaylistTitle() throws IOException {
        // The device's retriever knows the tags of the file at the asset's place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = host.app.getAssets().openFd("snore_soft.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        tag(source, "Deep sleep", "The Sleepers", "Night", "1999");
        // With no items, the screen shows its three bundled tracks; row 0 is the asset tagged
        // above.
        Dialog info = trackInfo(start(host), 0);
        assertEquals("Deep sleep", text(info, R.id.title_text));
        assertEquals(Arrays.asList("The Sleepers", "Night", "1999", "A quiet, steady snore."), Arrays.asList(text(info, R.id.artist_text),
                text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
        // The stream section stays hidden for a track that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // Robolectric prepares a managed dialog only when it creates it, so each look is on a fresh screen.
        info = trackInfo(start(host), 1);
        assertEquals("Loud snoring", text(info, R.id.title_text));
        // Row 1 has no tags, so the title falls back to the playlist title and every tag view is
        // hidden.
        for (int id : TAG_VIEWS) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        assertEquals("A loud, rumbling snore.", text(info, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTags() throws IOException {
        // The server only supplies a live port for the URL; the tags come from the shadow
        // retriever keyed on that URL string.
        serve("");
        String uri = url("/far.mp3");
        tag(DataSource.toDataSource(uri), "Far snore", "Remote Band", "Away", "2021");
        Dialog info = trackInfo(start(host, new AudioItem("Far", null, uri, AudioItem.Type.REMOTE)), 0);
        assertEquals(Arrays.asList("Far snore", "Remote Band", "Away", "2021"), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
    }

    @Test
    public void liveStreamShowsSongAndListenersUnlessStatusPageIsUnreachable() throws IOException {
        serve("<html><body>12,1,30,100,9,128,Snore Song</body></html>");
        // Released up front, so the status request is answered without waiting.
        answer.countDown();
        AudioItem stream = new AudioItem("Night radio", null, url("/live"), AudioItem.Type.LIVE_STREAM);
        Dialog info = trackInfo(start(host, stream), 0);
        String separator = System.getProperty("line.separator");
        // The title is the stream name, a blank line, then the song from the status page.
        assertEquals("Night radio" + separator + separator + "Snore Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)")
                && text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // With the server gone the status page is unreachable, so the dialog shows only the name
        // and hides the stream section.
        server.stop(0);
        info = trackInfo(start(host, stream), 0);
        assertEquals("Night radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        serve("1,1,1,1,1,64,Late");
        Audio212896 activity = start(host, new AudioItem("Night radio", null, url("/live"), AudioItem.Type.LIVE_STREAM));
        choose(activity, 0, 6);
        // Cancelling only tests the lookup once the request has reached the server and is blocked.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        AsyncTask<?, ?, ?> task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Lets the blocked handler reply, so the cancelled task can run to FINISHED.
        answer.countDown();
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No dialog was opened after the cancel: the latest dialog is still the progress one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Starts the screen on a saved playlist of the given tracks, or on the bundled tracks.
     */
    static Audio212896 start(SystemHost host, AudioItem... items) throws IOException {
        // The playlist file is saved before the activity is built, so the screen loads these items
        // instead of the bundled ones.
        if (items.length > 0) {
            Playlist playlist = new Playlist();
            playlist.items.addAll(Arrays.asList(items));
            new Playlist.FileHandler(playlist).save(host.app, "Audio212896_playlist.json");
        }
        Audio212896 activity = Robolectric.buildActivity(Audio212896.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        int count = items.length > 0 ? items.length : 3;
        // The list fills asynchronously, and waitFor keeps idling the host until the adapter holds
        // every expected row.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // Measuring and laying out at 480x800 creates the row view holders that choose looks up by
        // position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return activity;
    }

    /**
     * Long-presses the row and chooses the context menu entry of the group.
     */
    static void choose(Audio212896 activity, int row, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // createContextMenu on the row view fills this builder the way a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int n = 0; n < menu.size(); n++) {
            MenuItem item = menu.getItem(n);
            if (item.getGroupId() == group) {
                // Only the first entry in the group is chosen; fail reports a group with no entry.
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("No menu entry " + group);
    }

    private Dialog trackInfo(Audio212896 activity, int row) {
        choose(activity, row, 6);
        // Checking for title_text skips the progress dialog that may show first, and waits for the
        // info dialog itself.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Registers the four tags under the given source, for the retriever to return when the app
     * opens that source.
     */
    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Serves the stream's status page, answering once the test lets it.
     */
    private void serve(String statusPage) throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requested.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the page is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = statusPage.getBytes("UTF-8");
            // The length is exact; for an empty page it is 0, which HttpExchange treats as chunked
            // encoding with an empty body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
