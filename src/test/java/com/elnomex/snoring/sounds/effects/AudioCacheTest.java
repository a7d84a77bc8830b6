/*
 * Tests the audio cache end to end against a local HTTP server. Rows of a saved playlist point at
 * the server, and the items of a row's context menu start, cancel or delete downloads. The tests
 * wait on and compare the local broadcasts that record writes into events. Audio answers are 3
 * MiB, except /slow.mp3, which pauses partway until release is counted down, and /broken.mp3,
 * which answers with status 500. host, controller and events belong to a single test: startScreen
 * or the test itself creates host before anything is recorded.
 */
package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra used here is this package name plus a suffix. record adds it to
     * action names and strips it again from the recorded events.
     */
    private static final String PREFIX = "com.elnomex.snoring.sounds.effects.";
    /**
     * 3 << 20 is 3 MiB, 3145728 bytes, which is the body of every audio answer except the slow
     * one.
     */
    private static final int SIZE = 3 << 20;
    /**
     * Holds back the slow track's body after its first 300000 bytes. tearDown counts it down so
     * that no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receivers that record registers, in the order the broadcasts arrive.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private SystemHost host;
    private ActivityController<Audio212896> controller;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.endsWith(".mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // The slow track is smaller than the downloader's progress interval.
            int size = path.equals("/slow.mp3") ? 1500000 : SIZE;
            // The declared length matches the real body, 6 bytes for "<html>". /broken.mp3 still
            // sends its full audio body, only with status 500.
            exchange.sendResponseHeaders(path.equals("/broken.mp3") ? 500 : 200, audio ? size : 6);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!audio) {
                    out.write("<html>".getBytes());
                } else if (path.equals("/slow.mp3")) {
                    out.write(new byte[300000]);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[size - 300000]);
                } else {
                    out.write(new byte[SIZE]);
                }
            } catch (IOException | InterruptedException e) {
                // The client stopped reading.
            }
        });
        // A cached thread pool lets a blocked slow response run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Registers the cache file that startScreen later waits to see as the service's
        // currentName.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler still waiting in await before the server stops
        // with no delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Records the given broadcasts: a status change as "uri STATUS", the downloader's progress as
     * the notification shows it, anything else as its action and FROM_URI.
     */
    private void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                if (intent.getAction().equals(FileDownloader.BROADCAST_PROGRESS)) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    // Whole MiB: reads end where the connection hands over bytes, past the interval.
                    events.add("progress " + notification.extras.getInt(Notification.EXTRA_PROGRESS) / (1 << 20) + " MiB");
                } else if (status != null) {
                    events.add(intent.getStringExtra(PREFIX + "extra.FILE") + " " + status);
                } else {
                    // A missing FROM_URI is printed as "null", which is the form the SAVED check
                    // in cacheSurvivesServiceRestart waits for.
                    events.add(intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(PREFIX + "extra.FROM_URI"));
                }
            }
        }, filter);
    }

    /**
     * Starts the screen on a saved playlist of remote tracks and records the cache's status
     * changes and the download progress.
     */
    private Audio212896 startScreen(String... names) throws IOException {
        host = new SystemHost();
        Playlist playlist = new Playlist();
        playlist.id = "Audio212896/playlist_0";
        for (String name : names) {
            playlist.items.add(new AudioItem(name, "", url(name), AudioItem.Type.REMOTE));
        }
        // The playlist is saved under the file name and id the screen reads, before the activity
        // is built, so the screen starts with exactly these rows.
        new Playlist.FileHandler(playlist).save(host.app, "Audio212896_playlist.json");
        // Receivers are registered before the activity starts so that no early broadcast is
        // missed.
        record("AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.PROGRESS");
        controller = Robolectric.buildActivity(Audio212896.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Waiting for currentName makes sure the service holds the cache registered in setUp
        // before any menu item is chosen.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == names.length
                && "audio_cache.dat".equals(host.service(AudioCacheService.class).currentName));
        return controller.get();
    }

    private List<Integer> menuGroups(Audio212896 activity, int row) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : menu(activity, row)) {
            groups.add(item.getGroupId());
        }
        return groups;
    }

    private List<MenuItem> menu(Audio212896 activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // measure(0, 0) asks for an UNSPECIFIED size, and the fixed layout then creates the row
        // views that getChildAt reaches.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // ContextMenuBuilder collects the items the row adds when its context menu is created, the
        // same way the platform does before showing a menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int n = 0; n < menu.size(); n++) {
            items.add(menu.getItem(n));
        }
        return items;
    }

    private void choose(Audio212896 activity, int row, int group) {
        choose(activity, menu(activity, row), group);
    }

    /**
     * Hands the first item of the group to the activity, as a user's choice would. If the menu
     * lacks that group, the test fails.
     */
    private void choose(Audio212896 activity, List<MenuItem> menu, int group) {
        for (MenuItem item : menu) {
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No menu item of group " + group);
    }

    private void waitForStatus(String uri, String status) {
        host.waitFor(() -> events.contains(uri + " " + status));
    }

    @Test
    public void downloadFromRowCachesTrack() throws IOException {
        Audio212896 activity = startScreen("a.mp3");
        String uri = url("a.mp3");
        // In these tests, choosing group 12 queues the row's track for download.
        choose(activity, 0, 12);
        waitForStatus(uri, "DOWNLOADED");
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getPath(uri));
        // Progress is told straight from the downloader, a status change through the cache service.
        // The last report comes at the end of the body.
        assertTrue(events.remove("progress 2 MiB") && events.remove("progress 3 MiB"));
        // Each status must arrive exactly once, and in this order.
        assertEquals(Arrays.asList(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADED"), events);
        assertEquals(new File(cache.getDirectory()), file.getParentFile());
        assertEquals(SIZE, file.length());
        assertTrue(cache.isCached(uri));
        List<Integer> groups = menuGroups(activity, 0);
        // Once the track is cached, the row offers group 19, which deletes the file in
        // deleteDownloadRemovesFile, and group 14. It no longer offers 12 or 11.
        assertTrue(groups.contains(19) && groups.contains(14));
        assertFalse(groups.contains(12) || groups.contains(11));
    }

    @Test
    public void downloadAndPlayPlaysCachedFile() throws IOException {
        Audio212896 activity = startScreen("a.mp3", "b.mp3");
        List<DataSource> played = new ArrayList<>();
        // Records each data source the player opens. MediaInfo(1000, 0) gives every source a 1000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        String uri = url("b.mp3");
        // Group 11 downloads the track and plays it. The single recorded source must be the cache
        // path, so playback is expected to start from the local file and never from the URL.
        choose(activity, 1, 11);
        AudioService player = host.service(AudioService.class);
        host.waitFor(player::isPlaying);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(uri));
        assertEquals(Arrays.asList(DataSource.toDataSource(cache.getPath(uri))), played);
        assertEquals("b.mp3", player.getCurrentItem().title);
    }

    @Test
    public void cancelRunningDownloadLeavesNoFile() throws IOException {
        Audio212896 activity = startScreen("slow.mp3", "a.mp3");
        String uri = url("slow.mp3");
        choose(activity, 0, 12);
        // Queues a.mp3 behind the slow track.
        choose(activity, 1, 12);
        // DOWNLOADING is reached while the server holds back the rest of the slow body, so the
        // cancel that follows hits a running download.
        waitForStatus(uri, "DOWNLOADING");
        choose(activity, 0, 13);
        waitForStatus(uri, "CANCELLED");
        // Lets the server finish or abandon the slow response.
        release.countDown();
        // The download queued behind the cancelled one still runs, once the worker is done with it.
        waitForStatus(url("a.mp3"), "DOWNLOADED");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A cancelled download must not also be reported as an error.
        assertFalse(events.contains(uri + " ERROR"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        // The directory holds only a.mp3's file, so no part of the cancelled download is left on
        // disk.
        assertEquals(Arrays.asList(new File(cache.getPath(url("a.mp3"))).getName()),
                Arrays.asList(new File(cache.getDirectory()).list()));
    }

    @Test
    public void downloadThatQueuesNothingLeavesNoNotification() throws IOException {
        Audio212896 activity = startScreen("a.mp3", "b.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A menu opened before the download ended still offers it.
        List<MenuItem> openMenu = menu(activity, 0);
        choose(activity, 0, 12);
        waitForStatus(url("a.mp3"), "DOWNLOADED");
        // Choosing download again for a track that is already cached reports READY and starts no
        // foreground notification.
        choose(activity, openMenu, 12);
        waitForStatus(url("a.mp3"), "READY");
        assertNull(shadowOf(cache).getLastForegroundNotification());
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, choosing download for b.mp3 must not leave a foreground
        // notification either.
        shadowOf(network).setActiveNetworkInfo(null);
        choose(activity, 1, 12);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadsEndingAfterTheCacheIsSwitchedAreNoLongerPending() throws IOException {
        Audio212896 activity = startScreen("slow.mp3", "broken.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(activity, 0, 12);
        waitForStatus(url("slow.mp3"), "DOWNLOADING");
        // Cancels the slow download and queues broken.mp3 before the cache is switched to
        // other.dat.
        choose(activity, 0, 13);
        choose(activity, 1, 12);
        cache.switchCache("other.dat", false);
        release.countDown();
        // Both downloads end only after the switch, one cancelled and one failing with 500, and
        // both must stop counting as pending.
        host.waitFor(() -> !cache.isPendingDownload(url("slow.mp3")) && !cache.isPendingDownload(url("broken.mp3")));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void loadOfAnotherCacheFileCanBeAskedForAgain() throws IOException {
        host = new SystemHost();
        // Writes an empty map with capacity 8 as other.dat for the service to load.
        AudioCacheSaver.write(host.app, "other.dat", new AudioCacheMap(8, null));
        record("AudioCache.broadcast.LOADED");
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "other.dat");
        host.app.startService(load);
        host.waitFor(() -> events.size() == 1);
        // The same load asked for a second time must produce a second LOADED broadcast.
        host.app.startService(load);
        host.waitFor(() -> events.size() == 2);
        // Loading other.dat through this intent does not make it the service's current cache, so
        // currentName stays empty.
        assertEquals("", host.service(AudioCacheService.class).currentName);
    }

    @Test
    public void deleteDownloadRemovesFile() throws IOException {
        Audio212896 activity = startScreen("a.mp3");
        String uri = url("a.mp3");
        choose(activity, 0, 12);
        waitForStatus(uri, "DOWNLOADED");
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getPath(uri));
        choose(activity, 0, 19);
        waitForStatus(uri, "READY");
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertTrue(menuGroups(activity, 0).contains(12));
    }

    @Test
    public void htmlAnswerOrServerErrorIsNotCached() throws IOException {
        Audio212896 activity = startScreen("page.html", "broken.mp3");
        choose(activity, 0, 12);
        choose(activity, 1, 12);
        waitForStatus(url("page.html"), "ERROR");
        waitForStatus(url("broken.mp3"), "ERROR");
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.isCached(url("page.html")) || cache.isCached(url("broken.mp3")));
        assertEquals(0, new File(cache.getDirectory()).list().length);
    }

    @Test
    public void cacheSurvivesServiceRestart() throws IOException {
        // An older version kept this screen's downloads in a cache file of its own.
        AudioCacheMap screenCache = new AudioCacheMap(8, null);
        // Builds the screen's own cache file, Audio212896_cache.dat, with one cached entry whose
        // file exists on disk.
        File old = new File(screenCache.getDirectory(), "old.mp3");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        screenCache.setPath(url("old.mp3"), old.getPath());
        screenCache.setCached(url("old.mp3"), true);
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), "Audio212896_cache.dat", screenCache);
        String uri = url("a.mp3");
        Audio212896 first = startScreen("a.mp3", "old.mp3");
        // SAVED carries no FROM_URI, so its event reads "AudioCacheSaver.broadcast.SAVED null".
        record("AudioCacheSaver.broadcast.SAVED");
        choose(first, 0, 12);
        // The cache is saved when the last download ends.
        host.waitFor(() -> events.contains("AudioCacheSaver.broadcast.SAVED null"));
        // Ends the activity and the service by hand. The second startScreen creates a new
        // SystemHost, while events keeps the entries recorded so far.
        controller.pause().stop().destroy();
        host.service(AudioCacheService.class).onDestroy();
        // A new process starts with no cache maps registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio212896 activity = startScreen("a.mp3", "old.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Both the downloaded track and the entry taken from the screen's own file must be cached
        // in the service's cache. That file must then be gone.
        host.waitFor(() -> cache.isCached(uri) && cache.isCached(url("old.mp3")));
        assertFalse(host.app.getFileStreamPath("Audio212896_cache.dat").exists());
        assertTrue(menuGroups(activity, 0).contains(19) && menuGroups(activity, 1).contains(19));
    }

    @Test
    public void fileDownloaderDownloadsIntentAndReportsMissingParameter() {
        host = new SystemHost();
        record("FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
        File folder = host.app.getCacheDir();
        Intent download = new Intent(host.app, FileDownloader.class);
        download.putExtra(PREFIX + "extra.FROM_URI", url("a.mp3"));
        download.putExtra(PREFIX + "extra.TO_PATH", folder.getPath());
        download.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        host.app.startService(download);
        // This intent has no TO_PATH and no Accept header, and it must end in ERROR.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", url("b.mp3")));
        host.waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED " + url("a.mp3"),
                "FileDownloader.broadcast.ERROR " + url("b.mp3")), events);
        // The file is named after the URL's last path segment and written into the TO_PATH folder,
        // with the full 3 MiB body.
        assertEquals(SIZE, new File(folder, "a.mp3").length());
    }

    @Test
    public void cacheMapDropsLeastRecentlyUsedWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each dropped URI together with the result it is given.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        File a = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a");
        File b = new File(a.getParentFile(), "b");
        assertTrue(a.createNewFile() && b.createNewFile());
        map.setPath("a", a.getPath());
        map.setCached("a", true);
        map.setPath("b", b.getPath());
        map.setCached("b", true);
        // Reading a makes it the most recently used entry, so b is the oldest when c arrives as a
        // third entry.
        map.getItem("a");
        map.setState("c", CacheItem.Status.QUEUED);
        // b is dropped with result true and its file deleted, while a keeps both its entry and its
        // file.
        assertEquals(Arrays.asList("b true"), deleted);
        assertTrue(a.exists() && map.isCached("a"));
        assertFalse(b.exists() || map.contains("b"));
    }
}
