/*
 * Every show overload ends in the one taking MenuEntity rows and flags, which packs the code and
 * rows into an intent for BottomDialogActivity. The text overloads first turn each name into a
 * MenuEntity with the app's text color.
 */
package menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zendatec.sweetalk.widget.BottomDialogActivity;
import com.zendatec.sweetalk.widget.MenuEntity;

import androidx.core.content.ContextCompat;

import com.zendatec.sweetalk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the bottom menu sheet (BottomDialogActivity). The row the user picks comes back as an
 * EventBus PacketType(code, index) once the sheet has closed.
 */
public class MenuSheet {

    public static void show(Context context, int code, ArrayList<MenuEntity> items) {
        show(context, code, items, 0);
    }

    public static void show(Context context, int code, ArrayList<MenuEntity> items, int flags) {
        // A null context or list opens nothing.
        if (context == null || items == null) {
            return;
        }
        Intent intent = new Intent(context, BottomDialogActivity.class);
        intent.putExtra("code", code);
        Bundle bundle = new Bundle();
        // The rows travel in a Bundle under "data", and that Bundle is itself the intent's "data"
        // extra.
        bundle.putParcelableArrayList("data", items);
        intent.putExtra("data", bundle);
        // A flags value of 0 adds none.
        if (flags != 0) {
            intent.addFlags(flags);
        }
        if (!(context instanceof Activity)) {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity, such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Rows given as plain texts (the older screens' option lists). */
    public static void show(Context context, int code, List<String> names) {
        show(context, code, names, 0);
    }

    public static void show(Context context, int code, List<String> names, int flags) {
        if (names == null) {
            return;
        }
        ArrayList<MenuEntity> items = new ArrayList<MenuEntity>();
        for (String name : names) {
            MenuEntity item = new MenuEntity();
            item.text = name;
            item.textColor = ContextCompat.getColor(context, R.color.TextColor);
            items.add(item);
        }
        show(context, code, items, flags);
    }
}
