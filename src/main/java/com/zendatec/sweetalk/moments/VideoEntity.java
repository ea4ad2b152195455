package com.zendatec.sweetalk.moments;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable holder of the moments handed to the full-screen video list (extra "data").
 */
public class VideoEntity implements Parcelable
{
    public String content;
    public String author;
    public int storyType;
    public int storyCount;
    public ArrayList<MomentsEntity> moments = new ArrayList<MomentsEntity>();

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the read order in createFromParcel exactly, or values land in the
        // wrong fields.
        dest.writeString(content);
        dest.writeString(author);
        dest.writeInt(storyType);
        dest.writeInt(storyCount);
        dest.writeTypedList(moments);
    }

    public static final Parcelable.Creator<VideoEntity> CREATOR = new Parcelable.Creator<VideoEntity>()
    {

        @Override
        public VideoEntity createFromParcel(Parcel in)
        {
            VideoEntity info = new VideoEntity();
            info.content = in.readString();
            info.author = in.readString();
            info.storyType = in.readInt();
            info.storyCount = in.readInt();
            // Fills the list created at field initialization, so moments is never null after
            // unparceling.
            in.readTypedList(info.moments, MomentsEntity.CREATOR);
            return info;
        }

        @Override
        public VideoEntity[] newArray(int size)
        {
            return new VideoEntity[size];
        }
    };
}
