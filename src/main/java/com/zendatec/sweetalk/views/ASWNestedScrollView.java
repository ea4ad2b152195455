/*
 * Lets the outer NestedScrollView take scrolls and flings ahead of a nested RecyclerView: moving
 * up while the list is at its top, or moving down while the outer view can still scroll down,
 * moves the outer view instead of the list. Nested scrolls from any other kind of view get the
 * default handling.
 */
package com.zendatec.sweetalk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

public class ASWNestedScrollView extends NestedScrollView {
    public ASWNestedScrollView(@NonNull Context context) {
        super(context);
    }

    public ASWNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ASWNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * canScrollVertically(-1) is false when the view cannot scroll further up, which means it is
     * at its top.
     */
    public final boolean isAtTop(View recyclerView) {
        return !recyclerView.canScrollVertically(-1);
    }

    public final boolean isAtBottom(NestedScrollView nestedScrollView) {
        return !nestedScrollView.canScrollVertically(1);
    }

    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        if (target instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) target;

            // With dy = -30 and the list at its top, the outer view scrolls by -30 and marks all
            // 30 pixels as consumed, so the list receives nothing.
            if ((dy < 0 && isAtTop(recyclerView)) || (dy > 0 && !isAtBottom(this))) {
                scrollBy(0, dy);
                consumed[1] = dy;
            } else {
                super.onNestedPreScroll(target, dx, dy, consumed, type);
            }
        } else {
            super.onNestedPreScroll(target, dx, dy, consumed, type);
        }
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (target instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) target;

            if ((velocityY < 0 && isAtTop(recyclerView)) || (velocityY > 0 && !isAtBottom(this))) {
                // Returning true reports the fling as consumed, so the RecyclerView does not fling
                // itself.
                fling((int) velocityY);
                return true;
            } else {
                return super.onNestedPreFling(target, velocityX, velocityY);
            }
        } else {
            return super.onNestedPreFling(target, velocityX, velocityY);
        }
    }
}
