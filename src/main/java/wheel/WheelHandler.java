/*
 * Runs on the Handler's thread and turns the timer tasks' message codes into WheelView calls:
 * redraw, start a settling smooth scroll after a fling, or report the selected item.
 */
package wheel;

import android.os.Handler;
import android.os.Message;

import com.contrarywind.view.WheelView;

public final class WheelHandler extends Handler {
    public static final int MSG_INVALIDATE = 1000;
    public static final int MSG_FLING = 2000;
    public static final int MSG_SCROLL_END = 3000;

    public final WheelView wheelView;

    public WheelHandler(WheelView view) {
        this.wheelView = view;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INVALIDATE:
                this.wheelView.invalidate();
                break;
            case MSG_FLING:
                this.wheelView.smoothScroll(WheelView.ACTION.FLING);
                break;
            // The last case needs no break; any code other than the three constants is ignored.
            case MSG_SCROLL_END:
                this.wheelView.onItemSelected();
        }

    }
}
