/*
 * Pages through a list endpoint and shows each page in an SListView. showNext adds the current
 * page number under pageParams, replaces the request params with the result of
 * Tools.getEncryptParams, and runs dhnet with nettask. doInBackground turns the response into a
 * list, either through dataBuilder or from the JSON "list" key, and doInUI then clears and fills
 * the first page or appends later ones, while addAll moves pageNo forward. isLoading allows one
 * request at a time, and hasMore turns false once a page is empty, short, or singleList is set.
 * getView inflates or reuses a row, and bindView copies bean fields or method results into the
 * views registered with addField.
 */
package net.duohuo.dhroid.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.torvavio.wuliu.App;
import com.torvavio.wuliu.bean.BaseBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.setting.LoginActivity;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.DhConst;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.BeanUtil;
import net.duohuo.dhroid.util.MsgShowTools;
import net.duohuo.dhroid.util.ViewUtils;
import net.duohuo.dhroid.wiget.SListView;

import org.json.JSONObject;

/**
 * 简化listView和数据请求的联系<br>
 * 1. 通过bindView来绑定view的资源和数据（避免把适配器问题搞得很复杂） <br>
 * 2. 利用一个id表示bean的标示，在数据绑定的时候需要对id进行映射。
 * 
 * @param <T>
 */
public class SNetAdapter<T extends BaseBean> extends BaseAdapter implements INetAdapter {

	/**
	 * 表示当前适配器的xml资源
	 */
	protected int mResource;
	/**
	 * 表示当前适配器的实际的到达视图
	 */
	protected View itemView;

	/**
	 * 表示一个具体的view的持有者
	 */
	protected ViewHolder viewHolder;

	/**
	 * 表示值集合
	 */
	protected List<T> values = null;

	/**
	 * 是否重用convertView
	 */
	private boolean isReuse = true;

	/**
	 * Name of the query parameter under which showNext sends pageNo.
	 */
	private String pageParams = DhConst.page_no;

	/**
	 * Next page to request: refresh resets it to DhConst.page_no_start, and each addAll call
	 * raises it by one.
	 */
	private int pageNo = DhConst.page_no_start;

	/**
	 * Expected page size; doInUI treats any page with fewer items than this as the last one.
	 */
	private int step = DhConst.netadapter_step_default;

	/**
	 * 表示是否有更多
	 */
	private boolean hasMore = true;

	/**
	 * Taken from IocContainer; bindView uses it only when Tools.isNotEmpty accepts the ValueMap's
	 * type.
	 */
	private ValueFix fixer;

	/**
	 * 表示是否正在加载
	 */
	private Boolean isLoading = false;

	/**
	 * When set, the first successful non-null page ends paging whatever its size.
	 */
	private boolean singleList = false;

	private Activity context;

