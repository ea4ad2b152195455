/*
 * Holds one menu row's label and color and carries it through a Parcel, which is how
 * BottomDialogActivity receives its rows in an Intent bundle.
 */
package com.zendatec.sweetalk.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class MenuEntity implements Parcelable {
    public int textColor;
    public String text;
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order written here must match the read order in createFromParcel: color int
        // first, then text.
        dest.writeInt(textColor);
        dest.writeString(text);
    }

    /**
     * Rebuilds each row field by field in write order.
     */
    public static final Parcelable.Creator<MenuEntity> CREATOR = new Creator<MenuEntity>() {
        @Override
        public MenuEntity createFromParcel(Parcel source) {
            MenuEntity menuEntity = new MenuEntity();
            menuEntity.textColor = source.readInt();
            menuEntity.text = source.readString();
            return menuEntity;
        }

        @Override
        public MenuEntity[] newArray(int size) {
            return new MenuEntity[size];
        }
    };
}
