package com.telrovia.CantoCanarioBelga.pajaro;

import android.os.AsyncTask;

/**
 * Common type of the background tasks that fetch a track's info for the track info dialog, so the
 * screen can hold whichever one is running and cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
