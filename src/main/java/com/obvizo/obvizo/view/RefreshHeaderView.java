/*
 * Builds a pull-to-refresh header, laid out the same way as the load-more footer. As the user
 * drags down, the layout calls onStateChanged, which swaps the label and starts the image
 * animation. When the refresh ends, onFinish shows success or failure, stops the animation and
 * asks for a 500 ms hold before the header springs back.
 */
package com.obvizo.obvizo.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalAbstract;

public class RefreshHeaderView extends InternalAbstract implements RefreshHeader {
    /**
     * These labels are shared and can be reassigned; a change applies to every header at its next
     * state callback.
     */
    public static String pullDownText = "下拉可以刷新";
    public static String refreshingText = "正在加载...";
    public static String releaseRefreshText = "释放立即刷新";
    public static String refreshSuccessText = "刷新成功";
    public static String refreshFailedText = "刷新失败";

    TextView titleView;
    ImageView loadingImageView;

    public RefreshHeaderView(Context context) {
        super(context, null, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.view_refresh_head, null);
        titleView = view.findViewById(R.id.tvHeadrText);
        loadingImageView = view.findViewById(R.id.ivHeadrImage);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The inflated view is centred here because it was inflated without a parent and so has no
        // layout parameters of its own.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        view.setLayoutParams(layoutParams);
        addView(view);
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        if (success) {
            titleView.setText(refreshSuccessText);
        } else {
            titleView.setText(refreshFailedText);
        }
        super.onFinish(refreshLayout, success);
        // The image must hold an AnimationDrawable or this cast fails; stopping it ends the
        // animation started on PullDownToRefresh.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
        animationDrawable.stop();
        return 500;//延迟500毫秒之后再弹回
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        switch (newState) {
            case PullDownToRefresh:
                titleView.setText(pullDownText);
                AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
                animationDrawable.start();
                break;
            case ReleaseToRefresh:
                titleView.setText(releaseRefreshText);
                break;
            // Only these three states change the label; any other state keeps the text that was
            // last set.
            case Refreshing:
                titleView.setText(refreshingText);
                break;
        }
    }
}
