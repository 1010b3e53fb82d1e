/*
 * Callbacks a gesture detector fires for drags, for flings with start point and velocity, and for
 * scaling about a focus.
 */
package com.torvavio.wuliu.widget.photoview.photoview.gestures;

public interface OnGestureListener {
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
            float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
