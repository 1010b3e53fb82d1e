/*
 * Binds order rows from the orders endpoint into item_order views, choosing texts by role. Two
 * role sources are used. The role passed to the constructor picks the status label and commit
 * button text through the static tables below. The current role read from UserPerference at bind
 * time picks how the route, contact rows and price are shown. Each custom ValueMap fix writes its
 * view directly and returns the marker string. The tables map order status codes to texts per
 * role, with a fallback text for any code or role they do not list.
 */
package com.torvavio.wuliu.adapter;

import android.view.View;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;

import java.math.BigDecimal;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;
import net.duohuo.dhroid.ioc.Ioc;

public class OrderAdapter extends NetAdapter<OrderBean> {

	private UserPerference userPerference;

	// roles: 1 driver, 2 consignor, 3 logistics company
	public OrderAdapter(final BaseActivity context, final int role) {
		super(context, R.layout.item_order, "http://api.example/orders");
		// The preference object is fetched once from Ioc and read again on every bind, so a role
		// change shows on the next bind.
		this.userPerference = Ioc.get(UserPerference.class);
		addField("goTime", R.id.step2Tv);
		addField(new ValueMap("getFrom", R.id.step1Tv) {

			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				final TextView step1Tv = (TextView) holder.getView(R.id.step1Tv);
				// Roles 1 and 3 show the generic origin. Other roles prefer the pickup contact's
				// company, then the take address, then the same generic origin.
				if (userPerference.getCurrentRole() == 1 || userPerference.getCurrentRole() == 3) {
					step1Tv.setText(getItem(position).getFrom());
				} else {
					if (Tools.isNotEmpty(getItem(position).pickupContact)) {
						step1Tv.setText(getItem(position).pickupContact.company);
					} else if (Tools.isNotEmpty(getItem(position).takeAddress)) {
						step1Tv.setText(getItem(position).takeAddress);
					} else {
						step1Tv.setText(getItem(position).getFrom());
					}
				}
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("getTo", R.id.step3Tv) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				final TextView step3Tv = (TextView) holder.getView(R.id.step3Tv);
				// Mirrors the origin rule for the destination: consignee company, then receive
				// address, then getTo().
				if (userPerference.getCurrentRole() == 1 || userPerference.getCurrentRole() == 3) {
					step3Tv.setText(getItem(position).getTo());
				} else {
					if (Tools.isNotEmpty(getItem(position).consignee)) {
						step3Tv.setText(getItem(position).consignee.company);
					} else if (Tools.isNotEmpty(getItem(position).receiveAddress)) {
						step3Tv.setText(getItem(position).receiveAddress);
					} else {
						step3Tv.setText(getItem(position).getTo());
					}
				}
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("consignee.name", R.id.consignor) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				// Contact rows are set only for roles other than 1 and 2; for those two roles the
				// row's visibility is not changed here.
				if (userPerference.getCurrentRole() != 1 && userPerference.getCurrentRole() != 2) {
					if (Tools.isNotEmpty(getItem(position).consignee)) {
						holder.getView(R.id.ll_consignor).setVisibility(View.VISIBLE);
						TextView tvConsignee = (TextView) holder.getView(R.id.consignor);
						// Shown as the label, then name and mobile separated by two spaces.
						tvConsignee.setText("收货联系人：" + getItem(position).consignee.name + "  " + getItem(position).consignee.mobile);
					} else {
						holder.getView(R.id.ll_consignor).setVisibility(View.GONE);
					}
				}
				return "**AlreadDealTheValue**";
			}

		});
		addField(new ValueMap("pickupContact.name", R.id.pickup_contact) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				// Same role rule as the consignee row, using the pickup contact and its ll_pc
				// container.
				if (userPerference.getCurrentRole() != 1 && userPerference.getCurrentRole() != 2) {
					if (Tools.isNotEmpty(getItem(position).pickupContact)) {
						holder.getView(R.id.ll_pc).setVisibility(View.VISIBLE);
						TextView tv_pickup_contact = (TextView) holder.getView(R.id.pickup_contact);
						tv_pickup_contact.setText("提货联系人：" + getItem(position).pickupContact.name + "  " + getItem(position).pickupContact.mobile);
					} else {
						holder.getView(R.id.ll_pc).setVisibility(View.GONE);
					}
				}
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("toTime", R.id.step4Tv) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				// Without an unload time, the whole unLoadingTime group is removed with GONE
				// rather than showing an empty value.
				if (Tools.isNotEmpty(getItem(position).toTime)) {
					holder.getView(R.id.unLoadingTime).setVisibility(View.VISIBLE);
					TextView toTime = (TextView) holder.getView(R.id.step4Tv);
					toTime.setText(getItem(position).toTime);
				} else {
					holder.getView(R.id.unLoadingTime).setVisibility(View.GONE);
				}
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("goodsName", R.id.goodsName) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				final TextView text = (TextView) convertView;
				// Name, weight and unit text become the name followed by the weight and unit in
				// parentheses, e.g. the name, then 30 and the unit text inside brackets.
				text.setText(getItem(position).getGoodsName() + "(" + getItem(position).getWeight() + getItem(position).getPrice().getUnitText() + ")");
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("status", R.id.commit) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				final TextView text = (TextView) convertView;
				// The same status code feeds two views: the button text here and the status label
				// below, both chosen by the constructor role rather than the current preference
				// role.
				text.setText(getCommitButtonStatus(getItem(position).status, role));
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("status", R.id.status) {

			@Override
			public Object fix(ViewHolder holder, View convertView, int position, Object value) {
				final TextView status = (TextView) convertView;
				status.setText(getOrderStatus(getItem(position).status, role));
				return "**AlreadDealTheValue**";
			}
		});
		addField(new ValueMap("isUnusual", R.id.price) {

			@Override
			public Object fix(final ViewHolder holder, View convertView, final int position, final Object value) {
				
				// Role 1 skips the price view entirely, leaving it as the layout or a recycled row
				// left it.
				if (userPerference.getCurrentRole() != 1) {
					double dprice = getItem(position).getPrice().totalPrice;
					BigDecimal mPrice = new BigDecimal(dprice);
					// Rounded to two decimals, so a total of 1234.5 prints as ￥1234.50.
					mPrice = mPrice.setScale(2, BigDecimal.ROUND_HALF_DOWN);
					final TextView price = (TextView) convertView;
					if (getItem(position).isUnusual == 1) {
						// A zero total shows only a text instead of a price. The unusual flag 1
						// picks the anomaly wording, both with and without a price.
						price.setText(getItem(position).getPrice().totalPrice == 0
								? "有异常"
								: "￥" + mPrice + "(有异常)");
					} else {
						price.setText(getItem(position).getPrice().totalPrice == 0
								? "运费待确认"
								: "￥" + mPrice);
					}
				}
				return "**AlreadDealTheValue**";
			}
		});

	}

	/**
	 * Dispatches on the constructor role; any role other than 1, 2 or 3 gives the fallback text.
	 */
	private static String getOrderStatus(int oStatus, int role) {
		String statusTxt = "";
		switch (role) {
			case 2:
				statusTxt = getConsignorOStatus(oStatus);
				break;
			case 3:
				statusTxt = getLogisticCompanyOStatus(oStatus);
				break;
			case 1:
				statusTxt = getDriverOStatus(oStatus);
				break;
			default:
				statusTxt = "状态异常";
				break;
		}
		return statusTxt;
	}

	// 提交按钮状态
	private static String getCommitButtonStatus(int oStatus, int role) {
		String statusTxt = "";
		// Same role dispatch as getOrderStatus, but into the button text tables.
		switch (role) {
			case 2:
				statusTxt = getConsignorCBStatus(oStatus);
				break;
			case 3:
				statusTxt = getLogisticCompanyCBStatus(oStatus);
				break;
			case 1:
				statusTxt = getDriverCBStatus(oStatus);
				break;
			default:
				statusTxt = "状态异常";
				break;
		}

		return statusTxt;
	}

	/**
	 * Consignor labels cover codes 0 to 6 and 8. Code 7 or any other code keeps the fallback set
	 * at the start.
	 */
	private static String getConsignorOStatus(int oStatus) {
		String statusTxt = "状态异常";
		switch (oStatus) {
		case 0:
			statusTxt = "未处理";
			break;
		case 1:
			statusTxt = "已确认";
			break;
		// 未提货
		case 2:
			statusTxt = "未提货";
			break;
		// 未收货
		case 3:
			statusTxt = "未收货";
			break;
		// 待传回单
		case 4:
			statusTxt = "待传回单";
			break;
		// 已传回单
		case 5:
			statusTxt = "已传回单";
			break;
		// 待结算
		case 6:
			statusTxt = "待结算";
			break;
		// 已完成
		case 8:
			statusTxt = "已完成";
			break;
		default:
			break;
		}
		return statusTxt;
	}

	/**
	 * Logistics company labels start at code 1 and, like the others, skip 7.
	 */
	private static String getLogisticCompanyOStatus(int oStatus) {
		String statusTxt = "状态异常";
		switch (oStatus) {
		case 1:
			statusTxt = "未派单";
			break;
		// 未提货
		case 2:
			statusTxt = "未提货";
			break;
		// 未收货
		case 3:
			statusTxt = "未收货";
			break;
		// 待传回单
		case 4:
			statusTxt = "待传回单";
			break;
		// 已传回单
		case 5:
			statusTxt = "已传回单";
			break;
		// 待结算
		case 6:
			statusTxt = "待结算";
			break;
		// 已完成
		case 8:
			statusTxt = "已完成";
			break;
		default:
			break;
		}
		return statusTxt;
	}

	/**
	 * Driver labels start at code 2, so codes 0 and 1 show the fallback.
	 */
	private static String getDriverOStatus(int oStatus) {
		String statusTxt = "状态异常";
		switch (oStatus) {
		case 2:
			statusTxt = "未提货";
			break;
		// 未收货
		case 3:
			statusTxt = "未收货";
			break;
		// 待传回单
		case 4:
			statusTxt = "待传回单";
			break;
		// 已传回单
		case 5:
			statusTxt = "已传回单";
			break;
		// 待结算
		case 6:
			statusTxt = "待结算";
			break;
		// 已完成
		case 8:
			statusTxt = "已完成";
			break;
		default:
			break;
		}
		return statusTxt;
	}

	/**
	 * For the consignor, only code 2 gives a distinct action; every other listed code opens
	 * details.
	 */
	private static String getConsignorCBStatus(int oStatus) {
		String statusTxt = "状态异常";
		switch (oStatus) {
		case 0:
			statusTxt = "查看详情";
			break;
		case 1:
			statusTxt = "查看详情";
			break;
		// 未提货
		case 2:
			statusTxt = "通知仓库";
			break;
		// 未收货
		case 3:
			statusTxt = "查看详情";
			break;
		// 待传回单
		case 4:
			statusTxt = "查看详情";
			break;
		// 已传回单
		case 5:
			statusTxt = "查看详情";
			break;
		// 待结算
		case 6:
			statusTxt = "查看详情";
			break;
		// 已完成
		case 8:
			statusTxt = "查看详情";
			break;
		default:
			break;
		}
		return statusTxt;
	}

	/**
	 * Codes 1 to 4 give the next action for the logistics company, while 5, 6 and 8 open details.
	 */
	private static String getLogisticCompanyCBStatus(int oStatus) {
		String statusTxt = "状态异常";
		switch (oStatus) {
		case 1:
			statusTxt = "立即派单";
			break;
		// 未提货
		case 2:
			statusTxt = "立即提货";
			break;
		// 未收货
		case 3:
			statusTxt = "确认送达";
			break;
		// 待传回单
		case 4:
			statusTxt = "上传回单";
			break;
		// 已传回单
		case 5:
			statusTxt = "查看详情";
			break;
		// 待结算
		case 6:
			statusTxt = "查看详情";
			break;
		// 已完成
		case 8:
			statusTxt = "查看详情";
			break;
		default:
			break;
		}
		return statusTxt;
	}

	/**
	 * Same texts as the logistics company from code 2 on, with no entry for code 1.
	 */
	private static String getDriverCBStatus(int oStatus) {
		String statusTxt = "状态异常";
		switch (oStatus) {
		case 2:
			statusTxt = "立即提货";
			break;
		// 未收货
		case 3:
			statusTxt = "确认送达";
			break;
		// 待传回单
		case 4:
			statusTxt = "上传回单";
			break;
		// 已传回单
		case 5:
			statusTxt = "查看详情";
			break;
		// 待结算
		case 6:
			statusTxt = "查看详情";
			break;
		// 已完成
		case 8:
			statusTxt = "查看详情";
			break;
		default:
			break;
		}
		return statusTxt;
	}
}
