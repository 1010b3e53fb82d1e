/*
 * Caches the child views of one list row and stays in the row's tag, so a recycled row reuses its
 * holder and skips repeated findViewById searches.
 */
package net.duohuo.dhroid.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * 一行 view 的持有者, 保存在行 view 的 tag 中, 缓存查找到的子 view。
 */
public class ViewHolder {

    private final View itemView;
    private final SparseArray<View> views = new SparseArray<View>();

    private ViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public static ViewHolder getHolder(View itemView) {
        Object tag = itemView.getTag();
        // A row whose tag holds anything else gets that tag replaced by a new holder.
        if (tag instanceof ViewHolder) {
            return (ViewHolder) tag;
        }
        ViewHolder holder = new ViewHolder(itemView);
        itemView.setTag(holder);
        return holder;
    }

    /**
     * 没有该 id 时返回 null
     */
    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
