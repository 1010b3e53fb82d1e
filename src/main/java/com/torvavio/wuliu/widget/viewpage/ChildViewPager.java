/*
 * ViewPager for use inside scrolling parents: it stops the parent from intercepting its drags,
 * treats a release near the press point as a click, and can advance pages on a timer. Auto-advance
 * runs through a Handler bound to this view, which posts message 0 to itself every delayMillis
 * while isLoop is set. Messages 1 and -1 step one page without animation.
 */
package com.torvavio.wuliu.widget.viewpage;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ChildViewPager extends ViewPager implements Handler.Callback {
    private PointF downP = new PointF();
    private PointF curP = new PointF();
    private Handler handler = new Handler(this);
    /**
     * Auto-advance interval; a change takes effect from the next posted message.
     */
    private int delayMillis = 4000;
    private boolean isLoop = false;
    private boolean isInScrollView = true;

    public ChildViewPager(Context context) {
        super(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from the superclass is printed and treated as no
        // interception instead of propagating.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean performClick() {

        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        curP.x = event.getX();
        curP.y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downP.x = event.getX();
            downP.y = event.getY();
            // On press the parent is blocked only when isInScrollView is set; any move blocks it
            // regardless.
            if (isInScrollView)
                getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float moveX = downP.x - curP.x;
            float moveY = downP.y - curP.y;
            // a release close to the press point counts as a click
            if (Math.abs(moveX) <= 10 && Math.abs(moveY) <= 10) {
                // For example, a press at (100, 50) and a release at (106, 45) move 6 and 5 pixels
                // and become a click; the event then returns true without reaching ViewPager.
                performClick();
            } else return super.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (isLoop) {
                    setCurrentItem(getCurrentItem() + 1, true);
                    handler.sendEmptyMessageDelayed(0, delayMillis);
                }
                break;
            case 1:
                setCurrentItem(getCurrentItem() + 1);
                break;
            case -1:
                setCurrentItem(getCurrentItem() - 1);
                break;

        }
        return false;
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public boolean isLoop() {
        return isLoop;
    }

    private void setLoop(boolean isLoop) {
        // Acting only on a change keeps repeated startLoop calls from queuing extra messages,
        // which would shorten the interval.
        if (this.isLoop != isLoop) {
            this.isLoop = isLoop;
            if (this.isLoop) {
                handler.sendEmptyMessageDelayed(0, delayMillis);
            } else {
                handler.removeMessages(0);
            }
        }
    }

    public void startLoop() {
        setLoop(true);
    }

    public void stopLoop() {
        setLoop(false);
    }


    public boolean isInScrollView() {
        return isInScrollView;
    }

    public void setInScrollView(boolean inScrollView) {
        isInScrollView = inScrollView;
    }
}
