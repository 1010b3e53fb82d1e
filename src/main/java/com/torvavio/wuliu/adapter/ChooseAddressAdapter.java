/*
 * Shows address suggestion tips in a list, each row with the tip's name and district. The first
 * occurrence of the search keyword inside the name is colored orange. Names that do not contain
 * the keyword are shown as plain text.
 */
package com.torvavio.wuliu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.amap.api.services.help.Tip;
import com.torvavio.wuliu.R;

import java.util.ArrayList;

public class ChooseAddressAdapter extends ArrayAdapter<Tip> {

    private Context context;
    private String keyword;

    public ChooseAddressAdapter(Context context, int textViewResourceId, ArrayList<Tip> data, String keyword) {
        super(context, textViewResourceId, data);
        this.context = context;
        this.keyword = keyword;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tip data = getItem(position);
        // A new row view is inflated on every call, and convertView is never reused.
        View view = LayoutInflater.from(context).inflate(R.layout.item_choose_address, null);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView district = (TextView) view.findViewById(R.id.district);
        String nameTxt = data.getName();
        SpannableStringBuilder builder = new SpannableStringBuilder(nameTxt);
        ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#F58C0F"));
        // Only the first match is colored. For example, with name "中山路中山" and keyword "中山",
        // indexOf returns 0, so only characters 0 and 1 are highlighted.
        int index = nameTxt.indexOf(keyword);
        if (index != -1) {
            // The span end is exclusive, so start plus keyword length covers exactly the matched
            // characters.
            builder.setSpan(color, index, keyword.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            name.setText(builder);
        } else {
            name.setText(data.getName());
        }
        district.setText(data.getDistrict());
        return view;
    }

}
