package com.telrovia.CantoCanarioBelga.pajaro;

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
 * Acts as the click listener for its own transport buttons and as the track click and context-menu
 * listener that refreshAdapter passes to each TrackAdapter it creates.
 */
public class Audio163506 extends AndromoActivity implements
    View.OnClickListener,
    TrackAdapter.OnTrackClickListener,
    TrackAdapter.OnTrackMenuListener {

  // Context menu group ids
  private static final int AUDIO_CONTEXT_MENU_TYPE_SET_AS_RINGTONE = 1;
  /**
   * Ringtone (1), notification (2) and alarm (3) also serve as permission request codes:
   * checkPermissionAndSet passes them to requestPermissions and onRequestPermissionsResult
   * switches on them to pick the sound type, so these three values must stay distinct. Every value
   * here becomes a menu group id, and the menu item id carries the track index.
   */
  private static final int AUDIO_CONTEXT_MENU_TYPE_SET_AS_NOTIFICATION = 2;
  private static final int AUDIO_CONTEXT_MENU_TYPE_SET_AS_ALARM = 3;
  private static final int AUDIO_CONTEXT_MENU_TYPE_SHARE = 4;
  private static final int AUDIO_CONTEXT_MENU_TYPE_TRACK_INFO = 6;
  private static final int AUDIO_CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY = 11;
  private static final int AUDIO_CONTEXT_MENU_TYPE_DOWNLOAD = 12;
  private static final int AUDIO_CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD = 13;
  private static final int AUDIO_CONTEXT_MENU_TYPE_PLAY = 14;
  private static final int AUDIO_CONTEXT_MENU_TYPE_PLAY_LOCAL = 15;
  private static final int AUDIO_CONTEXT_MENU_TYPE_PAUSE = 16;
  private static final int AUDIO_CONTEXT_MENU_TYPE_STOP = 17;
  private static final int AUDIO_CONTEXT_MENU_TYPE_REWIND = 18;
  private static final int AUDIO_CONTEXT_MENU_TYPE_DELETE_FILE = 19;

  /**
   * Ids for the managed dialogs: showDialog picks one, onCreateDialog builds the dialog the first
   * time and onPrepareDialog refills it on every showing.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean initialFlag = true;
  /**
   * Shared by all instances; isParentReachable asks it whether a parent screen for the "material"
   * key can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private MenuItem refreshMenuItem;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private int toolbarColor;
  /**
   * Starting values for the accent and tint colors; applyToolbarColors replaces them, first in
   * onCreate with no swatch and again whenever onToolbarSwatchReady delivers one.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;

  /**
   * Last text passed to setTrackTitle. It is saved across recreation, and the receivers and
   * updateUi compare it with the no_track string to decide whether the title may be replaced or
   * cleared.
   */
  private String statusText;
  private Playlist playlist;
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
   * soon as bindService is called; onStop unbinds whenever a bind was requested, so a bind still
   * waiting for its connection is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The visibility the blink runnable applies on its next tick; each tick applies it and then
   * flips it.
   */
  private boolean blinkVisible = false;
  private boolean shareEnabled = true;
  private boolean shareActionVisible = true;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  /**
   * progressPending records that the refresh spinner was asked for before the options menu
   * existed, so onCreateOptionsMenu can show it later; refreshNeeded keeps the refresh item in the
   * menu and is true only for expandable playlists.
   */
  private boolean progressPending;
  private boolean refreshNeeded;

  /**
   * A sound-setting request parked across the write-settings screen or the permission dialog; -1
   * in either field means nothing is parked, and both are cleared together once the request is
   * carried out or refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshAdapter with a connected service starts track
   * 0 and clears the flag; onCreate sets it false.
   */
  private boolean refreshPending;
  private boolean retainingConfig;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once, by
   * onServiceConnected or by refreshAdapter when a service is already connected, and then reset to
   * -1.
   */
  private int autoPlayTrack = -1;
  boolean showingTrackInfo;
  /**
   * URL that differsFromLastBad compares against before a live stream's remote info is fetched; it
   * is saved and restored under the key "LastBad7Html", so both places must keep that exact key.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * Track-info dialog contents: showTrackInfo fills them on the main thread, onPrepareDialog
   * renders them, and onSaveInstanceState and onCreate carry them across recreation. trackInfoItem
   * is non-null only while a fetch is pending, and a restored non-null value reopens the info
   * flow.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  int trackInfoScrollY;

  /**
   * Stays -1 until onCreate asks AppInfo for the default icon; used to look up the app name shown
   * in share text.
   */
  int defaultIconResId = -1;

  /**
   * One Toast reused by showToast, so quick mode changes replace the text already on screen
   * instead of queuing new toasts.
   */
  private Toast toast = null;

  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * The most recent sync task, created on each cache connection; onStop cancels it and drops the
   * reference.
   */
  private CacheSyncTask cacheSyncTask;

  private AudioCacheListener pendingDialogInfo;

  /**
   * Background pass over the playlist that brings cache entries in line with storage and the
   * player. Pinned entries whose file is gone are unpinned; DOWNLOADED entries that are not pinned
   * get pinned if the file exists and are reset to NONE if not; QUEUED remote non-live items
   * restart downloading when the network allows it; stale PLAYING or STREAMING marks on other
   * items become STOPPED; and the current item's entry takes the player's state. The activity
   * field must be set before execute, because doInBackground reads everything through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio163506 activity;

    /**
     * Returns a Boolean telling whether any cache entry was changed, which onPostExecute uses to
     * decide on a redraw.
     */
    @Override
    protected final Object doInBackground(Object[] args) {
      // Set by any pin, unpin or state write during the pass, including a state write that repeats
      // the value the entry already had.
      boolean changed = false;
      // Without a playlist or a bound cache service there is nothing to reconcile, and the task
      // returns false.
      if (activity.playlist == null || activity.audioCacheService == null) {
      } else {
        // Mounted and read-only-mounted both count as available. Otherwise every file check below
        // fails, so in that case pinned entries are unpinned and downloaded ones are reset to
        // NONE.
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          externalStorageAvailable = true;
        }
        // Only gates restarting QUEUED downloads; file checks and state updates run whatever the
        // network allows.
        boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
        if (activity.audioService != null) {
          // True when the service is playing this same list, which is required before any entry is
          // treated as the current item.
          boolean isCurrentPlaylist =
              activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isCurrentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // When the service plays another list, a placeholder item is used; the update at the
            // end of the loop also requires isCurrentPlaylist, so no entry of this list takes on
            // the player's state then.
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            // Checked before each item so that onStop's cancel(true) ends the walk early; updates
            // made to earlier items stay in place.
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrentItem;
              if (currentItem != null
                  && item.url != null
                  && currentItem.url != null) {
                // Both URLs go through AudioItem.normalize and are compared ignoring case, so two
                // URLs that differ only in letter case count as the same item.
                isCurrentItem = AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(currentItem.url));
              } else {
                isCurrentItem = false;
              }
              // Only URLs the cache already holds an entry for are reconciled; for other items
              // only the current-item update further down can run.
              if (activity.audioCacheService.isItemReady(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A pinned entry is kept pinned only while storage is available, the entry names a
                // non-empty file and that file exists under the cache's item path.
                if (cacheItem.pinned) {
                  boolean foundFile =
                      externalStorageAvailable
                          && activity.audioCacheService != null
                          && cacheItem.filename != null
                          && cacheItem.filename.length() > 0
                          && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                  if (!foundFile) {
                    activity.audioCacheService.setItemPinned(url, false);
                    changed = true;
                  }
                } else {
                  // A finished download that was never pinned gets pinned when its file is found
                  // and otherwise falls back to NONE, so the menu offers the download again;
                  // either way the pass reports a change.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean foundFile =
                        externalStorageAvailable
                            && activity.audioCacheService != null
                            && cacheItem.filename != null
                            && cacheItem.filename.length() > 0
                            && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                    if (foundFile) {
                      activity.audioCacheService.setItemPinned(url, true);
                    } else {
                      activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                // Reads the state field of the entry fetched above for this item.
                CacheItem.CacheState cacheState = cacheItem.state;
                // A queued remote non-live item is handed to the cache service again when
                // downloads are allowed, so downloads interrupted earlier resume.
                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLive()) {
                    activity.audioCacheService.download(item.url);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark is kept only on the item the service is playing
                  // from this list; any other item with that mark is set to STOPPED.
                  if (!isCurrentPlaylist || !isCurrentItem) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // For the item the service is on, the entry mirrors the player: STREAMING when
              // playing a stream, PLAYING when playing otherwise, PAUSED when paused.
              if (isCurrentPlaylist
                  && isCurrentItem) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (activity.audioService.isPaused()) {
                    newState = CacheItem.CacheState.PAUSED;
                  } else {
                    // Neither playing nor paused: the entry is left as it is and the change flag
                    // is not set for this item.
                    continue;
                  }
                }
                // This write happens on every pass while the item plays or pauses, so a pass over
                // the current list always reports a change and the list is redrawn.
                activity.audioCacheService.setItemState(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service only the file checks run: no queued download is restarted and
          // no playing state is touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.isItemReady(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (!cacheItem.pinned) {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean foundFile =
                        externalStorageAvailable
                            && activity.audioCacheService != null
                            && cacheItem.filename != null
                            && cacheItem.filename.length() > 0
                            && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                    if (foundFile) {
                      activity.audioCacheService.setItemPinned(url, true);
                    } else {
                      activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                } else {
                  boolean foundFile =
                      externalStorageAvailable
                          && activity.audioCacheService != null
                          && cacheItem.filename != null
                          && cacheItem.filename.length() > 0
                          && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                  if (!foundFile) {
                    activity.audioCacheService.setItemPinned(url, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      // Autoboxed to Boolean; onPostExecute casts it back.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
      Boolean changed = (Boolean) o;
      // A cancelled task, a pass with no changes or a missing list view leaves the adapter alone.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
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
   * Receives the playback service's local broadcasts; every one of them is ignored unless the
   * service is playing this activity's playlist, so another screen's playback never changes these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isCurrentPlaylist()) {
        if ("com.telrovia.CantoCanarioBelga.pajaro.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.STATE");
          intent.getIntExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
            // A new track is starting: its title is shown, the pause button replaces play,
            // blinking stops and the position returns to 0:00.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getTitle());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            }
            // Clears the title unless it already shows the no_track text.
            case Stopped: {
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              // Example: with statusText "Song A" a Stopped broadcast blanks the title; with the
              // no_track text it stays as it is.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            // updateUi reloads duration, position and title from the service and starts the
            // one-second progress updates.
            case Playing: {
              updateUi();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            }
            // A paused track shows the play button and makes the elapsed time blink.
            case Paused: {
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            }
            default:
              break;
          }
          // Redraws the rows after any state broadcast so that row indicators follow the player;
          // recyclerView is assumed to be set, as onCreate does.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          if ("com.telrovia.CantoCanarioBelga.pajaro.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
              // The service's reported position goes to the seek bar and is shown formatted by
              // TimeFormatter.
              int position = intent.getIntExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            }
          } else {
            if ("com.telrovia.CantoCanarioBelga.pajaro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              String text = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.NOW_PLAYING_TEXT");
              // An empty now-playing text shows the no_track string; a non-empty one arriving
              // while the service is stopped is blanked unless the title already reads no_track,
              // matching the Stopped case above.
              if (text == null || text.length() == 0) {
                text = getString(R.string.no_track);
              } else {
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                  }
                }
              }
              setTrackTitle(text);
            } else {
              // TRACK_CHANGED is part of the filter but has no handling; ERROR shows its message
              // in place of the title when one is supplied.
              if (!"com.telrovia.CantoCanarioBelga.pajaro.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.telrovia.CantoCanarioBelga.pajaro.broadcast.ERROR".equals(action)) {
                  String error = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.ERROR_MESSAGE");
                  if (error != null) {
                    setTrackTitle(error);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Receives Audio163506_PlaylistManager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
   * manager's current playlist; PLAYLIST_NOT_LOADED falls back to expanding it from resources; an
   * ERROR whose status is ERROR_EXPANDING hides the spinner; PLAYLIST_SAVED is accepted and
   * ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before this.playlist is replaced: the service gets the new list only if it holds
        // no list or holds one matching the old list, so a service playing another screen's list
        // is left alone.
        boolean needSync;
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          needSync = true;
        } else {
          needSync = false;
        }
        // The modes are read before the swap and copied onto the incoming list, so the stored
        // shuffle and repeat choice survives a reload.
        Playlist.RepeatMode repeatMode = Audio163506.this.getRepeatMode();
        Playlist.PlaylistShuffleMode shuffleMode = Audio163506.this.getShuffleMode();
        Playlist playlist = Audio163506_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio163506.this.playlist = playlist;
          Audio163506.this.playlist.repeatMode = repeatMode;
          Audio163506.this.playlist.shuffleMode = shuffleMode;
          // Carries the service's current index and playback state onto the new list and hands it
          // to the service when the lists match; see syncPlaylistToService.
          Audio163506.this.syncPlaylistToService(Audio163506.this.playlist);
          Audio163506.this.refreshAdapter();
          updateShuffleIndicator(Audio163506.this.getShuffleMode());
          updateRepeatIndicator(Audio163506.this.getRepeatMode());
          // A freshly loaded list is saved back at once; the expanded branch below does not do
          // this, because the expand request already asks the manager to save after expanding.
          Audio163506.this.savePlaylist();
          // The service's index field is set to 0 right after any list is handed over, the same
          // order used everywhere else in this class.
          if (needSync) {
            Audio163506.this.audioService.setPlaylist(Audio163506.this.playlist);
            Audio163506.this.audioService.trackIndex = 0;
          }
          Audio163506.this.updateUi();
          // A paused player resumes blinking after the redraw, which updateUi does not do on its
          // own.
          if (audioService != null && isCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else {
        // No saved list could be loaded, so the list is rebuilt from the resource arrays and the
        // result comes back as PLAYLIST_EXPANDED or ERROR.
        if ("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          Audio163506.this.expandPlaylist();
        } else {
          if ("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean needSync;
            if (audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
              needSync = true;
            } else {
              needSync = false;
            }
            Playlist.RepeatMode repeatMode = Audio163506.this.getRepeatMode();
            Playlist.PlaylistShuffleMode shuffleMode = Audio163506.this.getShuffleMode();
            Playlist playlist = Audio163506_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
              Audio163506.this.playlist = playlist;
              Audio163506.this.playlist.repeatMode = repeatMode;
              Audio163506.this.playlist.shuffleMode = shuffleMode;
              Audio163506.this.syncPlaylistToService(Audio163506.this.playlist);
              Audio163506.this.refreshAdapter();
              updateShuffleIndicator(Audio163506.this.getShuffleMode());
              updateRepeatIndicator(Audio163506.this.getRepeatMode());
              if (needSync) {
                Audio163506.this.audioService.setPlaylist(Audio163506.this.playlist);
                Audio163506.this.audioService.trackIndex = 0;
              }
            }
            // The spinner is hidden even when the manager delivered no playlist.
            hideRefreshSpinner();
          } else {
            if (!"com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
              if ("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                  // LoadStatus.valueOf throws for a STATUS string that is not one of its names; a
                  // missing status skips the whole branch.
                  LoadStatus state = LoadStatus.valueOf(stateString);
                  switch (state) {
                    case ERROR_EXPANDING: {
                      hideRefreshSpinner();
                      break;
                    }
                    default:
                      break;
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's two result actions; onReceive recognises both
   * and takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else {
        if ("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }
  }

  /**
   * Binding callback for AudioService. On connect it stores the service, redraws the controls,
   * reconciles playlists in one of three ways, then consumes any pending autoplay or refresh
   * request, and finally repaints the shuffle and repeat indicators.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder hands over a reference to the service, and the activity uses the service object
      // directly from here on.
      Audio163506.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      Audio163506.this.serviceBound = true;
      Audio163506.this.updateUi();
      if (audioService != null && isCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // If the service holds a non-empty list matching this one, the activity switches to the
      // service's own instance so index and state are shared and the adapter shows that instance;
      // if the service has no list or an empty one, it is given this one; a non-matching list is
      // left playing.
      if (playlist != null && audioService != null) {
        Playlist list = audioService.getPlaylist();
        if (list != null && list.size() != 0) {
          if (playlist.matches(list)) {
            playlist = list;
            audioService.trackIndex = 0;
            audioService.setPendingStart(false);
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(list);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setPendingStart(false);
        }
        // An autoplay index from the launching intent takes precedence over a pending refresh;
        // both flags are cleared so neither runs twice. Nothing happens here without a playlist.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else {
          if (refreshPending) {
            Audio163506.this.playTrackAt(0);
            refreshPending = false;
          }
        }
      }
      updateShuffleIndicator(Audio163506.this.getShuffleMode());
      updateRepeatIndicator(Audio163506.this.getRepeatMode());
    }

    // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Binding callback for AudioCacheService: it makes the shared cache file the active one, starts
   * a merge of this screen's own cache file into it if needed, then starts a CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      // The name is a constant, so the length test always passes.
      String sharedCacheFilename = "audio_cache.dat";
      if (sharedCacheFilename.length() > 0) {
        // With no cache loaded the shared file is switched in directly; with a different file
        // loaded but no current name it is switched in with the flag set to true; with another
        // named file loaded, that cache is registered and saved under its own name before the
        // switch.
        if (audioCacheService.cache == null) {
          audioCacheService.switchCache(sharedCacheFilename, false);
        } else {
          if (!sharedCacheFilename.equals(audioCacheService.currentFilename)) {
            String currentFilename = audioCacheService.currentFilename;
            if (currentFilename == null || currentFilename.length() <= 0) {
              audioCacheService.switchCache(sharedCacheFilename, true);
            } else {
              AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.cache);
              audioCacheService.saveCache(audioCacheService.currentFilename);
              audioCacheService.switchCache(sharedCacheFilename, false);
            }
          }
        }
      }
      // The merge runs only if this file has not been loaded into the service yet and is not the
      // active cache file; the AudioCacheLoader command carries the merge-and-delete flag.
      String activityCacheFilename = "Audio163506_cache.dat";
      if (activityCacheFilename.length() > 0
          && !AudioCacheService.wasLoaded(audioCacheService, activityCacheFilename)
          && !activityCacheFilename.equals(audioCacheService.currentFilename)) {
        // merge the activity's own cache file into the shared one
        Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
        loadIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", activityCacheFilename);
        loadIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.MERGE_AND_DELETE", true);
        audioCacheService.startService(loadIntent);
      }
      // reconcile the cache entries with the files and the player now that the cache is here
      cacheSyncTask = new CacheSyncTask();
      // Must be set before execute, since doInBackground reads the playlist and both services
      // through it. onStop cancels this task.
      cacheSyncTask.activity = Audio163506.this;
      cacheSyncTask.execute();
    }

    // Clears the bound flag so the next onStart binds again; audioCacheService itself keeps its
    // last reference.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      pendingDialogInfo = null;
    }
  };

  /**
   * Tick runnable for BlinkTimer: each run applies blinkVisible to the elapsed-time label and then
   * flips it, and does nothing before that label has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Runs on the seek bar's message queue: it shows the service's position and re-posts itself
   * every 1000 ms only while the service reports playing, so the chain ends on its own at pause or
   * stop, or once onStop has set seekBar to null.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int currentPosition = audioService.getPosition();
        // A position of -1 means the service has none; the label then shows 0:00.
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        } else {
          seekBar.setProgress(currentPosition);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Applies the accent color to the transport buttons, title and time labels, and the tint color
   * to the shuffle and repeat indicators. A swatch of -1 means none was supplied: the toolbar
   * theme's primary color becomes the accent if a toolbar theme is set, otherwise the accent keeps
   * its previous value.
   */
  private void applyToolbarColors(int swatchColor) {
    // Only accentColor is read after this branch; the reassigned local is not used further.
    if (swatchColor == -1) {
      int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        swatchColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemeValues(this, toolbarTheme));
        accentColor = swatchColor;
      }
    } else {
      accentColor = swatchColor;
    }
    // The tint defaults to the accent, and a toolbar theme can derive its own tint from that
    // accent.
    tintColor = accentColor;
    int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeAttrs.getTintColor(ThemeAttrs.getThemeValues(this, toolbarTheme), accentColor);
    }
    // Every view is looked up again here and skipped when missing, because this runs both from
    // onCreate and later from onToolbarSwatchReady.
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
  }

  /**
   * Negative indexes are ignored; any other index becomes the list's current item and is sent to
   * the service by playTrackAt.
   */
  @Override
  public final void onTrackClick(int index) {
    if (index >= 0) {
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the context menu for one track. Each entry uses an action constant as group id and the
   * track index as item id, which onContextItemSelected reads back. Pause, stop and rewind appear
   * only for the current track of the list the service is playing, and the download entries only
   * for remote non-live items.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(AUDIO_CONTEXT_MENU_TYPE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry additionally needs the device to report a phone type.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(AUDIO_CONTEXT_MENU_TYPE_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(AUDIO_CONTEXT_MENU_TYPE_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(AUDIO_CONTEXT_MENU_TYPE_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(AUDIO_CONTEXT_MENU_TYPE_SHARE, index, 0, R.string.audio_context_menu_share);
      }
      // The playback and download entries, where onContextItemSelected can act on them.
      menu.add(AUDIO_CONTEXT_MENU_TYPE_PLAY, index, 0, R.string.audio_context_menu_play);
      // playlist is non-null here because of the guard at the top of the method.
      if (isCurrentPlaylist() && playlist.isCurrentIndex(index)) {
        menu.add(AUDIO_CONTEXT_MENU_TYPE_PAUSE, index, 0, R.string.audio_context_menu_pause);
        menu.add(AUDIO_CONTEXT_MENU_TYPE_STOP, index, 0, R.string.audio_context_menu_stop);
        menu.add(AUDIO_CONTEXT_MENU_TYPE_REWIND, index, 0, R.string.audio_context_menu_rewind);
      }
      // Remote non-live items get exactly one group: play-local and delete when cached, cancel
      // when a download is pending, otherwise download and download-and-play. Without a bound
      // cache service the last group is always chosen.
      if (item != null && item.isRemote() && !item.type.isLive()) {
        if (audioCacheService != null && audioCacheService.isCached(item.url)) {
          menu.add(AUDIO_CONTEXT_MENU_TYPE_PLAY_LOCAL, index, 0, R.string.audio_context_menu_play_local);
          menu.add(AUDIO_CONTEXT_MENU_TYPE_DELETE_FILE, index, 0, R.string.audio_context_menu_delete_file);
        } else if (audioCacheService != null && audioCacheService.isPendingDownload(item.url)) {
          menu.add(AUDIO_CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
        } else {
          menu.add(AUDIO_CONTEXT_MENU_TYPE_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
          menu.add(AUDIO_CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
        }
      }
    }
  }

  ////////////////////////////// Activity methods ////////////////////////////

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the current modes: only SEQUENTIAL checks shuffle off,
    // any other shuffle mode checks shuffle on, and a repeat mode that is neither ONE_TRACK nor
    // ALL_TRACKS checks repeat off.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu submenu = shuffleModeItem.getSubMenu();
      if (submenu != null) {
        Playlist.PlaylistShuffleMode mode = getShuffleMode();
        int id = R.id.shuffle_mode_on;
        if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        }
        MenuItem item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu submenu = repeatModeItem.getSubMenu();
      if (submenu != null) {
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio163506_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A toolbar swatch of -1 leaves the controls background unchanged; the accent swatch goes to
   * applyToolbarColors, which treats -1 as "use the theme".
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(accentSwatch);
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, reads the autoplay
   * extra and then obtains a playlist. If the manager is not already loading, an expandable list
   * is loaded from its saved file and a fixed list is built at once from resources; if it is
   * loading, only the flags and the spinner are restored and the manager's broadcast will deliver
   * the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio163506_activity_title);
    // The controls live in a ViewStub; with no inflated id set, the inflated layout keeps its own
    // id, and a failed inflate hides the stub.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View child = musicControls.inflate();
      if (child == null) {
        musicControls.setVisibility(View.GONE);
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
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setOnClickListener(this);
    }
    ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list view is required: later code calls recyclerView.getAdapter() without a null check
    // and relies on this assignment.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultIconResId == -1) {
      defaultIconResId = AppInfo.getDefaultIconResId(this);
    }
    // The local flag also turns true when a track-info fetch was pending at save time, because the
    // saved trackInfoItem reopens that flow.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // These keys must match the ones written in onSaveInstanceState; missing keys give null
      // strings, false flags and a scroll of 0.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      String statusText = savedInstanceState.getString("StatusText");
      this.statusText = statusText;
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent; any other value is played once a service and list are
      // available.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPending = false;
    // If the manager is already loading, starting another load is skipped; its broadcast will
    // bring the list to the receiver.
    if (!Audio163506_PlaylistManager.isLoading(this)) {
      boolean isExpandable = Playlist.isExpandable(this);
      playlistExpandable = isExpandable;
      if (isExpandable) {
        refreshNeeded = true;
        // Normally a saved list up to 86,400,000 ms (24 hours) old is accepted; when a track-info
        // dialog is being restored the max age passed is 0.
        long maxAge =
            !this.showingTrackInfo && !showingTrackInfo
                ? 86400000L
                : 0L;
        loadPlaylist(maxAge);
      } else {
        // Builds the list directly from four parallel resource arrays, one AudioItem per index. If
        // any array is missing or the lengths differ, items stays null and the list is still built
        // with that null item list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio163506/playlist_0";
        builder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;
        Resources resources = getResources();
        String[] trackFiles = resources.getStringArray(R.array.Audio163506_track_files);
        String[] trackTitles = resources.getStringArray(R.array.Audio163506_track_titles);
        String[] trackDescriptions = resources.getStringArray(R.array.Audio163506_track_descriptions);
        String[] trackTypes = resources.getStringArray(R.array.Audio163506_track_types);
        builder.items = null;
        builder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;
        fillItems:
        {
          if (trackFiles != null
              && trackTitles != null
              && trackDescriptions != null
              && trackTypes != null
              && trackFiles.length == trackTitles.length
              && trackFiles.length == trackDescriptions.length
              && trackFiles.length == trackTypes.length) {
            builder.items = new ArrayList<>(trackFiles.length);
            int length = trackFiles.length;
            for (int i = 0; i < length; i++) {
              if (builder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                break fillItems;
              }
              String trackFile = trackFiles[i];
              // valueOf throws if a track-type string is not an AudioItemType name.
              AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
              AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
              itemBuilder.url = trackFile;
              itemBuilder.title = trackTitles[i];
              itemBuilder.description = trackDescriptions[i];
              itemBuilder.type = type;
              AudioItem item = itemBuilder.build();
              builder.items.add(item);
            }
          }
          // The creation time is stamped and the builder marked finished whether or not items were
          // filled.
          builder.createdAt = System.currentTimeMillis();
          builder.state = Playlist.PlaylistBuilder.BuilderState.FINISHED;
        }
        // The list's modes come from getShuffleMode and getRepeatMode, which prefer the stored
        // preferences.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // On a fresh launch while the manager is busy, the expandable flag is computed here; after
      // recreation it came from the saved state.
      if (savedInstanceState == null) {
        boolean isExpandable = Playlist.isExpandable(this);
        playlistExpandable = isExpandable;
        refreshNeeded = isExpandable;
      }
      if (Audio163506_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    // The ad container is filled on creation and again in onDelayedAdLoad.
    AdLoader.load(this, adContainer);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyToolbarColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adContainer);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml. Example: with lastBadHtml "x", the
   * URL "y" gives true and remote info is fetched; a null URL gives false and the dialog opens
   * with empty stream stats.
   */
  private boolean differsFromLastBad(String url) {
    boolean differs = false;
    if (url != null && !url.equals(this.lastBadHtml)) {
      differs = true;
    }
    return differs;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Saves everything onCreate restores, under the same keys. The info scroll offset is read from
   * the dialog's scroll view only while the dialog is showing; otherwise the key is left out and
   * restores as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * For expandable lists, refreshes the ad and acts on the manager's last stored status: EXPANDED
   * triggers a new expand, SAVED reloads the file with a 24-hour max age, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      LoadStatus status = Audio163506_PlaylistManager.readStatus(this);
      if (status == LoadStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == LoadStatus.SAVED) {
          loadPlaylist(86400000L);
        }
      }
    }
  }

  /**
   * Binds the playback service at most once per start cycle, binds the cache service, and
   * registers the three local receivers once each; onStop nulls them, so each start registers them
   * again. updateUi runs before any connection arrives and usually shows the idle state until
   * onServiceConnected redraws.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBindRequested keeps a second onStart, or a start that comes before the connection
    // arrives, from binding twice.
    if (!serviceBound) {
      if (!serviceBindRequested) {
        serviceBindRequested = true;
        // An explicit intent with the START action; the service is created automatically by the
        // bind.
        Intent startIntent = new Intent(
            "com.telrovia.CantoCanarioBelga.pajaro.audio.action.START",
            null,
            this,
            AudioService.class);
        startIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PLAYER_TYPE", 0);
        bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
      }
    }
    // The cache service is bound whenever the flag is false, and onStop always clears that flag
    // after unbinding.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telrovia.CantoCanarioBelga.pajaro.broadcast.STATE_CHANGED");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.broadcast.POSITION_CHANGED");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.broadcast.TRACK_CHANGED");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.broadcast.ERROR");
      // The DEFAULT category is added to every filter.
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateUi();
  }

  /**
   * Stores the list scroll position and current track so restoreScroll can return to them.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScroll();
    retainingConfig = false;
  }

  /**
   * Sets retainingConfig, which onPause clears again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, stops the cache
   * sync, releases both services and the receivers, and drops cached views so the next updateUi
   * looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio163506_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // Cancelling with interrupt stops the sync loop at its next isCancelled check and suppresses
    // its redraw.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // onStart bound it, whether or not its connection has arrived.
    unbindService(cacheConnection);
    cacheServiceBound = false;
    // Unbinding whenever a bind was asked for, even if its connection has not arrived or was lost.
    // Clearing serviceBindRequested lets the next onStart bind again.
    if (serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // With seekBar null, a pending progressUpdater run does nothing and its chain of posts ends.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * Cancels any pending track-info fetch; audioService is cleared only here, not when the service
   * disconnects.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  ///////////////////////////// OnClickListeners /////////////////////////////
  @Override
  public void onClick(View v) {
    // Dispatches by view id: play, pause and stop go to the service as commands; prev and next go
    // to the service only when it plays this list; the two indicators cycle the modes.
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        // Play hands the activity's list to the service and starts it at the list's current index,
        // or at 0 when there is no list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          int startIndex = 0;
          String audioAction = audioService.getPlayAction();
          Intent playIntent = new Intent(
              audioAction,
              null,
              this,
              audioService.getClass());
          if (playlist != null) {
            startIndex = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TRACK_INDEX", startIndex);
          playIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else {
        if (id == R.id.pause) {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        } else {
          if (id == R.id.stop) {
            if (audioService != null) {
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          } else {
            // When the service plays this list the command goes to it (isCurrentPlaylist implies
            // the service is bound); otherwise only the list's own cursor moves and the rows
            // redraw, without starting playback.
            if (id == R.id.prev) {
              if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
              } else {
                if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
              }
            } else {
              if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
                } else {
                  if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                }
              } else {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                if (id == R.id.indicator_shuffle) {
                  Playlist.PlaylistShuffleMode mode = getShuffleMode();
                  if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, message);
                  } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, message);
                  }
                } else {
                  // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                  // mode.
                  if (id == R.id.indicator_repeat) {
                    String message = null;
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                      case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                      case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                      case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                      default:
                        break;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  ///////////////////////////// Android callbacks/overrides /////////////////////////////
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index set in onCreateTrackMenu; -1 and unknown groups go to the
    // base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    AudioItem contextItem;
    Intent serviceIntent = null;
    boolean trackEvent = false;
    // Cases that need no bound service build serviceIntent and leave it to be started after the
    // switch; cases that play set trackEvent.
    switch (item.getGroupId()) {
      case AUDIO_CONTEXT_MENU_TYPE_TRACK_INFO:
        if (playlist != null) {
          contextItem = playlist.getItem(position);
          if (contextItem != null) {
            trackInfoItem = contextItem;
            // Showing the progress dialog starts the fetch, because onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO reads trackInfoItem and launches the task.
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_SET_AS_RINGTONE:
        // Sound actions first need the write-settings permission (API 23 and up), then storage
        // permission, and only then reach setAsSound.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSet(AUDIO_CONTEXT_MENU_TYPE_SET_AS_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_TYPE_SET_AS_RINGTONE, position);
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_SET_AS_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSet(AUDIO_CONTEXT_MENU_TYPE_SET_AS_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_TYPE_SET_AS_NOTIFICATION, position);
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_SET_AS_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSet(AUDIO_CONTEXT_MENU_TYPE_SET_AS_ALARM, position);
          } else {
            requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_TYPE_SET_AS_ALARM, position);
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_SHARE:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            contextItem = playlist.getItem(position);
            if (contextItem != null) {
              // Uses the same "Title (artist, album, year) url" label as the share menu action,
              // wrapped in the listening_to text.
              String title = formatTrackLabel(contextItem);
              if (title.length() == 0) {
                title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconResId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
      // Download-and-play: builds a play command for the service and wraps it in a PendingIntent
      // that the cache fires once the file is ready. The command carries the track index, playlist
      // id, manager action prefix, title and a PendingIntent to reload the saved playlist file.
      case AUDIO_CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          contextItem = playlist.getItem(position);
          if (contextItem != null && contextItem.isRemote() && !contextItem.type.isLive()) {
            // A fresh request code for each PendingIntent keeps them from being matched to, and
            // replaced by, earlier ones for the same service.
            int requestToken = RequestCodes.next();
            Playlist p = playlist;
            String description = contextItem.title;
            Intent playIntent = new Intent(
                "com.telrovia.CantoCanarioBelga.pajaro.audio.action.PLAY",
                null,
                this,
                AudioService.class);
            playIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PLAYER_TYPE", 0);
            if (p != null) {
              playIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PLAYLIST_ID", p.playlistId);
            }
            playIntent.putExtra(
                "com.telrovia.CantoCanarioBelga.pajaro.extra.PLAYLIST_MANAGER_PREFIX",
                Audio163506_PlaylistManager.getActionPrefix());
            if (description != null && !description.isEmpty()) {
              playIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TITLE", description);
            }
            Intent loadIntent = Audio163506_PlaylistManager.createLoadIntent(this, "Audio163506_playlist.json");
            playIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestToken, playIntent, 0);
            if (pendingIntent != null) {
              // With a bound cache service the download starts directly; otherwise a DOWNLOAD
              // command with the autoplay extras is sent, which also starts the cache service.
              if (audioCacheService != null) {
                audioCacheService.downloadFile(contextItem.url, false, true, pendingIntent);
              } else {
                Intent cacheIntent = new Intent(
                    "com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                cacheIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", contextItem.url);
                cacheIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              trackEvent = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_DOWNLOAD:
        if (playlist != null) {
          contextItem = playlist.getItem(position);
          if (contextItem != null
              && contextItem.isRemote()
              && !contextItem.type.isLive()) {
            // Without a bound cache service, a DOWNLOAD command without autoplay is prepared and
            // sent after the switch.
            if (audioCacheService == null) {
              serviceIntent = new Intent(
                  "com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", contextItem.url);
              serviceIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY", false);
            } else {
              audioCacheService.download(contextItem.url);
            }
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD:
        if (playlist != null
            && audioCacheService != null) {
          contextItem = playlist.getItem(position);
          if (contextItem != null) {
            AudioCacheService service = audioCacheService;
            String uri = contextItem.url;
            // Only queued or downloading entries can be cancelled; the cancel goes to
            // FileDownloader with the URL, the current time and the active cache file name.
            if (service.cache != null && uri != null && uri.length() > 0) {
              CacheItem.CacheState state = service.cache.getState(uri);
              if (state == CacheItem.CacheState.QUEUED
                  || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                    "com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.action.CANCEL",
                    null,
                    service.getApplicationContext(),
                    FileDownloader.class);
                cancelIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                service.startService(cancelIntent);
              }
            }
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_PLAY:
      case AUDIO_CONTEXT_MENU_TYPE_PLAY_LOCAL:
        // Both play entries take the same path; whether a cached file is used is up to the
        // service.
        playTrackAt(position);
        trackEvent = true;
        break;
      case AUDIO_CONTEXT_MENU_TYPE_PAUSE:
        // Checked again because the menu can be stale: the command is sent only if this track is
        // still current in the list the service plays.
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.trackIndex = 0;
          audioService.setPendingStart(false);
          serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_STOP:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.trackIndex = 0;
          audioService.setPendingStart(false);
          serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_REWIND:
        // Rewind on the current track seeks to 0 and resets the track's cache priority; on any
        // other track it only resets the priority, and that needs a bound cache service.
        if (audioService != null && playlist != null) {
          boolean updateNeeded = false;
          if (playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.trackIndex = 0;
            audioService.setPendingStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemPriority(playlist.getItemUri(position), 0);
            }
            updateNeeded = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemPriority(playlist.getItemUri(position), 0);
              updateNeeded = true;
            }
          }
          if (updateNeeded) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_DELETE_FILE:
        if (playlist != null) {
          contextItem = playlist.getItem(position);
          if (contextItem != null) {
            if (audioCacheService == null) {
              serviceIntent = new Intent(
                  "com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", contextItem.url);
            } else {
              audioCacheService.deleteFile(contextItem.url);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Commands prepared by the cases above for a cache service that is not bound, or for pause and
    // stop, are started here.
    if (serviceIntent != null) {
      startService(serviceIntent);
    }
    if (trackEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  /**
   * Builds a managed dialog the first time its id is shown. The info view is kept in trackInfoView
   * so onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        // Closing the info dialog by OK or by cancelling clears showingTrackInfo, so it is not
        // reopened after recreation.
        DialogInterface.OnClickListener okButtonHandler = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, okButtonHandler);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        result = builder.create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog aborts the fetch and removes the dialog so it is rebuilt
        // next time; with no task running the cancel has no further effect.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        result = dialog;
        break;
      }
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  /**
   * Fills the info dialog from the trackInfo fields on every showing, or starts the fetch when the
   * progress dialog is shown. The fetch callbacks later call showTrackInfo, which replaces the
   * progress dialog with the info dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Each of artist, album, year, stream statistics and description shows its heading,
      // separator and text only when the value is non-empty and hides all three otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title = null;
          // An empty title shows the track_has_no_title string instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a post so it runs after the new text has been
            // laid out; it is restored only when a description is shown.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else {
      if (id == DIALOG_GETTING_TRACK_INFO) {
        AudioItem item = trackInfoItem;
        if (item != null) {
          // Live streams get remote stream stats unless the URL equals lastBadHtml, in which case
          // the dialog opens with empty stats and no request; other items read tags from a bundled
          // asset or a local file.
          if (item.type.isLive()) {
            if (differsFromLastBad(item.url)) {
              trackInfoItem = item;
              RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
              RemoteInfoTask task = new RemoteInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.url });
            } else {
              showTrackInfo(item, StreamStats.empty());
            }
          } else {
            trackInfoItem = item;
            TrackInfoCallback callback = new TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String filename = item.url;
                String folder = playlist.folder;
                // Assets are looked up under the playlist's folder: folder "tracks" and URL
                // "a.mp3" open "tracks/a.mp3". This path reads playlist.folder without a null
                // check on playlist.
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
              } catch (IOException e) {
                // If the asset cannot be opened as a file descriptor, the fetch state is cleared
                // and an error runnable is posted instead of a result.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoErrorRunnable(this, item));
                }
              }
            } else {
              LocalInfoTask task = new LocalInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.url });
            }
          }
        } else {
          // No item to describe: a runnable reporting that is posted to the handler.
          if (handler != null) {
            handler.post(new NoTrackInfoRunnable(this));
          }
        }
      }
    }
  }

  /**
   * Share shows as an action when there is room or is removed; the refresh item stays only for
   * expandable lists, and a spinner requested before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionVisible) {
      MenuItem shareActionItem = menu.findItem(R.id.share);
      if (shareActionItem != null) {
        shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareActionItem != null) {
          shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    boolean result;
    if (refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Calls a base-class overload that also takes the inflater and a flag.
    result = super.onCreateOptionsMenu(inflater, menu, false);
    return result;
  }

  /**
   * Shuffle items leave handled false, so the base class sees them too; repeat items count as
   * handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      // Always just shows a toast saying there is no current track.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // Share text: when the service has a track, "listening to" plus its title unless it is the
      // no_track text, followed by the item URL if the item has a link; otherwise the list's
      // current item label; otherwise the app name.
      case R.id.share: {
        String label = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              label = getString(R.string.listening_to, title);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasLink()) {
            if (label.length() > 0) {
              label += " ";
            }
            String link = currentItem.url;
            label += link;
          }
        } else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              AudioItem currentItem = playlist.getCurrentItem();
              label = formatTrackLabel(currentItem);
            }
          }
        }
        if (label.length() == 0) {
          label = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, label);
        startActivity(intent);
        handled = true;
        break;
      }
      // Stop counts as handled even when no service is bound.
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      // Refresh saves the scroll position first, then rebuilds the list through the manager, which
      // shows the spinner.
      case R.id.refresh: {
        saveScroll();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      default:
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50: returning from the write-settings screen
    if (requestCode == 50) {
      // Coming back from the settings screen, a granted permission resumes the parked request at
      // the storage-permission step; a denied one drops it.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The request code names the sound type, and the track comes from pendingTrackIndex. The parked
   * request is cleared in every case, including codes handled by the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case AUDIO_CONTEXT_MENU_TYPE_SET_AS_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_SET_AS_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_SET_AS_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  ///////////////////////////// Helper methods /////////////////////////////

  private void checkPermissionAndSet(int requestCode, int trackIndex) {
    // Parks the request before asking, because the answer arrives through a dialog or
    // onRequestPermissionsResult. With storage permission already granted, the sound is set at
    // once and the parked request is cleared.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      boolean shown = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // When the platform says a rationale should be shown, a confirm dialog explains first; OK
      // requests the permission and any other outcome drops the parked request.
      if (shown) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                    Audio163506.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, confirmClickListener, cancelListener);
      } else {
        // The sound-type constant doubles as the permission request code so
        // onRequestPermissionsResult knows which sound to set.
        ActivityCompat.requestPermissions(
            Audio163506.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      switch (requestCode) {
        case AUDIO_CONTEXT_MENU_TYPE_SET_AS_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case AUDIO_CONTEXT_MENU_TYPE_SET_AS_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case AUDIO_CONTEXT_MENU_TYPE_SET_AS_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Parks the request, then asks for confirmation before opening the system write-settings screen
   * for this package; the result returns to onActivityResult with code 50, and declining clears
   * the parked request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.telrovia.CantoCanarioBelga.pajaro"));
                startActivityForResult(intent, 50);
                break;
              }
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * True only when both the service and the list exist and the list matches the service's list.
   */
  private boolean isCurrentPlaylist() {
    boolean result = false;
    if (audioService != null && playlist != null) {
      result = playlist.matches(audioService.getPlaylist());
    }
    return result;
  }

  /**
   * The stored preference wins. loadShuffleMode returns null only when no preferences object is
   * available, and only then does the list's mode or the service's mode apply, with SEQUENTIAL
   * last.
   */
  private Playlist.PlaylistShuffleMode getShuffleMode() {
    Playlist.PlaylistShuffleMode result = loadShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          result = audioService.getShuffleMode();
        } else {
          result = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }
      }
    }
    return result;
  }

  /**
   * Sets the mode on the activity's list and on the service's list, reshuffling on SHUFFLE, then
   * repaints the indicator, stores the mode and shows the message if one is given.
   */
  private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    // The service's list is handled separately because it can be another instance than the
    // activity's.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
        boolean shuffleOrderCopied = false;
        // The order is copied only when the sizes agree or the service list is empty. Example: a
        // 5-entry order goes to a 5-item service list, while a 4-item service list is shuffled on
        // its own.
        if (playlist != null
            && playlist.shuffleOrder != null
            && (servicePlaylist.items == null
                || servicePlaylist.items.size() == 0
                || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
          // reuse the list's order so the player follows the same shuffle
          servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
          shuffleOrderCopied = true;
        }
        if (!shuffleOrderCopied) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    // commit writes the preference synchronously, so the value is on disk before the toast
    // appears.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * valueOf throws if the stored string is not a PlaylistShuffleMode name; a missing key gives
   * SEQUENTIAL.
   */
  private Playlist.PlaylistShuffleMode loadShuffleMode() {
    Playlist.PlaylistShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      result = Playlist.PlaylistShuffleMode.valueOf(prefs.getString(
          "PLAYLIST_MODE",
          Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
    }
    return result;
  }

  /**
   * Same precedence as getShuffleMode: the stored preference, then the list, then the service,
   * then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = loadRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else {
        if (audioService != null) {
          result = audioService.getRepeatMode();
        } else {
          result = Playlist.RepeatMode.OFF;
        }
      }
    }
    return result;
  }

  /**
   * Applies the mode to the service and the list, repaints the indicator, stores it under
   * REPEAT_MODE and shows the message if one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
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
   * A missing key gives OFF; an unknown stored name makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      result = Playlist.RepeatMode.valueOf(prefs.getString(
          "REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }
    return result;
  }

  /**
   * SEQUENTIAL shows the plain icon in the tint color; SHUFFLE keeps the current icon and uses the
   * accent color to mark it as on.
   */
  private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF uses the plain icon in the tint color, ONE_TRACK uses the repeat-one icon in the accent
   * color, and ALL_TRACKS uses the plain icon in the accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Before API 23 there is no separate write-settings permission, so this returns true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Sends the chosen track to SetRingtoneService with its folder and the RingtoneManager type. It
   * refuses, with a toast, when storage is not mounted, the list or item is missing, the item is a
   * live stream, or a ringtone is asked for on a device without telephony.
   */
  private void setAsSound(int index, int type) {
    // Requires the exact "mounted" state; read-only storage is refused here.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem targetItem = null;
        if (playlist.isValidIndex(index)) {
          targetItem = playlist.getItem(index);
        }
        if (targetItem != null) {
          if (targetItem.type.isLive()) {
            String typeLabel = getSetTypeLabel(type);
            Toast.makeText(this,
                getString(
                    R.string.unable_to_set_live_stream,
                    typeLabel),
                Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent
                  .putExtra(
                      "com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.AUDIO_ITEM",
                      targetItem)
                  .putExtra(
                      "com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.AUDIO_FOLDER",
                      playlist.folder)
                  .putExtra(
                      "com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.RINGTONE_TYPE",
                      type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeLabel = getSetTypeLabel(type);
      String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used in this class are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getSetTypeLabel(int type) {
    String result = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing the
   * dialog without a button goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
   * scroll position. With a connected service it consumes a pending autoplay index or a pending
   * refresh, but starts playback only when the service is active, or paused on a different list.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
      } else {
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      restoreScroll();
      if (playlist != null && audioService != null) {
        // The autoplay index is cleared whether or not playback started here; without a connected
        // service it is kept for onServiceConnected.
        if (autoPlayTrack >= 0) {
          boolean matches = playlist.matches(audioService.getPlaylist());
          if (audioService.isActive()
              || audioService.isPaused() && !matches) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else {
          // Without a pending refresh the method returns here and leaves the flag unchanged.
          if (!refreshPending) {
            return;
          }
          boolean matches = playlist.matches(audioService.getPlaylist());
          if (audioService.isActive()
              || audioService.isPaused() && !matches) {
            playTrackAt(0);
          }
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Scrolls to the index saved by saveScroll in this screen's own preferences, or to 0 if none was
   * saved.
   */
  private void restoreScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
   * list's playback state name and current index.
   */
  private void saveScroll() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Mode preferences are kept in a separate named file, not in the per-screen preferences used for
   * scrolling.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.telrovia.CantoCanarioBelga.pajaro.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The running flag keeps repeated calls from queuing more tick runnables; the first tick comes
   * after one interval.
   */
  private void startBlinking() {
    if (blinkTimer != null) {
      BlinkTimer timer = blinkTimer;
      if (!timer.running) {
        timer.handler.postDelayed(timer.runnable, timer.interval);
        timer.running = true;
      }
    }
  }

  /**
   * Stops the timer and leaves the elapsed time visible; it does nothing before the label has been
   * looked up.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Moves the list's cursor, looks up the item through the adapter, hands the list to the service
   * and sends a play command with the index. Nothing is sent when the adapter, the item or the
   * service is missing.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setPendingStart(false);
      String audioAction = audioService.getPlayAction();
      Intent intent = new Intent(
          audioAction,
          null,
          this,
          audioService.getClass());
      intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Cleared so that setTrackTitle looks the title view up again before writing.
      trackTitleView = null;
      // If the connection was lost, the same play intent is used to bind again, and
      // onServiceConnected redraws; otherwise updateUi redraws at once.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(
            intent,
            audioConnection,
            Context.BIND_AUTO_CREATE);
      } else {
        updateUi();
      }
    }
  }

  /**
   * Publishes an empty playlist carrying this screen's id, modes and owner as the manager's
   * current list, then asks the manager to expand it from the four resource arrays and save the
   * result to the json file. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio163506_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio163506/playlist_0";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio163506_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163506_track_files);
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163506_track_titles);
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163506_track_descriptions);
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163506_track_types);
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.FILENAME", "Audio163506_playlist.json");
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  private void showRefreshSpinner() {
    boolean pending;
    // Without the refresh menu item, the request is remembered in progressPending, and
    // onCreateOptionsMenu shows the spinner once the menu exists.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
      pending = false;
    } else {
      // the menu is not ready yet; show the spinner once it is
      pending = true;
    }
    progressPending = pending;
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressPending = false;
  }

  /**
   * The manager takes the list from its static current-playlist slot, so the slot is filled before
   * the SAVE command starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.action.SAVE",
        null,
        this,
        Audio163506_PlaylistManager.class);
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.FILENAME", "Audio163506_playlist.json");
    Audio163506_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing and the service is playing
   * this list.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean show = isPlaying && isCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Empty or null messages show nothing.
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
   * Returns "audio_event".
   */
  private static String getEventName() {
    return ("Audio").toLowerCase() + "_event";
  }

  /**
   * Called by the info callbacks when a fetch finishes; clears the fetch state at once and posts
   * the dialog work to the main thread through the handler. There the progress dialog is removed
   * and the info fields are filled.
   */
  void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          String shoutcast = "";
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // StreamStats.empty() is compared by identity; that instance means there are no stats to
          // show.
          if (streamStats != null && streamStats != StreamStats.empty()) {
            String nl = System.getProperty("line.separator");
            // A non-empty server name follows the title after two line separators, for example
            // "Radio" and "Main" give "Radio", a blank line and "Main".
            if (streamStats.getServerName().length() > 0) {
              trackInfoTitle = item.title + nl + nl + streamStats.getServerName();
            } else {
              trackInfoTitle = item.title;
            }
            int statusId;
            // The stats text has five lines: online or offline, current and total listeners, peak,
            // maximum and bitrate.
            if (streamStats.online != 0) {
              statusId = R.string.metadata_status_online;
            } else {
              statusId = R.string.metadata_status_offline;
            }
            shoutcast = getString(statusId) + nl
                + getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.totalListeners) + nl
                + getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + nl
                + getString(R.string.metadata_max_listeners, streamStats.maxListeners) + nl
                + getString(R.string.metadata_bitrate, streamStats.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Dialogs for another item start at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastBad(item.url);
        }
      });
    }
  }

  /**
   * Builds "Title (artist, album, year)" from whichever of the three are non-empty, appends the
   * URL when the item has a link, and wraps the result in the listening_to string. Example: title
   * "Song", no artist, album "A", year "1999" gives "Song (A, 1999)".
   */
  private String formatTrackLabel(AudioItem item) {
    String message = "";
    String title = null;
    String album = null;
    String year = null;
    boolean artistValid = false;
    boolean albumValid = false;
    boolean yearValid = false;
    if (item != null
        && item.title != null
        && item.title.length() > 0) {
      title = item.title;
      String artist = item.artist;
      album = item.album;
      year = item.year;
      if (artist != null && artist.length() > 0) {
        artistValid = true;
      }
      if (album != null && album.length() > 0) {
        albumValid = true;
      }
      if (year != null && year.length() > 0) {
        yearValid = true;
      }
      if (artistValid || albumValid || yearValid) {
        title += " (";
        if (artistValid) {
          title += artist;
          if (albumValid) {
            title += ", " + album;
          }
          if (yearValid) {
            title += ", " + year;
          }
        } else {
          if (albumValid) {
            title += album;
            if (yearValid) {
              title += ", " + year;
            }
          } else {
            if (yearValid) {
              title += year;
            }
          }
        }
        title += ")";
      }
      message = title;
      if (item.hasLink()) {
        if (title.length() > 0) {
          title += " ";
        }
        title += item.url;
        message = title;
      }
    } else {
      // Without a title the URL alone is used; with neither, an empty string is wrapped.
      if (item != null
          && item.url != null
          && item.url.length() > 0) {
        message = item.url;
      }
    }
    message = getString(R.string.listening_to, message);
    return message;
  }

  /**
   * Also records the text in statusText, which is saved across recreation and checked by the
   * receivers.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The manager loads the json file if it is no older than maxAge milliseconds and answers with
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.telrovia.CantoCanarioBelga.pajaro.Audio163506.PlaylistManager.action.LOAD",
        null,
        this,
        Audio163506_PlaylistManager.class);
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.FILENAME", "Audio163506_playlist.json");
    intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Hands p to the service. When the service already holds a list that differs from this.playlist
   * in any of the compared fields and matches p, the service's current track is carried onto p
   * first, and the service's playback state is copied onto p.
   */
  private void syncPlaylistToService(Playlist p) {
    if (audioService != null && p != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.init();
        Playlist current = playlist;
        boolean same = true;
        // The same object counts as the same list; otherwise ten fields are compared one by one.
        if (current != servicePlaylist) {
          if (current != null) {
            if (!ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                || !ObjectUtils.equal(servicePlaylist.createdAt, current.createdAt)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                || !ObjectUtils.equal(servicePlaylist.modifiedAt, current.modifiedAt)
                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
              same = false;
            }
          } else {
            same = false;
          }
        }
        if (!same) {
          // If the service's list does not match p, the method returns here and the service keeps
          // its own list.
          if (!servicePlaylist.matches(p)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The saved index is trusted only while it still points, in p, at the item the service
          // reports as current. Otherwise the item is looked up again in p.
          if (index == -1 || !AudioItem.isSameItem(p.getItem(index), audioService.getCurrentItem())) {
            // find the track the player is on in the new list
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (p.items != null) {
                for (int i = 0, n = p.items.size(); i < n; i++) {
                  if (currentItem.equals(p.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              // Fallback lookup by URL ignoring case, for an item that is no longer equal to any
              // entry but still has the same address.
              if (index == -1) {
                String url = currentItem.url;
                if (p.items != null && url != null) {
                  for (int i = 0, n = p.items.size(); i < n; i++) {
                    if (url.equalsIgnoreCase(p.items.get(i).url)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index of -1, or one outside p, leaves p's current index as it was.
          if (p.isValidIndex(index)) {
            p.setCurrentIndex(index);
          }
        }
        // Copies the player's state so the list, and saveScroll, report the live state.
        p.playbackState = audioService.getState();
      }
      // Reached whenever the service and p exist and no return occurred above.
      audioService.setPlaylist(p);
      audioService.trackIndex = 0;
    }
  }

  /**
   * Redraws the controls from the service. When the service is missing or plays another list,
   * everything is reset to idle; otherwise the seek bar range, position, times, title and
   * play/pause buttons follow the service, the one-second updates start if it is playing, and a
   * seek listener is attached.
   */
  private void updateUi() {
    // Looked up on every call because onStop sets seekBar to null.
    seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isCurrentPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title is written only when no title view has been cached yet, no status is
          // known or the no_track placeholder is showing, so a now-playing text from a broadcast
          // is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getTitle();
            setTrackTitle(title);
          }
          // -1 from the service means no position or no duration, and the label then shows 0:00.
          int currentPosition = audioService.getPosition();
          int duration;
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service still plays this list; the label
            // follows the drag either way.
            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Reports telephony unless the manager says the phone type is NONE; a missing TelephonyManager
   * counts as having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    boolean result = true;
    if (tManager != null) {
      if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
      }
    }
    return result;
  }

  /**
   * The seek bar and time labels are looked up lazily and skipped if the layout lacks them.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void setCurrentTime(String timeStr) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeStr);
    }
  }

  private void setTotalTime(String timeStr) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeStr);
    }
  }

  /**
   * Compares with the literal "mounted" state, so read-only storage counts as not mounted here,
   * unlike in CacheSyncTask.
   */
  private static boolean isExternalStorageMounted() {
    boolean mounted = false;
    String externalStorageState = Environment.getExternalStorageState();
    if ("mounted".equals(externalStorageState)) {
      mounted = true;
    }
    return mounted;
  }
}
