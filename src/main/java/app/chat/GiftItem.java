/*
 * Defines the gift catalog. loadGifts builds eight gifts from localized names with fixed prices
 * and icons, and keeps them in a static cache that every later call returns. findById scans that
 * same list. Because the cache is filled only on first use, the names stay in the language of the
 * context that first loaded them.
 */
package app.chat;

import android.content.Context;

import com.zendatec.sweetalk.R;

import java.util.ArrayList;

/**
 * 礼物项
 */
public class GiftItem {

    /**
     * Null until the first load. Afterwards, the same list object is handed to every caller.
     */
    public static ArrayList<GiftItem> giftCache;

    public int id;           // 礼物ID
    public int iconRes;      // 礼物图标
    public String name;        // 礼物名称
    public int coins;           // 礼物价值 个sweet币

    public static ArrayList<GiftItem> loadGifts(Context context) {

        if (giftCache != null)
            return giftCache;

        giftCache = new ArrayList<>();

        ArrayList<String> giftNames = new ArrayList<>();
        giftNames.add(context.getResources().getString(R.string.roses));
        giftNames.add(context.getResources().getString(R.string.lollipop));
        giftNames.add(context.getResources().getString(R.string.clover));

        giftNames.add(context.getResources().getString(R.string.kiss));
        giftNames.add(context.getResources().getString(R.string.lipstick));
        giftNames.add(context.getResources().getString(R.string.coffee));
        giftNames.add(context.getResources().getString(R.string.bear));
        giftNames.add(context.getResources().getString(R.string.birthday_cake));

        // The order of the names fixes the ids and prices: index i gets id i + 1, so roses are id
        // 1 at 3 coins and the birthday cake is id 8 at 36 coins.
        int n = giftNames.size();

        for (int i = 0; i < n; ++i) {

            GiftItem item = new GiftItem();
            item.id = i + 1;
            item.name = giftNames.get(i);

            // Each of the eight indexes has its own case; a ninth name added without a case would
            // keep coins and iconRes at zero.
            switch (i) {
                case 0:
                    item.coins = 3;
                    item.iconRes = R.drawable.gift_1;
                    break;

                case 1:
                    item.coins = 6;
                    item.iconRes = R.drawable.gift_2;
                    break;
                case 2:
                    item.coins = 6;
                    item.iconRes = R.drawable.gift_3;
                    break;
                case 3:
                    item.coins = 12;
                    item.iconRes = R.drawable.gift_4;
                    break;
                case 4:
                    item.coins = 16;
                    item.iconRes = R.drawable.gift_5;
                    break;
                case 5:
                    item.coins = 16;
                    item.iconRes = R.drawable.gift_6;
                    break;
                case 6:
                    item.coins = 36;
                    item.iconRes = R.drawable.gift_7;
                    break;
                case 7:
                    item.coins = 36;
                    item.iconRes = R.drawable.gift_8;
                    break;
            }

            giftCache.add(item);
        }

        return giftCache;
    }

    /**
     * Linear search over the cached list that returns null when no gift has the id, for example 0
     * or 9.
     */
    static public GiftItem findById(Context context, int id) {

        ArrayList<GiftItem> gifts = loadGifts(context);

        int n = gifts.size();
        for (int i = 0; i < n; ++i) {
            GiftItem item = gifts.get(i);
            if (item.id == id)
                return item;
        }

        return null;
    }
}
