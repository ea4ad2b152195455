/*
 * Bundles one page of MomentsEntity items with a total, a cursor string, a page size and a
 * direction flag. The constructor takes direction first and the list last, which is the reverse of
 * field order.
 */
package userprofile;

import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;

public class MomentsPage {
    public ArrayList<MomentsEntity> moments;
    public int total;
    public String cursor;
    public int pageSize;
    public int direction;

    public MomentsPage(int direction, String cursor, int total, int pageSize,
                       ArrayList<MomentsEntity> moments) {
        this.moments = moments;
        this.total = total;
        this.cursor = cursor;
        this.pageSize = pageSize;
        this.direction = direction;
    }

    /**
     * The two values meant for direction; the constructor does not check the value it receives.
     */
    public static final int DIRECTION_NEWER = 1;
    public static final int DIRECTION_OLDER = 2;
}
