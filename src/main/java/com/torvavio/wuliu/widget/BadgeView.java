/*
 * A small red rounded TextView badge attached to a target view. The constructor styles the badge
 * and hides it. It then moves the target into a new FrameLayout that takes the target's slot and
 * layout params in the parent, and adds the badge on top. setBadgePosition sets the badge's
 * gravity in that FrameLayout, and show and hide toggle its visibility. The target must already
 * have a ViewGroup parent when the badge is created.
 */
package com.torvavio.wuliu.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：把目标 View 包进一个 FrameLayout，在其上叠一个红底白字的小圆标。
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    public BadgeView(Context context, View target) {
        super(context);
        // With 4dp side padding, a 16dp minimum width, 16dp height and an 8dp corner radius, one
        // digit shows as a circle and longer text as a pill.
        int padding = dip(4);
        setPadding(padding, 0, padding, 0);
        setMinWidth(dip(16));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(dip(8));
        setBackgroundDrawable(bg);
        // Starts hidden; nothing is visible until show() is called.
        setVisibility(View.GONE);

        // 用容器替换目标在父布局中的位置，目标和角标都放进容器
        ViewGroup parent = (ViewGroup) target.getParent();
        // Index and layout params are read before the removal, so the container goes into the same
        // slot with the same size rules.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, lp);
        container.addView(target);
        // The badge is added after the target, so it draws above it.
        container.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dip(16)));
        setBadgePosition(POSITION_TOP_RIGHT);
    }

    public void setBadgePosition(int position) {
        // The cast holds because the constructor adds the badge to the FrameLayout with
        // FrameLayout params before this is first called.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        switch (position) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            // POSITION_TOP_RIGHT and any unknown value both end here.
            default:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        setLayoutParams(lp);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels with the display density and truncates; for example, 16dp at density
     * 1.5 is 24 px.
     */
    private int dip(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
