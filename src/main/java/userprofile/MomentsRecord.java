/*
 * Pairs a MomentsEntity with an int kind. The constructor takes kind first, and the constants
 * below are the kind values.
 */
package userprofile;

import com.zendatec.sweetalk.moments.MomentsEntity;

public class MomentsRecord {
    public MomentsEntity moments;
    public int kind;

    public MomentsRecord(int kind, MomentsEntity moments) {
        this.moments = moments;
        this.kind = kind;
    }

    /**
     * Kind codes step by 1000; nothing in this class restricts kind to these values.
     */
    public static final int KIND_DELETED = 1000;
    public static final int KIND_UPDATED = 2000;
    public static final int KIND_PUBLISHED = 3000;
    public static final int KIND_SYNCED = 4000;
    public static final int KIND_5000 = 5000;
    public static final int KIND_PROGRESS = 6000;
}
