package com.zendatec.sweetalk.share;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a share sheet shares: a web page (title, description, url), the text for SMS, and for a
 * shared moment its picture, id and author.
 */
public class ShareDataEntity implements Parcelable {
    public String title;
    public String description;
    public String url;
    /** text for SMS / contacts; when empty, description and url are sent */
    public String shareText;
    public String imageUrl;
    public String infoId;
    public String userName;
    public String userLabel;
    public String userAvatar;

    public ShareDataEntity() {
    }

    protected ShareDataEntity(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        shareText = in.readString();
        imageUrl = in.readString();
        infoId = in.readString();
        userName = in.readString();
        userLabel = in.readString();
        userAvatar = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(shareText);
        dest.writeString(imageUrl);
        dest.writeString(infoId);
        dest.writeString(userName);
        dest.writeString(userLabel);
        dest.writeString(userAvatar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShareDataEntity> CREATOR = new Creator<ShareDataEntity>() {
        @Override
        public ShareDataEntity createFromParcel(Parcel in) {
            return new ShareDataEntity(in);
        }

        @Override
        public ShareDataEntity[] newArray(int size) {
            return new ShareDataEntity[size];
        }
    };
}
