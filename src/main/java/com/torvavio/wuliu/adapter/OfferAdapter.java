/*
 * Binds quote-request rows from the inquiry list endpoint into item_offer views and lets the user
 * submit a quote for a row. Plain fields pair a getter name with a view id. Custom ValueMap fixes
 * fill the route, goods and countdown views themselves and return the marker string in place of a
 * value. Each row's expireTime starts a one-second CountDownTimer keyed by offer id in timerMap.
 * Each tick formats the remaining time with formatTime and writes it to whichever view last bound
 * that id; finishing removes the entry and calls refresh(). Clicking the commit view opens an
 * InputDialog whose chosen method and price are sent to that row's quote URL.
 */
package com.torvavio.wuliu.adapter;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OfferBean;
import com.torvavio.wuliu.dialog.InputDialog;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.widget.VerticalTextView;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class OfferAdapter extends NetAdapter<OfferBean> {

	/**
	 * Offer id to the text view that shows that offer now; an entry means a countdown is already
	 * running for that offer, so a rebound row does not start a second one.
	 */
	private Map<Integer, TextView> timerMap = new HashMap<Integer, TextView>();

	public OfferAdapter(final VListActivity context) {
		super(context, R.layout.item_offer, "http://api.example/inquirys");
		// Plain fields pass a getter name on OfferBean together with the view its result fills:
		// status, commit button and the two route ends.
		addField(R.id.status, "getStatusTxt");
		addField(R.id.commit, "getOperationStatusTxt");
		addField(R.id.step1Tv, "getFrom");
		addField(R.id.step3Tv, "getTo");
		addField(new ValueMap("order.goTime", R.id.step2Tv) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				final TextView text = (TextView) convertView;
				text.setText(value.toString());
				// The bottom divider is hidden on the last row. With 5 rows, position 4 hides it
				// and positions 0 to 3 show it.
				if (position == getCount() - 1 || getCount() == 0) {
					holder.getView(R.id.bottom).setVisibility(View.GONE);
				} else {
					holder.getView(R.id.bottom).setVisibility(View.VISIBLE);
				}
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("order.toTime", R.id.step4Tv) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				// An empty arrival time hides the fourth step. The connecting line keeps its space
				// as INVISIBLE, while left4 is removed with GONE.
				if (Tools.isNotEmpty(value.toString())) {
					final TextView text = (TextView) convertView;
					text.setText(value.toString());
					holder.getView(R.id.lines).setVisibility(View.VISIBLE);
					holder.getView(R.id.left4).setVisibility(View.VISIBLE);
				} else {
					holder.getView(R.id.lines).setVisibility(View.INVISIBLE);
					holder.getView(R.id.left4).setVisibility(View.GONE);
				}
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("order.goodsName", R.id.goodsName) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				final VerticalTextView tv = (VerticalTextView) convertView;
				// Goods name, weight and the price unit text are joined with no separator, so a
				// weight of 30 appears as the name, then 30, then the unit text in one run.
				tv.setText(value.toString() + getItem(position).order.weight + getItem(position).priceDetail.getUnitText());
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("expireTime", R.id.expireTime) {

			@Override
			public Object fix(final ViewHolder holder, View convertView, final int position, final Object value) {
				final TextView time = (TextView) convertView;
				// The id is captured final because the timer callbacks read it later to find the
				// current view in timerMap.
				final int id = getItem(position).id;
				// A recycled view drops the countdown text of the offer it showed before.
				if (!Integer.valueOf(id).equals(time.getTag())) {
					time.setText("");
				}
				time.setTag(id);
				// expireTime is taken as seconds. A value of 90 gives a 90000 ms countdown that
				// ticks every 1000 ms, about 90 ticks.
				CountDownTimer timer = new CountDownTimer(getItem(position).expireTime * 1000L, 1000L) {

					@Override
					public void onTick(long millisUntilFinished) {
						// The countdown ends with the screen.
						if (getContext().isFinishing()) {
							cancel();
							return;
						}
						// Written to the view that shows this offer now, unless it shows another.
						if (Integer.valueOf(id).equals(timerMap.get(id).getTag())) {
							timerMap.get(id).setText(getShowTime(millisUntilFinished));
						}
					}

					@Override
					public void onFinish() {
						// Removing the entry before refresh() lets the next bind of this id start
						// a fresh countdown.
						timerMap.remove(id);
						refresh();
					}
				};
				// only one running countdown per offer id
				if (timerMap.get(id) == null) {
					// A timer that is built but never started is discarded, so only the first bind
					// for an id starts a countdown.
					timer.start();
				}
				// This runs after the start check, so every bind moves ticks to the newest view
				// for this id while the one running timer is kept.
				timerMap.put(id, time);
				return "**AlreadDealTheValue**";
			}
		});
		setInViewClickListener(R.id.commit, new InViewClickListener<OfferBean>() {

			@Override
			public void onClick(View parentV, int position, OfferBean bean) {
				// The dialog is local to this click, and all six check listeners route through
				// setOfferChecked on the same instance.
				final InputDialog inputDialog = new InputDialog(getContext());
				inputDialog.setHint("填写每吨价格(元)");
				inputDialog.showOfferCheck(true).setTitle("选择报价方式").setOfferTonCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						inputDialog.setOfferChecked(buttonView, isChecked);
					}
				}).setOfferItCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						inputDialog.setOfferChecked(buttonView, isChecked);
					}
				}).setOfferStCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						inputDialog.setOfferChecked(buttonView, isChecked);
					}
				}).setOfferCon1CheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						inputDialog.setOfferChecked(buttonView, isChecked);
					}
				}).setOfferCon2CheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						inputDialog.setOfferChecked(buttonView, isChecked);
					}
				}).setOfferCon3CheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						inputDialog.setOfferChecked(buttonView, isChecked);
					}
				}).setOnInputCallBack(new InputDialog.OnInputCallBack() {

					@Override
					public boolean onCallback(String value) {
						// If no method is selected, nothing is sent and a toast asks the user to
						// choose one.
						if (inputDialog.getOfferTon().isChecked() || inputDialog.getOfferIt().isChecked() || inputDialog.getOfferSt().isChecked() || inputDialog.getOfferCon1().isChecked()
								|| inputDialog.getOfferCon2().isChecked() || inputDialog.getOfferCon3().isChecked()) {
							// Only the first checked box, in the order below, sets priceMethod,
							// numbered 1 to 6. The price field's text is sent as entered, as a
							// string.
							Map<String, Object> params = new HashMap<String, Object>();
							if (inputDialog.getOfferTon().isChecked()) {
								params.put("priceMethod", 1);
							} else if (inputDialog.getOfferIt().isChecked()) {
								params.put("priceMethod", 2);

							} else if (inputDialog.getOfferSt().isChecked()) {
								params.put("priceMethod", 3);
							} else if (inputDialog.getOfferCon1().isChecked()) {
								params.put("priceMethod", 4);
							} else if (inputDialog.getOfferCon2().isChecked()) {
								params.put("priceMethod", 5);
							} else if (inputDialog.getOfferCon3().isChecked()) {
								params.put("priceMethod", 6);
							}
							params.put("price", inputDialog.getEdtInput().getText().toString());
							params.put("remark", inputDialog.getReMark());
							// The quote goes to this row's offer id through the activity's
							// putDatas, together with the remark from the dialog.
							context.putDatas("http://api.example/inquirys/" + getItem(position).id + "/quote", params);
						} else {
							context.toast("请先选择报价方式");
						}
						// True is returned in both branches, including the toast branch.
						return true;
					}

					@Override
					public void onCancel() {

					}
				});
				inputDialog.show();
			}
		});
	}

	/**
	 * Formats a remaining time in milliseconds for the countdown views by delegating to
	 * formatTime.
	 */
	public static String getShowTime(long millisLeft) {
		return formatTime(millisLeft);
	}

	/**
	 * Splits ms into days, hours, minutes and seconds by subtracting each larger unit in turn,
	 * padding each part to two digits; days appear only when above zero. For example, 3723000
	 * gives 01:02:03 and 90061000 gives 01:01:01:01. Milliseconds left under a full second are
	 * dropped.
	 */
	public static String formatTime(Long ms) {

		Integer ss = 1000;

		Integer mi = ss * 60;

		Integer hh = mi * 60;

		// One day is 86400000 ms, which still fits in an Integer; the products below are computed
		// as Long because day, hour and minute are Long.
		Integer dd = hh * 24;

		Long day = ms / dd;

		Long hour = (ms - day * dd) / hh;

		Long minute = (ms - day * dd - hour * hh) / mi;

		Long second = (ms - day * dd - hour * hh - minute * mi) / ss;

		StringBuffer sb = new StringBuffer();
		if (day > 0) {
			sb.append(day < 10 ? "0" + day : day);
			sb.append(":");
		}
			sb.append(hour < 10 ? "0" + hour : hour);
			sb.append(":");
			sb.append(minute < 10 ? "0" + minute : minute);
			sb.append(":");
			sb.append(second < 10 ? "0" + second : second);

		return sb.toString();
	}

}
