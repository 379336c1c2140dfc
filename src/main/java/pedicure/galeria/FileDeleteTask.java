/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread. The result is true only if every delete succeeded.
 */
package pedicure.galeria;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background; the callback learns whether every one went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every remaining path after a failure. With no
            // paths at all the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
