package com.zendatec.sweetalk.login;

import java.io.File;

import app.download.UploadTask;

/** Uploads a picture of the profile screen to the file host (m=dynamic, the reply carries its url). */
public class DynamicUploadRequest extends UploadTask {

    public DynamicUploadRequest(RegisterMeInfoActivity activity, String uploadKey, String path, String url, String field) {
        super(activity, uploadKey, path, url, field, new File(path).getName());
    }
}
