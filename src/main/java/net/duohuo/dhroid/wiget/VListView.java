/*
 * Hosts a plain ListView inside a pull-to-refresh layout, with an empty-page text and button, a
 * first-page error button, a loading footer and a clickable load-failure footer. Scrolling near
 * the end pages through an INetAdapter, or calls a CallLoadMore callback two rows early. The
 * isStopLoadMore flag links the methods: showErr and showFootErr set it to pause paging, and
 * hideEnd, called by showLoading, clears it and detaches the failure row. Refresh spinner changes
 * are posted to the swipe layout, and setAdapter starts the spinner that the loading code is
 * expected to stop.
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
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.interfaces.CallLoadMore;
import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.util.MsgShowTools;

/**
 * VListView是原生的下拉刷新和加载更多
 * 
 */
public class VListView extends LinearLayout implements AbsListView.OnScrollListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Found in vlist_layout during init. Nearly every method calls through it, so init must have
     * run outside edit mode.
     */
    private ListView listView;
    private ListAdapter adapter;
    private View footView;
    private View listEndView;
    /**
     * Pauses onScroll paging while true, and tells hideEnd that listEndView may need detaching. It
     * is cleared only by hideEnd or setStopLoadMore(false).
     */
    private boolean isStopLoadMore;
    /**
     * Kept for callers; no method here reads it.
     */
    private boolean setSelection;
    /**
     * Holds the first visible row from the last time scrolling stopped; setSelection(int) can
     * scroll back to it.
     */
    private int position;

    private SwipeRefreshLayout srl;
    private Button btnEmpty, btnErr;
    private boolean isShowEmptyBtn;
    private TextView tvEmpty, tvListEnd;
    private CallLoadMore callback;
    /**
     * Read only by showEnd and its getter.
     */
    private boolean isShowEnd = true;
    /**
     * Checked in onClick before the adapter's default action; setOnErrClickListener fills both,
     * setOnFootErrClickListener only the second.
     */
    private OnClickListener errListener, footErrListener;

    public VListView(Context context) {
        super(context);
        init();
    }


    public VListView(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    /** vListView初始化 */
    private void init() {
        // In a layout editor nothing is inflated and the view fields remain null.
        if (!isInEditMode()) {
            this.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Attaches the layout's children to this view, which is what lets the findViewById
            // lookups below succeed.
            inflater.inflate(R.layout.vlist_layout, this);

            // Inflated without attaching, so the rows can be added and removed as list footers
            // later.
            footView = inflater.inflate(R.layout.loading, listView, false);
            listEndView = inflater.inflate(R.layout.load_err, listView, false);
            tvListEnd = (TextView) listEndView.findViewById(R.id.tv_text);
            // From here on, list calls go to the inflated ListView.
            listView = (ListView) findViewById(R.id.list);

            srl = (SwipeRefreshLayout) findViewById(R.id.srl);
            // The spinner cycles through these three colours while refreshing.
            srl.setColorSchemeColors(Color.GREEN, Color.RED, Color.BLUE);

            tvEmpty = (TextView) findViewById(R.id.tv_empty);
            btnEmpty = (Button) findViewById(R.id.btn_empty);
            btnErr = (Button) findViewById(R.id.btn_err);

            // setOnRefreshListener can replace this later, which bypasses onRefresh.
            srl.setOnRefreshListener(this);
            btnErr.setOnClickListener(this);

            // The failure row reports its clicks to onClick, which picks the branch by view id.
            listEndView.setOnClickListener(this);

            listView.setOnScrollListener(this);
            // Attached before any adapter is set; setAdapter then removes it through
            // showLoading(false).
            listView.addFooterView(footView, null, false);
        }
    }

    /**
     * Puts the loading row back as a non-selectable footer, for example after setAdapter has
     * removed it.
     */
    public void addFooterView() {
        listView.addFooterView(footView, null, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Failure footer clicked: the custom footer listener runs if set; otherwise an
            // INetAdapter loads its next page.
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
                // The list area is shown again before the retry starts, then errListener or the
                // adapter's refresh reloads the first page.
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
        // While the adapter is loading a page, the pull is turned down with a toast and the
        // spinner is reset. Without an INetAdapter there is nothing to refresh, so the spinner
        // just stops.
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
     * Scrolls the inner list; unlike setSelection(boolean), which only stores a flag.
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
        // Both listeners get the same value; to give the footer its own, call
        // setOnFootErrClickListener after this.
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
        // Takes the place of this class as listener, so the adapter refresh in onRefresh no longer
        // happens on a pull.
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
    public void setRefreshing(final boolean flag) {
        // Posts to the swipe layout's queue, so the change applies after pending work such as the
        // first layout. isRefreshing called right after still reports the old state.
        srl.post(new Runnable() {
            @Override public void run() {
                srl.setRefreshing(flag);
            }
        });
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
        // Showing also hides the error button and removes the loading footer, plus the failure
        // footer if flagged. Hiding affects only the empty text and button.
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
        // Paging is paused whether or not the list already has rows; only an empty adapter brings
        // up the error button.
        isStopLoadMore = true;
        if (adapter == null || adapter.getCount() <= 0) {
            btnErr.setVisibility(VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            // Removing the loading footer clears the stop flag through hideEnd, so it is set again:
            // no scroll loading behind the error button.
            showLoading(false);
            isStopLoadMore = true;
        }
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
        showLoading(false);
        // Starts the spinner without onRefresh running, so the adapter or caller must end it with
        // setRefreshing(false).
        setRefreshing(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the resting position is saved; intermediate scroll frames are ignored.
        if (scrollState == SCROLL_STATE_IDLE) {
            position = listView.getFirstVisiblePosition();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Header and footer rows are part of totalItemCount here.
        if (!isStopLoadMore && totalItemCount > 0 && adapter != null) {
            // Example: first 4, visible 6, total 10 gives 10 >= 10, so an idle INetAdapter with
            // more data loads its next page.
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
        // Any failure footer is detached before the loading footer changes, in both branches.
        hideEnd();
        if (isShow) {
            listView.addFooterView(footView, null, false);

        } else {
            // Any exception from removal is logged instead of reaching the caller.
            try {
                listView.removeFooterView(footView);
            } catch (Exception e) {
                Tools.log("showLoading:" + e.toString());
            }
        }


    }

    /** 隐藏加载失败的fooView */
    public void hideEnd() {
        // Removal is tried only while the flag is set, and clearing it lets onScroll page again.
        if (isStopLoadMore) {
            listView.removeFooterView(listEndView);
            isStopLoadMore = false;
        }
    }

    /** 显示加载失败的fooView */
    public void showFootErr() {
        // Shows the reload icon at its own size on the text's left side; the other three sides
        // stay empty.
        tvListEnd.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reload, 0,
                0, 0);
        tvListEnd.setText(R.string.load_fail_click_refresh);
        listEndView.setClickable(true);
        // Set before the row is added, so paging stays paused while it is visible. The row is not
        // selectable but still receives clicks.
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
            // The header is not selectable and carries no data; any failure is logged and the
            // header is skipped.
            listView.addHeaderView(v, null, false);
        } catch (Exception e) {
            Tools.log("addHeader:" + e.toString());
        }
    }

    /**
     * Exposes the inner list for settings not wrapped here. Setting a scroll listener on it
     * directly replaces this class's listener and stops paging.
     */
    public ListView getListView() {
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
