/*
 * Builds a load-more footer for a pull-to-refresh layout from a centred label and an animated
 * image, then updates them as the layout calls its callbacks. onStateChanged changes the label as
 * the user drags up and starts the animation. setNoMoreData switches between the end-of-data and
 * pull-up displays. onFinish shows the result and stops the animation. Both animation calls cast
 * the image's drawable to AnimationDrawable, so the inflated layout must supply one.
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
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalAbstract;

public class RefreshFooterView extends InternalAbstract implements RefreshFooter {


    /**
     * These labels are public and non-final, so any code can reassign them; every footer shows the
     * new text the next time a callback sets the label.
     */
    public static String pullUpText = "上拉加载更多";
    public static String loadingText = "正在加载...";
    public static String releaseText = "释放立即加载";
    public static String loadCompleteText = "加载完成";
    public static String loadFailedText = "加载失败";
    public static String noMoreDataText = "没有更多数据了";

    TextView titleView;
    ImageView loadingImageView;

    public RefreshFooterView(Context context) {
        super(context, null, 0);
        // The view is inflated without a parent, so the root parameters in the layout XML are
        // dropped; that is why the parameters are set by hand below.
        View view = LayoutInflater.from(context).inflate(R.layout.view_refresh_head, null);
        titleView = view.findViewById(R.id.tvHeadrText);
        loadingImageView = view.findViewById(R.id.ivHeadrImage);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The value -1 is RelativeLayout.TRUE, which switches the centring rule on.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        view.setLayoutParams(layoutParams);
        addView(view);
    }


    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        if (success) {
            titleView.setText(loadCompleteText);
        } else {
            titleView.setText(loadFailedText);
        }
        super.onFinish(refreshLayout, success);
        // This stops the animation that onStateChanged started for PullUpToLoad, leaving it on its
        // current frame while the result label is shown.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
        animationDrawable.stop();
        return 500;//延迟500毫秒之后再弹回
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        switch (newState) {
            case PullUpToLoad:
                titleView.setText(pullUpText);
                AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
                animationDrawable.start();
                break;
            case ReleaseToLoad:
                titleView.setText(releaseText);
                break;
            // Any state not listed here leaves the label and the animation unchanged, so text set
            // by onFinish or setNoMoreData stays in place.
            case LoadReleased:
                titleView.setText(loadingText);
                break;
        }
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // When data runs out, the image is hidden rather than stopped; when paging resumes, the
        // pull-up label comes back. True is returned for either value.
        if (noMoreData) {
            titleView.setText(noMoreDataText);
            loadingImageView.setVisibility(View.GONE);
        } else {
            titleView.setText(pullUpText);
            loadingImageView.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
