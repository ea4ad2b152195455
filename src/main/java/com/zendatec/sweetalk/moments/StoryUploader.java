package com.zendatec.sweetalk.moments;

import app.valrara.MomentsSyncManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;

import userprofile.MomentsRecord;

/**
 * Sends a story (a moment kept in the local moments table) the way every moment is sent, through the live
 * MomentsSyncManager (files first, then moments.setMoment), and tells the caller its progress and its end
 * from the MomentsRecord KIND_PROGRESS events that manager posts (reserved1: file count * 100 + 20 when saved).
 */
public class StoryUploader {
    public interface UploadListener {
        void onFinished(MomentsEntity entity);

        void onProgress(MomentsEntity entity, int written, int total);
    }

    private static StoryUploader instance;
    private final HashMap<Long, UploadListener> listeners = new HashMap<>();

    public static synchronized StoryUploader getInstance() {
        if (instance == null) {
            instance = new StoryUploader();
        }
        return instance;
    }

    public void upload(MomentsEntity entity, UploadListener listener) {
        synchronized (listeners) {
            listeners.put(entity.momentId, listener);
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        MomentsSyncManager.getInstance().prepareUpload(entity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMomentsRecord(MomentsRecord record) {
        if (record == null || record.kind != MomentsRecord.KIND_PROGRESS || record.moments == null) {
            return;
        }
        MomentsEntity entity = record.moments;
        UploadListener listener;
        synchronized (listeners) {
            listener = listeners.get(entity.momentId);
        }
        if (listener == null) {
            return;
        }
        int total = (entity.files == null ? 0 : entity.files.size()) * 100;
        if (entity.reserved1 > total) {
            synchronized (listeners) {
                listeners.remove(entity.momentId);
            }
            listener.onFinished(entity);
        } else {
            listener.onProgress(entity, entity.reserved1, total);
        }
    }
}
