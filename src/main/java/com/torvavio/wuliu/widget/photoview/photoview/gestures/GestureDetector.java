/*
 * Abstraction that takes touch events in and reports drag, fling or scale gestures out.
 */
package com.torvavio.wuliu.widget.photoview.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);
}
