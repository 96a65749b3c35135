package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved AudioCacheMap from the app's private files, registers it with AudioCacheService
 * under its filename and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local broadcast
 * carrying FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    // Set on the main thread by onDestroy while the worker thread may be loading.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME");
        String action;
        // AtomicFile, as AudioCacheSaver writes the file through it.
        try (InputStream in = new AtomicFile(getFileStreamPath(filename)).openRead()) {
            final AudioCacheMap map = AudioCacheMap.read(in);
            if (cancelled) {
                action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.telrovia.CantoCanarioBelga.pajaro.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.FILENAME", filename);
        resultIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(resultIntent);
    }
}
