package y5;

import com.amap.api.services.core.PoiItem;

/** A place of a place list (PoiResultAdapter) and whether it is the one picked. */
public class PoiItemWrapper {

    public final PoiItem poiItem;
    public boolean selected;

    public PoiItemWrapper(PoiItem poiItem) {
        this.poiItem = poiItem;
    }
}
