/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, the asset
 * folder and the sound type from the extras, then picks the public folder and the media-store flag
 * that match the type. It takes the bytes from openLocalCopy, or from Downloader when that returns
 * null. The file is then registered in the media store with only the chosen type flag set, and the
 * content URI that comes back becomes the default sound. An IOException or SecurityException at
 * any step skips the rest and sends the error broadcast with the exception's message.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. The result goes out as a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name given to super names the worker thread, and the no-argument constructor lets the
     * system create the service.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.AUDIO_FOLDER");
        // A missing or unknown type falls to the ringtone case in the switch below, but the raw
        // value is still passed on unchanged to setActualDefaultRingtoneUri and the broadcast.
        final int type = intent.getIntExtra("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directoryType;
        String typeColumn;
        // Each type maps to a matching public folder and to the one media-store column set true
        // later. For example, TYPE_ALARM gives the alarms folder and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directoryType = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The file keeps the last path segment of the item's URL, so a URL ending in /song.mp3 is
        // written as song.mp3 in that folder. A local copy overwrites an existing file of that
        // name.
        File destination = new File(directory, new File(Uri.parse(item.url).getPath()).getName());
        try {
            // The result of mkdirs is not checked; it is also false when the folder already
            // exists.
            directory.mkdirs();
            InputStream source = openLocalCopy(item, folder);
            if (source == null) {
                // A null here means a remote track with no cached copy, so it is downloaded
                // straight to the destination.
                Downloader.download(item.url, destination, null, null, null);
            } else {
                // Declaring source in the try-with-resources closes it together with the output,
                // even when the copy throws part way.
                try (InputStream in = source; OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }

            // Every type flag is set false first and then the chosen one true, so the row counts
            // as one kind of sound only and is not listed as music.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, destination.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // This is null for a name with no known extension, and the row is then inserted with a
            // null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(destination.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
            values.put(typeColumn, true);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null URI from insert becomes an IOException, so it ends in the same error
            // broadcast as a failed copy.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Could not add " + destination.getAbsolutePath() + " to the media store");
            }

            // This runs only after the row exists, because the default is set to the content URI
            // that insert returned, not to the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            // Receivers registered for this action with the default category get back the type and
            // the content URI that was just made the default.
            Intent setIntent = new Intent("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.RINGTONE_SET");
            setIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.RINGTONE_TYPE", type);
            setIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.RINGTONE_URI", uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
        } catch (IOException | SecurityException e) {
            // SecurityException: the storage or WRITE_SETTINGS permission was withdrawn.
            e.printStackTrace();
            // The message can be null, because an exception need not carry one.
            Intent errorIntent = new Intent("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.telrovia.CantoCanarioBelga.pajaro.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
    }

    /**
     * Opens the track from the first place on the device that has it: the app's assets, the
     * audio cache or the local file system. Null for a remote track, which is downloaded.
     */
    private InputStream openLocalCopy(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the assets root, so a non-empty folder is put in front:
        // folder sounds and url a.mp3 open sounds/a.mp3.
        if (item.isAsset()) {
            String filename = item.url;
            if (folder != null && folder.length() > 0) {
                filename = folder + "/" + filename;
            }
            return getAssets().open(filename);
        }
        // The cache is looked up by the file name audio_cache.dat. A null map, or a track not
        // marked cached, falls through to the next source.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.url)) {
            return new FileInputStream(cache.getItemPath(item.url));
        }
        // For a track that is not remote, its url is used directly as a file path.
        return item.isRemote() ? null : new FileInputStream(item.url);
    }

    /**
     * Returns null when the extension is missing or unknown.
     */
    private static String guessMimeType(String filename) {
        // lastIndexOf takes only the final extension, so track.v2.MP3 is looked up as mp3 after
        // lowercasing.
        int dot = filename.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase());
    }
}
