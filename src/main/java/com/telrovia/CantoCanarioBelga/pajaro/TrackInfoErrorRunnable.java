package com.telrovia.CantoCanarioBelga.pajaro;

import android.widget.Toast;

/**
 * Posted to the screen's handler when a track's info could not be read: closes the progress dialog
 * and tells the user.
 */
final class TrackInfoErrorRunnable implements Runnable {

    private final Audio163506 activity;

    /**
     * The item is the track whose info failed; the message does not name it.
     */
    TrackInfoErrorRunnable(Audio163506 activity, AudioItem item) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio163506.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
    }
}
