package music;

import com.alvotor.json.JsonBuilder;

/** One piece of background music on offer: its id, name, singer, length (s) and the address it plays from. */
public class MusicModel {
    public String id = "";
    public String name = "";
    public String singer = "";
    public String url = "";
    public int duration;
    /** False for an entry with nothing to play (the leading "no music" choice). */
    public boolean clickable = true;

    public static MusicModel fromJson(JsonBuilder json) {
        MusicModel m = new MusicModel();
        m.id = json.getString("id", "");
        m.name = json.getString("name", "");
        m.singer = json.getString("singer", "");
        m.url = json.getString("url", "");
        m.duration = json.getInt("duration", 0);
        return m;
    }
}
