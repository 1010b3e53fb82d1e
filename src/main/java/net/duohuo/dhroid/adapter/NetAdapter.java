/*
 * Backs a paged list with data fetched over HTTP. showNext sends the current page number with the
 * other parameters through DhNet, and nettask parses the reply into beans of the generic type. Its
 * doInUI then appends them, advances pageNo and decides whether more pages exist. getView inflates
 * the item layout and fills it from the addField mappings or an overriding bindView, then wires
 * per-child click listeners. pageNo, hasMore and isLoading are shared by these paths, and an
 * attached VListView shows loading, empty, end and error states.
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
import net.duohuo.dhroid.wiget.VListView;

import org.json.JSONObject;

public class NetAdapter<T extends BaseBean> extends BaseAdapter implements INetAdapter {

  private Activity context;
  protected LayoutInflater mInflater;
  protected List<T> values = null;
  private List<ValueMap> valueMaps;
  private DhNet dhnet;
  private VListView vlistView;
  protected int mResource; // 生成View的模板
  private ValueFix fixer;
  private AdapterView.OnItemClickListener itemClickListener;
  private AdapterView.OnItemLongClickListener itemLongClickListener;
  /**
   * viewHolder and itemView hold only the row most recently built by getView and are overwritten
   * for every row.
   */
  protected ViewHolder viewHolder;
  protected View itemView;
  /**
   * When false, getView removes any convertView from the parent and inflates a fresh row instead
   * of reusing it.
   */
  private boolean isReuse = true; // 是否复用

  /**
   * Maps a child view id to its listener; stays null until the first setInViewClickListener call.
   */
  private SparseArray<InViewClickListener<T>> canClickItem;
  private IDataBuilder<T> dataBuilder;
  /**
   * Element class taken from the subclass's generic superclass, used to parse the JSON reply into
   * beans.
   */
  private Class<T> clazz;
  private String pageParams = DhConst.page_no;
  private String fromWhat;
  /**
   * Page to request next; reset by refresh and advanced by addAll.
   */
  private int pageNo = DhConst.page_no_start;
  /**
   * A page with fewer rows than step ends paging.
   */
  private int step = DhConst.netadapter_step_default;
  private boolean hasMore = true;
  /**
   * True from showNext until doInUI or onError; while true, refresh and showNext do nothing.
   */
  private Boolean isLoading = false;
  /**
   * When set, any successful page ends paging.
   */
  private boolean singleList = false;
  private ICallback callback;

  public void setApi(String api) {
    dhnet.setUrl(api);
  }

  public List<T> getValues() {
    return values;
  }

  public String getResult() {
    return dhnet.getResult();
  }

  public void setPageParams(String pageParams) {
    this.pageParams = pageParams;
  }

  public int getPageNo() {
    return pageNo;
  }

  public void setPageNo(int pageNo) {
    this.pageNo = pageNo;
  }

  public void setStep(int step) {
    this.step = step;
  }

  public void fromWhat(String fromWhat) {
    this.fromWhat = fromWhat;
  }

  /**
   * T must be fixed by a subclass, for example an anonymous new NetAdapter<Order>(ctx, layout) {}.
   * getGenericSuperclass then yields NetAdapter<Order> and clazz becomes Order. A plain new
   * NetAdapter<Order>(...) has BaseAdapter as its generic superclass, which is not a
   * ParameterizedType, so the cast throws ClassCastException. Requests default to GET.
   */
  @SuppressWarnings("unchecked")
  public NetAdapter(Activity context, int mResource) {
    this.mResource = mResource;
    this.context = context;
    mInflater = LayoutInflater.from(context);
    values = new ArrayList<T>();
    fixer = IocContainer.getShare().get(ValueFix.class);
    dhnet = new DhNet();
    dhnet.setMethod("GET");
    valueMaps = new ArrayList<ValueMap>();
    Type type = getClass().getGenericSuperclass();
    type = ((ParameterizedType) type).getActualTypeArguments()[0];
    clazz = (Class<T>) type;
  }

  /**
   * Same as the two-argument constructor, except that api is passed to the DhNet constructor.
   */
  @SuppressWarnings("unchecked")
  public NetAdapter(Activity context, int mResource, String api) {
    this.mResource = mResource;
    this.context = context;
    mInflater = LayoutInflater.from(context);
    values = new ArrayList<T>();
    fixer = IocContainer.getShare().get(ValueFix.class);
    dhnet = new DhNet(api);
    dhnet.setMethod("GET");
    valueMaps = new ArrayList<ValueMap>();
    Type type = getClass().getGenericSuperclass();
    type = ((ParameterizedType) type).getActualTypeArguments()[0];

    clazz = (Class<T>) type;

  }

  /**
   *
   * 清空参数
   */
  public void cleanParams() {
    dhnet.clear();
  }

  /**
   * 一般是登录后使用
   */
  public void resetToken() {
    // Adds the stored token as a Token header on this adapter's requests; call again after the
    // token changes.
    UserPerference perference =
	  IocContainer.getShare().get(UserPerference.class);
    dhnet.addHeader("Token",perference.getToken() );
  }

  /**
   * add
   * @param key key
   * @param value value
   * @return DhNet
   */
  public DhNet addParam(String key, Object value) {
    return dhnet.addParam(key, value);
  }
  /**
   * addParams
   * @param params params
   * @return DhNet
   */
  public DhNet addParams(Map<String, Object> params) {
    return dhnet.addParams(params);
  }

  /**
   * getParams
   * @return Map
   */
  public Map<String, Object> getParams(){
    return dhnet.getParams();
  }

  /**
   * removeParam
   * @param key key
   * @return DhNet
   */
  public DhNet removeParam(String key) {
    return dhnet.removeParam(key);
  }

  public DhNet setMethod(String method) {
    return dhnet.setMethod(method);
  }

  public String getApi() {
    return dhnet.getUrl();
  }

  /**
   * cancel
   * @param isInterrupt  isInterrupt
   * @return Boolean
   */
  public Boolean cancel(Boolean isInterrupt) {
    return dhnet.cancel(isInterrupt);
  }

  /**
   * 以后反射的方式填数据
   */
  public NetAdapter<T> addField(String value, int resId) {
    // The named bean field is read by reflection in bindView and shown in the child view resId;
    // mappings are applied in the order added.
    valueMaps.add(new ValueMap(value, resId));
    return this;
  }

  /**
   * 以method的返回值 填数据
   */
  public NetAdapter<T> addField(int resId, String method) {
    // The named method is invoked on each bean and its return value is shown in the child view
    // resId.
    valueMaps.add(new ValueMap(resId, method));
    return this;
  }

  /**
   * 以method的返回值 填数据
   * @param type 决定用FiX中的什么方法来填数据
   */
  public NetAdapter<T> addField(int resId, String method, int type) {
    // type is used only when the shared ValueFix is available; it then decides how the value is
    // turned into what the view shows.
    valueMaps.add(new ValueMap(resId, method, type));
    return this;
  }

  /**
   * @param type 决定用FiX中的什么方法来填数据
   */
  public NetAdapter<T> addField(String value, int resId, int type) {
    valueMaps.add(new ValueMap(value, resId, type));
    return this;
  }

  public NetAdapter<T> addField(ValueMap valueMap) {
    valueMaps.add(valueMap);
    return this;
  }

  /**
   * Unlike addAll, this neither notifies the list nor touches pageNo; call notifyDataSetChanged
   * afterwards.
   */
  public void add(T one) {
    values.add(one);
  }

  /**
   * Each call counts as one loaded page, so adding rows not fetched by this adapter also shifts
   * the next requested page.
   */
  public void addAll(List<T> ones) {
    pageNo++;
    values.addAll(ones);
    notifyDataSetChanged();
  }

  /**
   * Out-of-range indexes are clamped: with 3 items, -2 becomes 0 and 7 becomes 3, which appends.
   */
  public void insert(int index, T one) {
    if (index <= 0) {
      index = 0;
    } else if (index >= values.size()) {
      index = values.size();
    }
    values.add(index, one);
    if (vlistView != null) {
      vlistView.showEmpty(false);
    }
    notifyDataSetChanged();
  }

  /**
   * An out-of-range index changes nothing, but the empty view is still shown if the list is empty.
   */
  public void remove(int index) {
    if (index < values.size() && index >= 0) {
      values.remove(index);
      notifyDataSetChanged();
    }
    if (values.size() == 0) {
      if (vlistView != null) {
        vlistView.showEmpty(true);
      }
    }
  }

  public void clear() {
    values.clear();
    notifyDataSetChanged();
  }

  public int getCount() {
    return values.size();
  }

  public List<T> getData() {
    return values;
  }

  public T getItem(int position) {
    return (position < values.size() && position >= 0) ? values.get(position) : null;
  }

  /**
   * Uses the bean's id, or falls back to the position itself when it is out of range.
   */
  public long getItemId(int position) {
    return (position < values.size() && position >= 0) ? values.get(position).id : position;
  }

  /**
   * Unlike getItem, position is not range-checked before values.get.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    if (isReuse) {
      if (convertView == null) {
        itemView = mInflater.inflate(mResource, parent, false);
      } else {
        itemView = convertView;
      }
    } else {
      if (convertView != null) {
        parent.removeView(convertView);
      }
      itemView = mInflater.inflate(mResource, parent, false);
    }
    viewHolder = ViewHolder.getHolder(itemView);
    bindView(viewHolder, position, values.get(position));
    bindInViewListener(viewHolder, position, values.get(position));
    return itemView;
  }

  // 子类可以完全复写此方法
  public void bindView(ViewHolder viewHolder, int position, T bean) {
    // the value is kept across entries that have neither field nor method
    Object value = null;
    for (ValueMap valueMap : valueMaps) {
      View itemV = viewHolder.getView(valueMap.getResId());
      String fieldName = valueMap.getValue();
      String method = valueMap.getMethod();
      // A field name wins over a method name when both are set.
      if (Tools.isNotEmpty(valueMap.getValue())) {
        value = BeanUtil.getField(bean, fieldName);
      } else if (Tools.isNotEmpty(method)) {
        value = BeanUtil.doMethod(bean, method);
      }
      // A non-empty type routes the value through the shared ValueFix; otherwise the ValueMap's
      // own fix decides what ViewUtils.bindView shows.
      if (Tools.isNotEmpty(valueMap.getType()) && fixer != null) {
        ViewUtils.bindView(itemV, fixer.fix(itemV, value, valueMap.getType()));
      } else {
        ViewUtils.bindView(itemV, valueMap.fix(viewHolder, itemV, position, value));
      }
    }
  }

  /**
   * Runs on every getView, so a recycled row's children get this row's position and bean rather
   * than those of the row it showed before. Ids with no matching child in the layout are skipped.
   */
  private void bindInViewListener(ViewHolder viewHolder, final Integer position, final T bean) {

    if (canClickItem != null) {
      int size = canClickItem.size();
      for (int i = 0; i < size; i++) {
        int key = canClickItem.keyAt(i);
        View inView = viewHolder.getView(key);
        final InViewClickListener<T> inviewListener = canClickItem.get(key);
        if (inView != null && inviewListener != null) {
          inView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              inviewListener.onClick(v, position, bean);
            }
          });
        }
      }
    }
  }

  @Override
  public void refresh() {

    // Ignored while a request is pending, so pageNo is not reset under a page that is still
    // loading.
    if (isLoading == false) {
      hasMore = true;
      pageNo = DhConst.page_no_start;
      showNext();
    }
  }

  @Override
  public Boolean hasMore() {
    return hasMore;
  }

  @Override
  public void showNext() {
    if (isLoading == false) {
      isLoading = true;
      if (vlistView != null) {
        // The first page uses the pull-to-refresh indicator; later pages use the footer loading
        // view.
        if (pageNo == DhConst.page_no_start) {
          vlistView.showLoading(false);
          vlistView.setRefreshing(true);
        } else {
          vlistView.showLoading(true);
        }
      }
      // The page number is added under pageParams, then the whole parameter map goes through
      // Tools.getEncryptParams and is set back before executing.
      dhnet.addParam(pageParams, pageNo);
      dhnet.setParams(Tools.getEncryptParams(dhnet.getParams()));
      dhnet.execute(nettask);
    }
  }

  @Override
  public boolean isLoading() {
    return isLoading;
  }

  /**
   * Shared by every request from this adapter. Its callbacks read the adapter's current pageNo,
   * which only advances when addAll appends a page.
   */
  NetTask nettask = new NetTask() {

    @Override
    public void doInBackground(Response response) {
      List<T> list = null;
      // A custom IDataBuilder replaces the default parsing. By default the payload is read as an
      // object with a list member. If that fails, for example when the payload is itself a JSON
      // array, the whole payload is parsed as the list.
      if (dataBuilder != null) {
        list = dataBuilder.build(response);
      } else {
        try {
          JSONObject obj = new JSONObject(response.getData());
          list = response.getListFromString(clazz, obj.getString("list"));
        } catch (Exception e) {
          Tools.log("NetAdapter_doInBackground:" + e.toString());
          list = response.getListFromString(clazz, response.getData());
        }
      }
      // Stored on the response so doInUI can take it out.
      response.addBundle("list", list);
    }

    @Override
    public void onError(Response response) {
	  // pageNo was not advanced, so the next showNext asks for the same page again.
	  isLoading = false;
      if (vlistView != null) {
        if (pageNo > DhConst.page_no_start) {
          vlistView.showLoading(false);
        } else {
          vlistView.setRefreshing(false);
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
      if (vlistView != null) {
        if (pageNo > DhConst.page_no_start) {
          vlistView.showLoading(false);
        } else {
          vlistView.setRefreshing(false);
        }
      }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void doInUI(Response response, Integer transfer) {
      isLoading = false;

      // All handling below sits inside this check, so without a VListView no rows are appended and
      // no callback fires.
      if (vlistView != null) {
        if (pageNo > DhConst.page_no_start) {
          vlistView.showLoading(false);
        } else {
          vlistView.setRefreshing(false);
        }
        if (!response.isSuccess()) {
          MsgShowTools.toast(context, response.msg);
          showErr();
          // Code 401 or -7777 is handled as a lost login. It opens LoginActivity from the
          // application context, which needs FLAG_ACTIVITY_NEW_TASK, and logs out. callback.onFail
          // is not called in this case.
          if(App.instance!=null&&(response.code == 401||response.code == -7777)){
            Intent i = new Intent(App.instance, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.instance.startActivity(i);

            UserPerference perference =
                IocContainer.getShare().get(UserPerference.class);
            perference.logOut();
          }else{
            if (callback != null) {
              callback.onFail(response, pageNo);
            }
          }

        } else {
          List<T> list = (List<T>) response.getBundle("list");
          if (callback != null) {
            // The callback sees the new list before the adapter's rows change.
            callback.onSuccess(response, list, pageNo);
          }
          // The first page replaces the old rows. An empty first page shows the empty view and
          // stops paging without calling addAll, so pageNo stays at the start page.
          if (pageNo == DhConst.page_no_start) {
            clear();
            if (list == null || list.size() == 0) {
              vlistView.showEmpty(true);
              hasMore = false;
              return;
            } else {
              vlistView.setSelection(0);
              vlistView.showEmpty(false);
            }
          }
          if (list == null) {
            vlistView.showEnd();
            hasMore = false;
          } else {
            // With step 10, a page of 7 rows shows the end footer and sets hasMore to false, but
            // the 7 rows are still appended.
            if (singleList || list.size() < step) {
              vlistView.showEnd();
              hasMore = false;
            }
            addAll(list);
          }
        }
      }
    }

    // This overload is left empty.
    @Override
    public void doInUI(Response response, Integer transfer, int taskId) {

    }
  };

  /**
   * Shows the full-screen error for the first page and the footer error for later pages.
   */
  private void showErr() {
    if (vlistView != null) {
      if (pageNo == DhConst.page_no_start) {
        vlistView.showErr();
      } else {
        vlistView.showFootErr();
      }
    }
  }

  public void setSingleList() {
    this.singleList = true;
  }

  /**
   * Reapplies click listeners set before a view was attached, so they can be set before or after
   * setVListView.
   */
  public void setVListView(VListView vlistView) {
    this.vlistView = vlistView;
    setOnItemClickListener(itemClickListener);
    setOnItemLongClickListener(itemLongClickListener);
  }

  /**
   * key is a child view id in the item layout; registering the same id again replaces its
   * listener.
   */
  public void setInViewClickListener(int key, InViewClickListener<T> inViewClickListener) {
    if (canClickItem == null) {
      canClickItem = new SparseArray<InViewClickListener<T>>();
    }
    canClickItem.put(key, inViewClickListener);
  }

  public Activity getContext() {
    return context;
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    itemClickListener = listener;
    if (vlistView != null) {
      vlistView.setOnItemClickListener(listener);
    }
  }

  public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
    itemLongClickListener = listener;
    if (vlistView != null) {
      vlistView.setOnItemLongClickListener(listener);
    }
  }

  public void setHasMore(boolean hasMore) {
    this.hasMore = hasMore;
  }

  public interface InViewClickListener<T> {
    void onClick(View parentV, int position, T bean);
  }

  public void setDataBuilder(IDataBuilder<T> dataBuilder) {
    this.dataBuilder = dataBuilder;
  }

  public interface IDataBuilder<T> {
    List<T> build(Response response);
  }

  public interface ICallback {
    void onSuccess(Response response, List<?> list, int pageNo);

    void onFail(Response response, int pageNo);
  }

  public void setCallback(ICallback callback) {
    this.callback = callback;
  }
}
