/*
 * Turns JSON objects into tag label/value pairs, reading the label from key "s" and the value from
 * key "o".
 */
package app.valrara;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

public class MomentTag {
    public String label;
    public String value;

    public static MomentTag fromJson(JsonBuilder json) {
        MomentTag MomentTag = new MomentTag();
        MomentTag.label = json.getString("s");
        MomentTag.value = json.getString("o");
        return MomentTag;
    }

    /**
     * Returns an empty list for a null array and skips null entries. For example, three entries
     * with one null give two tags.
     */
    public static ArrayList<MomentTag> parseList(JsonArray array) {
        ArrayList<MomentTag> list = new ArrayList<>();
        if (null == array) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JsonBuilder json = array.getJsonObject(i);
            if (null != json) {
                list.add(fromJson(json));
            }
        }
        return list;
    }
}
