package com.telrovia.CantoCanarioBelga.pajaro;

import android.media.MediaMetadataRetriever;

/**
 * Takes the tags read by LocalInfoTask or AssetInfoTask on the main thread and shows them in the
 * screen's track info dialog, or reports that they could not be read.
 */
final class TrackInfoCallback {

    private final Audio163506 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio163506 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The { title, artist, album, year } tags of the retriever's source; each is null when the
     * track does not have it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Shows the tags that readTags gave, or the error when the source could not be read (null).
     */
    void onTags(String[] tags) {
        if (tags != null) {
            onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        } else {
            onError();
        }
    }

    /**
     * Each tag may be null when the track does not have it; a missing title falls back to the
     * item's own.
     */
    void onTrackInfo(String title, String artist, String album, String year) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.removeDialog(Audio163506.DIALOG_GETTING_TRACK_INFO);
        if (title != null && title.length() > 0) {
            activity.trackInfoTitle = title;
        } else {
            activity.trackInfoTitle = item.title;
        }
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio163506.DIALOG_TRACK_INFO);
    }

    void onError() {
        // Cleared as the screen does before it posts the same error, so a saved state does not
        // restart the fetch.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        new TrackInfoErrorRunnable(activity, item).run();
    }
}
