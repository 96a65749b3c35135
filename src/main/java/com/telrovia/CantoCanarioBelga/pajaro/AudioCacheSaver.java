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

    LocalBroadcastManager broadcastManager;
    // Set on the main thread by onDestroy while the worker thread may be saving.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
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
        final Intent resultIntent = new Intent("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheSaver.broadcast."
                + ((map != null) ? save(filename, map) : "ERROR"));
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Writes the map to the file through AtomicFile, so an interrupted or cancelled save leaves
     * the previous file intact. Returns the result: "SAVED", "CANCELLED" or "ERROR".
     */
    String save(String filename, AudioCacheMap map) {
        final AtomicFile file = new AtomicFile(getFileStreamPath(filename));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            map.write(out);
            if (cancelled) {
                file.failWrite(out);
                return "CANCELLED";
            }
            file.finishWrite(out);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
                file.failWrite(out);
            }
            return "ERROR";
        }
    }
}
