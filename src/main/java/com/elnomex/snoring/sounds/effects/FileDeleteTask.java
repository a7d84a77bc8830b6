/*
 * Deletes each given path on a background thread and reports on the main thread whether every
 * delete succeeded.
 */
package com.elnomex.snoring.sounds.effects;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final Listener listener;

    public interface Listener {
        void onComplete(boolean success);
    }

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps false after any failed delete but still tries the rest; with no paths the
            // result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onComplete(success);
        }
    }
}
