package com.telrovia.CantoCanarioBelga.pajaro;

import android.widget.Toast;

/**
 * Posted to the screen's handler when the progress dialog opens with no track to fetch: closes the
 * dialog and tells the user there is no track info.
 */
final class NoTrackInfoRunnable implements Runnable {

    private final Audio163506 activity;

    NoTrackInfoRunnable(Audio163506 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio163506.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
