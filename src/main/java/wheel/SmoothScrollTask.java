/*
 * Timer-driven settle animation. Each run moves the wheel's offset by a tenth of the remaining
 * distance, at least one unit, and requests a redraw. It finishes with MSG_SCROLL_END once one
 * unit or less remains, or when a non-looping wheel reaches an end.
 */
package wheel;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

public final class SmoothScrollTask extends TimerTask {
    public final WheelView wheelView;
    public int initialDistance;
    public int remainingDistance;
    public int step;

    public SmoothScrollTask(WheelView view, int initialDistance) {
        this.wheelView = view;
        this.initialDistance = initialDistance;
        // Sentinel value; the first run copies initialDistance in.
        this.remainingDistance = Integer.MAX_VALUE;
        this.step = 0;
    }

    public final void run() {
        if (this.remainingDistance == Integer.MAX_VALUE) {
            this.remainingDistance = this.initialDistance;
        }

        // For example, remaining 25 gives step 2 and then 23 gives 2; below 10 the truncated step
        // is 0 and is forced to ±1.
        this.step = (int) ((float) this.remainingDistance * 0.1F);
    if(step==0)

    {
        if (remainingDistance < 0) {
            step = -1;
        } else {
            step = 1;
        }
    }

    if(Math.abs(remainingDistance)<=1)

    {
        wheelView.cancelFuture();
        wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_SCROLL_END);
    }else

    {
        wheelView.setTotalScrollY(wheelView.getTotalScrollY() + step);
        if (!wheelView.isLoop()) {
            float itemHeight = wheelView.getItemHeight();
            float minScrollY = ((float)-wheelView.getInitPosition()) * itemHeight;
            float maxScrollY = (wheelView.getItemsCount() - 1 - wheelView.getInitPosition()) * itemHeight;
            // A step that reaches or passes an edge is undone before ending, so the offset stays
            // strictly inside the bounds.
            if (wheelView.getTotalScrollY() <= minScrollY || wheelView.getTotalScrollY() >= maxScrollY) {
                wheelView.setTotalScrollY(wheelView.getTotalScrollY() - step);
                wheelView.cancelFuture();
                wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_SCROLL_END);
                return;
            }
        }

        wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_INVALIDATE);
        remainingDistance -= step;
    }
}
}
