/*
 * Uploads the file of one queued media message on a worker thread and turns the server reply into
 * the message's next step. It runs ResumableUpload with tag "0", attaching UploadProgressListener
 * only for type 2 messages. Once the upload returns, a cancelled PendingMsg is left untouched;
 * otherwise a reply with code 2000 and a data object gives the message new extras holding that
 * url, which are saved before PushService.requeueUploadItem queues it for sending. A failed
 * upload, another code, missing data or unreadable JSON ends in failUploadItem.
 */
package com.zendatec.sweetalk.service;

import app.download.ResumableUpload;

import com.alvotor.json.JsonBuilder;

import org.json.JSONException;

public class UploadTask implements Runnable {
    public final PushService service;
    public final String path;
    public final String url;
    public final String fileName;
    public final PushService.PendingMsg pending;

    public UploadTask(
            PushService service,
            String path,
            String url,
            String fileName,
            PushService.PendingMsg pending) {
        this.service = service;
        this.path = path;
        this.url = url;
        this.fileName = fileName;
        this.pending = pending;
    }

    @Override
    public void run() {
        ResumableUpload uploader = new ResumableUpload(service, "0", path, url, "uploadedFile", fileName);
        if (pending.msg.type == 2) {
            uploader.setListener(new UploadProgressListener(this));
        }

        String ret = uploader.uploadResumable();
        if (pending.cancelled) {
            return;
        }

        if (uploader.succeeded) {
            try {
                JsonBuilder json = new JsonBuilder(ret);
                if (!(json.getInt("code") == 2000)) {
                    service.failUploadItem(pending);
                    return;
                }

                JsonBuilder data = json.getObject("data");
                if (data == null) {
                    service.failUploadItem(pending);
                    return;
                }

                // A new object replaces any earlier extras, so after this upload they carry only
                // the url.
                JsonBuilder extrasJson = new JsonBuilder();
                extrasJson.putString("url", data.getRawString("url"));
                pending.msg.extrasJson = extrasJson;
                pending.msg.secondContent = extrasJson.toString();
                service.store.updateMsgUploadContent(pending.msg);
                service.requeueUploadItem(pending);
            } catch (JSONException e) {
                service.failUploadItem(pending);
            }
        } else {
            service.failUploadItem(pending);
        }
    }
}
