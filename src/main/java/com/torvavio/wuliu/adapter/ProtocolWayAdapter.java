/*
 * Shows ProtocolWayBean lines that NetAdapter loads from PROTOCOL_WAY_URL into item_pro_way rows.
 * Each row shows the name, the from and to addresses, the minimum value and the price text. A tap
 * ends the activity with RESULT_OK and puts the chosen line under the "protocolway" extra, so the
 * list serves as a picker started for a result.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.waybean.ProtocolWayBean;
import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class ProtocolWayAdapter extends NetAdapter<ProtocolWayBean> {

    final static String PROTOCOL_WAY_URL = "http://api.freight.example/attachLines";
    public ProtocolWayAdapter(final Activity context) {
        super(context, R.layout.item_pro_way, PROTOCOL_WAY_URL);

        addField("name", R.id.tv_way);
        addField("fromLocation.fullAddress", R.id.tv_fromloc);
        addField("toLocation.fullAddress", R.id.tv_toloc);
        addField("minValue", R.id.tv_minvalue);
        // The price text is bound by hand. The view is emptied, then filled only when price passes
        // Tools.isNotEmpty and priceText has entries. A failed price check is logged and leaves
        // the view empty.
        addField(new ValueMap("price.priceText", R.id.tv_pricetext) {
            @Override
            public Object fix(ViewHolder holder, View itemV, int position, Object value) {

                // Cleared first, so a reused row shows no price of the line it showed before.
                ((TextView) itemV).setText("");
                if(Tools.isNotEmpty(getItem(position).price)){
                    if(getItem(position).price.priceText.size() != 0){
                        for (String s: getItem(position).price.priceText
                             ) {
                            TextView tv_pricetext = (TextView) holder.getView(R.id.tv_pricetext);
                            // Writes the string form of the whole priceText list, which is
                            // identical on every pass.
                            tv_pricetext.setText(getItem(position).price.priceText+"");
                        }
                    }
                }else {
                    Tools.log("price is null ");
                }
                // The marker string is returned in place of a display value after the view has
                // been handled.
                return "**AlreadDealTheValue**";
            }
        });



        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The caller reads the chosen line from this Intent in its result callback.
                // setResult comes before finish so the code and data go back with the closing
                // activity.
                Intent data = new Intent();
                data.putExtra("protocolway", getItem(position));
                getContext().setResult(Activity.RESULT_OK, data);
                getContext().finish();
            }
        });
    }

}
