/*
 * Runs a ResumableUpload on an AsyncTask. doInBackground calls the blocking uploadResumable.
 * Progress from the uploader's listener is relayed through publishProgress to onProgressUpdate on
 * the main thread. onPostExecute reports success or failure to the caller's listener based on the
 * uploader's succeeded flag. setListener must be called before execute, because it installs the
 * relay and supplies the listener that onPostExecute calls without a null check.
 */
package app.download;

import android.os.AsyncTask;

import app.callback.UploadListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class UploadTask extends AsyncTask<Void, Object, String> {

    public UploadListener listener;

    /**
     * Weak reference to the context given to the caller's listener, so it may be null by the time
     * callbacks run.
     */
    public WeakReference<Object> contextRef;

    public ResumableUpload uploader;

    public UploadTask(Object context, String uploadKey, String path, String uploadUrl, String field, String targetName) {
        contextRef = new WeakReference<Object>(context);
        uploader = new ResumableUpload(context, uploadKey, path, uploadUrl, field, targetName);
    }

    public UploadTask(Object context, String uploadKey, String path, String uploadUrl, String field, String targetName, boolean reuseHttpClient) {
        contextRef = new WeakReference<Object>(context);
        uploader = new ResumableUpload(context, uploadKey, path, uploadUrl, field, targetName, reuseHttpClient);
    }

    public UploadTask setListener(UploadListener uploadListener) {
        listener = uploadListener;

        // The inner listener only relays progress; success and failure are ignored here because
        // onPostExecute reports the outcome.
        uploader.setListener(new UploadListener() {
            @Override
            public void onProgress(Object context, final String key, final long total, final long progress) {
                publishProgress(key, total, progress);
            }

            @Override
            public void onFailure(Object context, final String key, final String response) {
            }

            @Override
            public void onSuccess(Object context, final String key, final String response, final String importParams) {
            }
        });

        return this;
    }

    public UploadTask setParams(HashMap<String, String> uploadParams) {
        uploader.addParams(uploadParams);
        return this;
    }

    public UploadTask setSaveName(String name) {
        uploader.setSaveName(name);
        return this;
    }

    @Override
    public String doInBackground(Void... arg) {
        return uploader.uploadResumable();
    }

    @Override
    public void onPostExecute(final String response) {
        // The fourth argument is savedPath, which stays null unless saveStream saw a Real-Url
        // header.
        if (!uploader.succeeded) {
            listener.onFailure(contextRef.get(), uploader.key, response);
        } else {
            listener.onSuccess(contextRef.get(), uploader.key, response, uploader.savedPath);
        }
    }

    @Override
    public void onProgressUpdate(final Object... update) {
        // Updates arrive as key, total and progress, matching the publishProgress call above, and
        // are dropped after the task is cancelled.
        if (isCancelled())
            return;

        if (listener != null) {
            listener.onProgress(
                    contextRef.get(),
                    (String) update[0],
                    (Long) update[1],
                    (Long) update[2]);
        }
    }
}
