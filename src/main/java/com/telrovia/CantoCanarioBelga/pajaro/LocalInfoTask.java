package com.telrovia.CantoCanarioBelga.pajaro;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a file path or URL in the background and hands
 * them to a TrackInfoCallback on the main thread.
 */
final class LocalInfoTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoCallback callback;

    LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns { title, artist, album, year } (each may be null when the tag is missing), or null
     * when the source cannot be read.
     */
    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Takes file paths as well as URLs with a scheme.
            retriever.setDataSource(urls[0]);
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
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTags(tags);
    }
}
