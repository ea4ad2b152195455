/*
 * Parcelable record of a user who gave a like, with IDs, nickname, avatar, like type, time and
 * status. The fields are written in declaration order for LikeCustInfoCreator to read back.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ScreenUtils;

/**
 * 喜欢/赞的用户
 * 
 *
 */
public class LikeCustInfo implements Parcelable{

	public long custId = 0;
	public String nickname;
	public long likedCustId;
	public String avatar;
	public int likeType;
	/**
	 * Defaults to the creation time in seconds.
	 */
	public long likeTime = ScreenUtils.getCurrentTimeSeconds();
	public int likeStatus;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(custId);
		dest.writeString(nickname);
		dest.writeLong(likedCustId);
		dest.writeString(avatar);
		dest.writeInt(likeType);
		dest.writeLong(likeTime);
		dest.writeInt(likeStatus);
	}

	public static final Parcelable.Creator<LikeCustInfo> CREATOR = new LikeCustInfoCreator();
}
