/*
 * Shows the gift picker in portrait as a 310dp panel that slides up from the bottom, with the
 * gifts laid out by GiftPagerView inside viewPagerLayout. The pager reports choices through
 * OnGiftSelectListener, which updates the inherited gift field, the send button's enabled state
 * and the name and image preview. setGift pushes a choice the other way, into the pager.
 * bindViews, run from onCreateView, must come before refreshTicket or the animations, while
 * setGift tolerates earlier calls. dismiss() and the close controls go through
 * dismissWithAnimation, which removes the fragment only after the slide-out ends.
 */
package com.obvizo.obvizo.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.WebActivity;
import com.obvizo.obvizo.model.GiftInfo;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.ImageLoader;
import com.obvizo.obvizo.util.UserManager;
import com.obvizo.obvizo.view.gift.GiftPagerView;

/**
 * 竖屏下显示的 Dialog
 */

public class GiftPortraitDialog extends GiftDialog {

    TextView giftNameText;
    SimpleDraweeView giftImage;
    TextView ticketText;
    TextView moreTicketText;
    Button sendButton;
    GiftPagerView giftPagerView;
    View pagerLayout;
    View contentLayout;
    View backgroundView;
    View giftContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_gift, null);
        bindViews(rootView);
        return rootView;
    }

    public void bindViews(View rootView) {
        giftNameText = rootView.findViewById(R.id.tvGiftName);
        giftImage = rootView.findViewById(R.id.ivGiftImage);

        giftContainer = rootView.findViewById(R.id.viewGift);
        ticketText = rootView.findViewById(R.id.tvTicketNum);
        moreTicketText = rootView.findViewById(R.id.tvMoreTicket);
        sendButton = rootView.findViewById(R.id.btnSend);
        pagerLayout = rootView.findViewById(R.id.viewPagerLayout);
        contentLayout = rootView.findViewById(R.id.rlLayout);
        backgroundView = rootView.findViewById(R.id.viewBg);

        rootView.findViewById(R.id.rlLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击事件, 防止点击的时候关闭 dialog
            }
        });

        // Starts closing the panel first. The task page (UrlConfig.MY_TASK plus the user's uuid)
        // then opens only when needLogin returns false.
        rootView.findViewById(R.id.tvMoreTicket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
                if (UserManager.UserSession.needLogin(getActivity())) {
                    return;
                }
                WebActivity.start(getActivity(), UrlConfig.MY_TASK + UserManager.UserSession.getUser().uuid, "任务中心");
            }
        });

        sendButton.setOnClickListener(sendClickListener);

        // The pager receives the gifts list and the current choice at bind time. With
        // autoSelectFirst off, nothing is chosen until the user taps or setGift supplies a gift.
        giftPagerView = new GiftPagerView(pagerLayout, gifts, this.gift);
        giftPagerView.setAutoSelectFirst(false);
        giftPagerView.setDarkTheme(true);

        giftPagerView.setOnGiftSelectListener(new GiftPagerView.OnGiftSelectListener() {
            @Override
            public void onGiftSelected(GiftInfo giftInfo) {
                // A null giftInfo means the choice was cleared: sending is disabled and the
                // preview is hidden with INVISIBLE, which keeps its space.
                sendButton.setEnabled(giftInfo != null);
                gift = giftInfo;
                if(gift != null) {
                    giftContainer.setVisibility(View.VISIBLE);
                    giftNameText.setText(gift.name);
                    ImageLoader.load(giftImage, gift.img, true);
                }else{
                    giftContainer.setVisibility(View.INVISIBLE);
                }
            }
        });

        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });

        // 用户球票信息
        if (UserManager.UserSession.isLogin()) {
            ticketText.setText("球票: " + UserManager.UserSession.getUser().ticket + "张");
        }

        // A gift stored by an earlier setGift call is shown in the preview.
        if (gift != null) {
            giftContainer.setVisibility(View.VISIBLE);
            giftNameText.setText(gift.name);
            ImageLoader.load(giftImage, gift.img, true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // For example, 310dp at density 3 is 930px, so on a 2340px screen y moves from 2340 to
        // 1410 over 250ms. The listener below only logs each animation event.
        int layoutHeight = DisplayUtil.dp2px(getActivity(), 310);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentLayout, "y", new float[]
                {DisplayUtil.getScreenHeight(getActivity()),
                DisplayUtil.getScreenHeight(getActivity()) - layoutHeight});
        objectAnimator.setDuration(250);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.e("objectAnimator", "onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.e("objectAnimator", "onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Log.e("objectAnimator", "onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                Log.e("objectAnimator", "onAnimationRepeat");
            }
        });
        objectAnimator.start();
    }

    @Override
    public void dismissWithAnimation() {
        super.dismissWithAnimation();
        int layoutHeight = DisplayUtil.dp2px(getActivity(), 310);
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
        if (giftPagerView != null) {
            giftPagerView.setSelectedGift(gift);
        }
        if(this.gift != null && giftContainer != null) {
            giftContainer.setVisibility(View.VISIBLE);
            giftNameText.setText(this.gift.name);
            ImageLoader.load(giftImage, this.gift.img, true);
        }
    }

    @Override
    public void dismiss() {
        dismissWithAnimation();
    }
}
