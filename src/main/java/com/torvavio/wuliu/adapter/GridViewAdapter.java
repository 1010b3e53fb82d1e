package com.torvavio.wuliu.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.ui.common.ChargeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Grid of charge amounts where at most one checkbox is marked; the checked index is mirrored into
 * selected and pushed to ChargeActivity (-1 when the marked box is unchecked).
 */
public class GridViewAdapter extends BaseAdapter {

    private ArrayList<String> data;
    private Map<Integer, Boolean> checkedStates;
    public int selected;
    private LayoutInflater inflater;

    private ChargeActivity context;

    public GridViewAdapter(ArrayList<String> data, ChargeActivity context) {
        this.data = data;
        // -1 means no amount chosen.
        selected = -1;
        inflater = LayoutInflater.from(context);
        checkedStates = new HashMap<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated every call and convertView is ignored, so listeners are never
        // shared between recycled rows.
        View view = inflater.inflate(R.layout.item_gridview, null);
        final CheckBox box = (CheckBox) view.findViewById(R.id.chargeBtn);
        box.setText(data.get(position) + "元");
        // Seeds a false entry only when the map is still smaller than position, e.g. size 3 and
        // position 3 adds key 3.
        if (checkedStates.size() <= position) {
            checkedStates.put(position, false);
        }
        // Set before the listener is attached, so restoring the checked state does not fire
        // setAmount again.
        if (checkedStates.get(position)) {
            box.setChecked(true);
        }
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    context.setAmount(position);
                    selected = position;
                    // Clears every entry, then marks only this one, and redraws so the other boxes
                    // show unchecked.
                    for (int i = 0; i < data.size(); i++) {
                        checkedStates.put(i, false);
                    }
                    checkedStates.put(position, true);
                    notifyDataSetChanged();
                } else {
                    // Unchecking the current selection resets selected to -1 and its entry, so a
                    // redraw shows it unchecked, and clears the amount; unchecking any other box
                    // leaves them alone.
                    if (selected == position) {
                        selected = -1;
                        checkedStates.put(position, false);
                        context.setAmount(selected);
                    }
                }
            }
        });
        return view;
    }
}
