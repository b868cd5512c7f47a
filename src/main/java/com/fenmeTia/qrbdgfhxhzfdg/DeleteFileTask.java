/*
 * doInBackground tries every path on a worker thread and folds each result into one flag, which
 * onPostExecute passes to the callback on the main thread.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= keeps deleting after a failure; a path that is already gone counts as a failure, and
        // no paths at all yields true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
