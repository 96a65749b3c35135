package com.telrovia.CantoCanarioBelga.pajaro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void fileDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.fileDeleted(success);
    }
}
