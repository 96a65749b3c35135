package com.telrovia.CantoCanarioBelga.pajaro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a bundled asset in the background, closes the
 * asset's descriptor and hands the tags to a TrackInfoCallback on the main thread.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns { title, artist, album, year } (each may be null when the tag is missing), or null
     * when the asset cannot be read.
     */
    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor is the whole APK, so the asset's offset and length are needed.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfoCallback.readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable source with IllegalArgumentException or
            // RuntimeException.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTags(tags);
    }
}
