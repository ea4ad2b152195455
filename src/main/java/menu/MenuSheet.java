package menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zendatec.sweetalk.widget.BottomDialogActivity;
import com.zendatec.sweetalk.widget.MenuEntity;

import java.util.ArrayList;

/**
 * Opens the bottom menu sheet (BottomDialogActivity). The row the user picks comes back as an
 * EventBus PacketType(code, index) once the sheet has closed.
 */
public class MenuSheet {

    public static void show(Context context, int code, ArrayList<MenuEntity> items) {
        show(context, code, items, 0);
    }

    public static void show(Context context, int code, ArrayList<MenuEntity> items, int flags) {
        if (context == null || items == null) {
            return;
        }
        Intent intent = new Intent(context, BottomDialogActivity.class);
        intent.putExtra("code", code);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("data", items);
        intent.putExtra("data", bundle);
        if (flags != 0) {
            intent.addFlags(flags);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
