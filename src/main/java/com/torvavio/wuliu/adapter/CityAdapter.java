/*
 * Backs one level of a cascading region picker: province, city, county or street, fixed by the
 * type given at construction. Each row shows a region's name, and the selected row is drawn in
 * orange with its check image visible. A tap marks the row selected, redraws the list, and passes
 * the region's id, name and child list to the picker activity's setter for the next level. At the
 * last level it reports the full address instead.
 */
package com.torvavio.wuliu.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.RegionFilterBean;
import com.torvavio.wuliu.ui.common.ChooseAddressActivity;

import java.util.List;

public class CityAdapter extends BaseAdapter {

    /**
     * These level constants are compared with type in the click handler. Any value other than the
     * first three falls through to the street branch.
     */
    public static final int Province = 1;
    public static final int City = 2;
    public static final int County = 3;
    public static final int Street = 4;
    private ImageView image;
    private TextView tv;
    private int type;
    private RegionFilterBean item;
    private List<RegionFilterBean> data;
    private ChooseAddressActivity context;
    private CityAdapter adapter;
    /**
     * Holds the selected row position, or -1 for none. It stores a position, not a region id, so
     * after setData the old value highlights whatever row now sits there unless clearSelected is
     * called.
     */
    private int selectId = -1;

    public CityAdapter(List<RegionFilterBean> data, ChooseAddressActivity context, int type) {
        this.type = type;
        this.data = data;
        this.context = context;
        adapter = this;
    }

    public List<RegionFilterBean> getData() {
        return data;
    }

    public void setData(List<RegionFilterBean> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public RegionFilterBean getItem(int position) {
        // Positions past the end are clamped to the last item. On an empty list the clamp yields
        // -1, which List.get rejects.
        if (position >= data.size()) {
            position = data.size() - 1;
        }
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_region_filter, parent, false);
        }

        // tv, image and item are fields overwritten by each getView call, so after binding they
        // refer only to the last row bound.
        tv = (TextView) convertView.findViewById(R.id.tv_popfilter);
        image = (ImageView) convertView.findViewById(R.id.image_popfilter);

        item = getItem(position);
        if (selectId == position) {
            tv.setTextColor(Color.parseColor("#fc6a2e"));
            image.setVisibility(View.VISIBLE);
        } else {
            tv.setTextColor(Color.parseColor("#000000"));
            image.setVisibility(View.GONE);
        }
        tv.setText(item.toString());

        // The listener captures this call's position and looks the item up again when tapped.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectId = position;
                // Redrawing every row lets the previously selected row lose its highlight.
                adapter.notifyDataSetChanged();
                if (type == Province) {
                    context.setCityData(getItem(position).id, getItem(position).name,
                            getItem(position).list);
                } else if (type == City) {
                    context.setCountyData(getItem(position).id, getItem(position).name,
                            getItem(position).list);
                } else if (type == County) {
                    context.setStreetData(getItem(position).id, getItem(position).name,
                            getItem(position).list);
                } else {
                    context.setFullAddress(getItem(position).id, getItem(position).name);
                }
            }
        });
        return convertView;
    }

    /**
     * This only resets the marker, so notifyDataSetChanged is still needed to redraw the rows.
     */
    public void clearSelected() {
        selectId = -1;
    }
}
