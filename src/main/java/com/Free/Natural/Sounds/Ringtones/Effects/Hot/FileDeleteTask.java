package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells its callback on the main
 * thread whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A failed deletion does not stop the others, so every path is tried. Passing no paths
            // reports true.
            if (!new File(path).delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // This runs on the main thread, and it does not run if the task was cancelled.
        if (callback != null)
            callback.onFileDeleted(success);
    }
}
