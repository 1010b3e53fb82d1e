package com.torvavio.wuliu.widget.viewpage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * PagerAdapter over a fixed list of views. When looping (and more than one view), the page count
 * is unbounded and page n shows view n % size, so a pager can keep moving forward.
 */
public class ViewPageAdapter extends PagerAdapter {

    private List<View> views;
    private boolean isLoop;

    public ViewPageAdapter(List<View> views) {
        this(views, true);
    }

    public ViewPageAdapter(List<View> views, boolean isLoop) {
        this.views = views;
        this.isLoop = isLoop;
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (isLoop && views.size() > 1) {
            return Integer.MAX_VALUE;
        }
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position % views.size());
        // 循环时同一个 View 可能还挂在旧的位置上
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
