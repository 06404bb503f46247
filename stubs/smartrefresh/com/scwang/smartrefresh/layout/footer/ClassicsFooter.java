// Stand-in for the SmartRefreshLayout 1.x library, written for this project.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalAbstract;

/** Simple footer: one centred caption that follows the load state. */
public class ClassicsFooter extends InternalAbstract implements RefreshFooter {
    protected final TextView mTitleText;
    protected boolean mNoMoreData;

    /**
     * Only this Context constructor exists, so unlike the library's ClassicsFooter it can't be
     * inflated from layout XML; it also shows no arrow or progress icon.
     */
    public ClassicsFooter(Context context) {
        super(context, null, 0);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        mTitleText = new TextView(context);
        mTitleText.setPadding(0, pad, 0, pad);
        mTitleText.setText("上拉加载更多");
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mTitleText, lp);
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        if (mNoMoreData) return;
        switch (newState) {
            case PullUpToLoad: mTitleText.setText("上拉加载更多"); break;
            case ReleaseToLoad: mTitleText.setText("释放立即加载"); break;
            case LoadReleased:
            case Loading: mTitleText.setText("正在加载..."); break;
            default: break;
        }
    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        if (!mNoMoreData) mTitleText.setText(success ? "加载完成" : "加载失败");
        return 500;
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        if (mNoMoreData != noMoreData) {
            mNoMoreData = noMoreData;
            mTitleText.setText(noMoreData ? "没有更多数据了" : "上拉加载更多");
        }
        return true;
    }

    /** colors[0] = background, colors[1] = text colour. */
    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) setBackgroundColor(colors[0]);
        if (colors.length > 1) mTitleText.setTextColor(colors[1]);
    }
}
