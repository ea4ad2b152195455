/*
 * Keeps one shared registry of running ImageTasks, keyed by URL and by target object, and starts
 * tasks on one of three executors. submitUrl and submitTarget register a task, attach a finish
 * callback and execute it. cancelUrl and cancelTarget look a task up, detach its callback and
 * cancel both its HTTP call and the AsyncTask. The executors are null until their setters are
 * called.
 */
package app.download;

import android.text.TextUtils;

import app.callback.FinishedCallback;
import app.callback.ImageCallback;
import app.callback.UploadListener;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestManager {
    public static volatile RequestManager instance = null;
    public HashMap<String, ImageTask> tasksByUrl = new HashMap<>();
    public HashMap<Object, ImageTask> tasksByTarget = new HashMap<>();
    public ExecutorService networkExecutor;
    public ExecutorService imageExecutor;
    public ExecutorService dataExecutor;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the inner check under the lock lets only one thread create it.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * A later task for the same URL replaces the entry, and when a task finishes, its URL entry
     * is removed only if it still refers to that task.
     */
    public void submitUrl(final ImageTask task, ImageCallback callback) {
        tasksByUrl.put(task.request.getUrl(), task);
        task.setFinishedCallback(new FinishedCallback() {
            @Override
            public void onFinished(String url) {
                if (tasksByUrl.get(url) == task) {
                    tasksByUrl.remove(url);
                }
            }
        });
        // TextRequestBuilder tasks run on imageExecutor and all others on networkExecutor; both
        // are set only through their setters.
        if (task instanceof TextRequestBuilder) {
            task.setCallback(callback).executeOnExecutor(imageExecutor);
        } else {
            task.setCallback(callback).executeOnExecutor(networkExecutor);
        }
    }

    public void submitTask(UploadTask task, UploadListener callback) {
        task.setListener(callback).executeOnExecutor(dataExecutor);
    }

    public void submitTarget(Object target, final ImageTask task, ImageCallback callback) {
        // Any task already bound to this target is cancelled first, so the map holds one task per
        // target. The finish callback checks tasksByUrl, not tasksByTarget, so the target entry
        // stays until cancelTarget or removeTarget.
        cancelTarget(target);
        tasksByTarget.put(target, task);
        task.setFinishedCallback(new FinishedCallback() {
            @Override
            public void onFinished(String url) {
                if (tasksByUrl.get(url) == task) {
                    tasksByUrl.remove(url);
                }
            }
        });
        if (task instanceof TextRequestBuilder) {
            task.setCallback(callback).executeOnExecutor(imageExecutor);
        } else {
            task.setCallback(callback).executeOnExecutor(networkExecutor);
        }
    }

    public void cancelTarget(Object target) {
        if (target == null) {
            return;
        }
        if (tasksByTarget.get(target) != null) {
            // The callback is detached first, so nothing further reaches it. The HTTP call is then
            // aborted and the task cancelled with interruption.
            tasksByTarget.get(target).setCallback(null);
            if (!tasksByTarget.get(target).isCancelled()) {
                tasksByTarget.get(target).cancelRequest();
                tasksByTarget.get(target).cancel(true);
            }
        }
        tasksByTarget.remove(target);
    }

    public void cancelUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (tasksByUrl.get(url) != null) {
            // Unlike cancelTarget, this clears the callback after cancelling, and the entry is
            // removed either way.
            if (!tasksByUrl.get(url).isCancelled()) {
                tasksByUrl.get(url).cancelRequest();
                tasksByUrl.get(url).cancel(true);
            }
            tasksByUrl.get(url).setCallback(null);
        }
        tasksByUrl.remove(url);
    }

    public ExecutorService getNetworkExecutor() {
        return networkExecutor;
    }

    public ExecutorService getImageExecutor() {
        return imageExecutor;
    }

    public ExecutorService getDataExecutor() {
        return dataExecutor;
    }

    public void removeTarget(Object target) {
        if (target == null) {
            return;
        }
        tasksByTarget.remove(target);
    }

    /**
     * A null argument installs a new cached thread pool instead, and the other two executor
     * setters follow the same rule.
     */
    public void setImageExecutor(ExecutorService imageExecutor) {
        if (imageExecutor == null) {
            this.imageExecutor = Executors.newCachedThreadPool();
        } else {
            this.imageExecutor = imageExecutor;
        }
    }

    public void setDataExecutor(ExecutorService dataExecutor) {
        if (dataExecutor == null) {
            this.dataExecutor = Executors.newCachedThreadPool();
        } else {
            this.dataExecutor = dataExecutor;
        }
    }

    public void setNetworkExecutor(ExecutorService networkExecutor) {
        if (networkExecutor == null) {
            this.networkExecutor = Executors.newCachedThreadPool();
        } else {
            this.networkExecutor = networkExecutor;
        }
    }

}
