/*
 * Checks that a track can be set as the default ringtone, notification or alarm sound. Before each
 * test, external storage is marked mounted and WRITE_SETTINGS is granted. MediaStoreProvider keeps
 * each inserted row, so the test can follow a default sound's URI back to the copied file and its
 * flags. Other tests cover a refused storage permission, a live stream that is turned away, and a
 * track file that cannot be copied.
 */
package com.elnomex.snoring.sounds.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final SystemHost host = new SystemHost();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void bundledTrackCopyBecomesDefaultRingtoneNotificationAndAlarm() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device resolves the media store for this user (0@media) as well as without one.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media;0@media");
        Audio212896 activity = TrackInfoTest.start(host);
        String[] files = {"snore_soft.wav", "snore_loud.wav", "snore_whistle.wav"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int n = 0; n < 3; n++) {
            int type = types[n];
            // Track n is given option n + 1. For example, n = 1 picks option 2, which the arrays
            // pair with TYPE_NOTIFICATION.
            TrackInfoTest.choose(activity, n, n + 1);
            // The copy happens off the main thread, so the test waits until a default URI appears
            // for this type.
            host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
            // Row ids start at 1, so id minus 1 is the index into rows.
            ContentValues values = media.rows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, type)) - 1);
            File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[n]), files[n]), copy);
            try (InputStream in = host.app.getAssets().open(files[n])) {
                // The copy must match the bundled asset byte for byte.
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
            assertTrue(values.getAsBoolean(flags[n]));
        }
    }

    /**
     * Other services may have been started meanwhile, such as the playlist manager saving.
     */
    private void assertRingtoneServiceNotStarted() {
        // Each call to getNextStartedService removes one intent from the queue, so the loop checks
        // every service started so far.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void refusedStoragePermissionSetsNothingAndClearsTheRequest() throws IOException {
        Audio212896 activity = TrackInfoTest.start(host);
        TrackInfoTest.choose(activity, 0, 1);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // Request code 1 comes back denied.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // A later return from the settings screen finds no request left to carry on.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The settings screen returns code 50 with RESULT_OK. Storage is now granted, but the
        // denial already dropped the request, so nothing is set.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertRingtoneServiceNotStarted();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefusedAndUncopyableTrackReportsError() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio212896 activity = TrackInfoTest.start(host,
                new AudioItem("Night radio", null, "http://127.0.0.1:1/live", AudioItem.Type.LIVE_STREAM),
                new AudioItem("Lost", null, new File(host.app.getFilesDir(), "lost.wav").getPath(), AudioItem.Type.FILE));
        // Option 2 is the notification sound. A live stream is refused on the spot with a toast,
        // and no service is started.
        TrackInfoTest.choose(activity, 0, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertRingtoneServiceNotStarted();
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // The missing file passes the checks on the screen, so the service starts, fails to copy
        // the file and sends exactly one ERROR broadcast.
        TrackInfoTest.choose(activity, 1, 2);
        host.waitFor(() -> errors.size() == 1);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * The device's media store: keeps the rows inserted and answers their MIME type.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row's position plus 1 is the id that insert returned for it.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new id is the list size after the add, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The id must be one that insert returned, because it is used directly as an index.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
