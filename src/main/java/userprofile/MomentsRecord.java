package userprofile;

import com.zendatec.sweetalk.moments.MomentsEntity;

/**
 * Pairs a moments entity with an integer kind; the constructor takes kind first.
 */
public class MomentsRecord {
    public MomentsEntity moments;
    public int kind;

    public MomentsRecord(int kind, MomentsEntity moments) {
        this.moments = moments;
        this.kind = kind;
    }

    public static final int KIND_1000 = 1000;
    public static final int KIND_2000 = 2000;
    public static final int KIND_3000 = 3000;
    public static final int KIND_4000 = 4000;
    public static final int KIND_5000 = 5000;
    public static final int KIND_6000 = 6000;
}