	protected LayoutInflater mInflater;
	/**
	 * doInBackground stores its list in the response bundle under "list", and doInUI reads it back
	 * from there.
	 */
	NetTask nettask = new NetTask() {

		@Override
		public void doInBackground(Response response) {
			// If parsing throws, list stays null and is still stored, so doInUI shows an empty
			// first page or the end of the list.
			List<?> list = null;
			if (dataBuilder != null) {
				// 中间层转换
				list = dataBuilder.build(response);
			} else {
				try {
					JSONObject obj = new JSONObject(response.getData());
					// Expects the response data to be a JSON object whose "list" key holds the
					// array of clazz items.
					list = response.getListFromString(clazz, obj.getString("list"));
				} catch (Exception e) {
					Tools.log("SNetAdapter_doInBackground:" + e.toString());
				}
			}

			response.addBundle("list", list);

		}

		@Override
		public void onError(Response response) {
			// Clearing the flag lets showNext and refresh start a new request.
			isLoading = false;
			if (slistView != null) {
				// A page after the first shows the footer loader, while the first page shows the
				// pull-to-refresh indicator, so only the one in use is stopped.
				if (pageNo > DhConst.page_no_start) {
					slistView.showLoading(false);
				} else {
					slistView.setRefreshing(false);
				}
			}
			MsgShowTools.toast(context, response.msg);
			showErr();

			if (callback != null) {
				callback.onFail(response, pageNo);
			}

		}

		@Override
		public void onCancelled() {
			if (slistView != null) {
				if (pageNo > DhConst.page_no_start) {
					slistView.showLoading(false);
				} else {
					slistView.setRefreshing(false);
				}
			}
		}

		@Override
		public void doInUI(Response response, Integer transfer, int taskId) {

		}

		@Override
		public void doInUI(Response response, Integer transfer) {

			isLoading = false;

			// All of the handling below needs an attached list view; without slistView the values
			// are not updated.
			if (slistView != null) {

				if (pageNo > DhConst.page_no_start) {
					slistView.showLoading(false);
				} else {
					slistView.setRefreshing(false);
				}

				if (!response.isSuccess()) {
					MsgShowTools.toast(context, response.msg);
					showErr();

					// A 401 or -7777 code logs the user out and opens LoginActivity from the
					// application context, which needs FLAG_ACTIVITY_NEW_TASK; callback.onFail is
					// not called in this case.
					if (App.instance != null && (response.code == 401 || response.code == -7777)) {// 未登录或其他客户端登陆
						Intent intent = new Intent(App.instance, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.instance.startActivity(intent);
						UserPerference perference = IocContainer.getShare().get(UserPerference.class);
						perference.logOut();
					} else if (callback != null) {
						callback.onFail(response, pageNo);
					}

				} else {
					List<T> list = (List<T>) response.getBundle("list");
					if (callback != null) {
						// The callback runs before the adapter changes its data, and pageNo is
						// still the page that was requested.
						callback.onSuccess(response, list, pageNo);
					}

					// The old rows are cleared only when the new first page arrives. An empty or
					// null first page shows the empty view and returns before addAll, so pageNo
					// stays at the start.
					if (pageNo == DhConst.page_no_start) {// 第一页
						clear();
						if (list == null || list.size() == 0) {
							slistView.showEmpty(true);
							hasMore = false;
							return;
						}
						slistView.setSelection(0);
						slistView.showEmpty(false);

					}
					if (list == null) {
						slistView.showEnd();
						hasMore = false;
					} else {
						// Example: with step 10 and 7 items returned, showEnd is called and
						// hasMore becomes false, but the 7 items are still added and pageNo still
						// advances.
						if (singleList || list.size() < step) {// 这里如果返回数据不足一页也认为是没有更多了
							slistView.showEnd();
							hasMore = false;
						}
						addAll(list);
					}
				}
			}
		}
	};
	private SListView slistView;
	/**
	 * Maps a child view id to its click listener; the listeners are attached again on every
	 * getView.
	 */
	private SparseArray<InViewClickListener<T>> canClickItem;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;

	/**
	 * Bean-to-view bindings, applied in insertion order by bindView.
	 */
	private List<ValueMap> valueMaps;

	/**
	 * Resolved from the generic superclass in the constructor; used by the default JSON parsing.
	 */
	private Class<T> clazz;
	private DhNet dhnet;

	/**
	 * View ids set to GONE on every row after binding.
	 */
	private List<Integer> hideId;
	private ICallback callback;
	private IDataBuilder<T> dataBuilder;

	private String fromWhat;

	/**
	 * 构造
	 * 
	 * @param context
	 *            上下文的context
	 * @param xml
	 *            item的资源文件
	 */
	public SNetAdapter(Activity context, int xml) {
		this.mResource = xml;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.values = new ArrayList<T>();
		this.fixer = IocContainer.getShare().get(ValueFix.class);
		dhnet = new DhNet();
		dhnet.setMethod("GET");
		valueMaps = new ArrayList<ValueMap>();
		// The adapter must be created as a subclass that fixes T, e.g. new SNetAdapter<Bean>(act,
		// layout) {}; otherwise the generic superclass is not a ParameterizedType and this cast
		// throws.
		Type genType = getClass().getGenericSuperclass();
		Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
		clazz = (Class<T>) params[0];
		hideId = new ArrayList<Integer>();
	}

	public SNetAdapter(Activity context, int xml, String api) {
		this.mResource = xml;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.values = new ArrayList<T>();
		this.fixer = IocContainer.getShare().get(ValueFix.class);
		// Same setup as the first constructor, except that the request URL is given here.
		dhnet = new DhNet(api);
		dhnet.setMethod("GET");
		valueMaps = new ArrayList<ValueMap>();

		Type genType = getClass().getGenericSuperclass();
		Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
		clazz = (Class<T>) params[0];
		hideId = new ArrayList<Integer>();
	}

	/**
	 * 动态改变Api
	 */
	public void setApi(String api) {
		dhnet.setUrl(api);
	}

	public List<T> getValues() {
		return values;
	}

	public String getResult() {
		return dhnet.getResult();
	}

	/**
	 * 分页的字段
	 * 
	 * @param pageParams
	 */
	public void setPageParams(String pageParams) {
		this.pageParams = pageParams;
	}

	public int getPageNo() {
		return pageNo;
	}

	/**
	 * The next showNext requests this page, and doInUI treats it as the first page only if it
	 * equals DhConst.page_no_start.
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * 每页的条数
	 * 
	 * @param step
	 */
	public void setStep(int step) {
		this.step = step;
	}

	public void hideControlId(int id) {
		hideId.add(id);
	}

	public void fromWhat(String fromWhat) {
		this.fromWhat = fromWhat;
	}

	/**
	 * 更新数据前先清空参数
	 */
	public void cleanParams() {
		dhnet.clear();
	}

	public void resetToken() {
		UserPerference uservalue = IocContainer.getShare().get(UserPerference.class);
		// Sends the current token from UserPerference as the "Token" header on later requests.
		dhnet.addHeader("Token", uservalue.getToken());
	}

	public DhNet addParam(String key, Object value) {
		return dhnet.addParam(key, value);
	}

	public DhNet addParams(Map<String, Object> params) {
		return dhnet.addParams(params);
	}

	public Map<String, Object> getParams() {
		return dhnet.getParams();
	}

	public DhNet removeParam(String key) {
		return dhnet.removeParam(key);
	}

	public DhNet setMethod(String method) {
		return dhnet.setMethod(method);
	}

	public String getApi() {
		return dhnet.getUrl();
	}

	public Boolean cancel(Boolean interrupt) {
		return dhnet.cancel(interrupt);
	}

	/**
	 * 添加适配字段
	 * 
	 * @param field
	 * @param vid
	 */
	public SNetAdapter<T> addField(String field, int vid) {
		valueMaps.add(new ValueMap(field, vid));
		return this;
	}

	public SNetAdapter<T> addField(int vid, String method) {
		valueMaps.add(new ValueMap(vid, method));
		return this;
	}

	public SNetAdapter<T> addField(int vid, String method, int fixtype) {
		valueMaps.add(new ValueMap(vid, method, fixtype));
		return this;
	}

	public SNetAdapter<T> addField(String field, int vid, int fixtype) {
		valueMaps.add(new ValueMap(field, vid, fixtype));
		return this;
	}

	public SNetAdapter<T> addField(ValueMap valueMap) {
		valueMaps.add(valueMap);
		return this;
	}

	public void add(T t) {
		values.add(t);
	}

	public void addAll(List<T> list) {
		// Because pageNo advances here, calling addAll by hand also moves paging forward.
		pageNo++;
		values.addAll(list);
		notifyDataSetChanged();
	}

	public void insert(int index, T t) {
		// The index is clamped, e.g. with 5 values, -3 becomes 0 and 9 becomes 5 (append).
		if (index <= 0) {
			index = 0;
		} else if (index >= values.size()) {
			index = values.size();
		}
		values.add(index, t);
		if (slistView != null) {
			slistView.showEmpty(false);
		}
		notifyDataSetChanged();
	}

	public void remove(int index) {
		// An out-of-range index is ignored, but the empty view is still shown if the list is
		// empty.
		if (index < values.size() && index >= 0) {
			values.remove(index);
			notifyDataSetChanged();
		}
		if (values.size() == 0 && slistView != null) {
			slistView.showEmpty(true);
		}

	}

	public void clear() {
		values.clear();
		notifyDataSetChanged();
	}

	/*********************************************************************/
	/**
	 * 
	 * 实现的BaseAdapter的方法
	 */
	/*********************************************************************/
	@Override
	public int getCount() {
		return values.size();
	}

	public List<T> getData() {
		return values;
	}

	@Override
	public T getItem(int position) {
		return position < values.size() && position >= 0 ? values.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Falls back to the position itself when it is out of range.
		return position < values.size() && position >= 0 ? values.get(position).id : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 是否复用convertView
		if (isReuse) {
			if (convertView == null) {
				itemView = mInflater.inflate(mResource, parent, false);
			} else {
				itemView = convertView;
			}

		} else {
			// 不复用
			if (convertView != null) {
				parent.removeView(convertView);
			}
			itemView = mInflater.inflate(mResource, parent, false);

		}
		// itemView and viewHolder are overwritten on each call, so they refer to the last row
		// built.
		viewHolder = ViewHolder.getHolder(itemView);
		bindView(viewHolder, position, values.get(position));
		bindInViewListener(viewHolder, position, values.get(position));
		return itemView;
	}

	/*********************************************************************/
	/**
	 * 
	 * 需要重载的方法
	 */
	/*********************************************************************/
	/**
	 * 配置具体项目的显示
	 * 
	 * @param holder
	 * @param bean
	 */
	public void bindView(ViewHolder holder, int pos, T bean) {
		// Declared outside the loop, so a map with neither a field nor a method gets the previous
		// map's value (null for the first map).
		Object value = null;
		for (ValueMap valueMap : valueMaps) {
			View itemV = holder.getView(valueMap.getResId());
			String fieldName = valueMap.getValue();
			String method = valueMap.getMethod();
			// A field name takes precedence over a method name.
			if (Tools.isNotEmpty(valueMap.getValue())) {
				value = BeanUtil.getField(bean, fieldName);
			} else if (Tools.isNotEmpty(method)) {
				value = BeanUtil.doMethod(bean, method);
			}
			// A typed map goes through the shared fixer; otherwise the map's own fix is used,
			// which returns the value unchanged unless overridden.
			if (Tools.isNotEmpty(valueMap.getType()) && fixer != null) {
				ViewUtils.bindView(itemV, fixer.fix(itemV, value, valueMap.getType()));
			} else {
				ViewUtils.bindView(itemV, valueMap.fix(holder, itemV, pos, value));
			}
		}
		for (Integer hide : hideId) {
			View hideView = holder.getView(hide);
			hideView.setVisibility(View.GONE);
		}

	}

	private void bindInViewListener(final ViewHolder holder, final Integer pos, final T bean) {
		if (canClickItem != null) {
			int size = canClickItem.size();
			for (int i = 0; i < size; i++) {
				int key = canClickItem.keyAt(i);
				View inView = holder.getView(key);
				final InViewClickListener<T> inviewListener = canClickItem.get(key);
				if (inView != null && inviewListener != null) {
					// The listener captures this row's position and bean; rebinding a reused row
					// replaces the old listener.
					inView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							inviewListener.onClick(v, pos, bean);

						}
					});
				}
			}
		}

	}

	@Override
	public void refresh() {
		// Ignored while a request is running, so a refresh during a page load is dropped, not
		// queued.
		if (isLoading) {
			return;
		}
		hasMore = true;
		pageNo = DhConst.page_no_start;
		showNext();

	}

	@Override
	public Boolean hasMore() {
		return hasMore;
	}

	@Override
	public void showNext() {
		// Only one request at a time; the flag is cleared in doInUI or onError.
		if (isLoading) {
			return;
		}
		isLoading = true;
		if (slistView != null) {

			// The first page swaps the footer loader for the refresh indicator; later pages show
			// the footer loader.
			if (pageNo == DhConst.page_no_start) {// 第一页
				slistView.showLoading(false);
				slistView.setRefreshing(true);
			} else {
				slistView.showLoading(true);
			}
		}
		// 默认分页参数
		dhnet.addParam(pageParams, pageNo);

		// The whole param map is replaced by the output of Tools.getEncryptParams before each
		// request.
		dhnet.setParams(Tools.getEncryptParams(dhnet.getParams()));

		dhnet.execute(nettask);

	}

	@Override
	public boolean isLoading() {
		return isLoading;
	}

	private void showErr() {
		if (slistView != null) {
			// A failed first page shows the full error view; a failed later page shows only the
			// footer error.
			if (pageNo == DhConst.page_no_start) {// 第一页
				slistView.showErr();
			} else {
				slistView.showFootErr();
			}
		}

	}

	public void setSingleList() {
		this.singleList = true;
	}

	public void setVListView(SListView listView) {
		this.slistView = listView;
		// Reapplies any stored listeners, so listeners set before the view was attached still take
		// effect.
		setOnItemClickListener(itemClickListener);
		setOnItemLongClickListener(itemLongClickListener);
	}

	public void setInViewClickListener(int key, InViewClickListener<T> inViewClickListener) {
		if (canClickItem == null) {
			canClickItem = new SparseArray<InViewClickListener<T>>();
		}
		canClickItem.put(key, inViewClickListener);
	}

	public static interface InViewClickListener<T> {

		public void onClick(View view, int position, T bean);

	}

	public Activity getContext() {
		return context;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
		if (slistView != null) {
			slistView.setOnItemClickListener(itemClickListener);
		}
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
		if (slistView != null) {
			slistView.setOnItemLongClickListener(itemLongClickListener);
		}
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public void setDataBuilder(IDataBuilder<T> builder) {
		this.dataBuilder = builder;
	}

	public void setCallback(ICallback callback) {
		this.callback = callback;
	}

	/**
	 * Notified with the requested page number on success or on failure.
	 */
	public interface ICallback {
		void onSuccess(Response response, List<?> list, int pageno);

		void onFail(Response response, int pageno);

	}

	/**
	 * When set, replaces the default parsing of the "list" key in doInBackground.
	 */
	public interface IDataBuilder<T> {
		public List<T> build(Response response);
	}

}
