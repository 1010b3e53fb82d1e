/*
 * Lays out one child per adapter item in a LinearLayout and rebuilds them all whenever the adapter
 * reports a change, with no recycling or scrolling of its own. setAdapter moves a shared observer
 * from the old adapter to the new one, and each child's click goes to the current
 * ItemClickListener together with its position.
 */
package net.duohuo.dhroid.wiget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 不滚动的列表: 每个 adapter 项一个子 view, 可以放在 ScrollView 中
 */
public class LinearListView extends LinearLayout {

    private ListAdapter adapter;
    private ItemClickListener listener;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public interface ItemClickListener {
        void onItemClick(LinearListView parent, View view, int position);
    }

    public LinearListView(Context context) {
        super(context);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering first keeps later changes in the old adapter from refilling this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    private void fill() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // convertView is null, so the adapter builds a fresh view for each item on every fill.
            View child = adapter.getView(i, null, this);
            // This replaces any click listener the adapter set on the item view.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after fill still receives
                    // clicks.
                    if (listener != null) {
                        listener.onItemClick(LinearListView.this, v, position);
                    }
                }
            });
            addView(child);
        }
    }
}
