/*
 * Carries one author's story summary and its moments between screens as a Parcelable.
 * writeToParcel and createFromParcel handle the fields in the same fixed order, which must stay in
 * step for a StoryInfo to come back intact.
 */
package com.zendatec.sweetalk.moments;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StoryInfo implements Parcelable
{
    public String content;
    public String author;
    public int storyType;
    public int storyCount;
    /**
     * Starts non-null so createFromParcel can fill it in place with readTypedList.
     */
    public ArrayList<MomentsEntity> moments = new ArrayList<MomentsEntity>();
    /** When the author's newest story moment was made (s), and whether this user has seen it (1) or not (0). */
    public int updateTime;
    public int readState;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order here is content, author, storyType, storyCount, moments, custId, updateTime,
        // readState; createFromParcel must read in exactly this order.
        dest.writeString(content);
        dest.writeString(author);
        dest.writeInt(storyType);
        dest.writeInt(storyCount);
        dest.writeTypedList(moments);
        // Written sixth even though the field is declared last; field order in the class does not
        // matter, only that the read matches.
        dest.writeString(custId);
        dest.writeInt(updateTime);
        dest.writeInt(readState);
    }

    public static final Parcelable.Creator<StoryInfo> CREATOR = new Parcelable.Creator<StoryInfo>()
    {

        @Override
        public StoryInfo createFromParcel(Parcel in)
        {
            StoryInfo info = new StoryInfo();
            info.content = in.readString();
            info.author = in.readString();
            info.storyType = in.readInt();
            info.storyCount = in.readInt();
            in.readTypedList(info.moments, MomentsEntity.CREATOR);
            info.custId = in.readString();
            info.updateTime = in.readInt();
            info.readState = in.readInt();
            return info;
        }

        @Override
        public StoryInfo[] newArray(int size)
        {
            return new StoryInfo[size];
        }
    };

    /** Id of the story's author (author holds the name). */
    public String custId;
}
