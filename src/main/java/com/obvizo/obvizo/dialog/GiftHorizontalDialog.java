/*
 * Shows a gift picker in landscape as a panel that slides up from the bottom of the screen, with
 * the inherited gifts in a horizontal RecyclerView. The chosen gift is kept in the inherited gift
 * field. The list adapter, the name and image preview and the send button's enabled state all read
 * from it. Views exist only after onCreateView runs bindViews; a setGift call made earlier just
 * stores the gift, and bindViews then shows it. dismiss() is routed through dismissWithAnimation,
 * which slides the panel down and only then notifies dismissListener and removes the fragment.
 */
package com.obvizo.obvizo.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.WebActivity;
import com.obvizo.obvizo.adapter.DefaultViewHolder;
import com.obvizo.obvizo.model.GiftInfo;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.ImageLoader;
import com.obvizo.obvizo.util.UserManager;

/**
 * 横屏下显示的Dialog
 */

public class GiftHorizontalDialog extends GiftDialog {

    TextView giftNameText;
    SimpleDraweeView giftImage;
    TextView ticketText;
    TextView moreTicketText;
    Button sendButton;
    RecyclerView giftList;
    View contentLayout;
    View backgroundView;
    View giftContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the XML root's layout params are not resolved against
        // container; the result is kept in the inherited rootView field.
        rootView = inflater.inflate(R.layout.dialog_gift_horizontal, null);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Looks up the child views, wires the listeners and the list, and shows the ticket count and
     * any preselected gift. It must run before refreshTicket or either animation, because those
     * use these fields without null checks.
     */
    public void bindViews(View rootView) {
        giftNameText = rootView.findViewById(R.id.tvGiftName);
        giftImage = rootView.findViewById(R.id.ivGiftImage);
        giftContainer = rootView.findViewById(R.id.viewGift);
        ticketText = rootView.findViewById(R.id.tvTicketNum);
        moreTicketText = rootView.findViewById(R.id.tvMoreTicket);
        sendButton = rootView.findViewById(R.id.btnSend);
        giftList = rootView.findViewById(R.id.rvGift);
        contentLayout = rootView.findViewById(R.id.rlLayout);
        backgroundView = rootView.findViewById(R.id.viewBg);

        // 用户球票信息
        if (UserManager.UserSession.isLogin()) {
            // Shown only for a logged-in user; otherwise the label keeps what the layout defines.
            ticketText.setText("球票: " + UserManager.UserSession.getUser().ticket + "张");
        }

        rootView.findViewById(R.id.rlLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击事件, 防止点击的时候关闭dialog
            }
        });

        sendButton.setOnClickListener(sendClickListener);

        // When clickInterceptor is set and returns false, the panel stays open and nothing else
        // happens. Otherwise the panel starts closing first. The task page (UrlConfig.MY_TASK plus
        // the user's uuid) opens only when needLogin returns false.
        rootView.findViewById(R.id.tvMoreTicket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickInterceptor != null) {
                    if (!clickInterceptor.onClick(v)) {
                        return;
                    }
                }
                dismissWithAnimation();
                if (UserManager.UserSession.needLogin(getActivity())) {
                    return;
                }
                WebActivity.start(getActivity(), UrlConfig.MY_TASK + UserManager.UserSession.getUser().uuid, "任务中心");
            }
        });
        // A horizontal LinearLayoutManager lays the gifts out in a single sideways-scrolling row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        giftList.setLayoutManager(linearLayoutManager);
        giftList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets a left gap of twice global_margin. The cast truncates before
                // doubling, so a 7.5px margin gives 7 * 2 = 14px.
                outRect.left = (int) getResources().getDimension(R.dimen.global_margin) * 2;
                // Positions are zero-based, so with 5 gifts only position 4 passes 4 + 1 == 5 and
                // gets the matching right gap that closes the row.
                if (parent.getChildLayoutPosition(view) + 1 == parent.getAdapter().getItemCount()) {
                    outRect.right = (int) getResources().getDimension(R.dimen.global_margin) * 2;
                }
            }
        });
        giftList.setAdapter(new GiftAdapter());

        // A gift stored before the views existed is shown at once, and sending is enabled right
        // away.
        if (gift != null) {
            // 默认选中礼物
            giftContainer.setVisibility(View.VISIBLE);
            giftNameText.setText(gift.name);
            ImageLoader.load(giftImage, gift.img, true);
            sendButton.setEnabled(true);
        }
        // A tap on the dimmed area outside the panel closes it with the slide-out. Taps on the
        // panel itself are absorbed by the rlLayout listener above.
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // The panel height is fixed at 190dp, and y moves from the screen height (just off-screen)
        // to that height minus the panel. For example, at density 2 on a 1080px screen that is
        // 380px, so y goes from 1080 to 700 over 250ms.
        final int layoutHeight = DisplayUtil.dp2px(getActivity(), 190);
        super.onViewCreated(view, savedInstanceState);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentLayout, "y", new float[]
                {DisplayUtil.getScreenHeight(getActivity()),
                DisplayUtil.getScreenHeight(getActivity()) - layoutHeight});
        objectAnimator.setDuration(250);
        objectAnimator.start();
    }

    @Override
    public void dismissWithAnimation() {
        super.dismissWithAnimation();
        final int layoutHeight = DisplayUtil.dp2px(getActivity(), 190);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentLayout, "y", new float[]
                {DisplayUtil.getScreenHeight(getActivity()) - layoutHeight,
                        DisplayUtil.getScreenHeight(getActivity())});
        objectAnimator.setDuration(250);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();
    }

    @Override
    public void refreshTicket() {
        // 用户球票信息
        if (UserManager.UserSession.isLogin()) {
            ticketText.setText("球票: " + UserManager.UserSession.getUser().ticket + "张");
        }
    }

    @Override
    public void setGift(GiftInfo gift) {
        this.gift = gift;
        if (giftList != null && giftList.getAdapter() != null) {
            giftList.getAdapter().notifyDataSetChanged();
            if (this.gift != null) {
                giftContainer.setVisibility(View.VISIBLE);
                giftNameText.setText(this.gift.name);
                ImageLoader.load(giftImage, this.gift.img, true);
                sendButton.setEnabled(true);
            }
        }
    }

    @Override
    public void dismiss() {
        // Routes dismiss() to the animated path, so the panel slides out instead of vanishing.
        dismissWithAnimation();
    }

    /**
     * A raw adapter over the inherited gifts list. onBindViewHolder casts to DefaultViewHolder, so
     * onCreateViewHolder must always return one.
     */
    class GiftAdapter extends RecyclerView.Adapter {


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((DefaultViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public DefaultViewHolder createItemHolder(ViewGroup parent, int viewType) {
            // The holder is stored in the view's tag so the click handler can reach the bound gift
            // through holder.getTag().
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_rv_gift, null);
            DefaultViewHolder holder = new DefaultViewHolder(view);
            view.setTag(holder);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DefaultViewHolder holder = (DefaultViewHolder) v.getTag();
                    GiftInfo giftModel = (GiftInfo) holder.getTag();
                    // This compares object references. Tapping the selected gift's own object
                    // clears the selection, disables sending and hides the preview; INVISIBLE
                    // keeps its space. Any other tap selects that gift. notifyDataSetChanged then
                    // rebinds every item so only the new choice is highlighted.
                    if (giftModel == gift) {
                        gift = null;
                        sendButton.setEnabled(false);
                        giftContainer.setVisibility(View.INVISIBLE);
                    } else {
                        gift = giftModel;
                        sendButton.setEnabled(true);
                        if (gift != null) {
                            giftContainer.setVisibility(View.VISIBLE);
                            giftNameText.setText(gift.name);
                            ImageLoader.load(giftImage, gift.img, true);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            return holder;
        }

        /**
         * Binds one row from gifts.get(position). Recycled holders keep their earlier styling, so
         * both branches reset the background, placeholder and text colors on every bind.
         */
        public void bindItemView(DefaultViewHolder holder, int position) {
            holder.findView(R.id.tvTicket, TextView.class).setTextColor(android.graphics.Color.WHITE);
            holder.findView(R.id.tvGiftName, TextView.class).setTextColor(android.graphics.Color.WHITE);
            holder.findView(R.id.tvGiftName, TextView.class).setText(gifts.get(position).name);
            holder.findView(R.id.tvTicket, TextView.class).setText(gifts.get(position).ticken + "球票");
            holder.setTag(gifts.get(position));
            String giftIcon;
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
            // The highlight matches by id, while the tap handler compares references. The selected
            // gift gets the accent frame and loads its full img over a transparent placeholder;
            // the others load their thumbnail over the default image.
            if (gift != null && gift.id.equals(gifts.get(position).id)) {
                builder.setPlaceholderImage(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                giftIcon = gifts.get(position).img;
                holder.findView(R.id.ivGift, SimpleDraweeView.class).setBackgroundResource(R.drawable.shape_rect_accent);
                holder.findView(R.id.tvGiftName, TextView.class).setTextColor(getResources().getColor(R.color.colorAccent));
                holder.findView(R.id.tvTicket, TextView.class).setTextColor(getResources().getColor(R.color.colorAccent));

            } else {
                builder.setPlaceholderImage(getResources().getDrawable(R.drawable.image_default));
                giftIcon = gifts.get(position).thumbnail;
                holder.findView(R.id.ivGift, SimpleDraweeView.class).setBackgroundColor(android.graphics.Color.TRANSPARENT);
                holder.findView(R.id.tvGiftName, TextView.class).setTextColor(getResources().getColor(R.color.white));
                holder.findView(R.id.tvTicket, TextView.class).setTextColor(getResources().getColor(R.color.textcolor2));
            }
            // A new hierarchy is built on each bind, so the placeholder follows the branch taken.
            holder.findView(R.id.ivGift, SimpleDraweeView.class).setHierarchy(builder.build());
            ImageLoader.load(holder.findView(R.id.ivGift, SimpleDraweeView.class), giftIcon, true);
        }

        @Override
        public int getItemCount() {
            // A null gifts list counts as empty, so no rows are bound.
            return gifts == null ? 0 : gifts.size();
        }
    }
}
