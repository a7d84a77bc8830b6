/*
 * Plays one playlist at a time through a single MediaPlayer, driven by start commands (play,
 * pause, stop, previous, next) and by clients bound through ServiceBinder. Each track is opened
 * from assets, a cached download or its URI, and prepared asynchronously; onPrepared starts it,
 * onCompletion advances the playlist and onError stops. Every change of state, now-playing text,
 * track and seek position goes out as a local broadcast. A play request for a playlist that is not
 * loaded yet waits in pendingPlaylistId until the static onPlaylistLoaded hook hands the playlist
 * over on the main thread.
 */
package com.elnomex.snoring.sounds.effects;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to read its state and send it
 * the play, pause, stop, previous and next actions; every change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.elnomex.snoring.sounds.effects.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Remote tracks are looked up in the cache map that the screen switches the cache service to.
     */
    private static final String CACHE_NAME = "audio_cache.dat";
    /**
     * The main-thread handler and the live instance let the static loading callbacks reach the
     * service; runningService is null while no service exists.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static AudioService runningService;

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The track that setAutoPlay(true) starts.
     */
    public int startIndex;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True while the current track is read from the network rather than from assets, a local file
     * or the cache.
     */
    private boolean streaming;
    private String nowPlayingText;
    /**
     * Set while a play command waits for its playlist to load; pendingTrackIndex holds the track
     * that command asked for.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * Called by the playlist manager's worker thread once a playlist is loaded.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting moves the hand-over onto the main thread, where onStartCommand also runs; a
        // playlist that arrives while no service exists is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.adoptPlaylist(loaded);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * A play request that waits for this playlist starts now; a playlist matching the one being
     * played replaces it and keeps the current track.
     */
    private void adoptPlaylist(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // A matching pending id comes first: the playlist becomes current and the requested track
        // starts. Otherwise a reloaded copy that matches the current playlist takes over with the
        // current index and player state, and playback is left untouched.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (playlist != null && playlist != loaded && playlist.matches(loaded)) {
            loaded.setCurrentIndex(playlist.getCurrentIndex());
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here yet: it is loaded and played when onPlaylistLoaded
                // hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                // The sender supplies a PendingIntent that starts loading. A cancelled one clears
                // the pending id, so a later load does not start playback; with none, the request
                // waits for a load started elsewhere.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                // Index -1, the default when the extra is absent, resumes a paused track or falls
                // back as play describes.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // At the first track with repeat off, the current track starts again.
                playlist.previous();
                playTrack(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            // When next reports no further track, playback stops.
            if (playlist != null && playlist.next(Playlist.ChangeSource.MANUAL)) {
                playTrack(playlist.getCurrentItem());
            } else {
                stop();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * Resumes a paused track when the index is -1 or the current one; otherwise plays the track
     * at the index, or the current or first track when the index is not valid.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, paused on track 2: play(-1) or play(2) resumes in place, while play(4)
        // builds a new player; a paused state without a player falls through to a fresh start.
        if (state == PlayerState.Paused && player != null && (index == -1 || playlist.isCurrentTrack(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index 7 in a three-track playlist falls back to the current index, or
            // to 0 if that is out of range too.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        playTrack(playlist.getCurrentItem());
    }

    private void playTrack(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        // Each track gets a new MediaPlayer, and the old one is released first, so only one is
        // held at a time.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // A playlist folder prefixes the asset name: folder sounds and uri rain.mp3 open
                // sounds/rain.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed as soon as setDataSource returns.
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_NAME);
                // A remote track plays from its download only when the cache marks it downloaded
                // and the file is still on disk; otherwise it is read from the URI. Local FILE
                // tracks take this URI branch too but do not count as streaming.
                if (item.type == AudioItem.Type.REMOTE && cache != null && cache.isCached(item.uri)
                        && new File(cache.getPath(item.uri)).exists()) {
                    player.setDataSource(cache.getPath(item.uri));
                } else {
                    streaming = item.isDownloadable();
                    player.setDataSource(item.uri);
                }
            }
            // The text, the Preparing state and TRACK_CHANGED are broadcast before prepareAsync;
            // onPrepared later starts playback and reports Playing.
            setNowPlayingText(item.title);
            setState(PlayerState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Failures while opening the source go through onError, which stops playback and
            // broadcasts the error message.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Only Playing can pause; a pause during Preparing is ignored, and onPrepared still starts
        // the track.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setNowPlayingText(getString(R.string.no_track));
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // This advance is marked AUTOMATIC, unlike the MANUAL one of the next command; when next
        // reports no track, playback stops.
        if (playlist != null && playlist.next(Playlist.ChangeSource.AUTOMATIC)) {
            playTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored on the playlist so that anyone holding the playlist sees the
            // player's state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // This is false after stop even though currentItem remains, because hasTrack needs a live
        // player.
        return streaming && hasTrack();
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // Returns -1 while Preparing or Stopped, when there is no started player to ask.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Seeks outside Playing or Paused are ignored and broadcast nothing.
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without stopping the current player.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay) {
            // Goes through play, so if the paused current track is at startIndex it resumes
            // instead of restarting.
            play(startIndex);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode takes precedence; repeatMode only answers while no playlist is
        // set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
