/*
 * Activity base for a list under the title bar. Its adapter forwards every call to this activity's
 * own hooks (getItemCount, getItemView and the optional ...2 methods), so subclasses supply rows
 * without writing an adapter. Pull-to-refresh and the error view's retry reset pageIndex to 0 and
 * call loadData; load-more calls loadData with pageIndex left as it is, so any paging advance
 * belongs to loadData. The refresh layout is optional, and every helper that uses it returns
 * quietly when it is absent.
 */
package com.obvizo.obvizo.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.view.EmptyViewHelper;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

public abstract class BaseTitleListActivity2 extends BaseTitleActivity {

    protected ListView listView;
    protected RefreshLayout refreshLayout;
    View errorView;
    protected EmptyViewHelper errorLayout;
    protected BaseAdapter adapter;
    /**
     * Reset to 0 by refresh and retry; nothing in this class increments it.
     */
    protected int pageIndex;

    @Override
    protected void initView() {
        listView = findViewById(R.id.lvData);
        // The layout may lack this view, so the uses below check for null.
        refreshLayout = findViewById(R.id.viewRefreshLayout);
        errorView = findViewById(R.id.errorLayout);
        errorLayout = new EmptyViewHelper(this, errorView);
        if (refreshLayout != null) {
            // Both gestures start off until a subclass calls setRefreshEnabled or
            // setLoadMoreEnabled.
            refreshLayout.setEnableRefresh(false);
            refreshLayout.setEnableLoadMore(false);
        }
    }

    @Override
    protected void initViewConfig() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshHeader(new ClassicsHeader(this));
            refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        }
    }

    @Override
    protected void initListener() {
        errorLayout.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIndex = 0;
                loadData();
                errorLayout.hide();
            }
        });
        // A transparent selector and divider leave a plain 5dp gap between rows; setDividerStyle
        // can replace the gap.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(DisplayUtil.dp2px(this, 5));
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // adapter is only assigned here, so notifyDataChanged does nothing before initListener has
        // run.
        listView.setAdapter(adapter = new DelegatingAdapter());
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    pageIndex = 0;
                    loadData();
                }
            });
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshLayout) {
                    loadData();
                }
            });
        }
    }

    /**
     * Valid data finishes the refresh at once as a success. Otherwise it finishes after a 2000 ms
     * delay and is marked as failed.
     */
    public void finishRefresh(boolean pValidData) {
        if (refreshLayout == null) return;
        if (pValidData) {
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishRefresh(2000, pValidData);
        }
    }

    /**
     * Tells the footer there is no more data, so further load-more attempts stop.
     */
    public void finishLoadMoreNoData() {
        if (refreshLayout == null) return;
        refreshLayout.finishLoadMoreWithNoMoreData();
    }

    public void finishLoadMore(boolean pValidData) {
        if (refreshLayout == null) return;
        if (pValidData) {
            refreshLayout.finishLoadMore();
        } else {
            // Invalid data finishes after 2000 ms as failed, with noMoreData also false, so
            // load-more stays available.
            refreshLayout.finishLoadMore(2000, pValidData, pValidData);
        }
    }

    public void setDividerStyle(int pDividerHeight, int pColor) {
        listView.setDivider(new ColorDrawable(pColor));
        // The height is set after the drawable because ListView.setDivider resets the divider
        // height from the drawable.
        listView.setDividerHeight(pDividerHeight);
    }

    public void setListPadding(int pTop, int pBottom) {
        // With clipping off, rows scroll through the padding instead of being cut at it.
        listView.setClipToPadding(false);
        listView.setPadding(0, pTop, 0, pBottom);
    }

    public void setOnItemClick(AdapterView.OnItemClickListener pListener) {
        listView.setOnItemClickListener(pListener);
    }

    public void setRefreshEnabled(boolean pEnable) {
        if (refreshLayout == null) return;
        refreshLayout.setEnableRefresh(pEnable);
    }

    public void setLoadMoreEnabled(boolean pEnable) {
        if (refreshLayout == null) return;
        refreshLayout.setEnableLoadMore(pEnable);
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_list_refreshlayout;
    }

    /**
     * Defaults to a single view type, 0. An override must keep every type within 0 to count - 1,
     * as BaseAdapter requires.
     */
    public int getViewTypeCount2() {
        return 1;
    }

    public int getItemViewType2(int position) {
        return 0;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * Returns no item by default, while getItemId2 returns the position as the id.
     */
    public Object getItem2(int position) {
        return null;
    }

    public long getItemId2(int position) {
        return position;
    }

    public abstract int getItemCount();

    public abstract void loadData();

    /**
     * An inner class rather than a static one, so each call reaches the enclosing activity's
     * hooks.
     */
    class DelegatingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return getItem2(position);
        }

        @Override
        public long getItemId(int position) {
            return getItemId2(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return getViewTypeCount2();
        }

        @Override
        public int getItemViewType(int position) {
            return getItemViewType2(position);
        }
    }
}
