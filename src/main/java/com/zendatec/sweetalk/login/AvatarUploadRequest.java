package com.zendatec.sweetalk.login;

import java.io.File;

import app.download.UploadTask;

/** Uploads the cropped avatar of the profile screen (multipart field as given, to the avatar host). */
public class AvatarUploadRequest extends UploadTask {

    public AvatarUploadRequest(RegisterMeInfoActivity activity, String uploadKey, String path, String url, String field) {
        super(activity, uploadKey, path, url, field, new File(path).getName());
    }
}
