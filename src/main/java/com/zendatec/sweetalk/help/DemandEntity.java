/*
 * Holds one selectable option, with an id, a title and a selected flag. It can be built from JSON
 * objects and passed between activities as a Parcelable. Items parsed from JSON always start
 * unselected, while a parcel carries the current flag across.
 */
package com.zendatec.sweetalk.help;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

public class DemandEntity  implements Parcelable {
    public int id;
    public String title;
    public boolean selected;

    public static DemandEntity fromJson(JsonBuilder jb) {
        DemandEntity entity = new DemandEntity();
        entity.id = jb.getInt("id");
        entity.title = jb.getString("title");
        entity.selected = false;
        return entity;
    }

    /**
     * Skips any index where getObject returns null, so the result can be shorter than the array;
     * an empty array gives an empty list.
     */
    public static ArrayList<DemandEntity> fromJsonArray(JsonArray json) {
        ArrayList<DemandEntity> al = new ArrayList<DemandEntity>();

        for (int i = 0; i<json.length(); i++) {
            JsonBuilder item = json.getObject(i);
            if (item != null) {
                al.add(DemandEntity.fromJson(item));
            }
        }
        return al;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes id, title and selected as an int, in that order; createFromParcel must read them
        // back in exactly the same order.
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeInt(selected ? 1 : 0);
    }

    public static final Parcelable.Creator<DemandEntity> CREATOR = new Parcelable.Creator<DemandEntity>() {
        @Override
        public DemandEntity createFromParcel(Parcel in) {
            DemandEntity entity = new DemandEntity();
            entity.id = in.readInt();
            entity.title = in.readString();
            // Any value of 1 or more reads back as selected; writeToParcel only ever writes 1 or
            // 0.
            entity.selected = (in.readInt() >= 1);
            return entity;
        }

        @Override
        public DemandEntity[] newArray(int size) {
            return new DemandEntity[size];
        }
    };
}
