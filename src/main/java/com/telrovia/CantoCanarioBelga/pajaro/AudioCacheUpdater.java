package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME) and saves that file. The map is the one registered for the file, else the
 * one read from it, else a new one. Reports SAVED, CANCELLED or ERROR as a local broadcast carrying
 * all the request's extras. Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;
    // Set on the main thread by onDestroy while the worker thread may be saving.
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.KEY");
        final String path = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PATH");
        // Through AtomicFile, as AudioCacheSaver writes the file, so an interrupted save leaves
        // the previous file intact.
        final AtomicFile file = new AtomicFile(getFileStreamPath(filename));
        String action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.ERROR";
        FileOutputStream out = null;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try (InputStream in = file.openRead()) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setCached(key, true);
            map.setPath(key, path);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            out = file.startWrite();
            map.write(out);
            if (cancelled) {
                file.failWrite(out);
                action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                file.finishWrite(out);
                action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
                file.failWrite(out);
            }
        }
        final Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
