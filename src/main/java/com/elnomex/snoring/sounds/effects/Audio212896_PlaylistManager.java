/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step's Status is written to a private SharedPreferences file, and outcomes are reported
 * through LocalBroadcastManager. A loaded or expanded playlist goes into a static field that
 * callers read with getCurrentPlaylist. Expand and save both act on that field, so a load or
 * setCurrentPlaylist has to come first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the loader, the expander and the cancelled field; onHandleIntent checks
 * these after its work. The static status queries read the preference, so they work without a
 * running service.
 */
package com.elnomex.snoring.sounds.effects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, saves, and expands playlists off the UI thread.
 * <p>
 * Provides static helper methods used to find the state of the Audio212896's
 * Playlist manager, and sets and gets the current playlist. Also provides the
 * getActionPrefix() method which is used for prefixing action intents and
 * broadcast intents.
 * <p>
 * A note on the statuses saved and sent: if loading or expanding a playlist
 * succeeded, then one of the FRESH or EXPANDED statuses will be set.
 * Otherwise, one of the error or cancellation statuses will be set.
 */
public class Audio212896_PlaylistManager extends IntentService
{
    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio212896_PlaylistManager()
    {
        super("Audio212896_PlaylistManager") ;
    }

    /**
     * Create an intent with the action to load a playlist the specified
     * filename.
     * 
     * @param context
     *            the context creating the intent
     * @param filename
     *            the filename of the playlist to load
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // This action string equals ACTION_LOAD, which onHandleIntent matches.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio212896_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                filename) ;
        
        // A max age of 0 disables the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L) ;
        return intent;
    }
    
    /**
     * Loads the playlist with the specified filename.
     *<p>
     * Sets the status to FRESH if the playlist was loaded, to STALE if it is
     * older than the maximum age, and to NOT_FOUND or ERROR_LOADING if it
     * could not be read.
     *
     * @param filename the filename of the playlist to load
     * @param playlistMaxAgeMilliSeconds the maximum age of the playlist, or 0
     *            for no limit
     * @return a Playlist instance if successful, otherwise null
     *
     */
    private Playlist loadPlaylist(String filename,
            long playlistMaxAgeMilliSeconds)
    {
        // The loader lives in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load() runs on the worker thread.
        this.loader = new Playlist.FileHandler() ;
        if(this.loader != null)
        {
            try
            {
                long loadStartTimeMilliSeconds = System.currentTimeMillis() ;
                this.loader.load(this, filename) ;
                // A cancelled load sets no status here. onHandleIntent sees the loader's cancelled
                // state and records CANCELLED_LOADING.
                if(this.loader.isCancelled())
                {
                    // The load was cancelled
                    return null ;
                }
                else if(this.loader.state == Playlist.FileHandler.State.ERROR)
                {
                    // The loader encountered an error
                    this.setStatus(Status.ERROR_LOADING) ;
                    return null ;
                }
                
                // The age is the load start time minus the file's stored timestamp. A negative
                // age, meaning a timestamp in the future, also counts as stale. Example: with a
                // one-day limit, a file saved 30 hours earlier has an age of 30h, which is over
                // 24h, so the result is STALE.
                long loadTimeMilliSeconds = loadStartTimeMilliSeconds -
                        this.loader.timestampMillis ;
                if(playlistMaxAgeMilliSeconds > 0 &&
                        (loadTimeMilliSeconds < 0 ||
                        loadTimeMilliSeconds > playlistMaxAgeMilliSeconds))
                {
                    setStatus(Status.STALE) ;
                    return null ;
                }
                // AudioService is told of the playlist before this returns, so before
                // onHandleIntent publishes it and broadcasts PLAYLIST_LOADED.
                Playlist loadedPlaylist = new Playlist(this.loader, this) ;
                setStatus(Status.FRESH) ;
                
                AudioService.onPlaylistLoaded(loadedPlaylist) ;
                
                return loadedPlaylist ;
            }
            catch(FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(Status.NOT_FOUND) ;
                return null ;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace() ;
                this.setStatus(Status.ERROR_LOADING) ;
                return null ;
            }
        }
        return null ;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that isn't a Status
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static Status getStatus(ContextWrapper context)
    {
        Status status = Status.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            status = Status.valueOf(sp.getString("STATUS",
                    Status.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns the prefix of the manager's action and broadcast intents.
     * 
     * @return the action prefix
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX_BASE;
    }

    /**
     * This replaces the static playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio212896_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified file. Handles errors internally.
     * 
     * @param playlist the Playlist instance to save
     * @param filename the file to save the Playlist as
     */
    private void savePlaylist(Playlist playlist, String filename )
    {
        // A null playlist, a null filename or an empty filename skips the save and ends at
        // ERROR_SAVING, with the filename (possibly null) in the error broadcast.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(Status.SAVING);
            this.loader = new Playlist.FileHandler(playlist) ;
            if (this.loader == null)
            {
                return ;
            }
            try
            {
                this.loader.save(this, filename) ;
                // On success the early return skips the error path below. An IOException falls
                // through to it.
                setStatus(Status.SAVED) ;
                broadcastPlaylistSaved(filename);
                return ;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace() ;
            }
            
        }
        setStatus(Status.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field copy feeds broadcastError and onDestroy, and the preference copy feeds the static
     * queries.
     */
    private void setStatus(Status status)
    {
        this.status = status;
        // "STATUS" is the same key that getStatus reads.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX_BASE + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the manager status to a shared preference
     * 
     * @param key the preference key
     * @param status the status to save
     */
    private void saveStatus(String key, Status status)
    {
        // Write status to shared preferences so it can be queried later
        SharedPreferences sp = this.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // usually follows.
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is the current status field, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX_BASE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS",
                this.status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                    filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                    playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return Audio212896_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return Audio212896_PlaylistManager.getStatus(context) ==
            Status.EXPANDING;
    }

    /**
     * Expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        Status status = Audio212896_PlaylistManager.getStatus(context);
        return (status == Status.LOADING ||
                status == Status.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        Status status = Audio212896_PlaylistManager.getStatus(context);
        return (status == Status.SAVING ||
                status == Status.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts need this manager, so they only work after onCreate.
        this.broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A pending or running load is marked cancelled.
        if(this.status != Status.SAVING)
        {
            if(this.loader != null)
            {
                if(this.loader.state == Playlist.FileHandler.State.PENDING || 
                        this.loader.state == Playlist.FileHandler.State.IN_PROGRESS)
                {
                    this.loader.state = Playlist.FileHandler.State.CANCELLED;
                }
            }
        }
        if(this.expander != null)
        {
            // The expander is cancelled regardless of status.
            if(this.expander.state == Playlist.Expander.State.PENDING ||
                    this.expander.state == Playlist.Expander.State.IN_PROGRESS)
            {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist thisPlaylist = null;
        if(intent != null)
        {
            String action = intent.getAction();
            
            if(Audio212896_PlaylistManager.
                    ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the extras are checked, so status queries report a load
                // as soon as it starts.
                setStatus(Status.LOADING);
                String filename = intent.getStringExtra(
                        Audio212896_PlaylistManager
                        .EXTRA_FILENAME) ;
                        
                // Defaults to one day
                long playlistMaxAgeMilliSeconds =
                        intent.getLongExtra(Audio212896_PlaylistManager
                        .EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS) ;
                // An empty or missing filename never reaches loadPlaylist; it ends in
                // ERROR_LOADING.
                if(filename != null && !"".equals(filename))
                {
                    thisPlaylist = loadPlaylist(
                            filename, playlistMaxAgeMilliSeconds) ;
                    // Cancellation is tested first because a cancelled loadPlaylist returns null
                    // with no status of its own. Checking for null first would misreport a cancel
                    // as a failed load.
                    if(cancelled || (this.loader != null &&
                            this.loader.isCancelled()) ||
                            (this.expander != null &&
                            this.expander.isCancelled()))
                    {
                        // The user cancelled the load or expand
                        setStatus(Status.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(thisPlaylist != null)
                    {
                        // The load succeeded
                        // Broadcast its success
                        if(thisPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    ACTION_PREFIX_BASE + "broadcast"
                                    + ".PLAYLIST_LOADED");  
                            loadedIntent.addCategory(Intent
                                    .CATEGORY_DEFAULT);
                                   
                            // The shared playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            Audio212896_PlaylistManager
                                    .currentPlaylist = thisPlaylist ;

                            loadedIntent.putExtra(EXTRA_PREFIX + 
                                    "extra.FILENAME", filename) ;
                                    
                            loadedIntent
                                    .putExtra(EXTRA_PREFIX +
                                    "extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                            broadcastManager
                                    .sendBroadcast(loadedIntent) ;
                           
                        }
                    }
                    else
                    {
                        // A failed load without cancellation reports the status that loadPlaylist
                        // set: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(
                                ACTION_PREFIX_BASE + "broadcast"
                                + ".PLAYLIST_NOT_LOADED");    
                        loadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        loadedIntent.putExtra(EXTRA_PREFIX + 
                                  "extra.STATUS", status.name());
                                  
                        loadedIntent.putExtra(EXTRA_PREFIX + 
                                  "extra.FILENAME", filename);
                        
                                  
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    setStatus(Status.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(("com.elnomex.snoring.sounds.effects.Audio212896"
                    + ".PlaylistManager.action.EXPAND").equals(action))
            {
                setStatus(Status.EXPANDING);
                Playlist currentPlaylist = Audio212896_PlaylistManager
                        .getCurrentPlaylist();
                String playlistId = null;
                // Each resource id stays 0 when its extra is absent.
                int filesResId = 0; 
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean storeAfterExpanding = false; // Don't store
                
                if(currentPlaylist != null)
                {
                    playlistId = currentPlaylist.id ;
                    
                    filesResId = intent.getIntExtra(
                            Audio212896_PlaylistManager
                            .EXTRA_FILES_RES_ID, 0);
                            
                    titlesResId = intent.getIntExtra(
                            Audio212896_PlaylistManager
                            .EXTRA_TITLES_RES_ID, 0) ;
                            
                    descriptionsResId = intent.getIntExtra(
                            Audio212896_PlaylistManager
                            .EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                            
                    trackTypesResId = intent.getIntExtra(
                            Audio212896_PlaylistManager
                            .EXTRA_TRACK_TYPES_RES_ID, 0) ;
                            
                    filename = intent.getStringExtra(
                            Audio212896_PlaylistManager.EXTRA_FILENAME);
                            
                    // A null filename also passes this test, because "".equals(null) is false. A
                    // requested save then reaches savePlaylist, which reports ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        storeAfterExpanding = intent.getBooleanExtra
                                (Audio212896_PlaylistManager
                                .EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    
                    
                    if(cancelled)
                    {
                        // The user cancelled the expansion
                        setStatus(Status.CANCELLED_EXPANDING) ;
                        broadcastError(null, currentPlaylist.id) ;
                        thisPlaylist = null;
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources resources = this.getResources() ;
                        if(resources != null)
                        {
                            // The expander is kept in a field so that a cancel on the main thread
                            // can reach it mid-expansion.
                            this.expander = new Playlist.Expander(
                                    currentPlaylist.id, currentPlaylist
                                    .name) ;
                            if(this.expander != null)
                            {
                                Playlist playlist = currentPlaylist ;
                                // The four string arrays are passed to expand in this order:
                                // files, titles, descriptions, track types.
                                String[] files = resources.
                                        getStringArray(filesResId) ;
                                String[] titles = resources.
                                        getStringArray(titlesResId) ;
                                String[] descriptions = resources.
                                        getStringArray(
                                        descriptionsResId) ;
                                String[] trackTypes = resources.
                                        getStringArray(
                                        trackTypesResId) ;

                                // The source, author, category and comment are copied from the
                                // current playlist, so the expanded playlist keeps them.
                                this.expander.source = playlist.source;
                                
                                this.expander.author = playlist.author ;
                                this.expander.category = playlist.category ;
                                
                                this.expander.comment = playlist.comment ;

                                thisPlaylist = this.expander
                                        .expand(files, titles, descriptions,
                                        trackTypes)
                                        .build() ;
                            }
                        }
                    }
                    // If the expander was not cancelled, the result decides between EXPANDED and
                    // ERROR_EXPANDING. A cancelled expander gives CANCELLED_EXPANDING instead.
                    if(this.expander == null || 
                            (this.expander != null &&
                            !this.expander.isCancelled()))
                    {
                        if(thisPlaylist != null)
                        {
                            setStatus(Status.EXPANDED) ;
                            // The service is told of the expanded playlist before the broadcast
                            // goes out; currentPlaylist is swapped for it afterwards.
                            AudioService.onPlaylistExpanded(thisPlaylist) ;
                            if(thisPlaylist != null)
                            {
                                Intent expandedIntent = new
                                        Intent();        
                                expandedIntent.setAction(
                                        ACTION_PREFIX_BASE + "broadcast"
                                        + ".PLAYLIST_EXPANDED");  
                                expandedIntent.addCategory
                                        (Intent.CATEGORY_DEFAULT);
                                        
                                Audio212896_PlaylistManager
                                        .currentPlaylist = thisPlaylist ;
                                        
                                expandedIntent.putExtra(EXTRA_PREFIX + 
                                        "extra.PLAYLIST_ID",
                                        thisPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent) ;

                            }
                              
                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if(storeAfterExpanding) 
                            {
                                savePlaylist(thisPlaylist, filename) ;
                            }
                        }
                        else
                        {
                            setStatus(Status.ERROR_EXPANDING) ;
                            broadcastError(null, playlistId) ;
                        }
                    }
                    else if(this.expander != null && this.expander.isCancelled())
                    {
                        // User cancellation
                        setStatus(Status.CANCELLED_EXPANDING) ;
                        broadcastError(null, playlistId) ;
                    }
                }
                else
                {
                    // Expanding needs a current playlist; without one, the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(Status.ERROR_EXPANDING) ;
                    broadcastError(null, null) ;
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(Status.SAVING);
                Playlist currentPlaylist = Audio212896_PlaylistManager
                        .getCurrentPlaylist();
                String filename = intent.getStringExtra(
                        Audio212896_PlaylistManager.EXTRA_FILENAME);
                
                // This saves whatever playlist is current, which may be null, and savePlaylist
                // then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if(Audio212896_PlaylistManager
                    .ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued. That lets a cancel reach
     * the job already running on the worker. The cancel intent is still passed to super and later
     * handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(Audio212896_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if(this.loader != null)
                {
                    this.loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if(this.expander != null)
                {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The manager's status, saved in its preferences so it can be read without a running service.
     */
    enum Status
    {
        UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
        EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
    }

    /**
     * This is volatile because onStartCommand writes it on the main thread and onHandleIntent
     * reads it on the worker thread. The same applies to loader and expander.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Expander expander;


    /**
     * This is written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile Status status = Status.UNKNOWN ;
    
    /**
     * This is static, so it outlives each service instance and is shared with the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX_BASE = "com.elnomex.snoring.sounds.effects" +
            ".Audio212896" + ".PlaylistManager.";
    /**
     * Unlike the action prefix, this lacks the ".Audio212896" segment, so extras and actions use
     * different prefixes.
     */
    private static final String EXTRA_PREFIX = "com.elnomex.snoring.sounds.effects" +
            ".PlaylistManager.";
    /**
     * This preference file holds only the "STATUS" entry.
     */
    private static final String PREFERENCES_NAME = "com.elnomex.snoring.sounds.effects" +
            ".Audio212896" + ".PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX_BASE + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX_BASE + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX_BASE + "action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra" +
            ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra" +
            ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" +
            ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra" +
            ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra" +
            ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra" +
            ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra" +
        ".MAX_AGE_MILLISECS";
}
