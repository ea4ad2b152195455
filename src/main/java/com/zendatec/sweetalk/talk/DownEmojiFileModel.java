/*
 * Parcelable holder for one file entry of an emoji pack, an id and a name; the parcel constructor
 * reads them in the same order writeToParcel writes them, int then string.
 */
package com.zendatec.sweetalk.talk;

import android.os.Parcel;
import android.os.Parcelable;

public class DownEmojiFileModel implements Parcelable {

	public int id;
	public String name;

	public DownEmojiFileModel(){}

	public DownEmojiFileModel(Parcel in) {
		id = in.readInt();
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}

	public static final Creator<DownEmojiFileModel> CREATOR = new Creator<DownEmojiFileModel>() {
		@Override
		public DownEmojiFileModel createFromParcel(Parcel in) {
			return new DownEmojiFileModel(in);
		}

		@Override
		public DownEmojiFileModel[] newArray(int size) {
			return new DownEmojiFileModel[size];
		}
	};
}
