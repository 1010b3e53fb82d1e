/*
 * Binds car records from the cars endpoint into list rows that show the plate number, a head
 * thumbnail, a length and type line, and a load and volume line. The row buttons work through the
 * hosting list screen. Delete asks that screen to remove the car by id. Edit opens the car editor
 * and then calls reset on that screen.
 */
package com.torvavio.wuliu.adapter;

import android.view.View;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.CarBean;
import com.torvavio.wuliu.ui.common.CarActivity;
import com.torvavio.wuliu.ui.common.SListActivity;

import net.duohuo.dhroid.adapter.SNetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class CarsAdapter extends SNetAdapter<CarBean> {

    public CarsAdapter(final SListActivity context) {
        super(context, R.layout.item_car_list, "http://api.example/cars");
        addField("number", R.id.carNumber);
        addField("headImage.thumb_b", R.id.carHeadPic);
        // The bound length value is ignored. The handler rebuilds the text from the whole item
        // and, from this one binding, also fills the separate cargo view, which has no field
        // mapping of its own.
        addField(new ValueMap("length", R.id.carInfo) {
            @Override
            public Object fix(ViewHolder viewHolder, View itemV, int position, Object value) {
                TextView carInfo = (TextView) itemV;
                TextView cargo = (TextView) viewHolder.getView(R.id.cargo);
                carInfo.setText(getItem(position).getLengthWithNoFormat()
                        + "米," + getItem(position).getType());
                cargo.setText("重量:" + getItem(position).load + "吨," +
                        "方数:" + getItem(position).volume + "方");
                // This marker is returned in place of a display value because both text views were
                // already set directly above.
                return "**AlreadDealTheValue**";
            }
        });
        setInViewClickListener(R.id.delete_action, new InViewClickListener<CarBean>() {
            @Override
            public void onClick(View v, int position, final CarBean bean) {
                // The delete URL is the endpoint plus the car id, so id 12 targets the path ending
                // in cars/12.
                context.deleteDatas("http://api.example/cars/" + bean.id);
            }
        });
        setInViewClickListener(R.id.change_action, new InViewClickListener<CarBean>() {
            @Override
            public void onClick(View v, int position, CarBean bean) {
                CarActivity.start(context, bean);
                context.reset();
            }
        });
    }

}
