package com.telrovia.CantoCanarioBelga.pajaro;

/**
 * Takes the result of a RemoteInfoTask on the main thread and shows the stream's track info. A
 * server whose stats could not be read is remembered as the last bad one, so the screen does not
 * ask it again.
 */
final class RemoteTrackInfoCallback {

    private final Audio163506 activity;
    private final AudioItem item;

    RemoteTrackInfoCallback(Audio163506 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onStreamStats(StreamStats stats) {
        activity.showTrackInfo(item, stats);
    }

    void onError() {
        activity.lastBadHtml = item.url;
        activity.showTrackInfo(item, StreamStats.empty());
    }
}
