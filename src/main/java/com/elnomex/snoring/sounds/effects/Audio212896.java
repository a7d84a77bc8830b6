/*
 * Shows an audio playlist with a play bar and drives playback through a bound AudioService, while
 * a bound AudioCacheService records which tracks are downloaded. The list is either built at once
 * from resource arrays or obtained from Audio212896_PlaylistManager, a service that loads, expands
 * and saves it and replies by local broadcast. PlaylistManagerReceiver installs each reply, and
 * syncServicePlaylist aligns the service's list with it. Both services are bound and the three
 * receivers registered in onStart, and each is undone in onStop, so service-backed state is live
 * only between those calls. Track actions come from the control buttons, the options menu and a
 * per-track context menu whose group ids encode the action and whose item ids hold the track
 * position. Shuffle and repeat modes are kept in shared preferences and take precedence over the
 * values carried by any loaded playlist.
 */
package com.elnomex.snoring.sounds.effects;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the play-bar buttons and both the item and the
 * context-menu listener for PlaylistAdapter, which is why updatePlaylistAdapter passes this three
 * times when it creates the adapter.
 */
public class Audio212896 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Gates both the bind in onStart and the unbind in onStop, so those two calls stay paired
     * whatever its value.
     */
    private static boolean listCaching = true;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();
    private int toolbarColor;
    /**
     * Last text given to setStatusText. It is saved in the bundle and compared with the no_track
     * string to decide whether the status line still needs the service's now-playing text.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on each cache service connection and cancelled in onStop, so only the latest
     * reconciliation can outlive a stop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Kept when dialog 2 is first created so setTrackInfoTextView can refill it later.
     */
    private Dialog trackInfoDialog;
    /**
     * Text and scroll offset of the info dialog. They are filled by fillStreamTrackInfo or the
     * TrackInfoTask listener, written to the bundle in onSaveInstanceState and read back in
     * onCreate, so onPrepareDialog can rebuild the dialog after a configuration change without a
     * second lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running. It is set before dialog 3 opens, cleared once a result
     * or failure arrives, and saved as "GettingTrackInfo", so a lookup interrupted by recreation
     * is started again by onPrepareDialog.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI for which onPrepareDialog skips the metadata fetch and shows empty metadata
     * instead. It is volatile, so a write from another thread becomes visible to the UI thread,
     * and it is carried across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the list is produced by the manager. It decides
     * whether the list is reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both a playlist and the service are present. onCreate resets
     * it to false; onServiceConnected and updatePlaylistAdapter consume it when set.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose action view is expanded as a busy indicator. It is null until
     * onCreateOptionsMenu runs, and stays null when the list is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startProgress call made before the menu existed, so that onCreateOptionsMenu can
     * replay it. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Position of this class in activity_000_classes, or -1 when it is absent. It picks the
     * activity title used as the share fallback text.
     */
    int activityIndex = -1;
    /**
     * Pending ringtone request: 1, 2 or 3 for ringtone, notification or alarm, with the track
     * position stored beside it. Both are -1 when nothing is pending and are always set and
     * cleared together.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int onColor = -536870913;
    private int offColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     * serviceStartRequested marks a bind call still in flight, so onStart does not bind twice and
     * onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private Playlist playlist;
    /**
     * Flipped by each blink step. Because it starts false, the first step hides the current time
     * view.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and updatePlaylistAdapter first sees both a playlist and the service
     * handles it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    private CacheStatusListener pendingCacheTask;
    /**
     * Views are looked up lazily with findViewById and cached. onStop clears trackTitleView and
     * seekBar so that they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the play bar,
     * resumes blinking if this list is paused, reconciles the two playlists and then runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through get() on its service field, which may yield
            // null; every later use is guarded.
            Audio212896.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
            Audio212896.this.serviceBound = true;
            Audio212896.this.updateSeekBar();
            if (Audio212896.this.audioService != null && Audio212896.this.isPlayingPlaylist() && Audio212896.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio212896.this.startBlinking();
            }
            // There are three outcomes. A service with an empty list receives this activity's
            // list. A service list that matches this one replaces the activity's instance, so both
            // share the service's current index and state. Any other list stays in the service
            // untouched.
            if (Audio212896.this.playlist != null && Audio212896.this.audioService != null) {
                Playlist serviceList = Audio212896.this.audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    Audio212896.this.audioService.setPlaylist(Audio212896.this.playlist);
                    Audio212896.this.audioService.startIndex = 0;
                    Audio212896.this.audioService.setAutoPlay(false);
                } else if (Audio212896.this.playlist.matches(serviceList)) {
                    // From here the activity and the service hold the same Playlist object, so a
                    // change made through either is seen by both.
                    Audio212896.this.playlist = serviceList;
                    Audio212896.this.audioService.startIndex = 0;
                    Audio212896.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio212896.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A specific track from the intent wins over the plain request to play from the
                // start. Both are consumed here, so updatePlaylistAdapter will not play them
                // again.
                if (Audio212896.this.autoPlayTrack >= 0) {
                    Audio212896.this.playTrackAt(Audio212896.this.autoPlayTrack);
                    Audio212896.this.autoPlayTrack = -1;
                    Audio212896.this.autoPlayPending = false;
                } else if (Audio212896.this.autoPlayPending) {
                    Audio212896.this.playTrackAt(0);
                    Audio212896.this.autoPlayPending = false;
                }
            }
            // The indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the service's values, which were unavailable before binding.
            Audio212896.this.updateShuffleIndicator(Audio212896.this.getShuffleMode());
            Audio212896.this.updateRepeatIndicator(Audio212896.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio212896.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it makes "audio_cache.dat" the active cache,
     * merges the activity's own cache file into it, then starts CacheSyncTask to reconcile the
     * list's entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio212896.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Audio212896.this.cacheServiceBound = true;
            AudioCacheService audioCacheService = Audio212896.this.audioCacheService;
            // When another named cache is active, its map is registered and saved before
            // switching, so its entries are kept. An active map with no name is switched with the
            // flag set to true, and when there is no active map the switch uses false.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentName)) {
                        if (audioCacheService.currentName == null || audioCacheService.currentName.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentName, audioCacheService.currentMap);
                            audioCacheService.save(audioCacheService.currentName);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }
            // The per-activity file "Audio212896_cache.dat" is handed to AudioCacheLoader to be
            // merged into the active cache and then deleted. This is skipped when the service has
            // marked the file not found or the file is already the active cache.
            if ("Audio212896_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio212896_cache.dat") && !"Audio212896_cache.dat".equals(audioCacheService.currentName)) {
                Intent cacheload = new Intent(audioCacheService, AudioCacheLoader.class);
                cacheload.putExtra("com.elnomex.snoring.sounds.effects.extra.FILENAME", "Audio212896_cache.dat");
                cacheload.putExtra("com.elnomex.snoring.sounds.effects.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(cacheload);
            }
            // The list's cache entries are brought in line with the files and the player.
            Audio212896.this.cacheSyncTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads
            // every field through it.
            Audio212896.this.cacheSyncTask.activity = Audio212896.this;
            Audio212896.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio212896.this.cacheServiceBound = false;
            Audio212896.this.pendingCacheTask = null;
        }
    };
    /**
     * Blink task for a paused track: each run flips the current time view between VISIBLE and
     * INVISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio212896.this.currentTimeView != null) {
                Audio212896.this.currentTimeView.setVisibility(Audio212896.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                Audio212896.this.blinkState = !Audio212896.this.blinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and the current time once a second while the service reports playing.
     * It stops rescheduling itself as soon as isPlaying is false, so a new updateSeekBar call is
     * needed to restart it. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio212896.this.audioService != null && Audio212896.this.seekBar != null) {
                int position = Audio212896.this.audioService.getPosition();
                if (position != -1) {
                    Audio212896.this.seekBar.setProgress(position);
                    Audio212896.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio212896.this.seekBar.setProgress(position);
                    Audio212896.this.setCurrentTimeText("0:00");
                }
                if (Audio212896.this.audioService.isPlaying()) {
                    // Posting through the seek bar makes the next update run on the UI thread.
                    Audio212896.this.seekBar.postDelayed(Audio212896.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track and always wraps it in the listening_to string. The
     * non-empty parts of artist, album and year follow the title in parentheses, joined by ", ":
     * title "Rain" with artist "A", an empty album and year "Y" gives "Rain (A, Y)". With no title
     * the URI alone is used, and a null item yields listening_to around empty text.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When the item allows sharing its URI, the URI follows the title after one space;
                // otherwise the title stands alone.
                text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE if needed, then sets the track as ringtone. requestCode 1, 2
     * and 3 map to the RingtoneManager ringtone, notification and alarm types.
     * The pending code and index are stored first because the grant arrives later in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one, or cancelling, clears the pending
                        // request so a later result cannot act on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio212896.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio212896.this.permissionRequestCode);
                                return;
                            default:
                                Audio212896.this.permissionRequestCode = -1;
                                Audio212896.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio212896.this.permissionRequestCode = -1;
                        Audio212896.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // When no rationale is needed, the system dialog is requested directly; the answer
            // arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The permission is already granted, so the type is applied now and the pending state is
        // cleared, leaving onRequestPermissionsResult nothing to act on later.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read "Audio212896_playlist.json", accepting a copy no
     * older than maxAgeMillis. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast:
     * PlaylistManagerReceiver installs the former and answers the latter with expandPlaylist.
     * onCreate passes 0 while track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.action.LOAD",
                null, this, Audio212896_PlaylistManager.class);
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.FILENAME",
                "Audio212896_playlist.json");
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a stream. With real metadata the title becomes the item
     * title, a blank line and the song title, such as "Station", a blank line, then "Song". The
     * stream section lists status, current and unique listeners, peak and max listeners and
     * bitrate, one per line. Artist, album and year are cleared so that onPrepareDialog hides
     * those sections.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // The metadata is compared by reference with StreamMetadata.empty(), so only that sentinel
        // instance counts as having no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone as the title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The info dialog has no web view or buttons to hide or show.
     */
    void hideTrackInfoWebAndButtons() {
    }

    void showTrackInfoWebAndButtons() {
    }

    /**
     * Fills the info dialog from the trackInfo fields, as onPrepareDialog does when it is shown.
     */
    void setTrackInfoTextView() {
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Shows the info dialog with the track's own title and description.
     */
    void showTrackInfo(AudioItem item, TrackInfoPage page) {
        handler.post(new ShowTrackInfoRunnable(this, item));
    }

    /**
     * Shows stream info once the metadata lookup ends. The lookup state is cleared first, so a
     * later onSaveInstanceState saves no pending item and the lookup is not started again after
     * recreation. The dialog work is posted to the handler so that it runs on the UI thread.
     */
    private void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards the progress dialog, so a later showDialog(3)
                    // builds a new one.
                    Audio212896.this.removeDialog(3);
                    Audio212896.this.fillStreamTrackInfo(item, metadata);
                    Audio212896.this.trackInfoScrollY = 0;
                    Audio212896.this.showingTrackInfo = true;
                    Audio212896.this.showDialog(2);
                    Audio212896.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with onColor. Sequential and any other
     * mode reset the drawable and tint it with offColor. A missing button is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
                case SHUFFLE:
                    color = onColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which may be
     * separate objects. It then updates the indicator, stores the mode under "PLAYLIST_MODE" and
     * shows the message if one is given; menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                Playlist current = this.playlist;
                // Reuse the activity's shuffle order so both lists play in the same order
                if (current != null && current.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon tinted with onColor. ALL_TRACKS ends with the plain icon
     * tinted with onColor, and OFF or any other mode shows the plain icon tinted with offColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = onColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the indicator and
     * persists the mode under "REPEAT_MODE". A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so each caller tells them apart by the button
     * constant. Dismissing without pressing a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing this activity's playlist. Playback of
     * another playlist still shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for it. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * A null URI counts as not differing, so onPrepareDialog skips the fetch for it.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * From API 23, WRITE_SETTINGS is granted on a system settings screen rather than in a runtime
     * dialog. OK opens that screen for this package with request code 50; onActivityResult then
     * checks canWriteSettings again and continues to requestStoragePermission with the stored code
     * and track. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + Audio212896.this.getPackageName()));
                            Audio212896.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Audio212896.this.permissionRequestCode = -1;
                        Audio212896.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio212896.this.permissionRequestCode = -1;
                Audio212896.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded list while keeping its place. A service with no list simply
     * receives the new one, as does a service whose list is the activity's list or equal to it
     * field by field. Otherwise the new list is set only when the service list matches it, with
     * its current index moved to the track the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        // Ten fields are compared, including the items and the shuffle order; any
                        // difference marks the lists as not the same.
                        if (!EqualsUtil.equal(servicePlaylist.title, current.title) || !EqualsUtil.equal(servicePlaylist.id, current.id)
                                || !EqualsUtil.equal(servicePlaylist.sourceUrl, current.sourceUrl) || !EqualsUtil.equal(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualsUtil.equal(servicePlaylist.startIndex, current.startIndex)
                                || !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode) || !EqualsUtil.equal(servicePlaylist.autoAdvance, current.autoAdvance)
                                || !EqualsUtil.equal(servicePlaylist.items, current.items) || !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playing an unrelated list keeps it, because the method returns
                    // before setPlaylist is called.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Find the track the service is playing in the new list, first by item, then by URI
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found stays -1 and is rejected by isValidIndex,
                    // leaving the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current player state, which saveListPosition
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so a quick series of messages replaces the text instead of stacking
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets onColor and offColor for the play bar and tints each control that is found. A color of
     * -1 means the primary text color of the toolbar theme. offColor is the theme's disabled
     * variant of onColor, or onColor itself when the theme attribute is missing. onCreate calls
     * this with -1, and onToolbarSwatchReady calls it again with the swatch color.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.onColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            this.onColor = color;
        }
        offColor = this.onColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            offColor = ThemeUtils.getDisabledColor(ThemeUtils.createThemedContext(this, themeRes), this.onColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.onColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.onColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted as off here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to onColor.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.onColor);
        }
    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist present, a valid track,
     * the track not being a live stream, and for ringtones a phone radio. A LENGTH_LONG toast
     * explains whichever check fails. The work itself is done by SetRingtoneService,
     * which reports back by local broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnomex.snoring.sounds.effects.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elnomex.snoring.sounds.effects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elnomex.snoring.sounds.effects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's list. When the adapter has that row and the service
     * exists, it hands the list to the service and sends a play intent with the index; without the
     * service nothing plays and only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play command goes through startService, so playback keeps running after the
            // activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the check in updateSeekBar pass, so the status
            // line is refreshed with the new track's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                // The seek bar is then updated when the connection arrives rather than here.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can still be saved and
     * compared later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A template
     * playlist with key, modes and activity class is placed in the manager's static slot before
     * the EXPAND intent is sent. The manager saves the result to the JSON file and answers
     * PLAYLIST_EXPANDED, which stops the busy indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio212896_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio212896/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio212896_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio212896_track_files);
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio212896_track_titles);
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio212896_track_descriptions);
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio212896_track_types);
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.FILENAME",
                "Audio212896_playlist.json");
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Pending auto-play is handled only when both the list and the service
     * exist; it plays if the service allows it and is dropped otherwise. When either is missing,
     * the requests stay for onServiceConnected.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads "stopped, or paused on another
                // list". A service paused on this same list, or one that is playing, is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in a named file rather than in the per-activity file used for the list
     * position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.elnomex.snoring.sounds.effects.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. getSavedRepeatMode already defaults to OFF when no value is
     * stored and returns null only when getSharedPreferences does, so the list, service and OFF
     * fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 if none was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences, together with the list's player state and current index. onPause and the
     * refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up if it is not cached, and the time text is reset even when the bar
     * is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The gate for most playback UI: true only when both the service and the playlist exist and
     * the service's list matches this activity's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means there is no radio,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag stops a second call from posting the blink task twice; stopBlinking calls
     * Blinker.stop to end it.
     */
    private void startBlinking() {
        if (blinker != null && !blinker.running) {
            blinker.handler.postDelayed(blinker.task, blinker.delay);
            blinker.running = true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as the busy indicator. Before the menu exists, the request
     * is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the play bar from the service. When this list is playing, the bar gets the track
     * duration and position and the total time. The status text is set when the title view is not
     * cached, no status is set, or it still reads no_track. A seek listener is attached, and the
     * progress loop starts while playing. Otherwise the bar is disabled and reset, the status
     * becomes no_track, blinking stops and the list is redrawn.
     */
    private void updateSeekBar() {
        // The seek bar is looked up every time because onStop clears the cached view.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Dragging seeks only while
                // this list is playing, but the time text follows the thumb in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio212896.this.audioService != null) {
                            if (Audio212896.this.isPlayingPlaylist()) {
                                Audio212896.this.audioService.seekTo(progress);
                            }
                            Audio212896.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list travels through the manager's static current-playlist slot because the SAVE intent
     * carries only the file name, so the slot must be filled before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.action.SAVE",
                null, this, Audio212896_PlaylistManager.class);
        intent.putExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.FILENAME",
                "Audio212896_playlist.json");
        Audio212896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinking is stopped only when the time view exists. The view is then forced visible, so a
     * stop in mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info, 11 to 19 download and playback) and its item id is
     * the track position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the enabling flag.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The playback and download actions, each offered only where its handler acts.
            if (item != null) {
                // current is true only for the track the service is on within this list. Current
                // and paused gives Resume, Stop and Restart; current and playing gives Pause, Stop
                // and Restart; a track that is not current, or a stopped current one, gives Play
                // when the service is bound.
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                // A bound cache service reports the entry's status; without it the status is NONE
                // and the cache-related entries are left out.
                CacheItem.Status status = audioCacheService != null ? audioCacheService.getItem(item.uri).status : CacheItem.Status.NONE;
                boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
                // The download entries appear only for downloadable tracks that are not live
                // streams and are neither cached nor queued or downloading.
                if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (current && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else if (audioService != null && (!current || audioService.isStopped())) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio212896_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // navHelper decides with the "material" style.
        return navHelper.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code from requestWriteSettingsPermission. If the permission is now
        // granted and a request is pending, the chain continues with the storage permission;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the play-bar buttons. Play hands this list to the service and plays its current
     * index, or 0 when there is no list; pause and stop send the matching service action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnomex.snoring.sounds.effects.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnomex.snoring.sounds.effects.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list. Otherwise they
                // just move the list's current index and redraw, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context-menu choice built by onCreateItemContextMenu: the group id selects the
     * action and the item id is the track position. Handled choices return true, while an item id
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Ringtone, notification and alarm share one chain: WRITE_SETTINGS first when
                    // it is missing, then the storage permission, then setAsRingtone, with each
                    // step resuming from the stored code and position.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String text = getShareText(track);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex)) : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download and play: a PendingIntent for AudioService's PLAY action, with the
                    // track index, playlist id and manager prefix, is handed to the cache service
                    // together with the download. A nested PendingIntent that loads the saved
                    // playlist file goes with it. Each PendingIntent gets a fresh
                    // RequestCodes.next() value, so PendingIntents whose intents differ only in
                    // extras are not merged.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist current = this.playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.elnomex.snoring.sounds.effects.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    playIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.PLAYLIST_ID", current.id);
                                }
                                playIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio212896_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio212896_PlaylistManager.createLoadIntent(this, "Audio212896_playlist.json");
                                playIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service downloads directly; otherwise the same
                                    // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.elnomex.snoring.sounds.effects.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Download without playback, through the bound service or, when it
                                // is unbound, through a DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.elnomex.snoring.sounds.effects.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.startDownload(track.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // The cancel is sent to FileDownloader only when the active cache still
                        // lists the URI as queued or downloading. The intent carries the current
                        // time and the active cache file name.
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                String uri = track.uri;
                                if (audioCacheService.currentMap != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status status = audioCacheService.currentMap.getStatus(uri);
                                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.elnomex.snoring.sounds.effects.FileDownloader.action.CANCEL",
                                                null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.AUDIO_CACHE_FILENAME",
                                                audioCacheService.currentName);
                                        audioCacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    // Play and Resume both call playTrackAt with the track position.
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause acts only when the chosen row is the service's current track in
                        // this list, so a menu opened earlier cannot pause a different track; Stop
                        // below applies the same test.
                        if (audioService != null && this.playlist != null
                                && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Restart seeks to 0 when the row is the track playing in this list, and
                        // whenever the cache service is bound it also clears that track's stored
                        // resume position. The list is redrawn only when something changed.
                        if (audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setResumePosition(this.playlist.getTrackUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setResumePosition(this.playlist.getTrackUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.elnomex.snoring.sounds.effects.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.elnomex.snoring.sounds.effects.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.delete(track.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    pendingInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Inflates the play bar, wires its buttons, sets up the list and works out activityIndex.
        // It then restores the saved dialog and progress state and starts obtaining the playlist.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio212896_activity_title);
        // The controls layout is inflated from the stub. With NO_ID as the inflated id, the
        // inflated layout keeps its own id; onToolbarSwatchReady finds it under
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            // Each entry is compared with this class's full name, so the entry "Audio212896"
            // matches when the package is "com.elnomex.snoring.sounds.effects".
            for (int n = 0; n < classNames.length; n++) {
                if (name.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo is true when the info dialog was open or a lookup was in progress
            // at the time the state was saved.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved status text is shown at once rather than after the service connects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager reports it is loading, nothing is started here and the list arrives
        // only through its broadcast. Otherwise an expandable list is loaded from its saved file,
        // and a fixed list is built from the resource arrays and shown at once.
        if (!Audio212896_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a cached playlist up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio212896/playlist_0";
                builder.source = Playlist.Builder.Source.ARRAYS;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio212896_track_files),
                        resources.getStringArray(R.array.Audio212896_track_titles),
                        resources.getStringArray(R.array.Audio212896_track_descriptions),
                        resources.getStringArray(R.array.Audio212896_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                updatePlaylistAdapter();
            }
        } else {
            // Without a saved state the expandable flags are recomputed here; with one they were
            // restored above. An expansion already running shows the busy indicator.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio212896_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // The volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // The theme-derived colors apply until onToolbarSwatchReady supplies the swatch color.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: 2 is the info dialog and 3 is the progress dialog shown
        // during a lookup.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio212896.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio212896.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running lookup and removes the
                    // dialog, so the next lookup recreates it. Nothing happens when no task is
                    // set.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio212896.this.infoTask != null) {
                                Audio212896.this.infoTask.cancel(true);
                                Audio212896.this.infoTask = null;
                                Audio212896.this.pendingInfoItem = null;
                                Audio212896.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu. Share becomes an always-visible icon or is removed. The
        // refresh item is kept only for an expandable list and then serves as the busy indicator,
        // replaying a startProgress that came before the menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info lookup is cancelled and its item dropped; the service itself was already
        // unbound in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the current track; without one, says so.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that restoreListPosition in
                // updatePlaylistAdapter brings it back when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // The service's now-playing text comes first, followed by its item's URI when
                    // that may be shared. With no track in the service, getShareText describes the
                    // list's current track, and when everything is empty the activity title is
                    // used.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.shouldShareUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 this fills the info view from the fields; for dialog 3 it starts the lookup
        // for pendingInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info dialog is filled from the trackInfo fields, so it can be rebuilt after
            // rotation from the saved state. Each section (artist, album, year, Shoutcast,
            // description) is hidden with GONE when its text is null or empty.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out,
                            // putting back the offset saved across recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio212896.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup depends on the kind of item. Live streams fetch stream metadata unless
            // the URI equals lastBadHtml. Assets are read through a file descriptor by
            // AssetTrackInfoTask, and anything else goes to RemoteTrackInfoTask with the URI.
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                Audio212896.this.showStreamTrackInfo(infoItem, metadata);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showStreamTrackInfo(infoItem, StreamMetadata.empty());
                    return;
                }
                pendingInfoItem = infoItem;
                // The result is applied on the UI thread: the progress dialog is removed, an empty
                // looked-up title falls back to the item title, the stream section is cleared and
                // the info dialog opens.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        Audio212896.this.infoTask = null;
                        Audio212896.this.pendingInfoItem = null;
                        Audio212896.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio212896.this.removeDialog(3);
                                Audio212896.this.trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                Audio212896.this.trackInfoAlbum = album;
                                Audio212896.this.trackInfoArtist = artist;
                                Audio212896.this.trackInfoYear = year;
                                Audio212896.this.trackInfoShoutcast = "";
                                Audio212896.this.trackInfoDescription = infoItem.description;
                                Audio212896.this.trackInfoScrollY = 0;
                                Audio212896.this.showingTrackInfo = true;
                                Audio212896.this.showDialog(2);
                            }
                        });
                    }
                };
                if (infoItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = infoItem.uri;
                        // A restored lookup can run before the playlist has loaded again.
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are resolved relative to the playlist folder when one is
                        // set.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio212896.this.removeDialog(3);
                                    Audio212896.this.fillStreamTrackInfo(infoItem, StreamMetadata.empty());
                                    Audio212896.this.trackInfoScrollY = 0;
                                    Audio212896.this.showingTrackInfo = true;
                                    Audio212896.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }
            // With no item pending, for example after a restore with nothing left to fetch, the
            // progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio212896.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries matching the current modes are checked each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 mirror requestStoragePermission. A denial does nothing, and the pending
        // code and track are cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                // Request code 3 maps to the alarm type, as in requestStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expanded playlist is expanded again and a saved one is
        // reloaded if it is at most a day old.
        if (playlistExpandable) {
            ContentAds.resetLoadState();
            Audio212896_PlaylistManager.Status status = Audio212896_PlaylistManager.getStatus(this);
            if (status == Audio212896_PlaylistManager.Status.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == Audio212896_PlaylistManager.Status.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set during a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the info-dialog state, the lookup state and the progress flags that onCreate
        // reads back. The keys must match those in onCreate, including "LastBad7Html".
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is open; otherwise
        // it is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds AudioService with the START action unless a binding exists or is in flight, then
        // binds the cache service. It registers the three local receivers that are missing and
        // refreshes the play bar.
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.elnomex.snoring.sounds.effects.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.elnomex.snoring.sounds.effects.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the activity is visible; onStop unbinds it.
        if (listCaching) {
            bindService(new Intent("com.elnomex.snoring.sounds.effects.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null, and onStop unregisters and nulls them, so each
        // start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnomex.snoring.sounds.effects.broadcast.STATE_CHANGED");
            filter.addAction("com.elnomex.snoring.sounds.effects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnomex.snoring.sounds.effects.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnomex.snoring.sounds.effects.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnomex.snoring.sounds.effects.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnomex.snoring.sounds.effects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnomex.snoring.sounds.effects.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding it. It then
        // cancels the cache reconciliation, unbinds both services and unregisters the receivers.
        super.onStop();
        if (playlistExpandable && !Audio212896_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The task reaches the cache service through the activity, so it is cancelled before that
        // service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding does not stop playback; the service was also started with startService. A
        // binding still connecting is unbound too.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (listCaching) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so that they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // A background color of -1 means none. The control color is always applied, and -1 there
        // selects the theme default in applyControlColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elnomex.snoring.sounds.effects.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnomex.snoring.sounds.effects.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs lists delivered by the playlist manager. LOADED and EXPANDED both replace the
     * activity's list with the manager's current one, reapply the stored modes, sync the service
     * and redraw. LOADED also saves the list and resumes blinking for a paused track, and EXPANDED
     * stops the busy indicator. NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is false when there is no service or when the service holds a list
                // that does not match the current one. So setPlaylist below is never called on a
                // null service and never replaces another list.
                if (Audio212896.this.audioService == null
                        || Audio212896.this.audioService.getPlaylist() != null && !Audio212896.this.audioService.getPlaylist().matches(Audio212896.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so the preferences, not the loaded file,
                // decide them.
                Playlist.RepeatMode repeatMode = Audio212896.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio212896.this.getShuffleMode();
                Playlist loadedPlaylist = Audio212896_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio212896.this.playlist = loadedPlaylist;
                    Audio212896.this.playlist.repeatMode = repeatMode;
                    Audio212896.this.playlist.shuffleMode = shuffleMode;
                    Audio212896.this.syncServicePlaylist(Audio212896.this.playlist);
                    Audio212896.this.updatePlaylistAdapter();
                    Audio212896.this.updateShuffleIndicator(Audio212896.this.getShuffleMode());
                    Audio212896.this.updateRepeatIndicator(Audio212896.this.getRepeatMode());
                    Audio212896.this.savePlaylist();
                    if (updateService) {
                        Audio212896.this.audioService.setPlaylist(Audio212896.this.playlist);
                        Audio212896.this.audioService.startIndex = 0;
                    }
                    Audio212896.this.updateSeekBar();
                    if (Audio212896.this.audioService != null && Audio212896.this.isPlayingPlaylist()
                            && Audio212896.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio212896.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio212896.this.expandPlaylist();
                return;
            }
            if ("com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio212896.this.audioService == null
                        || Audio212896.this.audioService.getPlaylist() != null && !Audio212896.this.audioService.getPlaylist().matches(Audio212896.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio212896.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio212896.this.getShuffleMode();
                Playlist expandedPlaylist = Audio212896_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio212896.this.playlist = expandedPlaylist;
                    Audio212896.this.playlist.repeatMode = repeatMode;
                    Audio212896.this.playlist.shuffleMode = shuffleMode;
                    Audio212896.this.syncServicePlaylist(Audio212896.this.playlist);
                    Audio212896.this.updatePlaylistAdapter();
                    Audio212896.this.updateShuffleIndicator(Audio212896.this.getShuffleMode());
                    Audio212896.this.updateRepeatIndicator(Audio212896.this.getRepeatMode());
                    if (updateService) {
                        Audio212896.this.audioService.setPlaylist(Audio212896.this.playlist);
                        Audio212896.this.audioService.startIndex = 0;
                    }
                }
                Audio212896.this.stopProgress();
                return;
            }
            // Only ERROR broadcasts are examined here, and of their statuses only ERROR_EXPANDING
            // stops the busy indicator.
            if (!"com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.elnomex.snoring.sounds.effects.Audio212896.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.elnomex.snoring.sounds.effects.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    Audio212896_PlaylistManager.Status status = Audio212896_PlaylistManager.Status.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio212896.this.stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the play bar, ignoring all of them unless the service is
     * playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio212896.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.elnomex.snoring.sounds.effects.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.STATE");
                intent.getIntExtra("com.elnomex.snoring.sounds.effects.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing text with a zero position. Stopped resets the
                // bar and blanks any status other than no_track. Playing refreshes everything
                // through updateSeekBar, and Paused starts blinking. The list is redrawn after
                // every state change.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio212896.this.audioService != null) {
                            Audio212896.this.setStatusText(Audio212896.this.audioService.getNowPlayingText());
                        }
                        Audio212896.this.updatePlayPauseButtons(true);
                        Audio212896.this.stopBlinking();
                        if (Audio212896.this.seekBar != null) {
                            Audio212896.this.seekBar.setProgress(0);
                        }
                        Audio212896.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio212896.this.resetSeekBar();
                        Audio212896.this.updatePlayPauseButtons(false);
                        Audio212896.this.stopBlinking();
                        if (Audio212896.this.statusText != null
                                && !Audio212896.this.statusText.equals(Audio212896.this.getString(R.string.no_track))) {
                            Audio212896.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Audio212896.this.updateSeekBar();
                        Audio212896.this.updatePlayPauseButtons(true);
                        Audio212896.this.stopBlinking();
                        break;
                    case Paused:
                        Audio212896.this.updatePlayPauseButtons(false);
                        Audio212896.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio212896.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elnomex.snoring.sounds.effects.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio212896.this.seekBar != null) {
                    int position = intent.getIntExtra("com.elnomex.snoring.sounds.effects.extra.SEEK_POSITION", 0);
                    Audio212896.this.seekBar.setProgress(position);
                    Audio212896.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.elnomex.snoring.sounds.effects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked when the service is
                // stopped and the status already shows something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio212896.this.audioService != null && Audio212896.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio212896.this.statusText != null
                            && !Audio212896.this.statusText.equals(Audio212896.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio212896.this.getString(R.string.no_track);
                }
                Audio212896.this.setStatusText(nowPlaying);
                return;
            }
            // For ERROR broadcasts the message, when present, replaces the status text.
            if (!"com.elnomex.snoring.sounds.effects.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnomex.snoring.sounds.effects.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnomex.snoring.sounds.effects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio212896.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the UI thread to bring the cache entries of this list's tracks in line with the
     * files on storage and with the player. Its result tells onPostExecute whether to redraw the
     * list, and both loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio212896 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Storage mounted read-only counts as available too.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean autoDownload = DownloadSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, an empty item is used as the current one,
                        // so no track here is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack;
                            if (currentItem != null && track.uri != null && currentItem.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentTrack = false;
                            }
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is missing or unreachable is
                                // cleared. A DOWNLOADED status without the flag becomes the flag
                                // when the file exists and NONE otherwise. For example, a flagged
                                // entry while storage is unmounted leads to setCached(uri, false).
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams are started. Otherwise a PLAYING or STREAMING
                                // status on a track that is not the current one becomes STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    newStatus = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file reconciliation runs; continue skips
                    // entries that are already consistent, so they do not set changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and some entry changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
