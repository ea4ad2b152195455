/*
 * Reports upload progress to the service's clients for messages that UploadTask uploads, which
 * attaches it to type 2 messages only. Progress is bytesSent divided by total, and only a rise of
 * 0.05 or more over the value saved in the message's latitude is broadcast and saved; example:
 * after 0.30, a reading of 0.33 is skipped and 0.36 is sent. The result callbacks stay empty
 * because UploadTask reads the outcome from the uploader after uploadResumable returns.
 */
package com.zendatec.sweetalk.service;

import android.os.RemoteException;

import app.callback.UploadListener;

public class UploadProgressListener implements UploadListener {

    public final UploadTask task;

    public UploadProgressListener(UploadTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(Object arg0, String arg1, long total,
                           long bytesSent) {
        float progress = bytesSent * 1.0F / total;
        if (progress - task.pending.msg.latitude >= 0.05) {
            task.pending.msg.latitude = progress;
            synchronized (task.service.callbackLock) {
                try {
                    int count = task.service.callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        try {
                            task.service.callbacks.getBroadcastItem(i).onMessage(task.pending.msg);
                        } catch (RemoteException e) {
                            // This callback failed; the remaining callbacks still get the update.
                        }
                    }
                } finally {
                    task.service.callbacks.finishBroadcast();
                }
            }
        }
    }

    @Override
    public void onSuccess(Object arg0, String arg1, String rawResponse, String arg3) {
        
    }

    @Override
    public void onFailure(Object arg0, String arg1, String arg2) {
        
    }

}
