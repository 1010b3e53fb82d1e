/*
 * Wraps a list inside a pull-to-refresh layout and adds an empty-page text and button, a
 * first-page error button, and two footers: a loading row and a clickable load-failure row. Scroll
 * events drive paging. Near the bottom, the list asks an INetAdapter for its next page, or asks a
 * CallLoadMore callback a couple of rows early. The isStopLoadMore flag is shared state: showErr
 * and showFootErr set it to pause paging, and hideEnd, reached through showLoading, clears it and
 * detaches the failure footer. Pull gestures and error clicks go to the adapter's refresh or
 * showNext unless the caller installs its own listeners.
 */
package net.duohuo.dhroid.wiget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.interfaces.CallLoadMore;
import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.util.MsgShowTools;

/**
 * SListView是原生的下拉刷新和加载更多
 * 
 */
public class SListView extends LinearLayout implements AbsListView.OnScrollListener,
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The inner list found in slist_layout during init. Most methods call through it, so they need
	 * init to have run outside edit mode.
	 */
	private SlideListView listView;
	private ListAdapter adapter;
	/**
	 * footView is the loading row and listEndView the load-failure row. Both are inflated once in
	 * init and then attached or detached as footers, not recreated.
	 */
	private View footView, listEndView;
	/**
	 * While true, onScroll requests no pages, and hideEnd treats listEndView as possibly attached.
	 * It is set by showErr, showFootErr and setStopLoadMore, and cleared by hideEnd.
	 */
	private boolean isStopLoadMore;
	/**
	 * Stored for callers only; nothing in this class reads it.
	 */
	private boolean setSelection;
	/**
	 * First visible row, recorded when scrolling settles, so a caller can restore it later with
	 * setSelection(int).
	 */
	private int position;

	private SwipeRefreshLayout srl;
	private Button btnEmpty, btnErr;
	/**
	 * Read by showEmpty only: the empty button appears only if this was set to true before
	 * showEmpty(true).
	 */
	private boolean isShowEmptyBtn;
	private TextView tvEmpty, tvListEnd;
	private CallLoadMore callback;
	private boolean isShowEnd = true;
	/**
	 * When not null, these take the place of the adapter's default actions in onClick: errListener
	 * for the first-page error button, footErrListener for the failure footer.
	 */
	private OnClickListener errListener, footErrListener;

	public SListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SListView(Context context) {
		super(context);
		init();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isSetSelection() {
		return setSelection;
	}

	public void setSelection(boolean setSelection) {
		this.setSelection = setSelection;
	}

	public boolean isStopLoadMore() {
		return isStopLoadMore;
	}

	public void setStopLoadMore(boolean isStopLoadMore) {
		this.isStopLoadMore = isStopLoadMore;
	}

	public CallLoadMore getCallback() {
		return callback;
	}

	public void setCallback(CallLoadMore callback) {
		this.callback = callback;
	}

	/** sListView初始化 */
	private void init() {
		// The editor preview skips all inflation, so every view field stays null there.
		if (!isInEditMode()) {
			this.setOrientation(LinearLayout.VERTICAL);
			LayoutInflater inflater = LayoutInflater.from(getContext());

			try {
				// Inflates into this LinearLayout itself, so the findViewById calls below search
				// the inflated children.
				inflater.inflate(R.layout.slist_layout, this);
				// attachToRoot is false: the rows are only created here and are attached later
				// through addFooterView.
				footView = inflater.inflate(R.layout.loading, listView, false);
				listEndView = inflater.inflate(R.layout.load_err, listView,
						false);
				tvListEnd = (TextView) listEndView.findViewById(R.id.tv_text);
				listView = (SlideListView) findViewById(R.id.list);
				listView.setSelector(R.color.transparent);
			}

			catch (Exception e) {
				// An exception here is logged, and init carries on with the lookups below.
				Tools.log("initSList:" + e.toString());
			}

			srl = (SwipeRefreshLayout) findViewById(R.id.srl);
			srl.setColorSchemeColors(Color.GREEN, Color.RED, Color.BLUE);
			tvEmpty = (TextView) findViewById(R.id.tv_empty);
			btnEmpty = (Button) findViewById(R.id.btn_empty);
			btnErr = (Button) findViewById(R.id.btn_err);

			// Sends pull gestures to onRefresh; setOnRefreshListener replaces this later if
			// called.
			srl.setOnRefreshListener(this);
			listView.setSwipeRefreshLayout(srl);
			btnErr.setOnClickListener(this);

			// Clicks on the failure footer come back to onClick, which picks the branch by view
			// id.
			listEndView.setOnClickListener(this);

			listView.setOnScrollListener(this);
			// The loading row starts attached and not selectable; setAdapter removes it again
			// through showLoading(false).
			listView.addFooterView(footView, null, false);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A custom footErrListener wins. Otherwise an INetAdapter is asked for its next page, and
		// any other adapter gets nothing.
		case R.id.load_err:
			// 加载更多出现事件
			if (footErrListener != null) {
				footErrListener.onClick(v);
			} else {
				if (adapter != null && adapter instanceof INetAdapter) {
					((INetAdapter) adapter).showNext();
				}
			}
			break;
		case R.id.btn_err:
			// The error button is swapped back for the swipe layout before reloading, so the
			// reload shows in the list area.
			btnErr.setVisibility(View.GONE);
			srl.setVisibility(View.VISIBLE);
			// 加载首页出现失败
			if (errListener != null) {
				errListener.onClick(v);
			} else {
				if (adapter != null && adapter instanceof INetAdapter) {
					((INetAdapter) adapter).refresh();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// A refresh during a running page load is refused with a toast and the spinner is stopped,
		// so the two loads do not overlap here. Adapters that are not network adapters just end
		// the spinner.
		if (adapter != null && adapter instanceof INetAdapter) {
			if (((INetAdapter) adapter).isLoading()) {
				MsgShowTools.toast("正在加载更多，请等待当前任务完成后再刷新");
				setRefreshing(false);
			} else {
				((INetAdapter) adapter).refresh();
			}
		} else {
			setRefreshing(false);
		}

	}

	 /**
	  * Overloads the boolean setSelection: this one scrolls the inner list, while the other only
	  * stores a flag.
	  */
	 public void setSelection(int position) {
		 this.listView.setSelection(position);
	 }

	/** 空页面按钮的点击事件 */
	public void setEmptyBtnClickListener(OnClickListener listener) {
		btnEmpty.setOnClickListener(listener);
	}

	/** 空页面按钮的文字内容 */
	public void setEmptyBtnText(String text) {
		btnEmpty.setText(text);
	}

	/** 空页面的文字内容 */
	public void setEmptyText(String text) {
		tvEmpty.setText(text);
	}

	/**
	 * 设置首页或者加载更多失败的点击事件监听 列表项加载失败需要点击此处实现列表刷新
	 * 
	 * @param listener
	 *            点击事件监听
	 */
	public void setOnErrClickListener(OnClickListener listener) {
		// Sets both listeners, so call setOnFootErrClickListener afterwards if the footer needs a
		// different one.
		this.errListener = listener;
		this.footErrListener = listener;
	}

	/**
	 * 设置加载更多失败的点击事件监听 列表项加载失败需要点击此处实现列表刷新
	 * 
	 * @param listener
	 *            点击事件监听
	 */
	public void setOnFootErrClickListener(OnClickListener listener) {
		this.footErrListener = listener;
	}

	/**
	 * 设置下拉刷新回调
	 * 
	 * @param listener
	 *            下拉刷新监听
	 */
	public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		// Replaces this view as the refresh listener, so onRefresh and its adapter refresh stop
		// running on a pull.
		srl.setOnRefreshListener(listener);
	}

	/**
	 * 设置列表项点击监听
	 * 
	 * @param listener
	 *            点击监听
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	/**
	 * 设置列表项长点击监听
	 * 
	 * @param listener
	 *            长点击监听
	 */
	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener listener) {
		listView.setOnItemLongClickListener(listener);
	}

	/**
	 * 设置刷新动画
	 * 
	 * @param flag
	 *            true:显示动画 false:取消动画
	 */
	public void setRefreshing(boolean flag) {
		srl.setRefreshing(flag);

	}

	public boolean isRefreshing() {
		return srl.isRefreshing();
	}

	/**
	 * 设置刷新是否可用
	 * 
	 * @param flag
	 *            true:可刷新 false:不可刷新
	 */
	public void setRefreshEnable(boolean flag) {
		srl.setEnabled(flag);
	}

	/** 切换空页面 **/
	public void showEmpty(boolean isShow) {
		// Showing the empty state also hides the error button and removes the loading footer.
		// Hiding it touches only the empty text and button.
		if (isShow) {
			tvEmpty.setVisibility(VISIBLE);
			btnErr.setVisibility(View.GONE);
			showLoading(false);
			if (isShowEmptyBtn) {
				btnEmpty.setVisibility(VISIBLE);
			}
		} else {
			tvEmpty.setVisibility(GONE);
			btnEmpty.setVisibility(GONE);
		}
	}

	public void showErr() {
		// Paging stops in both cases. The error button replaces the list only when the adapter
		// itself has no rows; headers and footers are not counted.
		isStopLoadMore = true;
		if (adapter == null || adapter.getCount() <= 0) {
			btnErr.setVisibility(VISIBLE);
			tvEmpty.setVisibility(View.GONE);
			// showLoading goes through hideEnd, which clears isStopLoadMore again, so on an empty
			// list the flag ends false after this method.
			showLoading(false);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
		showLoading(false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Recording only on idle keeps the saved row from changing on every frame of a fling.
		if (scrollState == SCROLL_STATE_IDLE) {
			position = listView.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes header and footer rows, so the thresholds below count them too.
		if (!isStopLoadMore && totalItemCount > 0 && adapter != null) {
			// Example: first 5, visible 6, total 11 gives 11 >= 11, so an INetAdapter that is idle
			// and has more rows loads its next page.
			if (firstVisibleItem + visibleItemCount >= totalItemCount
					&& adapter instanceof INetAdapter) {// 自动加载更多
				if (!((INetAdapter) adapter).isLoading()
						&& ((INetAdapter) adapter).hasMore()) {
					((INetAdapter) adapter).showNext();
				}
			} else if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) { // 提前加载
				if (callback != null) {
					callback.showNext();
				}
			}
		}
	}

	/**
	 * 设置加载更多的fooView
	 * 
	 * @param isShow
	 */
	public void showLoading(boolean isShow) {
		// Runs first in both branches, so a failure footer is detached whenever the loading footer
		// changes.
		hideEnd();
		if (isShow) {
			listView.addFooterView(footView, null, false);

		} else {
			listView.removeFooterView(footView);
		}

	}

	/** 隐藏加载失败的fooView */
	public void hideEnd() {
		if (isStopLoadMore) {
			listView.removeFooterView(listEndView);
			isStopLoadMore = false;
		}
	}

	/** 显示加载失败的fooView */
	public void showFootErr() {
		// Puts the reload icon to the left of the footer text at its own size; the zeros leave the
		// other sides empty.
		tvListEnd.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reload, 0,
				0, 0);
		tvListEnd.setText(R.string.load_fail_click_refresh);
		listEndView.setClickable(true);
		// Set before attaching, so paging stays stopped while the failure row is shown. The row is
		// not selectable but still takes clicks through the listener set in init.
		isStopLoadMore = true;
		listView.addFooterView(listEndView, null, false);
	}

	public void showEnd() {
		if (!isShowEnd) {
			return;
		}
	}

	public void addHeader(View v) {
		try {
			// Headers are added as rows that cannot be selected and carry no data; any exception
			// is ignored.
			listView.addHeaderView(v, null, false);
		} catch (Exception e) {
		}

	}

	public SlideListView getListView() {
		return listView;
	}

	public void setShowEmptyBtn(boolean isShowEmptyBtn) {
		this.isShowEmptyBtn = isShowEmptyBtn;
	}

	/** 是否显示到尾的字样 */
	public boolean isShowEnd() {
		return isShowEnd;
	}

	public void setShowEnd(boolean isShowEnd) {
		this.isShowEnd = isShowEnd;
	}

	public void setDividerHeight(int dividerHeight) {
		listView.setDividerHeight(dividerHeight);
	}

	public void setItemAnimation(LayoutAnimationController anim) {
		listView.setLayoutAnimation(anim);
	}
}
