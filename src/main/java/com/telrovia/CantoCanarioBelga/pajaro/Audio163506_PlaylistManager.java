package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the management of playlists.
 */
public class Audio163506_PlaylistManager extends IntentService
{
    // Namespace used by this service's own Actions/Events:
    public static String getActionPrefix ()
        { return "com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager."; }
    /**
     * Actions a caller puts on the Intent that starts this service; onHandleIntent compares them
     * with equals, so callers must use these constants.
     */
    public static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    public static final String PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR =
        getActionPrefix() + "broadcast.ERROR";

    // Namespace used by this service's extras:
    private static final String EXTRA_PREFIX =
        "com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.";
    /**
     * Extras use EXTRA_PREFIX, not getActionPrefix(), so both senders and receivers must use these
     * constants rather than build keys from the action prefix.
     */
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    // Preferences file and key under which the status is shared:
    private static final String STATUS_PREFERENCES =
        "com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written by onStartCommand on the main thread and read on the IntentService
     * worker thread, hence volatile.
     */
    private volatile LoadStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL request and never reset, so every later LOAD or EXPAND handled by the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    static Intent createLoadIntent (
        Context resourceContext,
        String filename)
    {
        Intent retVal =
            new Intent (ACTION_LOAD, null, resourceContext,
                        Audio163506_PlaylistManager.class);
        retVal.putExtra (EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never rejected as STALE.
        retVal.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return retVal;
    }

    /**
     * Loads a playlist from the named file.
     * If the file can't be loaded or is too old, records the status
     * and returns null.
     */
    private Playlist loadPlaylist (
        String filename,
        long maxAgeMillis)
    {
        Playlist retVal = null;  // assume no load

        // Load the saved playlist:
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long loadStart =
                    System.currentTimeMillis();
                loader.load (this, filename);
                // A cancelled load leaves retVal null and the status at LOADING; onHandleIntent
                // then reports it as CANCELLED_LOADING.
                if (!loader.isCancelled() &&
                    loader.state != Playlist.PlaylistFile.FileState.CANCELLED)
                {
                    // The age is measured from when the load started, so slow file reading does
                    // not make a file stale.
                    long fileAgeMillis =
                        loadStart - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. For example,
                    // with maxAge 86400000 a file saved 90000000 ms ago is STALE, one saved 1000
                    // ms ago is FRESH.
                    if ((maxAgeMillis > 0) &&
                        ((fileAgeMillis < 0) ||
                        (fileAgeMillis > maxAgeMillis)))
                    {
                        retVal = null;
                        setStatus (LoadStatus.STALE);
                    }
                    else {
                        retVal =
                            new Playlist (loader, this);
                        setStatus (LoadStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService; a stale one is not
                        // added there.
                        AudioService.addPlaylist (retVal);
                    }
                }
            } catch (FileNotFoundException e) {
                retVal = null;
                setStatus (LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                retVal = null;
                setStatus (LoadStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }

    /**
     * Puts the PlaylistManager Status in a place where other threads can
     * (have a chance to) read it.
     * @param newStatus is the new status to be stored.
     */
    private void setStatus (LoadStatus newStatus)
    {
        // The field feeds broadcastError and onDestroy in this instance; the preference lets
        // readStatus see it from other components.
        status = newStatus;
        putStatus (STATUS_KEY, newStatus);
    }

    /**
     * Puts the PlaylistManager Status in a place where other threads can
     * (have a chance to) read it.
     * @param statusKey is the storage location for the status
     * @param status is the new status to be stored.
     */
    private void putStatus (
        String statusKey,
        LoadStatus status)
    {
        SharedPreferences preferences =
            getSharedPreferences (
                STATUS_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString (statusKey, status.name());
                // commit() writes synchronously, so the status is visible to readStatus as soon as
                // setStatus returns. Nothing here clears it when the service stops, so the last
                // value written stays readable.
                editor.commit();
            }
        }
    }

    /**
     * Retrieves the status of this PlaylistManager from where
     * other threads can see it.
     * @param baseContext holds the (some) context object from
     * which we can (indirectly) read the PlaylistManager status.
     * @return the current PlaylistManager status
    */
    static LoadStatus readStatus (
        ContextWrapper baseContext)
    {
        LoadStatus retVal = LoadStatus.UNKNOWN;
        SharedPreferences preferences =
            baseContext.getSharedPreferences (
                STATUS_PREFERENCES, MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains (STATUS_KEY))) {
            String statusName = preferences.getString (STATUS_KEY,
                                                       LoadStatus.UNKNOWN.name());
            // Every stored value comes from LoadStatus.name(), and valueOf throws
            // IllegalArgumentException for any name that is not a LoadStatus constant, so renaming
            // a constant breaks reading statuses stored earlier.
            retVal = LoadStatus.valueOf (statusName);
        }
        return retVal;
    }

    /**
     * Checks if the PlaylistManager is busy.
     * @param baseContext holds the (some) context object from
     * which we can (indirectly) read the PlaylistManager status.
     * @return true if the PlaylistManager is indeed busy expanding
     * or saving.
     */
    static boolean isSavingOrExpanding (
        ContextWrapper baseContext)
    {
        LoadStatus status = readStatus (baseContext);
        return (status == LoadStatus.SAVING) ||
               (status == LoadStatus.EXPANDING);
    }

    /**
     * Checks if the PlaylistManager is expanding a playlist.
     * @param baseContext holds the (some) context object from
     * which we can (indirectly) read the PlaylistManager status.
     * @return true if the PlaylistManager is indeed busy expanding.
     */
    static boolean isExpanding (
        ContextWrapper baseContext)
    {
        LoadStatus status = readStatus (baseContext);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is performing a load.
     * @param baseContext holds the (some) context object from
     * which we can (indirectly) read the PlaylistManager status.
     * @return true if the PlaylistManager is indeed busy loading
     * or expanding.
     */
    static boolean isLoading (
        ContextWrapper baseContext)
    {
        LoadStatus status = readStatus (baseContext);
        // EXPANDING counts as loading as well as busy, so callers waiting on isLoading also wait
        // for an expansion.
        return (status == LoadStatus.LOADING) ||
               (status == LoadStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    static void setCurrentPlaylist (Playlist playlist)
    { currentPlaylist = playlist; }

    public Audio163506_PlaylistManager() {
        // The name labels the IntentService worker thread; intents are handled one at a time on
        // it.
        super ("Audio163506_PlaylistManager");
        status = LoadStatus.UNKNOWN;
    }

    /**
     * Called by Android when the service is created.
     * We override this to store a reference to the local broadcaster.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // onHandleIntent and every broadcast helper depend on this being set before the first
        // intent arrives.
        broadcaster =
            LocalBroadcastManager.getInstance (this);
    }

    /**
     * Called by Android when the service is destroyed.
     * We override this to cancel any work that is still pending.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any unfinished load or expansion, unless a save
        // is in progress.
        if ((status != LoadStatus.SAVING) &&
            (loader != null) &&
            ((loader.state == Playlist.PlaylistFile.FileState.PENDING) ||
             (loader.state == Playlist.PlaylistFile.FileState.RUNNING)))
        {
            // A load is marked CANCELLING, but not while SAVING, since savePlaylist reuses the
            // loader field and a save is left to finish.
            loader.state = Playlist.PlaylistFile.FileState.CANCELLING;
        }
        if ((expander != null) &&
            ((expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING) ||
             (expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called by Android to handle an Intent.
     * We override this to load, expand or save playlists and to
     * broadcast the results.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                setStatus (LoadStatus.LOADING);
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                // Without the extra the default is one day (24 * 60 * 60 * 1000 ms);
                // createLoadIntent always sets it to 0.
                final long maxAge =
                    intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
                                         86400000 /*1 day*/);
                // An empty or absent filename is reported as ERROR with status ERROR_LOADING, not
                // as PLAYLIST_NOT_LOADED.
                if ((filename == null) || "".equals (filename)) {
                    setStatus (LoadStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                    return;
                }
                final Playlist newlyLoaded;
                // Cancellation is checked only after the load returns, so a cancelled load sends
                // no PLAYLIST_LOADED even if it produced a playlist.
                newlyLoaded = loadPlaylist (filename, maxAge);
                // if the thread wasn't interrupted, return result(s)
                if (!cancelled &&
                    ((loader == null) || !loader.isCancelled()) &&
                    ((expander == null) || !expander.isCancelled()))
                {
                    if (newlyLoaded != null) {
                        // return to listener(s):
                        if (newlyLoaded != null) {
                            final Intent localIntent =
                                new Intent();
                            // The action specifies what is being
                            // broadcast:
                            localIntent.setAction (PLAYLIST_LOADED);
                            // Put the data into the intent:
                            localIntent.addCategory (
                                Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = newlyLoaded;
                            localIntent.putExtra (
                                EXTRA_FILENAME, filename);
                            localIntent.putExtra (
                                EXTRA_PLAYLIST_ID,
                                currentPlaylist.playlistId);
                            // broadcast the Intent
                            broadcaster.sendBroadcast (localIntent);
                        }
                    }
                    else {
                        // indicate error:
                        final Intent localIntent =
                            new Intent();
                        // The action specifies what is being broadcast:
                        localIntent.setAction (PLAYLIST_NOT_LOADED);
                        // Put the data into the intent:
                        localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // Tells receivers why no playlist came back: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra (
                            EXTRA_STATUS, status.name());
                        localIntent.putExtra (
                            EXTRA_FILENAME, filename);
                        // broadcast the Intent
                        broadcaster.sendBroadcast (localIntent);
                    }
                }
                else {
                    // This overwrites whatever status loadPlaylist set.
                    setStatus (LoadStatus.CANCELLED_LOADING);
                    broadcastError (filename, null);
                }
            } else
            if (ACTION_EXPAND.equals (action)) {
                setStatus (LoadStatus.EXPANDING);
                Playlist newlyExpanded = null;
                final String playlistId;
                if (currentPlaylist != null) {
                    // Captured now because currentPlaylist is replaced by the expanded playlist
                    // further down, while error broadcasts still need this id.
                    playlistId = currentPlaylist.playlistId;
                    // All four resource ids must be supplied; a missing extra leaves 0, which
                    // names no resource, so getStringArray throws Resources.NotFoundException.
                    final int filesResID =
                        intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                        intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                        intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                        intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra (EXTRA_FILENAME);
                    // A null filename passes the empty check, so the save is attempted and then
                    // reported by savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals (filename) &&
                         intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING,
                                                 false);
                    // Reached after an earlier CANCEL on this instance, since the flag is never
                    // reset.
                    if (cancelled) {
                        setStatus (LoadStatus.CANCELLED_EXPANDING);
                        broadcastError (null, currentPlaylist.playlistId);
                    }
                    else
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                new Playlist.PlaylistBuilder (
                                    currentPlaylist.playlistId, currentPlaylist.title);
                            if (expander != null) {
                                final String[] fileNames =
                                    resources.getStringArray (filesResID);
                                final String[] trackTitles =
                                    resources.getStringArray (titlesResID);
                                final String[] trackDescriptions =
                                    resources.getStringArray (
                                        descriptionsResID);
                                final String[] trackTypeNames =
                                    resources.getStringArray (trackTypesResID);
                                // copy relevant data from template Playlist:
                                expander.description = currentPlaylist.description;
                                expander.creator = currentPlaylist.creator;
                                expander.version = currentPlaylist.version;
                                // The expanded playlist keeps the template's id, title,
                                // description, creator, version and modification time; only the
                                // tracks come from resources.
                                expander.modified = currentPlaylist.modifiedAt;
                                newlyExpanded =
                                    expander.addTracks (
                                        fileNames, trackTitles,
                                        trackDescriptions, trackTypeNames)
                                    .build();
                            }
                        }
                    }
                    // if the thread wasn't interrupted, return result(s)
                    if ((expander != null) && expander.isCancelled()) {
                        // A cancel arriving during build() ends here even when build() returned a
                        // playlist, and nothing is broadcast as expanded.
                        setStatus (LoadStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else
                    if (newlyExpanded != null) {
                        setStatus (LoadStatus.EXPANDED);
                        AudioService.updatePlaylist (newlyExpanded);
                        // return to listener(s):
                        if (newlyExpanded != null) {
                            final Intent localIntent =
                                new Intent();
                            // The action specifies what is being
                            // broadcast:
                            localIntent.setAction (PLAYLIST_EXPANDED);
                            // Put the data into the intent:
                            localIntent.addCategory (
                                Intent.CATEGORY_DEFAULT);
                            // After this, getCurrentPlaylist returns the expanded playlist, and
                            // later SAVE intents save it.
                            currentPlaylist = newlyExpanded;
                            localIntent.putExtra (
                                EXTRA_PLAYLIST_ID,
                                currentPlaylist.playlistId);
                            // broadcast the Intent
                            broadcaster.sendBroadcast (localIntent);
                        }
                        // Saving overwrites the EXPANDED status with SAVING then SAVED or
                        // ERROR_SAVING, and sends PLAYLIST_SAVED after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist (newlyExpanded, filename);
                        }
                    }
                    else
                    if (!cancelled) {
                        setStatus (LoadStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                } else {
                    setStatus (LoadStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else
            if (ACTION_SAVE.equals (action)) {
                setStatus (LoadStatus.SAVING);
                final String filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when the intent is handled; if it is null
                // the result is ERROR_SAVING.
                savePlaylist (currentPlaylist, filename);
            }
            else
            if (ACTION_CANCEL.equals (action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the specified playlist to the specified file.  Or fails if any
     * arguments are bad.  Either way it reports the result (success or error)
     * to the broadcaster.
     * @param playlist is the in-memory playlist from which to save a copy
     * @param filename is the name of the output file.
     */
    private void savePlaylist (
        Playlist playlist,
        String filename)
    {
        // Every failure here is reported as ERROR with status ERROR_SAVING and the filename, if
        // any.
        if ((playlist == null) ||
            (filename == null) || "".equals (filename))
        {
            setStatus (LoadStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else {
            setStatus (LoadStatus.SAVING);
            // The saver is kept in loader so that a CANCEL in onStartCommand can reach it and
            // onDestroy can see it.
            loader = new Playlist.PlaylistFile (playlist);
            if (loader != null) {
                try {
                    loader.save (this, filename);
                    // Only IOException is caught; any other exception from save leaves the status
                    // at SAVING.
                    setStatus (LoadStatus.SAVED);
                    broadcastPlaylistSaved (filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus (LoadStatus.ERROR_SAVING);
                    broadcastError (filename, null);
                }
            }
        }
    }

    /**
     * Sends a local notification that the playlist was saved.
     */
    private void broadcastPlaylistSaved (
        String filename)
    {
        final Intent localIntent =
            new Intent();
        // The action specifies what is being
        // broadcast:
        localIntent.setAction (PLAYLIST_SAVED);
        // Put the data into the intent:
        localIntent.addCategory (
            Intent.CATEGORY_DEFAULT);
        localIntent.putExtra (
            EXTRA_FILENAME, filename);
        // broadcast the Intent
        broadcaster.sendBroadcast (localIntent);
    }

    /**
     * Sends a local Error notification carrying the current status.
     */
    private void broadcastError (
        String filename,
        String playlistId)
    {
        // indicate error:
        final Intent localIntent =
            new Intent();
        // The action specifies what is being broadcast:
        localIntent.setAction (ERROR);
        // Put the data into the intent:
        localIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers must call setStatus before broadcastError.
        localIntent.putExtra (
            EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcast the Intent
        broadcaster.sendBroadcast (localIntent);
    }

    /**
     * Called by Android for each start request.  A cancel request is
     * handled here right away, before the queued intents are processed.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread when the request arrives, so it can reach work already
            // running on the worker thread; waiting for the queue would be too late.
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLING;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which calls onDestroy and cancels pending work there as well.
                stopSelf();
            }
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand (intent, flags, startId);
    }
}
