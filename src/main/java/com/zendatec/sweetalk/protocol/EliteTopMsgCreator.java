/*
 * Rebuilds an EliteTopMsg from a Parcel field by field. A Parcel keeps no names, so one read of
 * the wrong type or in the wrong place shifts every later field.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads an EliteTopMsg back in the order EliteTopMsg.writeToParcel wrote it. */
public class EliteTopMsgCreator implements Parcelable.Creator<EliteTopMsg> {

	@Override
	public EliteTopMsg createFromParcel(Parcel source) {
		EliteTopMsg msg = new EliteTopMsg();
		msg.topMsgId = source.readLong();
		msg.fromCustId = source.readLong();
		msg.nickname = source.readString();
		msg.startTime = source.readLong();
		msg.endTime = source.readLong();
		msg.content = source.readString();
		msg.extraData = source.readString();
		msg.createTime = source.readLong();
		msg.updateTime = source.readLong();
		msg.title = source.readString();
		msg.status = source.readInt();
		msg.topType = source.readInt();
		// The extras JSON goes through EliteMsgCreator.readJson, so a missing or unparsable string
		// gives an empty JsonBuilder instead of an exception.
		msg.extras = EliteMsgCreator.readJson(source.readString());
		return msg;
	}

	@Override
	public EliteTopMsg[] newArray(int size) {
		return new EliteTopMsg[size];
	}
}
