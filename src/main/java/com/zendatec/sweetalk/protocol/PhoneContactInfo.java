/*
 * Describes one phone contact entry. It is built from server JSON through fromJson and
 * listFromJson, and passed between components as a Parcelable whose write and read order match
 * field for field.
 */
package com.zendatec.sweetalk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

public class PhoneContactInfo implements Parcelable {

	public long id;
	public String name;
	public String phone;
	public long custId;
	public int statusId;
	public int flag;
	
	public PhoneContactInfo() {
		this.flag = 0;
	}
	
	/**
	 * Only cust_id, id and status_id are read. name and phone stay null, and flag stays 0 from the
	 * constructor.
	 */
	public static PhoneContactInfo fromJson(JsonBuilder json) {
		PhoneContactInfo item = new PhoneContactInfo();
		item.custId = json.readLongValue("cust_id");
		item.id = json.readLongValue("id");
		item.statusId = json.readIntValue("status_id");
		
		return item;
	}
	
	/**
	 * Entries for which objectAt returns null are skipped, so the result can be shorter than
	 * json.count(). An empty array gives an empty list.
	 */
	public static ArrayList<PhoneContactInfo> listFromJson(JsonArray json) {
		ArrayList<PhoneContactInfo> array = new ArrayList<PhoneContactInfo>();
		
		for (int i = 0; i < json.count(); i++) {
			JsonBuilder tempJson = json.objectAt(i);
			if (tempJson != null) {
				array.add(PhoneContactInfo.fromJson(tempJson));
			}
		}
		
		return array;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel. name and phone may be null when the item came
		// from fromJson.
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.phone);
		dest.writeLong(this.custId);
		dest.writeInt(this.statusId);
		dest.writeInt(this.flag);
	}
	
	public static final Parcelable.Creator<PhoneContactInfo> CREATOR = new Parcelable.Creator<PhoneContactInfo>() {

		@Override
		public PhoneContactInfo createFromParcel(Parcel source) {
			PhoneContactInfo item = new PhoneContactInfo();
			item.id = source.readLong();
			item.name = source.readString();
			item.phone = source.readString();
			item.custId = source.readLong();
			item.statusId = source.readInt();
			item.flag = source.readInt();
			
			return item;
		}

		@Override
		public PhoneContactInfo[] newArray(int size) {
			return new PhoneContactInfo[size];
		}
	};

}
