/*
 * Shows a full-screen dialog whose content panel slides in from the right edge and lists up to
 * four hot anchors followed by upcoming matches in one four-column grid. Creating the view binds
 * the widgets, starts the slide-in and fires two independent requests. Each result handler fills
 * its own list, sets its loaded flag and calls updateEmptyState, so the two requests can finish in
 * either order. A tap reports the room number to an optional MatchSelectListener and then opens
 * LiveDetailsActivity. Every close path, including dismiss(), runs the slide-out animation before
 * the fragment is removed.
 */
package com.obvizo.obvizo.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.adapter.DefaultViewHolder;
import com.obvizo.obvizo.model.HomeData;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.model.MatchDate;
import com.obvizo.obvizo.model.MatchInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.loading.LoadingSpinnerBuilder;
import com.obvizo.obvizo.util.loading.SpinnerDrawable;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public class MatchListFragmnetDialog extends BaseDialogFragment implements NetDisposableInterface{
    RecyclerView matchList;
    /**
     * Exposed through getCompositeDisposable and disposed in onDetach.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    TextView errorText;
    List<MatchInfo> matches = new ArrayList<>();
    /**
     * Optional; when it is null, a tap only opens the live screen.
     */
    public MatchSelectListener selectListener;
    /**
     * Set once the anchor request has finished, whether it succeeded or failed; together with
     * matchLoaded it decides when the error text may appear.
     */
    boolean anchorLoaded;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.DialogThemeFullscreen);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_fragment_match_list, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Starting state: the grid stays hidden behind the spinner until updateEmptyState shows it
        // or a result handler hides the spinner.
        matchList.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        LoadingSpinnerBuilder spinnerBuilder = new LoadingSpinnerBuilder(getActivity());
        spinnerBuilder.setColor(getActivity().getResources().getColor(R.color.colorAccent));
        SpinnerDrawable loadingDrawable = new SpinnerDrawable(spinnerBuilder);
        loadingView.setImageDrawable(loadingDrawable);
        loadingDrawable.start();
    }

    View contentFrame;
    View bgView;

    public void bindViews(View rootView) {
        contentFrame = rootView.findViewById(R.id.flContent);
        matchList = rootView.findViewById(R.id.rvMatch);
        bgView = rootView.findViewById(R.id.viewBg);
        loadingView = rootView.findViewById(R.id.ivLoading);
        errorText = rootView.findViewById(R.id.tvErrorText);
        // Four columns: the span lookup below gives each anchor one column and gives every header
        // and match row all four. With 3 anchors, position 0 spans 4, positions 1 to 3 span 1
        // each, and position 4 onward spans 4.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return 4;
                }
                // With no anchors every position is a header or a match, so every row takes the
                // full width.
                if (anchors.size() == 0) {
                    return 4;
                }
                if (position <= anchors.size()) {
                    return 1;
                }
                return 4;
            }
        });
        matchList.setLayoutManager(gridLayoutManager);
        // Tapping outside the panel closes it through the same slide-out that dismiss uses.
        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideWithAnimation();
            }
        });
        // The panel is made square, with its side taken from DisplayUtil.getScreenHeight, and that
        // side is also the distance it travels when it slides.
        int width = DisplayUtil.getScreenHeight(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);
        contentFrame.setLayoutParams(layoutParams);
        adapter = new MatchAdapter();
        matchList.setAdapter(adapter);
        // Moves the panel from just off the right edge until it sits flush with it. With a screen
        // width of 1920 and a side of 1080, x runs from 1920 to 840 in 250 ms.
        ObjectAnimator translationX = ObjectAnimator.ofFloat(contentFrame, "x", DisplayUtil.getScreenWidth(getActivity()), DisplayUtil.getScreenWidth(getActivity()) - width);
        translationX.setDuration(250);
        translationX.start();
        // Both requests start here, during onCreateView, and run independently; neither waits for
        // the other.
        loadAnchors();
        loadMatches();
    }

    /**
     * Reverses the slide-in and removes the fragment once the animation ends or is cancelled. It
     * calls dismissAllowingStateLoss rather than dismiss, because dismiss is overridden to come
     * back here.
     */
    public void hideWithAnimation(){
        int width = DisplayUtil.getScreenHeight(getActivity());
        ObjectAnimator translationX = ObjectAnimator.ofFloat(contentFrame, "x", DisplayUtil.getScreenWidth(getActivity()) - width, DisplayUtil.getScreenWidth(getActivity()));
        translationX.setDuration(250);
        translationX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        translationX.start();
    }

    @Override
    public void dismiss() {
        hideWithAnimation();
    }

    MatchAdapter adapter;
    ImageView loadingView;

    /**
     * Creates and shows a new dialog under a fixed tag, unless a dialog under that tag is already
     * added, visible or being removed, so repeated calls do not stack dialogs.
     */
    public static void showDialog(FragmentActivity fragmentActivity, @Nullable MatchSelectListener listener) {
        MatchListFragmnetDialog fragmnetDialog = new MatchListFragmnetDialog();
        // The guard looks at the dialog already shown under this tag, not at the new instance.
        Fragment shown = fragmentActivity.getSupportFragmentManager().findFragmentByTag("MatchListFragmnetDialog");
        if (shown != null && (shown.isAdded() || shown.isVisible() || shown.isRemoving())) {
            return;
        }
        fragmnetDialog.setSelectListener(listener);
        fragmnetDialog.show(fragmentActivity.getSupportFragmentManager(), "MatchListFragmnetDialog");
    }

    /**
     * Disposes the composite when the fragment detaches; a disposed CompositeDisposable also
     * disposes anything added to it afterwards.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return disposables;
    }

    /**
     * Required by NetDisposableInterface; does nothing here.
     */
    @Override
    public void showLoginExpires() {
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches every match date. On success the result is cast to a list of MatchDate and filtered;
     * on failure the match side is only marked done, so the empty check can still complete.
     */
    public void loadMatches() {
        String url = UrlConfig.getBaseIP() + "v1/match_all.json";
        HttpManage.request(HttpManage.createApi().getMatch(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object o) {
                handleMatchResult((List<MatchDate>) o);
            }

            @Override
            public void error(int code, String msg) {
                matchLoaded = true;
                updateEmptyState();
            }
        });
    }

    boolean matchLoaded = false;

    public void loadAnchors() {
        String url = UrlConfig.getBaseIP() + "v1/index.json";
        HttpManage.request(HttpManage.createApi().getHomeData(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object o) {
                handleAnchorResult((HomeData) o);
            }

            @Override
            public void error(int code, String msg) {
                anchorLoaded = true;
                updateEmptyState();
            }
        });
    }

    /**
     * Keeps at most the first four hot anchors so that they fill exactly one grid row; with six
     * hot anchors, indexes 0 to 3 are kept. A null response or a missing hot list adds nothing but
     * still marks the anchor side as loaded.
     */
    public void handleAnchorResult(HomeData homeData) {
        if (homeData != null && homeData.anchor != null && homeData.anchor.hot != null) {
            if (homeData.anchor.hot.size() > 4) {
                for (int i = 0; i < 4; i++) {
                    anchors.add(homeData.anchor.hot.get(i));
                }
            } else {
                anchors.addAll(homeData.anchor.hot);
            }
            adapter.notifyDataSetChanged();
            loadingView.setVisibility(View.GONE);
        }
        anchorLoaded = true;
        updateEmptyState();
    }

    /**
     * Expects a non-null list of dates, each with a non-null data list; the kept matches are
     * appended to matches.
     */
    public void handleMatchResult(List<MatchDate> dates) {
        matchLoaded = true;
        for (MatchDate date : dates) {
            List<MatchInfo> list = date.data;
            for (MatchInfo match : list) {
                // match_time is read as seconds and turned into a millisecond string by appending
                // three zeros, so 1700000000 becomes 1700000000000 before it is compared with the
                // current time. Only future matches with status "0" are kept.
                if (DateUtil.isAfter(match.match_time + "000", System.currentTimeMillis() + "") && "0".equals(match.status)) {
                    matches.add(match);
                }
            }
        }
        loadingView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Shows the error text only when both requests have finished and both lists are empty. In
     * every other case, including while one request is still pending, the grid is made visible.
     */
    public void updateEmptyState() {
        if (anchorLoaded && matchLoaded && anchors.size() == 0 && matches.size() == 0) {
            loadingView.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            matchList.setVisibility(View.GONE);
        } else {
            matchList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hot anchors for the first section, capped at four by handleAnchorResult; both the span
     * lookup and the adapter index into this list.
     */
    List<LiveInfo> anchors = new ArrayList<>();

    public void setSelectListener(MatchSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Receives the selected room number; the LiveInfo is passed for anchor taps and is null for
     * match taps.
     */
    public interface MatchSelectListener {
        void onLiveSelected(String roomNum, LiveInfo liveInfo);
    }

    /**
     * 布局item类型：
     * 0: 标题，1：主播列表，2：比赛列表
     */
    class MatchAdapter extends RecyclerView.Adapter<DefaultViewHolder> {

        @NonNull
        @Override
        public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 15 dp converted to pixels, used as the header's left and top padding; anchor and
            // match rows are inflated from their own layouts.
            int padding = DisplayUtil.dp2px(MatchListFragmnetDialog.this.getActivity(), 15);
            if (viewType == 0) {
                TextView textView = new TextView(getActivity());
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
                textView.setPadding(padding, padding, 0, 0);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                return new DefaultViewHolder(textView);
            } else if (viewType == 1) {
                return new DefaultViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_dialog_fragment_match_anchor, null));
            } else if (viewType == 2) {
                return new DefaultViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_dialog_fragment_match, null));
            }
            return null;
        }


        @Override
        public void onBindViewHolder(DefaultViewHolder holder, int position) {
            // A header at position 0 gets the hot-anchor title when anchors exist; any other
            // header, and position 0 when there are no anchors, gets the latest-schedule title.
            if (getItemViewType(position) == 0) {
                String text = "";
                if (position == 0 && anchors.size() != 0) {
                    text = "热门主播";
                } else {
                    text = "最新赛程";
                }
                ((TextView) holder.itemView).setText(text);
            } else if (getItemViewType(position) == 1) {
                // Anchors start right after the first header, so position 1 maps to index 0.
                LiveInfo info = anchors.get(position - 1);
                holder.findView(R.id.ivHead, SimpleDraweeView.class).setImageURI(info.head_pic);
                holder.findView(R.id.tvAnchorName, TextView.class).setText(info.nickname);
                holder.findView(R.id.tvlLeague, TextView.class).setText(info.match);
                holder.itemView.setTag(info);
                // The row's tag holds its item, so a click reads the data bound most recently to
                // this view.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LiveInfo info = (LiveInfo) view.getTag();
                        if(selectListener != null){
                            // The listener is told first; the live screen then opens whether or
                            // not a listener is set.
                            selectListener.onLiveSelected(info.room_num, info);
                        }
                        LiveDetailsActivity.start(getActivity(), info.room_num, info);
                    }
                });
            } else if (getItemViewType(position) == 2) {
                // Converts the adapter position to a match index. With anchors, it skips the first
                // header, the anchors and the second header: with 3 anchors, position 5 gives
                // 5-3-1-1=0. Without anchors only the single header is skipped, so position 1
                // gives 0.
                int pos = position;
                if (anchors.size() != 0) {
                    pos = position - anchors.size() - 1;
                }
                pos -= 1;
                MatchInfo info = matches.get(pos);
                holder.findView(R.id.ivHomeLogo, SimpleDraweeView.class).setImageURI(info.home_logo);
                holder.findView(R.id.ivVisitingLogo, SimpleDraweeView.class).setImageURI(info.visiting_logo);
                holder.findView(R.id.tvHomeTeam, TextView.class).setText(info.home_name == null ? "" : info.home_name);
                holder.findView(R.id.tvVisitingTeam, TextView.class).setText(info.visiting_name == null ? "" : info.visiting_name);
                // Shows the match start as hours and minutes, bold and 10% larger than the row's
                // other text.
                String time = DateUtil.format(info.match_time + "000", "HH:mm");
                SpannableString text = new SpannableString(time);
                text.setSpan(new RelativeSizeSpan(1.1f), 0, time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.findView(R.id.tvTime, TextView.class).setText(text);
                holder.findView(R.id.tvLeague, TextView.class).setText(info.title == null ? "" : info.title);
                holder.itemView.setTag(info);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MatchInfo info = (MatchInfo) view.getTag();
                        // Uses the first stream entry of the match; with no entries it only shows
                        // a toast and opens nothing.
                        if (info.list != null && info.list.size() > 0) {
                            if(selectListener != null){
                                selectListener.onLiveSelected(info.list.get(0).room_num, null);
                            }
                            LiveDetailsActivity.start(getActivity(), info.list.get(0).room_num, null);
                        } else {
                            showToast("暂无此赛程视频源");
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Each non-empty section adds one header plus its items: 4 anchors and 2 matches give
            // 5 + 3 = 8 rows. With both lists empty the grid has no rows.
            int count = 0;
            if (anchors.size() != 0) {
                count += 1;
                count += anchors.size();
            }
            if (matches.size() != 0) {
                count += 1;
                count += matches.size();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Order: header, anchors at 1 to A, a second header at A+1, then matches; with no
            // anchors the matches start at 1.
            if (position == 0) {
                return 0;
            }
            if (anchors.size() != 0) {
                if (position <= anchors.size()) {
                    return 1;
                }
                if (position == anchors.size() + 1) {
                    return 0;
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        }
    }
}
