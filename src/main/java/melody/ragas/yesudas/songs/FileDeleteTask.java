/*
 * Deletes the given paths on a background thread and passes the combined result to the callback on
 * the main thread.
 */
package melody.ragas.yesudas.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps the loop going after a failure, so every path is tried. The result is true
            // only when all deletes succeed, and it is true when no paths are given.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
