/*
 * Watches touch events to switch off the attached SwipeRefreshLayout while a finger moves mainly
 * sideways, and switches it back on when the gesture ends. After each layout it also hides the
 * change_action view in the visible rows once hideChangeBtn has been called. The gesture handling
 * only takes effect after setSwipeRefreshLayout.
 */
package net.duohuo.dhroid.wiget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.torvavio.wuliu.R;

/**
 * 行内带操作按钮(delete_action / change_action, 在行布局中, 点击生效)的列表。
 * 手指横向滑动时暂停下拉刷新, 以免在行上横划时触发刷新。
 */
public class SlideListView extends ListView {

    private SwipeRefreshLayout srl;
    private boolean hideChange;
    private float downX, downY;
    private final int touchSlop;

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Touch slop is the distance below which a movement still counts as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout srl) {
        this.srl = srl;
    }

    /**
     * 隐藏每行的修改按钮
     */
    public void hideChangeBtn() {
        hideChange = true;
        invalidateViews();
    }

    /**
     * 行恢复原状: 重新绑定各行, 恢复下拉刷新
     */
    public void reset() {
        if (srl != null) {
            srl.setEnabled(true);
        }
        invalidateViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - downX);
            // Example: down at (100, 200) and a move to (130, 205) with a slop of 24 give dx 30,
            // which is over 24 and over dy 5, so refresh is disabled.
            if (srl != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                srl.setEnabled(false);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (srl != null) {
                srl.setEnabled(true);
            }
            break;
        }
        // The event always goes on to ListView, so scrolling and row clicks still work.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows are rebound and recycled during layout, so the button is hidden again after every
        // pass.
        if (hideChange) {
            for (int i = 0; i < getChildCount(); i++) {
                View change = getChildAt(i).findViewById(R.id.change_action);
                if (change != null) {
                    change.setVisibility(View.GONE);
                }
            }
        }
    }
}
