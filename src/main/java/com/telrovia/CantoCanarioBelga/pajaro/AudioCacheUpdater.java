package com.telrovia.CantoCanarioBelga.pajaro;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME) and saves that file as AudioCacheSaver does. The map is the one
 * registered for the file, else the one read from it, else a new one. Reports SAVED, CANCELLED or
 * ERROR as a local broadcast carrying all the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.KEY");
        final String path = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PATH");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            try (InputStream in = new AtomicFile(getFileStreamPath(filename)).openRead()) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (map != null) {
            map.setCached(key, true);
            map.setPath(key, path);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            result = save(filename, map);
        }
        final Intent resultIntent = new Intent("com.telrovia.CantoCanarioBelga.pajaro.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
