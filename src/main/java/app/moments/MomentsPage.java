/*
 * Holds a list of moments entries together with a page index.
 */
package app.moments;

import com.zendatec.sweetalk.moments.MomentsEntity;

import java.util.ArrayList;

public class MomentsPage {
    public ArrayList<MomentsEntity> moments = new ArrayList();
    public int pageIndex;
}
