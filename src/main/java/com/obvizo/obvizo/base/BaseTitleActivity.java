/*
 * Activity base that inflates a shared title layout and adds the subclass layout from getLayoutId
 * into its content area. It then offers helpers to set the title text, the left and right icons,
 * or a right-side text. From Lollipop onward, onCreate makes the status bar transparent and lays
 * the window out beneath it, padding the title bar down by the status bar height. titleBar must
 * already be set when that block runs, so initContentView has to have run inside super.onCreate.
 */
package com.obvizo.obvizo.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.util.DisplayUtil;

public abstract class BaseTitleActivity extends BaseActivity {

    protected ImageView leftIcon;
    protected ImageView rightIcon;
    protected TextView titleView;
    protected TextView rightTextView;
    protected RelativeLayout contentContainer;
    protected RelativeLayout titleBar;
    protected View moveRootView;

    @Override
    protected void onCreate(Bundle pSaveInstance) {
        super.onCreate(pSaveInstance);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
            // The title bar grows by the status bar height and keeps 45dp for its own content. For
            // example, a 72 px status bar and a dp2px result of 135 give a 207 px bar with 72 px
            // of top padding.
            titleBar.setPadding(0, DisplayUtil.getStatusBarHeight(this), 0, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtil.getStatusBarHeight(this) + DisplayUtil.dp2px(this, 45));
            titleBar.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_base_title);
        leftIcon = findViewById(R.id.ivLift);
        rightIcon = findViewById(R.id.ivRight);
        titleView = findViewById(R.id.tvTitle);
        rightTextView = findViewById(R.id.tvRitht);
        contentContainer = findViewById(R.id.rlContent);
        titleBar = findViewById(R.id.rlTitle);
        moveRootView = findViewById(R.id.moveRootView);

        // Inflated without a parent, so its size comes from the explicit params below.
        View contentView = LayoutInflater.from(this).inflate(getLayoutId(), null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(params);
        contentContainer.addView(contentView);
        super.initContentView();
    }

    @Override
    public void setTitleColor(int pColor) {
        titleBar.setBackgroundColor(pColor);
    }

    public void setTitle(String pTitle) {
        // Passing 0 for both ids hides the right icon and leaves the left icon unchanged.
        setTitleAndIcons(pTitle, 0, 0);
    }

    /**
     * A null title hides the title view, while an empty string shows it empty. A left id of 0
     * keeps the current left image, and a right id of 0 hides the right icon. The right text is
     * always hidden here.
     */
    public void setTitleAndIcons(String pTitle, int pLeftId, int pRightId) {
        rightTextView.setVisibility(View.GONE);
        if (pTitle != null) {
            titleView.setText(pTitle);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (pLeftId != 0) {
            leftIcon.setImageResource(pLeftId);
        }

        if (pRightId != 0) {
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setImageResource(pRightId);
        } else {
            rightIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The counterpart of setTitleAndIcons for a right-side text: a null or empty pRight hides it,
     * and the right icon is always hidden.
     */
    public void setTitleAndRightText(String pTitle, int pLeftId, String pRight) {
        if (pTitle != null) {
            titleView.setText(pTitle);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (pLeftId != 0) {
            leftIcon.setImageResource(pLeftId);
        }

        if (pRight != null && !"".equals(pRight)) {
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(pRight);
        } else {
            rightTextView.setVisibility(View.GONE);
        }
        rightIcon.setVisibility(View.GONE);
    }

    /**
     * The left control closes the activity.
     */
    public void onLiftClick(View pLeftView) {
        finish();
    }

    /**
     * Does nothing by default; subclasses override it to handle the right control.
     */
    public void onRightClick(View pRightView) {

    }

}
