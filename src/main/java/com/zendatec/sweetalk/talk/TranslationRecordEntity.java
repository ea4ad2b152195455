/*
 * Holds one translation record, with its texts, audio file name, type, state and time, and makes
 * it Parcelable so it can be passed through a Parcel. writeToParcel and CREATOR must read and
 * write the same fields in the same order and with the same types, so a new field has to be added
 * to both.
 */
package com.zendatec.sweetalk.talk;

import android.os.Parcel;
import android.os.Parcelable;

public class TranslationRecordEntity implements Parcelable {
    public long id;
    public String sourceText;
    public String translatedText;
    public String audioFileName;
    public int type;
    public int state;
    public String timeText;
    /** create_time of the record, in seconds. */
    public int recordTime;

    @Override
    public int describeContents() {
        // Returns 0 because the record holds only primitives and strings, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract that createFromParcel reads back.
        dest.writeLong(id);
        dest.writeString(sourceText);
        dest.writeString(translatedText);
        dest.writeString(audioFileName);
        dest.writeInt(type);
        dest.writeInt(state);
        dest.writeString(timeText);
        dest.writeInt(recordTime);
    }

    public static final Creator<TranslationRecordEntity> CREATOR = new Creator<TranslationRecordEntity>() {
        @Override
        public TranslationRecordEntity createFromParcel(Parcel in) {
            // Reads fields in exactly the written order; a single mismatch would shift every later
            // field into the wrong member.
            TranslationRecordEntity entity = new TranslationRecordEntity();
            entity.id = in.readLong();
            entity.sourceText = in.readString();
            entity.translatedText = in.readString();
            entity.audioFileName = in.readString();
            entity.type = in.readInt();
            entity.state = in.readInt();
            entity.timeText = in.readString();
            entity.recordTime = in.readInt();
            return entity;
        }

        @Override
        public TranslationRecordEntity[] newArray(int size) {
            return new TranslationRecordEntity[size];
        }
    };
}
