/*
 * Defines a contract, on top of two inherited interfaces, for objects handed a MotionLayout, a
 * View-to-EventMessage map or a Canvas, and asked three boolean questions.
 */
package androidx.constraintlayout.motion.widget;

import android.graphics.Canvas;
import android.view.View;

import java.util.HashMap;

import motion.ApproxMath;
import motion.EventMessage;

public interface a_2 extends ApproxMath, MotionLayout.k_2 {
    void b(MotionLayout motionLayout);

    void c(MotionLayout motionLayout, HashMap<View, EventMessage> hashMap);

    void d(Canvas canvas);

    boolean i();

    boolean j();

    void e(Canvas canvas);

    boolean k();
}
