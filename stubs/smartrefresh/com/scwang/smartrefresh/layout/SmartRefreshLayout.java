// Stand-in for the SmartRefreshLayout 1.x library, written for this project.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Pull-to-refresh container. Children that are not the header or footer are content and fill the
 * layout. The header sits just above the content and the footer just below it; both are INVISIBLE
 * unless shown. While refreshing (loading) everything is shifted down (up) by the header (footer)
 * height via translationY.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static DefaultRefreshHeaderCreator sHeaderCreator;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    private RefreshHeader mHeader;
    private RefreshFooter mFooter;
    private RefreshState mState = RefreshState.None;
    private boolean mEnableRefresh = true, mEnableLoadMore = true, mNoMoreData;
    private int[] mPrimaryColors;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private OnMultiPurposeListener mMultiListener;
    /** Current offset: > 0 pulled down (header), < 0 pulled up (footer). */
    private int mSpinner;
    /** 1 = header shown, -1 = footer shown, 0 = neither. */
    private int mShowing;
    private boolean mDragging;
    private int mDragDir;
    private float mDownY;
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            moveSpinner(0, 0, false);
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        RefreshHeader header = sHeaderCreator == null ? null : sHeaderCreator.createRefreshHeader(context, this);
        if (mHeader == null) setRefreshHeader(header != null ? header : new ClassicsHeader(context));
        if (mFooter == null) setRefreshFooter(new ClassicsFooter(context));
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    // ---------------------------------------------------------------- configuration

    @Override
    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setRefreshHeader(RefreshHeader header) {
        if (mHeader != null) removeView(mHeader.getView());
        mHeader = header;
        if (header != null) {
            attach(header.getView(), mShowing == 1);
            if (mPrimaryColors != null) header.setPrimaryColors(mPrimaryColors);
        }
        return this;
    }

    @Override
    public SmartRefreshLayout setRefreshFooter(RefreshFooter footer) {
        if (mFooter != null) removeView(mFooter.getView());
        mFooter = footer;
        if (footer != null) {
            attach(footer.getView(), mShowing == -1);
            if (mPrimaryColors != null) footer.setPrimaryColors(mPrimaryColors);
            footer.setNoMoreData(mNoMoreData);
        }
        return this;
    }

    private void attach(View view, boolean visible) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        view.setVisibility(visible ? VISIBLE : INVISIBLE);
        view.setTranslationY(mSpinner);
        addView(view);
    }

    @Override
    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnMultiPurposeListener(OnMultiPurposeListener listener) {
        mMultiListener = listener;
        return this;
    }

    @Override
    @SuppressWarnings("deprecation")
    public SmartRefreshLayout setPrimaryColorsId(int... colorIds) {
        int[] colors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) colors[i] = getResources().getColor(colorIds[i]);
        mPrimaryColors = colors;
        if (mHeader != null) mHeader.setPrimaryColors(colors);
        if (mFooter != null) mFooter.setPrimaryColors(colors);
        return this;
    }

    @Override
    public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        if (mFooter != null) mFooter.setNoMoreData(noMoreData);
        return this;
    }

    @Override
    public RefreshState getState() {
        return mState;
    }

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    // ---------------------------------------------------------------- state machine

    @Override
    public boolean autoRefresh() {
        // In this stub, autoRefresh moves straight to the refreshing offset and calls onRefresh on
        // the listeners before it returns. The library's autoRefresh instead animates the header
        // down and starts refreshing when that animation ends.
        if (!mEnableRefresh || mHeader == null || mState != RefreshState.None) return false;
        mHandler.removeCallbacks(mHide);
        moveSpinner(0, 1, false);
        setState(RefreshState.PullDownToRefresh);
        setState(RefreshState.ReleaseToRefresh);
        startRefresh();
        return true;
    }

    @Override
    public boolean autoLoadMore() {
        // In this stub, autoLoadMore also jumps straight to loading and calls onLoadMore on the
        // listeners before it returns. The library's autoLoadMore animates the footer into view
        // first.
        if (!mEnableLoadMore || mNoMoreData || mFooter == null || mState != RefreshState.None) return false;
        mHandler.removeCallbacks(mHide);
        moveSpinner(0, -1, false);
        setState(RefreshState.PullUpToLoad);
        setState(RefreshState.ReleaseToLoad);
        startLoadMore();
        return true;
    }

    private void startRefresh() {
        int h = headerHeight();
        if (mMultiListener != null) mMultiListener.onHeaderReleased(mHeader, h, maxDrag(h));
        moveSpinner(h, 1, false);
        setState(RefreshState.Refreshing);
        if (mMultiListener != null) mMultiListener.onHeaderStartAnimator(mHeader, h, maxDrag(h));
        if (mRefreshListener != null) mRefreshListener.onRefresh(this);
        if (mMultiListener != null) mMultiListener.onRefresh(this);
    }

    private void startLoadMore() {
        int h = footerHeight();
        if (mMultiListener != null) mMultiListener.onFooterReleased(mFooter, h, maxDrag(h));
        moveSpinner(-h, -1, false);
        setState(RefreshState.LoadReleased);
        setState(RefreshState.Loading);
        if (mMultiListener != null) mMultiListener.onFooterStartAnimator(mFooter, h, maxDrag(h));
        if (mLoadMoreListener != null) mLoadMoreListener.onLoadMore(this);
        if (mMultiListener != null) mMultiListener.onLoadMore(this);
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        return finishRefresh(0, true);
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed, final boolean success) {
        runAfter(delayed, new Runnable() {
            @Override
            public void run() {
                if (mState == RefreshState.Refreshing && mHeader != null) {
                    setState(RefreshState.RefreshFinish);
                    int hold = mHeader.onFinish(SmartRefreshLayout.this, success);
                    if (mMultiListener != null) mMultiListener.onHeaderFinish(mHeader, success);
                    setState(RefreshState.None);
                    runAfter(hold, mHide);
                }
                setNoMoreData(false);
            }
        });
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore() {
        return finishLoadMore(0, true, false);
    }

    @Override
    public SmartRefreshLayout finishLoadMoreWithNoMoreData() {
        return finishLoadMore(0, true, true);
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed, final boolean success, final boolean noMoreData) {
        runAfter(delayed, new Runnable() {
            @Override
            public void run() {
                if (mState == RefreshState.Loading && mFooter != null) {
                    setState(RefreshState.LoadFinish);
                    int hold = mFooter.onFinish(SmartRefreshLayout.this, success);
                    if (mMultiListener != null) mMultiListener.onFooterFinish(mFooter, success);
                    setState(RefreshState.None);
                    runAfter(hold, mHide);
                }
                if (noMoreData) setNoMoreData(true);
            }
        });
        return this;
    }

    private void runAfter(int delayed, Runnable r) {
        if (delayed > 0) mHandler.postDelayed(r, delayed);
        else r.run();
    }

    private void setState(RefreshState state) {
        RefreshState old = mState;
        if (old == state) return;
        mState = state;
        if (mHeader != null) mHeader.onStateChanged(this, old, state);
        if (mFooter != null) mFooter.onStateChanged(this, old, state);
        if (mMultiListener != null) mMultiListener.onStateChanged(this, old, state);
    }

    private int headerHeight() {
        return mHeader == null ? 0 : mHeader.getView().getMeasuredHeight();
    }

    private int footerHeight() {
        return mFooter == null ? 0 : mFooter.getView().getMeasuredHeight();
    }

    private static int maxDrag(int height) {
        return (int) (height * 2.5f);
    }

    private static float percent(int offset, int height) {
        return height > 0 ? offset / (float) height : (offset > 0 ? 1f : 0f);
    }

    /** Moves header/content/footer by {@code offset} and tells the multi-purpose listener. */
    private void moveSpinner(int offset, int showing, boolean dragging) {
        // Header, content and footer are moved at once by setting translationY, with no animation,
        // both when they are shown and when mHide puts them back to zero. The library animates its
        // header and footer into place and back.
        int was = mShowing;
        mSpinner = offset;
        mShowing = showing;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationY(offset);
        if (mHeader != null) mHeader.getView().setVisibility(showing == 1 ? VISIBLE : INVISIBLE);
        if (mFooter != null) mFooter.getView().setVisibility(showing == -1 ? VISIBLE : INVISIBLE);
        if (mMultiListener == null) return;
        if (mHeader != null && (showing == 1 || was == 1)) {
            int h = headerHeight(), o = Math.max(offset, 0);
            mMultiListener.onHeaderMoving(mHeader, dragging, percent(o, h), o, h, maxDrag(h));
        }
        if (mFooter != null && (showing == -1 || was == -1)) {
            int h = footerHeight(), o = Math.max(-offset, 0);
            mMultiListener.onFooterMoving(mFooter, dragging, percent(o, h), o, h, maxDrag(h));
        }
    }

    // ---------------------------------------------------------------- touch

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((mHeader == null || child != mHeader.getView()) && (mFooter == null || child != mFooter.getView())) {
                return child;
            }
        }
        return null;
    }

    private boolean canStartDrag(float dy) {
        if (mState != RefreshState.None || mShowing != 0 || Math.abs(dy) <= mTouchSlop) return false;
        View content = content();
        if (dy > 0) {
            return mEnableRefresh && mHeader != null && (content == null || !content.canScrollVertically(-1));
        }
        return mEnableLoadMore && !mNoMoreData && mFooter != null && (content == null || !content.canScrollVertically(1));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return super.dispatchTouchEvent(ev);
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mDownY = y;
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canStartDrag(y - mDownY)) {
                    mDragging = true;
                    mDragDir = y > mDownY ? 1 : -1;
                    mDownY = y;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    onDrag((int) ((y - mDownY) * 0.5f));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    onRelease();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void onDrag(int offset) {
        if (mDragDir > 0) {
            int h = headerHeight();
            offset = Math.max(0, Math.min(offset, maxDrag(h)));
            moveSpinner(offset, 1, true);
            setState(offset >= h ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
        } else {
            int h = footerHeight();
            offset = Math.max(-maxDrag(h), Math.min(offset, 0));
            moveSpinner(offset, -1, true);
            setState(-offset >= h ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
        }
    }

    private void onRelease() {
        if (mState == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else if (mState == RefreshState.ReleaseToLoad) {
            startLoadMore();
        } else {
            setState(RefreshState.None);
            moveSpinner(0, 0, false);
        }
    }

    // ---------------------------------------------------------------- measure / layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padH = getPaddingLeft() + getPaddingRight(), padV = getPaddingTop() + getPaddingBottom();
        int maxW = 0, maxH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            if (isEdge(child)) {
                int ws = getChildMeasureSpec(widthMeasureSpec, padH + lp.leftMargin + lp.rightMargin, lp.width);
                int hs = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(ws, hs);
            } else {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                maxW = Math.max(maxW, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                maxH = Math.max(maxH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
        setMeasuredDimension(resolveSize(Math.max(maxW + padH, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(maxH + padV, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private boolean isEdge(View child) {
        return (mHeader != null && child == mHeader.getView()) || (mFooter != null && child == mFooter.getView());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop(), bottom = b - t - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight(), x = left + lp.leftMargin, y;
            if (mHeader != null && child == mHeader.getView()) y = top - lp.bottomMargin - h;
            else if (mFooter != null && child == mFooter.getView()) y = bottom + lp.topMargin;
            else y = top + lp.topMargin;
            child.layout(x, y, x + w, y + h);
            child.setTranslationY(mSpinner);
        }
        // Sizes may have become known only now (e.g. refreshing started before the first layout).
        if (!mDragging && mShowing != 0) {
            int target = mShowing == 1 ? headerHeight() : -footerHeight();
            if (target != mSpinner) moveSpinner(target, mShowing, false);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
