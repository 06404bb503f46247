/*
 * A list fragment built on BaseFragmnet. Its onCreateView adds an initViewConfig step between
 * initView and initData. initView binds a BaseAdapter that forwards the count and row views to the
 * subclass's getItemCount and getItemView. Refresh and load-more start disabled; once enabled,
 * they call the subclass's loadData, and so does a tap on the error view, which also resets page.
 * The finish and showNoMoreData helpers end the layout's animations after a request, and
 * notifyDataChanged redraws rows from the subclass's data.
 */
package com.obvizo.obvizo.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.view.EmptyViewHelper;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * A paged list fragment: a ListView in a refresh layout with a status view over it. Pull refresh
 * sets page to 0 and loads; load-more loads again (subclasses raise page before each request).
 */
public abstract class BaseListFragment2 extends BaseFragmnet {

    public ListView listView;
    public RefreshLayout refreshLayout;
    public EmptyViewHelper statusView;
    /**
     * Only reset here, never raised. It starts at 0 because it is an int field.
     */
    public int page;
    /**
     * Set in initView and null before that; notifyDataChanged checks for null.
     */
    protected BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same steps as BaseFragmnet.onCreateView plus initViewConfig. That step must follow
        // initView because it configures the views initView looks up.
        activityStack = (MainApplication) getActivity().getApplication();
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        initViewConfig(view);
        initData();
        setupViews(view);
        initListener();
        return view;
    }

    @Override
    public int getLayoutId() {
        // This layout provides the lvData, viewRefreshLayout and errorLayout ids that initView
        // looks up. A subclass that returns another layout must keep those ids.
        return R.layout.activity_base_list_refreshlayout;
    }

    @Override
    public void initView(View view) {
        listView = view.findViewById(R.id.lvData);
        refreshLayout = view.findViewById(R.id.viewRefreshLayout);
        statusView = new EmptyViewHelper(getActivity(), view.findViewById(R.id.errorLayout));
        // The adapter holds no data: count and views come from the subclass, so notifyDataChanged
        // must follow every change to the subclass's list. getItem always returns null, and the
        // item id is the position.
        listView.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItemView(position, convertView, parent);
            }
        });
    }

    public void initViewConfig(View view) {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getActivity()));
        // Both gestures start disabled; setRefreshEnable and setLoadMoreEnable switch them on per
        // screen.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
        // A transparent selector removes the pressed-row highlight.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void initListener() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                page = 0;
                loadData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                // Load-more leaves page as it is.
                loadData();
            }
        });
        statusView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry after an error starts again from the first page, like a refresh.
                page = 0;
                loadData();
            }
        });
    }

    public abstract int getItemCount();

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    public abstract void loadData();

    public void setRefreshEnable(boolean enable) {
        refreshLayout.setEnableRefresh(enable);
    }

    public void setLoadMoreEnable(boolean enable) {
        refreshLayout.setEnableLoadMore(enable);
    }

    public void setListPadding(int top, int bottom) {
        // With clipping off, rows scroll through the padding, so the extra space shows only at the
        // ends of the list.
        listView.setClipToPadding(false);
        listView.setPadding(0, top, 0, bottom);
    }

    public void setDivider(int height, int color) {
        listView.setDivider(new ColorDrawable(color));
        // The height is set after the drawable because setDivider resets the divider height to the
        // drawable's intrinsic height.
        listView.setDividerHeight(height);
    }

    public void finishRefresh(boolean success) {
        // On failure the header stays for 2000 ms and shows a failed state; on success it closes
        // at once.
        if (success) refreshLayout.finishRefresh();
        else refreshLayout.finishRefresh(2000, false);
    }

    public void finishLoadMore(boolean success) {
        // On failure the footer stays for 2000 ms; the third argument, false, leaves further loads
        // possible.
        if (success) refreshLayout.finishLoadMore();
        else refreshLayout.finishLoadMore(2000, false, false);
    }

    public void showNoMoreData() {
        // Ends load-more and puts the footer into its no-more-data state.
        refreshLayout.finishLoadMoreWithNoMoreData();
    }

    public void notifyDataChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
