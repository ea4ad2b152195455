/*
 * Keeps a static, process-wide list of sticker names read from the chat database, with a fixed
 * add-button entry first. Each construction or loadNames call clears and rebuilds that shared
 * list, so getCount is the stored sticker count plus one.
 */
package app.chat;

import app.db.ChatDao;

import java.util.ArrayList;

/**
 * 动态表情缓存
 */
public class StickerNameCache {

    public String title;
    public static ArrayList<String> names;

    static  {
        names = new ArrayList<>();
    }

    public StickerNameCache() {
        loadNames();
    }

    public static void loadNames() {
        names.clear();

        ArrayList<ResourceItem> stickers = new ChatDao().getGifFaces();
        names.add("ic_msg_face_add");

        int n = stickers.size();
        for (int i = 0; i < n; ++i) {
            names.add(stickers.get(i).name);
        }
    }

    public int getCount() {
        return names.size();
    }
}
