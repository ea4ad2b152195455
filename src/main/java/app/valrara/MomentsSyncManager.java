/*
 * Uploads the files attached to a moment and then saves the moment on the server, posting progress
 * as MomentsRecord events on EventBus. prepareUpload counts files that need no upload in
 * reserved2; if some remain, uploadMedia starts one postFile per file, and each UploadCallback
 * passes the server's key to a MediaUploadListener, which stores it in extras, persists the entity
 * and, once reserved2 reaches the file count, calls syncEntity. syncEntity sends a
 * SetMomentRequest; on success EntitySaveCallback copies server ids and a SaveListener deletes the
 * entity and posts final progress. Failed uploads and saves are retried after 3 seconds through a
 * Handler on the callback thread's Looper.
 */
package app.valrara;

import android.os.Handler;
import android.text.TextUtils;

import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.download.UploadTask;
import app.util.ScreenUtils;
import app.util.FileUtils2;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.moments.MomentsEntity;

import app.callback.RequestCallback;
import app.callback.UploadListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

import cache.CacheManager;
import app.media.MediaDownloader;
import userprofile.MomentsRecord;
import org.greenrobot.eventbus.EventBus;

public class MomentsSyncManager {
    /**
     * Singleton created lazily by getInstance; volatile so the double-checked read sees a fully
     * constructed object.
     */
    public volatile static MomentsSyncManager instance;
    /**
     * Ids marked by markPending; syncEntity returns without sending these, and removeEntity clears
     * them.
     */
    public ConcurrentHashMap<Long, Boolean> pendingIds;
    /**
     * Ids whose prepareUpload has started; a repeated call for the same id returns early until
     * removeEntity removes it.
     */
    public ConcurrentHashMap<Long, Boolean> processingIds;
    /**
     * Persistence for in-progress moments: updateMoment after each upload, deleteMoment once the
     * server save succeeds.
     */
    public ChatDao store = new ChatDao();

    public MomentsSyncManager() {
        pendingIds = new ConcurrentHashMap<Long, Boolean>();
        processingIds = new ConcurrentHashMap<Long, Boolean>();
    }

    /**
     * Duplicate calls leave the map unchanged; the mark only takes effect when syncEntity is next
     * called.
     */
    public void markPending(MomentsEntity entity) {
        if (pendingIds.containsKey(entity.momentId)) {
            return;
        }

        pendingIds.put(entity.momentId, true);
    }

    /**
     * Entry point for one moment; entity.files must be non-null, and reserved2 is incremented from
     * whatever value it already holds.
     */
    public void prepareUpload(final MomentsEntity entity) {
        if (processingIds.containsKey(entity.momentId)) {
            return;
        }

        processingIds.put(entity.momentId, true);

        final int nFileCount = entity.files.size();

        if (entity.extras == null) {
            entity.extras = new JsonArray();
        }

        // fill the extra json array's size as the file count.
        for (int i = entity.extras.length(); i < nFileCount; i++) {
            try {
                // An empty string marks a file not yet uploaded, which the later loops and
                // uploadMedia test with TextUtils.isEmpty.
                entity.extras.put(i, "");
            } catch (JSONException ex) {
                break;
            }
        }

        // count the files that are already uploaded or have no local file to upload.
        for (int i = 0; i < nFileCount; i++) {
            // A non-empty entry holds the key from an earlier upload, so the file counts as done.
            if (!TextUtils.isEmpty(entity.extras.getString(i))) {
                entity.reserved2++;
                continue;
            }

            MomentTag tag = entity.files.get(i);
            // For category 4, file index 1 is downloaded and uploaded by uploadMedia, so it is
            // not counted here.
            if (entity.categoryId == 4 && i == 1) {
                continue;
            }
            // Null tags or paths count as done so that reserved2 can still reach nFileCount.
            if (tag == null || tag.value == null) {
                entity.reserved2++;
                continue;
            }

            // The same test is used in uploadMedia, so files counted here are exactly those it
            // skips.
            if (!FileUtils2.isNonEmptyFile(tag.value)) {
                entity.reserved2++;
            }
        }

        // if the upload is not finished, do it.
        if (entity.reserved2 != nFileCount) {
            uploadMedia(entity);
        } else {
            // if all uploaded, update progress and sync to server.
            entity.reserved1 = nFileCount * 100;
            EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_PROGRESS, entity));

