// Stand-in for the SmartRefreshLayout 1.x library, written for this project.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalAbstract;

/** Simple header: one centred caption that follows the refresh state. */
public class ClassicsHeader extends InternalAbstract implements RefreshHeader {
    protected final TextView mTitleText;

    /**
     * Only this Context constructor exists, so it can't be inflated from layout XML; unlike the
     * library's ClassicsHeader it shows no arrow, progress icon or last-update time.
     */
    public ClassicsHeader(Context context) {
        super(context, null, 0);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        mTitleText = new TextView(context);
        mTitleText.setPadding(0, pad, 0, pad);
        mTitleText.setText("下拉可以刷新");
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mTitleText, lp);
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        switch (newState) {
            case PullDownToRefresh: mTitleText.setText("下拉可以刷新"); break;
            case ReleaseToRefresh: mTitleText.setText("释放立即刷新"); break;
            case Refreshing: mTitleText.setText("正在刷新..."); break;
            default: break;
        }
    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        mTitleText.setText(success ? "刷新完成" : "刷新失败");
        return 500;
    }

    /** colors[0] = background, colors[1] = text colour. */
    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) setBackgroundColor(colors[0]);
        if (colors.length > 1) mTitleText.setTextColor(colors[1]);
    }
}
