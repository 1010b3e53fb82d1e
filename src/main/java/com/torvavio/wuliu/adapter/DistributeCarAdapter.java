/*
 * Lists cars for assignment, grouped under a driver's-cars or company's-cars heading, and returns
 * the tapped car to the caller under the car extra. Two maps keyed by plate number decide the
 * headings. Each map remembers the first car of its group that gets bound, so which row carries a
 * heading depends on the order in which rows are bound.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.CarBean;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class DistributeCarAdapter extends NetAdapter<CarBean> {
    /**
     * Each map gets at most one entry, the number of the first car bound in its group. Neither map
     * is ever cleared, so that number keeps the heading across later data loads.
     */
    private Map<String, Boolean> showMyLine = new HashMap<>();
    private Map<String, Boolean> showComLine = new HashMap<>();

    public DistributeCarAdapter(Activity context) {
        super(context, R.layout.item_distribute_car, "http://api.example/cars");
        addField(new ValueMap("isMine", R.id.title) {
            @Override
            public Object fix(ViewHolder viewHolder, View itemV, int position, Object value) {
                TextView title = (TextView) itemV;
                // isMine 0 selects the driver group, and any other value selects the company
                // group.
                if (getItem(position).isMine == 0) {
                    // The first car of the group bound after construction claims the heading. If
                    // that car later disappears from the list, no row in the group shows the
                    // heading.
                    if (showMyLine.size() == 0) {
                        showMyLine.put(getItem(position).number, true);
                    }

                    // Lookup is by plate number, so any other car with the same number also shows
                    // the heading.
                    if (showMyLine.get(getItem(position).number) != null) {
                        title.setText("司机的车辆");
                        title.setVisibility(View.VISIBLE);
                    } else {
                        title.setVisibility(View.GONE);
                    }
                } else {
                    if (showComLine.size() == 0) {
                        showComLine.put(getItem(position).number, true);
                    }
                    if (showComLine.get(getItem(position).number) != null) {
                        title.setText("公司的车辆");
                        title.setVisibility(View.VISIBLE);
                    } else {
                        title.setVisibility(View.GONE);
                    }
                }
                return "**AlreadDealTheValue**";
            }
        });
        addField("number", R.id.carNumber);
        addField(R.id.carInfo, "getCarInfo");

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent data = new Intent();
                data.putExtra("car", getItem(position));
                getContext().setResult(Activity.RESULT_OK, data);
                getContext().finish();
            }

        });
    }

}
