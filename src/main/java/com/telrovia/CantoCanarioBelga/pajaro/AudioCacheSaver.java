package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's private files and
 * reports SAVED, CANCELLED or ERROR as a local broadcast carrying FILENAME. Runs in the foreground,
 * as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;
    // Set on the main thread by onDestroy while the worker thread may be saving.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // Through AtomicFile, so an interrupted save leaves the previous file intact.
            final AtomicFile file = new AtomicFile(getFileStreamPath(filename));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                map.write(out);
                if (cancelled) {
                    file.failWrite(out);
                    action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.CANCELLED";
                } else {
                    file.finishWrite(out);
                    action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast.SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (out != null) {
                    file.failWrite(out);
                }
            }
        }
        final Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
