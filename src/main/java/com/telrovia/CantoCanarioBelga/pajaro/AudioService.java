package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, downloaded copies from the
 * audio cache, and remote files and live streams streamed from their URLs. Screens bind to it and
 * send it the actions below; it tells them what it does with local broadcasts.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.telrovia.CantoCanarioBelga.pajaro.audio.action.";
    private static final String EXTRA_PREFIX = "com.telrovia.CantoCanarioBelga.pajaro.extra.";
    private static final String BROADCAST_PREFIX = "com.telrovia.CantoCanarioBelga.pajaro.broadcast.";
    /** The cache file of the screen, whose downloaded copies are played instead of the URLs. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The lists loaded in this process, by id, so that a PLAY can name a list that the service
     * does not hold.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, touched on the main thread only. */
    private static AudioService instance;

    /** The track to play when the list of a pending start arrives. */
    public int trackIndex;
    private boolean pendingStart;
    private String pendingPlaylistId;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;

    /**
     * Makes a loaded list known to the service; a PLAY that waited for it starts now. May be
     * called on any thread.
     */
    public static void addPlaylist(final Playlist list) {
        updatePlaylist(list);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && list != null) {
                    instance.startPending(list);
                }
            }
        });
    }

    /**
     * Replaces the known copy of the list, as after a refresh.
     */
    public static void updatePlaylist(Playlist list) {
        if (list != null && list.playlistId != null) {
            playlists.put(list.playlistId, list);
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                moveTo(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                moveTo(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the list named by PLAYLIST_ID, or of the service's list. A list not
     * loaded in this process is asked for with PLAYLIST_LOAD_INTENT and played once it is added.
     * PLAY for the paused track resumes it.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            Playlist known = playlists.get(playlistId);
            if (known == null) {
                pendingPlaylistId = playlistId;
                trackIndex = index;
                pendingStart = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingStart = false;
                    }
                }
                return;
            }
            setPlaylist(known);
        }
        if (state == PlaybackState.Paused && playlist != null && (index < 0 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    /**
     * Plays the track that PREV or NEXT moved to. With no track loaded only the list's cursor
     * moves, as the screen's prev and next promise; the state is sent again so the rows redraw.
     */
    private void moveTo(int index) {
        if (hasTrack()) {
            play(index);
        } else {
            setState(state);
        }
    }

    private void startPending(Playlist list) {
        if (pendingStart && list.playlistId != null && list.playlistId.equals(pendingPlaylistId)) {
            pendingStart = false;
            setPlaylist(list);
            play(trackIndex);
        }
    }

    /**
     * Starts the track at index; an invalid index plays the current track, or else the first in
     * the playing order.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                String path = item.url;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                String cachedPath = getCachedPath(item.url);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = item.isRemote();
                    player.setDataSource(item.url);
                }
            }
            setState(PlaybackState.Preparing);
            broadcastNowPlaying(item.title);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * The downloaded copy of the URL in the screen's audio cache, or null.
     */
    private static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(url)) {
            String path = cache.getItemPath(url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops, then reports: the screen blanks its title on Stopped, so the message comes after. */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on by the list's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getCurrentItem());
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True unless a track is paused: a paused track waits for its listener.
     */
    public boolean isActive() {
        return state != PlaybackState.Paused;
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null;
    }

    /** True when the track plays from a remote URL rather than a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getTitle() {
        AudioItem item = getCurrentItem();
        return (item != null && item.title != null) ? item.title : "";
    }

    /** The position in milliseconds, -1 when no track is playing or paused. */
    public int getPosition() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The track's length in milliseconds, -1 when no track is playing or paused. */
    public int getDuration() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            return player.getDuration();
        }
        return -1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /** Whether a PLAY waiting for its list still starts when the list arrives. */
    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
