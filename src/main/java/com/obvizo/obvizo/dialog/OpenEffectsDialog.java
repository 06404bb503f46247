/*
 * Shows a small popup of three checkboxes that switch the welcome chat, score display and gift
 * chat effects; it grows out of, and shrinks back to, a point set by setPosition. Each checkbox
 * shows the inverse of its stored flag, so checked means the effect is off. Every change writes
 * the new flag and then tells an optional EffectsListener. Every close path, including dismiss()
 * and the back key, runs the shrink animation before the fragment is removed.
 */
package com.obvizo.obvizo.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.view.Video.NEMediaController;

import org.greenrobot.eventbus.EventBus;

public class OpenEffectsDialog extends BaseDialogFragment {
    CheckBox welcomeCheck;
    CheckBox scoreCheck;
    CheckBox giftCheck;
    EffectsListener effectsListener;
    int posX;
    /**
     * Must be called before the view is created, because bindViews reads posX and posY to place
     * the popup.
     */
    public void setPosition(int x,int y){
        posY = y;
        posX = x;
    }
    int posY;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key is consumed and routed through dismiss, so it also closes with the shrink
        // animation.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_open_effects, null);
        bindViews(view);
        return view;
    }

    View dialogLayout;

    public void bindViews(View view){
        dialogLayout = view.findViewById(R.id.dialogLayout);
        welcomeCheck = view.findViewById(R.id.cbGetInto);
        scoreCheck = view.findViewById(R.id.cbScore);
        giftCheck = view.findViewById(R.id.cbGiftInto);
        // Stored flags mean enabled and the boxes mean disabled, hence the negation. With nothing
        // saved, welcome and gift default to enabled (unchecked) and score defaults to hidden
        // (checked).
        welcomeCheck.setChecked(!SpHelper.getInstance().getBoolean("SP_OPEN_WELCOME_CHAT", true));
        scoreCheck.setChecked(!SpHelper.getInstance().getBoolean("SP_IS_SHOW_SCORE", false));
        giftCheck.setChecked(!SpHelper.getInstance().getBoolean("SP_OPEN_GIFT_CHAT", true));

        welcomeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Saves the new enabled value, the inverse of the box, with apply, so the write is
                // committed asynchronously.
                SpHelper.getInstance().putBoolean("SP_OPEN_WELCOME_CHAT", !checked).apply();
                if(effectsListener != null){
                    effectsListener.onWelcomeChatChanged(!checked);
                }
            }
        });
        giftCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SpHelper.getInstance().putBoolean("SP_OPEN_GIFT_CHAT", !checked).apply();
                // Gift changes are also posted on the default EventBus with the new enabled value,
                // so subscribers outside the listener see them.
                EventBus.getDefault().post(new EvenbusMessage(NEMediaController.ACTION_GIFT_CHAT_SWITCH, !checked));
                if(effectsListener != null){
                    effectsListener.onGiftChanged(!checked);
                }
            }
        });
        scoreCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SpHelper.getInstance().putBoolean("SP_IS_SHOW_SCORE", !checked).apply();
                if(effectsListener != null){
                    effectsListener.onScoreChanged(!checked);
                }
            }
        });

        view.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWithAnimation();
            }
        });

        // Puts the popup's top-left corner at posX and 85 dp above posY, with the pivot 8 dp in
        // and 85 dp down. The pivot therefore lands on (posX + 8 dp, posY), and the scale
        // animation grows from there.
        dialogLayout.setY(posY - DisplayUtil.dp2px(getActivity(), 85));
        dialogLayout.setX(posX);
        dialogLayout.setPivotX(DisplayUtil.dp2px(getActivity(), 8));
        dialogLayout.setPivotY(DisplayUtil.dp2px(getActivity(), 85));

        // Both axes scale from 0 to 1 together over 250 ms.
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(dialogLayout, "scaleX", 0, 1);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(dialogLayout, "scaleY", 0, 1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleAnimX).with(scaleAnimY);
        animatorSet.setDuration(250);
        animatorSet.start();
    }

    /**
     * Shrinks back toward the same pivot and removes the fragment with dismissAllowingStateLoss
     * once the animation ends. The listener's onEffectsClosed runs right away, before the shrink
     * finishes.
     */
    public void hideWithAnimation() {
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(dialogLayout, "scaleX",1,0 );
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(dialogLayout, "scaleY", 1,0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleAnimX).with(scaleAnimY);
        animatorSet.setDuration(250);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
        if(effectsListener != null){
            effectsListener.onEffectsClosed();
        }
    }

    @Override
    public void dismiss() {
        hideWithAnimation();
    }

    public void setOnChangeEffectsListener(EffectsListener effectsListener) {
        this.effectsListener = effectsListener;
    }

    /**
     * Each change callback receives the new enabled value, not the checkbox state.
     */
    public interface EffectsListener {
        void onWelcomeChatChanged(boolean welcome);

        void onScoreChanged(boolean show);

        void onGiftChanged(boolean gift);

        void onEffectsClosed();
    }
}
