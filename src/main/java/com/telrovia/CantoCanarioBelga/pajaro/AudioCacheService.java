/*
 * Keeps one in-memory audio cache map for the current cache file and drives four helper services
 * around it: AudioCacheLoader reads a cache file, AudioCacheSaver writes it, FileDownloader
 * fetches audio into the cache directory, and AudioCacheUpdater records a finished download in a
 * cache file that is no longer current. Each helper is started with an intent and reports back
 * through local broadcasts. The inner receivers registered in onCreate turn those reports into map
 * changes and into this service's own AudioCache broadcasts. A static filename-to-map registry
 * lets maps outlive the service instance and be fetched by name, while SharedPreferences flags
 * remember cache files that were merged away. Started downloads are counted, and when the count
 * returns to zero the foreground notification is removed and a changed cache is saved.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bind through onBind and call the public methods directly, while other components drive
 * the service with the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service
	implements AudioCacheListener
{
	/**
	 * Number of started downloads still holding the foreground notification. It is raised only by
	 * startForegroundNotification and lowered by the result handlers in the receivers, which clamp
	 * it at zero.
	 */
	private int activeDownloads;

	/**
	 * Raises the count before startForeground, so each call pairs with one later decrement. All
	 * downloads share one notification id, so a second call replaces the same notification rather
	 * than adding one.
	 */
	private void startForegroundNotification(final Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Size passed to every AudioCacheMap this service creates, here, in switchCache and in
	 * onCreate; 0x100 * 4 evaluates to 1024.
	 */
	static int defaultCacheSize()
	{
		return 0x100 * 4;
	}

	/**
	 * Receives the outcome of each entry deletion the map performs: a success becomes a DELETED
	 * broadcast with the key and path, and a failure becomes an ERROR broadcast with the formatted
	 * unable_to_delete_file message. It is attached to every map this service adopts, so deletions
	 * in a loaded map report here too.
	 */
	private AudioCacheMap.EntryDeleteListener cacheListener = new AudioCacheMap.EntryDeleteListener()
	{
		@Override
		public final void EntryStatusChanged(final String key, final String filePath, final boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(key, filePath);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Registry from cache filename to its map. It is static, so it survives this service instance
	 * and can be read by name through getCache, and it is created on the first registration. As a
	 * ConcurrentHashMap it cannot hold null values, which is why registerCache removes an entry
	 * instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Stores map under filename, replacing any earlier map of that name, or removes the entry when
	 * map is null; a null or empty filename is ignored.
	 */
	public static void registerCache(final String filename, final AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Wall-clock millis of the last status change, load or merge; compared with lastSaveTime to
	 * decide whether a save is due.
	 */
	private long lastChangeTime;

	/**
	 * Wall-clock millis when the saver last reported SAVED for the file being saved. It starts at
	 * 0, so any change marks a fresh cache as changed.
	 */
	private long lastSaveTime;

	/**
	 * Filename the saver is working on, or empty. A second save of the same name is skipped until
	 * the saver reports SAVED, CANCELLED or ERROR for it; saves of another name are not blocked.
	 */
	private String savingFilename;

	/**
	 * Filename to load once the running save finishes. The saver receiver loads it and then clears
	 * it, and loadFile clears it when it starts that same file.
	 */
	private String queuedFilename = "";

	/**
	 * Cache file whose map is held in cache. Download intents carry this name, so each result can
	 * be matched to this file or routed to AudioCacheUpdater.
	 */
	String currentFilename = "";

	/**
	 * Filename the loader is working on; loadFile ignores a repeat request for it until a loader
	 * result clears it.
	 */
	private String loadingFilename;

	/**
	 * Declared after cacheListener, so that field is already set when this initializer runs.
	 * statusListener is declared later, so it is attached in onCreate and switchCache instead.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);

	/**
	 * Reads the flag that markNotFound stores under notfound_ plus the path in the private
	 * AudioCacheService preferences. An empty path returns false without reading them.
	 */
	static boolean isNotFound(final Context context, final String filePath)
	{
		boolean retValue = false;
		if (filePath.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				retValue = prefs.getBoolean("notfound_" + filePath, false);
			}
		}
		return retValue;
	}

	/**
	 * Sets the flag read by isNotFound. apply writes to disk in the background but updates the
	 * in-memory preferences at once, so isNotFound sees the flag immediately. A null or empty path
	 * is ignored.
	 */
	private static void markNotFound(final Context context, final String filePath)
	{
		if (filePath != null && filePath.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filePath, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts a save of the current map under currentFilename only when a change is newer than the
	 * last save. It runs when the download count drops to zero and in onDestroy.
	 */
	private void saveCacheIfChanged()
	{
		if (isCacheChanged())
		{
			startSaver(currentFilename, cache);
		}
	}

	// The cache changed since it was last saved.
	private boolean isCacheChanged()
	{
		// Both values come from System.currentTimeMillis. A change at 5000 followed by a save at
		// 5200 gives false, and a later change at 5300 gives true again. A change in the same
		// millisecond as the save compares equal and counts as unchanged.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Registers map under filename, so getCache returns it by that name, then starts
	 * AudioCacheSaver as a foreground service with the name. savingFilename then blocks a second
	 * start for the same file until the saver reports back.
	 */
	private void startSaver(final String filename, final AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null)
		{
			if (!filename.equals(savingFilename))
			{
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, map);
				intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Returns null when the name is null or empty, when nothing was ever registered, or when no
	 * map is stored under that name.
	 */
	public static AudioCacheMap getCache(final String filename)
	{
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			map = cacheMaps.get(filename);
		}
		return map;
	}

	/**
	 * True when the cache file was already loaded (its map is registered) or merged and deleted
	 * (it is marked not found).
	 */
	static boolean wasLoaded(final AudioCacheService service, final String filename)
	{
		return getCache(filename) != null || isNotFound(service, filename);
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename.
	 */
	final void saveCache(final String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * Handles saver results only for the file in savingFilename; results for other names are
	 * ignored. Each of SAVED, CANCELLED and ERROR clears savingFilename and then starts loading a
	 * queued file if there is one. Only SAVED updates lastSaveTime.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Stamped when SAVED arrives, so any change stamped before this moment,
					// including one made while the save ran, now counts as saved.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
					// changed and the next trigger saves it again.
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Saver errors use the generic error broadcast, and as with a cancel,
					// lastSaveTime stays unchanged.
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Makes filename current. With no registered map, a fresh empty map is registered under the
	 * name and a load is started; the loader's LOADED result for the current file later calls back
	 * here with restoring true. With a registered map, this service's listeners are attached to
	 * it, and when restoring, the previous map is merged into it before it is adopted.
	 */
	final void switchCache(final String filename, final boolean restoring)
	{
		AudioCacheMap map = getCache(filename);
		if (map == null)
		{
			cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			loadFile(filename);
		}
		else
		{
			map.entryListener = cacheListener;
			map.statusListener = statusListener;
			// The map != cache test keeps a map from being merged into itself when the same file
			// is switched to twice.
			if (restoring && cache != null && map != cache)
			{
				map.merge(cache);
			}
			cache = map;
		}
		// Set in both branches, even while the load is still running, so downloads started now
		// already carry the new name.
		currentFilename = filename;
	}

	/**
	 * Starts AudioCacheLoader unless the name is null, empty or already loading. Only one name is
	 * tracked, so starting a second file replaces loadingFilename, and the CANCELLED,
	 * FILE_NOT_FOUND and ERROR handlers then ignore results for the first.
	 */
	final void loadFile(final String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// A queued request for this same file is now served, so it is dropped.
			if (filename.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	/**
	 * Set in onCreate. Every broadcast helper and every receiver registration uses it, so none of
	 * them may run before onCreate. Local broadcasts reach only receivers in this app's process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles loader results. A plain LOADED adopts the map for the current file. LOADED with
	 * MERGE_AND_DELETE folds the current map into another file's map and removes that file. The
	 * other results only report and clear loadingFilename when they match it.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					final boolean mergeAndDelete = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// Merge-and-delete never acts on the current file; such a result is
						// dropped without a broadcast.
						if (filename.length() > 0 && !filename.equals(currentFilename))
						{
							// Only a map the registry holds under the loaded name can take part;
							// without one the result is dropped.
							final AudioCacheMap map = getCache(filename);
							if (map != null)
							{
								// Merge the current cache into the loaded one, then drop the loaded file.
								map.entryListener = cacheListener;
								map.statusListener = statusListener;
								if (map != cache && cache != null)
								{
									map.merge(cache);
								}
								// Example: with current a.cache and loaded b.cache, b's map takes
								// in a's entries and is registered as a.cache. The file b.cache is
								// then deleted, marked not found and removed from the registry.
								cache = map;
								registerCache(currentFilename, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The not-found mark below is set whether or not
								// the file existed.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public void fileDeleted(final boolean success)
										{
											// the result is not needed
										}
									});
									deleter.execute(path);
								}
								// With the mark set and the registry entry removed, wasLoaded
								// returns true and getCache returns null for the old name.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
								// The merge counts as a change, so the next saveCacheIfChanged
								// writes the combined map under the current name.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else
					{
						// A plain LOADED for a file that is no longer current is ignored.
						if (filename.equals(currentFilename))
						{
							// restoring true merges what the map held before the load into the map
							// registered for this file.
							switchCache(filename, true);
							if (filename.equals(queuedFilename))
							{
								queuedFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete lookup, a missing file is only marked not found, with no
				// broadcast, so wasLoaded reports it as done.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					// Otherwise a missing file for the active load is reported with the generic
					// error.
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.MERGE_AND_DELETE", false);
				// Errors in a merge-and-delete load are dropped without a broadcast, and the
				// current cache is left as it is.
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Called by the map on each item state change. It stamps lastChangeTime so isCacheChanged
	 * becomes true, broadcasts STATUS_CHANGE with the state's enum name and the key, and forwards
	 * the change to listener when one is set.
	 */
	private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener()
	{
		@Override
		public final void statusChanged(final String key, final CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.STATUS", status.name());
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
			{
				listener.statusChanged(key, status);
			}
		}
	};

	/**
	 * Every AudioCache broadcast goes out through broadcastManager with CATEGORY_DEFAULT. SAVED,
	 * LOADED and CANCELLED carry the cache filename in FILENAME.
	 */
	void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for both a cancelled save and a cancelled load.
	 */
	final void broadcastCancelled(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * DELETED, DOWNLOADED, DOWNLOADING and ALREADY_IN_CACHE share one layout: the key in FROM_URI
	 * and the file path in TO_PATH.
	 */
	final void broadcastDeleted(final String key, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", key);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String key, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", key);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(final String key, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", key);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String key, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", key);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastError but adds a message and puts the key or filename
	 * in FILE, so listeners can tell the two apart by whether FILE is empty.
	 */
	final void broadcastErrorMessage(final String filename, final String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Has no ERROR_MESSAGE extra and an empty FILE; used when no specific item or message is
	 * known.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Created and registered once in onCreate, then unregistered and nulled in onDestroy; the null
	 * check stops onCreate from registering it twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles FileDownloader broadcasts. A result counts here when it was started for
	 * currentFilename or when its key already has an item in the current map; other results are
	 * dropped. A DOWNLOADED result started for any other cache file is also handed to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			final String cachingFilename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUDIO_CACHE_FILENAME");
			// Compares the name recorded at download start with the current one. A download
			// started under a.cache whose result arrives after a switch to b.cache does not count
			// as current.
			final boolean saveInCurrentCache = cachingFilename != null && cachingFilename.equals(currentFilename);
			// DOWNLOADING and DOWNLOADED are tested with separate ifs and the rest as one chain;
			// each intent has one action, so at most one branch runs.
			if ("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (saveInCurrentCache || cache.hasItem(fromUri)))
				{
					final String toPath = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Tracks the key, so its later result is matched and a repeated downloadFile
					// call for it returns early.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (saveInCurrentCache || cache.hasItem(fromUri))
					{
						final String toPath = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH");
						cache.setCached(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						final boolean autoPlay = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							// The requester's PendingIntent is fired only when AUTOPLAY was set;
							// one that is already cancelled is skipped without error.
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Read before the key is removed below; after the removal,
						// isPendingDownload would always be false.
						boolean stopOnCache = saveInCurrentCache || isPendingDownload(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Example: two counted downloads give activeDownloads 2. The first result
						// lowers it to 1, and the second lowers it to 0, which saves a changed
						// cache and removes the notification. A drop below zero is clamped back to
						// 0.
						if (stopOnCache)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!saveInCurrentCache)
					{
						// Record the download in the cache file it was started for.
						final String path = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH");
						// The updater is told which file, key and path to record, so all three
						// must be non-empty.
						if (cachingFilename != null && !cachingFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty())
						{
							// Started as a foreground service with action SET_DOWNLOADED; its
							// SAVED, CANCELLED and ERROR results come back to
							// AudioCacheUpdaterReceiver.
							final Intent updaterIntent = new Intent("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class
							);
							if (intent != null)
							{
								// Copies every downloader extra, including AUTOPLAY and
								// AUTOPLAY_INTENT. The three explicit extras written next replace
								// any values of the same keys.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUDIO_CACHE_FILENAME", cachingFilename);
							updaterIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.KEY", fromUri);
							updaterIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (saveInCurrentCache || cache.hasItem(fromUri)))
				{
					final long progressBytes = intent.getLongExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH");
					// Shows only the last path segment, so /data/cache/song.mp3 gives song.mp3. A
					// backslash is tried only when the path has no slash; with neither, the whole
					// path is shown.
					String filename = "";
					if (toPath != null)
					{
						filename = toPath;
						int pos = filename.lastIndexOf('/');
						if (pos < 0)
						{
							pos = filename.lastIndexOf('\\');
						}
						if (pos >= 0)
						{
							filename = filename.substring(pos + 1);
						}
					}
					// Reuses the shared builder, so this content text stays set until downloadFile
					// resets it to empty. The long byte counts are cast to int for setProgress.
					final Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// Uses the same id as startForeground, so the existing notification is updated
					// rather than a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (saveInCurrentCache || cache.hasItem(fromUri)))
				{
					// The state is set for every matching key, pending or not; only the count
					// release below depends on the key being pending.
					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
					// Only a pending key releases its count: FileDownloader reports a cancel both
					// when asked and when the download stops.
					boolean stopOnCache = isPendingDownload(fromUri);
					if (stopOnCache)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (saveInCurrentCache || cache.hasItem(fromUri)))
				{
					// Errors are reported even for keys that are not pending, once the key matches
					// the current cache.
					cache.setState(fromUri, CacheItem.CacheState.ERROR);
					final String message = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.ERROR_MESSAGE");
					// A non-empty downloader message is sent with the key in the ERROR broadcast.
					// Without one, the generic empty-FILE error is sent.
					if (message != null && message.length() > 0)
					{
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
					// Unlike a cancel, an error for the current file releases a count even when
					// the key is not pending.
					boolean stopOnCache = saveInCurrentCache || isPendingDownload(fromUri);
					if (stopOnCache)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Registered and unregistered the same way as downloaderReceiver.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles AudioCacheUpdater results, which come from downloads routed to a cache file that was
	 * not current. A key found in pendingDownloads gives up its count, as in
	 * FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.KEY");
				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PATH");
					final boolean autoPlay = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// SAVED always broadcasts DOWNLOADED for the key; only a pending key also
					// releases a count, and a changed cache is saved when the count reaches zero.
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.KEY");
				// CANCELLED and ERROR broadcast nothing; they only release the count of a pending
				// key.
				if (key != null && key.length() > 0 && isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Keys of downloads that were started or reported as downloading and have no result yet. It is
	 * null whenever empty, because every removal nulls the set once it empties.
	 */
	private Set<String> pendingDownloads;

	private void addPendingDownload(final String item)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(item);
	}

	/**
	 * Returns false for a null key or while no set exists.
	 */
	final boolean isPendingDownload(final String item)
	{
		return pendingDownloads != null && item != null && pendingDownloads.contains(item);
	}

	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * Built once on first use, then shared by the initial notification and every progress update.
	 * Its channel id audio_cache is the channel onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the key is already pending, when a cached copy exists on disk (reported as
	 * READY and ALREADY_IN_CACHE without downloading), or when a download is started. Returns
	 * false for a null or empty key, with no cache, or when NetworkChecker reports no connection.
	 * A cached entry whose file is gone is downloaded again.
	 */
	public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		if (isPendingDownload(fromUri))
		{
			return true;
		}
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// overwrite only skips this reuse check; the downloader itself always gets OVERWRITE
			// false below.
			if (!overwrite && cache.isCached(fromUri))
			{
				final String path = cache.getItemPath(fromUri);
				final File file = new File(path);
				if (file.exists())
				{
					cache.setState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if (!NetworkChecker.isConnected())
			{
				return false;
			}
			// QUEUED is set only after the connection check, so an offline request leaves the
			// item's state untouched.
			cache.setState(fromUri, CacheItem.CacheState.QUEUED);
			// The cache directory and any missing parents are created before the item path inside
			// it is made.
			final File cacheRoot = new File(cache.getDirectory());
			if (!cacheRoot.exists())
			{
				cacheRoot.mkdirs();
			}
			// The new path is stored in the map first, and the TO_PATH extra is read back from the
			// map.
			final String toPath = cache.createItemPath(fromUri);
			cache.setPath(fromUri, toPath);
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI", fromUri);
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TO_PATH", cache.getItemPath(fromUri));
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY", autoplay);
			// Records the current file, so FileDownloaderReceiver can tell later whether the
			// result still belongs to the current cache.
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
			{
				intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.OVERWRITE", false);
			final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// Counted only for a download that starts, so that every count has a result that
			// releases it.
			startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build()
			);
			startService(intent);
			// Added right after the start, so a repeat call for the key returns true at the top
			// until its result arrives.
			addPendingDownload(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * Plain download: reuses a cached copy and does not autoplay.
	 */
	public final boolean download(final String fromUri)
	{
		return downloadFile(fromUri, false, false, null);
	}

	/**
	 * Acts only with a network connection and on a key the map reports as cached, and then returns
	 * true even when the entry has no path. An existing file is handed to FileDeleter, whose
	 * callback marks the entry uncached and READY and broadcasts DELETED only on success. A file
	 * that is already gone is unmarked at once with no broadcast.
	 */
	public final boolean deleteFile(final String key)
	{
		if (cache != null && key != null && key.length() > 0 && NetworkChecker.isConnected() && cache.isCached(key))
		{
			final String path = cache.getItemPath(key);
			if (path != null && path.length() > 0)
			{
				final File file = new File(path);
				if (file.exists())
				{
					final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
					{
						@Override
						public final void fileDeleted(final boolean success)
						{
							if (success)
							{
								// The callback reads the cache field when it runs, so it updates
								// whichever map is current at that time.
								cache.setCached(key, false);
								cache.setState(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							}
							else
							{
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleter.execute(path);
				}
				else
				{
					cache.setCached(key, false);
					cache.setState(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() once onDestroy has cleared cache; the accessors below
	 * likewise return false, an empty string or do nothing without a map.
	 */
	public final CacheItem getCacheItem(final String key)
	{
		if (cache != null)
		{
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Ready here means the map has an item for the key, in any state.
	 */
	public final boolean isItemReady(final String key)
	{
		if (cache != null)
		{
			return cache.hasItem(key);
		}
		return false;
	}

	public final boolean isCached(final String key)
	{
		if (cache != null)
		{
			return cache.isCached(key);
		}
		return false;
	}

	public final String getItemPath(final String key)
	{
		if (cache != null)
		{
			return cache.getItemPath(key);
		}
		return "";
	}

	public final String getItemKey(final String filename)
	{
		if (cache != null)
		{
			return cache.getItemKey(filename);
		}
		return "";
	}

	public final void setItemState(final String key, final CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.setState(key, state);
		}
	}

	public final void updateItem(final String key, final int priority, final CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.update(key, priority, state);
		}
	}

	public final void setItemPriority(final String key, final int priority)
	{
		if (cache != null)
		{
			cache.setPriority(key, priority);
		}
	}

	/**
	 * Pinning sets the same cached flag that downloads set and deletions clear.
	 */
	public final void setItemPinned(final String key, final boolean pinned)
	{
		if (cache != null)
		{
			cache.setCached(key, pinned);
		}
	}

	public final String getCacheDirectory()
	{
		String retValue = "";
		if (cache != null)
		{
			retValue = cache.getDirectory();
		}
		return retValue;
	}

	/**
	 * Sets up the broadcast manager, the notification channel on O and later, a usable map and
	 * four receivers. Each receiver is registered only when its field is null. The saver and
	 * loader guards are reset to empty, so their equals checks compare against a non-null value.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance keeps the download notification from making a sound.
			final int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the shared AudioCacheMap.EMPTY with a fresh one before the
		// listener is attached, so the status listener is never set on the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
		}
		cache.statusListener = statusListener;
		if (downloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.FileDownloader.broadcast.ERROR");
			// Listing CATEGORY_DEFAULT lets broadcasts that carry that category match, since every
			// category on an intent must appear in the filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null)
		{
			final IntentFilter saverFilter = new IntentFilter("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			final IntentFilter loaderFilter = new IntentFilter("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			final IntentFilter updaterFilter = new IntentFilter("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Optional second StatusListener that statusListener forwards each change to; when it is null,
	 * changes are only broadcast.
	 */
	private AudioCacheListener.StatusListener listener;

	/**
	 * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
	 * FILENAME is given. START_NOT_STICKY means the system does not restart the service after
	 * killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.ONLY_IF_CHANGED", false);
			final boolean changed = isCacheChanged();

			// Example: with ONLY_IF_CHANGED false the cache is always saved; with it true,
			// lastChangeTime 900 and lastSaveTime 1000 skip the save.
			if (!onlyIfChanged || changed)
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			loadFile(filename);
		}
		else if (action.equals("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.telrovia.CantoCanarioBelga.pajaro.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FROM_URI");
			deleteFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Each bind gets a new ServiceBinder that wraps this instance.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true lets onRebind(Intent) be called when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Unregisters every receiver first, so no loader, saver, downloader or updater result reaches
	 * the service afterwards. It then starts a final save while cache is still set, detaches the
	 * listeners and drops the map. A registered map stays in the static registry.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cache is nulled, because the save registers the current map and hands it
		// over by name.
		saveCacheIfChanged();
		if (cache != null)
		{
			// Detaching the listeners keeps a registered map that outlives the service from
			// calling back into this instance.
			cache.statusListener = null;
			cache.entryListener = null;
		}

		cache = null;

		super.onDestroy();
	}
}
