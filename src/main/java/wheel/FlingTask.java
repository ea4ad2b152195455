/*
 * Timer-driven fling animation. Each run shifts the wheel's scroll offset by velocity/100, moves
 * the velocity 20 toward zero and asks the handler to redraw. A non-looping wheel is pinned when
 * it reaches its first or last item.
 */
package wheel;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

public final class FlingTask extends TimerTask {
    public final WheelView wheelView;
    public final float initialVelocity;
    public float velocity;

    public FlingTask(WheelView view, float initialVelocity) {
        this.wheelView = view;
        this.initialVelocity = initialVelocity;
        // Sentinel value; the first run replaces it with the initial velocity clamped to ±2000, so
        // -3500 becomes -2000 and 1500 is kept.
        this.velocity = 2.14748365E9F;
    }

    public final void run() {
        if (this.velocity == 2.14748365E9F) {
            if (Math.abs(initialVelocity) > 2000.0F) {
                velocity = initialVelocity > 0.0F ? 2000.0F : -2000.0F;
            } else {
                velocity = initialVelocity;
            }
        }

    // At 20 or less the fling ends: cancelFuture() runs and MSG_FLING goes to the handler.
    if(Math.abs(velocity)>=0.0F && Math.abs(velocity)<=20F)

    {
        wheelView.cancelFuture();
        wheelView.getHandler().sendEmptyMessage(WheelHandler.MSG_FLING);
        return;
    }
    // The step truncates toward zero, so a velocity of 2000 moves 20 units and a velocity below
    // 100 moves none.
    int travelDistance = (int)(velocity/100.0F);
        WheelView wheelView = this.wheelView;
        wheelView.setTotalScrollY(wheelView.getTotalScrollY() - travelDistance);
        if (!wheelView.isLoop()) {
        float itemHeight = wheelView.getItemHeight();
        float minScrollY = ((float)-wheelView.getInitPosition()) * itemHeight;
        float maxScrollY = (wheelView.getItemsCount() - 1 - wheelView.getInitPosition()) * itemHeight;

        // Within a quarter item of an edge, that bound is moved to the offset before this step, so
        // the clamp below returns to where the tick started.
        if (wheelView.getTotalScrollY() - itemHeight * 0.25D < minScrollY) {
            minScrollY = wheelView.getTotalScrollY() + travelDistance;
        } else if (wheelView.getTotalScrollY() + itemHeight * 0.25D > maxScrollY) {
            maxScrollY = wheelView.getTotalScrollY() + travelDistance;
        }

        // Pinning sets a velocity of 40, which the decay below cuts to 20, so the next run ends
        // the fling.
        if (wheelView.getTotalScrollY() <= minScrollY) {
            velocity = 40.0F;
            wheelView.setTotalScrollY((int) minScrollY);
        } else if (wheelView.getTotalScrollY() >= maxScrollY) {
            wheelView.setTotalScrollY((int) maxScrollY);
            velocity = -40.0F;
        }
    }

    if (velocity<0.0F)

    {
        velocity += 20.0F;
    }else

    {
        velocity -= 20.0F;
    }

        wheelView.getHandler().

    sendEmptyMessage(WheelHandler.MSG_INVALIDATE);
}
}
