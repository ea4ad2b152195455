/*
 * Parcelable record for a pinned message, holding the sender, a start and end time, content,
 * title, status, type and a JSON builder for extras. writeToParcel follows field order, except
 * that createTime is written before updateTime.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ScreenUtils;
import com.alvotor.json.JsonBuilder;

/**
 * 
 *         置顶消息
 */
public class EliteTopMsg implements Parcelable {

	public long topMsgId;
	public long fromCustId;
	public String nickname;
	public long startTime;
	public long endTime;
	public String content;
	public String extraData;
	/**
	 * Here updateTime defaults to milliseconds and createTime to seconds, the reverse of EliteMsg.
	 */
	public long updateTime = ScreenUtils.getCurrentTimeMillis();;
	public long createTime = ScreenUtils.getCurrentTimeSeconds();;
	public String title;
	public int status;
	public int topType = 0;
	public JsonBuilder extras = new JsonBuilder();
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(topMsgId);
		dest.writeLong(fromCustId);
		dest.writeString(nickname);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeString(content);
		dest.writeString(extraData);
		// createTime goes out before updateTime, so a reader must take them in that order to avoid
		// swapping them.
		dest.writeLong(createTime);
		dest.writeLong(updateTime);
		dest.writeString(title);
		dest.writeInt(status);
		dest.writeInt(topType);
		dest.writeString(extras.toString());
	}

	public static final Parcelable.Creator<EliteTopMsg> CREATOR = new EliteTopMsgCreator();
}
