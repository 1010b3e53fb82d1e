/*
 * FrameLayout whose child 0 is a menu and child 1 is the content; it needs both children. isShowOn
 * is the only state. showMenu and hideMenu set it, toggle the menu's visibility and move the
 * content by menuWidth. onLayout reapplies the offset after every layout, so a size change keeps
 * the content in line with the flag. The menu is made invisible after inflation, so the screen
 * starts closed.
 */
package com.torvavio.wuliu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑菜单容器：第一个子 View 是菜单，第二个是内容。打开时内容右移露出左侧菜单，关闭时菜单隐藏。
 */
public class SlideScreen extends FrameLayout {

    /** 菜单比屏幕宽时，内容最多右移这一比例 */
    private static final float MAX_OFFSET = 0.8f;

    private boolean isShowOn;

    public SlideScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(0).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getChildAt(1).setTranslationX(isShowOn ? menuWidth() : 0);
    }

    private int menuWidth() {
        // The offset is the menu width capped at 80% of this view's width. For example, a 900 px
        // menu in a 1000 px view gives 800, while a 600 px menu gives 600.
        return Math.min(getChildAt(0).getWidth(), (int) (getWidth() * MAX_OFFSET));
    }

    /**
     * 菜单是否打开
     */
    public boolean isShowOn() {
        return isShowOn;
    }

    /**
     * Private; callers open the menu through changeMenuState.
     */
    private void showMenu() {
        isShowOn = true;
        getChildAt(0).setVisibility(View.VISIBLE);
        getChildAt(1).setTranslationX(menuWidth());
    }

    public void hideMenu() {
        isShowOn = false;
        // INVISIBLE rather than GONE keeps the menu in layout, so its width is already known when
        // showMenu calls menuWidth.
        getChildAt(0).setVisibility(View.INVISIBLE);
        getChildAt(1).setTranslationX(0);
    }

    /**
     * 菜单打开时关闭它
     */
    public void hideMenuOnShow() {
        if (isShowOn) {
            hideMenu();
        }
    }

    public void changeMenuState() {
        if (isShowOn) {
            hideMenu();
        } else {
            showMenu();
        }
    }
}