            // syncEntity returns without calling the listener when the id is pending or -1,
            // leaving the entity stored.
            syncEntity(entity, new SaveListener(){
                @Override
                public void onSaved(MomentsEntity updatedEntity) {
                    removeEntity(updatedEntity);

                    if (!pendingIds.containsKey(updatedEntity.momentId) && updatedEntity.momentId != -1) {
                        // Final progress is file count * 100 + 20, e.g. 220 for 2 files; the 20
                        // above the file total is posted only after the server save. updatedEntity
                        // is the same object the callback was created with.
                        updatedEntity.reserved1 = (entity.reserved2 = nFileCount) * 100 + 20;
                        EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_PROGRESS, updatedEntity));
                    }
                }

                @Override
                public void onSaveFailed(MomentsEntity entity) { }
            });
        }
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists.
     */
    public static MomentsSyncManager getInstance() {
        if (null == instance) {
            synchronized (MomentsSyncManager.class) {
                if (null == instance) {
                    instance = new MomentsSyncManager();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized so the delete and both map removals of one call are not interleaved with
     * another removeEntity; clearing processingIds lets prepareUpload run again for the id.
     */
    public final synchronized void removeEntity(MomentsEntity entity) {
        store.deleteMoment(entity);
        processingIds.remove(entity.momentId);
        pendingIds.remove(entity.momentId);
    }

    /**
     * Callers rely on the early return to stop the 3-second save retries once an id is marked
     * pending.
     */
    public void syncEntity(final MomentsEntity entity, final SaveListener saveListener) {
        if (pendingIds.containsKey(entity.momentId) || entity.momentId == -1) {
            return; // skip marked moments and moments without an id.
        }

        // Every extras entry is sent in file order, including empty ones.
        ArrayList<String> args = new ArrayList<String>();
        for (int i = 0; i < entity.extras.length(); i ++) {
            args.add(entity.extras.getString(i));
        }

        SetMomentRequest setMomentRequest = new SetMomentRequest(
                "" + entity.second, entity.custId, entity.content,
                args, entity.infoKey,
                "" + entity.typeId, entity.urlLink, entity.urlTitle,
                entity.urlPic, "" + entity.categoryId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, setMomentRequest).setMaxLength(0)
                , new EntitySaveCallback(this, entity, saveListener));
    }

    /**
     * Requires extras padded to the file count, as prepareUpload does; each upload's result
     * arrives later through its MediaUploadListener.
     */
    public final void uploadMedia(final MomentsEntity momentEntity) {
        if (momentEntity == null) return;

        final int nFileCount = momentEntity.files.size();
        for (int i=0; i<nFileCount; i ++) {
            // if the extra has been set, we don't need to upload it again.
            if (!TextUtils.isEmpty(momentEntity.extras.getString(i))) {
                continue;
            }

            final MomentTag tag = momentEntity.files.get(i);

            // For category 4, file 1 has a label that is downloaded into the cache and then
            // uploaded as index 1; the tag is used without a null check here.
            if (momentEntity.categoryId == 4 && i == 1) {
                // generate the cache path for the video.
                String cachePath = CacheManager.getInstance().getPath(tag.label) + ".mp4";

                // delete the old video file if existent.
                FileUtils2.deleteFile(cachePath);

                // download the video before uploading it.
                MediaDownloader.download(tag.label, cachePath, new MediaDownloader.DownloadCallback() {
                    @Override
                    public void onComplete(String sSavePath) {
                        // An empty download path falls back to the label itself as the file to
                        // upload.
                        if (!TextUtils.isEmpty(sSavePath)) {
                            tag.value = sSavePath;
                        } else {
                            tag.value = tag.label;
                        }

                        // Only when both path and label are empty: the moment is dropped and final
                        // progress posted without uploading.
                        if (TextUtils.isEmpty(tag.value)) {
                            removeEntity(momentEntity);
                            momentEntity.reserved1 = (momentEntity.reserved2 = nFileCount) * 100 + 20;
                            EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_PROGRESS, momentEntity));
                        } else {
                            // Drops the partial percentage and adds one finished step, e.g. 137
                            // becomes 200.
                            momentEntity.reserved1 = momentEntity.reserved1 / 100 * 100 + 100;
                            uploadFile(momentEntity, 1, tag.value);
                        }
                    }

                    @Override
                    public void onProgress(float v) {
                        // The download's value is added to the completed hundreds, e.g. reserved1
                        // 100 and v 42.5 give 142; events are posted only after a rise of at least
                        // 5.
                        int progress = momentEntity.reserved1 / 100 * 100 + (int) v;
                        if (progress - momentEntity.reserved1 >= 5) {
                            momentEntity.reserved1 = progress;
                            EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_PROGRESS, momentEntity));
                        }
                    }
                });
            } else {
                // Files failing this test were already counted as done by prepareUpload.
                if (tag != null && tag.value != null && FileUtils2.isNonEmptyFile(tag.value)) {
                    uploadFile(momentEntity, i, tag.value);
                }
            }
        }
    }

    /**
     * The file count goes to the listener so it can tell when the last upload has reported.
     */
    public final void uploadFile(MomentsEntity entity, int fileIndex, String sFileName) {
        int nFileCount = entity.files.size();
        String fileName = FileUtils2.getFileName(sFileName);
        postFile(entity.infoKey, fileName, sFileName, fileIndex, new MediaUploadListener(this, entity, fileIndex, nFileCount));
    }

    public final void postFile(String key, String name, String filePath, int fileIndex, UploadProgressListener listener) {
        // The query parameters are appended directly to the base upload URL.
        String url = ApiUrls.getFileUploadUrl() + "return=url&m=dynamic";

        // The task key is infoKey followed by the index, e.g. "k" and 2 give "k2".
        UploadTask uploadTask = new UploadTask(this, key + fileIndex, filePath, url, "uploadedFile", name) {

        };

        // UploadCallback keeps every argument so a retry can repeat this exact postFile.
        RequestManager.getInstance().submitTask(uploadTask, new UploadCallback(this, listener, fileIndex, key, name, filePath));
    }

    public interface SaveListener {
        void onSaved(MomentsEntity entity);
        void onSaveFailed(MomentsEntity entity);
    }

    /**
     * Handles the save response; a null or non-success response and a transport failure both
     * schedule syncEntity again after 3 seconds.
     */
    private static class EntitySaveCallback extends RequestCallback {

        private final MomentsSyncManager manager;

        private final MomentsEntity entity;

        private final SaveListener listener;

        public EntitySaveCallback(MomentsSyncManager manager, MomentsEntity entity, SaveListener listener) {
            this.manager = manager;
            this.entity = entity;
            this.listener = listener;
        }

        @Override
        public void onSuccess(Object who, ApiResponse response, boolean fromCache, String sourceInfo) {
            // Only requests owned by a MomentsSyncManager are handled, as the builder was given
            // the manager as owner.
            if (!(who instanceof MomentsSyncManager)) {
                return;
            };

            MomentsSyncManager _manager = (MomentsSyncManager)who;

            // The response is assumed to be the SetMomentRequest sent by syncEntity.
            SetMomentRequest saveRequest = (SetMomentRequest) response;
            if (null == saveRequest || saveRequest.code != ApiResponse.CODE_SUCCESS) {
                new Handler().postDelayed(new SaveRetryRunnableA(this, _manager), 3000);
            } else {
                // Server-assigned ids replace the local ones before the listener runs, so it sees
                // the saved values.
                entity.creationDate = ScreenUtils.getCurrentTimeSeconds();
                entity.infoId = saveRequest.infoId;
                entity.infoKey = saveRequest.infoKey;

                if (null != listener) {
                    listener.onSaved(entity);
                }
            }
        }

        @Override
        public void onProgress(Object who, long total, long current, String sourceInfo) {

        }

        @Override
        public void onFailure(Object who, boolean fromCache, String errStr, String sourceInfo) {
            if (!(who instanceof MomentsSyncManager)) {
                return;
            };

            MomentsSyncManager _manager = (MomentsSyncManager)who;
            // Transport failures are retried the same way as a non-success code.
            new Handler().postDelayed(new SaveRetryRunnableB(this, _manager), 3000);
        }

        /**
         * Resends the save after a non-success response, with the same entity and listener.
         */
        private static class SaveRetryRunnableA implements Runnable {
            private final EntitySaveCallback callback;
            private final MomentsSyncManager manager;

            public SaveRetryRunnableA(EntitySaveCallback callback, MomentsSyncManager manager) {
                this.callback = callback;
                this.manager = manager;
            }

            @Override
            public void run() {
                manager.syncEntity(callback.entity, callback.listener);
            }
        }

        /**
         * Resends the save after a transport failure, with the same entity and listener.
         */
        private static class SaveRetryRunnableB implements Runnable {
            private final EntitySaveCallback callback;
            private final MomentsSyncManager manager;

            public SaveRetryRunnableB(EntitySaveCallback callback, MomentsSyncManager manager) {
                this.callback = callback;
                this.manager = manager;
            }

            @Override
            public void run() {
                manager.syncEntity(callback.entity, callback.listener);
            }
        }
    }

    public interface UploadProgressListener {
        void onUploaded(int index, String key, String url);

        void onProgress(int index, long totalSize, long uploadedSize);
    }

    /**
     * One listener per file upload; index is the file's position and size the moment's file count.
     */
    private static class MediaUploadListener implements UploadProgressListener {
        private final MomentsSyncManager manager;
        private final MomentsEntity momentEntity;
        private final int index;
        private final int size;

        public MediaUploadListener(MomentsSyncManager manager, MomentsEntity momentEntity, int index, int size) {
            this.manager = manager;
            this.momentEntity = momentEntity;
            this.index = index;
            this.size = size;
        }

        @Override
        public void onProgress(int index, long totalSize, long uploadedSize) {
            // True unless the moment is category 4 and this is not file 1, so for category 4 only
            // file 1 drives progress. Example: reserved1 200 with 512 of 1024 bytes gives 250.
            if (momentEntity.categoryId != 4 || momentEntity.categoryId == 4 && this.index == 1) {
                // reserved1 holds the finished file count * 100 plus the current file's percentage.
                int progress = momentEntity.reserved1 / 100 * 100 + (int) (uploadedSize * 100.0f / totalSize);

                if (progress - momentEntity.reserved1 >= 5) {
                    momentEntity.reserved1 = progress;

                    EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_PROGRESS, momentEntity));
                }
            }
        }

        @Override
        public void onUploaded(int index, String key, String url) {
            // A response with neither key nor url is ignored and does not count as done.
            if (momentEntity == null || (key == null && url == null)) {
                return;
            }

            // reserved2 is shared by all listeners of the entity and counts finished files.
            momentEntity.reserved2 ++;

            if (momentEntity.categoryId != 4 || momentEntity.categoryId == 4 && this.index == 1) {
                // Raises progress only to the finished-files floor, so it never moves backwards.
                if (momentEntity.reserved1 < momentEntity.reserved2 * 100) {
                    momentEntity.reserved1 = momentEntity.reserved2 * 100;

                    EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_PROGRESS, momentEntity));
                }

            }

            try {
                // Only the key is stored, at the file's index; the url is not kept.
                momentEntity.extras.put(index, key);
            } catch (JSONException ex) {
            }

            // Persisting the key lets a later prepareUpload skip this file.
            manager.store.updateMoment(momentEntity);

            // Whichever upload brings reserved2 up to the file count triggers the save, e.g. the
            // third of 3.
            if (size == momentEntity.reserved2) {
                manager.syncEntity(momentEntity, new SyncCompleteListener(this));
            }
        }

        /**
         * Repeats prepareUpload's completion steps: removes the entity, then posts size * 100 + 20
         * as final progress.
         */
        public static class SyncCompleteListener implements SaveListener {

            private final MediaUploadListener mediaListener;

            public SyncCompleteListener(MediaUploadListener mediaListener) {
                this.mediaListener = mediaListener;
            }

            @Override
            public void onSaved(MomentsEntity svrEntity) {
                mediaListener.manager.removeEntity(svrEntity);

                if (!mediaListener.manager.pendingIds.containsKey(svrEntity.momentId) && svrEntity.momentId != -1) {
                    svrEntity.reserved1 = (mediaListener.momentEntity.reserved2 = mediaListener.size) * 100 + 20;
                    EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_PROGRESS, svrEntity));
                }
            }

            @Override
            public void onSaveFailed(MomentsEntity svrEntity) { }
        }
    }

    /**
     * Adapts RequestManager upload events to an UploadProgressListener and keeps the postFile
     * arguments for retries.
     */
    private static class UploadCallback implements UploadListener {

        private final MomentsSyncManager manager;

        private final UploadProgressListener progressListener;

        private final int index;
        private final String key;
        private final String fileName;
        private final String path;

        public UploadCallback(MomentsSyncManager manager, UploadProgressListener progressListener, int index, String key, String name, String path) {
            this.manager = manager;
            this.progressListener = progressListener;
            this.index = index;
            this.key = key;
            this.fileName = name;
            this.path = path;
        }

        @Override
        public void onProgress(Object who, String key, long size, long position) {
            if (progressListener != null) {
                // size is passed as the total and position as the uploaded amount.
                progressListener.onProgress(index, size, position);
            }
        }

        @Override
        public void onFailure(Object who, String errCode, String errStr) {
            if (!(who instanceof MomentsSyncManager)) {
                return;
            };

            MomentsSyncManager manager = (MomentsSyncManager)who;
            // An upload failure repeats the same postFile after 3 seconds.
            new Handler().postDelayed(new UploadRetryRunnableB(this, manager), 3000);
        }

        @Override
        public void onSuccess(Object who, String key, String response, String sourceInfo) {
            if (!(who instanceof MomentsSyncManager)) {
                return;
            };

            MomentsSyncManager _manager = (MomentsSyncManager)who;

            try {
                // Expects a code and a data object with key and url; a parse error, other code or
                // missing data falls through to the retry below.
                JsonBuilder json = new JsonBuilder(response);
                int code = json.getInt("code");
                if (code == ApiResponse.CODE_SUCCESS) {
                    JsonBuilder data = json.getObject("data");
                    if (null != data) {
                        String vkey = data.getString("key");
                        String vurl = data.getString("url");
                        if (progressListener != null) {
                            progressListener.onUploaded(index, vkey, vurl);
                        }
                        // Returning here is the only way to skip the retry.
                        return;
                    }
                }
            } catch (JSONException ex) {

            }

            new Handler().postDelayed(new UploadRetryRunnableA(this, _manager), 3000);
        }

        /**
         * Retries an upload whose response was unusable.
         */
        private static class UploadRetryRunnableA implements Runnable {
            private final UploadCallback callback;
            private final MomentsSyncManager manager;

            public UploadRetryRunnableA(UploadCallback callback, MomentsSyncManager manager) {
                this.callback = callback;
                this.manager = manager;
            }

            @Override
            public void run() {
                manager.postFile(callback.key, callback.fileName, callback.path,
                        callback.index, callback.progressListener);
            }
        }

        /**
         * Retries an upload that failed outright.
         */
        private static class UploadRetryRunnableB implements Runnable {
            private final UploadCallback callback;
            private final MomentsSyncManager manager;

            public UploadRetryRunnableB(UploadCallback callback, MomentsSyncManager manager) {
                this.callback = callback;
                this.manager = manager;
            }

            @Override
            public void run() {
                manager.postFile(callback.key, callback.fileName, callback.path,
                        callback.index, callback.progressListener);
            }
        }
    }
}
