/*
 * A transparent full-screen dialog for typing a comment, kept tied to the soft keyboard. A global
 * layout listener forces the keyboard open until it has been seen once, and from then on closes
 * the dialog whenever the keyboard hides. Send trims the text, collapses repeated line breaks and
 * hands the result to OnCommentSendListener before fading out. dismissWithAnimation restores the
 * host activity's immersive fullscreen flags, hides the keyboard, fades both views and removes the
 * fragment when the fade ends. setHint must be called before the view is created.
 */
package com.obvizo.obvizo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvizo.obvizo.R;

public class InputBarrageDialog extends DialogFragment {

    View backgroundView;
    TextView sendText;
    EditText commentInput;
    View inputLayout;
    InputBarrageDialog.OnCommentSendListener listener;
    /**
     * Read once in bindViews, so later changes do not reach an already built view.
     */
    String hintText = "写评论...";
    /**
     * Set true the first time the keyboard is seen open and never reset. After that, any keyboard
     * hide closes the dialog.
     */
    boolean keyboardOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style applies when onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ADJUST_RESIZE shrinks the window above the keyboard, which changes the visible frame
        // measured below. STATE_VISIBLE asks for the keyboard when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Runs on every layout pass. Before the keyboard has been seen, a hidden keyboard is
        // requested again with focus and SHOW_FORCED. After that, a hidden keyboard starts the
        // fade-out.
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // 不包含状态栏的可视窗口
                getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // 获取整个程序的主显示窗口
                int bottom = getDialog().getWindow().getDecorView().getRootView().getHeight();
                // The keyboard counts as open when the area below the visible frame is larger than
                // the navigation bar. For example, with a 2340px root and a 126px bar, r.bottom
                // 1400 gives 940 > 126 (open). r.bottom 2214 gives exactly 126, which is not
                // greater (closed).
                boolean visible = bottom - r.bottom > getNavigationBarHeight();
                // 键盘隐藏
                if (!visible) {
                    if (keyboardOpened) {
                        dismissWithAnimation();
                    } else {
                        commentInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
                    }
                } else {
                    keyboardOpened = true;
                }
            }
        });
        return dialog;
    }

    public float getNavigationBarHeight() {
        // Looks up the platform's navigation_bar_height dimen by name and returns it in pixels. It
        // returns 0 when no such resource exists, and then any covered area counts as a keyboard.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        float height = 0;
        if (resourceId > 0) {
            height = getResources().getDimension(resourceId);
        }
        return height;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle
            savedInstanceState) {
        // On Lollipop and later the layout extends behind a transparent status bar. The window
        // background is made transparent on all versions, so only the inflated layout draws.
        Window window = getDialog().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_input_barrage, null);
        bindViews(view);
        return view;
    }

    public void bindViews(View view) {
        backgroundView = view.findViewById(R.id.viewBg);
        sendText = view.findViewById(R.id.tvSend);
        commentInput = view.findViewById(R.id.etComment);
        inputLayout = view.findViewById(R.id.rlInputLayout);
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is only whitespace shows a toast and leaves the dialog open.
                if (commentInput.getText().toString().trim().length() <= 0) {
                    Toast.makeText(v.getContext(), "请输入发送内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null) {
                    if (commentInput.getText().length() > 0) {
                        // Trims the text, then collapses runs of the same break character:
                        // "a\n\n\nb" becomes "a\nb". Alternating "\r\n\r\n" is kept as it is,
                        // because each run is one character long. Without a listener the text is
                        // dropped, but the dialog still closes.
                        String original = commentInput.getText().toString();
                        try {
                            original = original.trim();
                            original = original.replaceAll("\r+", "\r");
                            original = original.replaceAll("\n+", "\n");
                        } catch (Exception e) {}
                        listener.onSend(original);
                    }
                }
                dismissWithAnimation();
            }
        });
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
                hideKeyboard();
            }
        });

        // The background fades in over 300ms as soon as the views are bound.
        Animation animation = new AlphaAnimation(0, 1);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        commentInput.setHint(hintText);
        animation.setDuration(300);
        backgroundView.startAnimation(animation);
    }

    public void setHint(String hintText) {
        this.hintText = hintText;
    }

    public void setOnSendListener(InputBarrageDialog.OnCommentSendListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the dialog at once, without the fade, the keyboard hiding or the system UI change
     * done by dismissWithAnimation.
     */
    public void dismissDialog() {
        dismissAllowingStateLoss();
    }

    public void hideKeyboard() {
        // Needs bound views and an attached activity, since it uses commentInput's window token
        // and getActivity().
        commentInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    public void dismissWithAnimation() {
        // Puts the host activity back into immersive fullscreen, with the status and navigation
        // bars hidden, before the dialog goes away.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        hideKeyboard();
        // One 300ms fade-out instance drives both views. The fragment is removed when it ends,
        // through dismissAllowingStateLoss, so this does not throw after the activity state is
        // saved.
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(300);
        backgroundView.startAnimation(animation);
        inputLayout.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Receives the cleaned comment text when send is tapped with non-blank input.
     */
    public interface OnCommentSendListener {
        public void onSend(String content);
    }
}
