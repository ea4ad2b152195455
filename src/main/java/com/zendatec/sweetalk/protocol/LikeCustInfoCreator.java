/*
 * Creator that turns a parcel back into a LikeCustInfo by reading its seven fields one after
 * another, plus the typed array factory that Parcelable needs.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/** Rebuilds a LikeCustInfo from a parcel in the order writeToParcel wrote it. */
public class LikeCustInfoCreator implements Parcelable.Creator<LikeCustInfo> {
    @Override
    public LikeCustInfo createFromParcel(Parcel source) {
        LikeCustInfo info = new LikeCustInfo();
        // Parcel reads are positional, so reordering any of these lines shifts every later value
        // into the wrong field.
        info.custId = source.readLong();
        info.nickname = source.readString();
        info.likedCustId = source.readLong();
        info.avatar = source.readString();
        info.likeType = source.readInt();
        info.likeTime = source.readLong();
        info.likeStatus = source.readInt();
        return info;
    }

    @Override
    public LikeCustInfo[] newArray(int size) {
        return new LikeCustInfo[size];
    }
}
